/*
 * Gives the int codes 1 to 3 for pass, fail and forced-pass results of a check.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 勾稽检查结果
 */
public enum ChkResultTypeEnum {
    PASS(1),
    UNPASS(2),
    FORCEPASS(3);

    private final int index;

    ChkResultTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
