package kd.fi.bcm.business.adjust.operation;

import java.io.Serializable;

/**
 * 分录操作的上下文：体系、情景、财年、期间
 */
public class AdjustOperationContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;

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
}
