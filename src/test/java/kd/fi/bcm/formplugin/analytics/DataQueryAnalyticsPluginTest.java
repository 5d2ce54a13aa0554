/*
 * Covers the data query analytics form and the ExtendDataRptListDataPlugin behind its report list.
 * The UI tests open bcm_dataqueryanalytics on model 1 and replay actions, then read shown lines
 * and messages. The list-data test builds a ReportQueryParam by hand, with the model, extends
 * model 490011 and a dim2Mems map of chosen members, and reads the DataSet that query returns.
 * Together the tests check row contents, the far_pivot form opened with the results, a member
 * picker, a required field, and a scheme saved under a new number.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;

class DataQueryAnalyticsPluginTest {

    private static Map<String, Object> model() {
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        return p;
    }

    @Test
    void extendedSchemeQueryListsTheRowsOfItsMembers() {
        Launcher l = Launcher.open("bcm_dataqueryanalytics", model());
        // Choosing scheme P4S fills the member fields before the query runs.
        l.play("set:filterscheme=P4S", "click:query");
        List<String> shown = l.shown();
        // Each row is rendered with members as "number | name" and the extended fields numext3 and
        // textext3 last.
        assertTrue(shown.contains("report: reportlistap 2 rows"), shown.toString());
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("  1 {org=C01 | 子公司一, src_entity=C01 | 子公司一, scenario_fix=MRpt | 月报")
                && s.contains("faccount=1122 | 应收账款, numext3=100, textext3=KH01}")), shown.toString());
        // The query also opens far_pivot, passing the extends model number P4EM.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("open: far_pivot") && s.contains("extendsModelNumber=P4EM")));
    }

    @Test
    void anInternalCompanyPickedOnTheMemberPickerFillsItsField() {
        Launcher l = Launcher.open("bcm_dataqueryanalytics", model());
        // The picker returns member 11004 with the value after @, and the field caption is built
        // from both.
        l.play("click:multiinternalcompany", "return:members:bcm_icmembertree:11004@10");
        assertTrue(l.shown().contains("field: multiinternalcompany = 子公司二的本身"), l.shown().toString());
    }

    @Test
    void queryNeedsProcessAndAuditTrail() {
        Launcher l = Launcher.open("bcm_dataqueryanalytics", model());
        // Clearing process after the scheme is loaded makes the query stop with a tip, so no
        // report line is shown.
        l.play("set:filterscheme=P4S", "set:process=null", "click:query");
        assertTrue(l.messages().contains("tip: 请选择过程"), l.messages().toString());
        assertTrue(l.shown().stream().noneMatch(s -> s.startsWith("report: ")));
    }

    @Test
    void listDataGivesEachOrgItsOwnAndItsChildrensRowsWithGridColumnNames() throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        // The plugin reads model and extendsModel from the custom params; here they are put in
        // directly rather than coming from the form.
        param.getCustomParam().put("model", BusinessDataServiceHelper.loadSingle(1L, "bcm_model"));
        param.getCustomParam().put("extendsModel", new ExtendsModel(490011L));
        Map<String, Object> dim2Mems = new HashMap<>();
        // Entity id to number: G01 (1002) is a parent and C02 (1004) is a leaf, which is why C02
        // rows appear both on their own and under G01.
        Map<Long, String> entities = new LinkedHashMap<>();
        entities.put(1002L, "G01");
        entities.put(1004L, "C02");
        dim2Mems.put("mulentity", entities);
        dim2Mems.put("mulscenario", Collections.singletonList("MRpt"));
        dim2Mems.put("mulyear", Collections.singletonList("FY2025"));
        // Two periods are asked for; in the expected lines only G01 has a row in M_M02.
        dim2Mems.put("mulperiod", Arrays.asList("M_M01", "M_M02"));
        dim2Mems.put("mulcurrency", Collections.singletonList("CNY"));
        dim2Mems.put("process", "IRpt");
        dim2Mems.put("audittrail", "EntityInput");
        param.getCustomParam().put("dim2Mems", dim2Mems);
        ExtendDataRptListDataPlugin plugin = new ExtendDataRptListDataPlugin();
        // The param is set on the plugin and also passed to query.
        plugin.setQueryParam(param);
        DataSet rows = plugin.query(param, null);
        List<String> fields = new ArrayList<>();
        for (Field f : rows.getRowMeta().getFields()) {
            // Aliases are checked in order: dimension columns first, then org and src_entity, then
            // the extended fields.
            fields.add(f.getAlias());
        }
        assertEquals(Arrays.asList("faccount", "scenario_fix", "year_fix", "period_fix", "currency_fix", "org", "src_entity", "numext3",
                "textext3"), fields);
        List<String> lines = new ArrayList<>();
        for (Row r : rows) {
            // stripTrailingZeros with toPlainString prints an amount such as 70.0000 as 70.
            lines.add(r.getString("org") + " " + r.getString("src_entity") + " " + r.getString("period_fix") + " "
                    + r.getBigDecimal("numext3").stripTrailingZeros().toPlainString());
        }
        // C02 is its own org; under G01 are the rows C01 and C02 saved with G01 as their parent
        assertEquals(Arrays.asList("C02 C02 M_M01 70", "G01 C01 M_M01 100", "G01 C01 M_M01 50", "G01 C02 M_M01 70", "G01 C01 M_M02 30"),
                lines);
    }

    /** a scheme saved as a new one (no advanced filter) is read back when chosen again */
    @Test
    void savedAsSchemeIsReadBack() {
        // Saves P4S as P4S2, switches to S01, then back to P4S2, so the fields are reloaded from
        // the saved copy.
        Launcher l = Launcher.open("bcm_dataqueryanalytics", model()).play("set:filterscheme=P4S", "item:toolbarap:saveasscheme",
                "set:number=P4S2", "set:name=另存", "click:btnok", "set:filterscheme=S01", "set:filterscheme=P4S2");
        assertTrue(l.messages().contains("success: 另存方案成功。"), l.shown().toString());
        // Only lines from the last time P4S2 was set onward are checked, so values shown while P4S
        // was loaded do not count.
        List<String> reload = l.shown().subList(l.shown().lastIndexOf("field: filterscheme = P4S2"), l.shown().size());
        assertTrue(reload.contains("field: mulentity = 子公司一"), l.shown().toString());
    }
}
