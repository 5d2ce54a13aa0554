package kd.fi.bcm.common.enums;

/**
 * 调整抵销分录的来源(entrysource)
 */
public enum EntrySourceEnum {
    HANDINPUT("1"),
    /** 对账差异处理确认时生成 */
    CHECKAUTOCREATE("2"),
    /** 对账生成的分录再按关联抵销生成 */
    CHECKLINKAGECREATE("3");

    private final String value;

    EntrySourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
