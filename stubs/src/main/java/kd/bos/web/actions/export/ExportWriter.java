// Stand-in for the platform's ExportWriter (kd.bos.web.actions.export): writes one bill (JSON) into sheet rows by the format's columns.
package kd.bos.web.actions.export;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ExportWriter {
    private ExportWriter() {
    }

    /**
     * Head fields go to row startRow; the rows of each entry go to startRow, startRow + 1, ...
     * Returns the rows used (at least 1). A referenced object is written as its number.
     */
    public static int writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject bill, int startRow,
            ExportWriterFormat format, boolean onlyHead, String fileName, boolean withPk) {
        int used = 1;
        for (Map.Entry<String, Object> p : format.properties.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> attr = (Map<String, Object>) p.getValue();
            int col = ((Number) attr.get("Column")).intValue();
            String entry = (String) attr.get("Entry");
            if (entry == null) {
                write(sheet, startRow, col, bill.get(p.getKey()), styles);
            } else if (!onlyHead && bill.get(entry) instanceof JSONArray) {
                JSONArray rows = bill.getJSONArray(entry);
                String field = p.getKey().substring(entry.length() + 1);
                for (int i = 0; i < rows.size(); i++) {
                    write(sheet, startRow + i, col, rows.getJSONObject(i).get(field), styles);
                }
                used = Math.max(used, rows.size());
            }
        }
        return used;
    }

    private static void write(Sheet sheet, int r, int c, Object value, ExportSheetStyle styles) {
        Row row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
        Cell cell = row.createCell(c);
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            value = ref.containsKey("number") ? ref.get("number") : ref.get("id");
        } else if (value instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (JSONArray) value) {
                Object v = o instanceof JSONObject ? ((JSONObject) o).get("number") : o;
                sb.append(sb.length() == 0 ? "" : ",").append(v);
            }
            value = sb.toString();
        }
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(value == null ? "" : value.toString());
        }
        cell.setCellStyle(styles.getDataStyle());
    }
}
