/*
 * Reads the current user's permission map for an entity within a model and unions the ids granted
 * under each requested permission type.
 */
package kd.fi.bcm.business.taskmanage.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * 任务的权限类：当前用户对实体数据的权限
 */
public class TaskPermHelper {

    /** 体系中当前用户权限为 types 之一的 entityName 数据 id */
    public static Set<Long> getPerm(long modelId, String entityName, DataTypeEnum[] types) {
        Set<Long> ids = new HashSet<>(16);
        com.google.common.collect.ArrayListMultimap<String, Long> perms = PermClassEntityHelper.getPermissionMap(entityName,
                String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()));
        for (DataTypeEnum type : types) {
            // The map is keyed by each type's index, and a Guava Multimap get returns an empty
            // collection for a missing key. Absent types therefore add nothing, and ids granted
            // under several types appear once in the set.
            ids.addAll(perms.get(type.getIndex()));
        }
        return ids;
    }
}
