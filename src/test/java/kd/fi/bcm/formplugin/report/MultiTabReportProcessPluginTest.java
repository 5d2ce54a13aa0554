/*
 * Tests the report fill-in page opened by report id. It covers the tab and dimension display,
 * status buttons that rewrite reportstatus in bcm_reportentity, the annotation tabs, attachment
 * upload, and batch notes on the check list. Data is reset before each test because these actions
 * write rows.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表填报页（bcm_multireportprocess，CHKMultiTabReportProcessPlugin 继承 MultiTabReportProcessPlugin）：
 * 按报表 id 打开、状态流转、说明/附件/校验报告页签、附件上传。
 */
class MultiTabReportProcessPluginTest {

    private static final String FORM = "bcm_multireportprocess";

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    private static Launcher open(long reportId) {
        // Only reportId is passed; id 999 has no record, so that open is cancelled.
        return Launcher.open(FORM, Collections.singletonMap("reportId", reportId));
    }

    private static String status(long reportId) {
        return QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
                new QFilter[]{new QFilter("id", "=", reportId)}).getString("reportstatus");
    }

    @Test
    void openByReportIdShowsItsTabDimensionsAndEditButtons() {
        Launcher l = open(100401L);
        // The tab key joins two ids with "|"; 1003 is the org shown in the entity field.
        assertTrue(l.shown().contains("tab: reporttab = 100101|1003"), l.shown().toString());
        assertTrue(l.shown().contains("field: bcm_entitymembertree = C01 子公司一 (1003)"), l.shown().toString());
        assertTrue(l.shown().contains("visible: true btn_save,btn_calculate,btn_copyhis,btn_batchoprt,btn_datacollect,btn_complete"), l.shown().toString());
    }

    @Test
    void openOfDeletedReportIsCancelled() {
        Launcher l = open(999L);
        assertTrue(l.shown().contains("cancel: 报表记录已被删除，无法打开。"), l.shown().toString());
    }

    @Test
    void statusButtonsWriteTheReportAndSaveIsRefusedWhenCommitted() {
        // Status trace: complete gives "C", commit gives "D". After commit, save and complete are
        // both refused with tips, and back gives "E".
        Launcher l = open(100401L).item("toolbarap", "btn_complete");
        assertEquals("C", status(100401L));
        l.item("toolbarap", "btn_commit");
        assertEquals("D", status(100401L));
        l.item("toolbarap", "btn_save").item("toolbarap", "btn_complete");
        assertTrue(l.messages().contains("tip: 报表当前状态不可修改数据。"), l.messages().toString());
        assertTrue(l.messages().contains("tip: 报表状态为“已提交”，不可执行该操作。"), l.messages().toString());
        l.item("toolbarap", "btn_back");
        assertEquals("E", status(100401L));
    }

    @Test
    void annotateTabsShowDescriptionAttachmentsAndCheckReport() {
        // The tabs are played in this order, so the last form opened is the check-report list.
        Launcher l = open(100401L).play("tab:annotatetab:description", "tab:annotatetab:attachment", "tab:annotatetab:checkkreport");
        assertTrue(l.shown().contains("field: bcm_processmembertree = IRpt 报表数据 (7002)"), l.shown().toString());
        assertTrue(l.shown().contains("text: editdescription = "), l.shown().toString());
        assertTrue(l.shown().contains("attachments: attachmentpanelap 1"), l.shown().toString());
        // The list's custom params carry template number BS01 and a filter on processes 7002 and
        // 7003.
        Map<String, Object> p = l.opened().get(l.opened().size() - 1).getCustomParams();
        assertEquals("BS01", p.get("tempNumber"));
        assertTrue(p.get("commonFilter").toString().contains("process in [7002, 7003]"), p.toString());
    }

    @Test
    void reportAttachmentUploadIsSavedAndDuplicateNameRefused() {
        Launcher l = open(100401L);
        AttachmentPanel panel = l.view().getControl("attachmentpanelap");
        // Calls the control's upload directly. One bcm_chkattachment row with uid u2 is stored,
        // and the tab then lists two attachments.
        panel.upload(new Object[]{file("说明2.docx", "u2")});
        assertEquals(1, QueryServiceHelper.query("bcm_chkattachment", "id", new QFilter[]{new QFilter("uid", "=", "u2")}).size());
        l.play("tab:annotatetab:attachment");
        assertTrue(l.shown().contains("attachments: attachmentpanelap 2"), l.shown().toString());
        // This name matches an attachment already listed, so a tip is shown and no u3 row is
        // stored.
        panel.upload(new Object[]{file("附注说明.pdf", "u3")});
        assertTrue(l.messages().contains("tip: 文件名称重复。"), l.messages().toString());
        assertEquals(0, QueryServiceHelper.query("bcm_chkattachment", "id", new QFilter[]{new QFilter("uid", "=", "u3")}).size());
    }

    private static Map<String, Object> file(String name, String uid) {
        // The attachment descriptor handed to AttachmentPanel.upload; url is built from the uid.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("url", "tmp/" + uid);
        m.put("uid", uid);
        m.put("size", 10);
        m.put("type", "docx");
        return m;
    }

    @Test
    void batchNoteNotesTheRowsChosenInTheOpenCheckList() {
        // The "on:bcm_multireportprocess:" prefix sends the toolbar click to the page while the
        // check list is open. The returned text "批量说明" is then written as the note of chkreport
        // 990031.
        Launcher l = open(990021L).play("tab:annotatetab:checkkreport", "rows:billlistap:0",
                "on:bcm_multireportprocess:item:toolbarap:btn_batchnote", "return:sertext:批量说明");
        assertTrue(l.messages().contains("success: 已注释1条校验报告。"), l.shown().toString());
        assertEquals("批量说明", QueryServiceHelper.queryOne("bcm_chkreport", "note",
                new QFilter[]{new QFilter("id", "=", 990031L)}).getString("note"));
    }
}
