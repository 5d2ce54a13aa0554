/*
 * Tests the data collection page. Opening it with a scenario, year, period and organization 1003
 * lists the assigned scheme. Running the asynchronous collect writes mapped amounts into the olap
 * cube CM01. targetByAccount reads those amounts back by account through an OlapCommand select.
 * The tests then check the execution record, collect log and notice tables; freshData resets the
 * database first, because a collect saves cube data and records.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.ext.form.control.CountDown;
import kd.bos.launcher.Launcher;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据采集(bcm_integration)：组织 C01 分配了方案 IS37(源体系 SRC37，科目 A01->1001、A02->1122，替换导入)。
 */
class ISSchemeDataCollectPlugin2Test {

    /**
     * open replays these steps in this order after the page opens: scenario, year and period
     * first, then organization 1003 in the tree.
     */
    private static final String[] OPEN = {"set:scenario=5002", "set:year=3002", "set:period=4012", "tree:treeview_entity:1003"};

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    private static Launcher open() {
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", 1L);
        return Launcher.open("bcm_integration", p).play(OPEN);
    }

    /** CM01 中 C01 2025年2月 月报 本位币 录入数据 按科目的金额 */
    private static Map<String, Object> targetByAccount() {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Account");
        select.addMeasures("FMONEY");
        select.addFilter("Entity", "C01");
        select.addFilter("Period", "M_M02");
        select.addFilter("Scenario", "MRpt");
        select.addFilter("Year", "FY2025");
        select.addFilter("Currency", "EC");
        select.addFilter("AuditTrail", "EntityInput");
        Map<String, Object> result = new HashMap<>();
        // Each reader row is keyed by its account number, so a later row for the same account
        // would overwrite the earlier amount.
        for (Map<String, Object> row : new OlapCommand("CM01").executeReader(select)) {
            result.put((String) row.get("Account"), row.get("FMONEY"));
        }
        return result;
    }

    @Test
    void collectWritesMappedSourceCellsReplacingOldDataAndNotifiesTheEnd() {
        // 替换导入：组织当期原有的数据先清除
        String[] dims = {"Account", "AuditTrail", "ChangeType", "Currency", "DataSort", "Entity", "InternalCompany", "MultiGAAP",
                "MyCompany", "Period", "Process", "Scenario", "Year"};
        // Seeds amount 5 on account 2241 for the same entity, period, scenario, year and currency
        // that the collect writes, so the test can see whether it survives.
        CellSet old = new CellSet(dims, new String[] {"FMONEY"});
        old.set(new String[] {"2241", "EntityInput", "Current", "EC", "Default", "C01", "ICNone", "PRC", "MCNone", "M_M02", "IRpt",
                "MRpt", "FY2025"}, "FMONEY", new BigDecimal("5"));
        new OlapCommand("CM01").executeSave(new SaveCommandInfo(), old);

        Launcher l = open();
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("entry: entryentity[0] = {schemename=IS37")), l.shown().toString());
        l.play("rows:entryentity:0", "item:toolbarap:btn_collectasync");
        // The collect first opens the acquisition mode dialog with a msg1 parameter; the next step
        // answers it with modeType 1.
        assertTrue(l.opened().stream().anyMatch(p -> "bcm_acquisitionmode".equals(p.getFormId())
                && p.getCustomParam("msg1") != null), l.shown().toString());
        l.play("return:json:{\"modeType\":1}");

        Map<String, Object> cells = targetByAccount();
        // Exactly two accounts remain: 1001 and 1122 from the mappings. The seeded 2241 amount is
        // gone.
        assertEquals(2, cells.size(), cells.toString());
        // compareTo ignores scale, so a stored 250.5 still equals 250.50.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) cells.get("1001")));
        assertEquals(0, new BigDecimal("250.50").compareTo((BigDecimal) cells.get("1122")));
        DynamicObject rec = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id,collectstatus,exeip",
                new QFilter[] {new QFilter("scheme", "=", 370011L), new QFilter("org", "=", 1003L)});
        // The record found by scheme 370011 and organization 1003 supplies the id that links the
        // collect log and the notice below.
        assertEquals("3", rec.getString("collectstatus"));
        DynamicObject log = QueryServiceHelper.queryOne("bcm_isschemecollectlog", "result,collectorstate",
                new QFilter[] {new QFilter("executerec", "=", rec.getLong("id"))});
        // The log names ACCT:A99, a source account outside the A01 and A02 mappings, yet the
        // record status is still 3.
        assertTrue(log.getString("result").contains("ACCT:A99"), log.getString("result"));
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("collectstatus=3")), l.shown().toString());

        // 倒计时结束：执行结束通知发给执行人，通知记为已通知
        ((CountDown) l.root().getControl("countdownap")).end();
        assertEquals("1", QueryServiceHelper.queryOne("bcm_integration_notice", "noticestatus",
                new QFilter[] {new QFilter("integrateexeclog", "=", rec.getLong("id"))}).getString("noticestatus"));
    }

    @Test
    void schemesListOnlyForTheMappedScenarioAndCollectWithoutSourceModelFails() {
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", 1L);
        Launcher l = Launcher.open("bcm_integration", p).play("set:scenario=5003", "set:year=3002", "set:period=4012",
                "tree:treeview_entity:1003");
        // With scenario 5003, no scheme row appears.
        assertFalse(l.shown().stream().anyMatch(s -> s.startsWith("entry: entryentity[0]")), l.shown().toString());

        DynamicObject ngModel = BusinessDataServiceHelper.loadSingle(370001L, "bcm_isngmodel");
        // Clearing modelsourcenum on source model 370001 and saving it makes the next collect
        // fail.
        ngModel.set("modelsourcenum", null);
        SaveServiceHelper.save(new DynamicObject[] {ngModel});
        l = open().play("rows:entryentity:0", "item:toolbarap:btn_collectasync", "return:json:{\"modeType\":1}");
        List<String> shown = l.shown();
        // A failed collect shows status 4 on the list row, and its log error mentions 源体系.
        assertTrue(shown.stream().anyMatch(s -> s.contains("collectstatus=4")), shown.toString());
        assertTrue(QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error", new QFilter[] {new QFilter("scheme", "=", 370011L)})
                .getString("error").contains("源体系"));
    }
}
