// Stand-in for the platform's MessageInfo (kd.bos.schedule.api): one feedback message of a running task.
package kd.bos.schedule.api;

import java.util.Map;

public class MessageInfo {
    private String id;
    private String taskId;
    private int progress;
    private String content;
    private Map<String, Object> data;

    /** The job id, filled in by the job handler. */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Map<String, Object> getData() { return data; }
    public void setData(Map<String, Object> data) { this.data = data; }
}
