/*
 * Opens the check-context view with a serialized CheckParam in which only the scenario changes,
 * clicks the query button and reads two labels: labelap holds the check context as JSON and
 * labelap1 the templates found for the organizations. One test expects a successful context for
 * orgs C01 and C02 with template CKT01. The other expects a scenario without templates to be
 * reported, and expects a change of entity to clear the context label before the next query.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class CheckContextInfoPluginTest {

    /**
     * Builds the launch parameters. The CheckParam travels byte-serialized under checkParam, and
     * KEY_MODEL_ID 1 matches the id of its first pair, CM01.
     */
    private static Launcher open(long sceneId, String sceneNumber) {
        CheckParam param = new CheckParam(Pair.onePair(1L, "CM01"), Pair.onePair(sceneId, sceneNumber), Pair.onePair(3002L, "FY2025"),
                Pair.onePair(4011L, "M_M01"), Pair.onePair(1002L, "G01"), null, true, false, null, "all", null,
                CheckCreateTypeEnum.CHECK_CREATE);
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("checkParam", ObjectSerialUtil.toByteSerialized(param));
        return Launcher.open("bcm_checkcontext_view", params);
    }

    @Test
    void queryShowsTheContextAndTheTemplatesOfEachOrgUnderTheEntity() {
        // click returns the launcher, so the view can be read right after the query.
        Launcher l = open(5002L, "MRpt").click("btn_query");
        String context = ((Label) l.view().getControl("labelap")).getText();
        String templates = ((Label) l.view().getControl("labelap1")).getText();
        // The label text is JSON, so matching the quoted pair "errorCode":"success" checks the
        // field's value and not a bare word; the whole text is the failure message.
        assertTrue(context.contains("\"checkResult\"") && context.contains("\"errorCode\":\"success\""), context);
        assertTrue(templates.contains("\"C01\"") && templates.contains("\"C02\"") && templates.contains("CKT01"), templates);
    }

    @Test
    void sceneWithoutTemplatesIsReportedAndChangingTheOrgClearsTheLabels() {
        // the template applies to scenario MRpt only
        Launcher l = open(5003L, "Budget").click("btn_query").set("entity", 1001L);
        // Setting entity after a query empties labelap, so an old context never stands beside
        // another org.
        assertEquals("", ((Label) l.view().getControl("labelap")).getText());
        l.click("btn_query");
        // Scenario Budget has no template, so the second query reports that org Entity has no
        // usable check template assigned.
        assertTrue(((Label) l.view().getControl("labelap")).getText().contains("组织Entity没有分配可用的对账模板。"));
    }
}
