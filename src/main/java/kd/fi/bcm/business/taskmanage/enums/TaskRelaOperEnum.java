/*
 * Lists the related operations with their stored codes and localized names, and resolves a stored
 * code back to its constant.
 */
package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 活动的相关操作：完成该操作即完成活动
 */
public enum TaskRelaOperEnum {
    NULL("0", "无"),
    REPORT_COMMIT("1", "报表上报"),
    REPORT_COMPLETE("2", "报表编制完成"),
    MERGE("3", "合并计算");

    private final String code;
    private final String name;

    TaskRelaOperEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The resource key is TaskRelaOperEnum_ plus the code, for example TaskRelaOperEnum_3 for
        // MERGE.
        return ResManager.loadKDString(name, "TaskRelaOperEnum_" + code, "fi-bcm-business");
    }

    /** 按编码查找，找不到时为无 */
    public static TaskRelaOperEnum getByCode(String code) {
        for (TaskRelaOperEnum e : values()) {
            // equals is called on the constant's code, so a null code does not throw; it falls
            // through to NULL.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return NULL;
    }
}
