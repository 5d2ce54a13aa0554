/*
 * Runs the exchange-rate formula dialog through the launcher and checks both directions of the
 * formula text. An existing V(...) formula should fill the source and target currency combos, and
 * confirm should rebuild the same text from the combos. Each test opens the form for model 1 in
 * draft mode and reads the result from the form's return data.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;

class InvExcRateFormulaPluginTest {

    /**
     * Leaving out the formula key opens the form with no formula, so the combos keep their
     * defaults.
     */
    private static Launcher open(String formula) {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("is_draft", true);
        if (formula != null) {
            params.put("formula", formula);
        }
        return Launcher.open("bcm_invexcrateformula", params);
    }

    @Test
    void givenRateFormulaFillsTheCurrencyCombosAndConfirmBuildsItAgain() {
        Launcher l = open("V(\"A.1122\",\"R.$INVESTORGEC\",\"C.USD\")");
        FormView view = l.view();
        assertEquals("3", view.getModel().getValue("combo_currency_src"));
        assertEquals("USDnum", view.getModel().getValue("combo_currency_tar"));
        // The target combo is expected to hold the fixed items 1 to 6, plus one entry taken from
        // the formula's own currency, keyed by its number with a num suffix.
        assertTrue(l.shown().contains("combo: combo_currency_tar = [1=被投资单位本位币, 2=被投资单位上级币, 3=投资单位本位币, 4=投资单位上级币, "
                + "5=共同父级本位币, 6=指定成员, USDnum=美元]"));
        // Confirm builds the text from the combos again, so getting back the exact input shows no
        // dimension was lost on the round trip.
        l.op("confirm");
        assertEquals("V(\"A.1122\",\"R.$INVESTORGEC\",\"C.USD\")", view.getReturnData());
    }

    @Test
    void newRateFormulaTakesTheDefaultsAndLeavesUnchosenDimensionsToTheContext() {
        Launcher l = open(null);
        FormView view = l.view();
        // The source combo is never set here, so the R part of the result comes from its default.
        l.set("bcm_accountmembertree", 2004L).set("combo_currency_tar", "5").op("confirm");
        assertEquals("V(\"A.1122\",\"R.$HOLDERORGEC\",\"C.$COMMONORGEC\")", view.getReturnData());
    }

    @Test
    void memberPickFromTheFilteredPickerBecomesTheTargetCurrency() {
        Launcher l = open(null);
        l.set("bcm_accountmembertree", 2004L).set("combo_currency_tar", "6");
        // Choosing item 6 opens the single-member picker, and this checks that USD is row 1 and
        // that no row has a number starting with EC.
        assertTrue(l.shown().contains("[bcm_singlemember] entry: entryentity[1] = {memberid=6006, number=USD, name=美元}")
                && l.shown().stream().noneMatch(s -> s.contains("number=EC")), l.shown().toString());
        // The returned formula is read from the root form, the first form opened, after btnok has
        // closed the picker.
        l.play("row:entryentity:1", "click:btnok").op("confirm");
        assertEquals("V(\"A.1122\",\"R.$HOLDERORGEC\",\"C.USD\")", l.root().getReturnData());
    }
}
