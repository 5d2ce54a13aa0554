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
}
