/*
 * Null-tolerant string checks and an MD5 digest rendered as lowercase hex.
 */
package kd.fi.bcm.fel.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串判断
 */
public class StringUtils {

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(CharSequence str) {
		if (str == null) {
			return true;
		}
		// Null, "" and whitespace-only strings such as " \t" are blank.
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	/**
	 * 字符串 UTF-8 字节的 MD5，小写十六进制
	 */
	public static String stringToMD5(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				// %02x prints each byte as two hex digits, so byte -1 appears as "ff" and the
				// result has 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java SE platform must provide MD5, so this branch is not expected to be
			// reached.
			throw new IllegalStateException(e);
		}
	}
}
