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

    private kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern = kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern.NAME;

    /** 该浮动维度成员的显示方式 (H-p2e) */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }
}
