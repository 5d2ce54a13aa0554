/*
 * Immutable value whose ids are set once in the constructor and read through getters;
 * InvRelationLogService copies each of them into the matching field of the log record it saves.
 */
package kd.fi.bcm.business.invest.relation;

import java.io.Serializable;

/**
 * 持股关系操作日志的维度：体系、情景、财年、期间、组织(基础成员)
 */
public class InvRelationLogContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long orgId;

    public InvRelationLogContext(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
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

    public long getOrgId() {
        return orgId;
    }
}
