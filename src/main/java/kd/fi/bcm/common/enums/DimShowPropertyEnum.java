/*
 * Picks the member list columns for a member tree entity and application. An exact match on entity
 * and app wins, the entity's cm entry is the fallback, and DEFAULT covers any other entity.
 */
package kd.fi.bcm.common.enums;

/**
 * 维度成员列表显示的属性列，按成员树实体和应用区分
 */
public enum DimShowPropertyEnum {
    ENTITY_CM("bcm_entitymembertree", "cm", new String[]{"number", "name", "storagetype", "currency", "ctrlorg", "isinnerorg", "bizchangetype"}),
    ENTITY_RPT("bcm_entitymembertree", "rpt", new String[]{"number", "name", "storagetype", "currency", "isinnerorg"}),
    DEFAULT("", "", new String[]{"number", "name", "storagetype"});

    private final String entityName;
    private final String appId;
    private final String[] showlist;

    DimShowPropertyEnum(String entityName, String appId, String[] showlist) {
        this.entityName = entityName;
        this.appId = appId;
        this.showlist = showlist;
    }

    public String[] getShowlist() {
        // A copy is returned, so callers cannot change the columns held by the constant.
        return showlist.clone();
    }

    /**
     * 成员树实体+应用的显示列；没有专门设置时为合并(cm)应用的设置，再没有时为编码、名称、存储类型
     */
    public static DimShowPropertyEnum getEnumBySign(String entityName, String appId) {
        DimShowPropertyEnum fallback = DEFAULT;
        for (DimShowPropertyEnum item : values()) {
            if (item.entityName.equals(entityName)) {
                // App matching ignores case: ("bcm_entitymembertree", "RPT") gives ENTITY_RPT,
                // while "eb" finds no match and ends with ENTITY_CM.
                if (item.appId.equalsIgnoreCase(appId)) {
                    return item;
                }
                if ("cm".equals(item.appId)) {
                    fallback = item;
                }
            }
        }
        // An unknown or null entity ends here with DEFAULT, because DEFAULT's empty entity name
        // matches only "".
        return fallback;
    }
}
