/*
 * Supplies the read, validation and write steps for changing the status of reports in
 * bcm_reportentity, with list rows read from bcm_reportlistentity. The verify methods take the map
 * built by getMap and check in a fixed order. First comes the isContinue flag, then, for cancel
 * and send-back, the current status, and last checkMergeFlow, which refuses an archived
 * organization or one whose merge flow is submitted. updateReportStatus then writes the new status
 * with the acting user, time and per-status counters, and updateDescription and
 * saveDescriptionData store and log the remark that goes with it. checkUpChkForCt reads recorded
 * check results from bcm_chkstatus for the reports being completed.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/**
 * 报表记录（bcm_reportentity）的状态流转：编制完成、取消完成、上报、打回，及其前置校验。
 * 校验方法返回 null 表示通过，否则返回提示。
 */
public class ReportServiceHelper {

    private static final String REPORT = "bcm_reportentity";
    /**
     * Shared by getListDataMap and getDataMap, so both read the same columns from the list entity.
     */
    private static final String LIST_FIELDS = "id,report,model,scene,fyear,period,entity,entity.id,entity.number,entity.name,"
            + "template,template.id,template.number,template.name,currency,currency.number,reportstatus";

    private ReportServiceHelper() {
    }

    /** 报表类型：1 报表，2 合并报表，3 底稿 */
    public static String getReportType(boolean isCsl, boolean isCWP, boolean isQuery) {
        // The working-paper flag wins over isCsl: isCWP true gives "3" whatever isCsl is;
        // otherwise isCsl true gives "2" and false gives "1".
        if (isCWP) {
            return "3";
        }
        return isCsl ? "2" : "1";
    }

    /** 报表列表行（bcm_reportlistentity）及其报表信息 */
    public static DynamicObjectCollection getListDataMap(Collection<Object> listPks) {
        return QueryServiceHelper.query("bcm_reportlistentity", LIST_FIELDS, new QFilter[]{new QFilter("id", "in", listPks)});
    }

    /** 一行报表列表的主要字段（字符串形式，引用字段为 id） */
    public static Map<String, String> getDataMap(Long listPk) {
        Map<String, String> data = new HashMap<>(16);
        DynamicObject row = QueryServiceHelper.queryOne("bcm_reportlistentity", LIST_FIELDS,
                new QFilter[]{new QFilter("id", "=", listPk)});
        // An unknown id gives an empty map rather than null.
        if (row != null) {
            // Only these ten fields are copied; the number and name columns selected by
            // LIST_FIELDS are left out.
            for (String f : new String[]{"id", "report", "model", "scene", "fyear", "period", "entity", "template", "currency",
                    "reportstatus"}) {
                data.put(f, row.getString(f));
            }
        }
        return data;
    }

    /** 校验用的报表信息：报表 id、组织、模板 */
    public static Map<String, Object> getMap(DynamicObject template) {
        Map<String, Object> map = new HashMap<>(8);
        for (String f : new String[]{"id", "entity.id", "entity.number", "entity.name", "template.id", "template.number",
                "template.name"}) {
            // 查询结果的行以 entity.name 这样的平铺名为属性，也按此取值
            map.put(f, template.getDynamicObjectType().getProperty(f) == null
                    && template.getDynamicObjectType().getProperty(f.split("\\.")[0]) == null ? null : template.get(f));
        }
        return map;
    }

    private static String name(Map<String, Object> temp) {
        // Prefix of every message: the organization name, a space, then the template name.
        return temp.get("entity.name") + " " + temp.get("template.name");
    }

    /** 组织的智能合并流程或期间归档阻止报表状态变化时的提示 */
    private static String checkMergeFlow(Map<String, Object> temp, long modelId, DynamicObject scenario, DynamicObject year,
            DynamicObject period) {
        Object orgId = temp.get("entity.id");
        // If the org id or any of the three dimension objects is missing, the merge check is
        // skipped and null, meaning pass, is returned.
        if (orgId == null || scenario == null || year == null || period == null) {
            return null;
        }
        McStatus status = McStatus.getMcStatus(modelId, ((Number) orgId).longValue(), scenario.getLong("id"),
                year.getLong("id"), period.getLong("id"));
        // Archiving is checked before flow submission, so an archived organization gets the
        // archive message even when its flow is also submitted.
        if (status.getArchive().isArchive()) {
            return String.format(ResManager.loadKDString("%s：组织已归档，不能变更报表状态。", "ReportServiceHelper_0",
                    "fi-bcm-business"), name(temp));
        }
        if (status.getFlow().isSubmit()) {
            return String.format(ResManager.loadKDString("%s：组织的合并流程已提交，不能变更报表状态。", "ReportServiceHelper_1",
                    "fi-bcm-business"), name(temp));
        }
        return null;
    }

    private static String noPerm(Map<String, Object> temp, String cycleTableName) {
        // A non-empty suit-table name switches the message from missing data permission to the
        // suit table's state.
        if (cycleTableName != null && !cycleTableName.isEmpty()) {
            return String.format(ResManager.loadKDString("%1$s：套表“%2$s”的状态不允许该操作。", "ReportServiceHelper_2",
                    "fi-bcm-business"), name(temp), cycleTableName);
        }
        return String.format(ResManager.loadKDString("%s：没有该报表的数据权限。", "ReportServiceHelper_3", "fi-bcm-business"),
                name(temp));
    }

    /**
     * Completing has no status precondition here; only isContinue and the merge flow decide.
     */
    public static String verifyCompeteStatus(Map<String, Object> temp, String status, long modelId, String modelNum,
            DynamicObject scenario, DynamicObject year, DynamicObject period, boolean isContinue, String cycleTableName) {
        // A false isContinue rejects before any status or merge check; the other verify methods
        // start the same way.
        if (!isContinue) {
            return noPerm(temp, cycleTableName);
        }
        return checkMergeFlow(temp, modelId, scenario, year, period);
    }

    public static String verifyCancelStatus(Map<String, Object> temp, String status, long modelId, String modelNum,
            DynamicObject scenario, DynamicObject year, DynamicObject period, DynamicObject currency, boolean isContinue,
            String cycleTableName) {
        if (!isContinue) {
            return noPerm(temp, cycleTableName);
        }
        // Only a report whose status string equals COMPLETE's can be cancelled.
        if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
            return String.format(ResManager.loadKDString("%s：只可取消编制完成状态的报表。", "ReportServiceHelper_4",
                    "fi-bcm-business"), name(temp));
        }
        return checkMergeFlow(temp, modelId, scenario, year, period);
    }

    public static String verifyBackStatus(Map<String, Object> temp, String status, long modelId, String modelNum,
            DynamicObject scenario, DynamicObject year, DynamicObject period, DynamicObject currency, boolean isContinue,
            String cycleTableName) {
        if (!isContinue) {
            return noPerm(temp, cycleTableName);
        }
        // Only a report whose status string equals COMMIT's can be sent back.
        if (!ReportStatusEnum.COMMIT.status().equals(status)) {
            return String.format(ResManager.loadKDString("%s：只可打回已上报状态的报表。", "ReportServiceHelper_5",
                    "fi-bcm-business"), name(temp));
        }
        return checkMergeFlow(temp, modelId, scenario, year, period);
    }

    /**
     * Submission, like completion, checks only isContinue and the merge flow.
     */
    public static String verifySubmitStatus(Map<String, Object> temp, String status, long modelId, String modelNum,
            DynamicObject scenario, DynamicObject year, DynamicObject period, DynamicObject currency, Object cslScheme,
            boolean isContinue, String cycleTableName) {
        if (!isContinue) {
            return noPerm(temp, cycleTableName);
        }
        return checkMergeFlow(temp, modelId, scenario, year, period);
    }

    /** 正在执行或排队中的公式取数记录（组织、模板） */
    public static DynamicObjectCollection getExcutingRecords(Set<Long> templateIds, long modelId, long sceneId, long yearId,
            long periodId, Set<Long> orgIds) {
        // collectstatus "2" and "5" are the states counted here as running or queued; fy is the
        // year field of bcm_datacollect.
        QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", sceneId).and("fy", "=", yearId)
                .and("period", "=", periodId).and("org", "in", orgIds).and("template", "in", templateIds)
                .and("collectstatus", "in", new String[]{"2", "5"});
        return QueryServiceHelper.query("bcm_datacollect", "org,template.id", new QFilter[]{filter});
    }

    /**
     * 更新报表状态并记录处理人与时间：编制完成记完成人，上报记上报人与次数（首次上报时间），打回记打回人与次数，
     * 取消完成回到编制中。返回提示（无提示为空列表）。
     */
    public static List<String> updateReportStatus(ReportStatusEnum status, Object[] reportIds) {
        List<String> tips = new ArrayList<>();
        // The counters and firstcommittime must be among the loaded fields, because the increments
        // and the null test below read their current values.
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT,
                "reportstatus,completer,completetime,commitor,committime,committimes,firstcommittime,sendbacker,sendbacktime,sendbacktimes,modifier,modifytime",
                new QFilter[]{new QFilter("id", "in", reportIds)});
        // getUserId returns a string, which is parsed to a long for the _id fields.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // One timestamp is shared by every report in the batch.
        Date now = new Date();
        for (DynamicObject report : reports) {
            // Status and modifier are set for every target status; a status other than COMPLETE,
            // COMMIT or BACK updates only these three fields.
            report.set("reportstatus", status.status());
            report.set("modifier_id", userId);
            report.set("modifytime", now);
            if (status == ReportStatusEnum.COMPLETE) {
                report.set("completer_id", userId);
                report.set("completetime", now);
            } else if (status == ReportStatusEnum.COMMIT) {
                report.set("commitor_id", userId);
                report.set("committime", now);
                // A committimes of 2 becomes 3; firstcommittime is kept once set, so only the
                // first submission stamps it.
                report.set("committimes", report.getInt("committimes") + 1);
                if (report.get("firstcommittime") == null) {
                    report.set("firstcommittime", now);
                }
            } else if (status == ReportStatusEnum.BACK) {
                report.set("sendbacker_id", userId);
                report.set("sendbacktime", now);
                report.set("sendbacktimes", report.getInt("sendbacktimes") + 1);
            }
        }
        // All reports are saved in one call; ids that match no report are simply not loaded.
        SaveServiceHelper.save(reports);
        return tips;
    }

    /** 上报/打回说明写入报表的 description */
    public static void updateDescription(Object[] reportIds, Map<String, String> data) {
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT, "description",
                new QFilter[]{new QFilter("id", "in", reportIds)});
        for (DynamicObject report : reports) {
            // Every report gets the same text, and a map without the description key sets null.
            report.set("description", data.get("description"));
        }
        SaveServiceHelper.save(reports);
    }

    /** 上报/打回说明留痕（bcm_rptdescriptionlog） */
    public static void saveDescriptionData(long modelId, Object[] reportIds, Map<String, String> data, String itemKey) {
        // One log row per report id, with itemKey as the operation; each row takes its own
        // creation time.
        List<DynamicObject> logs = new ArrayList<>();
        for (Object id : reportIds) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_rptdescriptionlog");
            log.set("model_id", modelId);
            log.set("report", id);
            log.set("operation", itemKey);
            log.set("description", data.get("description"));
            log.set("creator_id", Long.parseLong(RequestContext.get().getUserId()));
            log.set("createtime", new Date());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 勾稽检查结果（编制完成前）：按组织、模板在所选体系、情景、财年、期间、币种与合并体系下取已记录的勾稽结果（1 通过，2 不通过），没有记录为无公式。
     */
    public static Map<Pair<Long, Long>, CheckResultenum> checkUpChkForCt(Map<String, String> dims, DynamicObject[] templates,
            boolean isCt, boolean fromCompiling, long modelId, String modelNum, boolean isCsl, boolean isCWP, boolean isQuery,
            boolean isCycleTablesView, boolean isShowCTStatus, Object[] selectedPks, long cslSchemeId) {
        Map<Pair<Long, Long>, CheckResultenum> result = new HashMap<>(16);
        for (DynamicObject t : templates) {
            long orgId = t.getLong("entity.id");
            long tmpId = t.getLong("template.id");
            // Year, period and scenario are matched by the member numbers in dims, the model by
            // id.
            QFilter filter = new QFilter("entity", "=", orgId).and("template", "=", tmpId)
                    .and("year.number", "=", dims.get("year")).and("period.number", "=", dims.get("period"))
                    .and("model", "=", modelId).and("scenario.number", "=", dims.get("scenario"));
            // 本位币（EC、DC）的状态记在体系 0 下；其余币种按编码取该合并体系或体系 0 下的记录
            boolean isEC = "EC".equals(dims.get("currency")) || "DC".equals(dims.get("currency"));
            // Currency "EC" restricts the lookup to scheme 0 with no currency filter; "CNY" with
            // scheme 100 allows scheme 100 or 0 and also requires currency.number CNY.
            filter.and("cslscheme", "in", isEC ? new Object[]{0L} : new Object[]{cslSchemeId, 0L});
            if (!isEC) {
                filter.and("currency.number", "=", dims.get("currency"));
            }
            DynamicObject status = QueryServiceHelper.queryOne("bcm_chkstatus", "chkresult", new QFilter[]{filter});
            // No row counts as 0 and becomes NOFORMULA, like any value other than 1 or 2.
            int chk = status == null ? 0 : status.getInt("chkresult");
            result.put(Pair.onePair(orgId, tmpId),
                    chk == 1 ? CheckResultenum.SUCCESS : chk == 2 ? CheckResultenum.FAIL : CheckResultenum.NOFORMULA);
        }
        return result;
    }
}
