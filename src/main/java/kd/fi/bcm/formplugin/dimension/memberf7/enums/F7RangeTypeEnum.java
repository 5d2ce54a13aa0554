/*
 * Three constants naming F7 range types, with no fields or behavior.
 */
package kd.fi.bcm.formplugin.dimension.memberf7.enums;

/**
 * 成员F7可选的范围类型：默认（不含"全部"类范围）、全部范围、仅本身/本身及后代
 */
public enum F7RangeTypeEnum {
    DEFAULT,
    ALL,
    SELF
}
