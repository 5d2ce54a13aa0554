/*
 * Builds a scheduler JobFormInfo and TaskInfo for CheckDetailExportTask by hand and passes them to
 * CheckTaskClickPlugin.click, the way a click on a task notice arrives. For a finished task, the
 * event is flagged to clear the task and a message points to the browser download. For a running
 * task, sch_taskprogress opens only when a parent view is passed in; without one, a message says
 * the starting page is closed.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.launcher.Launcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

class CheckTaskClickPluginTest {

    /**
     * ended sets whether the task has finished; withParent chooses between the launcher's view and
     * null as the last init argument.
     */
    private static ClickEventArgs click(Launcher l, boolean ended, boolean withParent) {
        JobInfo job = new JobInfo();
        job.setTaskClassname("kd.fi.bcm.formplugin.check.CheckDetailExportTask");
        job.setAppId("bcm");
        JobFormInfo form = new JobFormInfo(job);
        form.setCaption("导出明细对账报告");
        TaskInfo task = new TaskInfo();
        task.setId("T1");
        task.setTaskEnd(ended);
        CheckTaskClickPlugin plugin = new CheckTaskClickPlugin();
        plugin.init(form, task, l.view(), withParent ? l.view() : null);
        ClickEventArgs e = new ClickEventArgs(plugin);
        // The plugin records its decision on the event, which is returned for checks such as
        // isClearTask.
        plugin.click(e);
        return e;
    }

    @Test
    void finishedExportIsClearedAndPointsToTheDownload() {
        Launcher l = Launcher.open("bcm_checkdiffsetting", Collections.singletonMap("KEY_MODEL_ID", 1L));
        assertTrue(click(l, true, true).isClearTask());
        assertTrue(l.messages().contains("message: 任务已结束，请在浏览器中查看并下载文件。"));
    }

    @Test
    void runningTaskOpensProgressOnlyWhileItsPageIsOpen() {
        Launcher l = Launcher.open("bcm_checkdiffsetting", Collections.singletonMap("KEY_MODEL_ID", 1L));
        // Without a parent view, the plugin only reports that the page that started the task is
        // closed.
        click(l, false, false);
        assertTrue(l.messages().contains("message: 启动任务的页面已经关闭，不能再打开进度界面。"));
        click(l, false, true);
        // The progress form is the last one opened, and it gets the task id T1 as sch_taskid.
        FormShowParameter progress = l.opened().get(l.opened().size() - 1);
        assertEquals("sch_taskprogress", progress.getFormId());
        assertEquals("T1", progress.getCustomParam("sch_taskid"));
    }
}
