/*
 * Codes how an elimination sheet was produced as "1" to "3", and maps a stored code back to its
 * constant.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 投资抵销底稿的来源状态：自动生成、手工修改、暂存
 */
public enum SheetStatusEnum {
    AUTO("1"),
    HAND("2"),
    STORAGE("3");

    private final String status;

    SheetStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }

    /**
     * null when the status is unknown
     */
    public static SheetStatusEnum getStatusEnumBy(String status) {
        for (SheetStatusEnum e : values()) {
            // The match is exact, so an unknown code or null gives null.
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }
}
