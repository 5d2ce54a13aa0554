/*
 * Reads and writes period status records in bcm_periodsetting, one per organization, scenario,
 * year and period of a model. Reads go through the query service and match organizations by
 * number, and the batch open check is also the basis of checkPeriodStatus.
 * intelDispatchPeriodManage resolves organization numbers to ids and loads existing records as
 * editable objects. It then creates missing records, sets the data status and saves all of them in
 * one call.
 */
package kd.fi.bcm.business.period;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 期间管理（bcm_periodsetting）：组织在情景/财年/期间下的数据期间(datastatus)、分录期间(entrystatus)是否开启，"1"为开启
 */
public class PeriodSettingHelper {

    private static final String ENTITY = "bcm_periodsetting";
    public static final String OPEN = "1";
    public static final String CLOSE = "0";

    private PeriodSettingHelper() {
    }

    /**
     * 在给定组织编码中，返回 statusField 为开启的组织编码
     */
    public static Set<String> batchSelectPeriodStatusOpen(long modelId, Collection<String> orgNumbers, long scenarioId, long yearId, long periodId, String statusField) {
        Set<String> open = new HashSet<>(16);
        // A null or empty collection returns an empty set without querying.
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return open;
        }
        // Only rows whose status field equals OPEN match, so numbers with no record or a closed
        // one are absent from the result.
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
                new QFilter("entity.number", "in", orgNumbers), new QFilter(statusField, "=", OPEN)};
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entity.number", filters)) {
            open.add(row.getString("entity.number"));
        }
        return open;
    }

    /**
     * 智能调度期间管理：opType 为"1"时开启组织的数据期间，否则关闭；没有记录的组织新建记录
     */
    public static void intelDispatchPeriodManage(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId, String opType) {
        // Any opType other than OPEN, null included, closes the period.
        String status = OPEN.equals(opType) ? OPEN : CLOSE;
        Map<String, Long> orgIds = new HashMap<>(orgNumbers.size());
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", orgNumbers)})) {
            // putIfAbsent keeps the first id when a number appears twice, and numbers with no
            // member in the model are skipped and get no record.
            orgIds.putIfAbsent(org.getString("number"), org.getLong("id"));
        }
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
                new QFilter("entity", "in", orgIds.values())};
        Map<Long, DynamicObject> settings = new HashMap<>(orgIds.size());
        // These are loaded through BusinessDataServiceHelper rather than the query service, so the
        // objects can be changed and saved back.
        for (DynamicObject setting : BusinessDataServiceHelper.load(ENTITY, "id,entity,datastatus,modifier,modifytime", filters)) {
            settings.put(setting.getLong("entity.id"), setting);
        }
        DynamicObject[] rows = new DynamicObject[orgIds.size()];
        int i = 0;
        for (Long orgId : orgIds.values()) {
            DynamicObject setting = settings.get(orgId);
            // A new record is filled with the full key so that it matches the filters above on the
            // next call.
            if (setting == null) {
                setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                setting.set("model", modelId);
                setting.set("scenario", scenarioId);
                setting.set("year", yearId);
                setting.set("period", periodId);
                setting.set("entity", orgId);
            }
            setting.set("datastatus", status);
            setting.set("modifier", RequestContext.get().getCurrUserId());
            setting.set("modifytime", TimeServiceHelper.now());
            rows[i++] = setting;
        }
        // Existing and new records are saved together, with the current request's user as the
        // modifier.
        SaveServiceHelper.save(rows);
    }

    /**
     * 组织在情景、财年、期间下的该状态字段是否为打开
     */
    public static boolean checkPeriodStatus(long modelId, String orgNumber, long scenarioId, long yearId, long periodId, String statusField) {
        // Delegates to the batch query with a one-element set, so it costs one query.
        return batchSelectPeriodStatusOpen(modelId, java.util.Collections.singleton(orgNumber), scenarioId, yearId, periodId, statusField)
                .contains(orgNumber);
    }

    /**
     * 组织的数据期间、调整分录期间是否开启；没有期间记录的组织视为未处理，两者都开启
     */
    public static kd.fi.bcm.common.Pair<Boolean, Boolean> batchSelectPeriodStatusOpenbyUntreated(long modelId, String orgNumber,
            long scenarioId, long yearId, long periodId) {
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId), new QFilter("entity.number", "=", orgNumber)};
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "datastatus,entrystatus", filters);
        // No record means untreated and is reported as both open, unlike checkPeriodStatus, which
        // reports false in that case.
        if (row == null) {
            return kd.fi.bcm.common.Pair.onePair(Boolean.TRUE, Boolean.TRUE);
        }
        return kd.fi.bcm.common.Pair.onePair(OPEN.equals(row.getString("datastatus")), OPEN.equals(row.getString("entrystatus")));
    }
}
