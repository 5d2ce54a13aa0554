/*
 * Assigns each batch-export source page an integer code from 0 to 4, read through getIndex.
 */
package kd.fi.bcm.common.enums;

/**
 * 批量导出的来源页面(导出文件记录 bcm_exporturllist.type)
 */
public enum ExportPageSourceEnum {
    DEFAULT(0),
    WORKPAPER(1),
    RPA(2),
    ADJUST(3),
    INTR(4);

    private final int index;

    ExportPageSourceEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
