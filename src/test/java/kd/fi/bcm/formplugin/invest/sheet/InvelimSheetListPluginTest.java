/*
 * Drives the investment-elimination paper list for group node 1002 through scripted launcher steps
 * and checks what lands in the database. open() fixes the scenario, year and period and focuses
 * the entity tree on that node before any toolbar action. papers() reads back the paper numbers
 * stored for it. Every test starts from a reset database, because generating and deleting papers
 * writes rows that would otherwise carry over between tests.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InvelimSheetListPluginTest {

    /**
     * Without this reset the "already exists" count in the generate test would depend on which
     * test ran before it.
     */
    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    /** The list on CM01 MRpt FY2025 M_M01, G01 (the merge node holding C01 and C02) focused. */
    private static Launcher open() {
        return Launcher.openBehindCheck("bcm_invelimsheetlist", new HashMap<>())
                .play("set:scenario=5002", "set:year=3002", "set:period=4011", "tree:treeview_entity:1002");
    }

    /**
     * Sorted so the string comparisons in the tests do not depend on the order in which the query
     * returns rows.
     */
    private static List<String> papers() {
        return QueryServiceHelper.query("bcm_invlimsheetentity", "number", new QFilter[]{new QFilter("entity", "=", 1002L)})
                .stream().map(p -> p.getString("number")).sorted().collect(Collectors.toList());
    }

    /**
     * Builds the result of the generate dialog: the organisation range stays "1", and generateType
     * picks the way, "2" in the holdings test and "1" in the template test.
     */
    private static Map<String, Object> settings(String generateType) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("orgrangeradio", "1");
        ret.put("generateradio", generateType);
        return ret;
    }

    @Test
    void generatesPapersOfTheTemplatesOfTheMergeNodesHoldings() {
        Launcher l = open();
        // One new paper and one already present, which matches the two numbers read back at the
        // end.
        l.item("toolbarap", "btn_generatepaper").returnData(settings("2"));
        assertTrue(l.messages().contains("success: G01:生成1个底稿，1个已存在。"), l.messages().toString());
        assertTrue(l.shown().contains("list: billlistap 2 rows"));
        assertEquals("[P7EINV-G01, P7EINV2-G01]", papers().toString());
    }

    @Test
    void templateWayTakesOnlyEnabledInvestmentTemplatesOfTheChosenNumbers() {
        Launcher l = open();
        // Template 785201 alone yields no paper, while adding 770201 yields one. The field is read
        // back from the model so that the returned data carries what the form stored.
        l.item("toolbarap", "btn_generatepaper").set("invsheettemplate", new Object[]{785201L});
        Map<String, Object> ret = settings("1");
        ret.put("invsheettemplate", l.view().getModel().getValue("invsheettemplate"));
        l.returnData(ret);
        assertTrue(l.shown().contains("message: 存在部分组织执行失败，请查看具体详情。 | G01:没有可生成底稿的权益抵销模板。"), l.shown().toString());
        l.item("toolbarap", "btn_generatepaper").set("invsheettemplate", new Object[]{770201L, 785201L});
        ret.put("invsheettemplate", l.view().getModel().getValue("invsheettemplate"));
        l.returnData(ret);
        assertTrue(l.messages().contains("success: G01:生成1个底稿，0个已存在。"), l.messages().toString());
    }

    @Test
    void entriesOfAPaperAreReplacedAndDeletedWithIt() {
        Launcher l = open();
        l.rows("billlistap", 0).item("toolbarap", "btn_generate");
        // The second run on the same row still leaves a single entry for check record 770301, so
        // it replaces the first entry instead of adding one.
        l.rows("billlistap", 0).item("toolbarap", "btn_generate");
        assertTrue(l.messages().contains("message: 生成1个调整抵销分录 | 请进入调整抵销分录界面查看。"));
        List<DynamicObject> entries = QueryServiceHelper.query("bcm_rptadjust", "number,entity", new QFilter[]{new QFilter("checkrecord", "=", 770301L)});
        assertEquals(1, entries.size());
        assertEquals("P7EE01-G01", entries.get(0).getString("number"));

        // Deleting the paper also removes its adjustment entries and writes a log row, which the
        // queries below find by template number.
        l.rows("billlistap", 0).item("toolbarap", "btn_delete").confirm("yes");
        assertTrue(l.messages().contains("success: 成功删除1个调整抵销底稿，1个调整抵销分录。"), l.messages().toString());
        assertTrue(papers().isEmpty());
        assertTrue(QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("checkrecord", "=", 770301L)}).isEmpty());
        DynamicObject log = QueryServiceHelper.queryOne("bcm_invlimsheetlog", "orgunit,templatenumber,operation", new QFilter[]{new QFilter("templatenumber", "=", "P7EINV2")});
        assertEquals("G01", log.getString("orgunit"));
        assertEquals("4", log.getString("operation"));
    }
}
