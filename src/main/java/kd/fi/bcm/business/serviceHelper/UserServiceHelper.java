/*
 * Looks up a user's name in bos_user by id and falls back to the id text itself when no row
 * matches.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户（bos_user）信息
 */
public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** 用户名称；用户不存在时返回 id 本身 */
    public static String getUsernameByUserid(String userId) {
        // The id is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException
        // before any query runs.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(userId))});
        return user == null ? userId : user.getString("name");
    }
}
