/*
 * Polls the progress window of opener page opener1 and tries to close it early. It then writes 100
 * into that page's cache and polls again to see it finish and close.
 */
package kd.fi.bcm.formplugin.report.csl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.mvc.cache.PageCache;

/**
 * 取数进度窗：进度取自打开页面的缓存，未到 100 不能关闭，到 100 时自动关闭。
 */
class CslReportProgressFormPluginTest {

    @Test
    void closesOnlyWhenTheOpenerReportsDone() {
        Launcher l = Launcher.open("bcm_datacollect_progress", Collections.singletonMap("ppageId", "opener1"))
                .play("poll:progressbarap", "close");
        assertTrue(l.shown().contains("progress: progressbarap 50%"), l.shown().toString());
        assertTrue(l.messages().contains("tip: 取数进行中，请稍后再试。"), l.messages().toString());
        // The next poll reads key datacollect_progress from page opener1's cache, stored as the
        // string "100".
        new PageCache("opener1").put("datacollect_progress", "100");
        l.play("poll:progressbarap");
        assertTrue(l.shown().contains("text: labelap = 已完成"), l.shown().toString());
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("close: bcm_datacollect_progress")), l.shown().toString());
    }
}
