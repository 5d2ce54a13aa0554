/*
 * Opens the elimination paper for one organization and period and walks through its toolbar
 * actions. The actions are adding an investment relation, saving, fetching formula values,
 * generating elimination entries, linking from a cell to its entries, and running template rules.
 * Tests chain actions on one launcher because later steps need earlier ones: fetch needs a saved
 * sheet, and the link needs a fetched value and generated entries. Outcomes are checked in the
 * saved sheet JSON, the extension-data table and the generated records.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

class InvLimSheetPluginTest {

    /**
     * Save, fetch and generate all write data, so the data is reset before each test.
     */
    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    /** The paper P7YINV-C02 (CM01 MRpt FY2025 M_M01) as the paper list opens it. */
    private static Launcher open() {
        AbstractReportPostman postman = new ReportPostmanByEntity(1004L, 5002L, 3002L, 4011L, 1368916255217576969L, 1L);
        // addPair uses the template id 965201 when the postman sorts by entity and the org 1004
        // otherwise, and pairs it with the paper entity 965301 that savedSheet reads back.
        postman.addPair(postman.isSortByEntity() ? 965201L : 1004L, 965301L);
        Map<String, Object> params = new HashMap<>();
        params.put("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        params.put("selectOrgId", "1004");
        params.put("pageId", "list");
        return Launcher.openBehindCheck("bcm_invlimsheet", params);
    }

    /** C02's holding of C01, added through the relation dialog. */
    private static Launcher addRelation(Launcher l) {
        // Adding a relation opens the relation dialog, where choosing investee 1003 and pressing
        // ok fills the next float row.
        return l.item("toolbarap", "btn_addinvrel").play("set:investcompany=1003", "click:btn_ok");
    }

    private static Sheet savedSheet() {
        // Rebuilds the spread from the stored JSON and returns its first sheet, where the cell
        // user objects hold the saved relation.
        String data = QueryServiceHelper.queryOne("bcm_invlimsheetentity", "data", new QFilter[]{new QFilter("id", "=", 965301L)}).getString("data");
        return JsonSerializerUtil.toSpreadManager(data).getBook().getSheet(0);
    }

    @Test
    void addedRelationIsSavedWithTheSheet() {
        Launcher l = addRelation(open());
        assertTrue(l.shown().contains("client: report.updataValue[[{r=1, v=演示集团, c=1}, {r=2, v=子公司二, c=1}, {r=3, v=子公司一, c=1}, {r=4, v=直接持股, c=1}]]"),
                l.shown().toString());
        l.item("toolbarap", "btn_save");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        Sheet sheet = savedSheet();
        // After one added relation, the sheet's relation count is 1, cell (3,1) holds the investee
        // number C01 and cell (4,1) holds the direct relation type.
        assertEquals(1, sheet.getUserObject("inv_relation_count"));
        assertEquals("C01", sheet.getCell(3, 1).getUserObject("number"));
        assertEquals("DirectRelaType", sheet.getCell(4, 1).getUserObject("InvRelaTypeEnum"));
        // The from field of the saved paper entity is expected to be 2 after this save.
        assertEquals("2", QueryServiceHelper.queryOne("bcm_invlimsheetentity", "from", new QFilter[]{new QFilter("id", "=", 965301L)}).getString("from"));
    }

    @Test
    void aRelationTwiceIsRefusedOnSave() {
        // Adding the same relation twice leaves duplicate rows, so save stops with a tip instead
        // of writing.
        Launcher l = addRelation(addRelation(open()));
        l.item("toolbarap", "btn_save");
        assertTrue(l.messages().contains("tip: 投资关系有重复，无法进行保存操作。"), l.messages().toString());
    }

    @Test
    void fetchNeedsTheSheetSavedThenStoresTheFormulaValuesAsExtensionData() {
        Launcher l = addRelation(open()).item("toolbarap", "btn_access");
        // The first fetch comes right after adding a relation, while the sheet is unsaved, so it
        // only asks for a save.
        assertTrue(l.messages().contains("message: 有未保存的数据，请先保存！"), l.messages().toString());
        l.item("toolbarap", "btn_save").item("toolbarap", "btn_access");
        assertTrue(l.messages().contains("success: 执行取数成功。"), l.messages().toString());
        // This looks up the fetched value by entity, own company, internal company and account.
        BigDecimal value = DB.query(BCMConstant.DBROUTE, "select numext1 from t_bcm_extenddata where fentity = ? and fmycompany = ? and finternalcompany = ? and faccount = ?",
                new Object[]{"C02", "C02", "C01", "P7SCOST"}, rs -> rs.next() ? rs.getBigDecimal(1) : null);
        // compareTo ignores scale, so a stored 1000.00 also passes.
        assertEquals(0, new BigDecimal("1000").compareTo(value));
        l.item("toolbarap", "btn_refresh");
        // After refresh the fetched value shows on row 5 of the sheet.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("client: report.updataValue[[{r=5, v=1000")), l.shown().toString());
    }

    @Test
    void generateCreatesOneEntryPerEntrySetting() {
        // Generating twice still leaves one entry, so a second run does not add duplicates.
        Launcher l = open().item("toolbarap", "btn_generate").item("toolbarap", "btn_generate");
        assertTrue(l.messages().contains("success: 生成1个抵销分录,请进入调整抵销分录界面查看。"), l.messages().toString());
        // checkrecord 965401 is the record the generated entries are filed under, and it is used
        // again by the link test.
        List<DynamicObject> entries = QueryServiceHelper.query("bcm_rptadjust", "number,entity", new QFilter[]{new QFilter("checkrecord", "=", 965401L)});
        assertEquals(1, entries.size());
        assertEquals("P7YE01-C02", entries.get(0).getString("number"));
    }

    @Test
    void linkOpensTheEntriesGeneratedFromTheSelectedValue() {
        // Row 6 lies outside the data area, so the first link attempt only shows a tip.
        Launcher l = addRelation(open()).item("toolbarap", "btn_save").item("toolbarap", "btn_access").item("toolbarap", "btn_generate")
                .item("toolbarap", "btn_refresh").play("cellselect:6,1").item("toolbarap", "btn_linkadjust");
        assertTrue(l.messages().contains("tip: 请先选择数据区域内有效的单元格再联查。"), l.messages().toString());
        // Row 5 holds the fetched 1000, and linking from it opens the adjustment list filtered to
        // the generated entry's id.
        l.play("cellselect:5,1").item("toolbarap", "btn_linkadjust");
        long entry = QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter[]{new QFilter("checkrecord", "=", 965401L)}).getLong("id");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_rptadjust_list {adjustIds=[" + entry + "], enterType=invView")), l.shown().toString());
    }

    @Test
    void manualRuleRunsTheAssignedRulesAndRecordsThem() {
        // Running the rules records one execution per assigned rule against template 965201.
        Launcher l = open().item("toolbarap", "btn_execrule");
        assertTrue(l.messages().contains("success: 执行规则成功。"), l.messages().toString());
        DynamicObject record = QueryServiceHelper.queryOne("bcm_invtplruleexec", "bizrule,execstatus,entity", new QFilter[]{new QFilter("template", "=", 965201L)});
        assertEquals(800011L, record.getLong("bizrule"));
        // An execution status of 1 marks the rule run as done for org 1004.
        assertEquals("1", record.getString("execstatus"));
        assertEquals(1004L, record.getLong("entity"));
    }
}
