/*
 * Names sub-parameters kept inside a parent model parameter. Each constant holds the parent
 * parameter number and the key of its value, here lockcell under CM045.
 */
package kd.fi.bcm.common.enums.config;

/**
 * 模型参数的子参数：所属参数的 json 中的 key（businesstypevalue）
 */
public enum ChildConfigEnum {

    /** CM045 下：按模板样式锁定单元格 */
    LOCKCELL("CM045", "lockcell");

    private final String parent;
    private final String businesstypevalue;

    ChildConfigEnum(String parent, String businesstypevalue) {
        this.parent = parent;
        this.businesstypevalue = businesstypevalue;
    }

    public String getParent() {
        return parent;
    }

    public String getBusinesstypevalue() {
        return businesstypevalue;
    }
}
