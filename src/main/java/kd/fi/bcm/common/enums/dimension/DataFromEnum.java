/*
 * Stores the data source of a member as a single char, with a blank space standing for NULL.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * 成员数据来源，value 为 datafrom 字段的取值；NULL 表示未指定来源
 */
public enum DataFromEnum {

    NULL(' '),
    INPUT('1'),
    IMPORT('2');

    private final char value;

    DataFromEnum(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }
}
