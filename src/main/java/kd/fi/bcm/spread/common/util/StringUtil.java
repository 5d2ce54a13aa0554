package kd.fi.bcm.spread.common.util;

/**
 * 字符串判断
 */
public class StringUtil {

	/**
	 * null、空串或只有空白
	 */
	public static boolean isEmptyString(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
