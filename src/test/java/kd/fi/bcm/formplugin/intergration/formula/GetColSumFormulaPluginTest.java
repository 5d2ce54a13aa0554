/*
 * Checks the column-sum formula dialog and ExpressParser. A full XGETCOLSUM text must load into
 * the dialog's fields, the bcm_getcolsumpanel scope panel and the condition rows, and come back
 * identical on confirm. Confirm must refuse a dialog with no model or with a condition row that
 * lacks a value. The parser must pull the call out of surrounding expression text.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.formula.calculate.XGetColSum;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;

class GetColSumFormulaPluginTest {

    /**
     * The last two arguments are the scope text, which the panel shows as a member description,
     * and the condition text, which becomes condition rows.
     */
    private static final String FORMULA = "XGETCOLSUM(\"P3EM\",\"P3AMT\",\"S.MRpt\",\"Y.FY2025\",\"P.M_M01\",\"E.C01\",\"C.CNY\",\"R.IRpt\",\"AT.EntityInput\","
            + "\"E[C01].30(),P3CUST.include(K01)\",\"P3AMT.lessThanEqual(100)\")";

    /** the dialog loads a formula into its fields, scope panel and condition rows, and confirm writes the same formula back */
    @Test
    void formulaIsLoadedAndWrittenBackUnchanged() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("formula", FORMULA);
        Launcher l = Launcher.open("bcm_getcolsumformula", params);
        // P3AMT.lessThanEqual(100) is loaded as condition row 1, with the field shown as number,
        // name and id, and with value 100.
        assertTrue(l.shown().contains("[bcm_getcolsumformula] entry: entryentity[1] = {entryextendsfield=P3AMT 合同金额 (390121), method=8, conditionvalue=100}"), l.shown().toString());
        assertTrue(l.shown().contains("[bcm_getcolsumpanel] field: mdfieldpanelentity = 子公司一的本身及子代"), l.shown().toString());
        l.play("on:bcm_getcolsumformula:click:confirm");
        // Round trip: the returned data must equal FORMULA character for character.
        assertEquals(FORMULA, String.valueOf(l.root().getReturnData()));
    }

    @Test
    void confirmNeedsAModelAndConditionRowsNeedAValue() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        // No formula is passed, so no data model is set and confirm is refused.
        Launcher l = Launcher.open("bcm_getcolsumformula", params).click("confirm");
        assertTrue(l.messages().contains("error: 拓展数据模型不允许为空。"), l.shown().toString());
        // Emptying the argument of lessThanEqual leaves a condition row with no value, which
        // confirm rejects.
        params.put("formula", FORMULA.replace("lessThanEqual(100)", "lessThanEqual()"));
        l = Launcher.open("bcm_getcolsumformula", params).play("on:bcm_getcolsumformula:click:confirm");
        assertTrue(l.shown().contains("error: 拓展字段成员范围设置每行不允许为空，请检查后填入或者删除行。"), l.shown().toString());
    }

    /** only known formulas are taken out of the text; the rest of the text stays, with the formula's code in its place */
    @Test
    void parserTakesOutColumnSumsAndKeepsTheRest() {
        // The leading "=" is dropped, the lower-case call is still matched and replaced by the
        // code "A", and ROUND and the arithmetic stay as text.
        Pair<String, List<IFormula>> pair = new ExpressParser().parse("=ROUND(xgetcolsum(\"M\",\"F\")*(2+1),2)", new EncoderService());
        assertEquals("ROUND(A*(2+1),2)", pair.p1);
        assertEquals(1, pair.p2.size());
        assertTrue(pair.p2.get(0) instanceof XGetColSum);
        // The first two parameters are the call's quoted arguments with the quotes removed.
        assertEquals(Arrays.asList("M", "F"), Arrays.asList(pair.p2.get(0).getParamList().get(0), pair.p2.get(0).getParamList().get(1)));
    }
}
