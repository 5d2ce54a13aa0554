package kd.fi.bcm.common.enums.workpaper;

/** How the header cells of a query sheet show their members (toolbar items btn_number, btn_name, btn_numname). */
public enum DimensionMemberDisplayTypeEnum {
    /**
     * The index and item key must both stay unique, since both lookups return the first match.
     */
    NUMBER(1, "btn_number"),
    NAME(2, "btn_name"),
    NUMBERANDNAME(3, "btn_numname");

    private final int index;
    private final String itemKey;

    DimensionMemberDisplayTypeEnum(int index, String itemKey) {
        this.index = index;
        this.itemKey = itemKey;
    }

    public int getIndex() {
        return index;
    }

    public String getItemKey() {
        return itemKey;
    }

    /** The display type of an index; null when unknown. */
    public static DimensionMemberDisplayTypeEnum getEnumByIndex(int index) {
        // This lookup returns null for an unknown index, unlike the item-key lookup below.
        for (DimensionMemberDisplayTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    /** The display type of a toolbar item key (case ignored); number and name for any other key. */
    public static DimensionMemberDisplayTypeEnum getEnumByItemKey(String itemKey) {
        // A null key matches nothing, because equalsIgnoreCase(null) is false, so it also falls
        // back to NUMBERANDNAME.
        for (DimensionMemberDisplayTypeEnum e : values()) {
            if (e.itemKey.equalsIgnoreCase(itemKey)) {
                return e;
            }
        }
        return NUMBERANDNAME;
    }
}
