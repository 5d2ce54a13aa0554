/*
 * Serializable holder of the model, scenario, year and period an adjustment operation works in,
 * plus an org view id. The number getters look members up by id through MemberReader.
 */
package kd.fi.bcm.business.adjust.operation;

import java.io.Serializable;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * 分录操作的上下文：体系、情景、财年、期间
 */
public class AdjustOperationContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    /**
     * The only field that can change after construction; it stays 0 until setCslId is called.
     */
    private long cslId;

    /**
     * A model-only context, with scenario, year and period all 0.
     */
    public AdjustOperationContext(long modelId) {
        this(modelId, 0L, 0L, 0L);
    }

    public AdjustOperationContext(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    /** 财年(同 getYearId) */
    public long getFyId() {
        return yearId;
    }

    public long getCslId() {
        return cslId;
    }

    /** 组织视图(合并方案) */
    public void setCslId(long cslId) {
        this.cslId = cslId;
    }

    public String getModelNum() {
        return MemberReader.findModelNumberById(modelId);
    }

    /**
     * Year and period numbers are not stored; they are read from MemberReader for this model on
     * each call.
     */
    public String getFyNum() {
        return MemberReader.findFyMemberById(modelId, yearId).getNumber();
    }

    public String getPeriodNum() {
        return MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
    }
}
