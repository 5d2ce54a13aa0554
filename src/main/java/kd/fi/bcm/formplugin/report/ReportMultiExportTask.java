/*
 * Background schedule task that runs one multi-report export and reports its progress and results.
 * It deserializes a ReportMultiExportService from the "service" parameter and attaches a progress
 * consumer. When the export exceeds a configured size, it waits until no other large export holds
 * a shared cache slot. It then exports Excel files, zipped into one entry for pack download, and
 * for JQ export optionally adds INI and XML output re-zipped into the result list. Except for
 * print services, every result URL is saved as a bcm_exporturllist record. The outcome is fed back
 * as custom data, and the cache slot is released if this job holds it.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.realtime.RealtimeJobHandler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.UnSupportSpreadJsonException;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

public class ReportMultiExportTask extends AbstractTask {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    /**
     * Last sheet message pushed to the client. getExportShowMsg compares against it so an
     * unchanged message is not sent twice.
     */
    private String feedBackMsg = "";//记录导出时给前端的消息

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // times keeps the report count so the catch block can set the completed-sheet counter. The
        // Recorder holders let the lambda below reach the service.
        Recorder<Integer> times = new Recorder<>(0);
        Recorder<ReportMultiExportService> serviceRecord = new Recorder<>(null);
        String reportMultiExportTask_0 = ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "ReportMultiExportTask_0",
                "fi-bcm-formplugin");
        feedbackProgress(0, reportMultiExportTask_0, null);
        /**
         * 创建一个 List 的 data 对象，用于存储数据。它还定义了字符串变量 message，并获取当前时间 beginTime。
         * */
        List<String> data = new ArrayList<String>(16);
        String message = "";
        boolean failed = false;
        // beginTime becomes the createdate of every URL record saved below.
        Date beginTime = TimeServiceHelper.now();
        try {
            if (isStop()) {
                stop();
            }
            /**
             * 如果 params 对象中包含 "service" 键值对，说明需要执行一些额外的任务。
             * 代码获取了该键值对的值，并使用 ObjectSerialUtil.deSerializedBytes() 方法将其反序列化为一个 Java 对象。
             * 这里使用 Recorder 类的 setRecord() 方法，将反序列化后的 Java 对象保存到 serviceRecord 对象中
             * */
            if (params.containsKey("service")) {
                String serviceStr = (String) params.get("service");
                serviceRecord.setRecord((ReportMultiExportService) ObjectSerialUtil.deSerializedBytes(serviceStr));
                /**
                 * 定义一个Consumer对象，该对象用于进度反馈。当完成一个任务时，会触发该消费者对象
                 * */
                Consumer fillback_consumer = (r) -> {
                    String exportShowMsg = getExportShowMsg((ReportMultiExportService) serviceRecord.getRecord());
                    if (StringUtils.isNotEmpty(exportShowMsg)) {
                        if (isStop()) {
                            feedbackProgress(100, exportShowMsg, null);
                            stop();
                        } else {
                            feedbackProgress((int) r, exportShowMsg, null);
                        }
                    }
                };
                /**
                 * 设置该任务的完成消费者、初始化该服务，并编译需要导出的Excel报表。
                 * */
                ((ReportMultiExportService) serviceRecord.getRecord()).setTaskConsumer(fillback_consumer);
                ((ReportMultiExportService) serviceRecord.getRecord()).initService();
                // A failure while waiting is only logged, and the export goes on.
                try {
                    waitForBigTaskBefore(serviceRecord);
                } catch (Exception e) {
                    log.error(e);
                }
                // Report count is captured before exporting so the catch block can use it.
                times.setRecord(((ReportMultiExportService) serviceRecord.getRecord()).getTempReportInfo().getSize());
                // Pack download zips the file-name-to-URL map into a single data entry. Otherwise
                // data is the URL list returned by the Excel export.
                if (((ReportMultiExportService) serviceRecord.getRecord()).isPackDownload) {
                    ((ReportMultiExportService) serviceRecord.getRecord()).doExport_Excels();
                    data.add(((ReportMultiExportService) serviceRecord.getRecord()).zipFile("",
                            ((ReportMultiExportService) serviceRecord.getRecord()).getFileNm2UrlMap()));
                } else {
                    data = ((ReportMultiExportService) serviceRecord.getRecord()).doExport_Excels();
                }
                //jq Ini文件导出
                if (((ReportMultiExportService) serviceRecord.getRecord()).isJQExport) {
                    //加入ini文件导出
                    if (((ReportMultiExportService) serviceRecord.getRecord()).isExportINI) {
                        ((ReportMultiExportService) serviceRecord.getRecord()).doMultiExport_IniFile();
                        // Each JQ step replaces data with the result of zipFiles. When both INI
                        // and XML are enabled, the final list is the one produced after the XML
                        // export.
                        data.clear();
                        data.addAll(((ReportMultiExportService) serviceRecord.getRecord()).zipFiles(""));
                    }
                    //加入XML文件导出
                    if (((ReportMultiExportService) serviceRecord.getRecord()).isExportXml) {
                        ((ReportMultiExportService) serviceRecord.getRecord()).doExport_Xml();
                        data.clear();
                        data.addAll(((ReportMultiExportService) serviceRecord.getRecord()).zipFiles(""));
                    }
                }
            }
        } catch (Exception e) {
            ((ReportMultiExportService) serviceRecord.getRecord()).setCompleteSheet(
                    new AtomicInteger(times.getRecord()));
            // A cause of UnSupportSpreadJsonException passes its message through but leaves failed
            // false. Any other exception marks the task failed, using its message or, when that is
            // null, its toString.
            if (e.getCause() instanceof UnSupportSpreadJsonException) {
                message = e.getCause().getMessage();
            } else {
                failed = true;
                message = StringUtils.defaultString(e.getMessage(), e.toString());
            }
            log.error(e);
        }
        // 非打印服务时保存导出文件地址记录
        if (!(serviceRecord.getRecord() instanceof NewReportMultiPrintService)) {
            // Print services skip this block, so no URL records are written for them.
            List<DynamicObject> urlDys = new ArrayList<>(16);
            HashMap<String, String> fileNameMap = ((ReportMultiExportService) serviceRecord.getRecord()).getFileNm2UrlMap();
            for (String url : data) {
                DynamicObject urlDy = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
                urlDy.set("url", url);
                // 非打包下载且非JQ导出时，文件名加上时间戳
                if (!((ReportMultiExportService) serviceRecord.getRecord()).isPackDownload
                        && !((ReportMultiExportService) serviceRecord.getRecord()).isJQExport) {
                    // getKey reverse-looks up the file name for the URL. replace puts the
                    // formatted timestamp before every dot, so "rpt.xlsx" becomes "rpt" plus the
                    // timestamp plus ".xlsx", and a name with two dots gets it twice.
                    if (getKey(fileNameMap, url) != null) {
                        urlDy.set("filename",
                                getKey(fileNameMap, url).replace(".", DateTimeUtils.format(new Date(), "_yyyy_MM_dd_mm_ss") + "."));
                    } else {
                        urlDy.set("filename", getKey(fileNameMap, url));
                    }
                } else {
                    // For pack download or JQ export, every record gets the zip file name with
                    // ".zip" appended.
                    urlDy.set("filename",
                            ((ReportMultiExportService) serviceRecord.getRecord()).getZipFileName() + ".zip");
                }
                /**
                 * 将当前时间、任务类型以及日志信息设置到所述实体对象中
                 * */
                urlDy.set("creater", Long.parseLong(RequestContext.get().getUserId()));
                urlDy.set("createdate", beginTime);
                urlDy.set("modifydate", TimeServiceHelper.now());
                // The type column stores the page-source enum index as a string.
                urlDy.set("type", Integer.toString(((ReportMultiExportService) serviceRecord.getRecord()).getPageSourceEnum().getIndex()));
                //记录导出异常信息
                urlDy.set("log", message);
                urlDy.set("model", ((ReportMultiExportService) serviceRecord.getRecord()).getModelId());
                urlDys.add(urlDy);
            }
            // All records are saved in one call.
            SaveServiceHelper.save(urlDys.toArray(new DynamicObject[0]));
        }
        Map<String, Object> result = new HashMap<>();
        // success is "false" only for the generic failure path above.
        result.put("success", failed ? "false" : "true");
        result.put("data", data);
        result.put("message", message);
        // 设置文件名与组织的映射map、zip文件名、文件列表及无效组织
        result.put("fileNm2OrgMap", ((ReportMultiExportService) serviceRecord.getRecord()).fileNm2OrgMap);
        result.put("zipName", ((ReportMultiExportService) serviceRecord.getRecord()).getZipFileName());
        // File list and non-effective orgs are sent as comma-joined strings.
        result.put("fileList", ((ReportMultiExportService) serviceRecord.getRecord()).getFileList().stream().collect(Collectors.joining(",")));
        result.put("noEffOrgs", ((ReportMultiExportService) serviceRecord.getRecord()).getNoEffectiveOrg().stream().collect(Collectors.joining(",")));
        log.warn("multiexport---------task----------" + String.join(",", data) + TimeServiceHelper.now());
        // 将这些结果反馈给后台
        this.feedbackCustomdata(result);
        try {
            // The slot is cleared only when the cached id equals this job's id, so a slot held by
            // another job stays in place. Only an AbstractJobHandler yields a job id; any error
            // here is just logged.
            String taskIdKey = (String) GlobalCacheServiceHelper.getCommonCache().getIfPresent("exportReport_Max");
            String jobid = "";
            if (getMessageHandler() instanceof AbstractJobHandler) {
                jobid = ((AbstractJobHandler) getMessageHandler()).convertMessage(new MessageInfo()).getId();
            }
            // 如果缓存中的大任务ID与当前任务ID一致，则从缓存中清除任务ID
            if (taskIdKey != null && taskIdKey.equals(jobid)) {
                GlobalCacheServiceHelper.getCommonCache().invalidateByKey("exportReport_Max");
            }
        } catch (Exception e) {
            log.error("multiexporttask_end" + e);
        }
    }

    /**
     * 获取进度条信息
     * @param exportService 导出service
     * @return
     */
    private String getExportShowMsg(ReportMultiExportService exportService) {
        // Returns null when there is no current file, no sheet message, or the message equals the
        // last one sent. Otherwise it builds the "exported X, Y left" text. For example, 10
        // reports with 3 sheets each and 7 completed sheets gives 7/3 = 2 exported and 8 left. The
        // first export info's sheet size is used for every report.
        ReportExportInfo exportInfo = exportService.getCurrentFileInfo();
        if (exportInfo != null && exportService.getCurrentSheetMsg().get() != null) {
            if (StringUtils.equals(this.feedBackMsg,exportService.getCurrentSheetMsg().get())) {
                return null;
            }
            this.feedBackMsg = exportService.getCurrentSheetMsg().get();
            //获取总表数，每张单据的sheet数量
            int totalReportNum = exportService.getTempReportInfo().getExportInfos().size();
            int sheetNumPerReport = exportService.getTempReportInfo().getExportInfos().get(0).getSheetSize();
            int complementSheet = exportService.getCompleteSheet().get();
            int complementReportNum =  complementSheet /sheetNumPerReport;
            String exportShowMsg = String.format(ResManager.loadKDString("已经导出%1$s份，还剩余%2$s份。",
                    "ReportMultiExportTask_1", "fi-bcm-formplugin"), complementReportNum, totalReportNum - complementReportNum);
            //未编译优先获取
            for (String unweaving : exportInfo.getUnweavings()) {
                String fyNum = null,periodNum= null,entityId = null;
                // Unweaving entries are split on "|" into year number, period number and entity
                // id. The first entry starting with the current sheet message appends the org,
                // year and period names and returns.
                if (unweaving.startsWith(exportService.getCurrentSheetMsg().get())) {
                    String[] unweavingArray = unweaving.split("\\|");
                    fyNum = unweavingArray[0];
                    periodNum = unweavingArray[1];
                    entityId = unweavingArray[2];
                    String fyName = MemberReader.findFyMemberByNum(exportService.getCube(), fyNum).getName();
                    String periodName = MemberReader.findPeriodMemberByNum(exportService.getCube(), periodNum).getName();
                    String orgName = MemberReader.findEntityMemberById(exportService.getCube(), Long.valueOf(entityId)).getName();
                    exportShowMsg = exportShowMsg + String.format(ResManager.loadKDString("当前在执行%s的表。",
                            "ReportMultiExportTask_2", "fi-bcm-formplugin"), orgName + fyName + periodName);
                    return exportShowMsg;
                }
            }
            for (String weaving : exportInfo.getWeavings().keySet()) {
                long entityId,fyId,periodId,currencyId;
                // For weaving entries, the record's fields at positions 7, 11, 13 and 15 are read
                // as the entity, year, period and currency ids used to build the name.
                if (weaving.startsWith(exportService.getCurrentSheetMsg().get())) {
                    DynamicObject dynamicObject = exportInfo.getWeavings().get(weaving);
                    entityId = dynamicObject.getLong(7);
                    fyId = dynamicObject.getLong(11);
                    periodId = dynamicObject.getLong(13);
                    currencyId = dynamicObject.getLong(15);
                    String orgName = MemberReader.findEntityMemberById(exportService.getCube(), Long.valueOf(entityId)).getName();
                    String fyName = MemberReader.findFyMemberById(exportService.getCube(), Long.valueOf(fyId)).getName();
                    String periodName = MemberReader.findPeriodMemberById(exportService.getCube(), Long.valueOf(periodId)).getName();
                    String curencyName = MemberReader.findCurrencyMemberById(exportService.getCube(), currencyId).getName();
                    exportShowMsg = exportShowMsg + String.format(ResManager.loadKDString("当前在执行%s的表。",
                            "ReportMultiExportTask_2", "fi-bcm-formplugin"), orgName + fyName + periodName + curencyName);
                    return exportShowMsg;
                }
            }
            // With no matching entry, only the count text is returned.
            return exportShowMsg;
        } else {
            return null;
        }
    }

    /**
     * 导出报表数超过配置的最大值时，等待其他大任务执行完
     *
     * @param serviceRecord
     */
    private void waitForBigTaskBefore(Recorder<ReportMultiExportService> serviceRecord) {
        // An empty "exportReport_Max" config means no waiting; otherwise the value must parse as
        // an int.
        String maxStr = ConfigServiceHelper.getStringParamNoModel("exportReport_Max");
        if (StringUtils.isNotEmpty(maxStr)) {
            int maxValue = Integer.parseInt(maxStr);
            // Getting the job id requires the message handler to be a RealtimeJobHandler.
            String jobid = ((RealtimeJobHandler) getMessageHandler()).convertMessage(new MessageInfo()).getId();
            if (serviceRecord.getRecord().getTempReportInfo().getSize() > maxValue) {
                // getOrLoad stores this job id only when the slot is empty, so an existing holder
                // keeps it.
                GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () -> jobid);
            }
            // The latch is released by a pool thread once this export is small enough or the slot
            // is free or held by this job. The task thread blocks on it below.
            CountDownLatch latch = new CountDownLatch(1);
            ThreadPoolService.runInReportExportThread2(() -> {
                try {
                    boolean isHasRunning = true;
                    // Polls every 3 seconds. Clearing "local-cache" first means the next read sees
                    // the shared value, and each pass tries to claim the slot again.
                    while (serviceRecord.getRecord().getTempReportInfo().getSize() > maxValue && isHasRunning) {
                        String taskIdKey = (String) GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () -> jobid);
                        if (StringUtils.isEmpty(taskIdKey) || jobid.equals(taskIdKey)) {
                            isHasRunning = false;
                            break;
                        } else {
                            if (isHasRunning) {
                                //等待时间以及检查时间间隔
                                ThreadCache.remove("local-cache");
                                Thread.sleep(3000);
                                GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () -> jobid);
                            }
                        }
                    }
                    // Both countDown calls can run for the same export, but the latch count is 1,
                    // so the extra call has no effect.
                    if (!isHasRunning) {
                        latch.countDown();
                    }
                    if (serviceRecord.getRecord().getTempReportInfo().getSize() <= maxValue) {
                        latch.countDown();
                    }
                } catch (InterruptedException e1) {
                    log.error(e1);
                }
            });
            // A second claim attempt is made after the polling thread has been submitted.
            if (serviceRecord.getRecord().getTempReportInfo().getSize() > maxValue) {
                GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () -> jobid);
            }
            try {
                latch.await();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    @Override
    protected boolean isStop() {
        return super.isStop();
    }

    @Override
    public void stop() throws KDException {
        super.stop();
    }

    @Override
    protected void checkIsStop() {
        super.checkIsStop();
    }


    /**
     * Reverse lookup by value that returns the last matching key in iteration order, or an empty
     * string when nothing matches.
     */
    public static String getKey(HashMap<String, String> map, String value) {
        String mapKey = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                mapKey = entry.getKey();
            }
        }
        return mapKey;
    }

    public String getFeedBackMsg() {
        return feedBackMsg;
    }

    public void setFeedBackMsg(String feedBackMsg) {
        this.feedBackMsg = feedBackMsg;
    }
}
