package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimension;

/**
 * 扩展区域的浮动维度
 */
public class FloatDimInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;

    public FloatDimInfo(IDimension dimension) {
        this.dimension = dimension;
    }

    public IDimension getDimension() {
        return dimension;
    }
}
