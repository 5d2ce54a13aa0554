/*
 * Parses JSON text with fastjson into a JSONObject whose keys keep their order from the text.
 * Null, empty or whitespace-only input yields null without parsing.
 */
package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON 工具
 */
public class JSONObjectUtil {

    private JSONObjectUtil() {
    }

    /** 解析为保持字段顺序的 JSONObject，空串为 null */
    public static JSONObject parseObjectOrder(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, Feature.OrderedField);
    }
}
