/*
 * Decides which analytics schemes a user may view or edit. Both paths query the schemes and check
 * once whether the user is a model admin. For non-admins they also fetch the permission-class map
 * keyed by permission code (2 read, 3 write) to test scheme ids against.
 */
package kd.fi.bcm.business.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermRangeEnum;

/**
 * 数据查询分析方案（bcm_analyticsscheme_base）的权限：
 * 体系管理员、创建者可查看和编辑；权限范围为所有人时都可查看；按权限类时按权限类的查看(2)/编辑(3)权限
 */
public class DataQueryAnalyticsHelper {

    private static final String SCHEME_ENTITY = "bcm_analyticsscheme_base";
    private static final String PERM_READ = "2";
    private static final String PERM_WRITE = "3";

    private DataQueryAnalyticsHelper() {
    }

    public static Set<Long> getHavePermSchemeIds(long modelId, long userId) {
        DynamicObjectCollection schemes = QueryServiceHelper.query(SCHEME_ENTITY, "id,creator,permrange",
                new QFilter("model", "=", modelId).toArray());
        Set<Long> ids = new HashSet<>(16);
        boolean admin = MemberPermHelper.isModelAdmin(modelId);
        // The map is fetched only for non-admins. An admin short-circuits the condition before
        // permMap is read.
        ArrayListMultimap<String, Long> permMap = admin ? null : getPermMap(modelId, userId);
        for (DynamicObject scheme : schemes) {
            long id = scheme.getLong("id");
            // A scheme is visible when the user is admin or creator, when its range is anything
            // but permission class, or when its id is listed under read or write.
            if (admin || scheme.getLong("creator") == userId
                    || !PermRangeEnum.PERMCLASS.getValue().equals(scheme.getString("permrange"))
                    || permMap.get(PERM_READ).contains(id) || permMap.get(PERM_WRITE).contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static boolean isHavePermOfSchemeOfWrite(Long schemeId, long modelId, long userId) {
        Set<Long> ids = new HashSet<>(1);
        ids.add(schemeId);
        // A scheme that does not exist is absent from the map, so getOrDefault yields false.
        return isHavePermOfBatchSchemeOfWrite(ids, modelId, userId).getOrDefault(schemeId, false);
    }

    /**
     * 方案 id -> 是否可编辑（删除）；不存在的方案不在结果中
     */
    public static Map<Long, Boolean> isHavePermOfBatchSchemeOfWrite(Collection<Long> schemeIds, long modelId, long userId) {
        Map<Long, Boolean> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (schemeIds == null || schemeIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection schemes = QueryServiceHelper.query(SCHEME_ENTITY, "id,creator,permrange",
                new QFilter("id", "in", schemeIds).toArray());
        boolean admin = MemberPermHelper.isModelAdmin(modelId);
        List<Long> writeIds = admin ? null : getPermMap(modelId, userId).get(PERM_WRITE);
        for (DynamicObject scheme : schemes) {
            long id = scheme.getLong("id");
            // Unlike viewing, a range other than permission class gives no edit right. Such a
            // scheme is editable only by admin or creator, while a permission-class scheme also
            // allows write holders.
            boolean write = admin || scheme.getLong("creator") == userId
                    || (PermRangeEnum.PERMCLASS.getValue().equals(scheme.getString("permrange")) && writeIds.contains(id));
            result.put(id, write);
        }
        return result;
    }

    private static ArrayListMultimap<String, Long> getPermMap(long modelId, long userId) {
        return PermClassEntityHelper.getPermissionMap(SCHEME_ENTITY, String.valueOf(modelId), String.valueOf(userId));
    }
}
