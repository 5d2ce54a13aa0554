/*
 * Feeds generated import files through the bos_importstart page for four entities and checks both
 * the per-row import log and what was saved. ImportFile.of builds each file from an array of
 * column keys and row arrays. The row helper joins a head part, an entry part and trailing cells,
 * so continuation rows can add entries under one header row. Each test pairs a refused row,
 * checked through its log line, with accepted rows read back through the query or business data
 * helpers. In every test the first data row is logged as row 4.
 */
package kd.fi.bcm.formplugin.importhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.form.plugin.impt.ImportFile;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;

/** The import plug-ins the registry binds to an entity's import, run from the import page on a file. */
class EntityImportPluginsTest {

    /**
     * Runs both before and after each test, so rows saved by one import never reach another test.
     * start comes ahead of reset.
     */
    @BeforeEach
    @AfterEach
    void freshData() {
        StandInDatabase.start();
        StandInDatabase.reset();
    }

    /**
     * Opens the import page bound to the entity through BillFormId, uploads the file at url and
     * confirms. The import log then appears in shown().
     */
    private static Launcher importFile(String entity, String url) {
        return Launcher.open("bos_importstart", Collections.singletonMap("BillFormId", entity)).play("upload:upload:" + url, "click:btnok");
    }

    @Test
    void annualAccountSchemesReplaceTheModelsOnes() {
        // Each value array below must line up with these keys position by position.
        String[] keys = {"model.shownumber", "isopen", "dseq", "annualaccountafter.Account.number", "annualaccountafter.AuditTrail.number",
                "annualaccountbefore.dimension", "annualaccountbefore.dimmembernum", "annualaccountbefore.scope", "applysceneentry.sceneapplytype",
                "applysceneentry.scenenumber", "applysceneentry.scenescope", "applyentityentry.entityapplytype", "applyentityentry.entitynumber",
                "applyentityentry.entityscope"};
        // This first file differs from the accepted one only in the audit trail after
        // carry-forward: EntityInput instead of ADJAT.
        Launcher bad = importFile("bcm_annualaccount", ImportFile.of(keys, new String[] {"CM01", "true", "1", "6001", "EntityInput", "Account",
                "1001", "10", "0", "MRpt", "10", "0", "G01", "50"}));
        // A single-row file is logged as row 4, and the same offset explains row 5, row 6 and row
        // 10 in the other tests.
        assertTrue(bad.shown().contains("import log: row 4: 导入失败，失败原因如下：结转后审计线索必须是“分录调整类”。"), bad.shown().toString());
        importFile("bcm_annualaccount", ImportFile.of(keys, new String[] {"CM01", "true", "1", "6001", "ADJAT", "Account", "1001", "10", "0",
                "MRpt", "10", "0", "G01", "50"}));
        AdjustEntryConfig.get().clearLossCarrySchemeCache(1L);
        // Only one scheme row is read for model 1, and it must carry the accepted account 6001 and
        // trail ADJAT, not values from the refused file.
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_annualaccount", "faccount.number,faudittrail.number", new QFilter("model", "=", 1L).toArray());
        assertEquals("6001", saved.getString("faccount.number"));
        assertEquals("ADJAT", saved.getString("faudittrail.number"));
    }

    @Test
    void linkageMappingKeepsItsGroupRows() {
        String[] keys = {"number", "name", "model.shownumber", "entryentity.groupnum", "entryentity.groupname", "entryentity.linkagetype",
                "entryentity.weight", "entryentity.operator", "entryentity.account", "entryentity.changetype", "entryentity.mycompany",
                "entryentity.intercompany", "entryentity.audittrial", "entryentity.userdefined1", "scenarios.isexcept", "scenarios.scenariomeb",
                "scenarios.scenarioscope", "applyentity.entityisexcept", "applyentity.entitynum", "applyentity.entityrange"};
        // Six entry cells shared by every group row, matching the keys from entryentity.account
        // through entryentity.userdefined1. The fourth cell, C02, is the intercompany member
        // checked at the end.
        String[] group = {"1001", "Current", "C01", "C02", "Adjustment", "FMONEY"};
        // The first row opens LM01 with group 1. The second row has empty header cells and stops
        // after the group cells, so it only adds group 2 to LM01. The third row opens LM02 with a
        // single group, and that is refused.
        Launcher l = importFile("bcm_linkagemapping", ImportFile.of(keys,
                row(new String[] {"LM01", "联动", "CM01", "1", "G1", "1", "100", "1"}, group, "0", "MRpt", "10", "0", "C01", "10"),
                row(new String[] {"", "", "", "2", "G2", "3", "", "1"}, group),
                row(new String[] {"LM02", "联动二", "CM01", "1", "G1", "1", "100", "1"}, group, "0", "MRpt", "10", "0", "C01", "10")));
        assertTrue(l.shown().contains("import log: row 6: 至少需要两组数据"), l.shown().toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(
                QueryServiceHelper.queryOne("bcm_linkagemapping", "id", new QFilter("number", "=", "LM01").toArray()).get("id"), "bcm_linkagemapping");
        // LM01 has exactly two entry rows, so the empty-header row was merged into it rather than
        // started as a mapping of its own.
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals("C02", saved.getDynamicObjectCollection("entryentity").get(1).getDynamicObject("intercompany").getString("number"));
    }

    @Test
    void adjSettingsOfTheTemplateOpenInTheList() {
        // the template editor of paper template ADJ01 opens its entry settings, whose import button opens the import page
        Map<String, Object> params = new HashMap<>();
        params.put("template_id", 500001L);
        params.put("KEY_MODEL_ID", 1L);
        Launcher l = Launcher.open("bcm_papertemplateedit", params).play("item:toolbarap:btn_entryset", "item:toolbarap:btn_import");
        String[] keys = {"number", "name", "status", "businesstypenum", "process", "islinkage", "journaltype", "entryentity.accountclasstype",
                "entryentity.accountdyn.number", "entryentity.audittrailclasstype", "entryentity.audittraildyn.number",
                "entryentity.changetypeclasstype", "entryentity.changetypedyn.number", "entryentity.datasortclasstype",
                "entryentity.datasortdyn.number", "entryentity.multigaapclasstype", "entryentity.multigaapdyn.number", "entryentity.entity",
                "entryentity.mycompany", "entryentity.opcompany", "entryentity.debitnumber"};
        // Entry cells in key order: each dimension's member tree followed by its member number,
        // then the entity, mycompany and opcompany cells, and the debit formula Bn().
        String[] entry = {"bcm_accountmembertree", "1001", "bcm_audittrialmembertree", "ADJAT", "bcm_changetypemembertree", "Current",
                "bcm_userdefinedmembertree", "Default", "bcm_userdefinedmembertree", "PRC", "1", "1", "0", "Bn()"};
        // AS01 with business type B01 is accepted, while AS02 with B03 is logged at row 5 as a
        // wrong business type. Both rows share the same entry cells.
        l.play("upload:upload:" + ImportFile.of(keys, row(new String[] {"AS01", "往来抵销", "1", "B01", "ADJ", "0", "1"}, entry),
                row(new String[] {"AS02", "往来抵销", "1", "B03", "ADJ", "0", "1"}, entry)), "click:btnok");
        assertTrue(l.shown().contains("import log: row 5: 业务类型字段填写错误。"), l.shown().toString());
        // The lookup filters on templateid 500001 as well as the number, which checks that the
        // setting was saved under the template the editor was opened with.
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_adjsetting", "businesstype,entryentity.accountdyn,entryentity.debit",
                new QFilter[] {new QFilter("templateid", "=", 500001L), new QFilter("number", "=", "AS01")});
        assertEquals("B01", saved.getString("businesstype"));
        // The account entered by number 1001 is expected as id 2003, while the debit column keeps
        // the formula text as entered.
        assertEquals(2003L, saved.getLong("entryentity.accountdyn"));
        assertEquals("Bn()", saved.getString("entryentity.debit"));
    }

    @Test
    void checkTemplateSavesItsEntryRowsWithTheirScopes() {
        String[] keys = {"model.shownumber", "number", "name", "templatecatalog", "issingledc", "diffmode", "balance", "islinkage", "journaltype",
                "isenable", "scenarios.isexcept", "scenarios.scenariomeb", "scenarios.scenarioscope", "entryentity.datasort", "entryentity.multigaap",
                "entryentity.changetype", "entryentity.elim_changetype", "entryentity.diffitem", "entryentity.entrygroup", "entryentity.entrymyop",
                "entryentity.detailscope.dimension", "entryentity.detailscope.sign", "entryentity.detailscope.scope",
                "entryentity.elimdetailscope.elimdimension", "entryentity.elimdetailscope.elimsign", "entryentity.elimdetailscope.elimscope"};
        // Header cells for the first ten keys plus the three scenario keys. isenable is given as
        // the integer 1 rather than a string.
        Object[] head = {"CM01", "CKI01", "应收对账引入", "CT01", "0", "3", "1", "0", "1", 1, "0", "MRpt", "10"};
        // Thirteen empty strings, one per header cell, make a row continue the template above it.
        String[] none = new String[13];
        Arrays.fill(none, "");
        // Seven empty entry cells, datasort through entrymyop, so such a row adds only scope lines
        // to the entry above it.
        String[] noEntry = {"", "", "", "", "", "", ""};
        // One detail and one elimination scope line for InternalCompany. With the AuditTrail line
        // below, each entry gets two lines after its Account line.
        String[] ic = {"InternalCompany", "company@@ICEntity", "50", "InternalCompany", "elimcompany@@ICEntity", "50"};
        // scopes typed as numbers, as a user types them
        Object[] at = {"AuditTrail", "audittrail@@EntityInput", 10, "AuditTrail", "elimaudittrail@@EntityInput", 10};
        // Rows 4 to 9 build CKI01 with two entries, each an Account row followed by its ic and at
        // rows. Row 10 carries only the first ten header cells for CKI02 with the same name, and
        // that repeated name is refused.
        Launcher l = importFile("bcm_checktmpl", ImportFile.of(keys,
                row(head, new String[] {"Default", "PRC", "Current", "Current", "false", "1", "1"}, "Account", "accounttree@@1122", "10", "Account",
                        "elimaccounttree@@1122", "10"), row(none, noEntry, ic), row(none, noEntry, at),
                row(none, new String[] {"Default", "PRC", "Current", "Current", "true", "1", "0"}, "Account", "accounttree@@1001", "10", "Account",
                        "elimaccounttree@@1001", "10"), row(none, noEntry, ic), row(none, noEntry, at),
                new Object[] {"CM01", "CKI02", "应收对账引入", "CT01", "0", "3", "1", "0", "1", 1}));
        assertTrue(l.shown().contains("import log: row 10: 导入文件里模板名称 应收对账引入 重复。"), l.shown().toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(
                QueryServiceHelper.queryOne("bcm_checktmpl", "id", new QFilter("number", "=", "CKI01").toArray()).get("id"), "bcm_checktmpl");
        DynamicObjectCollection entries = saved.getDynamicObjectCollection("entryentity");
        // Only the two rows that carry entry cells become entries; the scope-only rows fold into
        // them.
        assertEquals(2, entries.size());
        assertTrue(entries.get(1).getBoolean("diffitem"));
        // Account plus InternalCompany plus AuditTrail makes three detail scope lines on the first
        // entry.
        assertEquals(3, entries.get(0).getDynamicObjectCollection("detailscope").size());
        // The second entry was entered with diffitem true and account 1001, and its elimination
        // scope stores the member id 2003.
        assertEquals(2003L, entries.get(1).getDynamicObjectCollection("elimdetailscope").get(0).getLong("elimmemberid"));
    }

    /**
     * Joins head, group and rest in that order. For example, 8 head cells, 6 group cells and 6
     * trailing cells give the 20 cells the linkage keys expect. Head can hold non-strings because
     * the result is an Object array.
     */
    private static Object[] row(Object[] head, String[] group, Object... rest) {
        Object[] row = new Object[head.length + group.length + rest.length];
        System.arraycopy(head, 0, row, 0, head.length);
        System.arraycopy(group, 0, row, head.length, group.length);
        System.arraycopy(rest, 0, row, head.length + group.length, rest.length);
        return row;
    }
}
