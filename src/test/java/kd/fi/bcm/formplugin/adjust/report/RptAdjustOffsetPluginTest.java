/*
 * Drives the entry form for P5R-002, changing spreadsheet cells by (row, column) and checking the
 * rows that are stored afterwards. openP5R002 opens the detail list with the period already
 * chosen, clicks the number link of row 3 and closes the split-screen report that opens with it.
 * rows reads the lines stored under adjust 580102 in showseq order. Save and submit are each
 * followed by callback:actionSave before the stored rows or status are checked.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调整抵销分录录入页面(bcm_adjustoffset_entry)：从分录列表点分录编码打开 P5R-002(暂存，C01 借 60、C02 贷 40)，
 * 表格第 0 行为列(序号、分组号、组织、科目、币种及其他维度、折算前借贷、借方、贷方、汇率、金额……)，其下为分录行。
 */
class RptAdjustOffsetPluginTest {

    @BeforeEach
    void freshData() {
        // Runs before each test so every test opens P5R-002 with its lines at debit 60 and credit
        // 40.
        StandInDatabase.reset();
    }

    @AfterEach
    void resetData() {
        // Reset again after each test, because saves and submits change P5R-002 for later tests.
        StandInDatabase.reset();
    }

    /** 分录列表(G01 月报 FY2026 M_M03)点 P5R-002 的编码打开分录页面，关掉随之打开的分屏报表 */
    private static Launcher openP5R002() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("cslscheme", 14001L);
        params.put("scenario", 5002L);
        params.put("year", 3003L);
        params.put("period", 4013L);
        params.put("orgId", 1002L);
        params.put("key", "btn_detailed");
        // The params give the list its model, scheme, scenario, year, period and org, so no
        // choices are needed before the link click.
        Launcher l = Launcher.open("bcm_rptadjust_list_dt", params);
        // Row 3's number link opens the entry form, and close-child closes the report that opens
        // alongside it, leaving the entry form in front.
        l.play("link:billlistap:number:3", "close-child");
        return l;
    }

    private static List<DynamicObject> rows() {
        // Lines are ordered by showseq, so index 0 is sheet row 1 and index 1 is sheet row 2.
        return QueryServiceHelper.query("bcm_rptadjustdata", "debit,credit,summoney,entity,account",
                new QFilter[]{new QFilter("adjust", "=", 580102L)}, "showseq");
    }

    @Test
    void editAndSaveWritesTheSheetRowsWithTheirAmounts() {
        Launcher l = openP5R002();
        assertTrue(l.shown().contains("== open bcm_adjustoffset_entry RptAdjustOffsetPlugin"), l.shown().toString());
        assertTrue(l.shown().contains("text: title = P5R-002 计提调整"), l.shown().toString());
        // 借方(第 13 列)改为 100：金额随之为 100
        l.play("cell:1,13=100", "item:toolbarap:btn_save", "callback:actionSave");
        // The save only reports success after the actionSave callback has run.
        assertTrue(l.shown().contains("success: 保存成功。"), l.shown().toString());
        List<DynamicObject> rows = rows();
        assertEquals(2, rows.size());
        // compareTo is used so that a stored 100.00 matches 100 whatever its scale.
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("debit")));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("summoney")));
        assertEquals(1003L, rows.get(0).getLong("entity"));
        // The second line keeps credit 40, and its summoney is expected as -40; summoney reads as
        // debit minus credit (row 0: 100 − 0 = 100, row 1: 0 − 40 = −40).
        assertEquals(0, new BigDecimal("-40").compareTo(rows.get(1).getBigDecimal("summoney")));
        // A plain save leaves the entry at status B.
        assertEquals("B", QueryServiceHelper.queryOne("bcm_rptadjust", "status",
                new QFilter[]{new QFilter("id", "=", 580102L)}).getString("status"));
    }

    @Test
    void balanceCheckTellsTheTotalsUntilDebitEqualsCredit() {
        Launcher l = openP5R002().play("item:toolbarap:btn_checkbalance");
        // The totals come from the lines as loaded: 60 on the debit side against 40 on the credit
        // side.
        assertTrue(l.shown().contains("tip: 借贷不平衡：借方合计 60，贷方合计 40。"), l.shown().toString());
        // Setting row 1's debit to 40 makes both totals 40, so the same check now reports balance.
        l.play("cell:1,13=40", "item:toolbarap:btn_checkbalance");
        assertTrue(l.shown().contains("success: 借贷平衡。"), l.shown().toString());
    }

    @Test
    void saveRefusesAnAccountThatIsNoMemberAndKeepsTheStoredRows() {
        Launcher l = openP5R002();
        // 科目(第 3 列)填了不是成员的文字：保存前的校验报错，不向表格取数保存
        l.play("cell:1,3=NOSUCH");
        // The cell edit itself reports the unknown member at once, by its row number.
        assertTrue(l.shown().contains("error: 第1行：成员“NOSUCH”不存在。"), l.shown().toString());
        // The save throws KDBizException out of play, so the test catches it rather than reading a
        // message.
        KDBizException e = assertThrows(KDBizException.class, () -> l.play("item:toolbarap:btn_save"));
        assertTrue(e.getMessage().contains("1: “NOSUCH”不是维度“科目”的成员。"), e.getMessage());
        // No getSpreadJson request means the sheet was never fetched for saving.
        assertTrue(l.shown().stream().noneMatch(s -> s.startsWith("client: adjustreport.getSpreadJson")), l.shown().toString());
        // The stored first line still holds debit 60.
        assertEquals(0, new BigDecimal("60").compareTo(rows().get(0).getBigDecimal("debit")));
    }

    @Test
    void submitSavesAsSubmittedAndLocksTheEntry() {
        Launcher l = openP5R002();
        // Submit saves through the same actionSave callback as a plain save.
        l.play("item:toolbarap:btn_submit", "callback:actionSave");
        assertEquals("C", QueryServiceHelper.queryOne("bcm_rptadjust", "status",
                new QFilter[]{new QFilter("id", "=", 580102L)}).getString("status"));
        // 提交后不能再保存、提交，可以打回
        assertTrue(l.shown().contains("enable: false btn_save,btn_tempsave,btn_submit"), l.shown().toString());
        // Only the back item stays enabled once the entry is submitted.
        assertTrue(l.shown().contains("enable: true btn_back"), l.shown().toString());
    }

    @Test
    void closingWithUnsavedChangesAsksAndSavesBeforeClosing() {
        Launcher l = openP5R002();
        // 贷方(第 14 列)改为 45 后关闭：问是否保存，是则保存后关闭
        l.play("cell:2,14=45", "close");
        // The confirm goes to messages(), not shown(), and it carries the callback key
        // save_comfirm with Yes/No buttons.
        assertTrue(l.messages().contains("confirm[save_comfirm]: 分录发生了变化，是否进行保存？ (YesNo)"), l.messages().toString());
        // Answering yes triggers the save callback, and the form closes only after that.
        l.play("confirm:yes", "callback:actionSave");
        assertTrue(l.shown().contains("close: bcm_adjustoffset_entry"), l.shown().toString());
        // The edited credit of 45 is stored on the second line.
        assertEquals(0, new BigDecimal("45").compareTo(rows().get(1).getBigDecimal("credit")));
    }
}
