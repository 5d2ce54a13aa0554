/*
 * Turns ids of any form into long without throwing, and maps anything it cannot read to 0, which
 * also marks an id as invalid.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Long 转换工具：空值、空串及无法解析的值转为 0
 */
public class LongUtil {

	public static Long toLong(Object obj) {
		if (obj == null) {
			return 0L;
		}
		if (obj instanceof Number) {
			// Decimal numbers are cut off by longValue, so 3.9 gives 3.
			return ((Number) obj).longValue();
		}
		String str = obj.toString().trim();
		if (str.isEmpty() || "null".equals(str)) {
			return 0L;
		}
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			// Text such as "3.5", or a number outside the long range, also gives 0.
			return 0L;
		}
	}

	/**
	 * 是否为有效的id：可转为非 0 的 long
	 */
	public static boolean isvalidLong(Object obj) {
		return toLong(obj) != 0L;
	}

	public static List<Long> toLongList(Collection<?> objs) {
		// A null collection gives an empty list; elements map one to one, so bad entries become 0
		// and are not dropped.
		List<Long> list = new ArrayList<>(objs == null ? 0 : objs.size());
		if (objs != null) {
			for (Object obj : objs) {
				list.add(toLong(obj));
			}
		}
		return list;
	}
}
