// Stand-in for the platform's AbstractTaskClick (kd.bos.schedule.form): handles a click on a background task; it knows the task and the views it came from.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private TaskInfo taskInfo;
    private IFormView mainView;
    private IFormView parentView;
    private String progressPageId;

    public void init(JobFormInfo jobFormInfo, TaskInfo taskInfo, IFormView mainView, IFormView parentView) {
        this.jobFormInfo = jobFormInfo;
        this.taskInfo = taskInfo;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public abstract void click(ClickEventArgs e);

    public TaskInfo queryTask() { return taskInfo; }
    public String getTaskId() { return taskInfo == null ? null : taskInfo.getId(); }
    public JobFormInfo getJobFormInfo() { return jobFormInfo; }
    public IFormView getMainView() { return mainView; }
    public IFormView getParentView() { return parentView; }
    public boolean isExistProgressForm() { return progressPageId != null; }
    public void setProgressPageId(String progressPageId) { this.progressPageId = progressPageId; }
}
