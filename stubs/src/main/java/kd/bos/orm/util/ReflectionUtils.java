// Stand-in for the platform's ReflectionUtils (kd.bos.orm.util): makes a member accessible.
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionUtils {

    public static void makeAccessible(AccessibleObject member) {
        member.setAccessible(true);
    }
}
