/*
 * Maps entry balance directions to their stored integer index, with a lookup from an index back to
 * its constant.
 */
package kd.fi.bcm.common.enums;

/**
 * 分录的余额方向(bcm_rptadjust.balancetype)
 */
public enum BalanceTypeEnum {
    /** 借贷平衡 */
    BALANCE(0, "平衡"),
    /** 借方大于贷方 */
    DEBIT(1, "借方"),
    /** 贷方大于借方 */
    CREDIT(2, "贷方");

    private final int index;
    private final String name;

    BalanceTypeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        // The name is returned as written, not localized.
        return name;
    }

    /** 没有该值时为 null */
    public static BalanceTypeEnum getEnumByIndex(int index) {
        for (BalanceTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        // E.g. index 3 or -1 matches nothing and gives null, so callers must handle that case.
        return null;
    }
}
