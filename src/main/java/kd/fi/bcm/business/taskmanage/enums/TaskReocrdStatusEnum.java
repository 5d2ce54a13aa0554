/*
 * Maps each task instance status to the value saved in the record's status field, as
 * modifyTaskRecordStatus writes it.
 */
package kd.fi.bcm.business.taskmanage.enums;

/**
 * 任务实例状态
 */
public enum TaskReocrdStatusEnum {
    NOTSTART("0"),
    RUNNING("1"),
    SUSPEND("2"),
    COMPLETE("3");

    private final String value;

    TaskReocrdStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
