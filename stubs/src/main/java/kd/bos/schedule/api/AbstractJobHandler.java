// Stand-in for the platform's AbstractJobHandler (kd.bos.schedule.api): the handler of one job's task messages.
package kd.bos.schedule.api;

public abstract class AbstractJobHandler implements MessageHandler {
    protected final JobInfo jobInfo;
    protected final TaskInfo taskInfo;

    protected AbstractJobHandler(JobInfo jobInfo, TaskInfo taskInfo) {
        this.jobInfo = jobInfo;
        this.taskInfo = taskInfo;
    }

    /** Fills in the job and task ids of a message. */
    public MessageInfo convertMessage(MessageInfo message) {
        message.setId(jobInfo.getId());
        message.setTaskId(taskInfo.getId());
        return message;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
