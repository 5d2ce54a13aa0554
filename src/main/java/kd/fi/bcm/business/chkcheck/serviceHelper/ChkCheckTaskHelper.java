/*
 * Starts the check as a realtime background job from a form plugin. The contexts and the source
 * type are put into the job parameters, ChkCheckTask is named as the class to run, and the job
 * form is opened over the plugin's page.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.chkcheck.task.ChkCheckTask;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 勾稽检查后台任务的派发；任务结束后以 chkTask 回调插件。
 */
public class ChkCheckTaskHelper {

    private ChkCheckTaskHelper() {
    }

    /** type：检查来源（2 报表列表，3/4 其他入口） */
    public static void createTask(AbstractFormPlugin plugin, List<? extends ICalContext> ctxList, int type) {
        Map<String, Object> params = new HashMap<>(4);
        // Copying into an ArrayList gives the serialiser a concrete Serializable list, whatever
        // list type the caller passed.
        params.put("ctxList", ObjectSerialUtil.toByteSerialized(new ArrayList<>(ctxList)));
        params.put("type", type);
        JobInfo jobInfo = new JobInfo();
        // A random id gives each dispatch its own job, so repeated clicks do not collide.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("ChkCheckTask");
        jobInfo.setTaskClassname(ChkCheckTask.class.getName());
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // When the job form closes, the plugin's close callback runs with the action id chkTask.
        formInfo.setCloseCallBack(new CloseCallBack(plugin, "chkTask"));
        formInfo.setParentPageId(plugin.getView().getPageId());
        JobForm.dispatch(formInfo, plugin.getView());
    }
}
