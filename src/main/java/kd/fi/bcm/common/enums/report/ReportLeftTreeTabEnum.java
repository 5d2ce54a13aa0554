/*
 * Names the tab pages of the report list's left tree; getKey returns the page control key that
 * identifies each tab.
 */
package kd.fi.bcm.common.enums.report;

/**
 * 报表列表左树页签
 */
public enum ReportLeftTreeTabEnum {

    ENTITY("tabpageap_entity"),
    TEMPLATE("tabpageap_template"),
    CYCLETABLES("tabpageap_cycletables"),
    STAGE("tabpageap_stage"),
    USERTASK("tabpageap_usertask");

    private final String key;

    ReportLeftTreeTabEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
