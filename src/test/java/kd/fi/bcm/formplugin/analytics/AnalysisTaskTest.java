/*
 * Runs the AnalysisTask background job over analytics solution 490201 and checks the JSON it
 * returns. The JSON carries a success flag, a message, the solution name and a byte-serialized
 * AnalysisTaskResult whose cache id points to the cached rows. A solution reaches the job either
 * as a task command replayed through the Launcher, or as an object loaded, edited in memory and
 * handed to LocalJobDispatcher by run. The second path lets a test change page members, filters or
 * columns before the job reads them. Data is reset after each test, so rows cached by one run do
 * not carry into the next.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.schedule.executor.LocalJobDispatcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.vo.AnalysisTaskResult;

class AnalysisTaskTest {

    /**
     * Fully qualified job class; it is both the target of the task: command and the key given to
     * LocalJobDispatcher.
     */
    private static final String TASK = "kd.fi.bcm.formplugin.analytics.AnalysisTask";

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    /** customer -> amount of the rows the task cached */
    private static Map<String, String> amounts(AnalysisTaskResult result) {
        // Columns are found by name in the result's field list, so the map does not depend on
        // column order; a later row with the same customer overwrites an earlier one.
        Map<String, String> amounts = new LinkedHashMap<>();
        int cust = result.getFieldList().indexOf("textext3");
        int amt = result.getFieldList().indexOf("numext3");
        for (Row row : DataSetUtil.getAllData(result.getCacheId())) {
            // stripTrailingZeros alone would turn 100.0000 into 1E+2, and toPlainString then
            // prints it as 100, the form the expected maps use.
            amounts.put((String) row.get(cust), ((BigDecimal) row.get(amt)).stripTrailingZeros().toPlainString());
        }
        return amounts;
    }

    private static JSONObject run(DynamicObject solution) {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        // The job takes the solution as serialized bytes, so in-memory edits made by a test travel
        // with it.
        params.put("solution", ObjectSerialUtil.toByteSerialized(solution));
        // getData is a JSON string; parsing it exposes the success, message, solutionname and
        // result keys the tests read.
        return JSONObject.parseObject(LocalJobDispatcher.run(TASK, params).getData());
    }

    @Test
    void extendedSolutionSumsTheAmountPerCustomerOfThePageMembers() {
        // The command passes modelId as a long and the solution as serialized entry 490201, the
        // same inputs run builds from a loaded object.
        Launcher l = Launcher.tasks().play("task:" + TASK + "?modelId=long:1&solution=ser1:bcm_analyticssoluentry:490201");
        // The last shown line is the task's completion line; cutting the "task: done data=" prefix
        // leaves only the JSON payload.
        JSONObject data = JSONObject.parseObject(l.shown().get(l.shown().size() - 1).substring("task: done data=".length()));
        // The job's message is the assertion text, so a failed run reports its own reason.
        assertTrue(data.getBoolean("success"), data.getString("message"));
        assertEquals("客户应收", data.getString("solutionname"));
        AnalysisTaskResult result = ObjectSerialUtil.deSerializedBytes(data.getString("result"));
        assertEquals(Arrays.asList("P4AMT"), result.getFmoneyNums());
        assertEquals(Arrays.asList("P4CUST"), result.getRowExtSelects());
        // P4AMT is the measure and P4CUST the row field, so neither the measure nor the row
        // selection sits on the row or page axis.
        assertFalse(result.isFmoneyInRow() || result.isFmoneyInPage());
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("KH01", "100");
        expected.put("KH02", "50");
        assertEquals(expected, amounts(result));
    }

    @Test
    void parentOrgTakesItsChildrensRowsAndAmountConditionsFilterRows() {
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(490201L, "bcm_analyticssoluentry");
        // Only the Entity page member is changed; the other page dimensions keep the solution's
        // saved members.
        for (DynamicObject page : solution.getDynamicObjectCollection("pagedim")) {
            if ("Entity".equals(page.getDynamicObject("dimid").getString("number"))) {
                page.set("menberid", "1002");
            }
        }
        // The filter names the extended field with the |ext suffix; with this condition only KH01
        // is left in the result.
        DynamicObject filter = solution.getDynamicObjectCollection("filter").addNew();
        filter.set("number", "P4AMT|ext");
        filter.set("condition", ">=60,<0");
        AnalysisTaskResult result = ObjectSerialUtil.deSerializedBytes(run(solution).getString("result"));
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("KH01", "170");
        assertEquals(expected, amounts(result));
    }

    @Test
    void solutionWithoutColumnsOrMeasureFails() {
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(490201L, "bcm_analyticssoluentry");
        solution.getDynamicObjectCollection("coldim").clear();
        JSONObject data = run(solution);
        assertFalse(data.getBoolean("success"));
        assertEquals("请给行列维选择维度成员。", data.getString("message"));

        solution = BusinessDataServiceHelper.loadSingle(490201L, "bcm_analyticssoluentry");
        // A freshly loaded solution is used again so only one piece is missing; an empty
        // colextdims keeps the column but removes its measure.
        solution.getDynamicObjectCollection("coldim").get(0).set("colextdims", "");
        data = run(solution);
        assertFalse(data.getBoolean("success"));
        assertEquals("度量不能为空。", data.getString("message"));
    }
}
