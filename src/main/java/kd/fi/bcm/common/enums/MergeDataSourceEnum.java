package kd.fi.bcm.common.enums;

/**
 * Data source of a parent organisation's consolidation (merge control setting "mergedatasource").
 * SIRpt: the parent's own report is summed with its children; CSTE: the consolidated statements come
 * straight from the children (the parent's own processes are not used).
 */
public enum MergeDataSourceEnum {
    SIRpt("1", "个别报表"),
    CSTE("2", "合并报表");

    private final String index;
    private final String name;

    MergeDataSourceEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        // Returns the stored Chinese name without loading a translation.
        return name;
    }

    /** The enum of a stored index; SIRpt when none is stored. */
    public static MergeDataSourceEnum getEnumByIndex(String index) {
        for (MergeDataSourceEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        // Null or an unrecognised index also lands here, because equals(null) is false. Only "2"
        // yields CSTE.
        return SIRpt;
    }
}
