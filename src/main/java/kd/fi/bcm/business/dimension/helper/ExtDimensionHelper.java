/*
 * Queries and prepares extended-dimension fields stored in bcm_structofextend. Enum-typed fields
 * are found by number and then, through their enum item, their enum values in dseq order. A
 * business group type maps to its extended data entity, whose metadata gives the count of mapped
 * numeric, text and date columns and tells whether a field exists. setSeqValue combines the stored
 * maximum dseq under a parent with a list of unsaved members. savePreSharedMembers depends on that
 * list to number the shared fields it builds for each group before saving them in one batch.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 拓展维（bcm_structofextend）查询
 */
public class ExtDimensionHelper {

    private ExtDimensionHelper() {
    }

    /**
     * 枚举类型的拓展维成员的枚举值：编码 -> 枚举值行（id, enumitemid, enumvalue, dseq，按顺序）
     */
    public static Map<String, List<DynamicObject>> getExtMemberEnumValueByNumber(Long modelId, String extGroup, List<String> numbers) {
        Map<String, List<DynamicObject>> result = new HashMap<>(8);
        // Each enum field found costs one enum-value query. A requested number with no enum field
        // gets no entry, while a field whose enum item has no values maps to an empty list.
        getExtMemberForEnumType(modelId, extGroup, numbers).forEach((number, row) -> {
            List<DynamicObject> values = new java.util.ArrayList<>(QueryServiceHelper.query("bcm_enumvalue_new", "id,enumitemid,enumvalue,dseq",
                    new QFilter[]{new QFilter("enumitemid", "=", row.getLong("enumitem"))}, "dseq"));
            result.put(number, values);
        });
        return result;
    }

    /**
     * 枚举类型的拓展维成员：编码 -> 行（number, fieldmapped, enumitem）；拓展维或 extGroup 未设分组时不按分组过滤
     */
    public static Map<String, DynamicObject> getExtMemberForEnumType(Long modelId, String extGroup, List<String> numbers) {
        Map<String, DynamicObject> result = new HashMap<>(8);
        // Returns before querying, so an empty or null number list never reaches the "in" filter.
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("number", "in", numbers)
                .and("datatype", "=", DataTypeEnum.ENUMTP.getOIndex());
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend", "number,fieldmapped,enumitem,grouptype", filter.toArray())) {
            String group = row.getString("grouptype");
            // A row is kept when either side has no group; only two non-empty, differing groups
            // exclude it. For example, extGroup "1" with row group "" is kept, while "1" with "2"
            // is dropped. If two rows share a number, the later one wins.
            if (extGroup == null || extGroup.isEmpty() || group == null || group.isEmpty() || extGroup.equals(group)) {
                result.put(row.getString("number"), row);
            }
        }
        return result;
    }
    /**
     * 业务分组类型的拓展数据实体：普通分组（1）在 bcm_extenddata，交易分组（2）在 bcm_extenddata_bus；其它分组不映射字段
     */
    public static String getDataEntityByGroupType(String grouptype) {
        if ("1".equals(grouptype)) {
            return "bcm_extenddata";
        }
        // Any other group type, null included, gives null, which the callers below treat as having
        // no mapped fields.
        return "2".equals(grouptype) ? "bcm_extenddata_bus" : null;
    }

    /**
     * 业务分组类型可映射的数值、文本、日期字段数（数据表里 numext / textext / dateext 列的个数）；其它分组为传入的值
     */
    public static Tuple<Integer, Integer, Integer> getTypeDataByGroupType(Integer numMax, Integer textMax, Integer dateMax, String grouptype) {
        String entity = getDataEntityByGroupType(grouptype);
        // No data entity for this group type, so the caller's maxima come back unchanged.
        if (entity == null) {
            return Tuple.create(numMax, textMax, dateMax);
        }
        return Tuple.create(countFields(entity, "numext"), countFields(entity, "textext"), countFields(entity, "dateext"));
    }

    private static int countFields(String entity, String prefix) {
        int count = 0;
        // Counts consecutive properties prefix1, prefix2 and so on, stopping at the first gap. For
        // example, numext1 to numext3 present and numext4 absent gives 3, and a numext5 after the
        // gap is not counted.
        while (EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(prefix + (count + 1))) {
            count++;
        }
        return count;
    }

    /**
     * 预映射字段在业务分组类型的数据表中是否存在
     */
    public static boolean checkIsExistOfField(String fieldName, String grouptype) {
        String entity = getDataEntityByGroupType(grouptype);
        // Returns false for an unmapped group type or a null or empty field name without reading
        // metadata.
        return entity != null && fieldName != null && !fieldName.isEmpty()
                && EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(fieldName);
    }
    /**
     * 新成员的序号：上级下已有的最大序号之后，同批待存（pending，同一上级）的成员依次往后；成员随后记入 pending
     */
    public static void setSeqValue(DynamicObject member, List<DynamicObject> pending) {
        long parentId = idOf(member.get("parent"));
        long modelId = idOf(member.get("model"));
        // Stored maximum under the same model and parent; 0 when the parent has no children yet.
        int seq = MemberServiceHelper.getMaxSeqByParent("bcm_structofextend", modelId, parentId);
        // Unsaved siblings in pending also count, so members created in one batch get distinct,
        // rising numbers. For example, a stored max of 4 with pending siblings at 5 and 6 gives 7.
        for (DynamicObject other : pending) {
            if (idOf(other.get("parent")) == parentId) {
                seq = Math.max(seq, other.getInt("dseq"));
            }
        }
        member.set("dseq", seq + 1);
        // The member is recorded here, so callers pass the same list for the whole batch and must
        // not add the member themselves.
        pending.add(member);
    }

    /**
     * 往来交易业务分组预置的共享成员：体系中的 INTR_000、INTR_001 字段成员在每个新分组下各有一个共享成员（storagetype 3，copyfrom 原成员）；
     * 返回保存的共享成员
     */
    public static List<DynamicObject> savePreSharedMembers(List<DynamicObject> groups) {
        List<DynamicObject> shares = new java.util.ArrayList<>();
        for (DynamicObject group : groups) {
            long modelId = idOf(group.get("model"));
            // Only INTR_000 and INTR_001 rows that are not already shared copies (storage type 3)
            // serve as sources, so existing shares are not copied again.
            QFilter filter = new QFilter("model", "=", modelId).and("number", "in", java.util.Arrays.asList("INTR_000", "INTR_001"))
                    .and("storagetype", "!=", "3");
            for (DynamicObject preset : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_structofextend",
                    "number,name,model,dimension,member,datatype,enumitem,fieldmapped,exchange,entryrate", filter.toArray())) {
                DynamicObject share = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
                // These properties are copied from the source field as they are; the lines below
                // then set the tree position, group, storage type, source link and leaf flag of
                // the share.
                for (String prop : new String[] { "number", "name", "model", "dimension", "member", "datatype", "enumitem", "fieldmapped",
                        "exchange", "entryrate" }) {
                    share.set(prop, preset.get(prop));
                }
                share.set("parent", group.getLong("id"));
                share.set("level", 3);
                share.set("grouptype", group.getString("grouptype"));
                share.set("storagetype", "3");
                // copyfrom links the share back to the base field's id.
                share.set("copyfrom", preset.getLong("id"));
                share.set("isleaf", 1);
                // shares doubles as the pending list, so shares under one group are numbered one
                // after another before anything is saved.
                setSeqValue(share, shares);
            }
        }
        // The save is skipped when no source fields were found, and an empty list is returned.
        if (!shares.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(shares.toArray(new DynamicObject[0]));
        }
        return shares;
    }

    private static long idOf(Object ref) {
        // Accepts either a referenced DynamicObject, whose primary key is used, or a raw id. A
        // null reference or key gives 0.
        Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        return id == null ? 0L : kd.fi.bcm.common.util.LongUtil.toLong(id);
    }

    /** 给定 id 中仍存在的拓展维字段 id */
    public static List<Long> getIdsByIds(java.util.Set<Long> ids) {
        // An empty result avoids an "in" query with no values; the result keeps only ids that
        // still have a row.
        if (ids == null || ids.isEmpty()) {
            return new java.util.ArrayList<>(0);
        }
        return QueryServiceHelper.query("bcm_structofextend", "id", new QFilter("id", "in", ids).toArray())
                .stream().map(row -> row.getLong("id")).collect(java.util.stream.Collectors.toList());
    }

    /** 模板的拓展维模型上编码为 numbers 的拓展维字段（id, number, dataType） */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getSheetExtMemberByTemplate(long modelId, java.util.Set<String> numbers, Long templateId) {
        kd.bos.dataentity.entity.DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "extdimid",
                new QFilter("id", "=", templateId).toArray());
        // The template is read first; an empty collection comes back when numbers are missing or
        // the template id finds no row.
        if (numbers == null || numbers.isEmpty() || template == null) {
            return new kd.bos.dataentity.entity.DynamicObjectCollection();
        }
        // Fields linked to the template's extended model and belonging to the given model; the
        // aliases rename the joined columns to id, number and dataType.
        QFilter filter = new QFilter("extmodelid", "=", template.getLong("extdimid")).and("extfield.number", "in", numbers)
                .and("extfield.model", "=", modelId);
        return QueryServiceHelper.query("bcm_extmodelfield", "extfield.id id,extfield.number number,extfield.datatype dataType", filter.toArray());
    }

    /** 拓展维模型 extModelId 上编码为 numbers 的拓展维字段（id, number），限体系 modelId */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getSheetExtMemberByExtModel(long modelId, java.util.Set<String> numbers, Long extModelId) {
        // Same lookup as above, but the extended model id is given directly, so no template query
        // is needed.
        if (numbers == null || numbers.isEmpty() || extModelId == null) {
            return new kd.bos.dataentity.entity.DynamicObjectCollection();
        }
        QFilter filter = new QFilter("extmodelid", "=", extModelId).and("extfield.number", "in", numbers)
                .and("extfield.model", "=", modelId);
        return QueryServiceHelper.query("bcm_extmodelfield", "extfield.id id,extfield.number number", filter.toArray());
    }
}
