/*
 * Reads model-level switches; the dynamic-computing flag is a boolean model parameter read through
 * ConfigServiceHelper.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 体系能力
 */
public class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /**
     * 体系是否启用动态计算(体系参数 CM006)
     */
    public static boolean isDynamicComputing(long modelId) {
        return ConfigServiceHelper.getBoolParam(modelId, "CM006");
    }
}
