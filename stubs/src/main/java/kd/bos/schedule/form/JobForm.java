// Stand-in for the platform's JobForm (kd.bos.schedule.form): dispatches a job from a form; here the task runs at once and its close callback follows.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.LocalJobDispatcher;

public class JobForm {

    private JobForm() {
    }

    public static TaskInfo dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        return dispatch(jobFormInfo, view);
    }

    /**
     * Runs the job's task to its end, then hands {"taskinfo": TaskInfo json} to the close
     * callback's plug-in of the view, as the closed progress form would.
     */
    public static TaskInfo dispatch(JobFormInfo jobFormInfo, IFormView view) {
        TaskInfo taskInfo = LocalJobDispatcher.dispatch(jobFormInfo.getJobInfo());
        CloseCallBack closeCallBack = jobFormInfo.getCloseCallBack();
        if (closeCallBack != null && view != null) {
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
            if (proxy != null) {
                proxy.fireClosedCallBack(closeCallBack.getClassName(),
                        new ClosedCallBackEvent(view, closeCallBack.getActionId(), returnData));
            }
        }
        return taskInfo;
    }
}
