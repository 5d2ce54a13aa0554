package kd.fi.bcm.formplugin.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分配权：开启分配权限后，非管理员只能分配自己具备的权限
 */
public class GrantPermUtil {

    private GrantPermUtil() {
    }

    /**
     * 当前用户在体系下被授予的权限类id(bcm_auth_info 中本人的记录)
     */
    public static Set<Long> getPermClass(long modelId) {
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and("users", "=", RequestContext.get().getCurrUserId())
                .and("usertype", "=", "bos_user");
        for (DynamicObject row : QueryServiceHelper.query("bcm_auth_info", "authclass", filter.toArray())) {
            ids.add(row.getLong("authclass"));
        }
        return ids;
    }
}
