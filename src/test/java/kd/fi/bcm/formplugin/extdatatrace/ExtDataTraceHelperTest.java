/*
 * Calls ExtDataTraceHelper.collectExtRowMemMap on a three-cell sheet and checks the text it builds
 * for each header from the cell values.
 */
package kd.fi.bcm.formplugin.extdatatrace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

class ExtDataTraceHelperTest {

    @Test
    void rowValuesOfAnExtendAreaAreSentAsText() {
        Sheet sheet = new Sheet("s");
        // Row 1 holds a date string, a decimal with trailing zeros and an empty cell in columns 1
        // to 3.
        sheet.getCell(1, 1, true).setValue("2020-01-31");
        sheet.getCell(1, 2, true).setValue(new BigDecimal("1.500"));
        sheet.getCell(1, 3, true).setValue(null);
        // head maps column index to header name, and cols maps header name to storage column.
        Map<Integer, String> head = new HashMap<>();
        head.put(1, "Day");
        head.put(2, "Amt");
        head.put(3, "Qty");
        Map<String, String> cols = new HashMap<>();
        cols.put("Day", "dateext1");
        cols.put("Amt", "numext1");
        cols.put("Qty", "numext2");
        Map<String, String> row = ExtDataTraceHelper.collectExtRowMemMap(sheet, head, new PositionInfo(1, 1, 4, 3), 1, cols, new HashMap<>());
        // The date gains a time part, 1.500 loses its trailing zeros, and the null cell becomes 0.
        assertEquals("{Day=2020-01-31 00:00:00.0, Amt=1.5, Qty=0}", row.toString());
    }
}
