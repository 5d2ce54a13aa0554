// Stand-in for the platform's StringUtils (kd.bos.login.utils): empty-text checks.
package kd.bos.login.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
