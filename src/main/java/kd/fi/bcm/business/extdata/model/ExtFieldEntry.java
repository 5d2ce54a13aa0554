/*
 * A field entry of type EXT_FIELD that wraps an ExtField with no Dimension, plus unique and
 * required flags that are set after construction and default to false.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * 拓展模型的拓展字段
 */
public class ExtFieldEntry extends FieldEntry {

    private static final long serialVersionUID = 1L;

    public ExtFieldEntry(ExtField extField) {
        super(FieldTypeEnum.EXT_FIELD.getType(), null, extField);
    }

    private boolean uniqueCheck;

    /** 是否为唯一性字段（拓展模型字段分录的 uniquecheck） */
    public boolean getUniqueCheck() {
        return uniqueCheck;
    }

    public void setUniqueCheck(boolean uniqueCheck) {
        this.uniqueCheck = uniqueCheck;
    }

    private boolean isNecessary;

    /** 是否必录（拓展模型字段分录的 isnecessary） */
    public boolean getIsNecessary() {
        return isNecessary;
    }

    public void setIsNecessary(boolean isNecessary) {
        this.isNecessary = isNecessary;
    }
}
