/*
 * Holds an extension field's fixed identity and column, plus a data type and enum item set after
 * construction. get(String) reads the fixed members by property name.
 */
package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

/**
 * 拓展字段（bcm_structofextend）：mapped 为拓展数据表中存放它的列，如 numext1、textext2
 */
public class ExtField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final String mapped;

    public ExtField(long id, String number, String name, String mapped) {
        this.id = id;
        this.number = number;
        this.name = name;
        // A null column is stored as an empty string, so getMapped never returns null.
        this.mapped = mapped == null ? "" : mapped;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMapped() {
        return mapped;
    }

    /**
     * These two values are set only through the setters, so until then they stay null and 0.
     */
    private String dataType;
    private long enumItemId;

    /** 数据类型（bcm_structofextend.datatype，DataTypeEnum 的 index） */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** 枚举类型字段的枚举项 id，其他为 0 */
    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    /** 按属性名取值（动态实体的取法）：id、number、name、mapped */
    public Object get(String property) {
        // id comes back boxed as a Long; any other name, including dataType, throws
        // IllegalArgumentException.
        switch (property) {
            case "id":
                return id;
            case "number":
                return number;
            case "name":
                return name;
            case "mapped":
                return mapped;
            default:
                throw new IllegalArgumentException("no property " + property);
        }
    }
}
