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
    private final List<String> errMsg = new ArrayList<>(2);
    private final List<String> logTemplates = new ArrayList<>(4);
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
        QFilter filter = new QFilter("id", "in", sheetIds).and("model", "=", modelId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId).and("entity", "=", orgId);
        List<DynamicObject> sheets = QueryServiceHelper.query(InvElimPaperHelper.ENTITY, "id,template,template.number", new QFilter[]{filter});
        if (sheets.size() < sheetIds.size()) {
            errMsg.add(String.format(ResManager.loadKDString("%s个底稿已被删除", "InvElimPaperGenerateService_0", "fi-bcm-business"), sheetIds.size() - sheets.size()));
        }
        List<Long> templateIds = new ArrayList<>(sheets.size());
        List<Object> ids = new ArrayList<>(sheets.size());
        for (DynamicObject sheet : sheets) {
            templateIds.add(sheet.getLong("template"));
            ids.add(sheet.getLong("id"));
            logTemplates.add(sheet.getString("template.number"));
        }
        if (!templateIds.isEmpty()) {
            List<Long> entryIds = new ArrayList<>(8);
            QueryServiceHelper.query("bcm_invsheetttplentrys", "id", new QFilter[]{new QFilter("sheettemplate", "in", templateIds)})
                    .forEach(e -> entryIds.add(e.getLong("id")));
            delEntryCount += deleteEntrys(modelId, scenarioId, yearId, periodId, orgId, entryIds);
        }
        delSheetCount += DeleteServiceHelper.delete(InvElimPaperHelper.ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 删除组织当期由这些模板分录设置生成的调整抵销分录(checkrecord)及其分录行，返回删除的分录数
     */
    public static int deleteEntrys(long modelId, long scenarioId, long yearId, long periodId, long orgId, Collection<Long> entryIds) {
        if (entryIds.isEmpty()) {
            return 0;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("entity", "=", orgId).and("checkrecord", "in", entryIds);
        List<Long> adjustIds = new ArrayList<>(8);
        QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{filter}).forEach(a -> adjustIds.add(a.getLong("id")));
        if (adjustIds.isEmpty()) {
            return 0;
        }
        DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", adjustIds)});
        return DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", adjustIds)});
    }

    /**
     * 每个处理过的底稿记一条日志
     */
    public void saveLog() {
        if (logTemplates.isEmpty()) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        String traceId = UUID.randomUUID().toString();
        List<DynamicObject> logs = new ArrayList<>(logTemplates.size());
        for (String template : logTemplates) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(InvLimSheetLogConstant.ENTITY);
            log.set("model", modelNum);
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
        logTemplates.clear();
    }

    public List<String> getErrMsg() {
        return errMsg;
    }

    public int delSheetCount() {
        return delSheetCount;
    }

    public int delEntryCount() {
        return delEntryCount;
    }
}
