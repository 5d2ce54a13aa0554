package kd.fi.bcm.business.scheme;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 一个维度下所选成员及其范围；解析为范围内全部成员id
 */
public class DimensionScope {

    private final long modelId;
    private final DynamicObject dimension;
    private final Map<Long, Integer> memberScopes;

    /**
     * @param modelId      体系id
     * @param dimension    维度(bcm_dimension，需有 number、membermodel)
     * @param memberScopes 成员id -> 范围值(RangeEnum)
     */
    public DimensionScope(String modelId, DynamicObject dimension, Map<Long, Integer> memberScopes) {
        this.modelId = Long.parseLong(modelId);
        this.dimension = dimension;
        this.memberScopes = memberScopes;
    }

    public Set<Long> getResolveScopeIds() {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (dimension == null) {
            return ids;
        }
        String entity = dimension.getString("membermodel");
        memberScopes.forEach((id, scope) -> {
            String number = MemberReader.findMemberById(modelId, entity, id).getNumber();
            new MembRangeItem(entity, id, number, scope == null ? 10 : scope, false, modelId)
                    .matchItems(item -> ids.add(item.getId()));
        });
        return ids;
    }
}
