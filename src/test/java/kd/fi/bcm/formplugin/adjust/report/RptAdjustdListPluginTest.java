/*
 * Covers the entry list's toolbar jobs and the operation classes behind them. open starts
 * bcm_rptadjust_list_dt with the scheme, scenario, year, period and org G01 already set. status
 * reads one entry's status by number, and lastLog returns the newest bcm_adjustoperlog row of one
 * operation type. Most tests pick list rows by index (row 0 is P5R-001, row 1 is P5R-001-L and row
 * 3 is P5R-002, as the assertions expect), press a toolbar item, and answer the child form with
 * returnData, play or close-child. flowRules calls the operations directly, and eirptCells reads
 * the CM01 cube to see what btn_save wrote.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 调整抵销分录列表(bcm_rptadjustentry_offset，许可检查之后)：G01 月报 FY2026 M_M03 的分录
 * P5R-001(已提交，两张联动分录)、P5R-002(暂存，借 60 贷 40)；C01 的 P5R-003(已审核)。
 * 列表按用户上次的选择(体系、情景、财年、期间、组织)打开。
 */
class RptAdjustdListPluginTest {

    @BeforeEach
    void freshData() {
        // Runs before each test because almost every test changes statuses, rows or cube cells.
        StandInDatabase.reset();
    }

    @AfterEach
    void resetData() {
        // Reset again after each test so the next one, and any later class, sees the starting
        // data.
        StandInDatabase.reset();
    }

    /**
     * The list's jobs run on its detail list (bcm_rptadjust_list_dt, opened from the list with the list's model, scenario,
     * year, period and org), which sets these before the list first reads them and sends every other toolbar item to
     * the list.
     */
    private static Launcher open() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("cslscheme", 14001L);
        params.put("scenario", 5002L);
        params.put("year", 3003L);
        params.put("period", 4013L);
        params.put("orgId", 1002L);
        params.put("key", "btn_detailed");
        // The key btn_detailed is passed along with the choices, so the list opens with its period
        // and org already set.
        return Launcher.open("bcm_rptadjust_list_dt", params);
    }

    private static String status(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_rptadjust", "status", new QFilter[]{new QFilter("number", "=", number)});
        // Returns null once the entry has been deleted or merged away.
        return row == null ? null : row.getString("status");
    }

    /** 最近一次该操作的日志：成功条数与失败信息 */
    private static DynamicObject lastLog(AdjustOperTypeEnum operType) {
        // Logs are sorted by id, and the last one is taken as the most recent run of that
        // operation.
        List<DynamicObject> logs = QueryServiceHelper.query("bcm_adjustoperlog", "id,count,successcount,message",
                new QFilter[]{new QFilter("opertype", "=", operType.getOperation())}, "id");
        // Null when the operation type has not been logged at all.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1);
    }

    @Test
    void listOpensOnlyBehindTheLicenceCheckAndListsTheChosenOrgsEntries() {
        // With empty params and no licence check, the form is expected to cancel its own opening.
        Launcher refused = Launcher.open("bcm_rptadjustentry_offset", new HashMap<>());
        assertTrue(refused.shown().stream().anyMatch(s -> s.startsWith("cancel: ")), refused.shown().toString());
        // Behind the check, the same form builds its category tree with the root node and one
        // child.
        Launcher behind = Launcher.openBehindCheck("bcm_rptadjustentry_offset", new HashMap<>());
        assertTrue(behind.shown().contains("tree: treeviewap_caltlog + 分录分类 (580001) children 1"), behind.shown().toString());

        Launcher l = open();
        assertTrue(l.shown().contains("focus: treeviewap_entity = G01   演示集团 (1002)"), l.shown().toString());
        String list = String.join("\n", l.shown());
        // G01's list holds four rows, including P5R-002 but not C01's P5R-003.
        assertTrue(list.contains("list: billlistap 4 rows") && list.contains("P5R-002") && !list.contains("P5R-003"), list);
        // choosing C01 in the org tree lists C01's entries
        int before = l.shown().size();
        l.play("tree:treeviewap_entity:1003");
        List<String> shown = l.shown().subList(before, l.shown().size());
        assertTrue(shown.contains("list: billlistap 1 rows") && shown.stream().anyMatch(s -> s.contains("P5R-003")), shown.toString());
    }

    @Test
    void submitMovesOnlyEntriesThatMaySubmitAndLogsTheRest() {
        Launcher l = open();
        // P5R-001 is already submitted and P5R-002 is temp-saved, so only one of the two can move.
        l.play("rows:billlistap:0,3", "item:toolbarap:btn_submit");
        // The job opens its log form, passing the operation type btn_submit.
        assertTrue(l.shown().contains("open: bcm_adjustoperlog {opertype=btn_submit} \"提交\""), l.shown().toString());
        assertEquals("C", status("P5R-002"));
        DynamicObject log = lastLog(AdjustOperTypeEnum.SUBMITOPERATION);
        assertEquals(1, log.getInt("successcount"));
        // The refused entry is named in the log message, in the form number:reason.
        assertEquals("P5R-001:当前状态的分录不能提交。", log.getString("message"));
    }

    @Test
    void flowRules() {
        // The context carries model 1 and the same scenario, year and period that open() uses.
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 5002L, 3003L, 4013L);
        // auto audit: the submitted balanced entry passes, an unbalanced one does not
        SaveServiceHelper.update(statusOf(580102L, "C"));
        // The operation returns its AdjRecordLog directly instead of going through a list form.
        AdjRecordLog log = new AdjustAutoAuditOperation(ctx, Arrays.asList(580101L, 580102L)).asynexcute();
        assertEquals(1, log.getSuccessCount());
        assertEquals("D", status("P5R-001"));
        // P5R-002 is refused with its totals, 60 against 40.
        assertEquals("P5R-002:借贷不平衡(借方 60，贷方 40)，不能自动审核。", log.getMessages().get(0));
        // cancelling the ratify puts an audited entry back to submitted, unless it was carried forward
        assertEquals(1, new AdjustFlowCancelOperation(ctx, Arrays.asList(580101L), AdjustOperTypeEnum.CANCELRATIFYOPERATION)
                .asynexcute().getSuccessCount());
        // Cancelling the ratify moved P5R-001 from D back to C.
        assertEquals("C", status("P5R-001"));
        // A stored entry whose extendfrom is P5R-003 marks P5R-003 as carried forward; only model,
        // number and extendfrom are set.
        DynamicObject next = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        next.set("model", 1L);
        next.set("number", "P5R-003-1");
        next.set("extendfrom", "P5R-003");
        SaveServiceHelper.save(new DynamicObject[]{next});
        // Cancelling P5R-003's ratify is now refused because of that carried entry.
        AdjRecordLog refused = new AdjustFlowCancelOperation(ctx, Arrays.asList(580103L), AdjustOperTypeEnum.CANCELRATIFYOPERATION).asynexcute();
        assertEquals("P5R-003:分录已结转，不能撤销。", refused.getMessages().get(0));
        // The refused entry keeps its audited status D.
        assertEquals("D", status("P5R-003"));
    }

    /**
     * Sets the status in memory only; the caller saves it with SaveServiceHelper.update.
     */
    private static DynamicObject statusOf(long id, String status) {
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(id, "bcm_rptadjust");
        adjust.set("status", status);
        return adjust;
    }

    @Test
    void deleteRemovesTheEntryWithItsRowsAfterTheConfirm() {
        Launcher l = open();
        // Delete asks first; nothing is removed until the confirm is answered.
        l.play("rows:billlistap:0,3", "item:toolbarap:btn_delete");
        assertTrue(l.shown().contains("confirm[action_delete]: 确认删除调整抵销分录记录？ (OKCancel)"), l.shown().toString());
        l.play("confirm:yes");
        // The temp-saved P5R-002 is deleted, and its rows in bcm_rptadjustdata are removed with
        // it.
        assertNull(status("P5R-002"));
        assertFalse(QueryServiceHelper.exists("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "=", 580102L)}));
        // P5R-001 is submitted, so it stays as it was and the refusal is logged.
        assertEquals("C", status("P5R-001"));
        assertEquals("P5R-001:已提交或已审核的分录不能删除。", lastLog(AdjustOperTypeEnum.DELETEOPERATION).getString("message"));
    }

    @Test
    void copyMakesATempSavedEntryWithTheSameRows() {
        Launcher l = open();
        // The copy takes the number of the original with "-1" appended.
        l.play("rows:billlistap:3", "item:toolbarap:btn_copy");
        DynamicObject copy = QueryServiceHelper.queryOne("bcm_rptadjust", "id,status,period", new QFilter[]{new QFilter("number", "=", "P5R-002-1")});
        assertEquals("A", copy.getString("status"));
        List<DynamicObject> rows = QueryServiceHelper.query("bcm_rptadjustdata", "debit,credit", new QFilter[]{new QFilter("adjust", "=", copy.getLong("id"))}, "showseq");
        // Each row has one side at zero, so debit plus credit gives that row's amount: 60, then
        // 40. stripTrailingZeros and toPlainString turn 60.00 into "60".
        assertEquals(Arrays.asList("60", "40"), rows.stream().map(r -> r.getBigDecimal("debit").add(r.getBigDecimal("credit")).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()));
    }

    @Test
    void chargeCarriesTheEntryIntoTheChosenPeriodOnce() {
        Launcher l = open();
        // The target map is what the period picker returns: the same year with period 4014.
        Map<String, Long> target = new HashMap<>();
        target.put("year", 3003L);
        target.put("period", 4014L);
        // btn_elim opens bcm_adjustelimselect, and returnData hands it the target period.
        l.play("rows:billlistap:3", "item:toolbarap:btn_elim");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_adjustelimselect")), l.shown().toString());
        l.returnData(target);
        // The carried entry is P5R-002-1 in period 4014, and its extendfrom points back to
        // P5R-002.
        DynamicObject charged = QueryServiceHelper.queryOne("bcm_rptadjust", "period,extendfrom,status", new QFilter[]{new QFilter("number", "=", "P5R-002-1")});
        assertEquals(4014L, charged.getLong("period"));
        assertEquals("P5R-002", charged.getString("extendfrom"));
        // the same entry again: already carried into that period
        l.play("close-child", "rows:billlistap:3", "item:toolbarap:btn_continue");
        l.returnData(target);
        assertEquals("P5R-002:目标期间已有该分录的结转分录。", lastLog(AdjustOperTypeEnum.CHARGEOPERATION).getString("message"));
    }

    @Test
    void createLinkageRebuildsTheLinkageEntriesByTheMapping() {
        // an enabled linkage mapping of CM01: account 1001 is linked to 6001
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
        mapping.set("model", 1L);
        mapping.set("number", "LM-P5R");
        mapping.set("status", "1");
        // The source line (linkagetype 1) and the target line (linkagetype 2) share group number
        // 1, which pairs them in the mapping.
        DynamicObject source = mapping.getDynamicObjectCollection("entryentity").addNew();
        source.set("groupnum", 1);
        source.set("linkagetype", "1");
        source.set("account", 2003L);
        DynamicObject target = mapping.getDynamicObjectCollection("entryentity").addNew();
        target.set("groupnum", 1);
        target.set("linkagetype", "2");
        target.set("account", 2006L);
        // The mapping must be saved before the list opens, so the linkage job can find it.
        SaveServiceHelper.save(new DynamicObject[]{mapping});

        Launcher l = open();
        // return:1 sends 1 back to the form that btn_createlinkage opens.
        l.play("rows:billlistap:0", "item:toolbarap:btn_createlinkage", "return:1");
        // P5R-001's two linkage entries are replaced by one built from its 1001 row
        List<DynamicObject> links = QueryServiceHelper.query("bcm_rptadjust", "id,number", new QFilter[]{new QFilter("linkagelinksource", "=", 580101L)});
        // A single link is left, so the two earlier linkage entries were replaced rather than kept
        // alongside the new one.
        assertEquals(1, links.size());
        DynamicObject row = QueryServiceHelper.queryOne("bcm_rptadjustdata", "account.number,debit",
                new QFilter[]{new QFilter("adjust", "=", links.get(0).getLong("id"))});
        assertEquals("6001", row.getString("account.number"));
        // The new linkage row posts to account 6001, with its debit expected as 100.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("debit")));
        // One source entry is counted as successful.
        assertEquals(1, lastLog(AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION).getInt("successcount"));
    }

    @Test
    void balanceCheckAndLinkageRepeatCheckReportTheFaultyEntries() {
        Launcher l = open();
        l.play("rows:billlistap:0,3", "item:toolbarap:btn_adjustbalancecheck");
        // Only P5R-002 is reported, with its totals of 60 and 40; balanced entries add nothing to
        // the message.
        assertEquals("P5R-002:借贷不平衡：借方合计 60，贷方合计 40。", lastLog(AdjustOperTypeEnum.CHECK_BALANCE_OPERATION).getString("message"));
        // Row 1 is P5R-001-L, and the repeat check reports that its source produced two linkage
        // entries.
        l.play("close-child", "rows:billlistap:1", "item:toolbarap:btn_checkTarLinkRepeat");
        assertEquals("P5R-001-L:来源分录生成了 2 张联动分录，目标联动分录重复。",
                lastLog(AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION).getString("message"));
    }

    @Test
    void mixMergesTheRowsIntoTheFirstEntry() {
        Launcher l = open();
        // The copy appears as row 4 (P5R-002-1), and rows 0, 3 and 4 are then mixed into one
        // entry.
        l.play("rows:billlistap:3", "item:toolbarap:btn_copy", "close-child", "rows:billlistap:0,3,4", "item:toolbarap:btn_mix");
        // The copied entry no longer exists once its rows have moved into another entry.
        assertNull(status("P5R-002-1"));
        List<DynamicObject> rows = QueryServiceHelper.query("bcm_rptadjustdata", "groupnum", new QFilter[]{new QFilter("adjust", "=", 580102L)}, "groupnum");
        // The merged rows sit under 580102 with group numbers 1 to 4 and no repeats.
        assertEquals(Arrays.asList(1, 2, 3, 4), rows.stream().map(r -> r.getInt("groupnum")).collect(Collectors.toList()));
        DynamicObject log = lastLog(AdjustOperTypeEnum.MIX_OPERATION);
        // Two entries, P5R-002 and its copy, take part; submitted P5R-001 is refused.
        assertEquals(2, log.getInt("successcount"));
        assertEquals("P5R-001:已提交或已审核的分录不能合并。", log.getString("message"));
    }

    @Test
    void normalToPeriodContinueChangesOnlyNormalEntries() {
        Launcher l = open();
        // Turning a normal entry into a period entry sets its journaltype to "4".
        l.play("rows:billlistap:3", "item:toolbarap:btn_normal_to_period");
        assertEquals("4", QueryServiceHelper.queryOne("bcm_rptadjust", "journaltype", new QFilter[]{new QFilter("id", "=", 580102L)})
                .getString("journaltype"));
        // The entry is no longer a normal one, so normal-to-year refuses it with a message saying
        // that only normal entries can succeed.
        l.play("close-child", "rows:billlistap:3", "item:toolbarap:btn_normal_to_year");
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("只能对常规分录操作才能成功")), l.shown().toString());
    }

    @Test
    void periodContinueCarriesLastPeriodsAndLastYearsContinuedEntriesIntoTheList() {
        Launcher l = open();
        // Period continuation carries continued entries from earlier periods into M_M03.
        l.play("item:toolbarap:btn_gencontinue");
        // The carried entry is P5M-001-1 in period 4013, with extendfrom P5M-001.
        assertEquals("P5M-001", QueryServiceHelper.queryOne("bcm_rptadjust", "extendfrom", new QFilter[]{new QFilter("number", "=", "P5M-001-1"),
                new QFilter("period", "=", 4013L)}).getString("extendfrom"));
        assertEquals(1, lastLog(AdjustOperTypeEnum.YEARCONTINUEOPERATION).getInt("successcount"));
        // The list refreshes from four to six rows, and P5M-002-1 is among the new ones.
        assertTrue(l.shown().contains("list: billlistap 6 rows") && l.shown().stream().anyMatch(s -> s.contains("number=P5M-002-1")), l.shown().toString());
    }

    /** 入库两次：单元格仍是分录放在上面的数；再单独入库同一单元格上的另一分录：单元格是两条分录的合计 */
    @Test
    void saveWritesTheSelectedEntryIntoTheCube() {
        // btn_save opens a child form, and returnData answers it with a default
        // AdjustDataSaveParam.
        Launcher l = open();
        l.play("rows:billlistap:3", "item:toolbarap:btn_save");
        l.returnData(new AdjustDataSaveParam());
        // Saving P5R-002 a second time must not double the amounts it wrote before.
        l.play("close-child", "rows:billlistap:3", "item:toolbarap:btn_save");
        l.returnData(new AdjustDataSaveParam());
        l.play("close-child", "rows:billlistap:0", "item:toolbarap:btn_save");
        l.returnData(new AdjustDataSaveParam());
        // The last run saved only P5R-001, so its log counts one success.
        assertEquals(1, lastLog(AdjustOperTypeEnum.SAVEOPERATION).getInt("successcount"));
        // C01/1001 gives 160, which is 60 from P5R-002 plus 100 from P5R-001; C02/1122 gives −140,
        // which is −40 plus −100. P5R-002's two saves count once.
        assertEquals("[{Entity=C01, Account=1001, FMONEY=160}, {Entity=C02, Account=1122, FMONEY=-140}]", eirptCells());
    }

    /** 入库后在分录页面把 C02 行的科目 1122 改为 1001 再入库：分录移走的单元格 C02/1122 重算为 0，不再重复计数 */
    @Test
    void saveAgainAfterMovingALineRecomputesTheVacatedCell() {
        Launcher l = open();
        l.play("rows:billlistap:3", "item:toolbarap:btn_save");
        l.returnData(new AdjustDataSaveParam());
        // Opens P5R-002's form, moves row 2's account to 1001, saves it, then closes the form and
        // the view beneath it before saving to the cube again.
        l.play("close-child", "link:billlistap:number:3", "close-child", "cell:2,3=1001", "item:toolbarap:btn_save", "callback:actionSave", "close", "close");
        l.play("rows:billlistap:3", "item:toolbarap:btn_save");
        l.returnData(new AdjustDataSaveParam());
        // The second cube save moves the −40 to C02/1001 and resets C02/1122 to 0 instead of
        // leaving the old −40 there.
        assertEquals("[{Entity=C01, Account=1001, FMONEY=60}, {Entity=C02, Account=1001, FMONEY=-40}, {Entity=C02, Account=1122, FMONEY=0}]", eirptCells());
    }

    /** P5R-002 入库后结转到 M_M02，在那里改回编号 P5R-002、借贷各 50 再入库：M_M03 的单元格不变 */
    @Test
    void saveOfTheSameNumberInAnotherPeriodKeepsThisPeriodsCells() {
        Launcher l = open();
        l.play("rows:billlistap:3", "item:toolbarap:btn_save");
        l.returnData(new AdjustDataSaveParam());
        Map<String, Long> target = new HashMap<>();
        target.put("year", 3003L);
        // The carry target is period 4012 of the same year.
        target.put("period", 4012L);
        l.play("close-child", "rows:billlistap:3", "item:toolbarap:btn_elim");
        l.returnData(target);
        // In period 4012 the carried entry is renamed back to P5R-002 and set to 50 on each side,
        // then saved to the cube.
        l.play("close-child", "set:period=4012", "link:billlistap:number:1", "close-child", "set:number=P5R-002", "cell:1,13=50", "cell:2,14=50",
                "item:toolbarap:btn_save", "callback:actionSave", "close", "close", "rows:billlistap:1", "item:toolbarap:btn_save");
        l.returnData(new AdjustDataSaveParam());
        // The M_M03 cells still show P5R-002's first save, 60 and −40, so the save in period 4012
        // left them alone.
        assertEquals("[{Entity=C01, Account=1001, FMONEY=60}, {Entity=C02, Account=1122, FMONEY=-40}]", eirptCells());
    }

    /** 多维库 CM01 中 EIRpt M_M03 的单元格(组织、科目、金额) */
    private static String eirptCells() {
        // Asks cube CM01 for Entity, Account and FMONEY, filtered to process EIRpt and period
        // M_M03; stripTrailingZeros prints 160.00 as 160, and rows keep the order the reader
        // returns.
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Entity", "Account");
        q.addMeasures("FMONEY");
        q.addFilter("Process", "EIRpt");
        q.addFilter("Period", "M_M03");
        return new OlapCommand("CM01").executeReader(q).stream()
                .map(r -> "{Entity=" + r.get("Entity") + ", Account=" + r.get("Account") + ", FMONEY=" + ((BigDecimal) r.get("FMONEY")).stripTrailingZeros().toPlainString() + "}")
                .collect(Collectors.toList()).toString();
    }

    /**
     * The same as open(), but with org 1004.
     */
    private static Launcher openC02() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("cslscheme", 14001L);
        params.put("scenario", 5002L);
        params.put("year", 3003L);
        params.put("period", 4013L);
        params.put("orgId", 1004L);
        params.put("key", "btn_detailed");
        return Launcher.open("bcm_rptadjust_list_dt", params);
    }

    private static List<DynamicObject> rateDiffRows() {
        // Only rows with entryrowtype "2" under adjust 591003 are read, in showseq order.
        return QueryServiceHelper.query("bcm_rptadjustdata", "debit,credit", new QFilter[]{new QFilter("adjust", "=", 591003L),
                new QFilter("entryrowtype", "=", "2")}, "showseq");
    }

    @Test
    void rateDifferenceAddsTheDifferenceAtThisPeriodsRate() {
        Launcher l = openC02().play("rows:billlistap:0", "item:toolbarap:btn_adddiffentry");
        // Debit minus credit for each rate-difference row gives 2 and −2.
        assertTrue(l.shown().contains("success: 汇率差计算已完成。"), l.shown().toString());
        // USD 10 on each side, converted at 7, is worth 2 more at 7.2
        assertEquals(Arrays.asList("2", "-2"), rateDiffRows().stream().map(r -> r.getBigDecimal("debit").subtract(r.getBigDecimal("credit")).stripTrailingZeros()
                .toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void rateDifferenceWithoutARateKeepsTheEarlierRows() {
        openC02().play("rows:billlistap:0", "item:toolbarap:btn_adddiffentry");
        // Removes exchange-rate row 591031 straight from the table, so the second run has no rate
        // to use.
        DB.execute(DBRoute.base, "DELETE FROM t_bcm_exchangerate WHERE fid = ?", new Object[]{591031L});
        // The second run without that rate leaves the two rows from the first run in place.
        openC02().play("rows:billlistap:0", "item:toolbarap:btn_adddiffentry");
        // Exactly the two rows from the first run remain.
        assertEquals(2, rateDiffRows().size());
    }
}
