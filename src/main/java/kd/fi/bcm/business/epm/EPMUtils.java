package kd.fi.bcm.business.epm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

/**
 * EPM 客户端（Excel 插件）的打开链接：epm:// 协议，带应用、体系与报表信息
 */
public class EPMUtils {

    private EPMUtils() {
    }

    public static String getEPMUrl(String appIndex, long modelId, JSONObject reportObject) {
        // Ordered JSON keeps the keys in insertion order: app, model, report.
        JSONObject param = new JSONObject(true);
        param.put("app", appIndex);
        param.put("model", modelId);
        param.put("report", reportObject);
        try {
            return "epm://open?param=" + URLEncoder.encode(param.toJSONString(), StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
