/*
 * Drives the elimination-paper log search form from model, scenario, year, period and entity
 * parameters. Query opens the log result form with the chosen conditions passed as a filter list.
 * Reset clears the optional fields but keeps the defaults passed in.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.Launcher;

/**
 * 权益抵销底稿日志查询（bcm_invlimsheetlogsearch）：查询按所选条件打开日志结果页签；体系等必录条件为空时停止。
 */
class InvLimSheetLogSearchPluginTest {

    /**
     * These ids fill the form's required defaults, and entity 1003 is the one that reset keeps.
     */
    private static Map<String, Object> params() {
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("scenario", 5002L);
        p.put("year", 3002L);
        p.put("period", 4011L);
        p.put("entity", 1003L);
        return p;
    }

    @Test
    void queryOpensTheLogResultWithTheConditions() {
        Launcher l = Launcher.open("bcm_invlimsheetlogsearch", params()).play("set:opertype=1", "item:toolbarap:btn_query");
        // The result form is the last form the launcher opened.
        FormShowParameter result = l.opened().get(l.opened().size() - 1);
        assertEquals("bcm_invlimsheetlogresult", result.getFormId());
        assertEquals("bcm_invlimsheetlog", result.getCustomParam("entityType"));
        List<?> filter = result.getCustomParam("filter");
        // Index 4 of the filter holds the organization condition, given as the entity's number C01
        // rather than its id.
        assertEquals(Triple.of("orgunit", "=", "C01"), filter.get(4));
        // The opertype value 1 appears in the filter as an operation condition.
        assertTrue(filter.contains(Triple.of("operation", "=", "1")), filter.toString());
    }

    @Test
    void resetKeepsTheDefaultsAndMissingEntityStopsTheQuery() {
        Launcher l = Launcher.open("bcm_invlimsheetlogsearch", params()).play("set:opertype=2", "item:toolbarap:btn_reset");
        // Reset clears opertype but keeps the entity it was opened with.
        assertNull(l.view().getModel().getValue("opertype"));
        assertEquals(1003L, ((kd.bos.dataentity.entity.DynamicObject) l.view().getModel().getValue("entity")).getLong("id"));
        // Clearing the entity makes the query stop with a KDBizException instead of opening the
        // result form.
        l.play("set:entity=");
        assertEquals("所属组织不能为空。", assertThrows(KDBizException.class, () -> l.item("toolbarap", "btn_query")).getMessage());
    }
}
