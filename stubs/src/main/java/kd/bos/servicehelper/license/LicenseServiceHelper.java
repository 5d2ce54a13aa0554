// Stand-in for the platform's LicenseServiceHelper (kd.bos.servicehelper.license): no licence is installed, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

	/** Product version of the (absent) licence; a 6.x product, which the code checks group by group. */
	private static final String PRODUCT_VERSION = "6.0";

	private static LicenseCheckResult refuse(String what) {
		return new LicenseCheckResult(false, "没有可用的许可：" + what);
	}

	public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObj, Long userId) {
		return refuse(appId + "/" + bizObj);
	}

	public static LicenseCheckResult checkPerformGroup(String groupNumber) {
		return refuse(groupNumber);
	}

	public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
		return refuse(String.valueOf(groupId));
	}

	public static String getProductVersion() {
		return PRODUCT_VERSION;
	}
}
