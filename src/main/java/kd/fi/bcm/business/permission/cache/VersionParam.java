/*
 * Immutable serializable holder of a model id plus scenario, fiscal-year and period member ids
 * used to scope versioned lookups. The nullable Long fields let callers leave a part unset.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;

/**
 * 版本化条件：体系、情景、财年、期间（成员id，未指定为 0 或 null）
 */
public class VersionParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;

    public VersionParam(long modelId, Long scenarioId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    /** 财年、期间都已指定 */
    public boolean isComplete() {
        // Both year and period must be non-null and non-zero; scenarioId is not checked. For
        // example, year 5 with period 0 is incomplete.
        return yearId != null && yearId != 0L && periodId != null && periodId != 0L;
    }
}
