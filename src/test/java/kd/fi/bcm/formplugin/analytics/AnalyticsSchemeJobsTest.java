/*
 * Drives three analytics dialogs through the Launcher: the condition dialog, the scheme editing
 * dialog and the scheme list. Each test checks what the dialog returns to its caller and which
 * tips stop it first; model() supplies the model id the scheme forms open with.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AnalyticsSchemeJobsTest {

    private static Map<String, Object> model() {
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        return p;
    }

    @Test
    void conditionDialogParsesAndReturnsTheCondition() {
        // The condition string is comma separated; the test expects "a,b" to land together in
        // entry row 2 as an in condition.
        Launcher l = Launcher.open("bcm_analysisconditon", Collections.singletonMap("condition", "=100,%ab,a,b"));
        assertTrue(l.shown().contains("entry: entryentity[2] = {combofield=in, textfield=a,b}"));
        // Editing row 0 to 200 changes only the first part of the returned condition, leaving the
        // rest as passed in.
        l.play("set:entryentity.textfield[0]=200", "click:btnok");
        assertTrue(l.shown().contains("returned: =200,%ab,a,b"));
    }

    @Test
    void schemeDialogValidatesBeforeReturning() {
        Launcher l = Launcher.open("bcm_analyticsscheme", model());
        // The first OK is refused for a number containing a dot, the second for permission range 2
        // with no permission class chosen.
        l.play("set:number=a.b", "set:name=n", "click:btnok", "set:number=N1", "set:permrange=2", "click:btnok");
        assertTrue(l.messages().contains("tip: 编码不可包含数字，字母和下划线以外的字符。"));
        assertTrue(l.messages().contains("tip: 请选择权限类。"));
        l.play("set:permrange=1", "click:btnok");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("returned: ") && s.contains("number=N1")));
    }

    @Test
    void schemeListAppliesOneRowAndDeletes() {
        // This test deletes scheme S02, so data is reset before it runs.
        StandInDatabase.reset();
        Launcher l = Launcher.open("bcm_analyticsscheme_list", model());
        // Selecting two rows and pressing OK is refused with a tip instead of returning.
        l.play("rows:billlistap:0,1", "click:btnok");
        assertTrue(l.messages().contains("tip: 请选择单行。"));
        l.play("rows:billlistap:1", "click:delete");
        assertTrue(l.messages().contains("success: 删除成功。"));
        assertFalse(QueryServiceHelper.exists("bcm_analyticsscheme_base", new QFilter("number", "=", "S02").toArray()));
        l.play("rows:billlistap:0", "click:btnok");
        // Row 0 is returned as its scheme id together with the key of the button pressed.
        assertTrue(l.shown().contains("returned: {schemeId=400001, type=btnok}"));
    }
}
