/*
 * A mutable carrier for one step's execution parameters: model, scenario, year and period offsets,
 * period type, scenario member, executor, the sub-page config json and the step's log id. Each
 * field has a plain setter with no checks, and periodType has no getter. The numeric fields read 0
 * until set, and the others read null.
 */
package kd.fi.bcm.task.common;

import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * 调度方案执行参数：方案的模型、情景、年期偏移、执行人及执行操作的子页面配置
 */
public class PlanParam {

    private long modelId;
    private long scenarioId;
    /**
     * The offsets are signed ints stored as given; no range is enforced here.
     */
    private int yearOffset;
    private int periodOffset;
    private String periodType;
    /**
     * This is kept beside scenarioId, and nothing in this class keeps the two consistent.
     */
    private ScenarioMemberEnum scenarioMemberEnum;
    /**
     * The executor's user id, which stays 0 until set.
     */
    private long executor;
    /**
     * 子页面配置(json)
     */
    private String paramSetting;
    /**
     * 本步骤日志id
     */
    private long logId;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public int getYearOffset() {
        return yearOffset;
    }

    public void setYearOffset(int yearOffset) {
        this.yearOffset = yearOffset;
    }

    public int getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(int periodOffset) {
        this.periodOffset = periodOffset;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public ScenarioMemberEnum getScenarioMemberEnum() {
        return scenarioMemberEnum;
    }

    public void setScenarioMemberEnum(ScenarioMemberEnum scenarioMemberEnum) {
        this.scenarioMemberEnum = scenarioMemberEnum;
    }

    public long getExecutor() {
        return executor;
    }

    public void setExecutor(long executor) {
        this.executor = executor;
    }

    public String getParamSetting() {
        return paramSetting;
    }

    public void setParamSetting(String paramSetting) {
        this.paramSetting = paramSetting;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }
}
