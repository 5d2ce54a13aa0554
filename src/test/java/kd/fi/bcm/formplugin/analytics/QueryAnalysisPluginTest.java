/*
 * Opens analysis solution 480001 in bcm_analyticssolutiondata and checks the sheet it fills. The
 * tests also save the solution as a copy and save an edited cell back. Data is reset at the start
 * of each test because two of them write solutions or cube data.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

class QueryAnalysisPluginTest {

    @Test
    void solutionIsQueriedAndItsDesignerOpens() {
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("solutionSerial", Launcher.value("ser1:bcm_analyticssoluentry:480001"));
        Launcher l = Launcher.open("bcm_analyticssolutiondata", p);
        // rows without data (BS, 1000) and columns without data (Opening, Closing) are filtered out
        assertTrue(l.shown().contains("client: report.updataValue[[{r=1, v=    1001|库存现金, c=0}, {r=2, v=    1122|应收账款, c=0}, {r=0, v=    Current|本期变动, c=1}]]"),
                l.shown().toString());
        // Values arrive in a separate update after the headers.
        assertTrue(l.shown().contains("client: report.updataValue[[{r=1, v=500.00, c=1}, {r=2, v=120.00, c=1}]]"));
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_analyticsdimdesign")));
    }

    @Test
    void saveAsStoresACopyUnderTheNewName() {
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("solutionId", 480001L);
        p.put("solutionSerial", Launcher.value("ser1:bcm_analyticssoluentry:480001"));
        p.put("ItemKey", "btn_saveother");
        p.put("pageDimValueMap", new HashMap<>());
        // Opens the save-as child form bcm_saveothersolution over the solution form, passing the
        // solution id, the serialized solution and an empty page member map.
        Launcher l = Launcher.openChild("bcm_analyticssolutiondata", "bcm_saveothersolution", null, p);
        // CM008 of CM01 lets the query analysis save data
        assertTrue(l.shown().contains("visible: true btn_savedata"), l.shown().toString());
        l.play("set:solutionname=另存方案", "click:btn_save");
        // The copy is found by its new name together with scope 1.
        assertTrue(kd.bos.servicehelper.QueryServiceHelper.exists("bcm_analyticssoluentry", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("solutionname", "=", "另存方案"), new kd.bos.orm.query.QFilter("scope", "=", "1")}));
    }

    @Test
    void savedDataReachesTheCube() {
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("solutionSerial", Launcher.value("ser1:bcm_analyticssoluentry:480001"));
        // close-child closes the designer; cell r1 c1 is then set to 600, saved from the toolbar
        // and confirmed.
        Launcher l = Launcher.open("bcm_analyticssolutiondata", p).play("close-child", "cell:1,1=600", "item:toolbarap:btn_savedata", "confirm:yes");
        // C01 1001 in MRpt FY2025 M_M03 (its data period is open) now reads 600, not 500 + 600
        assertTrue(l.shown().contains("client: report.updataValue[[{r=1, v=600, c=1}, {r=2, v=120.00, c=1}]]"), l.shown().toString());
    }
}
