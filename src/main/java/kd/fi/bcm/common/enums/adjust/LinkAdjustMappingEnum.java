/*
 * Holds the string codes stored as the business type of a link mapping, telling whether an entry
 * came from a check record or from internal trade extension data.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 分录与来源业务的关联类型(bcm_linkadjust_mapping.biztype)
 */
public enum LinkAdjustMappingEnum {
    /** 对账记录生成的抵销分录 */
    CHECK_RECORD("1"),
    /** 内部交易拓展数据生成的抵销分录 */
    INTER_TRADE_EXTDATA("2");

    private final String bizType;

    LinkAdjustMappingEnum(String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }
}
