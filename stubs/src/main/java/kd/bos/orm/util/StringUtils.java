// Stand-in for the platform's StringUtils (kd.bos.orm.util): the plain string check.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
