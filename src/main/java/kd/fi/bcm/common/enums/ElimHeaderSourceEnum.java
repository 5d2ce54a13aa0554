/*
 * Holds the two linkage-entry source codes, "3" and "4", written to the entry header's source
 * field; getValue returns the stored string unchanged.
 */
package kd.fi.bcm.common.enums;

/**
 * 分录头的来源(bcm_rptadjust.entrysource)中的联动来源：由来源分录生成的联动分录、共享生成的联动分录
 */
public enum ElimHeaderSourceEnum {
    /** 来源分录生成的联动分录(与 EntrySourceEnum.CHECKLINKAGECREATE 同值) */
    SOURCE_LINKAGE("3"),
    /** 共享分录生成的联动分录 */
    SHARE_LINKAGE("4");

    private final String value;

    ElimHeaderSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
