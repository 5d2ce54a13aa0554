/*
 * Exercises the three main entry lists and the merge-control linked list through Launcher scripts.
 * choose opens a list behind the licence check with only the model id, then plays scheme,
 * scenario, year and period as four separate set steps; after these, the org tree and the list are
 * expected to be loaded. status reads one entry's status by number and returns null once the entry
 * is gone. Each test selects list rows, presses toolbar items, and checks either what the launcher
 * showed or the stored status.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调整抵销分录的三个主列表(bcm_rptadjustentry_offset/_djust/_merge，许可检查之后)与合并监控联查的分录列表(bcm_rptadjust_list)。
 * 演示用户没有上次的选择：组织视图、情景、财年、期间由用户逐个选择(每次选择是一次请求)，选齐后组织树与列表才加载。
 * G01 月报 FY2026 M_M03：P5R-001(已提交)及其两张联动分录、P5R-002(暂存)；C01：P5R-003(已审核)。
 */
class RptAdjustEntryListTest {

    @BeforeEach
    @AfterEach
    void freshData() {
        // Runs before and after each test, because several tests change statuses or delete
        // entries.
        StandInDatabase.reset();
    }

    /**
     * No prior choice is passed in the params, so each set step is a separate request that fills
     * in one selector.
     */
    private static Launcher choose(String formId) {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        return Launcher.openBehindCheck(formId, params)
                .play("set:cslscheme=14001", "set:scenario=5002", "set:year=3003", "set:period=4013");
    }

    private static String status(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("bcm_rptadjust", "status", new QFilter[]{new QFilter("number", "=", number)});
        // A null result means that no entry with this number is stored, which the delete test
        // relies on.
        return row == null ? null : row.getString("status");
    }

    @Test
    void choosingScenarioYearAndPeriodLoadsTheOrgTreeAndItsEntries() {
        Launcher l = choose("bcm_rptadjustentry_offset");
        // After the four choices, focus is on the G01 node and G01's four entries are listed.
        assertTrue(l.shown().contains("focus: treeviewap_entity = G01   演示集团 (1002)"), l.shown().toString());
        assertTrue(l.shown().contains("list: billlistap 4 rows"), l.shown().toString());
        // Only lines shown after this index come from the tree click, so the earlier "4 rows" line
        // cannot satisfy the check.
        int before = l.shown().size();
        l.play("tree:treeviewap_entity:1003");
        List<String> shown = l.shown().subList(before, l.shown().size());
        // Choosing node 1003 lists a single entry, and that entry is P5R-003.
        assertTrue(shown.contains("list: billlistap 1 rows") && shown.stream().anyMatch(s -> s.contains("P5R-003")), shown.toString());
    }

    @Test
    void submitAndCancelRatifyRunOnTheChosenEntries() {
        // Row 3 is P5R-002; close-child closes the form that the submit opens.
        Launcher l = choose("bcm_rptadjustentry_offset").play("rows:billlistap:3", "item:toolbarap:btn_submit", "close-child");
        assertEquals("C", status("P5R-002"));
        // After switching to node 1003, row 0 is P5R-003, and cancelling its ratify moves it back
        // to C.
        l.play("tree:treeviewap_entity:1003", "rows:billlistap:0", "item:toolbarap:btn_cancel_ratify");
        assertEquals("C", status("P5R-003"));
    }

    @Test
    void addByCommonEntryOpensTheEntryWithTheTemplatesTypes() {
        // btn_addbytmp opens a template picker; rows:billlistap:1 picks its second row and
        // return:rows sends the choice back, which opens the new entry form.
        Launcher l = choose("bcm_rptadjustentry_offset")
                .play("tree:treeviewap_entity:1003", "item:toolbarap:btn_addbytmp", "rows:billlistap:1", "return:rows");
        // The new entry takes its business type and process from the template and its org from the
        // tree node chosen earlier.
        assertTrue(l.shown().contains("[bcm_adjustoffset_entry] field: bussnesstype = ADJUSTSUBLEVEL")
                && l.shown().contains("[bcm_adjustoffset_entry] field: bcm_processmembertree_process = ADJ 抵销调整 (700105)")
                && l.shown().contains("[bcm_adjustoffset_entry] field: entity = C01 子公司一 (1003)"), l.shown().toString());
    }

    @Test
    void addByTp02OpensTheEntryOnItsProcess() {
        // The tree is left on G01 here, and the same picker row is expected to bring
        // ADJUSTSELFLEVEL with process CADJ.
        Launcher l = choose("bcm_rptadjustentry_offset")
                .play("item:toolbarap:btn_addbytmp", "rows:billlistap:1", "return:rows");
        assertTrue(l.shown().contains("[bcm_adjustoffset_entry] field: bussnesstype = ADJUSTSELFLEVEL")
                && l.shown().contains("[bcm_adjustoffset_entry] field: bcm_processmembertree_process = CADJ 合并后调整 (700106)"), l.shown().toString());
    }

    @Test
    void anEntryOpensFromTheListAndATempSavedOneIsDeleted() {
        // Double-clicking row 0 of the _djust list opens the entry form with the
        // RptAdjustOffsetPlugin plugin.
        Launcher l = choose("bcm_rptadjustentry_djust").play("dblclick:billlistap:0");
        assertTrue(l.shown().contains("== open bcm_adjustoffset_entry RptAdjustOffsetPlugin"), l.shown().toString());
        // A second launcher on the _merge list deletes row 3 only after the confirm is answered
        // yes.
        choose("bcm_rptadjustentry_merge").play("rows:billlistap:3", "item:toolbarap:btn_delete", "confirm:yes");
        assertNull(status("P5R-002"));
    }

    @Test
    void theMergeControlsLinkListsTheOrgsEntriesOfItsPeriod() {
        // These keys are the ones the merge-control entry point reads; they carry the org, status
        // and period directly rather than through choices.
        Map<String, Object> params = new HashMap<>();
        params.put("enterType", "mergeView");
        params.put("selectedOrgid", 1002L);
        params.put("adjustStatus", 1);
        params.put("modelId", 1L);
        params.put("scenarioId", 5002L);
        params.put("yearId", 3003L);
        params.put("perioId", 4013L);
        // This form opens without the licence check, and the period passed in the params is enough
        // for the tree to focus G01 and list its four entries.
        Launcher l = Launcher.open("bcm_rptadjust_list", params);
        assertTrue(l.shown().contains("focus: treeviewap_entity = G01   演示集团 (1002)"), l.shown().toString());
        assertTrue(l.shown().contains("list: billlistap 4 rows") && l.shown().stream().anyMatch(s -> s.contains("P5R-002")), l.shown().toString());
    }
}
