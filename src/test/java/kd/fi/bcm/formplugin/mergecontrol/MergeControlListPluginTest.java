/*
 * Drives the merge-control list for model 1 through scripted launcher steps and checks both the
 * form's output and the stored results. open() sets period 4016 and entity 1002, which gives three
 * tree rows: row 0 is the group, and rows 1 and 2 are C01 and C02. openM01() uses period 4011
 * instead, where the cube holds the demo cells. Actions that ask for a merge condition are
 * answered with a confirmed MergeCondition, and amount() reads single cells back from cube CM01.
 * Every test resets the database first.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;

/**
 * 合并控制（bcm_mergecontrollist）：选定情景/财年/期间/组织后列出组织树，对所选组织执行合并与流程类操作。
 */
class MergeControlListPluginTest {

    private static final String[] DIMS = {"set:scenario=long:5002", "set:year=long:3002", "set:period=long:4016",
            "set:entity=long:1002"};

    private static Launcher open() {
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", 1L);
        return Launcher.open("bcm_mergecontrollist", p).play(DIMS);
    }

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void allMergeOfTheGroupRunsAndShowsItsProgress() {
        Launcher l = open();
        assertEquals(3, l.view().getModel().getEntryEntity("treeentryentity").size(), l.shown().toString());
        l.play("rows:treeentryentity:0", "item:mergetoolbarap:allmerge");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_showprogress")), l.shown().toString());
        assertTrue(l.shown().contains("text: leafcount = 参与合并的单体组织 2 家"), l.shown().toString());
        DynamicObject progress = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "fstatus", new QFilter[]{
                new QFilter("orgid", "=", 1002L).and("periodid", "=", 4016L)});
        // The progress row for org 1002 and period 4016 must hold status "2" after the merge.
        assertEquals("2", progress.getString("fstatus"));
    }

    @Test
    void mergeRefusesLeavesAndArchiveNeedsASubmittedFlow() {
        Launcher l = open().play("rows:treeentryentity:1", "item:mergetoolbarap:allmerge");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("tip: 组织C01不是合并节点，不能全部合并。")), l.shown().toString());
        // Archiving C01 and C02 together archives C01 and refuses only C02, whose flow is not
        // submitted. The refusal does not stop the other row.
        l.play("rows:treeentryentity:1,2", "item:mergetoolbarap:archive");
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("组织C02的流程未提交，不能归档。")), l.shown().toString());
        assertTrue(l.view().getModel().getEntryEntity("treeentryentity").get(1).getBoolean("archive"));
        assertTrue(!l.view().getModel().getEntryEntity("treeentryentity").get(2).getBoolean("archive"));
    }

    @Test
    void completeCheckSkipsSubmittedOrgsVersioningMarksTheOrgAndTaskReminderNeedsATask() {
        // The complete check skips C01, whose flow is submitted or approved, and marks only C02 as
        // checked.
        Launcher l = open().play("rows:treeentryentity:1,2", "item:mergetoolbarap:btn_completecheck");
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("组织C01的流程已提交或已审批，已跳过。")), l.shown().toString());
        assertTrue(l.view().getModel().getEntryEntity("treeentryentity").get(2).getBoolean("checkstatus"));
        assertTrue(!l.view().getModel().getEntryEntity("treeentryentity").get(1).getBoolean("checkstatus"));
        // Versioning row 2 without its children (includeson "0") records its org, 1004, as
        // versioned for the same scenario, year and period.
        l.play("rows:treeentryentity:2", "item:mergetoolbarap:versioned", "return:json:{\"includeson\":\"0\"}");
        assertTrue(l.shown().contains("success: 版本化成功。"), l.shown().toString());
        assertTrue(MergeControlHelper.isVersionedOrg(1L, 5002L, 3002L, 4016L, 1004L));
        // No rows are selected again here; the reminder only reports that the period has no
        // running task.
        l.play("item:mergetoolbarap:taskreminder");
        assertTrue(l.shown().contains("tip: 当前期间没有进行中的任务。"), l.shown().toString());
    }

    @Test
    void expandingAGroupLoadsItsChildrenUnderIt() {
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", 1L);
        // With entity 1001 the tree starts with two rows. Expanding row 1 (org 1002) inserts that
        // org's children after it, so C02 lands at row 3 with parent id 1002.
        Launcher l = Launcher.open("bcm_mergecontrollist", p).play("set:scenario=long:5002", "set:year=long:3002",
                "set:period=long:4016", "set:entity=long:1001");
        assertEquals(2, l.view().getModel().getEntryEntity("treeentryentity").size(), l.shown().toString());
        l.play("expand:treeentryentity:1");
        DynamicObject c02 = l.view().getModel().getEntryEntity("treeentryentity").get(3);
        assertEquals("C02", c02.getString("number"));
        assertEquals(1002L, c02.getLong("pid"));
    }

    @Test
    void mergeSumRunsAsATaskAndReloadsTheTree() {
        Launcher l = open().play("rows:treeentryentity:0", "item:mergetoolbarap:mergesum");
        assertTrue(l.shown().contains("success: 执行成功。"), l.shown().toString());
        assertEquals("2", l.view().getModel().getEntryEntity("treeentryentity").get(0).getString("mergestatus"));
    }

    @Test
    void confirmedCalculateAndOneKeyMergeRun() {
        // Answers the merge-condition dialog with a confirmed MergeCondition so that the action
        // actually runs. The later tests use the same string through CONFIRMED.
        String confirmed = "return:json:kd.fi.bcm.business.mergecontrol.MergeCondition:{\"confirmed\":true}";
        Launcher l = open().play("rows:treeentryentity:2", "item:mergetoolbarap:execcalculate", confirmed);
        assertTrue(l.messages().contains("success: 执行成功。"), l.shown().toString());
        l.play("rows:treeentryentity:0", "item:mergetoolbarap:onekeymerge", confirmed);
        assertTrue(l.shown().contains("text: leafcount = 参与合并的单体组织 2 家"), l.shown().toString());
    }

    private static final String CONFIRMED = "return:json:kd.fi.bcm.business.mergecontrol.MergeCondition:{\"confirmed\":true}";

    /** the group in FY2025 M_M01, the period of the demo cube cells and of the USD -> CNY rate 7.1 */
    private static Launcher openM01() {
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", 1L);
        return Launcher.open("bcm_mergecontrollist", p).play("set:scenario=long:5002", "set:year=long:3002", "set:period=long:4011",
                "set:entity=long:1002");
    }

    /** account 1001 of the org in FY2025 M_M01 under the process and currency */
    private static BigDecimal amount(String org, String process, String currency) {
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Entity");
        q.addMeasures("FMONEY");
        q.addFilter("Entity", org);
        q.addFilter("Process", process);
        q.addFilter("Currency", currency);
        q.addFilter("Account", "1001");
        q.addFilter("Year", "FY2025");
        q.addFilter("Period", "M_M01");
        // Returns null when the cube has no row for the filters, which lets the convert test
        // assert that C01 got no CNY value.
        return new OlapCommand("CM01").executeReader(q).stream().map(r -> (BigDecimal) r.get("FMONEY")).findFirst().orElse(null);
    }

    @Test
    void convertTurnsC02IntoItsParentsCurrencyAtTheRate() {
        Launcher l = openM01().play("rows:treeentryentity:1,2", "item:mergetoolbarap:execconvert", CONFIRMED);
        assertTrue(l.messages().contains("success: 执行成功。"), l.shown().toString());
        // BigDecimal equality includes the scale, so the stored value must be exactly 5680.00,
        // which equals 800 × 7.1 at the stated rate.
        assertEquals(new BigDecimal("5680.00"), amount("C02", "IRpt", "CNY"));
        assertEquals(null, amount("C01", "IRpt", "CNY"));
    }

    @Test
    void aCalculateRefusedAtTheConfirmListsTheOrgAndWhy() {
        // A stage commit is played on the list, with stage operation type "1" and EC, before the
        // calculation's condition is confirmed. C02's flow is therefore already submitted when it
        // is calculated, and the failure list names C02.
        Launcher l = openM01().play("rows:treeentryentity:2", "item:mergetoolbarap:execcalculate",
                "on:bcm_mergecontrollist:item:mergetoolbarap:stagecommit", "return:json:{\"stageoptype\":\"1\",\"isEc\":\"EC\"}",
                CONFIRMED);
        assertTrue(l.messages().contains("message: 执行失败情况 | C02:组织C02的流程已提交，不能执行计算。"), l.shown().toString());
    }

    @Test
    void oneKeyMergeAddsAForeignChildByItsConvertedAmounts() {
        Launcher l = openM01().play("rows:treeentryentity:2", "item:mergetoolbarap:execconvert", CONFIRMED,
                "rows:treeentryentity:0", "item:mergetoolbarap:onekeymerge", CONFIRMED);
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_showprogress")), l.shown().toString());
        // compareTo ignores the scale, unlike assertEquals on BigDecimal. 6680.00 exceeds C02's
        // converted 5680.00 by 1000.00, the value the source-detail tests use for C01's account
        // 1001 in this period.
        assertEquals(0, new BigDecimal("6680.00").compareTo(amount("G01", "EIRpt", "EC")));
    }
}
