/*
 * Returns the English month name for a 1-based month number.
 */
package kd.fi.bcm.common.enums;

/**
 * 月份的英文名称
 */
public enum PeriodLangENEnum {

    JANUARY("January"), FEBRUARY("February"), MARCH("March"), APRIL("April"), MAY("May"), JUNE("June"),
    JULY("July"), AUGUST("August"), SEPTEMBER("September"), OCTOBER("October"), NOVEMBER("November"), DECEMBER("December");

    private final String name;

    PeriodLangENEnum(String name) {
        this.name = name;
    }

    /** 第 index 月（1 到 12）的名称 */
    public static String getMouthByIndex(int index) {
        // Index 3 reads values()[2], which is MARCH, giving "March"; 0 or 13 throws
        // ArrayIndexOutOfBoundsException.
        return values()[index - 1].name;
    }
}
