/*
 * Opens the check-detail page as a child of the check main page and reads back the cells sent to
 * the client; each report.updataValue line carries one cell as {r, v, c}. For two records the
 * tests check the sheet layout: own side from column 2, opposite side from column 11, the
 * difference in 18, the adjustment in 19 and the state in 23. They also cover the number and name
 * display styles, the error for a record that no longer exists, and the difference-process button
 * opening the balance form on the selected record.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class CheckDetailPluginTest {

    /** The detail page of these check records, opened from the check page (whose cache gives no show style). */
    private static Launcher open(String showStyle, Long... ids) {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        params.put("KEY_MODEL_ID", 1L);
        // Record ids go in as a list, even when there is only one.
        params.put("id", Arrays.asList(ids));
        params.put("showstyle", showStyle);
        // openChild makes bcm_checkmainpage the parent, so the detail page starts as it does from
        // the check page.
        return Launcher.openChild("bcm_checkmainpage", "bcm_checkdetail", null, params);
    }

    /** The cell values written to the sheet, as the client receives them. */
    private static String values(Launcher l) {
        // Joining the lines into one string lets each check match a cell with contains, whatever
        // the order.
        List<String> lines = l.shown().stream().filter(s -> s.startsWith("client: report.updataValue")).collect(Collectors.toList());
        return String.join("\n", lines);
    }

    @Test
    void recordsAreLaidOutWithTheirOwnAndOppositeEntriesSubtotalsAndTotal() {
        String values = values(open("number", 700501L, 700502L));
        // 700501: own entry (C01, 1122, 100) beside the opposite entry (1001, 90), difference 10, unconfirmed
        assertTrue(values.contains("{r=2, v=CKT01, c=0}"), values);
        assertTrue(values.contains("{r=2, v=C01, c=2}"));
        assertTrue(values.contains("{r=2, v=1122, c=4}"));
        // In number style, amounts are written with ten decimals, so 100 appears as
        // 100.0000000000.
        assertTrue(values.contains("{r=2, v=100.0000000000, c=6}"));
        assertTrue(values.contains("{r=2, v=1001, c=11}"));
        assertTrue(values.contains("{r=2, v=90.0000000000, c=13}"));
        assertTrue(values.contains("{r=2, v=10.0000000000, c=18}"));
        assertTrue(values.contains("{r=2, v=未确认, c=23}"));
        // Each record takes one row and then its subtotal row, so 700502 starts at row 4 and the
        // grand total falls on row 6.
        assertTrue(values.contains("{r=3, v=合计, c=0}"));
        // 700502 (C02 vs C01, confirmed, adjusted), then the total of both subtotals
        assertTrue(values.contains("{r=4, v=C02, c=2}"));
        assertTrue(values.contains("{r=4, v=ADJ-0001, c=19}"));
        assertTrue(values.contains("{r=6, v=总计, c=0}"));
        // The total adds the subtotals: own amounts reach 150, and the difference stays 10, the
        // first record's alone.
        assertTrue(values.contains("{r=6, v=150.0000000000, c=6}"));
        assertTrue(values.contains("{r=6, v=10.0000000000, c=18}"));
    }

    @Test
    void namesAreShownInNameStyleAndDeletedRecordsAreReported() {
        String values = values(open("name", 700501L));
        // In name style, the template and org columns show names in place of CKT01 and C01.
        assertTrue(values.contains("{r=2, v=往来对账模板, c=0}"), values);
        assertTrue(values.contains("{r=2, v=子公司一, c=2}"));

        // 799999 matches no record, so the page reports the deleted-record error.
        Launcher l = open("name", 799999L);
        assertTrue(l.messages().contains("error: 对账记录已被删除，请刷新对账管理主页后重新打开。"));
        // No data row is written for the missing record.
        assertFalse(values(l).contains("r=2,"));
    }

    /** the difference process of the selected record opens with that record (its ids arrive as the platform sends them) */
    @Test
    void diffProcessOpensTheSelectedRecord() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        params.put("KEY_MODEL_ID", 1L);
        params.put("id", Arrays.asList(700501L));
        params.put("showstyle", "number");
        // Unlike open, this launch also passes a serialized CheckParam for scenario MRpt along
        // with the ids.
        params.put("checkParam", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(new kd.fi.bcm.business.check.CheckParam(
                kd.fi.bcm.common.Pair.onePair(1L, "CM01"), kd.fi.bcm.common.Pair.onePair(5002L, "MRpt"), kd.fi.bcm.common.Pair.onePair(3002L, "FY2025"),
                kd.fi.bcm.common.Pair.onePair(4011L, "M_M01"), kd.fi.bcm.common.Pair.onePair(1002L, "G01"), null, true, false, null, "all", null,
                kd.fi.bcm.common.enums.CheckCreateTypeEnum.CHECK_CREATE)));
        // cellselect:2,0 selects the first record's row before the toolbar item btn_diffprocess
        // fires.
        Launcher l = Launcher.openChild("bcm_checkmainpage", "bcm_checkdetail", null, params).play("cellselect:2,0", "item:toolbarap:btn_diffprocess");
        // The balance form prints its entry rows, and an entryentity[1] starting with entrynum
        // CK-0001 shows it opened with the selected record's entries.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("[bcm_checkbalance] entry: entryentity[1] = {entrynum=CK-0001")), l.shown().toString());
    }
}
