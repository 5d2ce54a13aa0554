/*
 * Maps the two insert positions to boxed Integer codes, returned by getVal.
 */
package kd.fi.bcm.common.enums;

/**
 * 浮动行录入新成员时的加入位置：加为下级（val 1）或同级（val 0）
 */
public enum MembAddPositionEnum {

    Brother(0),
    Child(1);

    private final Integer val;

    MembAddPositionEnum(Integer val) {
        this.val = val;
    }

    public Integer getVal() {
        return val;
    }
}
