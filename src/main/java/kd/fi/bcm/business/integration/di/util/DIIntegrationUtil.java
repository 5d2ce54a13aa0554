/*
 * Works out which integration schemes of a model the current or given user may not write, using
 * the bcm_isscheme permission-class map, and checks whether a scheme has special mappings. Each
 * permission lookup fetches the map keyed by permission-type index and copies the list for the
 * requested type into a new ArrayList, which callers then extend or trim.
 */
package kd.fi.bcm.business.integration.di.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.Permission;

/**
 * 集成方案（bcm_isscheme）的权限
 */
public class DIIntegrationUtil {

    private DIIntegrationUtil() {
    }

    public static List<Long> getCurrentUserNoPermDIScheme(long modelId) {
        return getCurrentUserNoPermDIScheme(modelId, RequestContext.get().getCurrUserId());
    }

    /**
     * 用户没有权限的方案：权限类中该用户为"无权限"的集成方案id
     */
    public static List<Long> getCurrentUserNoPermDIScheme(long modelId, Long userId) {
        // The no-permission ids are intersected with the ids of schemes now in the model, which
        // drops ids not found there.
        List<Long> noPerm = new ArrayList<>(PermClassEntityHelper.getPermissionMap("bcm_isscheme", String.valueOf(modelId),
                String.valueOf(userId)).get(Permission.DataTypeEnum.NO.getIndex()));
        List<Long> modelSchemes = new ArrayList<>();
        for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            modelSchemes.add(scheme.getLong("id"));
        }
        noPerm.retainAll(modelSchemes);
        return noPerm;
    }

    /**
     * 当前用户只读的方案
     */
    public static List<Long> getCurrentUserReadPermScheme(Long modelId) {
        return getPermScheme(modelId, Permission.DataTypeEnum.READ.getIndex());
    }

    /**
     * 当前用户只读、无权限的方案与体系下已禁用的方案（选择方案时都排除）
     */
    public static List<Long> getCurrentUserReadAndNoPermAndDisableScheme(Long modelId) {
        // Schemes with status 0 are added as well. An id can appear more than once, for example
        // when it is both read-only and has status 0.
        List<Long> ids = getPermScheme(modelId, Permission.DataTypeEnum.READ.getIndex());
        ids.addAll(getPermScheme(modelId, Permission.DataTypeEnum.NO.getIndex()));
        for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("status", "=", "0")})) {
            ids.add(scheme.getLong("id"));
        }
        return ids;
    }

    /**
     * 当前用户对方案有写权限：方案不在只读、无权限之列
     */
    public static Boolean isWriteSchemePerm(Long schemeId, Long modelId) {
        // Write permission means the scheme is in neither the read-only list nor the no-permission
        // list.
        List<Long> ids = getPermScheme(modelId, Permission.DataTypeEnum.READ.getIndex());
        ids.addAll(getPermScheme(modelId, Permission.DataTypeEnum.NO.getIndex()));
        return !ids.contains(schemeId);
    }

    /**
     * 方案是否有特殊映射（映射类型 3）
     */
    public static boolean getSpecialMappingStatus(long schemeId) {
        // True when any dimension mapping of the scheme has mappedtype 3.
        return QueryServiceHelper.exists("bcm_isdimmap", new QFilter[]{new QFilter("scheme", "=", schemeId),
                new QFilter("mappedtype", "=", "3")});
    }

    private static List<Long> getPermScheme(Long modelId, String permType) {
        // A null model id is looked up as model 0.
        long model = modelId == null ? 0L : modelId;
        return new ArrayList<>(PermClassEntityHelper.getPermissionMap("bcm_isscheme", String.valueOf(model),
                String.valueOf(RequestContext.get().getCurrUserId())).get(permType));
    }
}
