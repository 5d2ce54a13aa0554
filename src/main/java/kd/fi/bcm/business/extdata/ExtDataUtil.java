/*
 * Static helpers for the fixed dimension list and for extension members' dimension associations
 * (entryentityasso on bcm_structofextend). They build MultiF7Results from stored association
 * entries and compare a user selection against those stored entries.
 */
package kd.fi.bcm.business.extdata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 拓展数据
 */
public class ExtDataUtil {

    /** 拓展数据固定带有的维度：每条拓展数据都按这些维度成员存放 */
    public static final List<String> fixDims = Collections.unmodifiableList(Arrays.asList(
            "Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail"));

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ExtDataUtil() {
    }

    /**
     * 多选类型的拓展维（关联了维度的拓展字段）：编码 -> 空的多选结果
     */
    public static java.util.Map<String, kd.fi.bcm.business.dimension.basedata.MultiF7Results> getMultiF7ValueByExtMems(
            List<String> extNums, Long modelId) {
        java.util.Map<String, kd.fi.bcm.business.dimension.basedata.MultiF7Results> result = new java.util.HashMap<>(8);
        // A null or empty list returns an empty map with no query.
        if (extNums == null || extNums.isEmpty()) {
            return result;
        }
        // Only members with an associated dimension (assodim > 0) are returned; a repeated number
        // overwrites the earlier result.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId).and("number", "in", extNums)
                .and("entryentityasso.assodim", ">", 0L);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_structofextend",
                "number,entryentityasso.assodim.number", filter.toArray())) {
            // Each result is built with an empty selection and carries only the associated
            // dimension's number.
            result.put(row.getString("number"), kd.fi.bcm.business.dimension.basedata.MultiF7Results.buildMultiF7Results(
                    new String[0], modelId, row.getString("entryentityasso.assodim.number")));
        }
        return result;
    }
    /**
     * 可作拓展字段关联维度之外的维度：拓展数据固定带有的维度
     */
    public static final List<String> exceptDims = fixDims;

    /**
     * 拓展维成员关联的多维成员（entryentityasso：关联维度、成员或属性值、范围）；没有关联时为空结果
     */
    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results getMultiF7ValueByExtMem(String extNum, long modelId) {
        java.util.List<java.util.Map<String, String>> items = new java.util.ArrayList<>(8);
        kd.bos.dataentity.entity.DynamicObject dimDy = null;
        kd.bos.dataentity.entity.DynamicObject[] members = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_structofextend",
                "number,entryentityasso.assodim,entryentityasso.assomem,entryentityasso.dproperty,entryentityasso.scope",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("number", "=", extNum) });
        // A member number that is not found loops over an empty collection and yields
        // MultiF7Results.of with no items and a null dimension.
        for (kd.bos.dataentity.entity.DynamicObject entry : members.length == 0 ? new kd.bos.dataentity.entity.DynamicObjectCollection()
                : members[0].getDynamicObjectCollection("entryentityasso")) {
            kd.bos.dataentity.entity.DynamicObject dim = entry.getDynamicObject("assodim");
            if (dim == null) {
                continue;
            }
            // dimDy keeps the last entry's dimension, so when entries name different dimensions
            // only the last is passed to MultiF7Results.of.
            dimDy = dim;
            String entity = kd.fi.bcm.common.enums.DimEntityNumEnum.getEntieyNumByNumber(dimDy.getString("number"));
            long memberId = entry.getLong("assomem");
            long pid = entry.getLong("dproperty");
            // A property entry (dproperty not 0) skips the member lookup and fills only pid. A
            // member entry with assomem 100 and dproperty 0 gives id "100" and pid "". If the
            // cache finds no member, number and name stay "".
            kd.fi.bcm.common.cache.IDNumberTreeNode node = pid != 0 ? null
                    : kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, entity, memberId);
            java.util.Map<String, String> item = new java.util.HashMap<>(8);
            item.put("id", pid != 0 ? "" : String.valueOf(memberId));
            item.put("pid", pid != 0 ? String.valueOf(pid) : "");
            item.put("number", node == null ? "" : node.getNumber());
            item.put("name", node == null ? "" : node.getName());
            item.put("scope", entry.getString("scope") == null ? "" : entry.getString("scope"));
            items.add(item);
        }
        return kd.fi.bcm.business.dimension.basedata.MultiF7Results.of(items, dimDy);
    }

    /**
     * 所选关联多维成员（各项 dimId、id、pid、scope）与成员已存的是否不同
     */
    public static boolean compareAssoDimMembers(List<java.util.Map<String, String>> results, kd.bos.dataentity.entity.DynamicObject extMem) {
        java.util.Set<String> selected = new java.util.HashSet<>();
        for (java.util.Map<String, String> item : results) {
            String pid = item.get("pid");
            // Each selection becomes dimId|id|scope, or dimId|p+pid|scope for a property; dimId 5,
            // pid 7, scope 1 gives "5|p7|1".
            selected.add(item.get("dimId") + "|" + (pid == null || pid.isEmpty() ? item.get("id") : "p" + pid) + "|" + item.get("scope"));
        }
        java.util.Set<String> stored = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject entry : extMem.getDynamicObjectCollection("entryentityasso")) {
            kd.bos.dataentity.entity.DynamicObject dim = entry.getDynamicObject("assodim");
            long pid = entry.getLong("dproperty");
            // Stored entries are keyed the same way. A missing dimension gives an empty dimension
            // id, so it never equals a selected one.
            stored.add((dim == null ? "" : dim.getString("id")) + "|" + (pid != 0 ? "p" + pid : String.valueOf(entry.getLong("assomem")))
                    + "|" + entry.getString("scope"));
        }
        // Comparing sets ignores order and duplicates; the result is true when the selection
        // differs from what is stored.
        return !selected.equals(stored);
    }
}
