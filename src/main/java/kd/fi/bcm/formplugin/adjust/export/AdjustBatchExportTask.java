/*
 * Runs the adjustment batch export in the background. It rebuilds an AdjustBatchExportService from
 * the serialized "service" task parameter and connects the service's stop check and progress
 * callback to this task. It then saves one bcm_exporturllist record per produced file and sends
 * the URLs and messages back as custom data. An exception is caught and its text kept as the
 * message, so the records and the result are still produced. A task stopped after the export
 * returns without saving or sending anything.
 */
package kd.fi.bcm.formplugin.adjust.export;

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

/**
 * 调整批量导出后台任务
 */
public class AdjustBatchExportTask extends AbstractTask {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjustBatchExportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.startWatch();
        // Holds the service outside the try block so the code below can read it; it stays null
        // when "service" is absent or deserializing fails.
        Recorder<AdjustBatchExportService> serviceRecord = new Recorder<>(null);
        feedbackProgress(0, ResManager.loadKDString("正在查询数据……", "AdjustBatchExportTask_2",
                "fi-bcm-formplugin"), null);
        Map<String, String> data = new HashMap<>(16);
        String message = "";
        Date now = TimeServiceHelper.now();
        try {
            if (isStop()) {
                this.stop();
            }
        if (map.containsKey("service")) {
        String serviceStr = (String) map.get("service");
        serviceRecord.setRecord((AdjustBatchExportService) ObjectSerialUtil.deSerializedBytes(serviceStr));
        // The service polls isStop itself, and each progress report goes through the consumer,
        // which switches to the stopping message and stops the task once a stop is requested.
        serviceRecord.getRecord().setIsTaskStop(this::isStop);
            serviceRecord.getRecord().setTaskConsumer((percent, msg) -> {
            if (isStop()) {
                feedbackProgress(percent.intValue(), ResManager.loadKDString("正在停止任务……", "AdjustBatchExportTask_1",
                        "fi-bcm-formplugin"), null);
                this.stop();
            } else {
                feedbackProgress(percent.intValue(), msg, null);
            }

        });
            // In both branches the map keys are download URLs and the values are file names, as
            // the record loop below uses them; in pack mode only the zip result is kept.
            if (serviceRecord.getRecord().isPackDownload()) {
            serviceRecord.getRecord().doExportExcels();
            data.putAll(serviceRecord.getRecord().zipFiles());
        } else {
            data = serviceRecord.getRecord().doExportExcels();
        }
    }
    }catch (Exception e) {
            message = ThrowableHelper.toString(e);
            log.error(e);
    }
        // Stopping here skips the file records and the custom-data feedback.
        if (isStop()) {
            return;
        }
        //生成文件下载表
        List<DynamicObject> urlDys = new ArrayList<>(16);
        // A single formatter is shared by every addTimeStamp call in this loop.
        SimpleDateFormat sdfss = new SimpleDateFormat("yyyyMMddHHmmss");
        for (Map.Entry<String, String> kv : data.entrySet()) {
            DynamicObject urlDy = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
            urlDy.set("url", kv.getKey());
            urlDy.set("filename", addTimeStamp(sdfss, kv.getValue()));
            urlDy.set("creater", Long.parseLong(RequestContext.get().getUserId()));
            urlDy.set("createdate", now);
            urlDy.set("modifydate", now);
            urlDy.set("type", ExportPageSourceEnum.ADJUST.getIndex());
            // The same error text, if any, is stored on every record of this run.
            urlDy.set("log", message);
            urlDy.set("model", serviceRecord.getRecord().getModelId());
            urlDys.add(urlDy);
        }
        SaveServiceHelper.save(urlDys.toArray(new DynamicObject[]{}));

        Set<String> urls = data.keySet();
        Map<String, Object> result = new HashMap<>();
        // success is always "true"; failures travel only in message and excelMsg.
        result.put("success", "true");
        result.put("data", urls);
        // 服务未能还原时（缺少参数或反序列化失败）仍需把错误信息反馈出去
        result.put("excelMsg", serviceRecord.getRecord() == null ? "" : serviceRecord.getRecord().getErrorMsg().toString());
        result.put("message", message);
        log.infoEnd("分录批量导出文件路径：" + String.join(",", urls));
        feedbackCustomdata(result);
    }

    /**
     * Inserts an underscore and the 14-digit current time before the last dot, so report.xlsx
     * becomes report_ plus that time plus .xlsx. A name with no dot keeps its whole text and ends
     * with a bare dot. The time is taken at each call rather than from the task's start time.
     */
    private String addTimeStamp(SimpleDateFormat sdfss, String fileName) {
        String name = StringUtils.substringBeforeLast(fileName, ".");
        String ext = StringUtils.substringAfterLast(fileName, ".");
        return name + "_" + sdfss.format(new Date()) + "." + ext;
    }
}
