/*
 * Reads the model's HWModelType parameter, trimmed, and falls back to the FIN type number when the
 * value is null or blank.
 */
package kd.fi.bcm.business.util;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.HWModelTypeEnum;

/**
 * 体系的财报类型参数（体系参数 HWModelType）
 */
public class HWModelParamUtil {

    private HWModelParamUtil() {
    }

    /** 体系参数中的财报类型编码，未设置时为集团财报 */
    public static String getModelType(long modelId) {
        String type = ConfigServiceHelper.getStringParam(modelId, "HWModelType");
        return type == null || type.trim().isEmpty() ? HWModelTypeEnum.FIN.getNumber() : type.trim();
    }
}
