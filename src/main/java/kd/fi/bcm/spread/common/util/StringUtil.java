/*
 * Null-safe text checks: blank detection, numeric test through BigDecimal, and equality.
 */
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

	/**
	 * 文本是数字（可带正负号、小数点、科学计数）
	 */
	public static boolean checkNumber(String str) {
		if (isEmptyString(str)) {
			return false;
		}
		try {
			// BigDecimal accepts a sign, a decimal point and an exponent such as "1.5E3". It
			// rejects thousands separators and inner spaces; outer spaces are trimmed first.
			new java.math.BigDecimal(str.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean equals(String a, String b) {
		// Two nulls are equal; a null and a non-null are not.
		return a == null ? b == null : a.equals(b);
	}
}
