/*
 * Carries a cell's data type together with the dimension number and member number that decided it.
 * It is an immutable serializable value with final fields and getters only.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 单元格的数据类型，以及决定该类型的维度和成员（枚举类型时据此取枚举项，键为 "维度|成员"）。
 */
public class EnumAndMembModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DataTypeEnum dataTypeEnum;
    /**
     * Joined with memNum as "dimNum|memNum", it matches the keys built by
     * EnumItemServiceHelper.getAllEnumDimensionMember.
     */
    private final String dimNum;
    private final String memNum;

    public EnumAndMembModel(DataTypeEnum dataTypeEnum, String dimNum, String memNum) {
        this.dataTypeEnum = dataTypeEnum;
        this.dimNum = dimNum;
        this.memNum = memNum;
    }

    public DataTypeEnum getDataTypeEnum() {
        return dataTypeEnum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getMemNum() {
        return memNum;
    }
}
