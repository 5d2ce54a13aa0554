package kd.fi.bcm.common.enums;

/**
 * 组织业务变动类型（组织的业务状态变更记录）
 */
public enum OrgBizChangeTypeEnum {

    initNewlyAdded("1"),
    sameControlNewlyAdded("2"),
    disable("9"),
    /** 控制权不变：增持、购买、管理层变更、减持、其他变动 */
    unchangedControlIncre("11"),
    unchangedControlBuy("12"),
    unchangedControlManage("13"),
    unchangedControlDecre("14"),
    unchangedControlChange("15"),
    /** 同一控制下：母公司处置、母公司新增 */
    sameControlParentDisposal("21"),
    sameControlParentNewlyAdded("22");

    /**
     * Codes are strings, so "11" to "15" and "21", "22" match only by exact text, not by numeric
     * range.
     */
    private final String value;

    OrgBizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
