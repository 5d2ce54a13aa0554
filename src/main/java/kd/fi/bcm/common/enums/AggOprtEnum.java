package kd.fi.bcm.common.enums;

/**
 * 成员汇总方式：sign 为成员表 aggoprt 的取值，intSign 为多维库的汇总符号
 */
public enum AggOprtEnum {

    ADD("1", 1),
    SKIP("0", 0);

    public final String sign;
    /** The stored aggoprt value as member nodes report it (IDNumberTreeNode.getAggOprt()); equals sign. */
    public final String name;
    private final int intSign;

    AggOprtEnum(String sign, int intSign) {
        this.sign = sign;
        // The field name holds "1" or "0". The constant name ADD or SKIP comes from name().
        this.name = sign;
        this.intSign = intSign;
    }

    public int getIntSign() {
        return intSign;
    }
}
