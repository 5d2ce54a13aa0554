/*
 * Pairs each user task status with its stored code and a localized name, and resolves a stored
 * code back to its constant.
 */
package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 用户任务（bcm_usertask）及其活动（bcm_usertaskinfo）的状态；code 为保存的状态值
 */
public enum TaskStatusEnum {
    READY("0", "未开始"),
    RUNNING("1", "进行中"),
    FINISH("2", "已完成");

    private final String code;
    private final String name;

    TaskStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "TaskStatusEnum_" + code, "fi-bcm-business");
    }

    /** 按状态值查找，空值或未知值为 null */
    public static TaskStatusEnum getByCode(String code) {
        for (TaskStatusEnum e : values()) {
            // Unlike the other lookups this returns null rather than a default, so callers must
            // handle an unknown code; for example, "3" gives null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
