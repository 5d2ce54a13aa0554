/*
 * Opens template properties as a child of the template list through openChild, given the template
 * id, or null for a new template, and the custom parameters. The confirm helper plays op:confirm,
 * checks that the page closed, and deserializes the returned string into a TemplateModel, which is
 * how the list gets the edited template. The last test calls TemplateExtendModelRefUtil directly
 * with a SpreadManager built in code, with no form.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * 模板属性（bcm_templateedit），从模板列表打开：改设置后确定把模板模型返回给列表。
 */
class TemplateEditPluginTest {

    /**
     * An immutable map; the new-template test copies it into a HashMap to add keys.
     */
    private static final Map<String, Object> MODEL = Collections.singletonMap("KEY_MODEL_ID", 1L);

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    private static TemplateModel confirm(Launcher l) {
        // The view is captured before confirm, because the return data is read from this form's
        // view after it closes.
        FormView edit = l.view();
        l.play("op:confirm");
        assertTrue(l.shown().contains("close: bcm_templateedit"), l.shown().toString());
        // The return data is a byte-serialized string, turned back into the model here.
        return ObjectSerialUtil.deSerializedBytes((String) edit.getReturnData());
    }

    @Test
    void confirmReturnsTheEditedTemplate() {
        Launcher l = Launcher.openChild("bcm_templatelist", "bcm_templateedit", 100101L, MODEL)
                .play("set:usage=2", "set:name=资产负债表A");
        // The read-only field is shown disabled, yet the returned model still has it set to true.
        assertTrue(l.shown().contains("enable: false isonlyread"), l.shown().toString());
        TemplateModel tm = confirm(l);
        assertEquals("资产负债表A", tm.getName());
        assertEquals("2", tm.getUsage());
        assertTrue(tm.getIsOnlyRead());
        // The model keeps its catalog 100002 even though that field was not edited.
        assertEquals(100002L, tm.getTemplateCatalog().getId());
        // The returned model carries a templateisModified flag set to true after edits.
        assertTrue(Boolean.TRUE.equals(tm.get("templateisModified")));
    }

    @Test
    void newTemplateTakesCatalogAndDefaultViewpointMembers() {
        Map<String, Object> p = new HashMap<>(MODEL);
        // A new template gets modelId as a String and its catalog as a JSON object text.
        p.put("modelId", "1");
        p.put("catalog", "{\"id\":100002}");
        TemplateModel tm = confirm(Launcher.openChild("bcm_templatelist", "bcm_templateedit", null, p)
                .play("set:number=P5TNEW", "set:name=新模板"));
        assertEquals("P5TNEW", tm.getNumber());
        assertEquals(1L, tm.getModelId());
        assertEquals("财务报表", tm.getTemplateCatalog().getName());
        // each dimension of the model on the viewpoint, with its root member
        Map<String, String> vp = tm.getViewPointDimensionEntries().stream()
                .collect(Collectors.toMap(e -> e.getDimension().getNumber(), e -> e.getMember().getNumber()));
        // Entity maps to its root member, which has the same number, Entity.
        assertEquals("Entity", vp.get("Entity"));
        assertTrue(vp.containsKey("Account"), vp.toString());
    }

    @Test
    void onlyTheHighestVersionMayChangeItsCatalog() {
        // Version 570001 is not the highest version, so its catalog field is disabled and its rich
        // text note is shown.
        Launcher v1 = Launcher.openChild("bcm_templatelist", "bcm_templateedit", 570001L, MODEL);
        assertTrue(v1.shown().contains("enable: false templatecatalog"), v1.shown().toString());
        assertTrue(v1.shown().contains("text: richtexteditorap = <p>按月编制</p>"), v1.shown().toString());
        Launcher v2 = Launcher.openChild("bcm_templatelist", "bcm_templateedit", 570002L, MODEL);
        // Version 570002 is the highest, so its catalog stays editable.
        assertFalse(v2.shown().contains("enable: false templatecatalog"), v2.shown().toString());
    }

    @Test
    void scenarioButtonPicksTheScenesOfATemplateNotSavedByDimension() {
        Launcher l = Launcher.openChild("bcm_templatelist", "bcm_templateedit", 100101L, MODEL);
        assertTrue(l.shown().contains("visible: true scenes"), l.shown().toString());
        // Picks scene 5002 in the member tree, adds it with addoneb and confirms, which writes 月报
        // into the scenes field.
        l.play("click:scenes", "tree:membertreeap:5002", "click:addoneb", "click:btnok");
        assertTrue(l.shown().contains("[bcm_templateedit] field: scenes = 月报"), l.shown().toString());
    }

    @Test
    void badNumberIsRefusedAndUnsavedChangesAskBeforeClose() {
        Launcher l = Launcher.openChild("bcm_templatelist", "bcm_templateedit", 100101L, MODEL)
                .play("set:name=A/B", "op:confirm");
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("模板名称和编码不能含有")), l.shown().toString());
        assertFalse(l.shown().contains("close: bcm_templateedit"));
        l.play("close");
        // Closing with unsaved changes asks first, and answering no closes without saving.
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("界面数据已变更，是否保存？")), l.shown().toString());
        l.play("confirm:no");
        assertTrue(l.shown().contains("close: bcm_templateedit"), l.shown().toString());
    }

    @Test
    void extensionAreasNeedRequiredFieldsAndAnEnabledModel() {
        SpreadManager sm = new SpreadManager();
        // One extension area on model P5TEM, with only column 2 mapped to P4AMT.
        PositionInfo area = new PositionInfo(2, 1, 9, 4);
        ExtendInfo ext = new ExtendInfo();
        ext.setExtModelNumber("P5TEM");
        ext.getColFields().put(2, "P4AMT");
        area.setExtendInfo(ext);
        sm.getPositionInfos().add(area);
        TemplateModel tm = new TemplateModel();
        tm.setNumber("BS01");
        // P4CUST is required but not yet mapped, so the message names it.
        assertTrue(TemplateExtendModelRefUtil.showNotSetMustInputColFieldMessage(false, sm, 1L).contains("P4CUST"));
        ext.getColFields().put(3, "P4CUST");
        // Once column 3 is mapped to P4CUST, both checks return an empty string.
        assertEquals("", TemplateExtendModelRefUtil.showNotSetMustInputColFieldMessage(false, sm, 1L));
        assertEquals("", TemplateExtendModelRefUtil.showExtDataModelValidMessage(sm, 1L, tm));
        ext.setExtModelNumber("P5TOFF");
        // P5TOFF is a disabled model, and NONE does not exist, so each yields its own message.
        assertTrue(TemplateExtendModelRefUtil.showExtDataModelValidMessage(sm, 1L, tm).contains("已禁用"));
        ext.setExtModelNumber("NONE");
        assertTrue(TemplateExtendModelRefUtil.showExtDataModelValidMessage(sm, 1L, tm).contains("不存在"));
    }
}
