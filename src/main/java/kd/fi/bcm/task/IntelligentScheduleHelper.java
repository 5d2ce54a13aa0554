/*
 * Writes step logs for intelligent schedule runs and sends step notifications. logBegin saves a
 * running log row and returns it as a one-element array. That array is then passed to logSuccess,
 * logSuccessForMergeEndTime or logFail, each of which sets the status, end time and message on
 * every row and saves the rows again. sendMessage works on its own and notifies the receivers
 * listed in the execution parameters.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.MessageServiceUtil;

/**
 * 智能调度执行日志（bcm_intelschedulelog）与步骤通知
 */
public class IntelligentScheduleHelper {

    /**
     * 执行状态：执行中、成功、失败；执行参数的 resulttype 列出要通知的状态
     */
    public static final String STATUS_RUNNING = "0";
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAIL = "2";

    private static final String LOG_ENTITY = "bcm_intelschedulelog";
    /**
     * Messages longer than this are cut to their first 2000 characters before saving.
     */
    private static final int MSG_LENGTH = 2000;

    private IntelligentScheduleHelper() {
    }

    /**
     * 记一条执行中的步骤日志，返回保存后的日志行（带id）
     */
    public static DynamicObject[] logBegin(DynamicObject plan, String execOperation, String operationName) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        // Only the plan's id is stored, so plan must be loaded with its id field.
        log.set("plan", plan.getLong("id"));
        log.set("execoperation", execOperation);
        log.set("operationname", operationName);
        log.set("execstatus", STATUS_RUNNING);
        log.set("starttime", new Date());
        // The executor is the user of the current request context.
        log.set("executor", RequestContext.get().getCurrUserId());
        // The row is saved right away, so it exists while the step runs and carries an id from
        // then on.
        SaveServiceHelper.save(new DynamicObject[]{log});
        return new DynamicObject[]{log};
    }

    public static void logSuccess(DynamicObject[] logInfo, String msg) {
        logEnd(logInfo, STATUS_SUCCESS, msg, new Date());
    }

    /**
     * 成功，结束时间取合并进度的结束时间（毫秒）
     */
    public static void logSuccessForMergeEndTime(DynamicObject[] logInfo, String msg, String endTime) {
        // endTime must be a millisecond count as text; a non-numeric value throws
        // NumberFormatException before anything is saved, so the log stays running.
        logEnd(logInfo, STATUS_SUCCESS, msg, new Date(Long.parseLong(endTime)));
    }

    public static void logFail(DynamicObject[] logInfo, String msg) {
        logEnd(logInfo, STATUS_FAIL, msg, new Date());
    }

    private static void logEnd(DynamicObject[] logInfo, String status, String msg, Date endTime) {
        // A null or empty array is ignored, so callers can pass whatever logBegin left them.
        if (logInfo == null || logInfo.length == 0) {
            return;
        }
        for (DynamicObject log : logInfo) {
            log.set("execstatus", status);
            log.set("endtime", endTime);
            // Example: a 2500-character message is saved as its first 2000 characters, and null is
            // saved as null.
            log.set("execmsg", msg != null && msg.length() > MSG_LENGTH ? msg.substring(0, MSG_LENGTH) : msg);
        }
        SaveServiceHelper.save(logInfo);
    }

    /**
     * 按执行参数的发送方式把步骤结果通知给接收人；未设发送方式或接收人时不发
     */
    public static void sendMessage(DynamicObject paramEntity, String msg) {
        // Without a sendtype no notification goes out, whatever receivers are set.
        if (paramEntity == null || StringUtils.isEmpty(paramEntity.getString("sendtype"))) {
            return;
        }
        DynamicObjectCollection receivers = paramEntity.getDynamicObjectCollection("receiver");
        List<Long> userIds = new ArrayList<>(receivers.size());
        for (DynamicObject receiver : receivers) {
            // fbasedataid_id holds each receiver row's user id.
            userIds.add(receiver.getLong("fbasedataid_id"));
        }
        if (userIds.isEmpty()) {
            return;
        }
        MessageServiceUtil.sendMessageByNotice(ResManager.loadKDString("智能调度执行通知", "IntelligentScheduleHelper_0", "fi-bcm-formplugin"), msg, userIds);
    }
}
