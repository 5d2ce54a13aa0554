/*
 * Runs a scheduled formula data collection over organisations and templates taken from the plan's
 * JSON settings. doOperation checks the executor's permission on the data collection form. It then
 * resolves year and period, narrows the chosen organisations to effective, permitted leaf members,
 * and narrows the templates by write permission. It pairs each organisation with the templates
 * distributed to it and swaps each template for its current version. It then starts the batch
 * collection under the plan's log id. waitComplete afterwards polls the collection rows saved
 * under that log id until none is left in a status other than "3". Any result that is not a
 * success is rethrown as a KDBizException.
 */
package kd.fi.bcm.task.formulacollect;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;

public class FormulaCollectOperator extends AbstractScheduleOperator {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Wait between polls in waitComplete, in milliseconds: 60 × 1000 = 60 seconds.
     */
    private static final int SLEEP_TIME = 60*1000;


    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        Set<String> msgS = new HashSet<>(16);
        long modelId = planParam.getModelId();
        long executor = planParam.getExecutor();

        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        // The permission check runs before any settings are read or any collection starts.
        OperatorHelper.checkPermission(modelId, "bcm_datacollection", "1GB4V51GHCE/", executor);

        long scenarioId = planParam.getScenarioId();
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
        // Year and period from the config default to 0 when absent, and are passed to
        // calYearAndPeriod together with the scenario number. The pair it returns replaces both
        // values.
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;
        //多维度组织集
        Object multiEntityObj = configMap.get("entity");
        // The "entity" setting must be a list of maps. Any other shape ends the run with a config
        // error message and a false result.
        if(!(multiEntityObj instanceof List)) {
            msgS.add(ResManager.loadKDString("公式取数执行参数配置有误，请检查配置。", "FormulaCollectOperator_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(false,msgS);
        }
        List<Map<String, String>> list = (List<Map<String, String>>) multiEntityObj;
        Set<Long> memberIds  = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId,"bcm_entitymembertree",list);

        // The members first pass getEntitySet, which filters for effectiveness and permission and
        // checks period status. Then they are turned into base ids and reduced to leaf members.
        memberIds = OperatorHelper.toBaseId(modelId,"bcm_entitymembertree", getEntitySet(modelId, scenarioId, yearId,  periodId, memberIds));
        memberIds = getLeafId(modelId, memberIds);
        //判断选择的组织是否有效
        Pair<Set<Long>, Set<String>> effectiveFilterResult = OperatorHelper.getEffectiveEntity(modelId, scenarioId, yearId, periodId, memberIds);
        Set<String> noEffectiveSet = effectiveFilterResult.p2;
        memberIds = effectiveFilterResult.p1;
        if (noEffectiveSet != null && !noEffectiveSet.isEmpty()) {
            msgS.add(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。", "FormulaCollectionOperator_3", FI_BCM_FORMPLUGIN, new Object[0]), noEffectiveSet));
        }
        if (memberIds.isEmpty()) {
            msgS.add(ResManager.loadKDString("无可用组织，不能执行公式取数。", "FormulaCollectionOperator_2", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(false, msgS);
        }

        String templateStr = configMap.get("template") == null ? "" : configMap.get("template").toString();
        if(StringUtils.isEmpty(templateStr)){
            msgS.add(ResManager.loadKDString("公式取数执行参数配置有误，请检查配置。", "FormulaCollectOperator_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(false,msgS);
        }
        Set<Long> templateIdSet = new HashSet<>(16);
        // The template setting is a comma-separated id list, so "101,102" gives {101, 102}.
        Arrays.stream(templateStr.split(",")).forEach(tem -> templateIdSet.add(LongUtil.toLong(tem)));
        //判断当前操作用户是否全模型根权限操作权限，如果是，则忽略下面的权限判断。
        if(!MemberPermHelper.ifUserHasRootPermByModel(executor,String.valueOf(modelId))){
            // 获取当前用户拥有的“模板授权”的所有模板  ----“模板表单”的权限对象为：“模板(bcm_templateentity)”
            ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap("bcm_templateentity",
                    String.valueOf(modelId), String.valueOf(executor));
            List<Long> noPermIds = permMap.get(DataTypeEnum.NO.getIndex());
            if (CollectionUtils.isNotEmpty(noPermIds)) {
                noPermIds.forEach(templateIdSet::remove);
            }
            //执行取数需要写入权限，排除只读权限模板
            List<Long> readPermIds = permMap.get(DataTypeEnum.READ.getIndex());
            if (CollectionUtils.isNotEmpty(readPermIds)) {
                readPermIds.forEach(templateIdSet::remove);
            }

            if (templateIdSet.isEmpty()) {
                msgS.add(ResManager.loadKDString("无可用模板，请检查所选模板是否有写入权限。", "FormulaCollectionOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
                return Pair.onePair(false, msgS);
            }
        }


        //生成mark集合工具
        Set<String> markSet = getMarkSet(modelId,  memberIds, templateIdSet);
        Multimap<Long,Long> markMap  = reverseMarkSet(markSet);
        // Passed empty to the batch call.
        Multimap<Long,Long> realSelectRow  = HashMultimap.create();
        // Each flag accepts a Boolean or its string form: true and "true" both give true, and any
        // other string gives false.
        boolean executeorder = configMap.get("executeorder") instanceof Boolean ? (boolean) configMap.get("executeorder") :Boolean.parseBoolean(configMap.get("executeorder").toString());
        boolean reexecute = configMap.get("reexecute") instanceof Boolean ? (boolean) configMap.get("reexecute") :Boolean.parseBoolean(configMap.get("reexecute").toString());

        //判断所选模板，是否最新版本模板（同一个操作账期内，可能会有两个版本的，取最新的）
        markMap = getLastVermarkMap(modelId,yearId,periodId,markMap);
        ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNew(markMap, OperatorHelper.getDynamicObject(modelId,"bcm_model")
                , OperatorHelper.getDynamicObject(scenarioId,"bcm_scenemembertree"), OperatorHelper.getDynamicObject(yearId,"bcm_fymembertree")
                , OperatorHelper.getDynamicObject(periodId,"bcm_periodmembertree")
                , reexecute, executeorder, realSelectRow,planParam.getLogId());
        // On success, only the warnings collected so far are returned.
        if (apiResponseModel.isSuccess()) {
            return Pair.onePair(true,msgS);
        }else {

            // A KDBizException held in the back data is rethrown with its own message. Any other
            // back data is rethrown through its toString.
            if(apiResponseModel.getBackData() instanceof  KDBizException){
                throw new KDBizException(((KDBizException) apiResponseModel.getBackData()).getMessage());
            }
            throw new KDBizException(apiResponseModel.getBackData().toString());
        }


    }

    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        // Selects the collection rows created under this log id whose collectstatus is not "3".
        QFilter groupQf = new QFilter("group","=",logId);
        QFilter statusQf = new QFilter("collectstatus","!=","3");
        // There is no time limit. The loop repeats until the query finds no such row, and only
        // then returns true.
        while (true){
            DynamicObjectCollection load = QueryServiceHelper.query("bcm_datacollect",
                    "id", new QFilter[]{groupQf, statusQf});
            if (load == null || load.size() == 0) {
                return Pair.onePair(true,"");
            }
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // An interrupt during the wait ends polling with a KDBizException that carries the
                // interrupt's message.
                throw new KDBizException(e.getMessage());
            }

        }

    }

    /**
     * 获取最底层叶子节点
     * @param modelId
     * @param queryMemberIdsByRange 组织范围
     * @return
     */
    private Set<Long> getLeafId(long modelId, Set<Long> queryMemberIdsByRange) {
        Set<Long> res = new HashSet<>();
        // Each id is looked up as an entity member of the model. Only the ones whose tree node is
        // a leaf are kept.
        for (Long id : queryMemberIdsByRange) {
            IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, id);
            if(entity.isLeaf()){
                res.add(id);
            }
        }
        return res;
    }
    /**
     * 拼接组织id+“#"+模板id字符串
     * @param modelId
     * @param entityIdSet
     * @param templateIdSet
     * @return
     */
    private Set<String> getMarkSet(long modelId, Set<Long> entityIdSet, Set<Long> templateIdSet) {
        //获取组织----模板map，key:模板ID，value下发组织ID
        Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, new HashSet (templateIdSet), entityIdSet);
        QFBuilder qfBuilder = new QFBuilder("id", "in", templateIdSet);
        qfBuilder.add("status", "=", "0");
        // Templates in the selection whose status is "0" are collected here and never paired.
        Set<Long> noIncludes = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray()).
                stream().map(dyn->dyn.getLong("id")).collect(Collectors.toSet());
        Set<String> markSet = new HashSet<>();
        for (Long entityId : entityIdSet) {
            for (Long templateId : templateIdSet) {
                // A pair is kept only if the template was distributed to that organisation and is
                // not excluded above. For example, entity 5 and template 7 give "5#7" when 7 was
                // distributed to 5.
                if (distributeMap.getOrDefault(templateId, Collections.emptySet()).contains(entityId) && !noIncludes.contains(templateId)) {
                    markSet.add(entityId +"#"+ templateId);
                }
            }
        }
        return markSet;
    }

    private Multimap<Long,Long> reverseMarkSet(Set<String> markSet) {
        Multimap<Long,Long> markMap  = HashMultimap.create();
        String[] split = null;
        for (String mark : markSet) {
            // Splits "5#7" into the key 5 and the value 7. The HashMultimap keeps each pair only
            // once.
            split = mark.split("#");
            markMap.put(Long.valueOf(split[0]),Long.valueOf(split[1]));
        }
        return markMap;

    }



    private  Multimap<Long,Long>  getLastVermarkMap(long modelId, long yearId, long periodId, Multimap<Long,Long> markMap) {
        Multimap<Long,Long> newMarkMap  = HashMultimap.create();
        //获取各相同版本模板最新一个模板id
        Set<Long> idSet = new HashSet<>(markMap.values());
        // Looks up, for each template id, the id of its current version. Ids with no entry in the
        // result are dropped.
        Map<Long, Long> newVerMap = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, idSet);

        // Re-keys every entity's templates to the current version ids. If templates 7 and 8 of
        // entity 5 both resolve to 9, the HashMultimap keeps one pair (5, 9).
        for (Map.Entry<Long, Long> entry : markMap.entries()) {
            Long newId = newVerMap.get(entry.getValue());
            if (newId == null) {
                continue;
            }
            newMarkMap.put(entry.getKey(), newVerMap.get(entry.getValue()));
        }

        return newMarkMap;
    }


    /**
     * 过滤有效且有权限的组织，并校验期间状态
     * @param modelId
     * @param scenarioId
     * @param entities 组织集合
     * @return
     */
    public static Set<Long> getEntitySet(long modelId, long scenarioId, long yearId, long periodId, Set<Long> entities) {
        // Keeps only the effective members, then only those the user has permission on. The
        // resulting set goes to checkPeriodStatus, and that same set is returned.
        Pair<Set<Long>, Set<String>> effectiveFilterResult = OperatorHelper.getEffectiveEntity(modelId, scenarioId, yearId, periodId, entities);
        Set<Long> resSet = effectiveFilterResult.p1;
        resSet = new HashSet<>(OperatorHelper.dealNoPermOrg(modelId, resSet).p1);
        OperatorHelper.checkPeriodStatus(modelId, scenarioId, yearId, periodId, resSet);
        return resSet;
    }



}
