/*
 * Runs merge summation over report templates for one org as a scheduled task and returns a result
 * map through feedbackCustomdata. execute deserializes the ExecuteContext, builds the org node
 * with its direct children for the context's model, scenario, year and period, and works out which
 * dimensions each template's sheet scope must supply. It then calls doSingleTemplate for each
 * template in turn. That method skips completed or committed reports, reads member scopes from the
 * template layout and runs the merge service once per complete scope. The shared context and the
 * lists of completed and successful templates are mutated across calls, and the result is reported
 * after the loop.
 */
package kd.fi.bcm.formplugin.report.merge;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.report.ReportMergeExecuteService;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.merge.util.MergeSumMemberUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

import org.apache.commons.collections.CollectionUtils;

public class ReportMergeTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ReportMergeTask.class);
    /**
     * Dimension numbers excluded from the per-template scope; every other dimension of the model
     * must appear in a scope map before that scope is merged.
     */
    private static final List<String> notDimNumber = Lists.newArrayList("Entity","Scenario","Year","Period","Process","Currency","AuditTrail","MyCompany");

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "ReportMergeTask_0", "fi-bcm-formplugin", new Object[0]),null);
        String executeContextStr = (String) params.get("executeContext");
        //反序列化执行上下文
        ExecuteContext ctx  = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextStr);

        OrgBuilder build = OrgBuilder.build((Long)ctx.getModel().getId(), (Long) ctx.getScenario().getId(), (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId());
        OrgNode node = build.genOrgNode((Long) ctx.getOrg().getId());
        // Only the direct children of the context org are expanded, and this same node is handed
        // to every merge service built in doSingleTemplate.
        build.extendDirectChildren(node);
        Map<Object, Object> dimNumberMap = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", LongUtil.toLong(ctx.getModel().id));
        List<String> needScopeDimNumber = new ArrayList<>(10);
        List<String> runSuccessTmpNumber = new ArrayList<>(10);
        // Keys of the dimension map are dimension numbers, and each one outside notDimNumber is
        // kept, so the array length is the count a scope map must match.
        dimNumberMap.forEach((k,v)->{
            if (!notDimNumber.contains(k.toString())) {
                needScopeDimNumber.add(k.toString());
            }
        });
        String[] needScopeDimNumberArray = needScopeDimNumber.toArray(new String[0]);
        List<Long> tempids = ctx.getTempids();
        DynamicObject[] reports = ctx.getReports();
        // Template ids take precedence when present; otherwise templates and their statuses come
        // from the report objects, and time is the count of whichever source is used.
        boolean isID = CollectionUtils.isNotEmpty(tempids);
        List<String> completeTemplateNumber = new ArrayList<>(10); //保存已定稿的表
        int time = isID ? tempids.size() : reports.length;
        // An exception here stops all remaining templates and the task is then reported as failed.
        boolean hasError = false;
        try {
            for (int i = 0; i < time; i++) {
                // With template ids alone there is no report status, so this default lets every
                // such template reach the merge.
                String reportStatus = ReportStatusEnum.UNWEAVE.status();
                //有模板id时直接使用，否则从报表中取模板id和报表状态
                Long id;
                if (isID) {
                    id = tempids.get(i);
                } else {
                    DynamicObject report = reports[i];
                    reportStatus = report.getString("reportstatus");
                    id = report.getLong("template.id");
                }
                doSingleTemplate(id, reportStatus, i, time, needScopeDimNumberArray, completeTemplateNumber, ctx, node,runSuccessTmpNumber);
            }
        } catch (Exception e) {
            log.error("MergeSumByTpl error:" + e.getMessage());
            log.error(e);
            hasError = true;
        }
        HashMap<String, Object> result = new HashMap<>();
        boolean success = true;
        //有定稿的表, 则设置为失败, 并记录下来
        if (hasError || !completeTemplateNumber.isEmpty()) {
            success = false;
            // The number list is only present when success is false, and it may be empty when the
            // failure came from an exception.
            result.put("number", completeTemplateNumber);
        }
        result.put("success", success);
        // successTmp lists templates whose scopes were all processed, including templates where no
        // scope matched the dimension count.
        result.put("successTmp", runSuccessTmpNumber);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById((Long)ctx.getModel().id, (Long)ctx.getOrg().id);
        String orgNumber = "";
        String orgName = "";
        if(orgNode.getId() != -1){
            orgNumber = orgNode.getNumber();
            orgName = orgNode.getName();
        }
        result.put("orgNumber",orgNumber);
        result.put("orgName",orgName);
        result.put("isContainNotMergeMember",ctx.isContainNotMergeMember());
        feedbackCustomdata(result);
    }

    /**
     * Handles one template: reports progress, records completed or committed reports in
     * completeTemplateNumber, leaves templates not saved by dimension out of both lists, and
     * merges each matching scope.
     */
    private void doSingleTemplate(Long id, String reportStatus, int i, int time, String[] needScopeDimNumberArray, List<String> completeTemplateNumber, ExecuteContext ctx, OrgNode node,List<String> runSuccessTmpNumber) {
        if (this.isStop()) {
            this.stop();
        }
        TemplateModel templateModel = ModelDataProvider.getTemplateModel(id);
        String desc = String.format(ResManager.loadKDString("开始进行第%1$s/%2$s次循环，合并汇总模板“%3$s”。", "ReportMergeTask_1", "fi-bcm-formplugin", new Object[0]), (i + 1),time,templateModel.getNumber());
        // Progress is the share of templates already started, so i 2 of time 5 gives 40 while the
        // message reads 3/5.
        int progress = 100 * i / time;
        feedbackProgress(progress, desc, null);
        //报表已定稿或已提交时不合并
        if (ReportStatusEnum.COMPLETE.status().equals(reportStatus) || ReportStatusEnum.COMMIT.status().equals(reportStatus)) {
            // Recording the number here makes execute report the whole task as unsuccessful.
            completeTemplateNumber.add(templateModel.getNumber());
            return;
        }
        // Templates not saved by dimension return here without being added to runSuccessTmpNumber.
        if(!templateModel.isSaveByDim()) {
            return;
        }

        List<Map<String, Set<String>>> scopeList = SpreadMemUtil.analysisMemberFromSheet(
            SpreadMemUtil.querySpreadManager(id), templateModel, needScopeDimNumberArray);

        int index = 0;
        for (Map<String, Set<String>> tmpScope : scopeList) {
            // Only scopes that name every needed dimension are merged; the others are skipped but
            // still counted by index, so logged indexes match positions in scopeList.
            if (needScopeDimNumberArray.length == tmpScope.size()) {
                // The leaf-expanded scope is built for the log line, while the context receives
                // the scope as read from the sheet.
                Map<String, Set<String>> scope = MergeSumMemberUtil.replaceDynamicMemberToLeafMember((Long) ctx.getModel().getId(), tmpScope);
                log.info(String.format("MergeSumForTpl[%s]MemberScopeIndex[%s]:%s",templateModel.getNumber(), index, scope));
                ctx.setTmpscope(tmpScope);
                ctx.setTemplateNumber(templateModel.getNumber());
                // A new service is built per scope and reads the template number and scope just
                // set on the shared context, so both setters must run before executeService.
                ReportMergeExecuteService service = new ReportMergeExecuteService(node);
                service.executeService(ctx);
            }
            index++;
        }
        runSuccessTmpNumber.add(templateModel.getNumber());
    }
}
