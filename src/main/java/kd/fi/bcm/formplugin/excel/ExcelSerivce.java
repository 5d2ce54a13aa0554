/*
 * Checks whether the current user holds the Excel add-in license for a given application.
 */
package kd.fi.bcm.formplugin.excel;

import kd.bos.context.RequestContext;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Excel插件服务
 */
public class ExcelSerivce {

    /**
     * 应用的Excel插件许可
     */
    public LicenseCheckResult checkLicense(String appId) {
        // The business object key is fixed, so only the app id varies; the user always comes from
        // the current request context.
        return LicenseServiceHelper.checkByAppAndBizObj(appId, "bcm_excel", RequestContext.get().getCurrUserId());
    }
}
