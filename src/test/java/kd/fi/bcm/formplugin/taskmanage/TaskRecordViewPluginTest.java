/*
 * Opens the detail page of task record 850201 in model 1, either directly or from the record list
 * link, and checks its fields, the allocation and startup tabs, and activity detail. Opening the
 * allocation tab writes dispatch rows into bcm_taskdislist, and closing the page removes them
 * again, so disRows counts them before and after.
 */
package kd.fi.bcm.formplugin.taskmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.form.control.EntryGrid;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务详情（bcm_viewtaskrecord）：任务实例 TR01 的模板 TT01、活动、任务条件、分派校验与启动规则。
 */
class TaskRecordViewPluginTest {

    private static Launcher open() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("taskRecordId", 850201L);
        return Launcher.open("bcm_viewtaskrecord", params);
    }

    /**
     * Counts every dispatch row, with no filter.
     */
    private static int disRows() {
        return QueryServiceHelper.query("bcm_taskdislist", "id", null).size();
    }

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void recordLinkOpensTheDetailWithTemplateActivitiesAndConditions() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        // The list's model is set before the link on the number column of row 0 opens the detail.
        Launcher l = Launcher.open("bcm_taskrecord", params).set("model", 1L).play("link:billlistap:number:0");
        assertTrue(l.shown().contains("[bcm_viewtaskrecord] field: disdimensionitem = 演示集团(本身及子代)"), l.shown().toString());
        assertTrue(l.shown().contains("[bcm_viewtaskrecord] field: actname = 报表编制"), l.shown().toString());
        assertTrue(l.shown().contains("[bcm_viewtaskrecord] field: period = M_M01 1月 (4011)"), l.shown().toString());
    }

    @Test
    void allocationTabDispatchesTheTemplateOrgsUntilClose() {
        // Opening the allocation tab dispatches three rows.
        Launcher l = open().play("tab:tabap:checkallocation");
        // 演示集团 with its children, for the template's one scene
        assertEquals(3, disRows());
        assertTrue(l.shown().contains("combo: activitylist = [890101=报表编制]"), l.shown().toString());
        // The startup policy tab shows start mode 2.
        l.play("tab:tabap:startuppolicy");
        assertTrue(l.shown().contains("field: startmode = 2"), l.shown().toString());
        l.play("close");
        // Closing the page leaves no dispatch rows.
        assertEquals(0, disRows());
    }

    @Test
    void clickingAnActivityShowsItsDetail() {
        // Selecting row 1 and then clicking its name cell loads that activity's detail before the
        // template button is clicked.
        Launcher l = open().play("row:entryentity_act:1");
        ((EntryGrid) l.view().getControl("entryentity_act")).clickCell("entryentity_actname", 1);
        l.play("click:btn_reporttemplate");
        // The activity offers only 无 and 合并计算 as relevant operations, and the template
        // distribution area is hidden.
        assertTrue(l.shown().contains("combo: relevantop = [0=无, 3=合并计算]"), l.shown().toString());
        assertTrue(l.shown().contains("visible: false tpldisflex"), l.shown().toString());
        // a merge activity has no report templates to open
        assertTrue(l.opened().stream().anyMatch(p -> "bcm_tasktpl_acttplf7".equals(p.getFormId())
                && ((java.util.List<?>) p.getCustomParam("rows")).isEmpty()));
    }
}
