/*
 * Creates and updates report records. batchSaveNewReportRecords builds one bcm_reportentity row
 * per template and returns the saved ids, and executeReportStatusToEPM uses it for templates that
 * lack a report before changing the status of all of them. The cycle-table helpers create
 * bcm_cycletablereport rows from report rows that carry a cycletable reference, and update their
 * status and check result. Small private helpers turn assorted key values into longs and supply
 * the current user id for creator and modifier fields.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 新建报表记录（bcm_reportentity）与套表报表记录（bcm_cycletablereport），更新套表报表状态
 */
public class ReportRecordUtil {

    private ReportRecordUtil() {
    }

    private static long userId() {
        // The request user id is a string and is parsed, so a non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    private static long toLong(Object v) {
        // Null becomes 0, a data object yields its "id" field, and anything else is parsed from
        // its string form, so 12L and "12" both give 12.
        return v == null ? 0L : v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : Long.parseLong(v.toString());
    }

    /** 行中引用字段的 id：查询行的 xxx.id 或 xxx */
    private static long id(DynamicObject row, String field) {
        // Query rows expose references as flat "xxx.id" properties, while loaded objects hold the
        // reference itself, which toLong then reduces to its id.
        if (row.getDynamicObjectType().getProperty(field + ".id") != null) {
            return toLong(row.get(field + ".id"));
        }
        return toLong(row.get(field));
    }

    /** 体系中这些模板（id,number,name） */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getTemplateDyos(long modelId, List<Long> templateIds) {
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", templateIds)});
    }

    /**
     * 批量改报表状态的参数：体系、财年、情景、期间、币种、组织、合并方案与 模板 -> 模板 id；状态（Status）由调用方加上
     */
    public static Map<String, Object> getReportParamForEPM(Long modelId, Long yearId, Long sceneId, Long periodId, Long currencyId,
            Long orgId, Long cslId, Map<String, Long> templateReports, boolean isCsl) {
        // The keys must match what executeReportStatusToEPM reads: Templates is read as a map of
        // template ids, and OrgId, YearId and PeriodId are cast to Long there.
        Map<String, Object> param = new java.util.HashMap<>(16);
        param.put("ModelId", modelId);
        param.put("YearId", yearId);
        param.put("SceneId", sceneId);
        param.put("PeriodId", periodId);
        param.put("CurrencyId", currencyId);
        param.put("OrgId", orgId);
        param.put("CslId", cslId);
        param.put("Templates", templateReports);
        param.put("IsCsl", isCsl);
        return param;
    }

    /**
     * 按参数改报表状态：没有报表的模板先建报表（编制中），再改为参数中的状态（Status）；返回操作名 opName 与各报表的操作描述 opDescriptions
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> executeReportStatusToEPM(Map<String, Object> param) {
        // The status is looked up from the "Status" string, which getReportParamForEPM does not
        // set, so the caller must add it before this call.
        ReportStatusEnum status = ReportStatusEnum.getStatusEnumBy((String) param.get("Status"));
        Map<String, Long> templates = (Map<String, Long>) param.get("Templates");
        List<Object> reportIds = new ArrayList<>();
        List<Long> newTemplates = new ArrayList<>();
        // Only the map's values, the template ids, are used; the keys do not affect which reports
        // are found or created.
        for (Long templateId : templates.values()) {
            // A report is matched on all seven of model, template, organization, scenario, year,
            // period and currency.
            DynamicObject report = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[]{
                    new QFilter("model", "=", param.get("ModelId")), new QFilter("template", "=", templateId),
                    new QFilter("entity", "=", param.get("OrgId")), new QFilter("scene", "=", param.get("SceneId")),
                    new QFilter("fyear", "=", param.get("YearId")), new QFilter("period", "=", param.get("PeriodId")),
                    new QFilter("currency", "=", param.get("CurrencyId"))});
            if (report == null) {
                newTemplates.add(templateId);
            } else {
                reportIds.add(report.get("id"));
            }
        }
        if (!newTemplates.isEmpty()) {
            // New reports are created as WEAVING first and then receive the requested status
            // together with the existing ones; their ids are appended after the existing report
            // ids, and a missing IsCsl counts as false.
            reportIds.addAll(batchSaveNewReportRecords(newTemplates, param.get("ModelId"), param.get("CurrencyId"), (Long) param.get("OrgId"),
                    param.get("SceneId"), (Long) param.get("YearId"), (Long) param.get("PeriodId"), ReportStatusEnum.WEAVING,
                    Boolean.TRUE.equals(param.get("IsCsl"))));
        }
        List<String> tips = kd.fi.bcm.business.serviceHelper.ReportServiceHelper.updateReportStatus(status, reportIds.toArray());
        Map<String, Object> result = new java.util.HashMap<>(2);
        result.put("opName", status.text());
        result.put("opDescriptions", tips);
        return result;
    }

    /** 为各模板新建一张报表，返回报表 id（与模板顺序一致） */
    public static List<Long> batchSaveNewReportRecords(List<Long> templateIds, Object modelId, Object currencyId, Long orgId,
            Object sceneId, Long yearId, Long periodId, ReportStatusEnum status, boolean isCsl) {
        return batchSaveNewReportRecords(templateIds, modelId, currencyId, orgId, sceneId, yearId, periodId, status, isCsl, userId());
    }

    /** 同上，创建人、修改人为给定用户（后台任务中按发起导入的用户记） */
    public static List<Long> batchSaveNewReportRecords(List<Long> templateIds, Object modelId, Object currencyId, Long orgId,
            Object sceneId, Long yearId, Long periodId, ReportStatusEnum status, boolean isCsl, Long userId) {
        List<DynamicObject> reports = new ArrayList<>(templateIds.size());
        // One timestamp is taken before the loop, so every report in the batch gets the same
        // create and modify time.
        Date now = new Date();
        for (Long templateId : templateIds) {
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
            // Model, scenario and currency go through toLong, so each may be given as an id, a
            // numeric string or a data object; year, period and organization must already be Long.
            report.set("model_id", toLong(modelId));
            report.set("scene_id", toLong(sceneId));
            report.set("fyear_id", yearId);
            report.set("period_id", periodId);
            report.set("currency_id", toLong(currencyId));
            report.set("entity_id", orgId);
            report.set("template_id", templateId);
            report.set("reportstatus", status.status());
            // Consolidation reports get type "2" and all others "1".
            report.set("reporttype", isCsl ? "2" : "1");
            report.set("creator_id", userId);
            report.set("createtime", now);
            report.set("modifier_id", userId);
            report.set("modifytime", now);
            reports.add(report);
        }
        return saveAndIds(reports);
    }

    private static List<Long> saveAndIds(List<DynamicObject> rows) {
        // Ids are read from the array returned by save, one per saved row, in that array's order.
        DynamicObject[] saved = SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        List<Long> ids = new ArrayList<>(saved.length);
        for (DynamicObject r : saved) {
            ids.add(r.getLong("id"));
        }
        return ids;
    }

    private static DynamicObject newCtReport(DynamicObject row, ReportStatusEnum status) {
        DynamicObject ct = BusinessDataServiceHelper.newDynamicObject("bcm_cycletablereport");
        // Each of the seven references is copied from the source row through id(), so the row may
        // be a query row with "xxx.id" fields or a loaded object; a null value becomes 0.
        for (String f : new String[]{"model", "scene", "fyear", "period", "cycletable", "entity", "currency"}) {
            ct.set(f + "_id", id(row, f));
        }
        ct.set("cycletabstatus", status.status());
        // Only the creator and create time are set on new cycle-table reports; modifier fields are
        // not filled here.
        ct.set("creator_id", userId());
        ct.set("createtime", new Date());
        return ct;
    }

    /** 为（组织，套表）新建编制中的套表报表；值为该组织该套表下的一行报表 */
    public static List<Long> batchSaveNewCtReportRecords(Map<Pair<Long, Long>, DynamicObject> orgCtRows) {
        List<DynamicObject> rows = new ArrayList<>(orgCtRows.size());
        // One cycle-table report is built per map value, so each (organization, cycle table) key
        // yields exactly one record however many report rows share it.
        orgCtRows.values().forEach(r -> rows.add(newCtReport(r, ReportStatusEnum.WEAVING)));
        return saveAndIds(rows);
    }

    /** 为报表列表行（含 cycletable）新建指定状态的套表报表 */
    public static List<Long> batchSaveNewCtReportRecords(Collection<DynamicObject> listRows, ReportStatusEnum status,
            Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
        List<DynamicObject> rows = new ArrayList<>(listRows.size());
        // One record is built per list row, so two rows with the same organization and cycle table
        // produce two records.
        listRows.forEach(r -> rows.add(newCtReport(r, status)));
        return saveAndIds(rows);
    }

    /** 更新套表报表的状态与检查结果 */
    public static void updateCtReportStatus(ReportStatusEnum status, Object[] ctReportIds, String checkResult,
            Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
        // Only status, check result, modifier and modify time are loaded and changed, and every
        // loaded row gets the same status and check result.
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_cycletablereport", "cycletabstatus,checkresult,modifier,modifytime",
                new QFilter[]{new QFilter("id", "in", ctReportIds)});
        for (DynamicObject row : rows) {
            row.set("cycletabstatus", status.status());
            row.set("checkresult", checkResult);
            // The modifier is the current request user, and the modify time is taken separately
            // for each row.
            row.set("modifier_id", userId());
            row.set("modifytime", new Date());
        }
        SaveServiceHelper.save(rows);
    }
}
