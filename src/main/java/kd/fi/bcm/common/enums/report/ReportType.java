/*
 * Maps a report type to the reporttype code, read through the public index field.
 */
package kd.fi.bcm.common.enums.report;

/**
 * 报表类型（报表记录的 reporttype）：普通报表、合并报表
 */
public enum ReportType {
    /** 普通报表 */
    NORMAL("1"),
    /** 合并报表 */
    CSTE("2");

    public final String index;

    ReportType(String index) {
        this.index = index;
    }
}
