package kd.fi.bcm.common.dynamicObjectModel;

/**
 * 分录数据读出的行形式
 */
public enum AdjustLoadTypeEnum {
    /** 按查询结果行(DataSet 行)读出 */
    DataSetRow
}
