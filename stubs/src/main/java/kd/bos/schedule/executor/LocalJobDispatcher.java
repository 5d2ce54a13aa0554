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
     * The params as the platform's job store hands them to the task: plain values and lists stay, maps come back with their
     * keys as text, any other object arrives as the map of its properties (e.g. a Pair as {"p1": .., "p2": ..}).
     */
    @SuppressWarnings("unchecked")
    private static <T> T storedForm(T value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new java.util.LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> map.put(String.valueOf(k), storedForm(v)));
            return (T) map;
        } else if (value instanceof java.util.Collection) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            ((java.util.Collection<Object>) value).forEach(v -> list.add(storedForm(v)));
            return (T) list;
        } else if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof java.util.Date || value instanceof Enum || value.getClass().isArray()) {
            return value;
        }
        Object json = com.alibaba.fastjson.JSON.toJSON(value);
        return json instanceof Map ? (T) storedForm(json) : value;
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
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : storedForm(jobInfo.getParams());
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
