/*
 * Maps each quick-query type key to the name, resource id and operation key of an operation-log
 * entry, and builds that log name when looked up.
 */
package kd.fi.bcm.common.enums;

import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;

/**
 * 快速查询（即席分析）类型对应的操作日志名称，类型与 QuickAnalysticFactory 的键一致
 */
public enum QuickQueryMultilangOpEnum {

    ORG("ORG", "多组织本年本期数", "QuickQueryMultilangOpEnum_0", "quickQueryOrg"),
    ORG_PERIOD("ORG_PERIOD", "多组织多期间数", "QuickQueryMultilangOpEnum_1", "quickQueryOrgPeriod"),
    ORG_YEAR("ORG_YEAR", "多组织多年度数", "QuickQueryMultilangOpEnum_2", "quickQueryOrgYear"),
    ORG_YEAR_PERIOD("ORG_YEAR_PERIOD", "多组织多年多期数", "QuickQueryMultilangOpEnum_3", "quickQueryOrgYearPeriod"),
    PERIOD("Period", "本组织多期间数", "QuickQueryMultilangOpEnum_4", "quickQueryPeriod"),
    YEAR("Year", "本组织多年度数", "QuickQueryMultilangOpEnum_5", "quickQueryYear"),
    YEAR_PERIOD("YEAR_PERIOD", "本组织多年多期数", "QuickQueryMultilangOpEnum_6", "quickQueryYearPeriod"),
    LINK_TRACE("LINK_TRACE_TYPE", "底稿式追溯-即席分析", "QuickQueryMultilangOpEnum_7", "quickQueryLinkTrace"),
    CURRENT("CURRENT", "本组织本年本期数", "QuickQueryMultilangOpEnum_8", "quickQueryCurrent");

    private final String type;
    private final String name;
    private final String resId;
    private final String opKey;

    QuickQueryMultilangOpEnum(String type, String name, String resId, String opKey) {
        this.type = type;
        this.name = name;
        this.resId = resId;
        this.opKey = opKey;
    }

    /**
     * 非快速查询打开（type 为空或未知）时返回 null，不记日志
     */
    public static OpNameMultiLangEnumBridge getOpName(String type) {
        // Matching is exact and case-sensitive, and the keys mix cases: "Period" and "Year" match
        // but "PERIOD" does not. LINK_TRACE answers to "LINK_TRACE_TYPE", not to its constant
        // name, and a null type matches nothing.
        for (QuickQueryMultilangOpEnum value : values()) {
            if (value.type.equals(type)) {
                // A new bridge is built on each call, with the system type fixed to
                // "fi-bcm-common".
                return new OpNameMultiLangEnumBridge(value.name, value.resId, "fi-bcm-common", value.opKey);
            }
        }
        return null;
    }
}
