/*
 * Lists the formula fetch record states, each keyed by a single status character. It gives
 * localized names and a lookup from a stored string.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 公式取数记录状态，index 为状态字符（'1' 至 '5'）
 */
public enum DataCollectRecordEnum {

    TOEXCUTE('1', "待执行"),
    EXCUTING('2', "执行中"),
    EXECUTED('3', "已执行"),
    BREAK('4', "已中断"),
    READY('5', "排队中");

    public final char index;
    private final String value;

    DataCollectRecordEnum(char index, String value) {
        this.index = index;
        this.value = value;
    }

    public String getValue() {
        // Keys follow the ordinal, so READY uses "DataCollectRecordEnum_4", and reordering the
        // constants changes the keys.
        return ResManager.loadKDString(value, "DataCollectRecordEnum_" + ordinal(), "fi-bcm-common");
    }

    /** 按状态字符查找，未知状态为 null */
    public static DataCollectRecordEnum getEnumByIndex(String index) {
        // Only one-character strings can match: "3" gives EXECUTED, while "35", "" or null give
        // null.
        if (index == null || index.length() != 1) {
            return null;
        }
        for (DataCollectRecordEnum e : values()) {
            if (e.index == index.charAt(0)) {
                return e;
            }
        }
        return null;
    }
}
