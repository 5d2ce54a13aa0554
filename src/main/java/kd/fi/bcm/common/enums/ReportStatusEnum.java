/*
 * Maps report states to stored letter codes, page key suffixes and localized texts, and resolves a
 * stored code back to a state.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表状态：status 为 reportstatus 字段的取值，number 为页面状态复选框/标签的键后缀
 */
public enum ReportStatusEnum {

    UNWEAVE("A", "unweave", "未编制"),
    WEAVING("B", "weaving", "编制中"),
    COMPLETE("C", "complete", "编制完成"),
    COMMIT("D", "commit", "已提交"),
    BACK("E", "back", "已退回"),
    BACKAPPLY("F", "backapply", "退回申请中");

    private final String status;
    private final String number;
    private final String text;

    ReportStatusEnum(String status, String number, String text) {
        this.status = status;
        this.number = number;
        this.text = text;
    }

    public String status() {
        return status;
    }

    public String number() {
        return number;
    }

    public String text() {
        // The resource id uses the number suffix, so COMMIT loads "ReportStatusEnum_commit".
        return ResManager.loadKDString(text, "ReportStatusEnum_" + number, "fi-bcm-common");
    }

    /** 按状态值查找（忽略大小写），空值或未知值视为未编制 */
    public static ReportStatusEnum getStatusEnumBy(String status) {
        for (ReportStatusEnum e : values()) {
            // Lower-case "d" still finds COMMIT; a null status never matches, so it falls through
            // to UNWEAVE.
            if (e.status.equalsIgnoreCase(status)) {
                return e;
            }
        }
        return UNWEAVE;
    }
}
