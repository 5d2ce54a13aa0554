/*
 * Runs integration-scheme data collection for a schedule step and records one status row per
 * organisation and scheme. doCollect resolves the model, scenario, year, period and currency
 * members into an IntegrateEntity, adds each requested (organisation, scheme) pair that passes the
 * optional status filter, and submits the entity to IntegrateDispatcher2. The callback collects
 * through ISSchemeDataCollectHelper first and only then calls saveStatusLogs, which reads back
 * each pair's execution record and latest collect log to decide the stored status.
 */
package kd.fi.bcm.business.integrationnew.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;

/**
 * 集成采集
 */
public class IntegrateServiceHelper {

    private IntegrateServiceHelper() {
    }

    /**
     * 按集成方案采集：与集成页面的采集相同，经 IntegrateDispatcher2 分发、由 ISSchemeDataCollectHelper 逐个(组织, 方案)从方案的源体系取数写入立方体
     * (币种取本位币，同页面默认)；每个(组织, 方案)记一条调度采集状态（bcm_schedule_statuslog，schedulelog 为调度日志id）。
     * 调度步骤本身已在后台任务中执行，采集在当前线程完成后返回，供调度轮询采集状态。
     * targetCollectStatus 非空时，只采集执行记录的采集状态在其中的(组织, 方案)，尚无执行记录的照常采集。
     */
    public static void doCollect(boolean isSync, Long scheduleLogId, Long modelId, List<Long> entityIds, Long scenarioId, Long yearId,
            Long periodId, List<Long> schemeIds, Set<String> targetCollectStatus) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(modelId, modelNum);
        entity.setScene(scenarioId, MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber());
        entity.setYear(yearId, MemberReader.findFyMemberById(modelNum, yearId).getNumber());
        entity.setPeriod(periodId, MemberReader.findPeriodMemberById(modelNum, periodId).getNumber());
        // The currency is the member whose number is CurrencyEnum.EC's number; the same id is used
        // below when matching execution records.
        IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(modelNum, CurrencyEnum.EC.getNumber());
        entity.setCurrency(currency.getId(), currency.getNumber());
        // Only schemes found by the query are iterated, so unknown ids in schemeIds are dropped
        // silently; each found scheme is paired with each entity id.
        for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id,number",
                new QFilter[]{new QFilter("id", "in", schemeIds)})) {
            for (Long entityId : entityIds) {
                IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, entityId);
                // One execution-record query runs per pair, and only when a status filter is
                // given; the record must match all seven keys, including the fixed currency.
                if (targetCollectStatus != null && !targetCollectStatus.isEmpty()) {
                    DynamicObject rec = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus", new QFilter[]{
                            new QFilter("model", "=", modelId), new QFilter("scheme", "=", scheme.getLong("id")),
                            new QFilter("org", "=", entityId), new QFilter("scenario", "=", scenarioId), new QFilter("fy", "=", yearId),
                            new QFilter("period", "=", periodId), new QFilter("currency", "=", currency.getId())});
                    // Example: with target statuses {A}, a pair whose record has status B is
                    // skipped, one with status A is kept, and one with no record at all is kept.
                    if (rec != null && !targetCollectStatus.contains(rec.getString("collectstatus"))) {
                        continue;
                    }
                }
                entity.addOrgSchemePair(entityId, org.getNumber(), scheme.getLong("id"), scheme.getString("number"));
            }
        }
        // saveStatusLogs must run after collectRpt because it reads each pair's execution record
        // and latest collect log to decide the status.
        IntegrateDispatcher2.submitTaskDistribute(entity, true, false, ctx -> {
            ISSchemeDataCollectHelper.collectRpt(ctx, null);
            saveStatusLogs(scheduleLogId, ctx);
        });
    }

    /** 每个(组织, 方案)按执行记录的采集状态记调度采集状态，说明取其最近一条采集日志 */
    private static void saveStatusLogs(Long scheduleLogId, IntegrateEntity ctx) {
        List<DynamicObject> logs = new ArrayList<>();
        // Each pair holds the organisation in p1 and the scheme in p2, each as id and number, as
        // added in doCollect.
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : ctx.getOrgSchemePairs()) {
            Long recId = ctx.getExecRecId(pair.p1.p1, pair.p2.p1);
            DynamicObject rec = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus",
                    new QFilter[]{new QFilter("id", "=", recId)});
            DynamicObjectCollection collectLogs = QueryServiceHelper.query("bcm_isschemecollectlog", "result,error",
                    new QFilter[]{new QFilter("executerec", "=", recId)}, "collecttime desc,id desc", 1);
            // Success only when the record exists and its status equals the SUCCESS value as a
            // string; a missing record or any other status is stored as FAIL, and the message
            // comes from result or error accordingly, empty when there is no collect log.
            boolean success = rec != null && String.valueOf(CollectStatusEnum.SUCCESS.getValue()).equals(rec.getString("collectstatus"));
            String message = collectLogs.isEmpty() ? "" : collectLogs.get(0).getString(success ? "result" : "error");
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_schedule_statuslog");
            log.set("schedulelog", scheduleLogId);
            log.set("integrateexeclog", recId);
            log.set("scheme", pair.p2.p1);
            log.set("status", String.valueOf((success ? CollectStatusEnum.SUCCESS : CollectStatusEnum.FAIL).getValue()));
            // Stored as organisation number, space, scheme number, colon and the trimmed log text;
            // a null text becomes empty.
            log.set("message", pair.p1.p2 + " " + pair.p2.p2 + ": " + (message == null ? "" : message.trim()));
            log.set("createtime", TimeServiceHelper.now());
            logs.add(log);
        }
        // All rows are saved in one batch after the loop; with no pairs an empty array is passed.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
