/*
 * Reads UTF-8 text resources from the classpath through this class's class loader and parses them
 * with fastjson. The result is either a list of JSON objects or a Formula. A missing resource
 * gives an empty list or null rather than an error.
 */
package kd.fi.bcm.business.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.apache.commons.io.IOUtils;

import kd.fi.bcm.business.model.formula.Formula;

/**
 * 读取类路径下的资源文件(公式清单与公式定义，JSON)
 */
public class ResourcesLoaderUtil {

    private static final String FORMULA_DIR = "bcmformula/";

    private ResourcesLoaderUtil() {
    }

    /**
     * JSON 数组资源的各个对象；资源不存在时为空列表
     */
    public static List<Map<String, Object>> getMapListFromResources(String path) {
        String text = read(path);
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (text == null) {
            return result;
        }
        JSONArray array = JSON.parseArray(text);
        // JSONObject implements Map, so each element is added directly.
        for (int i = 0; i < array.size(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    /**
     * 公式定义资源；资源不存在时为 null
     */
    public static Formula getFormulaFromResources(String path) {
        String text = read(path);
        return text == null ? null : JSON.parseObject(text, Formula.class);
    }

    /**
     * 按公式编码读取 bcmformula/编码(小写).json
     */
    public static Formula getFormulaByNumber(String number) {
        // Example: number ABC reads bcmformula/abc.json. Locale.ENGLISH keeps the lowercasing
        // independent of the default locale.
        return getFormulaFromResources(FORMULA_DIR + number.toLowerCase(Locale.ENGLISH) + ".json");
    }

    private static String read(String path) {
        try (InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read failures, unlike a missing resource, are rethrown unchecked with the path as
            // the message.
            throw new IllegalStateException(path, e);
        }
    }
}
