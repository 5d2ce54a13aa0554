/*
 * Opens the condition dialog with a comma-separated condition, checks how it splits into entry
 * rows and rejoins on OK, and checks that an operator without a value is refused when the form
 * opens.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;

class FormulaConditionPluginTest {

    @Test
    void conditionIsSplitIntoRowsAndJoinedBackOnOk() {
        // ">=100" becomes row 0, "%abc" becomes a like row without the %, and the trailing
        // "A01,A02" stays together as one in row.
        Launcher l = Launcher.open("bcm_formulacondition", Collections.singletonMap("condition", ">=100,%abc,A01,A02"));
        assertTrue(l.shown().contains("entry: entryentity[1] = {combofield=like, textfield=abc}"), l.shown().toString());
        assertTrue(l.shown().contains("entry: entryentity[2] = {combofield=in, textfield=A01,A02}"), l.shown().toString());
        // Only row 0's value changes, so the returned text differs from the input solely in 100
        // becoming 200.
        l.play("set:entryentity.textfield[0]=200", "click:btnok");
        assertTrue(l.shown().contains("returned: >=200,%abc,A01,A02"), l.shown().toString());
    }

    @Test
    void operatorWithoutValueIsRefused() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> Launcher.open("bcm_formulacondition", Collections.singletonMap("condition", "=1,>=")));
        assertEquals("'>='条件请设置具体值。", e.getMessage());
    }
}
