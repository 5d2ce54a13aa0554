/*
 * Tests the worksheet-style data trace form bcm_linkdata, opened in one of two ways: from a cell
 * of a query analysis, or directly on group G01's consolidated total of cash. Each test starts
 * from one of the two helpers, both of which reset the database first. It then plays clicks and
 * checks the calls sent to the client spreadsheet (updataValue, delCol, exportExcelFile), the
 * forms opened and the tips shown. The checks cover expanding and folding, display and
 * transposing, and the trace schemes, which scheme() reads back from the database.
 */
package kd.fi.bcm.formplugin.linkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class LinkDataTracePluginTest {

    /**
     * The header cell of G01 at row 0, column 2, as it is sent before any expansion.
     */
    private static final String G01_HEAD = "{r=0, v=+  G01|演示集团, c=2}";
    /**
     * Row-3 values sent when the total in column 2 is expanded: 800.00 stays in column 2, and
     * columns 3 to 5 get 60.00, 40.00 and 700.00, which add up to 800.00.
     */
    private static final String EXPANDED = "client: spreadap.updataValue[[{r=3, v=800.00, c=2}, {r=3, v=60.00, c=3}, {r=3, v=40.00, c=4}, {r=3, v=700.00, c=5}]]";

    /** The query analysis of C01's assets, with its cell 1001/Current traced worksheet-style (the spreadsheet's context menu). */
    private static Launcher fromQueryAnalysis() {
        // Resetting first keeps schemes, defaults and seqnums changed by another test out of this
        // run.
        StandInDatabase.reset();
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("solutionSerial", Launcher.value("ser1:bcm_analyticssoluentry:480001"));
        // Closes the child form the analysis opens, selects cell 1,1 and fires the newLinkData
        // callback, which opens the trace on that cell's members.
        return Launcher.open("bcm_analyticssolutiondata", p).play("close-child", "cellselect:1,1", "callback:newLinkData");
    }

    /** The trace opened as openLinkData opens it, on the group G01's consolidated total (CCTotal, CNY) of cash. */
    private static Launcher onGroupTotal() {
        StandInDatabase.reset();
        // a second own trace scheme MY02 of the demo user: expands the consolidated total into the subsidiaries' adjustments only
        // (added here, not in the demo data: a new scheme there would move the next seqnum other tests expect)
        java.sql.Timestamp t = java.sql.Timestamp.valueOf("2025-03-01 00:00:00");
        // Scheme MY02 (980010) belongs to user 2 on model 1, has seqnum 2 and is not the default.
        // Its one entry, 980011, expands process 400101 by the path CCADJ alone.
        DB.execute(DBRoute.base, "INSERT INTO t_bcm_datatracescheme (fid, fnumber, fname, fmodelid, fvisiblescope, fisdefault, fseqnum, fcreatorid, fcreatetime, fmodifierid, fmodifytime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{980010L, "MY02", "调整方案", 1L, "1", false, 2, 2L, t, 2L, t});
        DB.execute(DBRoute.base, "INSERT INTO t_bcm_datatraceschemeentry (fentryid, fid, fseq, fprocessid, fexpandpath) VALUES (?, ?, ?, ?, ?)",
                new Object[]{980011L, 980010L, 1, 400101L, "CCADJ"});
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        p.put("schemeId", 14001L);
        // Every dimension except Account and ChangeType is fixed as an id/number pair; those two
        // come from selectDimCell, which gives 1001/Current with the value 800.
        p.put("pageMemberMap", Launcher.value("json:{\"Entity\":{\"p1\":1002,\"p2\":\"G01\"},\"Process\":{\"p1\":400101,\"p2\":\"CCTotal\"},"
                + "\"Currency\":{\"p1\":6005,\"p2\":\"CNY\"},\"Year\":{\"p1\":3002,\"p2\":\"FY2025\"},\"Period\":{\"p1\":4013,\"p2\":\"M_M03\"},"
                + "\"Scenario\":{\"p1\":5002,\"p2\":\"MRpt\"},\"AuditTrail\":{\"p1\":8002,\"p2\":\"EntityInput\"},"
                + "\"InternalCompany\":{\"p1\":11002,\"p2\":\"ICNone\"},\"MyCompany\":{\"p1\":12002,\"p2\":\"MCNone\"},"
                + "\"DataSort\":{\"p1\":13002,\"p2\":\"Default\"},\"MultiGAAP\":{\"p1\":13102,\"p2\":\"PRC\"},\"Metric\":{\"p1\":13202,\"p2\":\"FMONEY\"}}"));
        p.put("hideMemberMap", Launcher.value("json:{}"));
        p.put("selectDimCell", Launcher.value("json:[{\"Account\":\"1001\",\"ChangeType\":\"Current\",\"cellValue\":800}]"));
        p.put("orgNumberIdMap", Launcher.value("json:{\"G01\":1002}"));
        p.put("commonMemberList", Launcher.value("json:{\"Entity\":\"G01\",\"Process\":\"CCTotal\",\"Currency\":\"CNY\"}"));
        return Launcher.open("bcm_linkdata", p);
    }

    /**
     * Matches by prefix, for shown lines whose tail varies between runs or is too long to spell
     * out.
     */
    private static boolean shows(Launcher l, String prefix) {
        return l.shown().stream().anyMatch(s -> s.startsWith(prefix));
    }

    @Test
    void opensFromTheQueryAnalysisOnTheSelectedCell() {
        Launcher l = fromQueryAnalysis();
        assertTrue(shows(l, "open: bcm_linkdata {commonMemberList={Entity=C01"), l.shown().toString());
        assertTrue(l.shown().contains("== open bcm_linkdata LinkDataTracePlugin"));
        // entity, process and currency on the columns, the cell's account and change type on the rows, C01's amount in the cell
        assertTrue(l.shown().contains("client: spreadap.updataValue[[{r=3, v=500.00, c=2}]]"));
        assertTrue(l.shown().contains("[bcm_linkdata] field: bcm_periodmembertree = M_M03 3月 (4013)"));
        assertTrue(l.shown().contains("focus: schemetree = 预置方案 (400201)"));
    }

    @Test
    void linkOpensTheFormulaTraceOfOneCell() {
        Launcher l = fromQueryAnalysis().play("cellselect:3,2", "item:toolbarap:btn_link");
        assertTrue(shows(l, "open: bcm_formulalist {datatrace={\"f\":\"F\",\"m\":\"500.00\""), l.shown().toString());
    }

    @Test
    void linkAndUnfoldNeedOneValidCell() {
        Launcher l = onGroupTotal();
        // Selects the range from 3,0 to 3,2, i.e. more than one cell, so both the link and the
        // one-level unfold must refuse with a tip.
        l.view().getService(kd.bos.form.spread.event.ISpreadAction.class).cellSelect(3, 0, 3, 2);
        l.play("item:toolbarap:btn_link", "item:toolbarap:btn_unfoldlevel1");
        assertTrue(l.messages().contains("tip: 仅支持单个单元格联查。"));
        assertTrue(l.messages().contains("tip: 展开下级仅支持单一单元格。"));
        // the trace has no record for G01's consolidated total
        l.play("cellselect:3,2", "item:toolbarap:btn_link");
        assertTrue(l.messages().contains("tip: 当前数据不存在追溯信息。"));
    }

    @Test
    void doubleClickExpandsTheTraceAndFoldsItAgain() {
        Launcher l = onGroupTotal();
        // Before any click, row 3 starts with account 1001 and G01's header is in its unexpanded
        // form.
        assertTrue(shows(l, "client: spreadap.updataValue[[{r=3, v=1001|库存现金, c=0}") && l.shown().stream().anyMatch(s -> s.contains(G01_HEAD)));
        // the preset scheme expands CCTotal into the subsidiaries' CCADJ and the group's own CC
        l.play("celldblclick:0,2");
        assertTrue(l.shown().contains(EXPANDED), l.shown().toString());
        // A second double-click on the same header folds the columns; either a column delete or a
        // resent unexpanded header counts as folded.
        l.play("celldblclick:0,2");
        assertTrue(shows(l, "client: spreadap.delCol") || shows(l, "client: spreadap.updataValue[[{r=0, v=+  G01"), l.shown().toString());
    }

    /** folding the expanded columns deletes them as one index-and-count range, as batchDelRow sends rows */
    @Test
    void foldDeletesTheExpandedColumnsAsOneRange() {
        Launcher l = onGroupTotal().play("celldblclick:0,2", "celldblclick:0,2");
        // The three columns that EXPANDED filled, starting at index 3, go in a single delCol with
        // count 3.
        assertTrue(l.shown().contains("client: spreadap.delCol[{status=true, data=[{count=3, index=3}]}]"), l.shown().toString());
    }

    @Test
    void unfoldLevelButtonsAndFold() {
        Launcher l = onGroupTotal().play("cellselect:0,2", "item:toolbarap:btn_unfoldlevel1");
        assertTrue(l.shown().contains(EXPANDED));
        // Counting the lines shown so far lets the next check look only at what btn_fold sent, and
        // not at the expansion above that contains the same total.
        int before = l.shown().size();
        l.play("item:toolbarap:btn_fold");
        assertTrue(l.shown().subList(before, l.shown().size()).contains("client: spreadap.updataValue[[{r=3, v=800.00, c=2}]]"));
        // unfold to X levels asks for X in a dialog and expands when it returns
        l.play("cellselect:0,2", "item:toolbarap:btn_unfoldlevelX");
        assertTrue(shows(l, "open: bcm_unfoldtox {operationKey=btn_unfoldtox}"));
        before = l.shown().size();
        // Returning 2 from the unfold-to-X dialog expands the selected total and must send the
        // EXPANDED cells again.
        l.play("return:int:2");
        assertTrue(l.shown().subList(before, l.shown().size()).contains(EXPANDED));
    }

    @Test
    void displayTransposeRefreshAndExport() {
        Launcher l = onGroupTotal().play("item:toolbarap:btn_name");
        // btn_name replaces number|name labels with names alone; the process and currency rows
        // under the group header are indented.
        assertTrue(l.shown().contains("client: spreadap.updataValue[[{r=3, v=库存现金, c=0}, {r=3, v=本期变动, c=1}, {r=0, v=+  演示集团, c=2}, "
                + "{r=1, v=        合并总计, c=2}, {r=2, v=        人民币, c=2}]]"), l.shown().toString());
        // transposed: entity, process and currency go to the rows
        l.play("item:toolbarap:btn_trspostion");
        // After transposing, the total of 800.00 moves from row 3, column 2 to row 2, column 3.
        assertTrue(shows(l, "client: spreadap.updataValue[[{r=2, v=G01|演示集团, c=0}"));
        assertTrue(l.shown().contains("client: spreadap.updataValue[[{r=2, v=800.00, c=3}]]"));
        int before = l.shown().size();
        l.play("item:toolbarap:bcm_refresh");
        // Refresh must send the value to the same transposed cell, so the layout survives a
        // refresh.
        assertTrue(l.shown().subList(before, l.shown().size()).contains("client: spreadap.updataValue[[{r=2, v=800.00, c=3}]]"));
        l.play("item:toolbarap:btn_export");
        assertTrue(shows(l, "client: spreadap.exportExcelFile[{fileName=底稿式追溯"));
    }

    @Test
    void detailSourceAndQueryAnalysisOfTheSelection() {
        Launcher l = onGroupTotal().play("cellselect:3,2", "callback:linkDetail");
        // linkDetail opens the source detail for the selected cell, and its redata field shows
        // that cell's 800.00.
        assertTrue(shows(l, "open: bcm_sourcedetail {Account=(2003, 1001)"), l.shown().toString());
        assertTrue(l.shown().contains("[bcm_sourcedetail] field: redata = 800.00"));
        l.play("close-child", "cellselect:3,2", "item:toolbarap:btn_muldim");
        // The multi-dimension button opens a query analysis flagged as coming from a report, with
        // the trace's scheme 14001.
        assertTrue(shows(l, "open: bcm_analyticssolutiondata {model=1, open_from_report=true, schemeId=14001"));
        assertTrue(l.shown().contains("[bcm_analyticssolutiondata] field: solutionname = 底稿式追溯-即席分析"));
    }

    @Test
    void theFocusedSchemeDecidesTheExpansion() {
        // With MY02 focused, the double-click fills only columns 3 and 4 with the two adjustments,
        // 60.00 and 40.00; the 700.00 column of the preset scheme does not appear.
        Launcher l = onGroupTotal().play("tree:schemetree:980010", "celldblclick:0,2");
        // scheme MY02 expands the total into the subsidiaries' adjustments only
        assertTrue(l.shown().contains("client: spreadap.updataValue[[{r=3, v=800.00, c=2}, {r=3, v=60.00, c=3}, {r=3, v=40.00, c=4}]]"),
                l.shown().toString());
    }

    @Test
    void schemeButtonsOrderSetDefaultEditAndDelete() {
        // Moving MY02 up swaps its seqnum with 400202: MY02 goes from 2 to 1 and 400202 from 1 to
        // 2.
        Launcher l = onGroupTotal().play("tree:schemetree:980010", "click:btn_up");
        assertEquals(1, scheme(980010L).getInt("seqnum"));
        assertEquals(2, scheme(400202L).getInt("seqnum"));
        l.play("click:btn_editscheme");
        assertTrue(shows(l, "open: bcm_datatraceschemeedit {KEY_MODEL_ID=1, bcm_datatracescheme=980010}"));
        // Once MY02 is the default it cannot be deleted. Making 400202 the default clears MY02's
        // flag, and only then does deleting MY02 remove its row.
        l.play("close-child", "click:btn_setdefault");
        assertTrue(scheme(980010L).getBoolean("isdefault"));
        l.play("click:btn_delscheme");
        assertTrue(l.messages().contains("tip: 默认方案不能删除。"));
        // one own scheme is the default at a time
        l.play("tree:schemetree:400202", "click:btn_setdefault");
        assertTrue(scheme(400202L).getBoolean("isdefault"));
        assertFalse(scheme(980010L).getBoolean("isdefault"));
        l.play("tree:schemetree:980010", "click:btn_delscheme");
        assertNull(scheme(980010L));
        // Scheme 400201, the preset one, refuses deletion; adding a scheme opens the editor with
        // the model id alone and no scheme id.
        l.play("tree:schemetree:400201", "click:btn_delscheme", "click:btn_addscheme");
        assertTrue(l.messages().contains("tip: 预置方案不能删除。"));
        assertTrue(shows(l, "open: bcm_datatraceschemeedit {KEY_MODEL_ID=1}"));
    }

    @Test
    void showMoreAndShowLessToggleTheMorePanel() {
        Launcher l = onGroupTotal().play("click:show_more");
        // show_more makes the more panel and show_less visible together; show_less hides both and
        // shows show_more again.
        assertTrue(l.shown().contains("visible: true morefieldsetpanel,show_less"), l.shown().toString());
        l.play("click:show_less");
        assertTrue(l.shown().contains("visible: false morefieldsetpanel,show_less"));
        assertTrue(l.shown().contains("visible: true show_more"));
    }

    /**
     * Reads id, seqnum and isdefault of one trace scheme; the delete test relies on it returning
     * null once the row is gone.
     */
    private static DynamicObject scheme(long id) {
        return QueryServiceHelper.queryOne("bcm_datatracescheme", "id,seqnum,isdefault", new QFilter[]{new QFilter("id", "=", id)});
    }
}
