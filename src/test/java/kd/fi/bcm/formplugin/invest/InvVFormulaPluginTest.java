/*
 * Runs the V-formula dialog for model 1, turning a formula into its dimension fields and back
 * again. Confirm writes the dimensions in a fixed order, whatever order the input used. On a new
 * formula it refuses to finish until the organization dimensions and then the data dimensions are
 * set.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;

class InvVFormulaPluginTest {

    /**
     * With draft true and no formula, the form starts as a new formula with the
     * fetch-from-direct-superior default.
     */
    private static Launcher open(String formula, boolean draft) {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        if (formula != null) {
            params.put("formula", formula);
        }
        params.put("is_draft", draft);
        return Launcher.open("bcm_invvformula", params);
    }

    @Test
    void givenFormulaFillsTheFieldsAndConfirmBuildsItAgainInDimensionOrder() {
        Launcher l = open("V(\"E.HolderOrg\",\"A.1122\",\"C.HOLDERORGEC\",\"I.C02\",\"M.InvestOrg\",\"AT.EntityInput\",\"CT.Closing\","
                + "\"DS.Default\",\"MG.PRC\",\"MT.FMONEY\",\"FS.COMMONPARENT\",\"RC.LegalView\")", false);
        FormView view = l.view();
        assertEquals("1", view.getModel().getValue("comboorg"));
        assertEquals("C02", l.view().getModel().getValue("comboic"));
        assertEquals("2", l.view().getModel().getValue("combofsconfig"));
        l.op("confirm");
        // The expected text moves AT and CT right after C, and keeps every other dimension where
        // it was.
        assertEquals("V(\"E.HolderOrg\",\"A.1122\",\"C.HOLDERORGEC\",\"AT.EntityInput\",\"CT.Closing\",\"I.C02\",\"M.InvestOrg\","
                + "\"DS.Default\",\"MG.PRC\",\"MT.FMONEY\",\"FS.COMMONPARENT\",\"RC.LegalView\")", view.getReturnData());
    }

    @Test
    void newFormulaFetchesFromTheDirectSuperiorAndNeedsTheOrgDimensions() {
        Launcher l = open(null, true);
        FormView view = l.view();
        assertEquals("1", view.getModel().getValue("combofsconfig"));
        // With nothing set, the first required check to fail is the organization one.
        assertEquals("组织不能为空。", assertThrows(KDBizException.class, () -> l.op("confirm")).getMessage());
        l.set("comboorg", "2").set("combcurrency", "5").set("comboic", "1").set("combomyorg", "2")
                .set("bcm_faccount", 2004L).set("bcm_faudittrail", 8002L).set("bcm_fchangetype", 9004L);
        // Setting the organization and account fields moves the failure on to the data-sort check.
        assertEquals("数据分类不能为空。", assertThrows(KDBizException.class, () -> l.op("confirm")).getMessage());
        l.set("bcm_fdatasort", 13002L).set("bcm_fmultigaap", 13102L).set("bcm_fmetric", 13202L).op("confirm");
        // Combo choices become $-prefixed references, and the FS default becomes $DIRECTSUPER. RC
        // is left out because it was never set.
        assertEquals("V(\"E.$InvestOrg\",\"A.1122\",\"C.$COMMONORGEC\",\"AT.EntityInput\",\"CT.Closing\",\"I.$HolderOrg\",\"M.$InvestOrg\","
                + "\"DS.Default\",\"MG.PRC\",\"MT.FMONEY\",\"FS.$DIRECTSUPER\")", view.getReturnData());
    }

    @Test
    void pickedInternalCompanyBecomesTheComboValue() {
        // Setting comboic to 3 opens a company picker, and row 2 is the company whose number C02
        // becomes the combo value.
        Launcher l = open(null, false).play("set:comboic=3", "row:entryentity:2", "click:btnok");
        assertEquals("C02", l.root().getModel().getValue("comboic"));
    }
}
