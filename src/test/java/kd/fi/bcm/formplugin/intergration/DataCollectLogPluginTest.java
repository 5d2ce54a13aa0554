/*
 * Opens the data collection log list for model 1 with a scenario, year and period. It deletes one
 * log, clears the rest and registers formulas, counting the model's rows in bcm_datacollectlog
 * after each step.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DataCollectLogPluginTest {

    private static int logs() {
        return QueryServiceHelper.query("bcm_datacollectlog", "id", new QFilter[]{new QFilter("model", "=", 1L)}).size();
    }

    @Test
    void logsOfTheOpenersPeriodAreListedDeletedAndCleared() {
        Map<String, Object> params = new HashMap<>();
        // The model id is passed as the string 1, while scenario, year and period are long ids.
        params.put("KEY_MODEL_ID", "1");
        params.put("Scenario", 5002L);
        params.put("Year", 3002L);
        params.put("Period", 4011L);
        Launcher l = Launcher.open("bcm_datacollectlog_list", params);
        assertTrue(l.shown().contains("list: billlistap 2 rows"), l.shown().toString());
        int before = logs();
        l.play("rows:billlistap:1", "item:toolbarap:delete");
        assertTrue(l.messages().contains("success: 删除成功"), l.shown().toString());
        // Deleting the selected row removes exactly one log row of the model.
        assertEquals(before - 1, logs());
        // Clear and formula registration run in one play. The count is checked after both steps,
        // and registration reports its own success message.
        l.play("item:toolbarap:clear", "item:toolbarap:bar_register");
        assertEquals(0, logs());
        assertTrue(l.messages().contains("success: 公式注册已完成。"), l.shown().toString());
    }
}
