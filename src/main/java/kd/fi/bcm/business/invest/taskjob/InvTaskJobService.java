/*
 * Dispatches a background task as a realtime job whose task class is the given handler, shown as a
 * job form under the plugin's page. createTask gives each dispatch a random job id and passes the
 * params to the job as they are. It also registers a close callback, so the plugin receives
 * callBackId when the job form closes.
 */
package kd.fi.bcm.business.invest.taskjob;

import java.util.Map;
import java.util.UUID;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 投资底稿后台任务的派发：以处理类为任务类派发实时任务，任务结束后按回调标识回调插件（返回 taskinfo）。
 */
public class InvTaskJobService {

    /**
     * The plugin supplies the view that the job form is dispatched on and its parent page id, and
     * it also receives the close callback.
     */
    private final AbstractFormPlugin plugin;
    private final Class<? extends AbstractTask> handler;
    private final String name;

    public InvTaskJobService(AbstractFormPlugin plugin, Class<? extends AbstractTask> handler, String name) {
        this.plugin = plugin;
        this.handler = handler;
        this.name = name;
    }

    public void createTask(Map<String, Object> params, String callBackId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(name);
        jobInfo.setTaskClassname(handler.getName());
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCaption(name);
        formInfo.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        formInfo.setParentPageId(plugin.getView().getPageId());
        JobForm.dispatch(formInfo, plugin.getView());
    }
}
