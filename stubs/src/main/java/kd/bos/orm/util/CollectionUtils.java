// Stand-in for the platform's CollectionUtils (kd.bos.orm.util): empty checks.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        for (Object o : b) {
            if (a.contains(o)) {
                return true;
            }
        }
        return false;
    }
}
