/*
 * Runs one batch merge-and-sum of a single report template in the background and reports its
 * progress through the page cache of the given page. It builds one execution context from the
 * model and from the entity, year, period and scenario pairs in the common parameters. It then
 * reads member scopes from the template's sheet and runs the report merge service once for each
 * scope that has members for every scope dimension. An operation log is written after the loop,
 * and another in the failure path once the template is loaded. Call setContainNotMergeMember
 * before run so that the flag reaches the context and chooses the log message.
 */
package kd.fi.bcm.formplugin.report.merge.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.cache.PageCache;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.report.ReportMergeExecuteService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.merge.util.MergeSumMemberUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

/**
 * 批量按表合并汇总的线程
 * 这个线程只支持按表汇总，并且按维度汇总
 */
public class MergeSumThread implements Runnable{

    private WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * Key under which the progress percentage is stored as a string in the page cache. It is set
     * to "1" at the start, rises after each scope and is set to "100" at the end.
     */
    private static final String CACHE_KEY_PROGRESS ="datacollect_progress";

    // 通用参数
    private Map<String, Pair<Long, String>> commonParam;

    /**
     * p1 is the model id, used for the dimension and organization lookups and for the logs; p2
     * goes with it into the context item.
     */
    private Pair<Long,String> model;

    private Long templateId;

    private String pageId;

    /**
     * Defaults to false. It is copied into the execution context and chooses which of the two log
     * message keys is used on success and on failure.
     */
    private boolean isContainNotMergeMember = false;

    /**
     * Dimension numbers left out of the member scope. Every other dimension of the model must get
     * members from the sheet before a scope is merged.
     */
    private static final List<String> notNeedScopeDimNumber = Arrays.asList("Entity", "Scenario", "Year", "Period", "Process", "Currency", "AuditTrail", "MyCompany");



    /**
     * Only stores the references. If commonParam lacks the entity, year, period or scenario entry,
     * run dereferences a null pair inside its try block, so the error lands in the catch path.
     */
    public MergeSumThread(Pair<Long, String> model, Long templateId, Map<String, Pair<Long, String>> commonParam, String pageId){
        this.model = model;
        this.templateId = templateId;
        this.commonParam = commonParam;
        this.pageId = pageId;
    }

    public void setContainNotMergeMember(boolean containNotMergeMember){
        isContainNotMergeMember = containNotMergeMember;
    }

    @Override
    public void run(){
        // Progress is set to "1" before any work starts, so a page polling the cache can see that
        // the run has begun.
        PageCache pageCache = new PageCache(pageId);
        pageCache.put(CACHE_KEY_PROGRESS,"1");

        Pair<Long, String> orgPair = commonParam.get(DimTypesEnum.ENTITY.getNumber());
        Pair<Long, String>  yearPair = commonParam.get(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String>  periodPair = commonParam.get(DimTypesEnum.PERIOD.getNumber());
        Pair<Long, String>  scenePair = commonParam.get(DimTypesEnum.SCENARIO.getNumber());

        TemplateModel template = null;

        try {
            ExecuteContext executeContext = new ExecuteContext(SimpleItem.newOne(model.p1, model.p2), SimpleItem.newOne(orgPair.p1, orgPair.p2), SimpleItem.newOne(yearPair.p1, yearPair.p2), SimpleItem.newOne(periodPair.p1, periodPair.p2), SimpleItem.newOne(scenePair.p1, scenePair.p2), false);
            executeContext.setUserId(Long.parseLong(RequestContext.get().getUserId()));
            executeContext.setFromRpt(true);
            executeContext.setCsl(false);
            // These flags turn off checks, the Pc and Ec rules and investment elimination for
            // every merge this thread runs.
            executeContext.setSkipCheck(true);
            executeContext.setSkipPcRule(true);
            executeContext.setSkipEcRule(true);
            executeContext.setSkipInvElim(true);
            executeContext.setContainNotMergeMember(this.isContainNotMergeMember);

            //avoid orgNode equals null while -setTmpscope
            OrgBuilder build = OrgBuilder.build(model.p1, scenePair.p1, yearPair.p1, periodPair.p1);
            // The organization node and its direct children are built once, before any scope is
            // set, and the same node is shared by every service call in the loop.
            OrgNode node = build.genOrgNode(orgPair.p1);
            build.extendDirectChildren(node);

            //create mem scope
            Map<Object, Object> dimNumberMap = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", model.p1);
            List<String> needScopeDimNumber = new ArrayList<>(10);
            dimNumberMap.forEach((k,v) -> {
                if(!notNeedScopeDimNumber.contains(k.toString())){
                    needScopeDimNumber.add(k.toString());
                }
            });
            String[] needScopeDimNumberArray = needScopeDimNumber.toArray(new String[0]);


            // The template is assigned before the save-by-dim check, so the catch block can tell
            // whether the template was already loaded when it writes a failure log.
            template = ModelDataProvider.getTemplateModel(templateId);

            //需要后台零散选维度才进行合并
            if(template.isSaveByDim()) {
                // Each map in the list is one scope, taking a dimension number to its set of
                // member numbers, as read from the template's sheet. If the template is not saved
                // by dimension, nothing is merged and no log is written.
                List<Map<String, Set<String>>> scopeList = SpreadMemUtil.analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateId), template, needScopeDimNumberArray);

                int count = scopeList.size();
                int index = 0;
                for (Map<String, Set<String>> memScope : scopeList) {

                    //所有需要范围的维度都有成员时才进入合并汇总
                    if(needScopeDimNumberArray.length == memScope.size()) {
                        // Dynamic members are replaced by leaf members before the scope is handed
                        // to the context as its temporary scope.
                        Map<String, Set<String>> scope = MergeSumMemberUtil.replaceDynamicMemberToLeafMember(model.p1, memScope);
                        logger.info(String.format("MergeSumForTpl[%s]MemberScopeIndex[%s]:%s", template.getNumber(), index, scope));
                        // The same context is reused on every pass, so the temporary scope and the
                        // template number are overwritten for each scope.
                        executeContext.setTmpscope(scope);
                        executeContext.setTemplateNumber(template.getNumber());
                        new ReportMergeExecuteService(node).executeService(executeContext);
                    }

                    index++;
                    // Skipped scopes still advance the progress value. With 3 scopes, after the
                    // first one: 1*100/3 = 33.33, and the int cast stores "33". An empty list
                    // never enters the loop, so there is no division by zero.
                    double percent = (double) (index * 100) / count;
                    pageCache.put(CACHE_KEY_PROGRESS, String.valueOf((int) percent));
                }

                // Reached only after every scope has run without an exception. The four
                // placeholders are filled with the year, period and entity names and the template
                // number.
                if(isContainNotMergeMember)
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("\u6309\u8868\u5408\u5e76\u6c47\u603b","MergeSumThread_0","fi-bcm-formplugin", "reportmerge"),
                            new OPDescMultiLangEnumBridge("%1$s %2$s %3$s \u6a21\u677f\uff1a%4$s \u6309\u8868\u5408\u5e76\u6c47\u603b\u6210\u529f, \u5305\u542b\u4e0d\u53c2\u4e0e\u5408\u5e76\u7684\u6570\u636e\u3002", "MergeSumThread_2", "fi-bcm-formplugin",
                                    new String[] {yearPair.p2, periodPair.p2, orgPair.p2, template.getNumber()}), model.p1);
                else
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("\u6309\u8868\u5408\u5e76\u6c47\u603b","MergeSumThread_0","fi-bcm-formplugin", "reportmerge"),
                            new OPDescMultiLangEnumBridge("%1$s %2$s %3$s \u6a21\u677f\uff1a%4$s \u6309\u8868\u5408\u5e76\u6c47\u603b\u6210\u529f\u3002", "MergeSumThread_1", "fi-bcm-formplugin",
                                    new String[] {yearPair.p2, periodPair.p2, orgPair.p2, template.getNumber()}), model.p1);
            }

        } catch (Exception e) {
            // "exterror" stores the cause message for the page. The 10 is passed to
            // ThrowableHelper unchanged.
            pageCache.put("exterror", ThrowableHelper.generateFirstThreadCauseMessageInfo(e,10));

            // A failure that happens before the template is loaded sets only the error key and
            // writes no operation log.
            if(template != null) {
                if (isContainNotMergeMember)
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("\u6309\u8868\u5408\u5e76\u6c47\u603b", "MergeSumThread_0", "fi-bcm-formplugin", "reportmerge"),
                            new OPDescMultiLangEnumBridge("%1$s %2$s %3$s \u6a21\u677f\uff1a%4$s \u6309\u8868\u5408\u5e76\u6c47\u603b\u5931\u8d25, \u5305\u542b\u4e0d\u53c2\u4e0e\u5408\u5e76\u7684\u6570\u636e\u3002", "MergeSumThread_4", "fi-bcm-formplugin",
                                    new String[]{yearPair.p2, periodPair.p2, orgPair.p2, template.getNumber()}), model.p1);
                else
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("\u6309\u8868\u5408\u5e76\u6c47\u603b", "MergeSumThread_0", "fi-bcm-formplugin", "reportmerge"),
                            new OPDescMultiLangEnumBridge("%1$s %2$s %3$s \u6a21\u677f\uff1a%4$s \u6309\u8868\u5408\u5e76\u6c47\u603b\u5931\u8d25\u3002", "MergeSumThread_3", "fi-bcm-formplugin",
                                    new String[]{yearPair.p2, periodPair.p2, orgPair.p2, template.getNumber()}), model.p1);
            }

        } finally {
            // The finally block forces progress to 100 after success and after failure alike, so a
            // poller waiting for completion stops.
            pageCache.put(CACHE_KEY_PROGRESS, String.valueOf(100));
        }
    }


    /**
     * Builds the log entry for the model under the "bcm_cslreportprocess" form and adds it through
     * the platform log service.
     */
    private void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge, Long modelId) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, "bcm_cslreportprocess");
        logService.addLog(logInfo);
    }
}
