// Stand-in for the platform's AppMetadataCache (kd.bos.entity): gives an application's info by its number (its id is its number).
package kd.bos.entity;

public class AppMetadataCache {

	public static AppInfo getAppInfo(String appNumber) {
		return new AppInfo(appNumber, appNumber);
	}
}
