/*
 * Opens the report page of the workbench directly for report 990021 and checks what it builds from
 * the template and the selected cell: the page dimension panels, the status bar, the cell info
 * tab, the reset, the hide toggle and the attachment dialog. Steps that act on a cell need a
 * preceding "cellselect:row,col". The reset test deletes the report row, which is why the data is
 * reset before every test.
 */
package kd.fi.bcm.formplugin.report.workBench;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工作台内的报表编制页（bcm_workbenchreport，WorkBenchReportEditPlugin）：页面维度面板、状态栏与单元格信息页签
 */
class WorkBenchReportEditPluginTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    /**
     * The report id goes in as the reportId custom parameter.
     */
    private static Launcher open() {
        return Launcher.open("bcm_workbenchreport", Collections.singletonMap("reportId", 990021L));
    }

    @Test
    void openBuildsThePageDimensionPanelsFromTheTemplate() {
        Launcher l = open();
        // The panels arrive as JSON metadata, so the check looks for their "key" entries:
        // shortcut_select and the process tree in the main panel, and the entity tree in the more
        // panel.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("metadata: fieldsetpanelap") && s.contains("\"key\":\"shortcut_select\"")
                && s.contains("\"key\":\"bcm_processmembertree\"")), l.shown().toString());
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("metadata: morefieldsetpanel") && s.contains("\"key\":\"bcm_entitymembertree\"")),
                l.shown().toString());
    }

    @Test
    void selectedCellShowsItsStatusBarAndMembers() {
        // Selecting cell 1,1 fills the status bar with that cell's states, 未检查 and 待执行.
        Launcher l = open().play("cellselect:1,1");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("client: report.setDisplayContent")
                && s.contains("text=未检查") && s.contains("text=待执行")), l.shown().toString());
        // Switching to the cell tab writes each member of the selected cell into cellmsg, entity
        // C01 and account 1001 among them.
        l.play("tab:basetabap:tabapcell");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("text: cellmsg = ") && s.contains("Entity: C01 子公司一")
                && s.contains("Account: 1001 库存现金")), l.shown().toString());
    }

    @Test
    void resetAsksFirstAndDeletesTheReportOnYes() {
        Launcher l = open().play("item:toolbarap:btn_delete");
        // The row still exists after the click, so the delete waits for the answer to the confirm.
        assertNotNull(QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {new QFilter("id", "=", 990021L)}));
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("confirm[btn_delete]: 确定对已选报表状态重置")), l.shown().toString());
        l.play("confirm:yes");
        // After yes, the report entity row 990021 is gone.
        assertNull(QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {new QFilter("id", "=", 990021L)}));
    }

    @Test
    void hideAreaHidesTheAreaListAndShowsItsPartner() {
        // Clicking hidearea hides the entry list and shows showarea in its place.
        Launcher l = open().play("click:hidearea");
        assertTrue(l.shown().contains("visible: false entryentity") && l.shown().contains("visible: true showarea"), l.shown().toString());
    }

    @Test
    void uploadCellAttachmentOpensTheDialogWithTheCellsCombination() {
        // The cell is selected first so that the attachment dialog gets its dimension combination,
        // opened with attachmenttype false.
        Launcher l = open().play("cellselect:1,1", "click:uploadcellatt");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_attachment_view") && s.contains("attachmenttype=false")
                && s.contains("dimensioncombination=")), l.shown().toString());
    }
}
