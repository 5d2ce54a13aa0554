/*
 * Opens analysis solution 480001 in bcm_analyticssolutiondata, which also opens the
 * bcm_analyticsdimdesign designer; shown lines are prefixed with the form they come from. One test
 * applies a page member in the designer and checks the parent sheet; the other picks a row member
 * and checks the designer field.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

class DimDesignerControlPluginTest {

    @Test
    void appliedPageMemberRequeriesTheParentSheet() {
        // Data is reset so each test starts from the same saved solution.
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("solutionSerial", Launcher.value("ser1:bcm_analyticssoluentry:480001"));
        Launcher l = Launcher.open("bcm_analyticssolutiondata", p);
        assertTrue(l.shown().contains("[bcm_analyticsdimdesign] field: accountmul = 资产负债表的本身及后代"));
        // Period 4014 is M_M04; applying it requeries the sheet, so cell r=1 c=1 reads 300.00, and
        // sets the parent's period field.
        l.play("set:period=4014", "click:btn_ok");
        assertTrue(l.shown().contains("client: report.updataValue[[{r=1, v=300.00, c=1}]]"), l.shown().toString());
        assertTrue(l.shown().contains("[bcm_analyticssolutiondata] field: period = M_M04 4月 (4014)"));
    }

    @Test
    void rowMemberPickerFillsTheRowField() {
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("solutionSerial", Launcher.value("ser1:bcm_analyticssoluentry:480001"));
        Launcher l = Launcher.open("bcm_analyticssolutiondata", p);
        // Opens the row picker, selects node 9003, adds it to the chosen list and confirms.
        l.play("click:changetypemul", "tree:membertreeap:9003", "click:addoneb", "click:btnok");
        assertTrue(l.shown().contains("[bcm_analyticsdimdesign] field: changetypemul = 本期变动"), l.shown().toString());
    }
}
