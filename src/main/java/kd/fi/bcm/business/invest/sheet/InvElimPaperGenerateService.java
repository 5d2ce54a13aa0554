/*
 * Maintains equity elimination working papers for one organization in one model, scenario, year
 * and period. It deletes papers together with the adjusting entries their templates' entry
 * settings generated, runs business rules assigned to templates, saves sheet values as extended
 * data and writes operation logs. The context fields scope every delete, so papers and entries of
 * another organization or period are not removed. deletePaperNormal, excBizRule and saveExtData
 * each queue template numbers for logging, and saveLog turns that queue into log records and
 * empties it, so it belongs after those steps. Error messages and delete counts accumulate across
 * calls and are read through the getters.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.helper.InvElimPaperHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;

/**
 * 组织当期的权益抵销底稿的维护：删除底稿连同其模板分录设置生成的调整抵销分录，并按操作类型记日志(bcm_invlimsheetlog)。
 */
public class InvElimPaperGenerateService {

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long orgId;
    private final InvLimSheetLogConstant.Operation operation;
    /**
     * Messages are collected across all calls on this instance, and callers read them through
     * getErrMsg once the work is done.
     */
    private final List<String> errMsg = new ArrayList<>(2);
    /**
     * Holds template numbers waiting to be logged, one per processed paper or rule run; saveLog
     * consumes this list and clears it.
     */
    private final List<String> logTemplates = new ArrayList<>(4);
    /**
     * These are running totals over every deletePaperNormal call on this instance and are not
     * reset anywhere.
     */
    private int delSheetCount;
    private int delEntryCount;

    public InvElimPaperGenerateService(long modelId, long scenarioId, long yearId, long periodId, long orgId,
            InvLimSheetLogConstant.Operation operation) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
        this.operation = operation;
    }

    /**
     * 删除组织当期的这些底稿及其分录；已不存在的底稿记入错误信息
     */
    public void deletePaperNormal(Collection<Long> sheetIds) {
        if (sheetIds.isEmpty()) {
            return;
        }
        // Ids outside this organization and period are filtered out here, so they are neither
        // deleted nor logged and are counted as already deleted below.
        QFilter filter = new QFilter("id", "in", sheetIds).and("model", "=", modelId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId).and("entity", "=", orgId);
        List<DynamicObject> sheets = QueryServiceHelper.query(InvElimPaperHelper.ENTITY, "id,template,template.number", new QFilter[]{filter});
        // The shortfall is reported as one message; for example, 5 ids asked for and 3 found gives
        // a count of 2.
        if (sheets.size() < sheetIds.size()) {
            errMsg.add(String.format(ResManager.loadKDString("%s个底稿已被删除", "InvElimPaperGenerateService_0", "fi-bcm-business"), sheetIds.size() - sheets.size()));
        }
        List<Long> templateIds = new ArrayList<>(sheets.size());
        List<Object> ids = new ArrayList<>(sheets.size());
        for (DynamicObject sheet : sheets) {
            // Several papers may share a template, and duplicate template ids in the later IN
            // filter are harmless.
            templateIds.add(sheet.getLong("template"));
            ids.add(sheet.getLong("id"));
            logTemplates.add(sheet.getString("template.number"));
        }
        // Entries are removed before the papers themselves. Settings are found through the
        // templates, so every entry generated for this organization and period from any setting of
        // these templates is deleted, not only entries tied to one paper.
        if (!templateIds.isEmpty()) {
            List<Long> entryIds = new ArrayList<>(8);
            QueryServiceHelper.query("bcm_invsheetttplentrys", "id", new QFilter[]{new QFilter("sheettemplate", "in", templateIds)})
                    .forEach(e -> entryIds.add(e.getLong("id")));
            delEntryCount += deleteEntrys(modelId, scenarioId, yearId, periodId, orgId, entryIds);
        }
        // Only the ids that matched the context filter are deleted, and the returned row count is
        // added to the running total.
        delSheetCount += DeleteServiceHelper.delete(InvElimPaperHelper.ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 删除组织当期由这些模板分录设置生成的调整抵销分录(checkrecord)及其分录行，返回删除的分录数
     */
    public static int deleteEntrys(long modelId, long scenarioId, long yearId, long periodId, long orgId, Collection<Long> entryIds) {
        // Empty input returns 0 without touching the database.
        if (entryIds.isEmpty()) {
            return 0;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("entity", "=", orgId).and("checkrecord", "in", entryIds);
        List<Long> adjustIds = new ArrayList<>(8);
        // An adjusting entry points to the entry setting it came from through checkrecord.
        QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{filter}).forEach(a -> adjustIds.add(a.getLong("id")));
        if (adjustIds.isEmpty()) {
            return 0;
        }
        // Lines are deleted before headers so no line is left pointing at a removed header; the
        // return value counts headers only.
        DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", adjustIds)});
        return DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", adjustIds)});
    }

    /**
     * 每个处理过的底稿记一条日志
     */
    public void saveLog() {
        // There is nothing to log when no paper or rule was processed since the last save.
        if (logTemplates.isEmpty()) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        // All records written in this batch share one trace id, so they can be grouped together.
        String traceId = UUID.randomUUID().toString();
        List<DynamicObject> logs = new ArrayList<>(logTemplates.size());
        for (String template : logTemplates) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(InvLimSheetLogConstant.ENTITY);
            log.set("model", modelNum);
            // Member ids are converted to member numbers within the model, so the log stores codes
            // rather than ids.
            log.set("scenario", MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber());
            log.set("year", MemberReader.findFyMemberById(modelNum, yearId).getNumber());
            log.set("period", MemberReader.findPeriodMemberById(modelNum, periodId).getNumber());
            log.set("orgunit", MemberReader.findEntityMemberById(modelNum, orgId).getNumber());
            log.set("templatenumber", template);
            log.set("operation", String.valueOf(operation.getCode()));
            log.set("username", RequestContext.get().getUserName());
            log.set("opdate", new Date());
            log.set("traceid", traceId);
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        // Clearing the list after the save keeps a second call from writing the same records
        // again.
        logTemplates.clear();
    }

    /** 底稿的浮动方式：表页上记的，没有时取模板的，都没有时为浮动列 */
    public static String getSpreadType(kd.fi.bcm.spread.domain.view.Sheet sheet, Long templateId) {
        // The lookup order is the value stored on the sheet, then the template's spreadtype, then
        // the float-column default; for example, a null sheet with a null template id returns the
        // float-column code.
        Object type = sheet == null ? null : sheet.getUserObject("spreadtype");
        if (type == null && templateId != null) {
            DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "spreadtype", new QFilter[]{new QFilter("id", "=", templateId)});
            type = template == null ? null : template.getString("spreadtype");
        }
        // An empty string is treated like a missing value and also falls back to the default.
        return type == null || String.valueOf(type).isEmpty()
                ? kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode() : String.valueOf(type);
    }

    /** 投资关系的股比类型：股比类型格上记的，没有时（投资单位、被投资单位都有）取底稿模板的 */
    public static String getRelationType(String relationTypeFromPaper, kd.fi.bcm.spread.domain.Cell rltCell, Object shareholder, Object investOrg) {
        Object type = rltCell == null ? null : rltCell.getUserObject(kd.fi.bcm.common.enums.invest.InvRelaTypeEnum.class.getSimpleName());
        // A type stored on the cell is used even when the shareholder or the invested organization
        // is missing.
        if (type != null) {
            return String.valueOf(type);
        }
        // Without a cell value, the paper's type applies only when both parties are present;
        // otherwise the result is null.
        return shareholder != null && investOrg != null ? relationTypeFromPaper : null;
    }

    /** 分配给这些模板组、按 execType 时机执行的业务规则（bcm_invtplruleassign，带规则的过程） */
    public List<DynamicObject> getTemplateAssignRule(List<Long> templateGroups, String execType) {
        // The three filters are combined with AND, so an assignment must match the model, one of
        // the groups and the execution type.
        return QueryServiceHelper.query("bcm_invtplruleassign", "id,bizrule,bizrule.number,bizrule.process",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("templategroup", "in", templateGroups),
                        new QFilter("exectype", "=", execType)});
    }

    /**
     * 对组织当期执行分配的规则（按规则所属过程），每条规则记一条执行记录(bcm_invtplruleexec: bizrule, execstatus)，返回执行记录
     */
    public Object[] excBizRule(DynamicObject template, String processNumber, List<DynamicObject> templateRule) {
        List<DynamicObject> records = new ArrayList<>(templateRule.size());
        // Each rule is run and recorded on its own, so one failure does not stop the remaining
        // rules.
        for (DynamicObject rule : templateRule) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_invtplruleexec");
            record.set("model", modelId);
            record.set("template", template.getLong("id"));
            record.set("entity", orgId);
            record.set("bizrule", rule.getLong("bizrule"));
            String status;
            try {
                // The rule's process is executed for this single organization and period; a
                // positive return counts as success, and zero or less counts as failure.
                int executed = kd.fi.bcm.business.computing.BizRuleExecuteHelper.executeBizRule(modelId, java.util.Collections.singletonList(orgId),
                        scenarioId, yearId, periodId, java.util.Collections.singletonList(rule.getLong("bizrule.process")));
                status = executed > 0 ? kd.fi.bcm.common.enums.BRExecStatusEnum.SUCCESS.getIndex() : kd.fi.bcm.common.enums.BRExecStatusEnum.FAILED.getIndex();
            } catch (RuntimeException e) {
                status = kd.fi.bcm.common.enums.BRExecStatusEnum.FAILED.getIndex();
                errMsg.add(rule.getString("bizrule.number") + ": " + e.getMessage());
            }
            record.set("execstatus", status);
            record.set("process", processNumber);
            record.set("exectime", new Date());
            records.add(record);
        }
        // Records are saved in one batch, and the template is queued for logging only when at
        // least one rule ran.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            logTemplates.add(template.getString("number"));
        }
        // Returns the records that were just saved, typed as an Object array.
        return records.toArray();
    }

    /** 底稿表格上的值存为拓展数据（取数后），并记入日志的模板 */
    public void saveExtData(DynamicObject template, kd.fi.bcm.spread.domain.view.SpreadManager spreadManager) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer logServer = kd.fi.bcm.business.invest.sheet.log.InvLimSheetLogServer
                .buildInvLimSheetLogServer(modelId, scenarioId, yearId, periodId, orgId, operation);
        // Ids are converted to member numbers for the extended data store, and a fresh delete-info
        // object plus a log server bound to this context are passed along.
        kd.fi.bcm.business.invest.extdim.InvExtDataSpreadServiceHelper.saveSpreadManagerExtData(modelId,
                MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber(), MemberReader.findFyMemberById(modelNum, yearId).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, periodId).getNumber(), MemberReader.findEntityMemberById(modelNum, orgId).getNumber(),
                template, spreadManager, new InvSheetDeleteInfo(), logServer);
        // The template is queued for saveLog only after the data has been saved.
        logTemplates.add(template.getString("number"));
    }

    public List<String> getErrMsg() {
        // Returns the live list, so later calls on this instance keep adding to what the caller
        // holds.
        return errMsg;
    }

    public int delSheetCount() {
        return delSheetCount;
    }

    public int delEntryCount() {
        return delEntryCount;
    }
}
