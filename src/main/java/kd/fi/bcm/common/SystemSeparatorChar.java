/*
 * Separator constants; toString returns the raw character, so S_SPLIT can be concatenated straight
 * into keys as "|".
 */
package kd.fi.bcm.common;

/**
 * 系统内拼接键值用的分隔符
 */
public enum SystemSeparatorChar {
    S_SPLIT("|");

    private final String value;

    SystemSeparatorChar(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
