// Stand-in for the platform's SpreadPostDataInfo (kd.bos.form.spread): what a spreadsheet control posts: cell values and the selected rows and columns.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {
    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();
    private List<Integer> selRows = new ArrayList<>();
    private List<Integer> selCols = new ArrayList<>();

    /** One map per posted cell (r, c, v, ...). */
    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<LinkedHashMap<String, Object>> values) {
        this.values = values;
    }

    public List<Integer> getSelRows() {
        return selRows;
    }

    public void setSelRows(List<Integer> selRows) {
        this.selRows = selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }

    public void setSelCols(List<Integer> selCols) {
        this.selCols = selCols;
    }
}
