/*
 * Lists the string codes for where an adjusting or elimination entry came from, and offers the
 * linkage source code as a one-element list in numeric or string form.
 */
package kd.fi.bcm.common.enums;

import java.util.Collections;
import java.util.List;

/**
 * 调整抵销分录的来源(entrysource)
 */
public enum EntrySourceEnum {
    HANDINPUT("1"),
    /** 对账差异处理确认时生成 */
    CHECKAUTOCREATE("2"),
    /** 对账生成的分录再按关联抵销生成 */
    CHECKLINKAGECREATE("3");

    private final String value;

    EntrySourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 联动生成的来源值(数字) */
    public static List<Integer> getLinkList() {
        // Integer.valueOf parses "3" into 3; the singleton list is immutable, so callers cannot
        // add to it.
        return Collections.singletonList(Integer.valueOf(CHECKLINKAGECREATE.value));
    }

    /** 联动生成的来源值 */
    public static List<String> getLinkListToString() {
        return Collections.singletonList(CHECKLINKAGECREATE.value);
    }
}
