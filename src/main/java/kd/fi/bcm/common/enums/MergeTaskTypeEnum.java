/*
 * Holds a single task-type code, "1", returned by getCode.
 */
package kd.fi.bcm.common.enums;

/**
 * 合并任务类型：一键合并（智能合并）
 */
public enum MergeTaskTypeEnum {

    OneKeyMerge("1");

    private final String code;

    MergeTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
