/*
 * Tests several parameter forms through one helper that serializes a ParamSettingModel for model 1
 * with a parameter number and optional saved JSON. Results are read back through
 * ParamSettingServiceHelper or row queries. Tests that write configuration rows directly restore
 * or delete them in finally blocks, so later tests see the seeded values.
 */
package kd.fi.bcm.formplugin.paramsetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.util.ObjectSerialUtil;

class ParamSettingPluginsTest {

    private static Launcher open(String formId, String number, String saved) {
        ParamSettingModel m = new ParamSettingModel();
        m.setModelId(1L);
        m.setNumber(number);
        // A null string leaves params null. Otherwise JSON.parse decides the type: "false" becomes
        // Boolean false and an object string becomes a JSONObject.
        m.setParams(saved == null ? null : JSON.parse(saved));
        Map<String, Object> params = new HashMap<>();
        params.put("epbs_paramsetting_model", ObjectSerialUtil.toByteSerialized(m));
        return Launcher.open(formId, params);
    }

    @Test
    void cm021RowsComeFromTheSavedParamAndGoBackOnOk() {
        Launcher l = open("bcm_paramset_cm021", "CM021", "{\"config\":true}");
        assertEquals("子公司一", l.view().getModel().getValue("orgname", 0));
        // Turning config off disables the syncrptcommit control and stores false for CM021. The
        // entry rows are still saved, with entity 1003 first.
        l.set("config", false).click("btnok");
        assertTrue(l.shown().contains("enable: false syncrptcommit"));
        assertFalse(ParamSettingServiceHelper.getBoolean(1L, "CM021"));
        assertEquals(1003L, ((com.alibaba.fastjson.JSONObject) ((java.util.List<?>) ParamSettingServiceHelper.getJsonChildKey(1L, "CM021", "entryentity")).get(0)).getLongValue("entity"));
    }

    @Test
    void cm021DropsASavedRowWhoseMemberIsGone() {
        String row = "{\"entity\":1003,\"basedatatype\":\"bcm_entitymembertree\",\"rangevalue\":10}";
        String saved = "{\"config\":true,\"syncrptcommit\":false,\"entryentity\":[" + row + "]}";
        try {
            // The replace inserts a copy of the row with entity 999999 right after "[", so the
            // stored array holds two rows and the first one names a member id the data does not
            // hold.
            DB.execute(DBRoute.of("bcm"), "UPDATE t_bcm_configsetting SET fjson = ? WHERE fid = 850001",
                    new Object[]{saved.replace("[", "[" + row.replace("1003", "999999") + ",")});
            open("bcm_paramset_cm021", "CM021", "{\"config\":true}").click("btnok");
            // After OK only the original row remains, so a saved row whose member cannot be found
            // is dropped when the form writes back.
            assertEquals(JSON.parse("[" + row + "]"), ParamSettingServiceHelper.getJsonChildKey(1L, "CM021", "entryentity"));
        } finally {
            // Puts the one-row JSON back whether the test passed or not.
            DB.execute(DBRoute.of("bcm"), "UPDATE t_bcm_configsetting SET fjson = ? WHERE fid = 850001", new Object[]{saved});
        }
    }

    @Test
    void cm024RejectsAllDetailRangeForCustomPropertyOrgs() {
        // The saved row carries pid PROP01 and range 90. OK is refused with the same
        // custom-property tip, and nothing is stored for CM024, so get returns null.
        Launcher l = open("bcm_paramset_cm024", "CM024", "{\"entryentity\":[{\"orgnumber\":\"C01\",\"orgname\":\"子公司一\",\"oid\":1003,\"pid\":\"PROP01\",\"range\":\"90\"}]}");
        l.click("btnok");
        assertEquals("tip: 第1行，组织“子公司一”为自定义属性，不能选择“所有_仅明细成员”或“所有_仅非明细成员”范围。", l.messages().get(0));
        assertEquals(null, ParamSettingServiceHelper.get(1L, "CM024"));
    }

    @Test
    void bindingCm031CreatesTheOriginalCurrencyMemberAndCm060AsksFirst() {
        try {
            // The binding form starts from false; switching params to true and pressing OK must
            // create currency member OC in model 1.
            open("bcm_paramset_binding", "CM031", "false").set("params", true).click("btnok");
            assertTrue(QueryServiceHelper.exists("bcm_currencymembertree", new QFilter[]{new QFilter("model", "=", 1L), new QFilter("number", "=", "OC")}));
            Launcher l = open("bcm_paramset_binding", "CM060", "false").set("params", true);
            // CM060 asks a YesNo confirmation as soon as params is set to true. Answering "no"
            // puts params back to false.
            assertEquals("confirm[open_ic_version]: 参数开启后无法关闭，请谨慎操作。 (YesNo)", l.messages().get(0));
            assertEquals(false, l.confirm("no").view().getModel().getValue("params"));
        } finally {
            // Removes both config rows and the OC member so a rerun starts from the seeded state.
            DB.execute(DBRoute.of("bcm"), "DELETE FROM t_bcm_configsetting WHERE fnumber IN ('CM031', 'CM060')");
            DB.execute(DBRoute.of("bcm"), "DELETE FROM t_bcm_structofcurrency WHERE fnumber = 'OC'");
        }
    }
}
