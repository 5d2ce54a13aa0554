/*
 * Decides whether the current request user holds a license in a fixed license group. The license
 * service is asked only when the product version's major number is at least 6; otherwise the
 * result is false.
 */
package kd.fi.bcm.formplugin.analysishelper.ai;

import kd.bos.context.RequestContext;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class GptLicenseUtils {

    public static final Long LicenseGPTGroupId = 618L;

    /**
     * 校验是否有GPT许可
     */
    public static boolean checkGptLicense() {
        Long groupId = LicenseGPTGroupId;
        Long userId = RequestContext.get().getCurrUserId();
        // 校验版本号
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // Takes the text before the first dot, so "6.2" gives 6.
        if (Integer.parseInt(licenseVersion.split("\\.")[0]) >= 6) {
            // 校验许可分组中是否有用户
            LicenseCheckResult result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            // 判断校验结果
            if (Boolean.TRUE.equals(result.getHasLicense())) {
                return true;
            }
        }
        return false;
    }
}
