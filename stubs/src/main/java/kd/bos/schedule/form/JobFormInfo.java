// Stand-in for the platform's JobFormInfo (kd.bos.schedule.form): a job dispatched from a form, with its close callback and progress-form options.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private JobInfo jobInfo;
    private CloseCallBack closeCallBack;
    private String caption;
    private boolean canBackground;
    private boolean canStop;
    private int timeout;
    private String parentPageId;
    private String clickClassName;

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
        this.caption = jobInfo.getName();
    }

    public JobInfo getJobInfo() { return jobInfo; }
    public void setJobInfo(JobInfo jobInfo) { this.jobInfo = jobInfo; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public boolean isCanBackground() { return canBackground; }
    public void setCanBackground(boolean canBackground) { this.canBackground = canBackground; }
    public boolean isCanStop() { return canStop; }
    public void setCanStop(boolean canStop) { this.canStop = canStop; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getClickClassName() { return clickClassName; }
    public void setClickClassName(String clickClassName) { this.clickClassName = clickClassName; }
}
