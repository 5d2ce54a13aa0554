package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.BCMConstant;

class FormulaListTest {

    /**
     * Some tests insert rows, such as the config setting, so the database is reset after each one
     * to keep those rows out of the next test.
     */
    @AfterEach
    void reset() {
        StandInDatabase.reset();
    }

    /**
     * Base open parameters: model 1, a member map holding only Entity=C01, cell value "3300" and
     * org "1003". Tests may add members or an itemKey to the returned map.
     */
    private static Map<String, Object> params(String formulas) {
        Map<String, Object> ids = new HashMap<>();
        ids.put("model", 1L);
        Map<String, String> memberMap = new HashMap<>();
        memberMap.put("Entity", "C01");
        ids.put("memberMap", memberMap);
        Map<String, Object> params = new HashMap<>();
        params.put("formulas", formulas);
        params.put("cellValue", "3300");
        params.put("ids", ids);
        params.put("org", "1003");
        return params;
    }

    /** each formula of the cell is a row; a V_DATA current-member variable becomes the cell's member */
    @Test
    void formulasOfTheCellAreListedWithTheCellMember() {
        // Two substitutions are checked: $Cur in V_DATA takes the member map's Entity C01, and the
        // empty first ACCT argument is filled with the org "1003".
        Launcher l = Launcher.open("bcm_formulalist", params(
                "V_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"None\",\"0\",\"D:Entity=$Cur\",\"D:Account=1001\")+ACCT(\"\",\"360011\",\"[360071]\",\"QC\",\"2025\",\"1\",\"\")"));
        // The raw cell value "3300" is shown with a thousands separator and two decimals.
        assertEquals("3,300.00", l.view().getModel().getValue("tracenumber"));
        assertEquals("V_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"None\",\"0\",\"D:Entity=C01\",\"D:Account=1001\")",
                l.view().getModel().getValue("detail", 0));
        assertEquals("ACCT(\"1003\",\"360011\",\"[360071]\",\"QC\",\"2025\",\"1\",\"\")", l.view().getModel().getValue("detail", 1));
    }

    /** a V row whose cell members cover every dimension lists each report template set up for those members */
    @Test
    void vRowListsTheMatchingTemplates() {
        Map<String, Object> params = params("V(\"A.1001\")");
        @SuppressWarnings("unchecked")
        Map<String, String> memberMap = (Map<String, String>) ((Map<String, Object>) params.get("ids")).get("memberMap");
        // Dimension and member pairs, read two at a time by the loop; the array length must stay
        // even or dims[i + 1] runs past the end.
        String[] dims = {"Scenario", "MRpt", "Year", "FY2025", "Period", "M_M01", "Currency", "CNY", "Process", "EIRpt", "AuditTrail",
                "EntityInput", "ChangeType", "Current", "InternalCompany", "ICNone", "MyCompany", "MCNone", "DataSort", "Default",
                "MultiGAAP", "PRC", "Metric", "FMONEY", "Account", "1001"};
        for (int i = 0; i < dims.length; i += 2) {
            memberMap.put(dims[i], dims[i + 1]);
        }
        Launcher l = Launcher.open("bcm_formulalist", params);
        java.util.List<String> templates = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : l.view().getModel().getEntryEntity("formulalist")) {
            templates.add(row.getLong("templateid") + " " + row.getString("template"));
        }
        // BSM, and P2XR01 of the Excel report import demo (29-csl.sql) and the floating P1R01 of the RPA import demo
        // (19-listjobs.sql), which are set up for the same members
        assertEquals(java.util.Arrays.asList("200101 BSM|合并资产负债表", "190221 P1R01|RPA资产表", "920011 P2XR01|Excel导入资产表"), templates);
    }

    /** old-style link of an ACCT row: the general ledger opens in the parent view; without a menu key it is refused */
    @Test
    void acctRowLinksToTheGeneralLedger() {
        Map<String, Object> params = params("ACCT(\"\",\"360011\",\"[360071]\",\"QC\",\"2025\",\"1\",\"\")");
        // Opened as a child so the link has a parent view. Without an itemKey the row gives a tip
        // and opens nothing.
        Launcher l = Launcher.openChild("bcm_formulacondition", "bcm_formulalist", null, params).play("rows:formulalist:0", "click:btnok");
        assertTrue(l.messages().contains("tip: 暂不支持联查到业务单据。"), l.shown().toString());
        params.put("itemKey", "linkgl");
        l = Launcher.openChild("bcm_formulacondition", "bcm_formulalist", null, params).play("rows:formulalist:0", "click:btnok");
        assertEquals("gl_rpt_generalledger", l.opened().get(l.opened().size() - 1).getFormId());
    }

    /** new-style link of a VS_DATA row opens the preview of its data */
    @Test
    void vsDataRowOpensThePreview() {
        // Turns on the new link style through the config table; the reset after the test removes
        // the row again.
        DB.execute(BCMConstant.DBROUTE, "insert into t_bcm_configsetting (fid, fmodelid, fnumber, fconfig) values (?, ?, ?, ?)",
                new Object[]{970101L, 0L, "isSupportNewLink", "1"});
        Launcher l = Launcher.open("bcm_formulalist",
                params("VS_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"None\",\"1\",\"D:Entity=C01,C02\",\"D:Account=1001\")"))
                .play("rows:formulalist:0", "click:btnok");
        assertTrue(l.shown().contains("[bcm_formulapreview] entry: entryentity[1] = {Entity=C02, Account=1001, FMONEY=800}"), l.shown().toString());
    }

    /** the voucher link of an ACCT row lists the book's vouchers of the period on the row's accounts: February's, not January's */
    @Test
    void acctRowLinksToTheVouchers() {
        // Period "2" here, against "1" elsewhere, so the asserted booked-date range proves the
        // row's own period is used.
        Map<String, Object> params = params("ACCT(\"\",\"360011\",\"[360071]\",\"QC\",\"2025\",\"2\",\"\")");
        params.put("itemKey", "linkvoucher");
        Launcher l = Launcher.openChild("bcm_formulacondition", "bcm_formulalist", null, params).play("rows:formulalist:0", "click:btnok");
        // Exactly one voucher row, with id 952303 and bill number JZ-0002.
        assertTrue(l.shown().contains("list: billlistap 1 rows") && l.shown().stream().anyMatch(s -> s.startsWith("  952303 {billno=JZ-0002")),
                l.shown().toString());
        assertEquals("[\"2025-02-01\",\"2025-02-28\"]", l.opened().get(l.opened().size() - 1).getCustomParam("bookeddate").toString());
    }
}
