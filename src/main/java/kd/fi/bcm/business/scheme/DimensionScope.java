/*
 * Pairs a dimension with a map of selected member ids to range codes and expands it into the
 * member ids or numbers those ranges cover. Each expansion looks up every selected member through
 * MemberReader and lets MembRangeItem enumerate the members in its range. Results are collected in
 * a LinkedHashSet, so duplicates collapse and first-seen order is kept. Comparing two scopes
 * compares their expanded id sets.
 */
package kd.fi.bcm.business.scheme;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 一个维度下所选成员及其范围；解析为范围内全部成员id
 */
public class DimensionScope implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final Dimension dimension;
    private final Map<Long, Integer> memberScopes;

    /**
     * @param modelId      体系id
     * @param dimension    维度
     * @param memberScopes 成员id -> 范围值(RangeEnum)
     */
    public DimensionScope(String modelId, Dimension dimension, Map<Long, Integer> memberScopes) {
        // modelId must be a numeric string; otherwise Long.parseLong throws NumberFormatException.
        this.modelId = Long.parseLong(modelId);
        this.dimension = dimension;
        // The map is stored as passed, so later addDimeMemRange and clear calls also change the
        // caller's map.
        this.memberScopes = memberScopes;
    }

    /** 未选成员的维度范围 */
    public DimensionScope(String modelId, Dimension dimension) {
        this(modelId, dimension, new java.util.LinkedHashMap<>(8));
    }

    /** 所选成员 id -> 范围值 */
    public Map<Long, Integer> getdimMembers() {
        return memberScopes;
    }

    public void clear() {
        memberScopes.clear();
    }

    public void addDimeMemRange(long memberId, int scope) {
        memberScopes.put(memberId, scope);
    }

    /** 范围内全部成员编码 */
    public Set<String> getResolveScopes() {
        Set<String> numbers = new LinkedHashSet<>(16);
        if (dimension == null) {
            return numbers;
        }
        String entity = dimension.getMemberEntityNumber();
        // A null range value is treated as range code 10; with no dimension, both this method and
        // getResolveScopeIds return an empty set.
        memberScopes.forEach((id, scope) -> {
            String number = MemberReader.findMemberById(modelId, entity, id).getNumber();
            new MembRangeItem(entity, id, number, scope == null ? 10 : scope, false, modelId)
                    .matchItems(item -> numbers.add(item.getNumber()));
        });
        return numbers;
    }

    /** 所选成员及范围，如“演示集团的本身及后代” */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        String entity = dimension == null ? null : dimension.getMemberEntityNumber();
        memberScopes.forEach((id, scope) -> {
            // Without a dimension the raw id is shown instead of the member name; entries are
            // comma separated, e.g. members A and B give "A的<range>,B的<range>".
            String name = entity == null ? String.valueOf(id) : MemberReader.findMemberById(modelId, entity, id).getName();
            text.append(text.length() == 0 ? "" : ",").append(name).append("的")
                    .append(kd.fi.bcm.common.enums.RangeEnum.getRangeByVal(scope == null ? 10 : scope).getName());
        });
        return text.toString();
    }

    public Set<Long> getResolveScopeIds() {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (dimension == null) {
            return ids;
        }
        String entity = dimension.getMemberEntityNumber();
        memberScopes.forEach((id, scope) -> {
            String number = MemberReader.findMemberById(modelId, entity, id).getNumber();
            new MembRangeItem(entity, id, number, scope == null ? 10 : scope, false, modelId)
                    .matchItems(item -> ids.add(item.getId()));
        });
        return ids;
    }

    /** 两个范围是否解析为同样的成员；都为空时相同 */
    public static boolean isDimensionScopeEqual(DimensionScope scope1, DimensionScope scope2) {
        // Two nulls are equal and one null is unequal; otherwise selection order is ignored
        // because the expanded id sets are compared, so differently written ranges that cover the
        // same members are equal.
        if (scope1 == null || scope2 == null) {
            return scope1 == scope2;
        }
        return scope1.getResolveScopeIds().equals(scope2.getResolveScopeIds());
    }
}
