/*
 * Tests the CM018 parameter bill. A ParamSettingModel is byte-serialized into the
 * epbs_paramsetting_model parameter, bill 1 is opened, and the range of entry row 0 is changed.
 * The test checks that OK writes the range into bcm_checkledgersetting record 850011, or refuses
 * it with a tip.
 */
package kd.fi.bcm.formplugin.paramsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.util.ObjectSerialUtil;

class ParamSetCm018PluginTest {

    @Test
    void savedOrgRowsAreEditedAndWrittenBackOnOk() {
        ParamSettingModel m = new ParamSettingModel();
        m.setModelId(1L);
        m.setNumber("CM018");
        m.setName("报表取数参数");
        Map<String, Object> params = new HashMap<>();
        params.put("epbs_paramsetting_model", ObjectSerialUtil.toByteSerialized(m));
        Launcher l = Launcher.openBill("bcm_paramset_cm018", 1L, params);
        // Row 0 is loaded from the saved record with org id 1003, the org named in the later tip.
        assertEquals(1003L, l.view().getModel().getValue("oid", 0));
        // With pid PROP01 the org counts as a custom property, so range "90" is refused and a tip
        // naming row 1 and the org is shown. Clearing pid on the next line lets the second OK
        // save.
        l.set("dentity.rangevalue[0]", "90").set("dentity.pid[0]", "PROP01").click("btnok");
        assertEquals("tip: 第1行，组织“子公司一”为自定义属性，不能选择“所有_仅明细成员”或“所有_仅非明细成员”范围。", l.messages().get(0));
        l.set("dentity.pid[0]", "").click("btnok");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(850011L, "bcm_checkledgersetting");
        assertEquals("90", saved.getDynamicObjectCollection("dentity").get(0).getString("rangevalue"));
    }

    @Test
    void ordinaryOrgRowIsWrittenBackOnOk() {
        ParamSettingModel m = new ParamSettingModel();
        m.setModelId(1L);
        m.setNumber("CM018");
        m.setName("报表取数参数");
        // Unlike the first test, no pid is set here, so range "90" is accepted on the first OK.
        Launcher.openBill("bcm_paramset_cm018", 1L, java.util.Collections.singletonMap("epbs_paramsetting_model", ObjectSerialUtil.toByteSerialized(m)))
                .set("dentity.rangevalue[0]", "90").click("btnok");
        assertEquals("90", BusinessDataServiceHelper.loadSingle(850011L, "bcm_checkledgersetting").getDynamicObjectCollection("dentity").get(0).getString("rangevalue"));
    }
}
