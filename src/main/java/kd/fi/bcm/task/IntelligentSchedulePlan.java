/*
 * Runs one intelligent schedule plan under a distributed lock keyed by the plan id. It loads the
 * enabled plan, walks its operation entries in collection order and runs each through the strategy
 * object resolved from its operation code. Each entry's outcome becomes preStatus.
 * checkOperationStatus uses it to decide whether the next success-only or failure-only entry runs,
 * and doOperation derives it from the operator's start result followed by waitComplete. Each entry
 * gets a log row that is opened before work and closed as success or failure. A per-entry notice
 * is sent when the log status is in that entry's resulttype list, and a final plan-level notice
 * reports the last preStatus.
 */
package kd.fi.bcm.task;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.task.common.ISchedulePlanOperator;
import kd.fi.bcm.task.common.IntelligentScheduleConfigHelper;
import kd.fi.bcm.task.common.PlanParam;

public class IntelligentSchedulePlan {

    private static final Log logger = LogFactory.getLog(IntelligentSchedulePlan.class);

    /**
     * 执行调度计划
     *
     * @param planId
     * @param executeByHand 是否手动执行
     */
    public void process(Long planId, boolean executeByHand, Lang lang, Map<String, Object> param) {
        // A null lang leaves the request context's current language unchanged. Otherwise it is set
        // before any work so that later processing in this thread runs under it.
        if (lang != null) {
            logger.info("this new plan id:" + planId + ";lang:" + lang.getLocale().toString());
            RequestContext.get().setLang(lang);
        }

        // The lock is per plan id. If tryLock returns false, the run is skipped with only an error
        // log and is not retried. Try-with-resources closes the lock when the run ends.
        try (DLock lock = DLock.create("IntelligentSchedulePlanKey" + planId).fastMode()) {
            if (lock.tryLock()) {
                // A null plan means no enabled row matched, or for scheduled runs that its end
                // date has passed.
                DynamicObject plan = getIntelligentPlan(planId, executeByHand);
                if (plan == null) {
                    logger.error("该方案[{}]已失效或已禁用！", planId);
                    return;
                }
                DynamicObjectCollection doc = (DynamicObjectCollection) plan.get("intelscheduleentry");
                if (doc.isEmpty()) {
                    logger.error("该方案[{}]下没有设置执行操作！", planId);
                    return;
                }

                // 是否执行成功
                long executor = plan.getLong("executor.id");
                // Starts false, but seq 1 is never checked, so the first entry runs regardless. If
                // every entry is skipped, the final notice reports failure.
                boolean preStatus = false;
                Map<String, Object> paramMap = null;
                // Manual runs are attributed to the current user instead of the executor
                // configured on the plan.
                long realExecutor = executeByHand ? LongUtil.toLong(RequestContext.get().getUserId()) : executor;

                //预取子弹窗配置
                Set<Long> execParamIds = doc.parallelStream().map(operator -> operator.getLong("execparamid")).collect(Collectors.toSet());
                QFilter[] qfilter = new QFBuilder("id", "in", execParamIds).toArray();
                DynamicObjectCollection queryDspParam = QueryServiceHelper.query("bcm_dspparamentity", "id,subpageconfig", qfilter);
                Map<Long, String> id2Config = queryDspParam.stream().filter(dy -> dy.getString("subpageconfig") != null).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("subpageconfig")));

                for (DynamicObject operator : doc) {
                    String execOperation = operator.getString("execoperation");
                    String execStrategy = operator.getString("execstrategy");
                    String operationName = operator.getString("operationname");
                    int seq = operator.getInt("seq");

                    // 日志信息
                    DynamicObject[] logInfo = null;
                    // Anything thrown inside this block, including assertion failures in
                    // doOperation, is caught below and marks only this entry as failed. The loop
                    // then continues with the next entry.
                    try {
                        // 添加日志
                        logInfo = IntelligentScheduleHelper.logBegin(plan, execOperation, operationName);

                        // 校验要执行的策略与状态
                        DispatchStrategyEnum operationStrategy = DispatchStrategyEnum.getDispatchStrategyEnum(execStrategy);
                        // Example: entry seq 2 with SUCCESS strategy after seq 1 failed is logged
                        // as failed and skipped. preStatus stays false, so a following SUCCESS
                        // entry is skipped too.
                        if (!checkOperationStatus(operationStrategy, preStatus, seq)) {
                            IntelligentScheduleHelper.logFail(logInfo,
                                    ResManager.loadKDString("前一执行操作状态不满足,本次任务不执行。", "IntelligentSchedulePlan_3", "fi-bcm-formplugin"));
                            continue;
                        }

                        // 策略处理
                        ISchedulePlanOperator planOperator;
                        // When no strategy is registered for the code, nothing runs, preStatus
                        // keeps its previous value and no success or failure is logged here.
                        if ((planOperator = IntelligentScheduleConfigHelper.getStrategyNew(execOperation)) != null) {
                            //获取子弹窗结果
                            String config = id2Config.get(operator.getLong("execparamid"));
                            preStatus = doOperation(plan, realExecutor, planOperator, config, logInfo);
                        }
                    } catch (Exception e) {
                        preStatus = false;
                        String errorMsg = e.getMessage();
                        // Caps the stored failure text. For example, a 350-character message is
                        // cut to its first 200 characters before logging.
                        if (errorMsg != null && errorMsg.length() > 200) {
                            errorMsg = errorMsg.substring(0, 200);
                        }
                        IntelligentScheduleHelper.logFail(logInfo, errorMsg);
                        logger.info("IntelligentSchedulePlan errormsg: " + errorMsg);
                        logger.error("调度方案[{}-{}]执行失败,原因为:{}", operationName,
                                IntelligentScheduleConfigHelper.getOperatorName(execOperation), e);
                    } finally {
                        //check日志中执行状态是否需要发送通知。false则跳过
                        if (null != logInfo && logInfo.length > 0) {
                            // The finally block runs for executed, skipped and failed entries
                            // alike. It reloads the full parameter entity by execparamid instead
                            // of using the prefetched map. Example: resulttype "1,3" becomes
                            // ["1","3"], and a notice goes out only if execstatus equals one of
                            // them.
                            String execstatus = logInfo[0].getString("execstatus");
                            DynamicObject paramEntity = getExecParams(operator);
                            List<String> resulttype = Arrays.asList(paramEntity.getString("resulttype").split(","));
                            if (resulttype.contains(execstatus)) {
                                IntelligentScheduleHelper.sendMessage(
                                        paramEntity,
                                        String.format(ResManager.loadKDString("【%1s】-【%2s】执行%3s。", "IntelligentSchedulePlan_8", "fi-bcm-formplugin"),
                                                operationName,
                                                IntelligentScheduleConfigHelper.getOperatorName(execOperation),
                                                preStatus ? ResManager.loadKDString("成功", "IntelligentSchedulePlan_9", "fi-bcm-formplugin") : ResManager.loadKDString("失败", "IntelligentSchedulePlan_10", "fi-bcm-formplugin")));
                            }
                        }
                    }
                }

                String planName = plan.getString("name");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = sdf.format(new Date());
                // Title and text depend only on the last preStatus. A plan whose final entry
                // succeeds reports success even if earlier entries failed.
                String title = preStatus ? ResManager.loadKDString("调度任务成功", "IntelligentSchedulePlan_24", "fi-bcm-formplugin") : ResManager.loadKDString("调度任务失败", "IntelligentSchedulePlan_25", "fi-bcm-formplugin");
                String msg = preStatus ? String.format(ResManager.loadKDString("您好！\n您的调度任务【%1$s】已于【%2$s】执行完成。\n感谢您的使用！", "IntelligentSchedulePlan_26", "fi-bcm-formplugin"), planName, time):
                        String.format(ResManager.loadKDString("您好！\n调度任务【%1$s】在【%2$s】执行时遇到了问题，未能成功完成。\n请检查相关设置并尝试重新执行，或联系技术支持以获取帮助。", "IntelligentSchedulePlan_27", "fi-bcm-formplugin"), planName, time);

                // The recipient is the user in the request context, not the plan's executor.
                MessageServiceUtil.sendMessageByNotice(title, msg,
                        Lists.newArrayList(RequestContext.getOrCreate().getCurrUserId()));
            } else {
                logger.error("智能调度任务[方案ID:{}]获取分布式锁失败", planId);
            }
        }
    }

    /**
     * 运行操作方案
     *
     * @param plan
     * @param executor
     * @param planOperator
     * @return
     */
    private boolean doOperation(DynamicObject plan, long executor, ISchedulePlanOperator planOperator, String config, DynamicObject[] logInfo) {
        // Builds a PlanParam from the plan header and runs the operator in two phases: start, then
        // waitComplete when the start succeeds. It returns the resulting status and writes the
        // success or failure log itself.
        logger.info("doOperation plan is:" + plan.getString("name") + ";" + plan.getLong("id") + ";" + config);
        // 根据不同的操作执行不同的逻辑
        KDAssert.assertTrue(planOperator != null, () -> new KDBizException(ResManager.loadKDString("未找到调度任务处理类。", "IntelligentSchedulePlan_18", "fi-bcm-formplugin")));
        // Requires logBegin to have returned at least one row. Its id is both passed to the
        // operator and used to wait for completion.
        long logId = logInfo[0].getLong("id");

        String periodType = plan.getString("periodtype");
        PlanParam planParam = new PlanParam();
        planParam.setModelId(plan.getLong("model.id"));
        planParam.setScenarioId(plan.getLong("scenario.id"));
        planParam.setYearOffset(plan.getInt("yearoffset"));
        planParam.setPeriodOffset(plan.getInt("periodoffset"));
        planParam.setPeriodType(periodType);
        // The scenario member comes from the period type or the scenario number. See
        // setScenarioMemberEnum for the precedence between them.
        planParam.setScenarioMemberEnum(setScenarioMemberEnum(plan.getString("scenario.number"), periodType));
        planParam.setExecutor(executor);
        planParam.setParamSetting(config);
        planParam.setLogId(logId);

        Pair<Boolean, Set<String>> operationResult = planOperator.doOperation(planParam);
        // A null start result throws KDBizException, which process catches and records as a
        // failure of this entry.
        KDAssert.assertTrue(operationResult != null, () -> new KDBizException(ResManager.loadKDString("调度任务处理结果不能为空。", "IntelligentSchedulePlan_19", "fi-bcm-formplugin")));

        //初始化操作结果信息
        Boolean preStatus = operationResult.p1;
        // Joins the operator's messages with spaces. For example, {"a","b"} gives "a b" in set
        // order, and a null or empty set gives "".
        String msg = String.join(" ", CollectionUtil.isEmpty(operationResult.p2) ? Collections.emptySet() : operationResult.p2);
        if (preStatus) {
            // Only a successful start is followed by waitComplete. Its p1 becomes the entry's
            // final status, and a non-empty p2 is passed on to logSuccessForMergeEndTime.
            Pair<Boolean, String> resultPair = planOperator.waitComplete(logId);
            KDAssert.assertTrue(resultPair != null, () -> new KDBizException(ResManager.loadKDString("调度任务处理等待结果不能为空。", "IntelligentSchedulePlan_20", "fi-bcm-formplugin")));
            if (resultPair.p1) {
                if (StringUtils.isNotEmpty(resultPair.p2))
                    IntelligentScheduleHelper.logSuccessForMergeEndTime(logInfo, msg, resultPair.p2);
                else
                    IntelligentScheduleHelper.logSuccess(logInfo, msg);
            } else
                IntelligentScheduleHelper.logFail(logInfo, msg);
            preStatus = resultPair.p1;
        } else {
            IntelligentScheduleHelper.logFail(logInfo, msg);
            logger.info("IntelligentSchedulePlan failmsg: {}", msg);
        }
        return preStatus;
    }

    /**
     * 执行操作策略校验，失败-成功、成功-失败、其余都执行
     *
     * @param strategyEnum
     * @param preStatus
     * @return
     */
    protected boolean checkOperationStatus(DispatchStrategyEnum strategyEnum, boolean preStatus, int seq) {
        // 第一个不校验
        if (seq == 1)
            return true;
        // SUCCESS runs only after true and FAIL only after false; any other strategy value always
        // runs. Example: seq 3 with FAIL and preStatus true returns false.
        if (DispatchStrategyEnum.SUCCESS == strategyEnum && !preStatus)
            return false;
        if (DispatchStrategyEnum.FAIL == strategyEnum && preStatus)
            return false;
        return true;
    }

    // 设置周期
    private ScenarioMemberEnum setScenarioMemberEnum(String scenario, String periodtype) {
        // Period-type codes 1 to 4 take precedence over the scenario number: 1 maps to MRPT, 2 to
        // YDRPT, 3 to SRPT and 4 to QRPT.
        if ("1".equals(periodtype))
            return ScenarioMemberEnum.MRPT;
        if ("2".equals(periodtype))
            return ScenarioMemberEnum.YDRPT;
        if ("3".equals(periodtype))
            return ScenarioMemberEnum.SRPT;
        if ("4".equals(periodtype))
            return ScenarioMemberEnum.QRPT;

        // Otherwise the scenario number is used when it maps to one of the same four members. Any
        // other result falls back to MRPT.
        ScenarioMemberEnum scenarioMember = ScenarioMemberEnum.getMemberByNumber(scenario);
        if (ScenarioMemberEnum.YDRPT == scenarioMember)
            return ScenarioMemberEnum.YDRPT;
        if (ScenarioMemberEnum.MRPT == scenarioMember)
            return ScenarioMemberEnum.MRPT;
        if (ScenarioMemberEnum.SRPT == scenarioMember)
            return ScenarioMemberEnum.SRPT;
        if (ScenarioMemberEnum.QRPT == scenarioMember)
            return ScenarioMemberEnum.QRPT;
        return ScenarioMemberEnum.MRPT;
    }

    /**
     * 获取执行参数
     *
     * @param operator
     * @return
     */
    protected DynamicObject getExecParams(DynamicObject operator) {
        long execParamId = operator.getLong("execparamid");
        // Loads the parameter entity by id on every call, separately from the prefetch query in
        // process.
        DynamicObject execParams = BusinessDataServiceHelper.loadSingle(execParamId, "bcm_dspparamentity");
        return execParams;
    }

    /**
     * 获取智能调度方案
     *
     * @param planId
     * @return
     */
    private DynamicObject getIntelligentPlan(Long planId, boolean executeByHand) {
        QFilter pFilters = QFilter.of("id = ?", planId);
        // Only enabled plans match. process treats a null result as disabled or expired.
        pFilters.and(QFilter.of("isenable = ?", "1"));

        // 非手动执行时需加上结束日期条件
        if (!executeByHand) {
            // Only scheduled runs require an end date not earlier than now. Manual runs ignore the
            // end date.
            pFilters.and(QFilter.of("enddate >= ?", new Date()));
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_intelschedule", pFilters.toArray());
    }
}
