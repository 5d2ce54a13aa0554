/*
 * Holds a single code, "1", read from the public index field.
 */
package kd.fi.bcm.common.enums;

/**
 * 财年起始月所在的年份：PRE 为财年从上一自然年开始（财年起始月的下拉值）
 */
public enum FyEnum {

    PRE("1");

    public final String index;

    FyEnum(String index) {
        this.index = index;
    }
}
