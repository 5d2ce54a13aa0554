/*
 * Runs SQL text through the query page. open() builds the page with the unit-test flag, model id 1
 * and number CM01 and feeds back an ok login result. run() types SQL into sqlarea and clicks the
 * given button, and the tests read the forms opened and the information text area.
 */
package kd.fi.bcm.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class SqlQueryPluginTest {

    /** The query page on CM01, its login check passed. */
    static Launcher open() {
        Map<String, Object> params = new HashMap<>();
        params.put("isUnitTest", true);
        params.put("model_id", 1L);
        params.put("KEY_MODEL_NUMBER", "CM01");
        return Launcher.open("bcm_query_mainpage", params).returnData(Collections.singletonMap("status", "ok"));
    }

    /**
     * Each call opens a new page, so tests that use it share no page state.
     */
    private static Launcher run(String sql, String button) {
        return open().set("sqlarea", sql).click(button);
    }

    @Test
    void selectOpensAResultTabAndOtherStatementsNeedDml() {
        Launcher l = run("select fnumber from t_bcm_model; delete from t_bcm_model", "btn_execute_all");
        // Index 0 of opened() is the login check, so the first result tab sits at index 1; it
        // carries the select without its trailing semicolon.
        assertEquals("bcm_sqlquery_result", l.opened().get(1).getFormId());
        assertEquals("select fnumber from t_bcm_model", l.opened().get(1).getCustomParam("sql"));
        // Lines are numbered by statement order but listed newest first, each ending with CRLF.
        // Statement 2, the delete, fails with "only support select", and statement 1 succeeds.
        assertEquals("2. 执行失败：delete from t_bcm_model，错误原因：only support select。\r\n1. 执行成功\r\n",
                l.root().getModel().getValue("infomationtextarea"));
    }

    @Test
    void emptySqlIsRejectedAndOnlyTheFirstRunsOnExecuteFirst() {
        // Empty SQL yields a single failed entry that shows null as the statement text.
        assertEquals("1. 执行失败：null，错误原因：请输入SQL语句。。\r\n", run("", "btn_execute_all").root().getModel().getValue("infomationtextarea"));
        // btn_execute_first runs only the first statement, so the delete that follows produces no
        // line.
        assertEquals("1. 执行成功\r\n", run("select 1; delete from t_bcm_model", "btn_execute_first").root().getModel().getValue("infomationtextarea"));
    }
}
