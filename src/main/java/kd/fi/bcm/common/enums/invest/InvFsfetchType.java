/*
 * Holds the upper-case codes that select which organization an investment formula reads report
 * data from.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 投资公式取报表数时的组织：直接上级 / 投资与被投资单位的共同父级
 */
public enum InvFsfetchType {
    DIRECT_SUPER("DIRECTSUPER"),
    COMMON_PARENT("COMMONPARENT");

    private final String code;

    InvFsfetchType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
