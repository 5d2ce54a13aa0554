/*
 * Exposes the member type codes as ints through getIndex; the codes follow declaration order,
 * starting at 0.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * 成员类型(成员的 issysmember)：0 自定义成员，1 预置成员，2 引入成员(从基础资料引入)
 */
public enum DimMemTypeEnum {
    CUSTOMMEM(0),
    SYSMEM(1),
    IMPORTMEM(2);

    private final int index;

    DimMemTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
