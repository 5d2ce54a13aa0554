/*
 * Reads an adjustment entry sheet: fetches cells by column sign and lists the rows below the
 * header that hold data. spreadDims names the dimension columns. A dimension cell counts as data
 * by its membnumber user object; a cell in any other column counts by a formula or a non-empty
 * value. In template mode only dimension, debit and credit columns are looked at.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 调整分录表格的读取：第 0 行为表头（表头单元格 userObject "sign" 为列标识），其后为分录行；
 * 有效行为填了维度成员或金额（值或公式）的行
 */
public class AdjustSpreadToolModel {

    private final Sheet sheet;
    /** 表格中的维度列（维度编码） */
    private final List<String> spreadDims;
    private Map<String, Integer> indexMap;
    /** 是否模板表格（模板的有效行只看维度成员与借贷方） */
    private boolean template;

    public AdjustSpreadToolModel(Sheet sheet, List<String> spreadDims) {
        this.sheet = sheet;
        this.spreadDims = spreadDims;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean isTemplate() {
        return template;
    }

    /** 列标识 -> 列号 */
    public Map<String, Integer> getIndexMap() {
        // Built once and kept for the life of this object; header changes made after the first
        // call are not seen.
        if (indexMap == null) {
            indexMap = new LinkedHashMap<>(32);
            for (Cell header : sheet.getRow(0)) {
                if (header != null && header.getUserObject("sign") != null) {
                    indexMap.put((String) header.getUserObject("sign"), header.getCol());
                }
            }
        }
        return indexMap;
    }

    /** 行 row 上列标识为 sign 的单元格（没有时新建） */
    public Cell getCell(int row, String sign) {
        Integer col = getIndexMap().get(sign);
        if (col == null) {
            // An unknown sign throws instead of returning null; a known column gets a new cell
            // when none exists.
            throw new IllegalArgumentException("column not found: " + sign);
        }
        return sheet.getCell(row, col, true);
    }

    /** 有效行的行号（表头行除外） */
    public List<Integer> getEffectRows() {
        List<Integer> rows = new ArrayList<>(16);
        // Starts at 1 to skip the header; only rows below getMaxRowCount are scanned.
        for (int row = 1; row < sheet.getMaxRowCount(); row++) {
            if (isEffectRow(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private boolean isEffectRow(int row) {
        for (Map.Entry<String, Integer> column : getIndexMap().entrySet()) {
            boolean dimColumn = spreadDims.contains(column.getKey());
            boolean amountColumn = "debit".equals(column.getKey()) || "credit".equals(column.getKey());
            // Example: a row filled only in a column that is neither a dimension nor debit or
            // credit is not effective in a template, but is effective otherwise.
            if (template && !dimColumn && !amountColumn) {
                continue;
            }
            Cell cell = sheet.getCell(row, column.getValue());
            if (cell == null) {
                continue;
            }
            // A dimension cell counts only by its membnumber user object, whatever text it shows.
            if (dimColumn ? cell.getUserObject("membnumber") != null
                    : cell.hasFormula() || (cell.getValue() != null && !cell.getValue().toString().isEmpty())) {
                return true;
            }
        }
        // Reached when no scanned column of the row holds data, including rows with no cells at
        // all.
        return false;
    }
}
