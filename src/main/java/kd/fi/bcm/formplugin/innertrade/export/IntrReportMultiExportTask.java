/*
 * Runs a background export of inter-company trade reports and records where each produced file can
 * be downloaded. It rebuilds an export service from the serialized "service" parameter and wires
 * the service's progress into the task's progress feedback. The service's export yields a map from
 * file URL to file name; for pack downloads, the zipFiles result is used instead. Each map entry
 * becomes one saved bcm_exporturllist row with a timestamped file name, and the URL set goes back
 * to the caller as custom data.
 */
package kd.fi.bcm.formplugin.innertrade.export;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class IntrReportMultiExportTask extends AbstractTask {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(IntrReportMultiExportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        log.startWatch();

        // Holds the deserialized service so the record loop can later read its model id; it stays
        // empty when "service" is absent, but then data is empty too and the loop body never runs.
        Recorder<IntrReportMultiExportService> serviceRecord = new Recorder<>(null);
        String reportMultiExportTask = ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "ReportMultiExportTask_0", "fi-bcm-formplugin");
        feedbackProgress(0, reportMultiExportTask, null);

        Map<String, String> data = new HashMap<>(16);
        String message = "";
        Date now = TimeServiceHelper.now();
        try {
            // Honours a stop request before any export work starts.
            if (isStop()) {
                stop();
            }

            if (params.containsKey("service")) {
                String serviceStr = (String) params.get("service");
                serviceRecord.setRecord((IntrReportMultiExportService) ObjectSerialUtil.deSerializedBytes(serviceStr));
                // Routes every progress value the service reports into this task's progress
                // feedback, reusing the start message.
                serviceRecord.getRecord().setTaskConsumer(e -> feedbackProgress(e, reportMultiExportTask, null));
                // For pack downloads the per-file map that doExportExcels returns is discarded and
                // only the entries from zipFiles are kept.
                if (serviceRecord.getRecord().isPackDownload()) {
                    serviceRecord.getRecord().doExportExcels();
                    data.putAll(serviceRecord.getRecord().zipFiles());
                } else {
                    data = serviceRecord.getRecord().doExportExcels();
                }
            }
        } catch (Exception e) {
            message = ThrowableHelper.toString(e);
            log.error(e);
        }

        List<DynamicObject> urlDys = new ArrayList<>(16);
        // Pattern yields a 14-digit stamp, year down to seconds, with no separators.
        SimpleDateFormat sdfss = new SimpleDateFormat("yyyyMMddHHmmss");
        for (Map.Entry<String, String> kv : data.entrySet()) {
            DynamicObject urlDy = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
            urlDy.set("url", kv.getKey());
            urlDy.set("filename", addTimeStamp(sdfss, kv.getValue()));
            // The creator is the current request's user, whose id string must parse as a long.
            urlDy.set("creater", Long.parseLong(RequestContext.get().getUserId()));
            urlDy.set("createdate", now);
            urlDy.set("modifydate", now);
            urlDy.set("type", ExportPageSourceEnum.INTR.getIndex());
            urlDy.set("log", message);
            urlDy.set("model", serviceRecord.getRecord().getModelId());
            urlDys.add(urlDy);
        }
        SaveServiceHelper.save(urlDys.toArray(new DynamicObject[0]));

        Set<String> urls = data.keySet();
        Map<String, Object> result = new HashMap<>();
        // "success" is sent as "true" on every path; callers learn about a failure only from
        // "message".
        result.put("success", "true");
        result.put("data", urls);
        result.put("message", message);
        log.infoEnd("内部交易导出文件路径："+String.join(",", urls));
        feedbackCustomdata(result);
    }

    /**
     * Inserts a stamp before the last extension: "report.xlsx" becomes "report_" plus the 14
     * digits plus ".xlsx". A name without a dot keeps its full text and ends in a bare ".". The
     * stamp comes from a fresh Date, so it can differ from the row's createdate.
     */
    private String addTimeStamp(SimpleDateFormat sdfss, String fileName) {
        String name = StringUtils.substringBeforeLast(fileName, ".");
        String ext = StringUtils.substringAfterLast(fileName,".");
        return name + "_" + sdfss.format(new Date()) + "." + ext;
    }
}
