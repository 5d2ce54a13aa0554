/*
 * Pairs yes and no with their codes and resolves a code back to a constant.
 */
package kd.fi.bcm.common.enums;

/**
 * 是否("1"/"0")
 */
public enum YesOrNoEnum {
    YES("1", "是"),
    NO("0", "否");

    private final String index;
    private final String name;

    YesOrNoEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        // Returns the stored Chinese word as is, without loading it through ResManager as several
        // other enums here do.
        return name;
    }

    /** 没有该值时为 null */
    public static YesOrNoEnum getEnumByIndex(String index) {
        for (YesOrNoEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
