/*
 * Checks whether a feature name appears in the comma-separated bcm.cm.blacklist system property,
 * ignoring spaces around entries. The property is read again on each call.
 */
package kd.fi.bcm.common.util;

import java.util.Arrays;

/**
 * 合并应用的功能黑名单：名单内的功能在界面上隐藏。名单取系统属性 bcm.cm.blacklist（逗号分隔）。
 */
public class BlackListUtils {

    private BlackListUtils() {
    }

    public static boolean hasFeatureInCm(String feature) {
        String list = System.getProperty("bcm.cm.blacklist", "");
        return Arrays.stream(list.split(",")).map(String::trim).anyMatch(f -> f.equals(feature));
    }
}
