/*
 * Gives the stored codes "0" to "2" for an end-of-run notice that is pending, sent or not
 * required.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 集成执行结束通知的状态（bcm_integration_notice.noticestatus）
 */
public enum NoticeStatusEnum {

    NOT_NOTIFIED("0"),
    NOTIFIED("1"),
    NOT_NEED_NOTIFY("2");

    private final String value;

    NoticeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
