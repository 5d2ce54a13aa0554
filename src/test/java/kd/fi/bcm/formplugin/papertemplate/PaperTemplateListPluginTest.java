/*
 * Opens the paper-template list for model 1 and drives its catalog tree, toolbar and list through
 * launcher steps. It then checks listed ids, messages and stored rows. Catalog 940004 holds the
 * PT_IT templates 940111 to 940113 and catalog 940003 the PT_ADJ ones. listed reads ids straight
 * from the billlistap control, and status reads a template's status text. Data is reset before
 * each test.
 */
package kd.fi.bcm.formplugin.papertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.Launcher;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PaperTemplateListPluginTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    private static Launcher open() {
        return Launcher.open("bcm_papertemplatelist", Collections.singletonMap("model", 1L));
    }

    /**
     * The list's row order is kept, so comparing to a list also checks order.
     */
    private static List<Long> listed(Launcher l) {
        BillList list = l.root().getControl("billlistap");
        return list.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Status comes back as text, which is why the assertions compare "0" and "1".
     */
    private static String status(long id) {
        return QueryServiceHelper.queryOne("bcm_papertemplate", "status", new QFilter("id", "=", id).toArray()).getString("status");
    }

    @Test
    void switchingTheModelLoadsTheCatalogTreeOfTheNewModel() {
        Launcher l = open();
        // Only output shown after the model switch is searched, so the tree shown on open cannot
        // satisfy the check.
        int shownBefore = l.shown().size();
        l.play("set:model=880101");
        // RM88 gets its preset catalogs, and the tree shows them
        assertTrue(QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter("model", "=", 880101L).toArray()));
        assertTrue(l.shown().subList(shownBefore, l.shown().size()).stream().anyMatch(s -> s.startsWith("tree: templatecatalog + 底稿模板")),
                l.shown().toString());
    }

    @Test
    void listsTheTemplatesOfTheFocusedCatalogByChildrenHistoryAndScene() {
        // Focusing a tree node lists that catalog's templates.
        Launcher l = open().play("tree:templatecatalog:940004");
        // history is hidden on open: only the newest version of PT_IT01
        assertEquals(Collections.singletonList(940112L), listed(l));
        // treecheckbox and btn_showhistory together raise the list from one row to three.
        l.play("set:treecheckbox=true", "item:toolbarap:btn_showhistory");
        assertEquals(3, listed(l).size());
        // PT_IT01 applies to MRpt only; PT_IT02 has no scene set and stays
        l.play("set:scenario=5003");
        // Only 940113 is left, so it is the PT_IT02 row.
        assertEquals(Collections.singletonList(940113L), listed(l));
    }

    @Test
    void enablesOnlyTemplatesWithEffectiveDateAndScene() {
        // All three rows are selected, with child catalogs and history shown.
        Launcher l = open().play("tree:templatecatalog:940004", "set:treecheckbox=true", "item:toolbarap:btn_showhistory",
                "rows:billlistap:0,1,2", "item:toolbarap:btn_enable");
        // The message names PT_IT02 for its empty effective date. 940111 and 940112 become "1"
        // while 940113 stays "0".
        assertTrue(l.messages().get(0).contains("因生效日期为空而启用失败的模板如下：\r\nPT_IT02_往来内部交易"), l.messages().toString());
        assertEquals("1", status(940111L));
        assertEquals("1", status(940112L));
        assertEquals("0", status(940113L));
    }

    @Test
    void enablingAdjustmentTemplatesRunsTheTemplateValidators() {
        // Both adjustment templates fail in a single message with their validator reasons, and
        // 940131 stays "0".
        Launcher l = open().play("tree:templatecatalog:940003", "rows:billlistap:0,1", "item:toolbarap:btn_enable");
        String message = l.messages().get(0);
        assertTrue(message.contains("PT_ADJ02_其他抵销分录操作失败，失败原因为未设置业务类型。"), message);
        assertTrue(message.contains("PT_ADJ01_往来抵销分录操作失败，失败原因为模板没有分录数据。"), message);
        assertEquals("0", status(940131L));
    }

    @Test
    void copiesAnAdjustmentTemplateWithItsScenesAsDisabled() {
        // The copy is found by number PT_ADJ01_copy. It has status "0", its own id as group,
        // business type OFFSETEICA, and scene 5002 linked to the new group id.
        Launcher l = open().play("tree:templatecatalog:940003", "rows:billlistap:0", "item:toolbarap:btn_copy");
        assertTrue(l.messages().contains("success: 已成功复制1份模板。"), l.messages().toString());
        DynamicObject copy = QueryServiceHelper.queryOne("bcm_papertemplate", "id,status,group,bussnesstype,templatecatalog",
                new QFilter("number", "=", "PT_ADJ01_copy").toArray());
        assertEquals("0", copy.getString("status"));
        assertEquals(copy.getLong("id"), copy.getLong("group"));
        assertEquals("OFFSETEICA", copy.getString("bussnesstype"));
        assertTrue(QueryServiceHelper.exists("bcm_papertmplscene", new QFilter("groupid", "=", copy.getLong("id")).and("scene", "=", 5002L).toArray()));
    }

    @Test
    void deletesATemplateAfterConfirmUnlessItHasReportRecords() {
        // With child catalogs shown, row 1 is PT_IT02, which has report records, so the delete is
        // refused with a tip before any confirm.
        Launcher l = open().play("tree:templatecatalog:940004", "set:treecheckbox=true", "rows:billlistap:1", "item:toolbarap:btn_deltemplate");
        assertEquals("tip: PT_IT02 模板存在编制记录，不可删除，请重新选择或先整表重置。", l.messages().get(0));
        // Row 0 is 940112; after confirm it is gone and the list reloads with 940111 and 940113.
        l.play("rows:billlistap:0", "item:toolbarap:btn_deltemplate", "confirm:yes");
        assertFalse(QueryServiceHelper.exists("bcm_papertemplate", 940112L));
        // the group keeps its other version, so its scenes stay
        assertTrue(QueryServiceHelper.exists("bcm_papertmplscene", 940201L));
        assertEquals(java.util.Arrays.asList(940111L, 940113L), listed(l));
    }

    @Test
    void movesTheSelectedTemplateWithAllItsVersions() {
        Launcher l = open().play("tree:templatecatalog:940004", "rows:billlistap:0", "item:toolbarap:btn_movetemplate");
        FormShowParameter move = l.opened().get(l.opened().size() - 1);
        assertEquals("bcm_templatemove", move.getFormId());
        // The move page gets the focused catalog as its root node. Returning 940005 moves both
        // PT_IT01 rows there.
        assertEquals("940004", move.getCustomParam("rootNodeId"));
        l.play("return:940005");
        assertEquals(2, QueryServiceHelper.query("bcm_papertemplate", "id", new QFilter("templatecatalog", "=", 940005L)
                .and("number", "=", "PT_IT01").toArray()).size());
    }

    @Test
    void exportsInnerTradeTemplates() {
        Launcher l = open().play("tree:templatecatalog:940004", "rows:billlistap:0", "item:toolbarap:btn_invstexport");
        // Export ends with a download instruction to the client whose name is
        // innertradetemplate.xlsx.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("client: download ") && s.endsWith("name=innertradetemplate.xlsx")), l.shown().toString());
    }

    @Test
    void deletesOnlyAnEmptyCustomCatalog() {
        // 940004 is fixed and 940005 still has templates, so both are refused. Only the empty
        // custom catalog 940006 is deleted after confirm, and focus then moves to 940001 in the
        // page cache.
        Launcher l = open().play("tree:templatecatalog:940004", "click:btn_delete");
        assertEquals("tip: 固定分类不可删除。", l.messages().get(0));
        l.play("tree:templatecatalog:940005", "click:btn_delete");
        assertEquals("tip: 分类下有模板，不可删除。", l.messages().get(1));
        l.play("tree:templatecatalog:940006", "click:btn_delete", "confirm:yes");
        assertFalse(QueryServiceHelper.exists("bcm_papertemplatecatalog", 940006L));
        assertEquals("940001", l.root().getPageCache().get("focusnodeid"));
    }

    @Test
    void addsACatalogUnderTheFocusedOneAndRenamesIt() {
        // The new catalog gets the focused 940006 as parent, and its longnumber appends ".MYCAT"
        // to the parent's.
        Launcher l = open().play("tree:templatecatalog:940006", "click:btn_addnew", "set:number=MYCAT", "set:name=我的分类", "op:save");
        DynamicObject c = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id,parent,longnumber", new QFilter("number", "=", "MYCAT").toArray());
        assertEquals(940006L, c.getLong("parent"));
        assertEquals("root.INNERTRADE.IT_OTHER.MYCAT", c.getString("longnumber"));
        l.play("tree:templatecatalog:" + c.getLong("id"), "click:btn_modify", "set:name=改名分类", "op:save");
        // After the rename, the tree focus line shows the new name with the catalog id.
        assertTrue(l.shown().contains("focus: templatecatalog = 改名分类 (" + c.getLong("id") + ")"), l.shown().toString());
    }

    @Test
    void opensTheExecuteOrderSettingForTheSelectedAdjustmentTemplate() {
        Launcher l = open().play("tree:templatecatalog:940003", "rows:billlistap:0", "item:toolbarap:btn_executeorder",
                "set:executeorder=5", "click:btnok");
        // compareTo ignores BigDecimal scale, so a stored 5.00 still equals 5.
        assertEquals(0, new java.math.BigDecimal("5").compareTo(QueryServiceHelper.queryOne("bcm_papertemplate", "executeorder",
                new QFilter("id", "=", 940131L).toArray()).getBigDecimal("executeorder")));
    }
}
