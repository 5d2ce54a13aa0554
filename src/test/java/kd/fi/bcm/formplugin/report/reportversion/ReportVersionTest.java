/*
 * Saves report versions from the report list and switches versions in the version view.
 * saveVersion2FromTheList opens the list for org 1003, selects only the rows that already have a
 * report, and saves them as version 2; the tests then read bcm_reportversion. The view test opens
 * saved version 200501 and changes the version number field.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表列表选中报表保存为版本（bcm_reportversion_multi），版本存为组织实际币种。
 */
class ReportVersionTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    private static Launcher saveVersion2FromTheList() {
        Map<String, Object> p = new HashMap<>();
        p.put("lefttreetype", "entity");
        p.put("model", 1L);
        p.put("scenario", 5002L);
        p.put("year", 3002L);
        p.put("period", 4011L);
        // The list is opened with currency 6003, yet the saved rows must carry 6005.
        p.put("currency", 6003L);
        p.put("cslscheme", 14001L);
        Launcher l = Launcher.openBehindCheck("bcm_report_list", p).play("tree:treeview_entity:1003");
        // the org's list also shows unwoven templates (other data may add some): pick the rows with a report (BS01, P2XR01, PL01)
        List<DynamicObject> shown = ((BillList) l.view().getControl("billlistap")).getRows();
        // A row counts as reported when its report.id is not 0. The indexes of those rows are
        // joined with commas, as in "0,2,3", for the rows step.
        String reported = IntStream.range(0, shown.size()).filter(i -> shown.get(i).getLong("report.id") != 0L)
                .mapToObj(String::valueOf).collect(Collectors.joining(","));
        return l.play("rows:billlistap:" + reported, "item:toolbarap:btn_saveversion", "set:versionnumber=2", "set:versionname=月末版", "op:save");
    }

    @Test
    void saveVersionFromTheListWritesOneRowPerReport() {
        Launcher l = saveVersion2FromTheList();
        // Sorted by template number, so the first of the three rows must be BS01.
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_reportversion", "entityid,currencyid,templateid.number,versionname",
                new QFilter[]{new QFilter("versionnumber", "=", "2")}, "templateid.number");
        assertEquals(3, rows.size());
        assertEquals("BS01", rows.get(0).getString("templateid.number"));
        assertEquals(6005L, rows.get(0).getLong("currencyid"));
        assertEquals("月末版", rows.get(1).getString("versionname"));
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
    }

    @Test
    void saveVersionFromTheListKeepsOtherCurrencies() {
        // Moves seeded version row 200502 to currency 6006 first; saving version 2 must then leave
        // that row in place.
        DB.execute(DBRoute.base, "UPDATE t_bcm_reportversion SET fcurrencyidid = ? WHERE fid = ?", new Object[]{6006L, 200502L});
        saveVersion2FromTheList();
        assertEquals(1, QueryServiceHelper.query("bcm_reportversion", "id", new QFilter[]{new QFilter("id", "=", 200502L)}).size());
    }

    @Test
    void viewSwitchesBetweenSavedVersions() {
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", 1L);
        p.put(ReportVersionDataHandle.RPTVERID, 200501L);
        p.put("sheetname", "BS01");
        // Switching to version 2 must load its name 终稿 and send the sheet's stored spread JSON to
        // template_spread.
        Launcher l = Launcher.open("bcm_reportversionview", p).play("set:versionnumber=2");
        assertEquals("终稿", l.view().getModel().getValue("versionname"));
        assertTrue(l.shown().contains("client: template_spread.setSpreadJson[{\"sheets\":{\"BS01\":{\"v\":2}}}]"), l.shown().toString());
        // Version 3 has no data for this report, so the field falls back to 2 and a tip is shown.
        l.play("set:versionnumber=3");
        assertEquals("2", l.view().getModel().getValue("versionnumber"));
        assertTrue(l.messages().contains("tip: 当前报表无该版本数据。"), l.messages().toString());
    }
}
