/*
 * Holds the ordered sheets of a workbook and serialises them to front-end JSON. A new book starts
 * with one sheet, so getSheet(0) is valid on any fresh book. toJSon walks each sheet's cells and
 * nests every cell that has a value or formula under its row number, then its column number,
 * inside data.dataTable. Each sheet object is stored under its own name below "sheets". Ordered
 * JSON objects keep sheets, rows and cells in iteration order in the output text.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作簿：表格页列表（至少一页）
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * getSheets returns this list itself, so callers add or remove sheets through it.
     */
    private final List<Sheet> sheets = new ArrayList<>(2);

    public Book() {
        sheets.add(new Sheet("Sheet1"));
    }

    public Sheet getSheet(int index) {
        return sheets.get(index);
    }

    public int getSheetCount() {
        return getSheets().size();
    }

    public List<Sheet> getSheets() {
        return sheets;
    }

    /**
     * 前端表格的工作簿 json：sheets 下按页名，各页 data.dataTable 按行号、列号放单元格的值（value）与公式（formula）
     */
    public String toJSon() {
        // The true flag makes fastjson keep insertion order, so output follows sheet and cell
        // iteration.
        com.alibaba.fastjson.JSONObject sheetsJson = new com.alibaba.fastjson.JSONObject(true);
        for (Sheet sheet : sheets) {
            com.alibaba.fastjson.JSONObject dataTable = new com.alibaba.fastjson.JSONObject(true);
            sheet.iteratorCells(cell -> {
                // Cells with neither a value nor a formula are left out; an empty-string formula
                // still counts as present.
                if (cell.getValue() == null && cell.getFormula() == null) {
                    return;
                }
                com.alibaba.fastjson.JSONObject cellJson = new com.alibaba.fastjson.JSONObject(true);
                cellJson.put("value", cell.getValue());
                cellJson.put("formula", cell.getFormula());
                // Row and column keys are strings. Example: a cell at row 2, column 1 lands at
                // dataTable "2" then "1", as {value, formula}.
                com.alibaba.fastjson.JSONObject row = (com.alibaba.fastjson.JSONObject) dataTable
                        .computeIfAbsent(String.valueOf(cell.getRow()), k -> new com.alibaba.fastjson.JSONObject(true));
                row.put(String.valueOf(cell.getCol()), cellJson);
            });
            com.alibaba.fastjson.JSONObject data = new com.alibaba.fastjson.JSONObject(true);
            data.put("dataTable", dataTable);
            com.alibaba.fastjson.JSONObject sheetJson = new com.alibaba.fastjson.JSONObject(true);
            sheetJson.put("name", sheet.getSheetName());
            sheetJson.put("data", data);
            // Sheets are keyed by name, so a later sheet with the same name replaces the earlier
            // entry.
            sheetsJson.put(sheet.getSheetName(), sheetJson);
        }
        com.alibaba.fastjson.JSONObject book = new com.alibaba.fastjson.JSONObject(true);
        book.put("sheets", sheetsJson);
        return book.toJSONString();
    }
}
