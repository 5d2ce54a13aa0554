/*
 * Holds a cell value wrapped as a Variant; Cell.getCellData builds a fresh one from the current
 * value.
 */
package kd.fi.bcm.spread.domain;

import java.io.Serializable;

import kd.fi.bcm.spread.common.variant.Variant;

/**
 * 单元格的数据（值）
 */
public class CellData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Variant data;

    public CellData(Object value) {
        // If the value is already a Variant, its inner value is unwrapped.
        this.data = new Variant(value);
    }

    public Variant getData() {
        return data;
    }
}
