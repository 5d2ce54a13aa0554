// Stand-in for the platform's JobInfo (kd.bos.schedule.api): what a dispatched job runs (task class and params).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String id;
    private String number;
    private String name;
    private String appId;
    private JobType jobType = JobType.REALTIME;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();
    private Lang runByLang;
    private long runByUserId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public JobType getJobType() { return jobType; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public Lang getRunByLang() { return runByLang; }
    public void setRunByLang(Lang runByLang) { this.runByLang = runByLang; }
    public long getRunByUserId() { return runByUserId; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
}
