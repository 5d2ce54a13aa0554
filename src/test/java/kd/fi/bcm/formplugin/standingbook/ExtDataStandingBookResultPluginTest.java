/*
 * Queries extended data model 490011 on the standing-book form and then works on the result page
 * it opens: listing rows, editing and saving, adding and deleting rows, and exporting to Excel.
 * Steps with an "on:form:" prefix go to the named form, so edit, save and export are pressed on
 * bcm_standingbook while addrow and deleterow are clicked on bcm_standingbook_result. The data is
 * reset after each test because saves and deletes change shared rows.
 */
package kd.fi.bcm.formplugin.standingbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ExtDataStandingBookResultPluginTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    /**
     * Shared query for every test: model 490011, org C01, year 3002.
     */
    private static Launcher query() {
        Launcher l = Launcher.open("bcm_standingbook", null);
        l.play("set:extdatamodel=490011", "set:scenario=5002", "set:year=3002", "set:period=4011", "set:currency=6005",
                "set:entity=C01", "set:process=IRpt", "set:audittrail=EntityInput", "item:toolbarap:btn_query");
        return l;
    }

    @Test
    void queryListsTheExtendedRowsOfThePeriodWithTheirColumns() {
        Launcher l = query();
        assertTrue(l.shown().contains("== open bcm_standingbook_result ExtDataStandingBookResultPlugin"), l.shown().toString());
        // The first row shows the model's columns p4amt and p4cust next to the member fields.
        assertTrue(l.shown().contains("[bcm_standingbook_result] entry: entryentity[0] = {org=C01, entity=C01, process=IRpt, currency=CNY, "
                + "audittrail=EntityInput, account=1122, p4amt=100, p4cust=KH01}"), l.shown().toString());
        // The period holds four extended rows.
        assertEquals(4, l.view().getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void editedRowsOfAnOrgWhosePeriodIsNotOpenAreNotSaved() {
        Launcher l = query();
        l.play("on:bcm_standingbook:item:toolbarap:btn_edit");
        assertTrue(l.shown().contains("enable: true entryentity"));
        // Changes p4amt of row 1 to 55 in the page model only.
        l.view().getModel().setValue("p4amt", new BigDecimal("55"), 1);
        l.play("on:bcm_standingbook:item:toolbarap:btn_save");
        // The save is refused because org C01's period is not open.
        assertTrue(l.messages().contains("error: C01：组织期间未开启或已关闭，无法修改数据。"), l.messages().toString());
        // compareTo is used so that a stored 50.00 still equals 50; the stored value of row 490102
        // is unchanged.
        assertEquals(0, new BigDecimal("50").compareTo(QueryServiceHelper.queryOne("bcm_extenddata", "numext3",
                new QFilter("id", "=", 490102L).toArray()).getBigDecimal("numext3")));
    }

    @Test
    void addRowAddsAnEntryRowAndDeleteRowRemovesItOnceConfirmed() {
        // Edit must come first; addrow then appends a fifth row at index 4.
        Launcher l = query().play("on:bcm_standingbook:item:toolbarap:btn_edit", "on:bcm_standingbook_result:click:addrow");
        assertEquals(5, l.view().getModel().getEntryEntity("entryentity").size());
        // Selects the new row 4 before the delete.
        l.play("on:bcm_standingbook_result:rows:entryentity:4", "on:bcm_standingbook_result:click:deleterow");
        assertTrue(l.shown().contains("confirm[del]: 删除选中的记录后将无法恢复，确定要删除该记录吗？ (OKCancel)"), l.shown().toString());
        // The row count stays at five until the confirm is answered.
        assertEquals(5, l.view().getModel().getEntryEntity("entryentity").size());
        l.play("confirm:yes");
        assertEquals(4, l.view().getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void exportWritesTheSelectedRowsUnderTheColumnNames() throws Exception {
        // Rows 0 and 2 are selected, and only those are exported.
        Launcher l = query().play("rows:entryentity:0,2", "on:bcm_standingbook:item:toolbarap:btn_export");
        // Strips the 17-character prefix "client: download " to get the temp file key.
        String url = l.shown().stream().filter(s -> s.startsWith("client: download ")).findFirst().orElse("").substring(17);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // The last row index is 2 because it is zero-based: a header row plus the two selected
            // rows.
            assertEquals(2, sheet.getLastRowNum());
            // Row 2 holds the second selected entry, whose org C02 is in the first column.
            assertEquals("C02", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }
}
