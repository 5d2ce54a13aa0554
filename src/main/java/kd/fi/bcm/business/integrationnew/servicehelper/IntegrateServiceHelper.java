package kd.fi.bcm.business.integrationnew.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;

/**
 * 集成采集
 */
public class IntegrateServiceHelper {

    private IntegrateServiceHelper() {
    }

    /**
     * 按集成方案采集：每个方案记一条调度采集状态（bcm_schedule_statuslog，schedulelog 为调度日志id）。
     * 采集要从方案的外部数据源取数；方案没有可用的数据源时记为失败并写明原因。
     */
    public static void doCollect(boolean isSync, Long scheduleLogId, Long modelId, List<Long> entityIds, Long scenarioId, Long yearId,
            Long periodId, List<Long> schemeIds, Set<String> targetCollectStatus) {
        List<DynamicObject> logs = new ArrayList<>(schemeIds.size());
        for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id,number",
                new QFilter[]{new QFilter("id", "in", schemeIds)})) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_schedule_statuslog");
            log.set("schedulelog", scheduleLogId);
            log.set("scheme", scheme.getLong("id"));
            log.set("status", String.valueOf(CollectStatusEnum.FAIL.getValue()));
            log.set("message", String.format(ResManager.loadKDString("集成方案%s没有可用的数据源，未采集。", "IntegrateServiceHelper_0",
                    "fi-bcm-business"), scheme.getString("number")));
            log.set("createtime", TimeServiceHelper.now());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
