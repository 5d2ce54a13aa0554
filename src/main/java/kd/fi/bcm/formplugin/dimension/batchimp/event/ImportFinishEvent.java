/*
 * Immutable record of one member row's import outcome: success or failure plus the model id,
 * dimension id and member number it concerns, all fixed by the constructor.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

/**
 * 一行成员引入结束（成功或失败）的事件
 */
public class ImportFinishEvent {

    public enum ImportStatus {
        SUCCESS,
        FAIL
    }

    private final ImportStatus status;
    private final long modelId;
    private final long dimensionId;
    private final String number;

    public ImportFinishEvent(ImportStatus status, long modelId, long dimensionId, String number) {
        this.status = status;
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.number = number;
    }

    public ImportStatus getStatus() {
        return status;
    }

    public long getModelId() {
        return modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public String getNumber() {
        return number;
    }
}
