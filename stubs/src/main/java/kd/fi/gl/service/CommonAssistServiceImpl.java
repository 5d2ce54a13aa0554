// Stand-in for the general-ledger application's CommonAssistService (kd.fi.gl.service), called as a micro service: its common dimensions, from the demo rows of gl_commonassist.
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonAssistServiceImpl {

    /** The common dimensions: number, name, the account table they belong to and their key. */
    public List<Map<String, Object>> getCommonAssist() {
        List<Map<String, Object>> assists = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_commonassist", "number,name,accounttablenumber,accounttablename,assistkey", null, "number")) {
            Map<String, Object> assist = new LinkedHashMap<>();
            assist.put("commonAssistNumber", row.getString("number"));
            assist.put("commonAssistName", row.getString("name"));
            assist.put("accountTableNumber", row.getString("accounttablenumber"));
            assist.put("accountTableName", row.getString("accounttablename"));
            assist.put("commonAssistKey", row.getString("assistkey"));
            assists.add(assist);
        }
        return assists;
    }
}
