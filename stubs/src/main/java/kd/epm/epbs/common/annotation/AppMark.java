// Stand-in for the sibling base library's AppMark (kd.epm.epbs.common.annotation): marks a plug-in as belonging to the application that uses it.
package kd.epm.epbs.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AppMark {
    String value() default "";
}
