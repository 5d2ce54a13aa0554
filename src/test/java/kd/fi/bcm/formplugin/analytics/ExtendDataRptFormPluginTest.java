/*
 * Exercises the extension data report form bcm_extenddatarpt on model 1: its defaults on opening,
 * the member check on search, search results for different extends models, and the analysis button
 * that opens far_pivot. Each test chains actions through Launcher.play. It then reads shown lines,
 * messages, the page cache or the form parameters the form opened. Analysis is refused once more
 * than one org is picked.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.launcher.Launcher;

class ExtendDataRptFormPluginTest {

    @Test
    void opensOnTheModelsExtendsModelAndAsksForAQueryBeforeAnalysis() {
        Launcher l = Launcher.open("bcm_extenddatarpt", Collections.singletonMap("model", 1L));
        // On opening, process_new defaults to EIRpt (7004) and an extends model is already filled.
        assertTrue(l.shown().contains("field: process_new = EIRpt 合并报表 (7004)"), l.shown().toString());
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("field: extendmodel = ")), l.shown().toString());
        // the advanced filter offers the extends model's fields, captioned by their kind
        List<Map<String, Object>> columns = ((FilterGrid) l.view().getControl("filtergridap")).getFilterColumns();
        assertTrue(columns.stream().anyMatch(c -> String.valueOf(c.get("fieldCaption")).endsWith("拓展字段值")), columns.toString());
        // Analysis before any search gives only a tip.
        l.play("click:analysismodel");
        assertTrue(l.messages().contains("tip: 请先点击查询，查出分析必要的数据。"), l.messages().toString());
    }

    @Test
    void searchChecksTheMembersFirst() {
        // Search is run with no members picked.
        Launcher l = Launcher.open("bcm_extenddatarpt", Collections.singletonMap("model", 1L)).play("search:reportfilterap");
        // each member field is required; the first empty one is named
        assertTrue(l.messages().contains("error: 请选择情景"), l.messages().toString());
    }

    @Test
    void searchListsTheRowsOfTheChosenMembersAndOfAnotherExtendsModel() {
        // C01 and C02 are picked from rows 2 and 3 of the F7 list; the other members are set by
        // id.
        Launcher l = Launcher.open("bcm_extenddatarpt", Collections.singletonMap("model", 1L)).play("f7:mulentity",
                "rows:billlistap:2,3", "return:rows", "set:mulscenario=5002", "set:mulyear=3002", "set:mulperiod=4011",
                "set:mulcurrency=6005", "search:reportfilterap");
        List<String> shown = l.shown();
        // The first row line directly follows the count line, so at + 1 is row 1.
        int at = shown.indexOf("report: reportlistap 1 rows");
        assertTrue(at > 0 && shown.get(at + 1).startsWith("  1 {org=C01 | 子公司一, src_entity=C01 | 子公司一")
                && shown.get(at + 1).endsWith("textext1=KH01, numext1=100}"), shown.toString());
        // The page cache keeps the row total as a string.
        assertEquals("1", l.view().getPageCache().get("total"));
        // With period 4012 the same members yield no rows.
        l.play("set:mulperiod=4012", "search:reportfilterap");
        assertTrue(l.shown().contains("report: reportlistap 0 rows"), l.shown().toString());
        // the other extends model's rows, after it is chosen
        l.play("set:mulperiod=4011", "set:extendmodel=490011", "set:process_new=7002", "set:audittrail=8002", "search:reportfilterap");
        assertTrue(l.shown().contains("report: reportlistap 3 rows"), l.messages().toString());
        // a model whose group is a structure row of the extension dimension (P6EM in P6G1)
        l.play("set:extendmodel=690031", "set:process_new=7002", "search:reportfilterap");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("  1 {org=C01") && s.endsWith("numext5=80}")), l.shown().toString());
    }

    @Test
    void analysisOpensThePivotOnThePickedMembersAndRefusesTwoOrgs() {
        // Only entity 1003 is picked, so analysis opens far_pivot instead of refusing.
        Launcher l = Launcher.open("bcm_extenddatarpt", Collections.singletonMap("model", 1L)).play("set:mulentity=1003",
                "set:mulscenario=5002", "set:mulyear=3002", "set:mulperiod=4011", "set:mulcurrency=6005", "set:extendmodel=690031",
                "set:process_new=7002", "set:audittrail=8002", "search:reportfilterap", "click:analysismodel");
        // The last opened form is the pivot; dimMap lists the picked members by number.
        FormShowParameter pivot = l.opened().get(l.opened().size() - 1);
        String dimMap = pivot.<Object>getCustomParam("dimMap").toString();
        assertTrue("far_pivot".equals(pivot.getFormId()) && dimMap.contains("number=C01") && dimMap.contains("number=FY2025")
                && dimMap.contains("number=EntityInput") && "P6EM".equals(pivot.getCustomParam("extendsModelNumber")), dimMap);
        // C01 and C02 picked (the pivot shows in the page's container)
        l.play("on:bcm_extenddatarpt:f7:mulentity", "rows:billlistap:2,3", "return:rows", "on:bcm_extenddatarpt:search:reportfilterap",
                "on:bcm_extenddatarpt:click:analysismodel");
        // With two orgs picked, analysis stops with a tip.
        assertTrue(l.messages().contains("tip: 数据分析功能暂不支持维度成员多选。"), l.messages().toString());
    }
}
