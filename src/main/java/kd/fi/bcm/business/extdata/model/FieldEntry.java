/*
 * Wraps one field of an extension model as either a dimension or an extension field, depending on
 * the field type given at construction. Number and name come from the dimension when that type
 * equals the dimension-field type, and from the extension field otherwise. The get method exposes
 * the same values under fixed property keys.
 */
package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * 拓展模型的一个字段：维度字段（dimension）或拓展字段（extField）
 */
public class FieldEntry extends kd.fi.bcm.business.template.model.DynaEntityObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int fieldType;
    private final Dimension dimension;
    private final ExtField extField;

    /**
     * Only subclasses and classes in this package can create entries. Whichever of dimension or
     * extField matches fieldType must be non-null, since getNumber and getName read it without a
     * null check.
     */
    protected FieldEntry(int fieldType, Dimension dimension, ExtField extField) {
        this.fieldType = fieldType;
        this.dimension = dimension;
        this.extField = extField;
    }

    public int getFieldType() {
        return fieldType;
    }

    /** 维度字段的维度，拓展字段为 null */
    public Dimension getDimension() {
        return dimension;
    }

    /** 拓展字段，维度字段为 null */
    public ExtField getExtField() {
        return extField;
    }

    /** 维度编码或拓展字段编码 */
    public String getNumber() {
        return fieldType == FieldTypeEnum.DIM_FIELD.getType() ? dimension.getNumber() : extField.getNumber();
    }

    /** 是否为唯一性字段：维度字段不是，拓展字段见 ExtFieldEntry */
    public boolean getUniqueCheck() {
        return false;
    }

    /** 是否必录：维度字段不是，拓展字段见 ExtFieldEntry */
    public boolean getIsNecessary() {
        return false;
    }

    /** 维度名称或拓展字段名称 */
    public String getName() {
        return fieldType == FieldTypeEnum.DIM_FIELD.getType() ? dimension.getName() : extField.getName();
    }

    /** 按属性名取值（动态实体的取法）：dimension、extfield、number、name、fieldtype */
    public Object get(String property) {
        // Keys are matched exactly, so "Number" or "extField" fall to the default branch and
        // throw.
        switch (property) {
            case "dimension":
                return dimension;
            case "extfield":
                return extField;
            case "number":
                return getNumber();
            case "name":
                return getName();
            case "fieldtype":
                return fieldType;
            default:
                throw new IllegalArgumentException("no property " + property);
        }
    }
}
