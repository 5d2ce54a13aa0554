/*
 * Opens the source-detail form for one cell of model 1 and checks its row list, the link action
 * and the source panel. Each dimension is passed under its name as a JSON pair of member id and
 * member number, fourteen in all, with redata as the cell value. Both tests reset the database
 * first, so they start from the same seeded data.
 */
package kd.fi.bcm.formplugin.linkdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

class DataDetailPluginTest {

    /**
     * p1 holds the member id and p2 the member number. A later call for the same dimension
     * replaces the earlier pair.
     */
    private static void dim(Map<String, Object> p, String dim, long id, String number) {
        JSONObject pair = new JSONObject();
        pair.put("p1", id);
        pair.put("p2", number);
        p.put(dim, pair);
    }

    @Test
    void rootMemberIsListedByItsStoredChildrenWithData() {
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        // The raw value "1000" comes back formatted as 1,000.00 in the data column.
        p.put("redata", "1000");
        dim(p, "Entity", 1003, "C01");
        dim(p, "Account", 2003, "1001");
        dim(p, "Year", 3002, "FY2025");
        dim(p, "Period", 4011, "M_M01");
        dim(p, "Scenario", 5002, "MRpt");
        dim(p, "Currency", 6003, "EC");
        dim(p, "Process", 7002, "IRpt");
        dim(p, "AuditTrail", 8002, "EntityInput");
        dim(p, "ChangeType", 9003, "Current");
        dim(p, "InternalCompany", 11002, "ICNone");
        dim(p, "MyCompany", 12001, "MyCompany");
        dim(p, "DataSort", 13002, "Default");
        dim(p, "MultiGAAP", 13102, "PRC");
        dim(p, "Metric", 13202, "FMONEY");
        Launcher l = Launcher.open("bcm_sourcedetail", p);
        // The root MyCompany member is not listed itself: the row shows MCNone, the stored child
        // that carries the data.
        assertTrue(l.shown().contains("entry: entryentity[0] = {mycompany=MCNone|无本方, data=1,000.00}"), l.shown().toString());
        // the row has no formula, adjustment or external data behind it
        l.play("rows:entryentity:0", "item:toolbarap:btn_link");
        assertTrue(l.shown().contains("tip: 当前选中行无联查记录。"));
    }

    @Test
    void sourcePanelShowsTheLastWriteOfTheRow() {
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("redata", "1000");
        // The same fourteen pairs as in the test above, given as id strings that the loop parses
        // to long.
        String[][] dims = {{"Entity", "1003", "C01"}, {"Account", "2003", "1001"}, {"Year", "3002", "FY2025"}, {"Period", "4011", "M_M01"},
                {"Scenario", "5002", "MRpt"}, {"Currency", "6003", "EC"}, {"Process", "7002", "IRpt"}, {"AuditTrail", "8002", "EntityInput"},
                {"ChangeType", "9003", "Current"}, {"InternalCompany", "11002", "ICNone"}, {"MyCompany", "12001", "MyCompany"},
                {"DataSort", "13002", "Default"}, {"MultiGAAP", "13102", "PRC"}, {"Metric", "13202", "FMONEY"}};
        for (String[] d : dims) {
            dim(p, d[0], Long.parseLong(d[1]), d[2]);
        }
        Launcher l = Launcher.open("bcm_sourcedetail", p).play("row:entryentity:0");
        // Polls the progress bar up to 50 times, 200 ms apart, which is about ten seconds. It
        // stops as soon as the panel shows its sourceinfo field, and the assertion below prints
        // everything shown if the field never appears.
        for (int i = 0; i < 50 && l.shown().stream().noneMatch(s -> s.startsWith("[bcm_sourcedetail_panel] field: sourceinfo")); i++) {
            l.play("wait:200", "poll:progressbarap");
        }
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("[bcm_sourcedetail_panel] field: sourceinfo = 操作人：演示用户")), l.shown().toString());
    }
}
