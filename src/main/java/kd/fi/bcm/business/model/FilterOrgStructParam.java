package kd.fi.bcm.business.model;

/**
 * 按合并结构过滤组织的条件：体系、情景、财年编码、期间
 */
public class FilterOrgStructParam {

    private final long modelId;
    private final long sceneId;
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
}
