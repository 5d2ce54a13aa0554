/*
 * Holds each preset catalog's number, long number and template type; for all three catalogs, the
 * number and long number are the same text.
 */
package kd.fi.bcm.common.enums;

/**
 * 底稿模板的预置目录：编码、长编码与模板类型
 */
public enum TemplateCatalogEnum {

    INVELIM("INVELIM", "INVELIM", "1"),
    PRTADJUST("PRTADJUST", "PRTADJUST", "2"),
    INNERTRADE("INNERTRADE", "INNERTRADE", "3");

    private final String number;
    private final String longnumber;
    /**
     * INVELIM's type "1" is the value PaperTemplateMemberRangeEnum compares against to pick
     * investment-elimination ranges.
     */
    private final String templatetype;

    TemplateCatalogEnum(String number, String longnumber, String templatetype) {
        this.number = number;
        this.longnumber = longnumber;
        this.templatetype = templatetype;
    }

    public String getNumber() {
        return number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getTemplatetype() {
        return templatetype;
    }
}
