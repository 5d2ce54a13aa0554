/*
 * Queries a remote environment over HTTP for its data centers, as id/name pairs.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.BCMStringUtil;

/**
 * 体系迁移：对方环境的信息
 */
public class ModelTransferHelper {

    private ModelTransferHelper() {
    }

    /**
     * 对方环境地址下的数据中心（id, 名称）
     */
    public static List<Pair<String, String>> listSiteAccounts(String siteUrl) throws java.io.IOException {
        // The site URL passes through BCMStringUtil.deleteEndsStr before the fixed path
        // /auth/getAllDatacenters.do is appended.
        String response = HttpClientUtils.get(BCMStringUtil.deleteEndsStr(siteUrl) + "/auth/getAllDatacenters.do", null, null);
        List<Pair<String, String>> accounts = new ArrayList<>();
        JSONArray array = JSON.parseArray(response);
        // A null parse result skips the loop and returns an empty list.
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject account = array.getJSONObject(i);
            // Each array element becomes (accountId, accountName); a missing key gives null in
            // that position.
            accounts.add(Pair.onePair(account.getString("accountId"), account.getString("accountName")));
        }
        return accounts;
    }
}
