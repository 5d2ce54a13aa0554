package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

class ExtDimDesignerControlPluginTest {

    @Test
    void extendedSolutionOpensItsDesignerWithTheModelFields() {
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("solutionSerial", Launcher.value("ser1:bcm_analyticssoluentry:490201"));
        // Extended amounts reach the sheet with ten decimals, as in 100.0000000000, unlike the
        // 300.00 of a dimension solution.
        Launcher l = Launcher.open("bcm_analyticssolutiondata", p);
        // the extended query ran as a background task and filled the sheet
        assertTrue(l.shown().contains("client: report.updataValue[[{r=1, v=100.0000000000, c=1}, {r=2, v=50.0000000000, c=1}]]"), l.shown().toString());
        // The extended solution opens ExtDimDesignerControlPlugin, while solution 480001 opens
        // bcm_analyticsdimdesign.
        assertTrue(l.shown().contains("== open bcm_analyticsextdesign ExtDimDesignerControlPlugin"));
        // filter fields: dimensions, the source org, then the extended model's fields
        assertTrue(l.shown().contains("combo: field = [Account=科目, Entity=组织, Year=财年, Period=期间, Currency=币种, "
                + "resourceorg|ext=来源组织, P4CUST|ext=客户, P4AMT|ext=应收金额]"));
        // Extended field keys keep their |ext suffix and are lower case on the row panel.
        assertTrue(l.shown().contains("[bcm_analyticsextdesign] field: p4custrowpanel|ext = P4CUST 客户"));
    }

    @Test
    void applyKeepsTheExtendedFieldsOfTheLayout() {
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("solutionSerial", Launcher.value("ser1:bcm_analyticssoluentry:490201"));
        Launcher l = Launcher.open("bcm_analyticssolutiondata", p);
        // the model's Account dimension, not in the saved solution, is added to the page: pick receivables, then apply
        l.play("set:account=2004");
        // Only the lines shown after the apply are checked, so output from the first query cannot
        // satisfy the assert.
        int before = l.shown().size();
        // After the apply, the cell at r=0 c=1 holds the measure name, and rows 1 and 2 hold the
        // customers in column 0.
        l.play("click:btn_ok");
        // the rows are still the customers (extended field P4CUST), queried again with the page
        assertTrue(l.shown().subList(before, l.shown().size())
                .contains("client: report.updataValue[[{r=1, v=KH01, c=0}, {r=2, v=KH02, c=0}, {r=0, v=应收金额, c=1}]]"), l.shown().toString());
    }
}
