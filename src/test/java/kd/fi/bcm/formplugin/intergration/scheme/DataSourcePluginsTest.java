/*
 * Exercises the data-source forms of an integration scheme: adding an object to the scheme's
 * source list, syncing a source's entry rows from its schema, enabling a source, and the basedata
 * config list with its field picker and join dialog. Each test plays steps on a form, then reads
 * the saved rows back through BusinessDataServiceHelper or QueryServiceHelper, or reads the open
 * form's model, so a check covers both what was saved and what the form shows.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class DataSourcePluginsTest {

    /**
     * Parameters for a new bcm_isdatasource under scheme 300121, catalog 300012 and model 1, with
     * parent id 0.
     */
    private static Map<String, Object> newSourceParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("iscschemeId", 300121L);
        params.put("catelogId", 300012L);
        params.put("modelId", 1L);
        params.put("parentId", 0L);
        return params;
    }

    @Test
    void addingAKnownObjectAsksThenSyncsItsFieldsAndSaves() {
        // Scheme 300121 is already in catalog 300012, so picking it asks whether to keep adding;
        // confirming carries on to the sync and save.
        Launcher l = Launcher.open("bcm_schemedatasource", null).play("tree:catalog:300012", "set:iscscheme=300121");
        assertTrue(l.messages().contains("confirm[goToPage]: 数据源中已包含此集成对象，是否继续添加？ (OKCancel)"), l.shown().toString());
        l.play("confirm:yes", "item:toolbarap:btn_sync", "set:cusname=余额2", "op:save");
        // The first load fetches only the id of the record found by its new custom name; loading
        // by primary key then brings the whole object, including its entry rows.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bcm_isdatasource", "id",
                new QFilter[]{new QFilter("cusname", "=", "余额2")});
        saved = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "bcm_isdatasource");
        assertEquals(300012L, saved.getLong("catalog_id"));
        assertEquals("2", saved.getString("synstatus"));
        assertEquals("bd_accountview", saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("subitem").getString("number"));
    }

    @Test
    void syncDropsTheSurplusRowsSoOneRowPerPropertyIsLeft() {
        // The first sync fills the entry and four rows are then added by hand. The second sync
        // must drop those surplus rows, leaving two rows, one per synced property, with
        // fendbalance on row 1.
        Launcher l = Launcher.open("bcm_isdatasource", newSourceParams()).play("item:toolbarap:btn_sync", "newrow:entryentity",
                "newrow:entryentity", "newrow:entryentity", "newrow:entryentity", "item:toolbarap:btn_sync");
        assertEquals(2, l.view().getModel().getEntryRowCount("entryentity"));
        assertEquals("fendbalance", l.view().getModel().getValue("field", 1));
    }

    @Test
    void aRowThatLostItsSchemaLinkOnSyncOpensTheJoinDialogOnceLinkedByHand() {
        // Switching the schema to 300122 and syncing again cuts row 0 off from its schema.
        // Relinking it by hand through subitem type and subitem must still let its join cell open
        // the join dialog.
        Launcher l = Launcher.open("bcm_isdatasource", newSourceParams()).play("item:toolbarap:btn_sync",
                "set:iscschema=long:300122", "item:toolbarap:btn_sync",
                "set:entryentity.subitemtype[0]=isc_metadata_schema", "set:entryentity.subitem[0]=long:300121",
                "cellclick:entryentity:joinfield:0");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_isdatasourcejion")), l.shown().toString());
    }

    @Test
    void enablingNeedsASyncedSourceWithAMeasure() {
        // With nothing selected, enabling only shows a tip. After catalog 300012 and its first
        // list row are picked, enabling succeeds and record 300131 is stored with enable "1".
        Launcher l = Launcher.open("bcm_schemedatasource", null).play("item:toolbarap:btn_usable");
        assertTrue(l.messages().contains("tip: 请勾选一个数据源再操作。"), l.shown().toString());
        l.play("tree:catalog:300012", "rows:billlistap:0", "item:toolbarap:btn_usable");
        assertTrue(l.messages().contains("success: 启用成功。"), l.shown().toString());
        assertEquals("1", QueryServiceHelper.queryOne("bcm_isdatasource", "enable",
                new QFilter[]{new QFilter("id", "=", 300131L)}).getString("enable"));
    }

    @Test
    void bdConfigDisableIsRefusedWhileAMappingUsesIt() {
        Launcher l = Launcher.open("bcm_bdconfiglist", null);
        assertTrue(l.shown().contains("entry: entryentity[1] = {number=bd_customer, name=客户, fieldid=id, fieldnumber=number, fieldname=name}"),
                l.shown().toString());
        // Setting row 1's field name to simplename and saving writes it to config 800251, which
        // the query below reads back.
        l.play("rows:entryentity:1", "set:entryentity.fieldname[1]=simplename", "item:toolbarap:btn_save");
        assertEquals("simplename", QueryServiceHelper.queryOne("bcm_bdconfig", "fieldname",
                new QFilter[]{new QFilter("id", "=", 800251L)}).getString("fieldname"));
        l.rows("entryentity", 1);
        // Disabling the same row throws KDBizException. Only the start and end of the message are
        // checked, because its middle names whatever refers to the row.
        KDBizException e = assertThrows(KDBizException.class, () -> l.item("toolbarap", "btn_disenable"));
        assertTrue(e.getMessage().startsWith("选中数据被") && e.getMessage().endsWith("引用，不能失效。"), e.getMessage());
    }

    @Test
    void fieldPickerOffersTheCustomersFields() {
        Launcher l = Launcher.open("bcm_bdconfiglist", null).play("cellclick:entryentity:fieldnumber:1");
        // Clicking row 1's field-number cell fills the joinfield combo with the customer's fields,
        // each shown as key=key followed by a caption.
        assertTrue(l.shown().contains("combo: joinfield = [number=number  编码, name=name  名称, simplename=simplename  简称]"), l.shown().toString());
    }

    @Test
    void clickOnAFieldCellOfABasedataTypeOpensTheFieldPickerWhichWritesTheChosenField() {
        Launcher l = Launcher.open("bcm_bdconfiglist", null).play("cellclick:entryentity:fieldname:0");
        assertTrue(l.shown().contains("== open bcm_selectbdconfig BDConfigJionPlugin"), l.shown().toString());
        l.play("set:joinfield=shownumber", "click:btn_ok");
        assertEquals("shownumber", l.view().getModel().getValue("fieldname", 0));
    }

    @Test
    void clickOnTheJoinCellOfALinkedFieldOpensTheJoinDialogWhichWritesTheJoinField() {
        // Opens the saved source 300131 and links row 1 to schema 300122 by hand. Its join cell
        // then opens the join dialog with combo items starting with number and name, and picking
        // name writes it into row 1's joinfield.
        Launcher l = Launcher.openBill("bcm_isdatasource", 300131L, null).play("set:entryentity.subitemtype[1]=isc_metadata_schema",
                "set:entryentity.subitem[1]=long:300122", "cellclick:entryentity:joinfield:1");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_isdatasourcejion {comboItems=[number;number, name;name")), l.shown().toString());
        l.play("set:joinfield=name", "click:btn_ok");
        assertEquals("name", l.view().getModel().getValue("joinfield", 1));
    }
}
