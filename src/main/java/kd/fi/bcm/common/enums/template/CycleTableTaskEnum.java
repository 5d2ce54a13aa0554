/*
 * Maps the task scope of a table set (belongtask) to its stored code: "0" for all tasks, "1" for
 * rejected tasks only.
 */
package kd.fi.bcm.common.enums.template;

/**
 * 套表所属任务（belongtask）：全部任务或仅退回任务
 */
public enum CycleTableTaskEnum {

    ALL("0"),
    ONLYREJECT("1");

    private final String code;

    CycleTableTaskEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
