/*
 * Resets reports to the not-yet-prepared state by deleting their report records or clearing their
 * stored sheet data, and builds the messages for these operations. The list-based reset checks
 * every list row first. It refuses rows whose report is complete or submitted, gathers the record
 * ids of the other rows, and then deletes those records in one call. It returns an OperationResult
 * that holds a success or an error entry for each row it found.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 报表记录维护：状态重置（删除报表记录，报表回到未编制）
 */
public class ReportRecordHelper {

    private ReportRecordHelper() {
    }

    /**
     * 按报表列表行重置报表：编制完成或已提交的报表不能重置；没有报表记录的行视为成功。
     */
    public static OperationResult delReportRecord(Object[] listPks, IFormView view) {
        OperationResult result = new OperationResult();
        // The bill count is the number of keys passed in, even if some of them match no list row;
        // such keys get neither a success nor an error entry.
        result.setBillCount(listPks.length);
        List<Object> reportIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_reportlistentity",
                "id,report,reportstatus,template.name,entity.name", new QFilter[]{new QFilter("id", "in", listPks)})) {
            String status = row.getString("reportstatus");
            if (ReportStatusEnum.COMPLETE.status().equals(status) || ReportStatusEnum.COMMIT.status().equals(status)) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setMessage(String.format(ResManager.loadKDString("%1$s %2$s：编制完成或已提交的报表不能重置。",
                        "ReportRecordHelper_0", "fi-bcm-business"), row.getString("entity.name"), row.getString("template.name")));
                error.setErrorLevel(ErrorLevel.Error.name());
                error.setPkValue(row.get("id"));
                result.addErrorInfo(error);
                continue;
            }
            // A report id of 0 means the row has no record yet; the row is still counted as a
            // success, with nothing to delete.
            if (row.getLong("report") != 0L) {
                reportIds.add(row.getLong("report"));
            }
            result.addSuccessPkId(row.get("id"));
        }
        if (!reportIds.isEmpty()) {
            // The delete runs once, after every row has been checked, so rejected rows never lose
            // their records.
            DeleteServiceHelper.delete("bcm_reportentity", new QFilter[]{new QFilter("id", "in", reportIds)});
        }
        // Success is false whenever any row was refused, even though the records of the accepted
        // rows have already been deleted.
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /** 重置一张报表：删除报表记录（报表回到未编制） */
    public static void delReportRecord(Long reportId) {
        if (reportId != null && reportId != 0L) {
            DeleteServiceHelper.delete("bcm_reportentity", new QFilter[]{new QFilter("id", "=", reportId)});
        }
    }

    /** 操作成功的提示：组织 模板编码 模板名称（报表行需带 entity.name、template.number、template.name） */
    public static String getSuccessMsgFromTemplate(DynamicObject report) {
        return String.format(ResManager.loadKDString("%1$s %2$s %3$s：操作成功。", "ReportRecordHelper_1", "fi-bcm-business"),
                report.getString("entity.name"), report.getString("template.number"), report.getString("template.name"));
    }

    /** 重置报表数据：清空报表表样数据，报表回到未编制 */
    public static void resetData(List<Long> reportIds) {
        if (reportIds == null || reportIds.isEmpty()) {
            return;
        }
        // Loads full objects so they can be saved back; ids with no report are simply absent from
        // the array.
        DynamicObject[] reports = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_reportentity", "id,reportstatus,spreadjson,data",
                new QFilter[]{new QFilter("id", "in", reportIds)});
        for (DynamicObject report : reports) {
            report.set("reportstatus", ReportStatusEnum.UNWEAVE.status());
            report.set("spreadjson", null);
            report.set("data", null);
        }
        // All changed reports are saved in one call.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(reports);
    }
}
