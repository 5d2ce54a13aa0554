/*
 * Marker annotation with an optional description; CLASS retention keeps it in class files but
 * makes it invisible to reflection at runtime.
 */
package kd.fi.bcm.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记对二次开发公开的类与方法
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface SDKMark {

	String description() default "";
}
