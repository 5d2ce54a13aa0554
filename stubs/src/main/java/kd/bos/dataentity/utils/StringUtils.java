// Stand-in for the platform's StringUtils (kd.bos.dataentity.utils): the plain string checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return o != null && isNotBlank(o.toString());
    }

    public static boolean isNotBlank(CharSequence s) {
        return s != null && isNotBlank(s.toString());
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isAnyEmpty(String... s) {
        for (String x : s) {
            if (isEmpty(x)) {
                return true;
            }
        }
        return false;
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean equalsAny(String s, String... others) {
        for (String o : others) {
            if (equals(s, o)) {
                return true;
            }
        }
        return false;
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }
}
