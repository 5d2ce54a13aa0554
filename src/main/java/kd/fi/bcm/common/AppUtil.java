/*
 * Tells whether an app id belongs to the budget app family; matching ignores case, so "EB" counts,
 * and null gives false.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 应用判断
 */
public class AppUtil {

	/** 预算(EPM)系列应用 */
	private static final Set<String> EPM_APPS = new HashSet<>(Arrays.asList("eb", "bgmd", "bgm", "bgc", "bgbd"));

	public static boolean isEpmAppId(String appId) {
		return appId != null && EPM_APPS.contains(appId.toLowerCase());
	}
}
