/*
 * Queries what the current user, taken from the request context, may grant in a model. These are
 * the auth classes recorded for the user in bcm_auth_info, and the dimension members for which the
 * user holds read-write permission in bcm_memberperm. Member ids come back as strings, so callers
 * convert a long id with String.valueOf before testing membership. memberCanShow walks a
 * parent-to-children map depth first, so a parent stays visible if any descendant is grantable.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;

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
        // Only rows of user type bos_user count; with no matching rows the set is empty, never
        // null.
        QFilter filter = new QFilter("model", "=", modelId).and("users", "=", RequestContext.get().getCurrUserId())
                .and("usertype", "=", "bos_user");
        for (DynamicObject row : QueryServiceHelper.query("bcm_auth_info", "authclass", filter.toArray())) {
            ids.add(row.getLong("authclass"));
        }
        return ids;
    }

    /**
     * 当前用户在维度上可分配(有读写权限)的成员 id；isCustomProp 时为自定义属性值 id
     */
    public static Set<String> getGrantPerm(long modelId, long dimId, boolean isCustomProp) {
        Set<String> ids = new HashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimId)
                .and("user", "=", RequestContext.get().getCurrUserId()).and("perm", "=", PermEnum.READWRITE.getValue());
        for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm", "member", filter.toArray())) {
            ids.add(row.getString("member"));
        }
        return ids;
    }

    /**
     * 成员可显示：本身可分配，或其下级(relationMap 上级 id -> 下级 id)中有可分配的成员
     */
    public static boolean memberCanShow(long modelId, String entityName, Set<String> grantPerm, long memberId, Map<Long, List<Long>> relationMap) {
        if (grantPerm.contains(String.valueOf(memberId))) {
            return true;
        }
        // A member with no entry in relationMap has no children and ends that branch. Example:
        // grantPerm {"30"}, map 10 -> [20], 20 -> [30]; 10 is not granted, the recursion reaches
        // 30 and returns true. No visited set is kept, so the map must be acyclic.
        for (Long child : relationMap.getOrDefault(memberId, Collections.emptyList())) {
            if (memberCanShow(modelId, entityName, grantPerm, child, relationMap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当前用户能否分配该成员(按范围 range 取成员)；isCustomProp 时成员为自定义属性值
     */
    public static boolean hasGrantPerm(long modelId, long dimId, long memberId, RangeEnum range, boolean isCustomProp) {
        // Each call runs the bcm_memberperm query again; when checking many members, fetch the set
        // once with getGrantPerm.
        return getGrantPerm(modelId, dimId, isCustomProp).contains(String.valueOf(memberId));
    }
}
