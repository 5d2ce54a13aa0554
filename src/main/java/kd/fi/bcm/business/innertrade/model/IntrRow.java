/*
 * One row of an internal-trade table: a map from field number to value, plus the row's number in
 * the template, which is null for a new row.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内部交易报表的一行：字段编码 -> 值，以及行在模板中的行号(新行为 null)
 */
public class IntrRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer rowNumber;
    /**
     * LinkedHashMap keeps values in insertion order; the two-argument constructor and setData
     * replace it with the caller's map as given.
     */
    private Map<String, Object> data = new LinkedHashMap<>(16);

    public IntrRow() {
    }

    /**
     * No copy is made, so later changes to the caller's map show up in this row.
     */
    public IntrRow(Integer rowNumber, Map<String, Object> data) {
        this.rowNumber = rowNumber;
        this.data = data;
    }

    public Integer getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(Integer rowNumber) {
        this.rowNumber = rowNumber;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
