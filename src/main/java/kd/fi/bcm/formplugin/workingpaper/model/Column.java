/*
 * Immutable, serializable description of one data-area column, built by the query helper and
 * cached in serialized form.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

import java.io.Serializable;

/**
 * 底稿数据区域的一列：列号、列上的维度成员编码（相邻且编码相同的列构成可折叠的列组）、列上是否有公式
 */
public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int colIndex;
    private final String number;
    private final boolean formula;

    public Column(int colIndex, String number, boolean formula) {
        this.colIndex = colIndex;
        // A null number is stored as an empty string, so getNumber never returns null.
        this.number = number == null ? "" : number;
        this.formula = formula;
    }

    public int getColIndex() {
        return colIndex;
    }

    public String getNumber() {
        return number;
    }

    public boolean hasFormula() {
        return formula;
    }
}
