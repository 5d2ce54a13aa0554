/*
 * Runs a scheduled check of the merge process for one year, period and scenario over a set of
 * entity members. doOperation parses the plan's JSON parameter setting and checks the executor's
 * permission. It then resolves the year and period to use and expands each configured entity with
 * its scope into (number, id) pairs. Entities without permission are dropped, and the rest go into
 * a CalContext that is handed to ChkCheckServiceHelper.intelligentScheduleCheck. Every message,
 * from either early failure or from the check itself, lands in the instance's execMsg set, which
 * is returned with the result.
 */
package kd.fi.bcm.task.checkupchk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CheckUpChkNewOperator extends AbstractScheduleOperator{

    private static final Log logger = LogFactory.getLog(CheckUpChkNewOperator.class);
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Instance state that is never cleared, so messages pile up across calls on the same instance;
     * identical messages collapse into one entry.
     */
    private final Set<String> execMsg = new HashSet<>(16);


    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // Without a parameter setting there is nothing to parse, so the run fails with a message
        // before any permission or member lookup.
        if (planParam == null || StringUtils.isBlank(planParam.getParamSetting())) {
            // 参数配置有误，请检查参数。
            execMsg.add(ResManager.loadKDString("参数配置有误，请检查参数。", "CheckUpChkNewOperator_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }
        // 获得参数配置
        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        long modelId = planParam.getModelId();
        Long yearId = LongUtil.toLong(configMap.get("year"));
        Long periodId = LongUtil.toLong(configMap.get("period"));
        Long scenarioId = LongUtil.toLong(configMap.get("scenario"));
        OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "13X5JXHMW=OF", planParam.getExecutor());
        // The ids actually used are whatever calYearAndPeriod returns from the configured ids and
        // the plan's scenario member number, and they overwrite both configured values.
        Pair<Long, Long> fyAndPeriod = OperatorHelper.calYearAndPeriod(planParam, planParam.getScenarioMemberEnum().number, yearId, periodId);
        yearId = fyAndPeriod.p1;
        periodId = fyAndPeriod.p2;
        // The entity entry is serialised back to JSON text so that getEntitySet can parse it as an
        // array of objects.
        String entityStr = JSON.toJSONString(configMap.get("entity"));
        //pair(编码，id)
        Set<Pair<String, Long>> entitySet = getEntitySet(entityStr, modelId);
        Set<Long> entityIds = entitySet.stream().map(p -> p.p2).collect(Collectors.toSet());
        // The emptiness check and the removeIf below both read entityIds after this call, so any
        // id it removes is left out of the run.
        OperatorHelper.dealNoPermOrg(modelId, entityIds);
        if(CollectionUtils.isEmpty(entityIds)) {
            execMsg.add(ResManager.loadKDString("没有可执行的组织，请检查是否有权。", "CheckUpChkNewOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }
        // Keeps the (number, id) pairs in step with the permitted ids; for example, pairs with ids
        // 1, 2 and 3 against permitted ids {1, 3} leave only the pairs for 1 and 3.
        entitySet.removeIf(pair -> !entityIds.contains(pair.p2));

        String modelNumber = MemberReader.findModelNumberById(modelId);
        DynamicObject fy = OperatorHelper.getDynamicObject(yearId, "bcm_fymembertree");
        DynamicObject scenari = OperatorHelper.getDynamicObject(scenarioId, "bcm_scenemembertree");
        DynamicObject period = OperatorHelper.getDynamicObject(periodId, "bcm_periodmembertree");
        // The context receives the model number, the merge process constant, the filtered entity
        // pairs as a list, and the member numbers of year, period and scenario.
        ICalContext ctx = new CalContext(modelNumber, ParamConstant.MergeProcess, new ArrayList<>(entitySet), fy.getString("number"), period.getString("number"), scenari.getString("number"));
        ctx.setProperty("chksourcetype", ChkSourceEnum.INTELLIGENT_SCHEDULE);

        Pair<CheckResultenum, String> chkResult = ChkCheckServiceHelper.intelligentScheduleCheck(ctx);
        // A non-blank message from the check is recorded whether or not the check completed.
        if (StringUtils.isNotBlank(chkResult.p2)) {
            getExecMsg().add(chkResult.p2);
        }
        // Only a COMPLETE status counts as success; every other status returns false along with
        // the collected messages.
        return Pair.onePair(chkResult.p1 == CheckResultenum.COMPLETE, execMsg);
    }

    /**
     * 从配置字符串转换实体
     */
    private Set<Pair<String, Long>> getEntitySet(String entityStr, Long modelId) {
        // Each array element must be an object with an id and a scope. The id's member number is
        // looked up, and a MembRangeItem built with that scope expands to its matching members.
        Set<Pair<String, Long>> resSet = new HashSet<>();
        JSONArray parseArray = JSONObject.parseArray(entityStr);
        for (Object object : parseArray) {
            JSONObject obj = (JSONObject)object;
            Long id = obj.getLong("id");
            Integer scope = obj.getInteger("scope");
            String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", id).getNumber();
            MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", id, entityNum, scope, false, modelId);
            // Every matched member adds its own (number, id) pair, so one configured entity can
            // yield many pairs.
            membRangeItem.matchItems(c -> resSet.add(Pair.onePair(c.getNumber(), c.getId())));
        }
        return resSet;
    }

    /**
     * Returns the live set rather than a copy, so callers see and can change the messages that
     * doOperation returns.
     */
    public Set<String> getExecMsg() {
        return execMsg;
    }
}
