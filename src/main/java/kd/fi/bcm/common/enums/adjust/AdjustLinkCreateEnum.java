/*
 * Maps forward and reverse linkage directions to the codes "1" and "2" with Chinese labels, and
 * finds a direction by its code.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 联动分录的生成方向(bcm_rptadjust.linkcreatetype)
 */
public enum AdjustLinkCreateEnum {
    /** 正向联动 */
    FORWARD("1", "正向"),
    /** 反向联动 */
    REVERSE("2", "反向");

    private final String status;
    private final String name;

    AdjustLinkCreateEnum(String status, String name) {
        this.status = status;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    /** 没有该值时为 null */
    public static AdjustLinkCreateEnum searchByStatus(String status) {
        for (AdjustLinkCreateEnum e : values()) {
            // Exact match only; a null status never matches, so it returns null as well.
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }
}
