/*
 * Builds small maps inline, from alternating keys and values or as the r/c/v cell-update
 * parameters.
 */
package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 按键值对快速建 Map
 */
public class MapInitHelper {

	/**
	 * 参数依次为 键, 值, 键, 值 ...
	 */
	/**
	 * 表格客户端更新一个单元格的参数：r 行、c 列、v 值
	 */
	public static java.util.LinkedHashMap<String, Object> ofCvMap(int row, int col, Object value) {
		// A LinkedHashMap keeps r, c and v in insertion order when the map is iterated.
		java.util.LinkedHashMap<String, Object> map = new java.util.LinkedHashMap<>(4);
		map.put("r", row);
		map.put("c", col);
		map.put("v", value);
		return map;
	}

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> ofMap(Object... keyValues) {
		// Keys and values alternate; a trailing key with no value is ignored, and a repeated key
		// overwrites its earlier value, so ofMap("a", 1, "b") gives {a=1}.
		Map<K, V> map = new HashMap<>(Math.max(16, keyValues.length));
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.put((K) keyValues[i], (V) keyValues[i + 1]);
		}
		return map;
	}
}
