/*
 * Maps each way a task instance can be started to the value stored for it, read through getValue.
 */
package kd.fi.bcm.business.taskmanage.enums;

/**
 * 任务实例启动方式：手工，或按调度计划（开始时间）
 */
public enum TaskRecordStartModeEnum {
    MANUAL("1"),
    SCHEDULE_PLAN("2");

    private final String value;

    TaskRecordStartModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
