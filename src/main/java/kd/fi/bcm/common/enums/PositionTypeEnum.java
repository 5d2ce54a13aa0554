/*
 * Has no stored codes; callers compare the constants directly.
 */
package kd.fi.bcm.common.enums;

/**
 * 单元格在多维查询表格中的位置：行维度区、列维度区、数据交叉区
 */
public enum PositionTypeEnum {
    ONROW,
    ONCOL,
    ONCROSS
}
