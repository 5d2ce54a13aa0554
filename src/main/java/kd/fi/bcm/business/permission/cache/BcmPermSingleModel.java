/*
 * Reads the button permission item mapping from the classpath JSON resource once, when the class
 * is initialized, and gives every caller the same parsed nested map through one shared instance.
 * Nothing is re-read afterwards, so a changed resource is only picked up by a fresh class load.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * 按钮权限项配置（类路径 bcm/permitem.json）：界面实体 -> (按钮/操作 key -> "权限实体@权限项")
 */
public class BcmPermSingleModel {

	private static final BcmPermSingleModel INSTANCE = new BcmPermSingleModel();

	private final Map<String, Map<String, String>> permitem;

	private BcmPermSingleModel() {
		try (InputStream in = BcmPermSingleModel.class.getClassLoader().getResourceAsStream("bcm/permitem.json")) {
			// A missing resource gives an empty map instead of an error. A read failure is
			// rethrown unchecked, which surfaces as a failed class initialization.
			permitem = in == null ? new HashMap<>(0)
					: JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), new TypeReference<Map<String, Map<String, String>>>() {
					});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static BcmPermSingleModel getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the held map itself, not a copy, so every caller works on the same instance.
	 */
	public Map<String, Map<String, String>> getPermitem() {
		return permitem;
	}
}
