/*
 * Opens the paper-template edit form for template 940111 and drives the inner-trade plugin. The
 * tests cover choosing a field area through the data-model page, picking a field through the F7,
 * saving, and editing base info. The plugin instance is found among the form's plug-ins so tests
 * can call its save and model methods directly. withFieldArea is the shared setup: it checks the
 * parameters of the page it opened, then returns merge node 940421 and start cell B3 as serialized
 * bytes. Data is reset before each test.
 */
package kd.fi.bcm.formplugin.papertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;

class InnerTradeTemplatePluginTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    /**
     * The template id and model id reach the form as custom parameters.
     */
    private static Launcher open() {
        Map<String, Object> params = new HashMap<>();
        params.put("template_id", 940111L);
        params.put("KEY_MODEL_ID", 1L);
        return Launcher.open("bcm_papertemplateedit", params);
    }

    private static InnerTradeTemplatePlugin plugin(Launcher l) {
        // findFirst().get() throws when no such plug-in is registered, which fails the test early.
        return (InnerTradeTemplatePlugin) l.root().getService(FormViewPluginProxy.class).getPlugIns().stream()
                .filter(p -> p instanceof InnerTradeTemplatePlugin).findFirst().get();
    }

    /** 数据模型设置页面返回合并方数据模型 P5PEM，区域从选中的 B3 起 */
    private static Launcher withFieldArea() {
        // Cell indexes are zero-based, so row 2, column 1 is B3, which the data-model page then
        // receives as newAreaPointStart.
        Launcher l = open().play("cellselect:2,1", "item:toolbarap:btn_filed_area");
        // The last opened page is the one the toolbar item just opened.
        FormShowParameter dataModel = l.opened().get(l.opened().size() - 1);
        assertEquals("bcm_papertpl_datamodel", dataModel.getFormId());
        assertEquals("B3", dataModel.getCustomParam("newAreaPointStart"));
        Map<String, Object> info = new HashMap<>();
        info.put("mergenode", 940421L);
        info.put("newAreaPointStart", "B3");
        // The map goes back as bytes from ObjectSerialUtil, the way the callback receives it.
        return l.returnData(ObjectSerialUtil.toByteSerialized(info));
    }

    @Test
    void setsTheFieldAreaFromTheChosenDataModel() {
        Launcher l = withFieldArea();
        // Starting at B3, the area ends at E3, four columns on row 3.
        assertEquals("B3:E3", plugin(l).getTemplateModel().getAreaPoint());
        assertEquals("tab_field", l.root().getPageCache().get("tab_current_key"));
        // The spread JSON sent to the client must contain the field captions of the chosen data
        // model.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("client: report.setSpreadJson") && s.contains("卖方组织") && s.contains("交易金额")),
                l.shown().toString());
    }

    @Test
    void savesTheTemplateWithItsFieldsAndDataModel() {
        Launcher l = withFieldArea();
        // actionSave takes the spread JSON as a string; this one holds a single cell.
        plugin(l).actionSave("{\"sheets\":{\"Sheet1\":{\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"内部交易\"}}}}}}}");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(940111L, "bcm_papertemplate");
        assertEquals(940421L, saved.getLong("mergenode.id"));
        assertEquals("B3:E3", saved.getString("areapoint"));
        assertNotNull(saved.getString("data"));
        List<String> fields = saved.getDynamicObjectCollection("papertemplatefield").stream()
                .map(r -> r.getString("extmodelfieldnumber")).collect(Collectors.toList());
        // The list is compared in saved row order, so the order of the field numbers matters too.
        assertEquals(Arrays.asList("INTR_001", "P5PAMT"), fields);
    }

    @Test
    void refusesToSaveWithoutTheBusinessTypeField() {
        Launcher l = withFieldArea();
        // the business type field cell is cleared
        plugin(l).getSpreadModel().getBook().getSheet(0).getCell(2, 3).clearAllUserObject();
        plugin(l).cacheSpreadModel();
        KDBizException e = assertThrows(KDBizException.class, () -> plugin(l).actionSave("{\"sheets\":{}}"));
        assertEquals("没有选择业务类型字段，请重新选择。", e.getMessage());
    }

    @Test
    void fillsAFieldFromTheF7AndRefusesDuplicateFieldsOnSave() {
        // cellf7:2,4 opens the field picker on E3.
        Launcher l = withFieldArea().play("cellf7:2,4");
        assertEquals("bcm_structofextend_f7", l.opened().get(l.opened().size() - 1).getFormId());
        // The returned tuple names merge node 940421 and field 940411 with number INTR_001, and E3
        // then shows that field's caption.
        l.returnData(new Tuple<>(940421L, new Tuple<>(940411L, "INTR_001", "业务类型"), null));
        assertEquals("业务类型", plugin(l).getSpreadModel().getBook().getSheet(0).getCell(2, 4).getValue());
        KDBizException e = assertThrows(KDBizException.class, () -> plugin(l).actionSave("{\"sheets\":{}}"));
        // E3 now holds the same field as D3, so the save fails and names both cells.
        assertEquals("D3,E3存在相同成员。", e.getMessage());
    }

    @Test
    void takesBackTheBaseInfoAndAsksBeforeClosingAModifiedTemplate() {
        // btn_baseinfo opens a page that is handed the current number PT_IT01.
        Launcher l = open().play("item:toolbarap:btn_baseinfo");
        assertEquals("PT_IT01", l.opened().get(l.opened().size() - 1).getCustomParam("number"));
        Map<String, Object> base = new HashMap<>();
        base.put("number", "PT_IT01A");
        base.put("mutiname", "购销内部交易A");
        base.put("templatecatalog", 940005L);
        // The new number, name and catalog come back as bytes and are copied into the template
        // model.
        l.returnData(ObjectSerialUtil.toByteSerialized(base));
        assertEquals("PT_IT01A", plugin(l).getTemplateModel().getNumber());
        assertEquals("购销内部交易A", plugin(l).getTemplateModel().getName());
        assertEquals(940005L, plugin(l).getTemplateModel().getTemplateCatalog().getId());
        l.play("item:toolbarap:btn_close");
        // Closing after these changes raises a yes/no confirmation keyed to btn_close.
        assertEquals("confirm[btn_close]: 模板已修改，退出会丢失修改的内容，是否确认退出？ (YesNo)", l.messages().get(l.messages().size() - 1));
    }
}
