/*
 * Opens the convert-difference V formula form with a formula string and checks how it fills the
 * member fields and the currency combo, and what formula confirm returns. The second test inserts
 * an ExchangeRate parent and a ClosingRate leaf into model 1's account structure, then opens the
 * form on ClosingRate. It resets the database before and after, so the added rows reach no other
 * test. With that account the form hides the entity tree and the currency combo but not the year
 * and period trees, and a change of currency sets the audit trail.
 */
package kd.fi.bcm.formplugin.convertdifference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;

class ConvertDiffVFormulaPluginTest {

    private static Launcher open(String formula) {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("formula", formula);
        return Launcher.open("bcm_convertdiffvformula", params);
    }

    @Test
    void givenFormulaFillsTheMembersAndTheCurrencyComboAndConfirmBuildsItAgain() {
        // Members come as prefix.number pairs; the C. part sets the currency combo, not a member
        // field.
        Launcher l = open("V(\"E.C01\",\"A.1122\",\"AT.EntityInput\",\"C.CvtBefore\",\"DS.Default\")");
        FormView view = l.view();
        assertEquals("CvtBefore", view.getModel().getValue("cvtdiffcurrency"));
        // datasort holds the member object, so its number is read from the DynamicObject.
        assertEquals("Default", ((DynamicObject) view.getModel().getValue("datasort")).getString("number"));
        l.op("confirm");
        // The rebuilt formula has a fixed order with the currency last, and the MG and MT parts
        // missing from the input come back as MGNone and MTNone.
        assertEquals("V(\"E.C01\",\"A.1122\",\"AT.EntityInput\",\"DS.Default\",\"MG.MGNone\",\"MT.MTNone\",\"C.CvtBefore\")", view.getReturnData());
    }

    /** CM01's preset rate account ClosingRate under ExchangeRate, for this test only (other tests count the account root's children) */
    private static void addRateAccount() throws Exception {
        // The rows are inserted with plain JDBC on the database connection. Each row's seven
        // values fill the placeholders in order, and model 1, dimension 12 and sequence 90 are
        // fixed in the SQL.
        String sql = "INSERT INTO t_bcm_structofaccount (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq,"
                + " fstoragetype, flongnumber) VALUES (?, ?, ?, 1, 12, ?, ?, ?, 90, '1', ?)";
        // ExchangeRate sits under 2001 at level 2 and is not a leaf; ClosingRate sits under it at
        // level 3 as a leaf, with matching long numbers.
        Object[][] rows = {{780001L, "ExchangeRate", "汇率", 2001L, 2, false, "Account!ExchangeRate"},
                {780002L, "ClosingRate", "期末汇率", 780001L, 3, true, "Account!ExchangeRate!ClosingRate"}};
        for (Object[] row : rows) {
            // One statement per row, closed by try-with-resources.
            try (java.sql.PreparedStatement ps = StandInDatabase.connection().prepareStatement(sql)) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
        }
    }

    @Test
    void rateAccountHidesAllButAccountYearAndPeriodAndTheCurrencyPicksTheAuditTrail() throws Exception {
        // The reset comes first, so the form sees the inserted rows on top of the reset data.
        StandInDatabase.reset();
        addRateAccount();
        try {
            rateAccount();
        } finally {
            StandInDatabase.reset();
        }
    }

    private static void rateAccount() {
        Launcher l = open("V(\"A.ClosingRate\",\"AT.TraDif\",\"C.CvtBefore\")");
        FormView view = l.view();
        // a TraDif audit trail drops the currency: the combo falls back to the converted currency
        assertEquals("CvtAfter", view.getModel().getValue("cvtdiffcurrency"));
        List<String> shown = l.shown();
        // The entity tree and the currency combo are hidden for the rate account.
        assertTrue(shown.contains("visible: false bcm_entitymembertree"));
        assertTrue(shown.contains("visible: false cvtdiffcurrency"));
        // The year and period trees must not be hidden.
        assertTrue(shown.stream().noneMatch(s -> s.equals("visible: false bcm_fymembertree") || s.equals("visible: false bcm_periodmembertree")));
        // Even with the combo hidden, setting CvtBefore puts ATTotal in the audit trail and
        // CvtAfter puts EntityInput.
        l.set("cvtdiffcurrency", "CvtBefore");
        assertEquals("ATTotal", ((DynamicObject) view.getModel().getValue("bcm_audittrialmembertree")).getString("number"));
        l.set("cvtdiffcurrency", "CvtAfter");
        assertEquals("EntityInput", ((DynamicObject) view.getModel().getValue("bcm_audittrialmembertree")).getString("number"));
    }
}
