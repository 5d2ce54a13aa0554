package kd.fi.bcm.formplugin.excel.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.TemplateDetail;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * Calls the Excel add-in actions through ExcelDispatcher, as the web API does after its licence
 * check, and checks the template catalog, a template's detail and report check status. call wraps
 * a method name and its param map into the dispatcher's request map. Two tests insert their own
 * rows with DB.execute on DBRoute.base; the reset after each test clears them.
 */
class ExcelTemplateActionTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    /** What the add-in's web API hands on after its licence check */
    private static Object call(String method, Map<String, Object> param) {
        Map<String, Object> params = new HashMap<>();
        params.put("method", method);
        params.put("param", param);
        return ExcelDispatcher.getInstance().invoke(params);
    }

    @Test
    @SuppressWarnings("unchecked")
    void addInGetsCatalogTreeOfEffectiveVersionsBehindTheLicenceCheck() {
        // Through the web API with no licence the call is refused with success false; the same
        // method called on the dispatcher below returns the catalog.
        Launcher l = Launcher.tasks().play("api:kd.fi.bcm.formplugin.excel.ExcelPlugin?method=getTemplateWithCatalog&param=json:{\"modelId\":1}");
        assertTrue(l.shown().contains("api: {\"backData\":\"没有可用的许可：1/bcm_excel\",\"success\":false}"), l.shown().toString());

        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 1L);
        List<TemplateCatalog> roots = (List<TemplateCatalog>) call("getTemplateWithCatalog", param);
        // The root is picked by number TC_ROOT, and get fails the test if it is absent.
        TemplateCatalog root = roots.stream().filter(c -> "TC_ROOT".equals(c.getNumber())).findFirst().get();
        // Its first child, read through getChilderns, must be TC01.
        TemplateCatalog tc01 = root.getChilderns().get(0);
        assertEquals("TC01", tc01.getNumber());
        List<String> numbers = tc01.getTemplates().stream().map(ReportTemplate::getNumber).collect(Collectors.toList());
        assertTrue(numbers.contains("BS01") && numbers.contains("PL01"), numbers.toString());
        // the two versions of P5T01 resolve to the effective one (version 2)
        List<ReportTemplate> versioned = tc01.getTemplates().stream().filter(t -> "P5T01".equals(t.getNumber())).collect(Collectors.toList());
        assertEquals(1, versioned.size());
        assertEquals(2L, versioned.get(0).getVersionNumber());
    }

    @Test
    void templateDetailGivesAreasAndDimensions() {
        // Builds the stored spread: one area from (0,0) to (3,3) and one from (5,0) to (6,3)
        // carrying extended model P8EM, saved as JSON in frptdata.
        SpreadManager sm = new SpreadManager();
        sm.getPositionInfos().add(new PositionInfo(0, 0, 3, 3));
        PositionInfo ext = new PositionInfo(5, 0, 6, 3);
        ExtendInfo info = new ExtendInfo();
        info.setExtModelNumber("P8EM");
        ext.setExtendInfo(info);
        sm.getPositionInfos().add(ext);
        // Template P8E01, version 1, in catalog 100002, with its own id as group id.
        DB.execute(DBRoute.base, "INSERT INTO t_bcm_template (fid, fnumber, fname, fmodelid, ftemplatecatalogid, fusage, ftemplatetype, fstatus, fversionnumber, fgroupid, frptdata) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{860101L, "P8E01", "P8E", 1L, 100002L, "1", "0", "1", 1, 860101L, JsonSerializerUtil.toJson(sm)});
        String dim = "INSERT INTO t_bcm_templatedim (fid, ftemplateid, fdimtype, farea, fdimensionid, fmember, fmembnumber, fmembname) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // One V row for member IRpt on dimension 17 and one F row for member C01 on dimension 11,
        // both in area 0; no other row is inserted, so the page list is expected empty.
        DB.execute(DBRoute.base, dim, new Object[]{860201L, 860101L, "V", 0, 17L, 7002L, "IRpt", "报表数据"});
        DB.execute(DBRoute.base, dim, new Object[]{860202L, 860101L, "F", 0, 11L, 1002L, "C01", "子公司一"});

        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 1L);
        param.put("templateId", 860101L);
        TemplateDetail detail = (TemplateDetail) call("GetTemplateDetail", param);
        assertTrue(detail.isDimReport());
        assertEquals("P8EM", detail.getExtendInfos().get(0).getExtModelNumber());
        assertEquals("IRpt", detail.getViewDimensions().get(0).getMembers().get(0).getNumber());
        Dimension filter = detail.getFilterDimensions().get(0);
        // The filter dimension reads as Entity with short number E, and its member as C01.
        assertEquals("Entity/E/C01", filter.getNumber() + "/" + filter.getShortNumber() + "/" + filter.getMembers().get(0).getNumber());
        assertTrue(filter.getMembers().get(0) instanceof DimMember);
        assertTrue(detail.getPageDimensions().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void checkStatusOfAVersionIsReadFromTheFirstVersionInTheOrgCurrency() {
        // One status row for template 570001 in currency 6005 with scheme 0 and check result 2.
        DB.execute(DBRoute.base, "INSERT INTO t_bcm_chkstatus (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, ftemplateid, fcurrencyid, fcslschemeid, fcheckresult, fchkresult) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{860301L, 1L, 5002L, 3002L, 4011L, 1003L, 570001L, 6005L, 0L, 2, 1});
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", 1L);
        param.put("entityId", 1003L);
        param.put("scenarioId", 5002L);
        param.put("yearId", 3002L);
        param.put("periodId", 4011L);
        param.put("cslschemeId", 77L);
        // Neither 570002 nor 100101 has a status row of its own; 570002 is expected to read 2 from
        // the row of 570001, while 100101 gets 0.
        param.put("templateIds", java.util.Arrays.asList(570002L, 100101L));
        // EC: the org's own currency (CNY), recorded without a consolidation scheme
        param.put("currencyId", 6003L);
        Map<Long, Integer> status = (Map<Long, Integer>) call("getReportGjStatus", param);
        assertEquals(Integer.valueOf(2), status.get(570002L));
        assertEquals(Integer.valueOf(0), status.get(100101L));
        // another currency is looked up under the scheme: nothing recorded
        param.put("currencyId", 6006L);
        status = (Map<Long, Integer>) call("getReportGjStatus", param);
        assertEquals(Integer.valueOf(0), status.get(570002L));
    }
}
