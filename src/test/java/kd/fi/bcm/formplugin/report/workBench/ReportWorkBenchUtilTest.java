/*
 * Calls ReportWorkBenchUtil.fillReportPostmanByEntity directly, with no form, and reads back the
 * (template id, report id) pairs it puts into the postman for org 1003 and catalog 100002. The
 * status string picks which reports count: compiled statuses give real report ids, status A gives
 * templates with report id 0, and an empty string gives no postman at all.
 */
package kd.fi.bcm.formplugin.report.workBench;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;

/**
 * 工作台按组织、模板目录与所选报表状态列出页签（模板 -> 报表）。
 */
class ReportWorkBenchUtilTest {

    /**
     * Builds a new postman for every call so that pairs from one call cannot appear in the next.
     */
    private static ReportPostmanByEntity postman() {
        return new ReportPostmanByEntity(1003L, 5002L, 3002L, 4011L, 6005L, 1L);
    }

    @Test
    void tabsFollowTheChosenStatusesInTemplateOrder() {
        StandInDatabase.reset();
        ReportPostmanByEntity p = ReportWorkBenchUtil.fillReportPostmanByEntity(postman(), 1003L, 100002L, "B,C");
        // Each pair is printed as "template=report", joined by commas, so the order can be checked
        // as one string.
        String pairs = p.getPairs().stream().map(x -> x.p1 + "=" + x.p2).collect(Collectors.joining(","));
        // A prefix check, because other data may add further pairs after the two templates of this
        // catalog.
        assertTrue(pairs.startsWith("100101=100401,100102=100402"), pairs);
        // unwoven templates of the catalog (other data may add some) come with report id 0, the org's reports are not among them
        String unwoven = ReportWorkBenchUtil.fillReportPostmanByEntity(postman(), 1003L, 100002L, "A").getPairs().stream()
                .map(x -> x.p1 + "=" + x.p2).collect(Collectors.joining(","));
        // The pattern requires at least one "id=0" pair, so an empty result fails as well.
        assertTrue(unwoven.matches("(\\d+=0,)*\\d+=0") && !unwoven.contains("100101=") && !unwoven.contains("100102="), unwoven);
        // An empty status string returns null instead of a postman with no pairs.
        assertNull(ReportWorkBenchUtil.fillReportPostmanByEntity(postman(), 1003L, 100002L, ""));
    }
}
