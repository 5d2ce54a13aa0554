/*
 * Opens the formula selection page with the Entity and Account dimensions shown, and confirms with
 * only the entity set. It then sets the account and confirms again: the first confirm must end in
 * a tip before the second returns numbers.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class VDataSelectPluginTest {

    @Test
    void everyShownDimensionNeedsAMemberBeforeNumbersAreReturned() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("SHOW_DIMS", Arrays.asList("Entity", "Account"));
        Launcher l = Launcher.open("bcm_formulaselect", params).play("set:entity=1003", "click:btn_ok");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("metadata: flexpanelap ") && s.contains("\"key\":\"account\"")), l.shown().toString());
        assertTrue(l.messages().contains("tip: 科目维度不能为空。"), l.shown().toString());
        l.play("set:account=2003", "click:btn_ok");
        // Members are set by id (1003, 2003), but the returned map holds their numbers, keyed by
        // dimension name.
        assertTrue(l.shown().contains("returned: {Entity=C01, Account=1001}"), l.shown().toString());
    }
}
