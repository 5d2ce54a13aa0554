/*
 * Tests the import of loss carry-forward schemes through InvAnnualAccountImportPlugin for model 1.
 * Each test builds bills with row, passes them through importRows or a plugin set up the same way,
 * and then checks the ApiResult and the bcm_annualaccount rows saved for model 1. freshData resets
 * the database and clears the model's scheme cache both before and after every test, so no test
 * sees schemes or cached entries left by another. The rejection tests read the per-row messages,
 * which come back as a list of maps in the result data.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;

/**
 * 损益结转方案引入(bcm_annualaccount)：整体替换体系的方案；维度组合重复或成员不存在的行不保存。
 */
class InvAnnualAccountImportPluginTest {

    /** 结转前科目 account 的本身，结转后科目 6001 与审计线索 audittrail；适用情景 MRpt、组织 G01 及下级 */
    private static ImportBillData row(int dseq, String account, String audittrail) {
        // Only dseq, the before-carry account number and the after-carry audit trail vary; the
        // model, scene, organisation and after-carry account are fixed, and the two trailing
        // arguments are both 0.
        return new ImportBillData(JSONObject.parseObject("{\"model\":{\"shownumber\":\"CM01\"},\"isopen\":true,\"dseq\":" + dseq + ","
                + "\"annualaccountafter\":[{\"Account\":{\"number\":\"6001\"},\"AuditTrail\":{\"number\":\"" + audittrail + "\"}}],"
                + "\"annualaccountbefore\":[{\"dimension\":{\"number\":\"Account\"},\"dimmembernum\":\"" + account + "\",\"scope\":\"10\"}],"
                + "\"applysceneentry\":[{\"sceneapplytype\":\"0\",\"scenenumber\":\"MRpt\",\"scenescope\":\"10\"}],"
                + "\"applyentityentry\":[{\"entityapplytype\":\"0\",\"entitynumber\":\"G01\",\"entityscope\":\"50\"}]}"), 0, 0);
    }

    private static ApiResult importRows(ImportBillData... rows) {
        // The child form opened with KEY_MODEL_ID 1 supplies the view that the import context is
        // built on, and importtype "new" is passed with it.
        Launcher l = Launcher.openChild("bcm_adjustbatchexport", "bos_importstart", null, Collections.singletonMap("KEY_MODEL_ID", 1L));
        InvAnnualAccountImportPlugin plugin = new InvAnnualAccountImportPlugin();
        plugin.setContext(RequestContext.get(), new ImportContext(Collections.singletonMap("importtype", "new"), l.view()), null);
        // All rows go to one importData call, so they are checked together as one batch, with a
        // fresh logger each time.
        return plugin.importData(Arrays.asList(rows), new ImportLogger());
    }

    /**
     * Running the reset both before and after keeps the scheme cache from carrying schemes across
     * tests.
     */
    @BeforeEach
    @AfterEach
    void freshData() {
        StandInDatabase.reset();
        AdjustEntryConfig.get().clearLossCarrySchemeCache(1L);
    }

    @Test
    void importSavesTheSchemesOfTheModel() {
        ApiResult result = importRows(row(5, "1001", "ADJAT"), row(6, "1122", "ADJAT"));
        assertTrue(result.getSuccess());
        List<DynamicObject> saved = QueryServiceHelper.query("bcm_annualaccount", "id,dseq,faccount.number,faudittrail.number",
                new QFilter[]{new QFilter("model", "=", 1L)}, "dseq");
        assertEquals(2, saved.size());
        // The imported dseq 5 is not kept: the first saved scheme, in dseq order, has dseq 1.
        assertEquals(1, saved.get(0).getInt("dseq"));
        assertEquals("6001", saved.get(0).getString("faccount.number"));
        assertEquals("ADJAT", saved.get(0).getString("faudittrail.number"));
        // the cleared cache reads the new schemes: each carries the Account dimension only
        assertEquals(2, AdjustEntryConfig.get().getLossCarrySchemes(1L).size());
        assertTrue(AdjustEntryConfig.get().getLossCarrySchemes(1L).stream()
                .allMatch(s -> s.getSchemeDetails().keySet().stream().allMatch(d -> "Account".equals(d.getNumber()))
                        && s.getSchemeDetails().size() == 1));
    }

    /** an import of more rows than one batch: the second batch keeps the schemes the first one saved */
    @Test
    void laterBatchOfTheImportKeepsTheSchemesOfTheFirst() {
        // One plugin instance receives two importData calls, the way an import larger than one
        // batch reaches it.
        Launcher l = Launcher.openChild("bcm_adjustbatchexport", "bos_importstart", null, Collections.singletonMap("KEY_MODEL_ID", 1L));
        InvAnnualAccountImportPlugin plugin = new InvAnnualAccountImportPlugin();
        plugin.setContext(RequestContext.get(), new ImportContext(Collections.singletonMap("importtype", "new"), l.view()), null);
        assertTrue(plugin.importData(Collections.singletonList(row(1, "1001", "ADJAT")), new ImportLogger()).getSuccess());
        assertTrue(plugin.importData(Collections.singletonList(row(2, "1122", "ADJAT")), new ImportLogger()).getSuccess());
        // A count of 2 shows that the second batch added to the first batch's scheme and did not
        // replace it.
        assertEquals(2, QueryServiceHelper.query("bcm_annualaccount", "id", new QFilter[]{new QFilter("model", "=", 1L)}).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void repeatedDimensionCombinationRejectsTheBatch() {
        // Both rows name account 1001 with the same scope, so their dimension combinations match;
        // each row gets the message and nothing is saved.
        ApiResult result = importRows(row(1, "1001", "ADJAT"), row(2, "1001", "ADJAT"));
        assertFalse(result.getSuccess());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getData();
        assertEquals(2, rows.size());
        assertTrue(rows.stream().allMatch(r -> String.valueOf(r.get("message")).contains("存在重复的维度组合")), rows.toString());
        assertFalse(QueryServiceHelper.exists("bcm_annualaccount", new QFilter[]{new QFilter("model", "=", 1L)}));
    }

    @Test
    @SuppressWarnings("unchecked")
    void afterCarryAuditTrailMustBeAnAdjustmentOne() {
        // EntityInput as the after-carry audit trail is expected to fail the adjustment-class
        // check.
        ApiResult result = importRows(row(1, "1001", "EntityInput"));
        assertFalse(result.getSuccess());
        Map<String, Object> first = ((List<Map<String, Object>>) result.getData()).get(0);
        assertTrue(String.valueOf(first.get("message")).contains("结转后审计线索必须是“分录调整类”"), first.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void beforeCarryDimensionThatIsNoLossCarryDimensionIsReportedOnItsRow() {
        ImportBillData bad = row(1, "1001", "ADJAT");
        // The before-carry entry is given a dimension number that is not a loss-carry dimension,
        // and the error is expected on that row as the empty-dimension message.
        bad.getData().getJSONArray("annualaccountbefore").getJSONObject(0).getJSONObject("dimension").put("number", "NoSuchDim");
        ApiResult result = importRows(bad);
        assertFalse(result.getSuccess());
        Map<String, Object> first = ((List<Map<String, Object>>) result.getData()).get(0);
        assertTrue(String.valueOf(first.get("message")).contains("结转前维度组合，维度信息不能为空"), first.toString());
    }
}
