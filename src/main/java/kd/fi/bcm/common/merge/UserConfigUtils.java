/*
 * Builds the key for a user's settings on one control of a form; "formA" and "grid1" give
 * "formA_grid1".
 */
package kd.fi.bcm.common.merge;

/**
 * 用户个性化配置（如表格列设置）的键
 */
public class UserConfigUtils {

    private UserConfigUtils() {
    }

    /** 表单某个表格控件的配置键：表单标识_控件标识 */
    public static String buildUserConfigKey(String formId, String controlKey) {
        return formId + "_" + controlKey;
    }
}
