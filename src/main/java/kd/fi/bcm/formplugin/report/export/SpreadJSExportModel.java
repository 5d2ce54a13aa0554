/*
 * Plain carrier of one template's converted Excel file and its layout; every field is public and
 * mutable, and the constructor only stores the values, with no checks or copies.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import com.alibaba.fastjson.JSONArray;

/**
 * 一个报表模板转成的 Excel 文件（临时文件地址）及其列宽、行高、冻结行列；同一模板的多个页签共用
 */
public class SpreadJSExportModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public long rptId;
    public long sheetId;
    public String url;
    public JSONArray columns;
    public JSONArray rows;
    public int freeRow;
    public int freeCol;

    public SpreadJSExportModel(long rptId, long sheetId, String url, JSONArray columns, JSONArray rows, int freeRow,
            int freeCol) {
        this.rptId = rptId;
        this.sheetId = sheetId;
        this.url = url;
        this.columns = columns;
        this.rows = rows;
        this.freeRow = freeRow;
        this.freeCol = freeCol;
    }
}
