/*
 * Holds the row and column dimension numbers of an ad hoc analysis solution in two mutable lists
 * that callers fill through the getters.
 */
package kd.fi.bcm.formplugin.analytics.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 即席分析方案中行、列维度的排列顺序（维度编码）
 */
public class SolutionRowColOrder {

    private final List<String> rowDimNumbers = new ArrayList<>(8);
    private final List<String> colDimNumbers = new ArrayList<>(8);

    public List<String> getRowDimNumbers() {
        return rowDimNumbers;
    }

    public List<String> getColDimNumbers() {
        return colDimNumbers;
    }

    /**
     * Tests only the row list, so a dimension in neither list also gives false.
     */
    public boolean isRowDim(String dimNumber) {
        return rowDimNumbers.contains(dimNumber);
    }
}
