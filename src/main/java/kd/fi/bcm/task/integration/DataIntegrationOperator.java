/*
 * Runs the data-integration collection step of a scheduled plan and then waits for it to finish.
 * doOperation reads the plan's JSON settings, checks the executor's permission and resolves year,
 * period and entity members. It then drops integration schemes the executor may not use or that
 * are no longer enabled, and hands the rest to IntegrateServiceHelper.doCollect under the plan's
 * log id. waitComplete polls the per-scheme status logs recorded under that log id once a minute
 * until all are finished. Problems found on the way collect in warningMsg, which doOperation
 * returns with its result.
 */
package kd.fi.bcm.task.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 * 数据集成调用OPERATOR
 */

public class DataIntegrationOperator extends AbstractScheduleOperator {

    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Poll interval of waitComplete in milliseconds, i.e. one minute.
     */
    private static final int SLEEP_TIME = 60000;
    /**
     * Warnings are kept in a set, so a message added twice appears once; the set lives on the
     * instance and is not cleared between calls.
     */
    private final Set<String> warningMsg = new HashSet<>(16);
    private Long modelId;
    private Long scenarioId;
    private Long logId;

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // With no parameter settings nothing is collected and the step reports success.
        if (StringUtils.isNotEmpty(planParam.getParamSetting())) {
            Map<String, String> dimMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
            modelId = planParam.getModelId();
            logId = planParam.getLogId();
            long yearId = LongUtil.toLong(dimMap.get("year"));
            long periodId = LongUtil.toLong(dimMap.get("period"));
            scenarioId = LongUtil.toLong(dimMap.get("scenario"));
            String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
            // isscheme holds comma-separated scheme ids, e.g. "5,7" gives [5, 7]; the value must
            // be present and numeric.
            String scheme = dimMap.get("isscheme");
            List<Long> schemeList = Arrays.stream(scheme.split(","))
                    .map(Long::parseLong)
                    .collect(Collectors.toList());

            //权限校验
            OperatorHelper.checkPermission(modelId, "bcm_isschemecollectlist2",
                    "1T8/1A25NK8=", planParam.getExecutor());
            //计算年期间
            Pair<Long, Long> yearAndPeriod = OperatorHelper
                    .calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
            //计算实体
            String entityJson = dimMap.get("entity");
            // p1 holds the resolved entity member ids and p2 any messages raised while resolving
            // them, which become warnings.
            Pair<Set<Long>, Set<String>> entityPair = OperatorHelper.getEntitySetWithMsg(
                    modelId, scenarioId, yearAndPeriod.p1, yearAndPeriod.p2, entityJson);
            Set<String> entitySet = entityPair.p2;
            if (!CollectionUtil.isEmpty(entitySet)) {
                this.getWarningMsg().addAll(entitySet);
            }
            List<Long> entityIds = new ArrayList<>(OperatorHelper.toBaseId(
                    modelId, "bcm_entitymembertree", entityPair.p1));
            // Without any entity base ids there is nothing to collect, so the step fails with the
            // warnings gathered so far.
            if (CollectionUtils.isEmpty(entityIds)) {
                return Pair.onePair(false, getWarningMsg());
            }
            //判断当前执行用户是否拥有选中的方案权限
            List<Long> noPermList = DIIntegrationUtil.getCurrentUserNoPermDIScheme(
                    modelId, Long.valueOf(planParam.getExecutor()));
            // Schemes the executor has no permission for are removed and named by number,
            // space-separated, in one warning; collection goes on with the rest.
            Set<Long> inNoPermIds = new HashSet<>(schemeList.size());
            for (Long schemeId : schemeList) {
                if (noPermList.contains(schemeId)) {
                    inNoPermIds.add(schemeId);
                }
            }

            if (!inNoPermIds.isEmpty()) {
                schemeList.removeAll(inNoPermIds);
                QFilter filter = new QFilter("id", "in", inNoPermIds);
                DynamicObjectCollection names = QueryServiceHelper.query("bcm_isscheme", "number", filter.toArray());
                List<String> listNames = names.stream().map(f -> f.getString("number")).collect(Collectors.toList());
                String result = String.join(" ", listNames);
                String error = String.format(ResManager.loadKDString(
                        "当前执行用户无编码为%s的集成方案权限，请联系管理员分配。",
                        "DataIntegrationOperator_3",
                        FI_BCM_FORMPLUGIN, new Object[0]), result);
                this.getWarningMsg().add(error);
            }
            //校验不可用方案
            removeUnableSchemeIds(schemeList);
            // The step fails only if no scheme survives both filters; a partial removal just
            // leaves a warning.
            if (schemeList.isEmpty()) {
                this.getWarningMsg().add(ResManager
                        .loadKDString("无可执行方案。",
                                "DataIntegrationOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
                return Pair.onePair(false, getWarningMsg());
            }

            // collectstatus is an optional comma-separated list of status values; when it is
            // absent an empty set is passed to doCollect.
            Set<String> tarCollectStatus = new HashSet<>(16);
            String collectStatusStr = dimMap.get("collectstatus");
            if (!StringUtil.isEmptyString(collectStatusStr)) {
                tarCollectStatus.addAll(Arrays.asList(collectStatusStr.split(",")));
            }
            IntegrateServiceHelper.doCollect(
                    false, logId, modelId, entityIds, scenarioId, yearAndPeriod.p1, yearAndPeriod.p2,
                    schemeList, tarCollectStatus);

        }
        // Success here means the collection was started, not that it finished; waitComplete
        // reports the outcome.
        return Pair.onePair(true, getWarningMsg());
    }

    /**
     * Replaces the list contents in place with the ids of schemes that still exist and have status
     * "1", and warns when the count shrank; e.g. 3 ids with one disabled leave 2 ids plus the
     * warning, and if none match the list ends empty.
     */
    private void removeUnableSchemeIds(List<Long> schemeIds) {
        if (schemeIds.isEmpty()) {
            return;
        }
        int size = schemeIds.size();
        //查询方案是否存在且可用
        QFilter filter = new QFilter("id", "in", schemeIds);
        QFilter enableFilter = new QFilter("status", "=", "1");
        DynamicObject[] schemeObj = BusinessDataServiceHelper.load(
                "bcm_isscheme", "id", new QFilter[]{filter, enableFilter});
        // The list is cleared before the results are read back, so its order follows the load
        // result rather than the caller's input.
        schemeIds.clear();
        if (schemeObj.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : schemeObj) {
            schemeIds.add(dynamicObject.getLong("id"));
        }
        if (size != schemeIds.size()) {
            this.getWarningMsg().add(ResManager.loadKDString(
                    "存在禁用或删除的方案。", "DataIntegrationOperator_2", FI_BCM_FORMPLUGIN, new Object[0]));
        }

    }

    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        // Each status-log row under this schedule log stands for one scheme subtask.
        QFilter groupQf = new QFilter("schedulelog", "=", logId);
        while (true) {
            //查询所有方案子任务，并对状态进行汇总
            DynamicObject[] execLogs = BusinessDataServiceHelper
                    .load("bcm_schedule_statuslog", "id,integrateexeclog,status",
                            new QFilter[]{groupQf});
            // No rows at all means the collection was never recorded, so the wait stops with a
            // failure.
            if (execLogs == null || execLogs.length == 0) {
                return Pair.onePair(Boolean.FALSE, ResManager
                        .loadKDString("未查询到集成采集状态。",
                                "IntelligentSchedulePlan_15",
                                FI_BCM_FORMPLUGIN, new Object[0]));
            }
            int success = 0;
            int fail = 0;
            for (DynamicObject log : execLogs) {
                String status = log.getString("status");
                // A queued subtask stops counting for this pass, so success + fail falls short of
                // the row count and the loop sleeps and polls again; any status other than success
                // or fail has the same effect.
                if (String.valueOf(CollectStatusEnum.LINEUP.getValue()).equals(status)) {
                    break;
                }
                //只记录终态
                if (String.valueOf(CollectStatusEnum.SUCCESS.getValue()).equals(status)) {
                    success++;
                } else if (String.valueOf(CollectStatusEnum.FAIL.getValue()).equals(status)) {
                    fail++;
                }

            }
            // The wait ends only when every row is success or fail, and the result is true if at
            // least one succeeded: 1 success and 2 fails gives true, 0 and 3 gives false.
            if (success + fail == execLogs.length) {
                //日志执行完成，跳出
                if (success != 0) {
                    return Pair.onePair(Boolean.TRUE, "");
                } else {
                    return Pair.onePair(Boolean.FALSE, "");
                }

            }
            //休眠一分钟，再次轮询
            try {
                // There is no time limit; the loop ends only on a finished state or when no rows
                // are found.
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait with a KDBizException that wraps it.
                throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)), new Object[0]);
            }
        }
    }


}
