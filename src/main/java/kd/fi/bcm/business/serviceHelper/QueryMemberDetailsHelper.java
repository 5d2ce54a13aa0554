/*
 * Expands saved or given dimension-member selections into the full set of member ids or numbers
 * that a range covers, and maps shared members to the member they copy. Most expansion methods
 * build a MembRangeItem from the entity, member id or number, scope and model id, then collect
 * each member passed to matchItems into a LinkedHashSet. The collections keep the order in which
 * members are matched and drop repeats. getMemberIdsByRange first resolves a custom property value
 * to its field name, finds every member carrying that value, and expands each one through
 * getMemberIdsByDefinedRange. The copyfrom lookups query the member tables directly and use no
 * range expansion.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 维度成员明细查询
 */
public class QueryMemberDetailsHelper {

    private QueryMemberDetailsHelper() {
    }

    /**
     * 多选成员的保存数据（每项 id、number、scope）展开为范围内全部成员id；返回的集合可修改
     */
    public static Set<Long> queryMemberIdsByListData(long modelId, String entity, List<Map<String, String>> listData) {
        // The set is shared by all items, so a member reached from several saved items appears
        // once, at the position where it was first matched.
        Set<Long> ids = new LinkedHashSet<>(16);
        if (listData == null) {
            return ids;
        }
        for (Map<String, String> item : listData) {
            Object scope = item.get("scope");
            // A missing scope falls back to 10; a scope that is not numeric text makes parseInt
            // throw NumberFormatException.
            int range = scope == null ? 10 : Integer.parseInt(String.valueOf(scope));
            new MembRangeItem(entity, LongUtil.toLong(item.get("id")), String.valueOf(item.get("number")), range, false, modelId)
                    .matchItems(member -> ids.add(member.getId()));
        }
        return ids;
    }

    /**
     * 成员按范围（RangeEnum 值，如 50 本身及后代）展开后的全部成员 id；返回的集合可修改
     */
    public static Set<Long> getMemberIdsByDefinedRange(String entity, Long memberId, int scope, String modelId,
            kd.fi.bcm.common.enums.DetailTypeEnum type) {
        Set<Long> ids = new LinkedHashSet<>(16);
        // No number is passed here, so the range item is built from the member id alone.
        new MembRangeItem(entity, memberId, null, scope, false, Long.parseLong(modelId)).matchItems(member -> ids.add(member.getId()));
        return ids;
    }

    /**
     * 带某自定义属性值的成员（成员上以属性编码为名的字段存属性值 id；schemeId 非 0 时只取该方案的成员）按范围展开：
     * 成员 id -> 被展开到的次数；成员实体没有该属性字段时为空
     */
    public static java.util.Map<Long, Integer> getMemberIdsByRange(String entity, long propValueId, String propValueNumber,
            int scope, long modelId, Long schemeId) {
        java.util.Map<Long, Integer> id2Sums = new java.util.LinkedHashMap<>(16);
        // Reads the code of the property the value belongs to; that code is the name of the member
        // field that stores the value id.
        kd.bos.dataentity.entity.DynamicObject value = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                "propertyid.number", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", propValueId)});
        if (value == null) {
            return id2Sums;
        }
        String field = value.getString("propertyid.number");
        // If the member entity has no such field, returns before querying, since a filter on that
        // field would name a column the entity does not have.
        if (!kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(field)) {
            return id2Sums;
        }
        List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(3);
        filters.add(new kd.bos.orm.query.QFilter(field, "=", propValueId));
        filters.add(new kd.bos.orm.query.QFilter("model", "=", modelId));
        // A null or zero schemeId adds no scheme condition, so members of every scheme in the
        // model are used.
        if (schemeId != null && schemeId != 0L) {
            filters.add(new kd.bos.orm.query.QFilter("cslscheme", "=", schemeId));
        }
        for (kd.bos.dataentity.entity.DynamicObject m : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id",
                filters.toArray(new kd.bos.orm.query.QFilter[0]))) {
            // Each matching member is expanded on its own and counts are summed: if A expands to
            // {A, C} and B to {B, C}, the result is A=1, C=2, B=1.
            for (Long id : getMemberIdsByDefinedRange(entity, m.getLong("id"), scope, String.valueOf(modelId), null)) {
                id2Sums.merge(id, 1, Integer::sum);
            }
        }
        return id2Sums;
    }

    /** 成员按范围展开后的全部成员 id（id、范围可为文本） */
    public static Set<Long> queryMemberIdsByRange(String entity, Object memberId, Object scope, String modelId,
            kd.fi.bcm.common.enums.DetailTypeEnum type) {
        // A null scope becomes the text "null", which parseInt rejects with NumberFormatException.
        return getMemberIdsByDefinedRange(entity, LongUtil.toLong(memberId), Integer.parseInt(String.valueOf(scope)), modelId, type);
    }

    /** 成员按范围展开后的全部成员编码 */
    public static Set<String> queryMemberNumbersByRange(String entity, long memberId, String number, int scope, String modelId,
            kd.fi.bcm.common.enums.DetailTypeEnum type) {
        Set<String> numbers = new LinkedHashSet<>(16);
        new MembRangeItem(entity, memberId, number, scope, false, Long.parseLong(modelId)).matchItems(member -> numbers.add(member.getNumber()));
        return numbers;
    }

    /**
     * 成员按范围展开：numbers（编码 Set）、ids（id 文本 Set）、id2Nums（id -> 编码）
     */
    public static Map<String, Object> getMemberInfoByRange(String entity, long memberId, String number, int scope, String modelId) {
        Set<String> numbers = new LinkedHashSet<>(16);
        Set<String> ids = new LinkedHashSet<>(16);
        Map<Long, String> id2Nums = new java.util.LinkedHashMap<>(16);
        // All three collections are filled by the same callback, so they hold the same members; a
        // repeated id keeps its latest number in id2Nums.
        new MembRangeItem(entity, memberId, number, scope, false, Long.parseLong(modelId)).matchItems(member -> {
            numbers.add(member.getNumber());
            ids.add(String.valueOf(member.getId()));
            id2Nums.put(member.getId(), member.getNumber());
        });
        Map<String, Object> result = new java.util.HashMap<>(4);
        result.put("numbers", numbers);
        result.put("ids", ids);
        result.put("id2Nums", id2Nums);
        return result;
    }

    /** 组织 id 换为存储成员 id（共享成员取 copyfrom） */
    public static Set<Long> change2BaseMember(java.util.Collection<Long> orgIds) {
        // The result is an unordered HashSet, and ids that no row matches are dropped; for
        // example, org 5 copying 3 and org 7 with copyfrom 0 give {3, 7}.
        Set<Long> result = new java.util.HashSet<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.servicehelper.QueryServiceHelper.query(
                "bcm_entitymembertree", "id,copyfrom", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", orgIds)})) {
            long copyfrom = org.getLong("copyfrom");
            // A copyfrom of 0 marks a member that is not a copy, so its own id is used.
            result.add(copyfrom == 0L ? org.getLong("id") : copyfrom);
        }
        return result;
    }

    /** 成员的存储成员 id（共享成员取 copyfrom） */
    public static Long getBaseMemberId(Long memberId, String entity) {
        kd.bos.dataentity.entity.DynamicObject member = kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "id,copyfrom",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", memberId)});
        // When no row is found, or the member is not a copy, the given id is returned unchanged.
        if (member == null || member.getLong("copyfrom") == 0L) {
            return memberId;
        }
        return member.getLong("copyfrom");
    }

    /**
     * 自定义属性值成员（id、propertyid.id）
     */
    public static List<kd.bos.dataentity.entity.DynamicObject> getDefinedPropertyByIds(Set<Long> ids) {
        List<kd.bos.dataentity.entity.DynamicObject> list = new java.util.ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return list;
        }
        list.addAll(kd.bos.servicehelper.QueryServiceHelper.query("bcm_definedpropertyvalue", "id,propertyid.id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)}));
        return list;
    }

    /**
     * 自定义属性值(含所属属性 propertyid 的编码、名称)
     */
    public static kd.bos.dataentity.entity.DynamicObject getDefinedPropertyById(Long id) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "bcm_definedpropertyvalue");
    }
}
