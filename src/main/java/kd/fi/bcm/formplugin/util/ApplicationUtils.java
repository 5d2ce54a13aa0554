/*
 * Tells whether a form was opened under a budget application. The form's app id is mapped to
 * ApplicationTypeEnum and checked against five budget entries.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 页面所属应用判断
 */
public class ApplicationUtils {

    private ApplicationUtils() {
    }

    /**
     * 页面是否在预算类应用(eb、bgm、bgmd、bgc、bgbd)中打开
     */
    public static boolean hasBudget(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        if (appId == null) {
            return false;
        }
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appId);
        // Besides being one of the five budget entries, the enum's app number must match appId
        // ignoring case; otherwise the result is false.
        return app.getAppnum().equalsIgnoreCase(appId) && (app == ApplicationTypeEnum.EB || app == ApplicationTypeEnum.BGM
                || app == ApplicationTypeEnum.BGMD || app == ApplicationTypeEnum.BGC || app == ApplicationTypeEnum.BGBD);
    }
}
