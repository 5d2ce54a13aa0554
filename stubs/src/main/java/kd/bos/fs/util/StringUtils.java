// Stand-in for the platform's file-service StringUtils (kd.bos.fs.util): empty tests.
package kd.bos.fs.util;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
