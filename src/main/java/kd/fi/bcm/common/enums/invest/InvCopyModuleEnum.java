/*
 * Pairs the field key of each investment copy or auto-entry module on the parameter page with the
 * mapping value saved for it.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 投资复制/自动分录的业务模块：参数页面的勾选字段与保存的映射值
 */
public enum InvCopyModuleEnum {

    MERGE_NODE("mergenode", "1"),
    MERGE_STRUCT("mergestruct", "2"),
    INVEST_REF("investref", "3"),
    /**
     * The mapping values skip "4", so DYNAMICTYPE_REF saves "5".
     */
    DYNAMICTYPE_REF("dynamictype", "5"),
    COPY_ALL_STRUCT("copyallstruct", "6");

    private final String type;
    private final String mappingStr;

    InvCopyModuleEnum(String type, String mappingStr) {
        this.type = type;
        this.mappingStr = mappingStr;
    }

    /**
     * 参数页面上的勾选字段
     */
    public String type() {
        return type;
    }

    public String getMappingStr() {
        return mappingStr;
    }
}
