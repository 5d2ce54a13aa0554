/*
 * Holds the model, scene, fiscal-year number and period, all fixed at construction, for filtering
 * organizations by merge structure. The optional source tag is mutable and stays null unless a
 * caller sets it, for example to FROM_CHECKELIM.
 */
package kd.fi.bcm.business.model;

/**
 * 按合并结构过滤组织的条件：体系、情景、财年编码、期间
 */
public class FilterOrgStructParam {

    private final long modelId;
    private final long sceneId;
    /**
     * The year is kept as a number code string, while the other dimensions are ids.
     */
    private final String yearNum;
    private final long periodId;

    public FilterOrgStructParam(long modelId, long sceneId, String yearNum, long periodId) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.yearNum = yearNum;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public String getYearNum() {
        return yearNum;
    }

    public long getPeriodId() {
        return periodId;
    }

    /** 来源：对账抵销(对账差异处理界面的组织过滤) */
    public static final String FROM_CHECKELIM = "checkelim";

    private String from;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
