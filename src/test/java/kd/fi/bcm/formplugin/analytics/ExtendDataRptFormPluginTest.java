package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.FilterGrid;
import kd.bos.launcher.Launcher;

class ExtendDataRptFormPluginTest {

    @Test
    void opensOnTheModelsExtendsModelAndAsksForAQueryBeforeAnalysis() {
        Launcher l = Launcher.open("bcm_extenddatarpt", Collections.singletonMap("model", 1L));
        assertTrue(l.shown().contains("field: process_new = EIRpt 合并报表 (7004)"), l.shown().toString());
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("field: extendmodel = ")), l.shown().toString());
        // the advanced filter offers the extends model's fields, captioned by their kind
        List<Map<String, Object>> columns = ((FilterGrid) l.view().getControl("filtergridap")).getFilterColumns();
        assertTrue(columns.stream().anyMatch(c -> String.valueOf(c.get("fieldCaption")).endsWith("拓展字段值")), columns.toString());
        l.play("click:analysismodel");
        assertTrue(l.messages().contains("tip: 请先点击查询，查出分析必要的数据。"), l.messages().toString());
    }

    @Test
    void searchChecksTheMembersFirst() {
        Launcher l = Launcher.open("bcm_extenddatarpt", Collections.singletonMap("model", 1L)).play("search:reportfilterap");
        // each member field is required; the first empty one is named
        assertTrue(l.messages().stream().anyMatch(m -> m.startsWith("error: 请选择mul")), l.messages().toString());
    }
}
