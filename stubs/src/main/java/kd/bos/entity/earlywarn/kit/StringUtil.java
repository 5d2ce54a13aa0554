// Stand-in for the platform's StringUtil (kd.bos.entity.earlywarn.kit): null-safe emptiness checks of strings.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
