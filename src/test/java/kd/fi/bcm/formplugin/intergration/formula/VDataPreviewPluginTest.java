/*
 * Opens the preview form directly with a serialized formula, a single-formula flag and the field
 * to return, then checks the rows listed or the tip given. One test covers a multi-row formula on
 * extended data, the other an unresolved $Cur variable.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class VDataPreviewPluginTest {

    private static Launcher open(String formula, boolean single, String returnField) {
        Map<String, Object> params = new HashMap<>();
        // The formula goes in byte-serialized under PREVIEW_FORMULA, not as plain text.
        params.put("PREVIEW_FORMULA", ObjectSerialUtil.toByteSerialized(formula));
        params.put("isSingleFormula", single);
        params.put("returnField", returnField);
        return Launcher.open("bcm_formulapreview", params);
    }

    /** a multi-row formula on extended data: one row per shown column values, the amount summed */
    @Test
    void multiRowFormulaShowsOneRowPerShownValues() {
        // Account 1122 is excluded and any P4CUST is taken, and single is false, so each shown
        // value combination gets its own row.
        Launcher l = open("VS_DATA(\"CM_EXT\",\"CM01\",\"P4EM\",\"P4AMT\",\"None\",\"1\",\"D:Entity=G01#30\",\"!D:Account=1122\",\"X:P4CUST=*\")",
                false, "P4AMT");
        assertEquals(4, l.view().getModel().getEntryEntity("entryentity").size());
        assertTrue(l.shown().contains("entry: entryentity[0] = {Entity=C01, P4CUST=KH01, P4AMT=130}"), l.shown().toString());
    }

    /** a formula that cannot be fetched shows why and no rows */
    @Test
    void unfetchableFormulaShowsTheReason() {
        Launcher l = open("V_DATA(\"CM\",\"CM01\",\"\",\"FMONEY\",\"None\",\"0\",\"D:Entity=$Cur\")", true, "FMONEY");
        // $Cur has no member assigned, so the tip names the Entity dimension and the list below
        // stays empty.
        assertTrue(l.messages().contains("tip: 维度Entity的成员为变量$Cur，请先指定成员。"), l.shown().toString());
        assertEquals(0, l.view().getModel().getEntryEntity("entryentity").size());
    }
}
