/*
 * Exercises the data-trace scheme editor, the expand-path picker and the source panel for model 1
 * through launcher scripts. Only the first test resets the database, before it saves scheme T01;
 * the other two only open forms and read.
 */
package kd.fi.bcm.formplugin.linkdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DataTraceJobsTest {

    @Test
    void newSchemeIsSavedWithItsExpandPaths() {
        StandInDatabase.reset();
        Launcher l = Launcher.open("bcm_datatraceschemeedit", java.util.Collections.singletonMap("KEY_MODEL_ID", 1L));
        l.play("set:number=T01", "set:name=测试方案", "set:visiblescope=2", "set:treeentryentity.expandpath[0]=CC", "click:btnok");
        // The editor returns 1 on OK. The saved scheme is then found by number T01 together with
        // its entry for process 400101, whose expand path must be the CC typed in; its seqnum
        // comes out as 2.
        assertTrue(l.shown().contains("returned: 1"));
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_datatracescheme", "id,seqnum,entryentity.expandpath path",
                new QFilter[]{new QFilter("number", "=", "T01"), new QFilter("entryentity.process", "=", 400101L)});
        assertEquals("CC", saved.getString("path"));
        assertEquals(2, saved.getInt("seqnum"));
    }

    @Test
    void expandPathDialogKeepsOnlyCompatibleMembers() {
        Map<String, Object> p = new HashMap<>();
        // The model id is a string here and a long in the other tests.
        p.put("KEY_MODEL_ID", "1");
        p.put("expandProcess", "CCTotal");
        p.put("expandPath", "CC");
        Launcher l = Launcher.open("bcm_expandpathtree", p);
        // PRPT lies below CC: checking it drops CC from the path.
        l.play("check:treeviewap:400104", "click:btnok");
        assertTrue(l.shown().contains("returned: PRPT"));
    }

    @Test
    void sourcePanelShowsWhoWroteTheCell() throws InterruptedException {
        Map<String, Object> p = new HashMap<>();
        p.put("model", 1L);
        Map<String, String> dims = new HashMap<>();
        dims.put("Entity", "C01");
        dims.put("Account", "1001");
        dims.put("Year", "FY2025");
        dims.put("Period", "M_M01");
        p.put("dimMap", dims);
        Launcher l = Launcher.open("bcm_sourcedetail_panel", p);
        l.play("poll:progressbarap");
        // Waits at most 50 polls, 100 ms apart, which is about five seconds, for the sourceinfo
        // field to arrive through the progress-bar polling.
        for (int i = 0; i < 50 && l.shown().stream().noneMatch(s -> s.startsWith("field: sourceinfo")); i++) {
            Thread.sleep(100);
            l.play("poll:progressbarap");
        }
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("field: sourceinfo = 操作人：演示用户")));
    }
}
