/*
 * Maps the three extension-dimension group kinds to the string codes "1" to "3", read through
 * getIndex.
 */
package kd.fi.bcm.common.enums;

/**
 * 扩展维度组（拓展模型分组）类型：普通、往来交易、权益（投资）
 */
public enum ExtendDimGroupType {

    COMMON("1"),
    TRANSACTION("2"),
    EQUITY("3");

    private final String index;

    ExtendDimGroupType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
