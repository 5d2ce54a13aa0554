/*
 * Opens the extended data trace form with the parameters a report cell passes and checks the grid
 * it sends to the client. cell builds them: common members in a TreeMap, the entity id, one
 * selected row of account 1122 and customer KH01 with its amount, and the extended column P4AMT.
 * One test opens a cell at process IRpt; the other opens a CC cell and expands it.
 */
package kd.fi.bcm.formplugin.extdatatrace;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class ExtDataTracePluginTest {

    /** The trace of the P4EM cell (customer KH01, account 1122) of an org at a process, as a report cell opens it. */
    private static Map<String, Object> cell(String org, long orgId, String process, String amount) {
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("SELECT_EXTEND_MODEL", "P4EM");
        // TreeMap keeps the common dimensions sorted by name.
        Map<String, String> common = new TreeMap<>();
        common.put("Entity", org);
        common.put("Scenario", "MRpt");
        common.put("Year", "FY2025");
        common.put("Period", "M_M01");
        common.put("Currency", "CNY");
        common.put("Process", process);
        common.put("AuditTrail", "EntityInput");
        p.put("COMMON_DIM_INFO", common);
        p.put("COMMON_ENTITY_ID", orgId);
        // LinkedHashMap keeps the row's columns in insertion order.
        Map<String, String> row = new LinkedHashMap<>();
        row.put("Account", "1122");
        row.put("P4CUST", "KH01");
        row.put("P4AMT", amount);
        // Both lists are passed as mutable ArrayList copies.
        p.put("SELECT_DIM_CELL", new ArrayList<>(Collections.singletonList(row)));
        p.put("SELECT_EXT_COLS", new ArrayList<>(Collections.singletonList("P4AMT")));
        return p;
    }

    @Test
    void opensOnTheTracedCellWithItsMembersAndValue() {
        Launcher l = Launcher.open("bcm_extdatatrace", cell("C01", 1003L, "IRpt", "100"));
        // The extended model field shows P4EM with id 490011.
        assertTrue(l.shown().contains("field: extendmodel = P4EM 应收明细 (490011)"), l.shown().toString());
        // Header row 0 starts with 组织 and 来源组织; row 1 holds C01 in column 0, KH01 in column 6 and
        // 100 in column 7.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("client: report.updataValue[[{r=0, v=组织, c=0}, {r=0, v=来源组织, c=1}")
                && s.contains("{r=1, v=C01, c=0}") && s.contains("{r=1, v=KH01, c=6}") && s.contains("{r=1, v=100, c=7}")), l.shown().toString());
    }

    @Test
    void onlyRowsOfANonLeafProcessCanExpandAndNeedDataBelow() {
        Launcher l = Launcher.open("bcm_extdatatrace", cell("G01", 1002L, "CC", "170"));
        // CC has processes below it: the org cell carries the expand marker
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("{r=1, v=▶ G01, c=0}")), l.shown().toString());
        // expanding lists G01's own data at Rpt, the stored process under the dynamic CC
        l.play("celldblclick:1,0");
        // After the double-click the marker turns to ▽ and row 2 shows G01 at Rpt with the amount
        // 1.7E+2, which is 170 in scientific notation.
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("{r=1, v=▽ G01, c=0}") && s.contains("{r=2, v=G01, c=1}")
                && s.contains("{r=2, v=Rpt, c=2}") && s.contains("{r=2, v=KH01, c=6}") && s.contains("{r=2, v=1.7E+2, c=7}")), l.shown().toString());
    }
}
