/*
 * Opens the dialog that adds one investment relation to a paper, for model 1 and a fixed scenario,
 * year, period and unit org. Under the ordinary process it derives the org, the shareholder and
 * the type itself, locks those fields and returns them with the chosen investee. Under the
 * relation process it keeps the given org.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;

class InvSheetRelationAddPluginTest {

    /**
     * Template 700301 uses the ordinary process and 700302 uses the relation process.
     */
    private static Launcher open(long templateId) {
        Map<String, Object> params = new HashMap<>();
        params.put("templateId", templateId);
        params.put("model", 1L);
        params.put("KEY_MODEL_ID", 1L);
        params.put("scenario", 5002L);
        params.put("year", 3002L);
        params.put("period", 4011L);
        params.put("unitorg", 1003L);
        return Launcher.open("bcm_invsheetrelationadd", params);
    }

    @Test
    void ordinaryProcessDerivesOrgShareholderAndTypeAndReturnsThem() {
        Launcher l = open(700301L);
        // Although unit org 1003 is passed in, the ordinary process replaces it with G01 and fills
        // shareholder C01.
        assertEquals("G01", ((DynamicObject) l.view().getModel().getValue("unitorg")).getString("number"));
        assertEquals("C01", ((DynamicObject) l.view().getModel().getValue("sharecompany")).getString("number"));
        assertTrue(l.shown().contains("enable: false unitorg,sharecompany,relationtype"));
        kd.bos.mvc.form.FormView view = l.view();
        l.play("set:investcompany=1004", "click:btn_ok");
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        // The returned map holds ids rather than objects for the orgs, while relationtype comes
        // back as the full object.
        assertEquals(1002L, returned.get("unitorg"));
        assertEquals(11003L, returned.get("sharecompany"));
        assertEquals(1004L, returned.get("investcompany"));
        assertEquals(700001L, ((DynamicObject) returned.get("relationtype")).getLong("id"));
    }

    @Test
    void relationProcessKeepsGivenOrgAndNeedsBothCompanies() {
        Launcher l = open(700302L);
        assertEquals(1003L, ((DynamicObject) l.view().getModel().getValue("unitorg")).getLong("id"));
        // With no companies chosen, ok ends in an error message rather than returning data.
        l.play("click:btn_ok");
        assertTrue(l.messages().contains("error: 数据已过期，请重新选择！"));
    }
}
