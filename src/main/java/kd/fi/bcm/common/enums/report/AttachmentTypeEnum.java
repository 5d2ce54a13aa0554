package kd.fi.bcm.common.enums.report;

/**
 * 报表附件类型：number 为页面字段 attachmenttype / 附件说明 attachmenttype 的取值
 */
public enum AttachmentTypeEnum {

    /** 多维单元格附件 */
    CELL("1"),
    /** 整张报表的附件 */
    REPORT("2");

    /**
     * The stored value is this number text, not the ordinal.
     */
    private final String number;

    AttachmentTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
