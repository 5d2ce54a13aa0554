/*
 * Maps each consolidation stage operation to a code, a localized label bridge and a permission
 * item, and finds an operation by its code.
 */
package kd.fi.bcm.common.enums;

/**
 * 合并流程阶段操作：提交、审批、退回；item 为操作的权限项
 */
public enum StageOpTypeEnum {

    COMMIT("1", new MultiLangEnumBridge("提交", "StageOpTypeEnum_1", "fi-bcm-common"), "804f6478000000ac"),
    APPR("2", new MultiLangEnumBridge("审批", "StageOpTypeEnum_2", "fi-bcm-common"), "804f6478000000ad"),
    BACK("3", new MultiLangEnumBridge("退回", "StageOpTypeEnum_3", "fi-bcm-common"), "4730fc9f000000ae");

    private final String code;
    private final MultiLangEnumBridge bridge;
    private final String item;

    StageOpTypeEnum(String code, MultiLangEnumBridge bridge, String item) {
        this.code = code;
        this.bridge = bridge;
        this.item = item;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return bridge.loadKDString();
    }

    public MultiLangEnumBridge getBridge() {
        // Returns the constant's own bridge field, so all callers share one instance per
        // operation.
        return bridge;
    }

    public String getItem() {
        return item;
    }

    /**
     * 未知编码返回null
     */
    public static StageOpTypeEnum getEnumByCode(String code) {
        for (StageOpTypeEnum value : values()) {
            // Requires an exact string match on "1", "2" or "3"; a null code never matches.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
