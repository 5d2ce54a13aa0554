// Stand-in for the platform's BizAppServiceHelp (kd.bos.servicehelper.devportal): the application a form belongs to (bcm_ forms are the consolidation app "cm").
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

	public static String getAppIdByFormNum(String formNumber) {
		if (formNumber == null || formNumber.indexOf('_') < 0) {
			return null;
		}
		String prefix = formNumber.substring(0, formNumber.indexOf('_'));
		return "bcm".equals(prefix) ? "cm" : prefix;
	}
}
