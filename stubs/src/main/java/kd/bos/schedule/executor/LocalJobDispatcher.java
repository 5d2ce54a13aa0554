// Stand-in for the platform's schedule dispatch (kd.bos.schedule.executor): runs a job's task class at once, in process.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.realtime.RealtimeJobHandler;

public class LocalJobDispatcher {

    private LocalJobDispatcher() {
    }

    /** Runs a task class (an AbstractTask, a Runnable, or a class with execute(RequestContext, Map)) with the given params. */
    public static TaskInfo run(String taskClassname, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassname);
        jobInfo.setParams(params);
        return dispatch(jobInfo);
    }

    /**
     * Runs the job's task to its end and returns the finished TaskInfo: status COMPLETED, STOPPED
     * or FAILED (with the failure reason), progress and the task's custom data.
     */
    public static TaskInfo dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        taskInfo.setJobId(jobInfo.getId());
        taskInfo.setStatus("RUNNING");
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
        try {
            Object task = Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            if (task instanceof AbstractTask) {
                AbstractTask abstractTask = (AbstractTask) task;
                abstractTask.setMessageHandler(new RealtimeJobHandler(jobInfo, taskInfo));
                abstractTask.execute(RequestContext.get(), params);
                taskInfo.setStatus(abstractTask.isStopped() ? "STOPPED" : "COMPLETED");
            } else if (task instanceof Runnable) {
                ((Runnable) task).run();
                taskInfo.setStatus("COMPLETED");
            } else {
                task.getClass().getMethod("execute", RequestContext.class, Map.class).invoke(task, RequestContext.get(), params);
                taskInfo.setStatus("COMPLETED");
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            taskInfo.setStatus("FAILED");
            taskInfo.setFailureReason(String.valueOf(e.getCause()));
        } catch (Exception e) {
            taskInfo.setStatus("FAILED");
            taskInfo.setFailureReason(String.valueOf(e.getMessage() == null ? e : e.getMessage()));
        }
        taskInfo.setTaskEnd(true);
        return taskInfo;
    }
}
