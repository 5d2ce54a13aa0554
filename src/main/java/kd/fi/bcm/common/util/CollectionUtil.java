/*
 * Treats a null collection the same as an empty one, so callers need no separate null check.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;

/**
 * 集合判断
 */
public class CollectionUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
