/*
 * Narrows an org id set in place to the orgs whose data status is open for the given scenario,
 * year and period. Ids are mapped to member numbers because the period status check works on
 * numbers.
 */
package kd.fi.bcm.business.invest.invratio;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 持股比例查询
 */
public class InvRelationSearchService {

    private InvRelationSearchService() {
    }

    /**
     * 从 orgIds 中移除数据期间未开启的组织
     */
    public static void dealPeriodOpen(long modelId, Set<Long> orgIds, long scenarioId, long yearId, long periodId) {
        Map<Long, String> numbers = new HashMap<>(orgIds.size());
        orgIds.forEach(id -> numbers.put(id, MemberReader.findEntityMemberById(modelId, id).getNumber()));
        Set<String> open = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, numbers.values(), scenarioId, yearId, periodId, "datastatus");
        // An org whose number is absent from the open set is removed from the caller's own set.
        orgIds.removeIf(id -> !open.contains(numbers.get(id)));
    }
}
