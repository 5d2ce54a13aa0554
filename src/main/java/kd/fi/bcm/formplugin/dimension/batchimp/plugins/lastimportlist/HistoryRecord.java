/*
 * Serializable bean that holds one import record, with every value kept as a string, including the
 * ids and the time.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist;

import java.io.Serializable;

/**
 * 一次预览引入的记录（体系、维度、用户、文件名、时间），供查看最近的引入
 */
public class HistoryRecord implements Serializable {

    /**
     * Fixed, so serialized records stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Ids are stored as text, not numbers.
     */
    private String modelId;
    private String dimensionName;
    private String dimensionId;
    private String userId;
    private String fileName;
    /**
     * Free text; this class imposes no format, and its setters do no checking, so any field can be
     * null.
     */
    private String time;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
