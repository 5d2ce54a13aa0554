/*
 * Background job that builds the detailed reconciliation report workbook and writes it to a file,
 * reporting progress through the task framework. Inputs come from the params map, a
 * CheckDetailExport produces the workbook and reports progress through a callback, and ExportUtil
 * turns the workbook into a file URL. A result map with success, fileUrl and message keys is sent
 * back whether the export finishes or throws an Exception.
 */
package kd.fi.bcm.formplugin.check;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导出明细对账报告任务类
 */
public class CheckDetailExportTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(CheckDetailExportTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        String FILE_NAME=ResManager.loadKDString("明细对账报告.xlsx", "CheckDetailExportTask_1", "fi-bcm-formplugin");
        String LOADING_MESSAGE = ResManager.loadKDString("导出中，请稍候。", "CheckDetailExportTask_0", "fi-bcm-formplugin");
        // Progress starts at 0 before any work so the caller sees the job has begun.
        feedbackProgress(0, LOADING_MESSAGE, null);
        String fileUrl = null;
        String message = null;
        SXSSFWorkbook wb = null;
        Boolean success = true;

        try{
            // 中断
            if (this.isStop()) {
                this.stop();
            }

            // The casts expect the caller to store these exact types under these keys. A mismatch
            // throws ClassCastException, which the catch below turns into a failed result.
            Long modelId = (Long) params.get("modelId");
            List<Long> ids = (List<Long>) params.get("ids");
            String createType = (String) params.get("createType");
            String showStyle = (String) params.get("showStyle");
            Integer userScale = (Integer) params.get("userScale");

            // The lambda forwards each progress value from the export to the framework together
            // with the same loading message.
            CheckDetailExport export = new CheckDetailExport(modelId,ids,createType,showStyle,userScale,i -> feedbackProgress(i, LOADING_MESSAGE, null));
            export.initService();
            wb = export.exportDetail();
            fileUrl = ExportUtil.writeFile(wb,FILE_NAME);
        }catch (Exception e) {
            // The exception text becomes the message sent back to the caller, and success is set
            // to false.
            message = ThrowableHelper.toString(e);
            success = false;
            log.error(e);
        } finally {
            // Progress is pushed to 100 even after a failure.
            feedbackProgress(100, LOADING_MESSAGE, null);
        }

        // On failure fileUrl stays null and message holds the exception text. On success message
        // stays null.
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("fileUrl", fileUrl);
        result.put("message", message);
        // Feedback result.
        feedbackCustomdata(result);
    }
}
