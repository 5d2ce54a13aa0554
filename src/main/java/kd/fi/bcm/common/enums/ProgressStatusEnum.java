/*
 * Maps progress states to string codes, each with a localized label.
 */
package kd.fi.bcm.common.enums;

/**
 * 智能合并进度状态
 */
public enum ProgressStatusEnum {

    /**
     * Each constant keeps one bridge for its lifetime. getText loads the string again on every
     * call, so the label follows the current language.
     */
    PROCESSING("1", new MultiLangEnumBridge("执行中", "ProgressStatusEnum_1", "fi-bcm-common")),
    SUCCESS("2", new MultiLangEnumBridge("完成", "ProgressStatusEnum_2", "fi-bcm-common")),
    FAIL("3", new MultiLangEnumBridge("合并失败", "ProgressStatusEnum_3", "fi-bcm-common")),
    TERMING("4", new MultiLangEnumBridge("终止中", "ProgressStatusEnum_4", "fi-bcm-common")),
    TERMINATION("5", new MultiLangEnumBridge("已终止", "ProgressStatusEnum_5", "fi-bcm-common"));

    private final String code;
    private final MultiLangEnumBridge text;

    ProgressStatusEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text.loadKDString();
    }
}
