/*
 * Names the three measure columns of the multidimensional table in upper case, returned by
 * getField.
 */
package kd.fi.bcm.common.enums;

/**
 * 多维数据表的度量字段：金额、数据来源、数据锁定
 */
public enum FacTabFieldDefEnum {

    FIELD_MONEY("FMONEY"),
    FIELD_SOURCE("FSOURCE"),
    FIELD_LOCK("FLOCK");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
