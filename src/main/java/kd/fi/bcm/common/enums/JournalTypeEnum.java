/*
 * Pairs each entry-origin or entry-type key with a Chinese label and looks up a constant by its
 * key.
 */
package kd.fi.bcm.common.enums;

/**
 * 分录来源(bcm_rptadjust.journaltype)
 */
public enum JournalTypeEnum {
    /** 手工 */
    MANUAL("1", "手工"),
    /** 自动 */
    AUTO("2", "自动"),
    /** 导入 */
    IMPORT("3", "导入"),
    /** 常规(分录类型，调整分录列表的常规、延续互转) */
    NORMAL("1", "常规"),
    /** 按期延续 */
    PERIOD("4", "按期延续"),
    /** 按年延续 */
    YEAR("5", "按年延续");

    private final String key;
    private final String value;

    JournalTypeEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** 没有该键时为 null */
    public static JournalTypeEnum getEumByKey(String key) {
        // The search follows declaration order and keys repeat: "1" belongs to both MANUAL and
        // NORMAL, so getEumByKey("1") always returns MANUAL and NORMAL is never found by key; a
        // null key gives null.
        for (JournalTypeEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
