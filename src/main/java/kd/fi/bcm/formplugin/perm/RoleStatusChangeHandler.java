/*
 * Writes one operation log for each role after roles are enabled or disabled. logHandler picks the
 * operation name and description template from the enable flag and loads the number and name of
 * the given role ids. It builds one log entry per role found, tags each with the caller's
 * application id, and sends them in one batch.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;

/**
 * 角色启用/禁用后记录角色状态变更日志(每个角色一条)
 */
public class RoleStatusChangeHandler {

    private static final String ROLE_ENTITY = "bcm_perm_role";

    private RoleStatusChangeHandler() {
    }

    public static void logHandler(Set<Object> roleIds, Boolean enable, String appId) {
        // Null or empty ids return at once, so no query and no log call are made.
        if (roleIds == null || roleIds.isEmpty()) {
            return;
        }
        // enable is a Boolean that is unboxed here, so it must not be null or a
        // NullPointerException is thrown.
        String opName = enable ? ResManager.loadKDString("角色启用", "RoleStatusChangeHandler_0", "fi-bcm-formplugin")
                : ResManager.loadKDString("角色禁用", "RoleStatusChangeHandler_1", "fi-bcm-formplugin");
        String descFormat = enable ? ResManager.loadKDString("角色“%s”状态变为启用。", "RoleStatusChangeHandler_2", "fi-bcm-formplugin")
                : ResManager.loadKDString("角色“%s”状态变为禁用。", "RoleStatusChangeHandler_3", "fi-bcm-formplugin");
        List<AppLogInfo> logs = new ArrayList<>(roleIds.size());
        // Only roles found in bcm_role produce an entry, so the list can be shorter than roleIds.
        // The description shows the number and name separated by one space, e.g. "R01 Auditor".
        for (DynamicObject role : QueryServiceHelper.query(ROLE_ENTITY, "id,number,name", new QFilter("id", "in", new ArrayList<>(roleIds)).toArray())) {
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, String.format(descFormat, role.getString("number") + " " + role.getString("name")), null, ROLE_ENTITY);
            logInfo.setBizAppID(appId);
            logs.add(logInfo);
        }
        // When no role was found, the batch call is skipped.
        if (!logs.isEmpty()) {
            ServiceFactory.getService(ILogService.class).addBatchLog(logs);
        }
    }
}
