/*
 * Runs the paper-template list's batch import end to end and then reads the stored templates back
 * through QueryServiceHelper. A file built by ImportFile.of is uploaded from the list's import
 * item in overridenew mode after a catalog node is chosen in the tree. The file holds PT_ADJ02,
 * PT_ADJ03 spread over two lines, and PT_ADJ04 with business type NOSUCH. The import log must
 * reject PT_ADJ04 while the other two still save, along with their sheets, public members and
 * scenarios.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.plugin.impt.ImportFile;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** 通用分录模板引入：PT_ADJ02 覆盖、新模板连同分录表格、公共成员和适用情景新增；业务类型不存在的模板被拒 */
class AdjComTplBatchImportPluginTest {

    /**
     * Runs both before and after each test, so every test starts from, and leaves behind, the
     * database in its reset state.
     */
    @BeforeEach
    @AfterEach
    void freshData() {
        StandInDatabase.start();
        StandInDatabase.reset();
    }

    @Test
    void importSavesTemplatesWithSheetAndRefusesUnknownBusinessType() {
        // The first array is the header of field keys, and each later array is one line. A line
        // whose number, name and type are blank continues the template above it, so the third
        // array adds a second sheet row to PT_ADJ03.
        String url = ImportFile.of(
                new String[] {"number", "name", "bussnesstype", "data.faccount", "data.fchangetype", "data.debit", "data.credit",
                        "commembentry.comdimension", "commembentry.commembnumber", "tmplscenario.scenario", "tmplscenario.scope"},
                new String[] {"PT_ADJ02", "其他抵销分录", "OFFSETEICA", "1001", "Current", "100", "", "ChangeType", "Current", "MRpt", "10"},
                new String[] {"PT_ADJ03", "应收抵销", "OFFSETEICA", "1122", "Current", "", "=B2", "", "", "Budget", "10"},
                new String[] {"", "", "", "1001", "Opening", "", "50"},
                new String[] {"PT_ADJ04", "坏模板", "NOSUCH", "1001"});
        // The catalog node chosen in the tree is where new templates are expected to land:
        // PT_ADJ03 is later checked for templatecatalog 940003.
        Launcher l = Launcher.open("bcm_papertemplatelist", Collections.singletonMap("model", 1L))
                .play("tree:templatecatalog:940003", "item:toolbarap:btn_invstimport", "set:importtype=overridenew", "upload:upload:" + url, "click:btnok");
        // The whole shown list is passed as the failure message, so a missing log line can be seen
        // against what was actually printed.
        assertTrue(l.shown().contains("import log: row 7: 业务类型NOSUCH不存在。"), l.shown().toString());
        // The refused line must not leave even a partial PT_ADJ04 behind.
        assertFalse(QueryServiceHelper.exists("bcm_papertemplate", new QFilter("number", "=", "PT_ADJ04").toArray()));
        DynamicObject adj02 = QueryServiceHelper.queryOne("bcm_papertemplate", "bussnesstype,commembentry.commembid",
                new QFilter("id", "=", 940132L).toArray());
        assertEquals("OFFSETEICA", adj02.getString("bussnesstype"));
        // The public-member columns ChangeType and Current must resolve to a stored member id,
        // expected here as 9003.
        assertEquals(9003L, adj02.getLong("commembentry.commembid"));
        DynamicObject adj03 = QueryServiceHelper.queryOne("bcm_papertemplate", "id,group,templatecatalog,data",
                new QFilter("number", "=", "PT_ADJ03").toArray());
        assertEquals(940003L, adj03.getLong("templatecatalog"));
        // The data column holds a serialized SpreadManager, which is deserialized to reach the
        // first sheet of its book.
        Sheet sheet = ((SpreadManager) ObjectSerialUtil.deSerializedBytes(adj03.getString("data"))).getBook().getSheet(0);
        assertEquals("1122", sheet.getCell(1, 0).getUserObject("membnumber"));
        // The credit text "=B2" must come back as a formula on the cell, not as a plain value.
        assertEquals("B2", sheet.getCell(1, 4).getFormula());
        // Sheet row 2 comes from the continuation line, which proves that the blank-header line
        // was attached to PT_ADJ03.
        assertEquals("Opening", sheet.getCell(2, 1).getUserObject("membnumber"));
        // The scenario column must produce a bcm_papertmplscene row keyed by the template's group
        // id, with scene 5003 expected.
        assertTrue(QueryServiceHelper.exists("bcm_papertmplscene", new QFilter("groupid", "=", adj03.getLong("group")).and("scene", "=", 5003L).toArray()));
    }
}
