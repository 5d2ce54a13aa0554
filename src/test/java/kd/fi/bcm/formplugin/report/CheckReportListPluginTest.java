/*
 * Tests the check-report list opened in the check-report tab of the report process page. Clicking
 * a fetch formula by its UUID must select and tag one report cell. A judgment formula, or a
 * formula whose template is missing, must not locate anything.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.chkcheck.model.VTFormula;

/**
 * 勾稽检查报告列表（bcm_checkreport，CheckReportListPlugin）：在报表编制页的校验报告页签中列出，点击公式中的取数公式定位报表单元格
 */
class CheckReportListPluginTest {

    /**
     * A V formula naming a template and members for every dimension. VTFormula derives the UUID
     * used in the link key from it.
     */
    private static final String V = "V(\"@TMP.P2XR01\",\"E.C01\",\"S.MRpt\",\"Y.FY2025\",\"P.M_M01\",\"C.CNY\",\"A.1001\")";

    @BeforeEach
    void freshData() {
        // Needed because the second test rewrites a t_bcm_chkreport row.
        StandInDatabase.reset();
    }

    private static Launcher openList() {
        return Launcher.open("bcm_cslreportprocess", Collections.singletonMap("reportId", 990021L)).play("tab:annotatetab:checkkreport");
    }

    private static String uuid(String formula) {
        // Uses the UUID of the first element of the pair's p2 list; the link action is
        // "column#uuid:row".
        return new VTFormula(formula).getPair().p2.get(0).getUUID();
    }

    @Test
    void clickOnAFormulaLocatesItsCellInTheReport() {
        Launcher l = openList();
        assertTrue(l.shown().contains("list: billlistap 1 rows"), l.shown().toString());
        l.play("link:billlistap:lformula#" + uuid(V) + ":0");
        assertTrue(l.shown().contains("client: report.setSelections[{cc=1, rc=1, r=1, c=1}]"), l.shown().toString());
        assertTrue(l.shown().contains("client: report.setCellTag[[{cc=1, rc=1, r=1, c=1, tag=true}]]"), l.shown().toString());
    }

    @Test
    void judgeFormulaAndFormulaWithoutTemplateDoNotLocate() {
        // An "x" link on the rformula column must produce no setSelections call.
        Launcher l = openList().play("link:billlistap:rformula#x:0");
        assertFalse(l.shown().stream().anyMatch(s -> s.startsWith("client: report.setSelections")), l.shown().toString());
        // Rewrites the formula without a template number, so the link yields a tip instead of a
        // location.
        DB.execute(DBRoute.base, "UPDATE t_bcm_chkreport SET ffullrformula = ? WHERE fid = ?", new Object[]{"V(\"A.1001\")", 990031L});
        l = openList().play("link:billlistap:rformula#" + uuid("V(\"A.1001\")") + ":0");
        assertTrue(l.messages().contains("tip: 该勾稽公式未关联任何报表模板，无法定位。"), l.messages().toString());
    }
}
