// Stand-in for the platform's CellStyle (kd.bos.entity.report): the style of one grid cell (row, field, back colour).
package kd.bos.entity.report;

public class CellStyle {
    private int row;
    private String fieldKey;
    private String backColor;

    public void setRow(int row) {
        this.row = row;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    @Override
    public String toString() {
        return row + "." + fieldKey + "=" + backColor;
    }
}
