/*
 * Signs in to another environment's data center in two HTTP calls. The first call gets an
 * application token from the data center's app credentials. The second call uses that token
 * together with the user's phone number and password to get an access token. Both calls go through
 * data, which turns any missing payload or I/O error into a business exception.
 */
package kd.fi.bcm.business.integration.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

/**
 * 跨环境集成：登录对方环境的数据中心
 */
public class DimMappingHelper {

    private DimMappingHelper() {
    }

    /**
     * 用数据中心（bcm_tdp_datacenter：address 地址、appid/password 第三方应用、datasource 数据中心 id）取应用令牌，
     * 再以用户手机号、密码登录，返回访问令牌
     */
    public static String getLoginTokenWithPass(String phoneNumber, String password, DynamicObject dataCenter) {
        // Both endpoint paths are appended to this base address.
        String address = dataCenter.getString("address");
        Map<String, Object> app = new HashMap<>(8);
        app.put("appId", dataCenter.getString("appid"));
        app.put("appSecret", dataCenter.getString("password"));
        app.put("tenantid", RequestContext.get().getTenantId());
        app.put("accountId", dataCenter.getString("datasource"));
        // The app token is needed by the login call below, so this call must succeed first.
        String appToken = data(address + "/api/getAppToken.do", app).getString("app_token");
        Map<String, Object> login = new HashMap<>(8);
        login.put("user", phoneNumber);
        login.put("password", password);
        login.put("apptoken", appToken);
        login.put("tenantid", RequestContext.get().getTenantId());
        login.put("accountId", dataCenter.getString("datasource"));
        login.put("usertype", "Mobile");
        // The tenant and data-center id are sent again here, along with a fixed user type.
        return data(address + "/api/login.do", login).getString("access_token");
    }

    /**
     * Posts the body as JSON with no extra headers and the timeout values shown. It returns the
     * response's "data" object.
     */
    private static JSONObject data(String url, Map<String, Object> body) {
        try {
            JSONObject res = JSON.parseObject(HttpClientUtils.postjson(url, new HashMap<>(0), JSON.toJSONString(body), 3000, 60000));
            // A reply that is null or has no "data" object raises KDBizException. The message is
            // the URL plus the reply's "message", or empty text when there was no reply.
            if (res == null || res.getJSONObject("data") == null) {
                throw new KDBizException(String.format("%s: %s", url, res == null ? "" : res.getString("message")));
            }
            return res.getJSONObject("data");
        } catch (java.io.IOException e) {
            throw new KDBizException(String.format("%s: %s", url, e.getMessage()));
        }
    }
}
