// Stand-in for the platform's RealtimeJobHandler (kd.bos.schedule.server.realtime): keeps a task's progress and data on its TaskInfo.
package kd.bos.schedule.server.realtime;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.TaskInfo;

public class RealtimeJobHandler extends AbstractJobHandler {

    public RealtimeJobHandler(JobInfo jobInfo, TaskInfo taskInfo) {
        super(jobInfo, taskInfo);
    }

    @Override
    public void sendMessage(MessageInfo message) {
        convertMessage(message);
        taskInfo.setProgress(message.getProgress());
        if (message.getContent() != null) {
            taskInfo.setDesc(message.getContent());
        }
        if (message.getData() != null) {
            taskInfo.setData(SerializationUtils.toJsonString(message.getData()));
        }
    }
}
