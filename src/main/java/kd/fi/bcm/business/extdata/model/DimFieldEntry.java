/*
 * A field entry of type DIM_FIELD that carries a Dimension and no ExtField.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * 拓展模型的维度字段
 */
public class DimFieldEntry extends FieldEntry {

    private static final long serialVersionUID = 1L;

    public DimFieldEntry(Dimension dimension) {
        super(FieldTypeEnum.DIM_FIELD.getType(), dimension, null);
    }
}
