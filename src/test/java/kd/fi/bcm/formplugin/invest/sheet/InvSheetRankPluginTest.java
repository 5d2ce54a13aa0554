/*
 * Opens the layout settings dialog for a paper template and checks three cases: a new layout, a
 * changed layout of a template already laid out, and a template that already has generated papers.
 * The dialog gets a serialized TemplateModel and returns a serialized map of settings. Required
 * fields are checked in order when confirm is pressed. A change that needs a rebuild asks first,
 * and a relation-type change on a template with papers is refused and undone.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

class InvSheetRankPluginTest {

    /** The template model the template editor passes: the saved template, its layout settings only when laid out. */
    private static Launcher open(long templateId, boolean laidOut) {
        // The model copies process, relation type and relation scheme from the saved template.
        // spreadtype and the extension dimension 790011 are added only for a laid-out template,
        // and that is what tells the two opening cases apart.
        DynamicObject t = BusinessDataServiceHelper.loadSingle(templateId, "bcm_papertemplate");
        TemplateModel m = new TemplateModel();
        m.setId(templateId);
        m.setModelId(1L);
        m.put("process", t.getDynamicObject("process").getLong("id"));
        m.put("invrelationtype", t.get("invrelationtype"));
        m.put("relacslscheme", t.get("relacslscheme"));
        if (laidOut) {
            m.put("spreadtype", t.getString("spreadtype"));
            m.put("extdimid", 790011L);
        }
        Map<String, Object> params = new HashMap<>();
        params.put(AbstractTemplateBasePlugin.KEY_TEMPLATE_MODEL, ObjectSerialUtil.toByteSerialized(m));
        return Launcher.open("bcm_invsheet_rank", params);
    }

    /**
     * The return data is a serialized string, decoded here back into the settings map.
     */
    private static Map<?, ?> returned(FormView view) {
        return ObjectSerialUtil.deSerializedBytes((String) view.getReturnData());
    }

    @Test
    void newLayoutChecksRequiredSettingsAndReturnsThemWithTheFieldOrder() {
        Launcher l = open(700301L, false);
        assertEquals("1", l.view().getModel().getValue("spreadtype"));
        // extendsmodel shows 790011 even for a template that has not been laid out.
        assertEquals("790011", l.view().getModel().getValue("extendsmodel"));
        FormView view = l.view();
        // Show type is checked before the relation scheme, so each missing field fails in turn
        // until it is set.
        assertEquals("显示样式不能为空。", assertThrows(KDBizException.class, () -> l.play("click:btn_confirm")).getMessage());
        l.play("set:showtype=3");
        assertEquals("关联视图不能为空。", assertThrows(KDBizException.class, () -> l.play("click:btn_confirm")).getMessage());
        // Selecting rows 0 and 2 of orderList marks unitorg and investeecompany true in
        // floatfieldorder and leaves the other two fields false.
        l.play("set:relacslscheme=14001", "rows:orderList:0,2", "click:btn_confirm");
        Map<?, ?> returned = returned(view);
        assertEquals("790011", returned.get("extdimid"));
        // A new layout always returns isNeedRebuild true.
        assertEquals(Boolean.TRUE, returned.get("isNeedRebuild"));
        assertEquals("{\"unitorg\":true,\"shareholder\":false,\"investeecompany\":true,\"relationtype\":false}", returned.get("floatfieldorder"));
    }

    @Test
    void changedLayoutOfSavedTemplateAsksBeforeRebuilding() {
        Launcher l = open(700301L, true);
        FormView view = l.view();
        // Changing spreadtype on a laid-out template asks for confirmation first, and nothing is
        // returned until the answer is yes.
        l.play("set:showtype=3", "set:relacslscheme=14001", "set:spreadtype=2", "click:btn_confirm");
        assertTrue(l.shown().contains("confirm[perOrSave]: 是否确认删除原配置并重新布局？ (YesNo)"));
        assertNull(view.getReturnData());
        l.play("confirm:yes");
        assertEquals(Boolean.TRUE, returned(view).get("isNeedRebuild"));
    }

    @Test
    void generatedPaperKeepsTheTemplatesRelationTypes() {
        Launcher l = open(790201L, true);
        FormView view = l.view();
        // Template 790201 already has a generated paper, so changing its relation type to 700002
        // is refused.
        l.play("set:showtype=3", "set:relacslscheme=14001", "set:invrelationtype=700002", "click:btn_confirm");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("confirm[cannotChange]: 模板已生成底稿") && s.contains("底稿P7INV-C01")));
        l.play("confirm:ok");
        assertNull(view.getReturnData());
        DynamicObjectCollection types = (DynamicObjectCollection) view.getModel().getValue("invrelationtype");
        // After the refusal is acknowledged, no data is returned and the field goes back to the
        // template's type 700001.
        assertEquals(700001L, types.get(0).getDynamicObject("fbasedataid").getLong("id"));
    }
}
