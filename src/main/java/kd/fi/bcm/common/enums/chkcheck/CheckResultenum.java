/*
 * Numbers the outcomes of a check run from 1 to 4, for callers that store or compare them as ints.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 勾稽检查结果
 */
public enum CheckResultenum {

    SUCCESS(1),
    FAIL(2),
    NOFORMULA(3),
    COMPLETE(4);

    private final int index;

    CheckResultenum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
