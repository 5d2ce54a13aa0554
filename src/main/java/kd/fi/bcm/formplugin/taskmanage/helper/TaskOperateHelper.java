/*
 * Reads the organization member id from a user task row, whatever shape the row arrives in.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用户任务的操作共用
 */
public class TaskOperateHelper {

    private TaskOperateHelper() {
    }

    /** 用户任务行（bcm_usertask）的组织成员 id：列表行取 member_id 列，单据取 member */
    public static Long getEntityMemberId(DynamicObject usertask) {
        // Checking the row type's properties lets one method serve both query rows with a
        // flattened member_id column and objects that carry a member field.
        if (usertask.getDynamicObjectType().getProperties().containsKey("member_id")) {
            return usertask.getLong("member_id");
        }
        return usertask.getLong("member");
    }
}
