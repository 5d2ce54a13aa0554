/*
 * Drives the paper template editor for template 785201. It lays out the sheet through the rank
 * dialog, types account numbers into cells, saves the account layout with the template and enables
 * it. The sheet is laid out before any save or cell edit, and a save only writes once the
 * actionSave callback runs. Save is refused when the layout does not match the template's entry
 * settings, and in that case nothing is written.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class InvSheetTemplateEditPluginTest {

    private static final long TEMPLATE = 785201L;

    /**
     * Saves write layout rows and template fields, so the data is reset after each test.
     */
    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    /** The template list opens the saved template with its model; the layout is set on the rank page from cell B2. */
    private static Launcher openAndLayOut(String relationType) {
        return openAndLayOut(relationType, "1");
    }

    /**
     * The cell index is zero-based row then column, so cellselect 1,1 is B2. spreadType 1 runs the
     * accounts down column B, and 2 runs them along row 2.
     */
    private static Launcher openAndLayOut(String relationType, String spreadType) {
        Map<String, Object> params = new HashMap<>();
        params.put("template_model", ObjectSerialUtil.toByteSerialized(
                TemplateModel.genTemplateModelBy(BusinessDataServiceHelper.loadSingle(TEMPLATE, "bcm_papertemplate"))));
        params.put("KEY_MODEL_ID", 1L);
        Launcher l = Launcher.open("bcm_invsheettemplateedit", params);
        l.play("cellselect:1,1", "item:toolbarap:btn_dimsetting", "set:spreadtype=" + spreadType, "set:showtype=3", "set:relacslscheme=14001",
                "set:invrelationtype=" + relationType, "set:extendsmodel=785011", "click:btn_confirm");
        return l;
    }

    private static List<String> layout() {
        // The rows are sorted so the assertions do not depend on the query's order.
        return QueryServiceHelper.query("bcm_invsheetacclayout", "position,extdimid", new QFilter("template", "=", TEMPLATE).toArray())
                .stream().map(r -> r.getString("position") + "=" + r.getLong("extdimid")).sorted().collect(Collectors.toList());
    }

    @Test
    void layoutSavesTheAccountCellsThenEnables() {
        Launcher l = openAndLayOut("700001");
        assertTrue(l.shown().contains("client: template_spread.updataValue[[{r=1, v=所属组织, c=1}, {r=2, v=投资单位, c=1}, {r=3, v=被投资单位, c=1}, "
                + "{r=4, v=股比类型, c=1}, {r=5, v=P7SCOST 投资成本, c=1}, {r=6, v=P7SRATE 持股比例, c=1}, {r=7, v=P7SEQTY 享有权益, c=1}]]"));
        // btn_save only starts the save, and the data is written when the actionSave callback
        // runs.
        l.play("item:toolbarap:btn_save", "callback:actionSave");
        assertTrue(l.messages().contains("success: 保存成功。"));
        // Rows 5 to 7 of column 1 map to B6 to B8, one layout row per account field.
        assertEquals("[B6=785021, B7=785022, B8=785023]", layout().toString());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_papertemplate", "status,spreadtype,extdimid,data",
                new QFilter("id", "=", TEMPLATE).toArray());
        // A saved template has status 2, and enabling it moves the status to 1.
        assertEquals("2", saved.getString("status"));
        assertEquals("1", saved.getString("spreadtype"));
        assertEquals(785011L, saved.getLong("extdimid"));
        assertNotNull(saved.getString("data"));
        l.play("item:toolbarap:btn_enable", "callback:actionSave");
        assertTrue(l.messages().contains("success: 启用成功。"));
        assertEquals("1", QueryServiceHelper.queryOne("bcm_papertemplate", "status", new QFilter("id", "=", TEMPLATE).toArray()).getString("status"));
    }

    @Test
    void typedAccountsAreResolvedAgainstTheExtensionModel() {
        Launcher l = openAndLayOut("700001");
        // the account already on B8 cannot be typed into B6; B6 is left empty
        l.play("cell:5,1=P7SEQTY");
        assertTrue(l.messages().contains("tip: B8已选择项目“P7SEQTY 享有权益”，不能重复。"));
        assertTrue(l.shown().contains("client: template_spread.updataValue[[{r=5, v=null, c=1}]]"));
        // a number of the model's fields fills "number name"
        l.play("cell:5,1=P7SCOST");
        // A typed number that matches a field of extension model 785011 is shown as number and
        // name.
        assertTrue(l.shown().contains("client: template_spread.updataValue[[{r=5, v=P7SCOST 投资成本, c=1}]]"));
    }

    @Test
    void floatRowLayoutRunsTheAccountsAlongTheRow() {
        Launcher l = openAndLayOut("700001", "2");
        // In float-row layout, cell (1,5) is F2, and P7SRATE already sits in G2.
        l.play("cell:1,5=P7SRATE");
        assertTrue(l.messages().contains("tip: G2已选择项目“P7SRATE 持股比例”，不能重复。"));
        l.play("cell:1,5=P7SCOST", "item:toolbarap:btn_save", "callback:actionSave");
        assertTrue(l.messages().contains("success: 保存成功。"));
        // Along the row the accounts take F2 to H2 in place of B6 to B8.
        assertEquals("[F2=785021, G2=785022, H2=785023]", layout().toString());
    }

    @Test
    void saveRefusesLayoutsTheEntrySettingsDoNotMatch() {
        // the entry setting is for direct holdings, the layout only has the indirect type
        Launcher direct = openAndLayOut("700002");
        // Relation type 700002 leaves out the direct type that the entry setting needs, so the
        // save callback throws.
        direct.play("item:toolbarap:btn_save");
        assertEquals("页面布局未包含分录设置的股比类型【直接持股】，保存失败。",
                assertThrows(KDBizException.class, () -> direct.play("callback:actionSave")).getMessage());
        // the entry's rule reads the equity field, which is removed from the sheet
        Launcher equity = openAndLayOut("700001");
        // Clearing cell (7,1) removes the equity account that the entry rule reads.
        equity.play("cell:7,1=", "item:toolbarap:btn_save");
        assertEquals("分录设置模板中“[P7SE01 权益抵销]”所选项目无法匹配报表的表样项目，请检查。",
                assertThrows(KDBizException.class, () -> equity.play("callback:actionSave")).getMessage());
        // After both refusals no layout rows exist and spreadtype is still unset, so a refused
        // save writes nothing.
        assertTrue(layout().isEmpty());
        assertEquals(null, QueryServiceHelper.queryOne("bcm_papertemplate", "spreadtype", new QFilter("id", "=", TEMPLATE).toArray()).getString("spreadtype"));
    }

    /** A laid-out template opens on its saved sheet; F12 lists the registered investment formulas. */
    @Test
    void laidOutTemplateOpensOnItsSavedSheetAndListsTheRegisteredFormulas() {
        Map<String, Object> params = new HashMap<>();
        params.put("template_model", ObjectSerialUtil.toByteSerialized(
                TemplateModel.genTemplateModelBy(BusinessDataServiceHelper.loadSingle(965201L, "bcm_papertemplate"))));
        params.put("KEY_MODEL_ID", 1L);
        // Template 965201 has already been laid out, so the editor opens on its saved sheet.
        Launcher l = Launcher.open("bcm_invsheettemplateedit", params).play("callback:debugAcct");
        assertTrue(l.shown().contains("list: billlistap 2 rows"), l.shown().toString());
    }
}
