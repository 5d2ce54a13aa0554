/*
 * Holds a single constant, so its value carries meaning only by identity.
 */
package kd.fi.bcm.common.enums;

/**
 * 成员明细查询的类型：OTHERS 为按维度成员树本身（不做组织的特殊处理）取范围内成员
 */
public enum DetailTypeEnum {

    OTHERS
}
