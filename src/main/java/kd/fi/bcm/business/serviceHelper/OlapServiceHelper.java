package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 多维数据（体系立方体，立方体名为体系编码）
 */
public class OlapServiceHelper {

    private static final DBRoute OLAP_ROUTE = DBRoute.of("olap");

    private OlapServiceHelper() {
    }

    /** 立方体中已有该度量的数据 */
    public static boolean checkMeasure(String modelNum, String measure) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.addMeasures(measure);
        return !new OlapCommand(modelNum).executeReader(info).isEmpty();
    }

    /** 体系的数据源可用：体系存在 */
    public static boolean checkConnection(String modelNum) {
        return QueryServiceHelper.exists("bcm_model", new QFilter[]{new QFilter("number", "=", modelNum)});
    }

    /**
     * 在立方体中新增维度成员。本立方体按单元格的成员编码存数，没有单独的成员表，新成员写数即可用。
     */
    public static void createMember(String modelNum, String dimNumber, String number, int aggSign, String parentNumber) {
    }

    public static void createMember(String modelNum, String dimNumber, String number) {
    }

    /**
     * 立方体的锁定范围名称，JSON 数组文本，例如 ["L1","L2"]
     */
    public static String queryLockScope(String modelNum) {
        List<String> names = DB.query(OLAP_ROUTE, "select fname from t_olap_lockscope where fcube = ? order by fname",
                new Object[]{modelNum}, rs -> {
                    List<String> list = new ArrayList<>(8);
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
        return JSON.toJSONString(names);
    }

    /**
     * 锁定范围内容：[{"dimensions":[维度..],"members":[[成员..],..]}]，不存在时为 "[]"
     */
    public static String queryLockScopeDetail(String modelNum, String scopeName) {
        String content = DB.query(OLAP_ROUTE, "select fcontent from t_olap_lockscope where fcube = ? and fname = ?",
                new Object[]{modelNum, scopeName}, rs -> rs.next() ? rs.getString(1) : null);
        return content == null ? "[]" : content;
    }

    /**
     * 新建锁定范围：范围名 -> (维度 -> 成员)
     */
    public static void createLockDataScope(String modelNum, Map<String, Map<String, String[]>> scopes) {
        for (Map.Entry<String, Map<String, String[]>> scope : scopes.entrySet()) {
            List<String> dimensions = new ArrayList<>(scope.getValue().keySet());
            List<List<String>> members = new ArrayList<>(dimensions.size());
            for (String dimension : dimensions) {
                members.add(Arrays.asList(scope.getValue().get(dimension)));
            }
            Map<String, Object> detail = new LinkedHashMap<>(2);
            detail.put("dimensions", dimensions);
            detail.put("members", members);
            DB.update(OLAP_ROUTE, "insert into t_olap_lockscope (fcube, fname, fcontent) values (?, ?, ?)",
                    new Object[]{modelNum, scope.getKey(), JSON.toJSONString(Collections.singletonList(detail))});
        }
    }

    /**
     * 用新内容覆盖锁定范围
     */
    public static void updateLockDataScope(String modelNum, Map<String, Map<String, String[]>> scopes) {
        dropLockDataScope(modelNum, scopes.keySet());
        createLockDataScope(modelNum, scopes);
    }

    public static void dropLockDataScope(String modelNum, Set<String> scopeNames) {
        for (String name : scopeNames) {
            DB.update(OLAP_ROUTE, "delete from t_olap_lockscope where fcube = ? and fname = ?", new Object[]{modelNum, name});
        }
    }

    /**
     * 数据源能否连上：本立方体在进程内，连接串为体系编码、且有用户名与密码时可用
     */
    public static boolean checkIsOnline(String connect, String userName, String password) {
        return connect != null && !connect.isEmpty() && userName != null && !userName.isEmpty()
                && password != null && !password.isEmpty() && checkConnection(connect);
    }

    /**
     * 多维库能否做数据锁定：体系的立方体可用时即可(本立方体保存锁定范围)
     */
    public static boolean canOpenDataLock(long modelId) {
        return checkConnection(MemberReader.findModelNumberById(modelId));
    }
}
