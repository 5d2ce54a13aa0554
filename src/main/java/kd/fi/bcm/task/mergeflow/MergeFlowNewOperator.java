/*
 * Turns a scheduled plan's JSON settings into one merge-control action on a set of organizations:
 * stage commit, stage back, archive or cancel archive. doOperation parses the settings, resolves
 * the actual year and period, and narrows the chosen organizations to those that are effective and
 * permitted. It then checks the executor's permission for the chosen action and dispatches to one
 * of four private methods. Each of those builds a FixedItem through getFixedItem and calls
 * MergeControlService. Validation messages gather in execMsg, and service messages gather in
 * warningMsg.
 */
package kd.fi.bcm.task.mergeflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.task.common.ISchedulePlanOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 * description:合并流程定时任务执行
 */
public class MergeFlowNewOperator implements ISchedulePlanOperator {

    /**
     * Holds the messages returned by the merge-control service from the stage and archive methods,
     * and is the set those methods return. It lives on the instance, so entries stay across calls
     * on the same operator.
     */
    private final Set<String> warningMsg =new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    /**
     * Collects the precheck messages from doOperation, and each early FALSE return hands this set
     * back.
     */
    private final Set<String> execMsg =new HashSet<>(16);

    private final MergeControlService mergeService = MergeControlService.getInstance();

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // A null plan or blank settings stops the run before any JSON parsing or member lookup.
        if(planParam==null||StringUtils.isBlank(planParam.getParamSetting())) {
            execMsg.add(ResManager.loadKDString("合并流程执行参数配置有误，请检查配置。", "MergeFlowNewOperator_1", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }
        // The keys read here (scenario, year, period, entity, mergeflowstatus,
        // comfortablecurrency) are the ones MergeFlowParamPlugin.sendConfig writes.
        Map<String,Object> configMap= (Map<String, Object>) SerializationUtils.fromJsonString(planParam.getParamSetting(),Map.class);
        Long modelId = planParam.getModelId();
        Long yearId = LongUtil.toLong(configMap.get("year"));
        Long periodId = LongUtil.toLong(configMap.get("period"));
        Long scenarioId = LongUtil.toLong(configMap.get("scenario"));
        // calYearAndPeriod needs the scenario number to work out the real year and period. Its
        // results replace the configured ids for every later step.
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        //获取实际年期
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId =  yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;
        Set<Long> orgIdSet = new HashSet<>(16);
        Object multiEntityObj = configMap.get("entity");
        // The entity setting must be a list of member maps. Any other value, including a missing
        // key, ends in the configuration-error branch at the bottom.
        if(multiEntityObj instanceof List) {
            List<Map<String, String>> multiEntityList = (List<Map<String, String>>)multiEntityObj;
            if (!multiEntityList.isEmpty()) {
                // Converts the selected members into entity ids on the entity member tree. It then
                // keeps only those effective in the resolved year and period, and the filter
                // reports the rejected ones in p2.
                orgIdSet = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId,
                        "bcm_entitymembertree", multiEntityList);
                Pair<Set<Long>, Set<String>> effectiveFilterResult = OperatorHelper.getEffectiveEntity(modelId,
                        scenarioId, yearId, periodId, orgIdSet);
                Set<String> noEffectiveSet = effectiveFilterResult.p2;
                orgIdSet = effectiveFilterResult.p1;

                if (noEffectiveSet != null && !noEffectiveSet.isEmpty()) {
                    execMsg.add(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。",
                            "MergeFlowNewOperator_4", "fi-bcm-formplugin", new Object[0]), noEffectiveSet));
                }

                // Returns early only when no organization is left and a message exists. An empty
                // set with no message goes on to the permission step and then to the generic
                // no-executable-organization message.
                if (orgIdSet.isEmpty() && !execMsg.isEmpty()) {
                    return Pair.onePair(Boolean.FALSE, execMsg);
                }

                // The set is tested for emptiness again right after this call, so whatever remains
                // in it decides whether any action runs.
                OperatorHelper.dealNoPermOrg(modelId, orgIdSet);

                if (orgIdSet.isEmpty()) {
                    execMsg.add(ResManager.loadKDString("无可执行组织，请检查执行人的权限或组织的有效性。", "MergeFlowNewOperator_5", "fi-bcm-formplugin", new Object[0]));
                    return Pair.onePair(Boolean.FALSE, execMsg);
                }

                // The status selects the action: 1 commit, 2 back, 3 archive, 4 cancel archive.
                // Each case checks the executor against its own permission item on
                // bcm_mergecontrollist before acting. For example, "2" leads to stageBack with the
                // BACK stage code. Any other number breaks out of the switch and reaches the TRUE
                // return.
                int mergeFlowStatus = Integer.parseInt(configMap.get("mergeflowstatus").toString());
                // Only the commit and back cases pass this value on.
                String comfortableCurrency =  (String)configMap.get("comfortablecurrency");
                switch (mergeFlowStatus) {
                    case 1:
                        //检查权限
                        OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "804f6478000000ac", planParam.getExecutor());
                        return stageCommit(modelId, scenarioId, yearId, periodId, orgIdSet, comfortableCurrency);
                    case 2:
                        //检查权限
                        OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "4730fc9f000000ae", planParam.getExecutor());
                        return stageBack(modelId, scenarioId, yearId, periodId, orgIdSet, comfortableCurrency);
                    case 3:
                        //检查权限
                        OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "/=N=NAA4+3V2", planParam.getExecutor());
                        return archiveStatus(modelId, scenarioId, yearId, periodId, orgIdSet);
                    case 4:
                        //检查权限
                        OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "/=N=Y++CAOOZ", planParam.getExecutor());
                        return cancelArchiveStatus(modelId, scenarioId, yearId, periodId, orgIdSet);
                    default:
                        break;
                }
            } else {
                execMsg.add(ResManager.loadKDString("合并流程执行参数组织为空，请检查配置。","MergeFlowNewOperator_3", "fi-bcm-formplugin", new Object[0]));
                return Pair.onePair(Boolean.FALSE, execMsg);
            }
        }else{
            execMsg.add(ResManager.loadKDString("期间管理的执行参数组织配置有误，请检查配置。", "MergeFlowNewOperator_2", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }

        // Reached only when the status is outside 1 to 4. It returns TRUE with whatever execMsg
        // holds.
        return Pair.onePair(Boolean.TRUE, execMsg);
    }

    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        // Reports completion at once with an empty message, whatever log id is given.
        return Pair.onePair(Boolean.TRUE, "");
    }

    /**
     * Builds the merge-control context: model, scenario, year and period as id and number pairs
     * read from the member cache, plus the organization list.
     */
    private FixedItem getFixedItem(Long modelId,Long sceneId,Long yearId,Long periodId,Set<Long> orgIdSet) {
        String modelNum = MemberReader.findModelNumberById(modelId);

        FixedItem ctx = FixedItem.newOne(
                SimpleItem.newOne(modelId, modelNum),
                SimpleItem.newOne(sceneId, MemberReader.findScenaMemberById(modelNum,sceneId).getNumber()),
                SimpleItem.newOne(yearId,MemberReader.findFyMemberById(modelNum,yearId).getNumber()),
                SimpleItem.newOne(periodId,MemberReader.findPeriodMemberById(modelNum,periodId).getNumber()));
        List<SimpleItem> orgItem = new ArrayList<>(orgIdSet.size());
        orgIdSet.forEach(r -> {
            IDNumberTreeNode orgMember = MemberReader.findEntityMemberById(modelNum, r);
            // An id of -1 marks a failed lookup. Such organizations are dropped without a message,
            // so the list can be shorter than orgIdSet.
            if (orgMember.getId()!=-1) {
                orgItem.add(SimpleItem.newOne(r, orgMember.getNumber()));
            }
        });
        ctx.setOrgList(orgItem);
        return ctx;
    }

    /**
     * Runs a stage commit with a null stepid, an empty opinion and includeson set to "1".
     */
    private Pair<Boolean, Set<String>> stageCommit(Long modelId,Long sceneId,Long yearId,Long periodId,Set<Long> orgIdSet,String isEc) {
        FixedItem fixedItem = getFixedItem(modelId,sceneId,yearId,periodId,orgIdSet);
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("stepid", null);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
        // "0" maps to EC, and any other value, including null, maps to PC. The parameter page
        // defaults this setting to "0".
        if("0".equals(isEc)) {
            resultMap.put("isEc", "EC");
        }else {
            resultMap.put("isEc", "PC");
        }
        ResultBox result = mergeService.stageOp(fixedItem, resultMap);
        // Success means the service returned no messages, so any message makes the result FALSE.
        // The returned set is warningMsg, which also holds messages from earlier calls on this
        // instance.
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return Pair.onePair(msg.isEmpty(), getWarningMsg());
    }

    /**
     * Same flow as stageCommit, but it uses the BACK code and sends no stepid key.
     */
    private Pair<Boolean, Set<String>> stageBack(Long modelId,Long sceneId,Long yearId,Long periodId,Set<Long> orgIdSet,String isEc) {
        FixedItem fixedItem = getFixedItem(modelId,sceneId,yearId,periodId,orgIdSet);
        Map<String, Object> resultMap = new HashMap<>(10);
        resultMap.put("opinion", "");
        resultMap.put("includeson", "1");
        resultMap.put("stageoptype", StageOpTypeEnum.BACK.getCode());
        if("0".equals(isEc)) {
            resultMap.put("isEc", "EC");
        }else {
            resultMap.put("isEc", "PC");
        }
        ResultBox result = mergeService.stageOp(fixedItem, resultMap);
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return Pair.onePair(msg.isEmpty(), getWarningMsg());
    }

    /**
     * Archives the organizations. No stage options or currency setting are sent.
     */
    private Pair<Boolean, Set<String>> archiveStatus(Long modelId,Long sceneId,Long yearId,Long periodId,Set<Long> orgIdSet) {
        FixedItem fixedItem = getFixedItem(modelId,sceneId,yearId,periodId,orgIdSet);
        ResultBox result = mergeService.archive(fixedItem);
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return Pair.onePair(msg.isEmpty(), getWarningMsg());
    }

    /**
     * Undoes archiving for the organizations, with the same success rule of no returned messages.
     */
    private Pair<Boolean, Set<String>> cancelArchiveStatus(Long modelId,Long sceneId,Long yearId,Long periodId,Set<Long> orgIdSet) {
        FixedItem fixedItem = getFixedItem(modelId,sceneId,yearId,periodId,orgIdSet);
        ResultBox result = mergeService.cancelArchive(fixedItem);
        List<String> msg = result.getMessageList().stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getWarningMsg().addAll(msg);
        return Pair.onePair(msg.isEmpty(), getWarningMsg());
    }
}
