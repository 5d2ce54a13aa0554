// Stand-in for the platform's TaskInfo (kd.bos.schedule.api): state and result of one run of a job.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String jobId;
    private String status;
    private int progress;
    private String desc;
    private String data;
    private String failureReason;
    private boolean taskEnd;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    /** RUNNING, COMPLETED, FAILED or STOPPED. */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    /** The task's custom feedback data as JSON. */
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getFailureReason() { return failureReason; }
    public void setFailureReason(String failureReason) { this.failureReason = failureReason; }
    public boolean isTaskEnd() { return taskEnd; }
    public void setTaskEnd(boolean taskEnd) { this.taskEnd = taskEnd; }
}
