/*
 * Drives the check template bill form on template 760001 and on demo template CKT01 (700301)
 * through play steps, then checks the shown log, the messages and the stored rows. On confirm, the
 * form asks the client for the formula text, which a GET_TEXT step supplies. The text is validated
 * and its factor keys are turned into CVT references before the save. A refused formula throws
 * KDBizException and leaves the stored formula unchanged. Other tests cover the locking of
 * dimension columns on difference-item rows, row moves, copying into a new template, and member
 * pickers whose picks land in a row's detail scope.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class CheckTmplEditPluginTest {

    /**
     * Prefix of a play step that answers the formula editor's getText call with the text that
     * follows it.
     */
    private static final String GET_TEXT = "custom:cvtformulasettingtext,getText=";

    /**
     * Several tests save, so the database is reset after each one.
     */
    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    /**
     * Template 760001 is the default; the overload opens any bill id under model 1.
     */
    private static Launcher openTemplate() {
        return openTemplate(760001L);
    }

    private static Launcher openTemplate(long id) {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        return Launcher.openBill("bcm_checktmpl", id, params);
    }

    /**
     * Reads 760001's stored diffmodeformula straight from the database, not from the form.
     */
    private static String savedFormula() {
        return QueryServiceHelper.queryOne("bcm_checktmpl", "diffmodeformula", new QFilter[]{new QFilter("id", "=", 760001L)})
                .getString("diffmodeformula");
    }

    /** the stored formula is shown with its factors' names; an inserted factor is resolved by its key when the text comes back, then saved */
    @Test
    void insertedFactorIsResolvedAndTheFormulaSaved() {
        Launcher l = openTemplate();
        // On open, the stored formula goes to the editor with factor names, so the escaped JSON
        // shows the name 本方原币 bound to a cvtdiffformulacv key.
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("\\\"本方原币 \\\"}={\\\"cvtdiffformulacv")), l.shown().toString());
        // Choosing difference handling 1.1 inserts a factor into the editor.
        l.play("set:diffmodetype=1.1");
        // The inserted factor's key is cvtdiffformulacv plus five lowercase letters or digits, and
        // it is found by its label in the shown text.
        Matcher m = Pattern.compile("\"sign\":\"(cvtdiffformulacv[a-z0-9]{5})\",\"name\":\"差异处理：差异放大方-差异项\"").matcher(l.shown().toString());
        assertTrue(m.find(), l.shown().toString());
        // Confirm requests the text, and GET_TEXT supplies a formula that uses the inserted key
        // m.group(1) as its true branch.
        l.play("item:toolbarap:btn_confirm", GET_TEXT + "if(abs(CVT(\"check@diff\"))>100," + m.group(1) + ",CVT(\"diffmodetype@5\"))");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        assertEquals("if(abs(CVT(\"check@diff\"))>100,CVT(\"diffmodetype@1.1\"),CVT(\"diffmodetype@5\"))", savedFormula());
    }

    /** formulas that cannot give a difference handling are refused and nothing is saved */
    @Test
    void formulasWithoutADifferenceHandlingAreRefused() {
        String stored = savedFormula();
        // One confirm opens the text request, which each GET_TEXT step in assertRefused then
        // answers.
        Launcher l = openTemplate().play("item:toolbarap:btn_confirm");
        // A comparison yields a condition, not a difference handling.
        assertRefused(l, "CVT(\"check@myoc\")=CVT(\"check@opoc\")", "公式结果须为差异处理，不能是比较式");
        // Both branches give amounts, so the formula has no difference handling.
        assertRefused(l, "if(CVT(\"check@diff\")>0,CVT(\"check@myoc\"),CVT(\"check@opoc\"))", "公式中没有差异处理");
        // An unknown factor is named in the message.
        assertRefused(l, "if(CVT(\"check@diff\")>0,CVT(\"nosuch@x\"),CVT(\"diffmodetype@5\"))", "公式因子CVT(\"nosuch@x\")不存在");
        // The full-width comma is refused as a Chinese character.
        assertRefused(l, "if(CVT(\"check@diff\")>0，CVT(\"diffmodetype@5\"))", "公式中不应包含中文或中文字符");
        // None of the refusals changed the stored formula.
        assertEquals(stored, savedFormula());
    }

    /** when the entry binds, the dimension columns of a difference-item row are locked and those of the other rows open */
    @Test
    void differenceItemRowsAreLockedWhenTheEntryBinds() {
        // The dimension columns, joined by commas as the enable lines print them.
        String cols = "accounttree,audittrail,dim1,dim2,dim3,dim4,dim5,dim6,datasort,multigaap,changetype,company,mycompany";
        Launcher l = openTemplate();
        // Row 2 is a difference-item row, so its columns are disabled while those of row 0 stay
        // enabled.
        assertTrue(l.shown().contains("enable: false " + cols + "[2]"), l.shown().toString());
        assertTrue(l.shown().contains("enable: true " + cols + "[0]"), l.shown().toString());
    }

    private static void assertRefused(Launcher l, String text, String message) {
        // The validation error escapes from play, so assertThrows catches it and the message is
        // matched as a substring.
        KDBizException e = assertThrows(KDBizException.class, () -> l.play(GET_TEXT + text));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    /** a row moved up changes places with the row above it */
    @Test
    void moveUpSwapsTheSelectedRowWithTheOneAbove() {
        // Row 1 is selected and moved up, so it lands at index 0.
        Launcher l = openTemplate().play("rows:entryentity:1", "op:moveentryup");
        // The row for cash account 1001, earlier at index 1, now prints as entryentity[0].
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("entry: entryentity[0] = {account=1001 库存现金 (2003), accounttree=库存现金, changetype=Opening")), l.shown().toString());
    }

    /** a copy saves as a new template with its rows (numbered 1..3, the styled ones grid rows 0 and 1) and their scopes; its source stays as it was */
    @Test
    void aCopySavesANewTemplateWithItsRowsAndScopes() {
        Launcher l = openTemplate().play("op:copy");
        // reduce keeps the last cellstyle line, the styling applied after the copy.
        String styles = l.shown().stream().filter(s -> s.startsWith("cellstyle: entryentity ")).reduce((a, b) -> b).orElse("");
        assertTrue(styles.startsWith("cellstyle: entryentity [0.dim1=white, 1.dim1=white,"), styles);
        // The copy needs its own number and name, and the confirm formula picks handling 5 in both
        // branches.
        l.play("set:number=CKTCOPY", "set:name=复制模板", "item:toolbarap:btn_confirm",
                GET_TEXT + "if(abs(CVT(\"check@diff\"))>100,CVT(\"diffmodetype@5\"),CVT(\"diffmodetype@5\"))");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        // The source keeps its number CKTP7C, so the copy did not overwrite it.
        assertEquals("CKTP7C", QueryServiceHelper.queryOne("bcm_checktmpl", "number", new QFilter[]{new QFilter("id", "=", 760001L)}).getString("number"));
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_checktmpl", "id",
                new QFilter[]{new QFilter("number", "=", "CKTCOPY")}).get("id"), "bcm_checktmpl");
        DynamicObjectCollection rows = copy.getDynamicObjectCollection("entryentity");
        // The copy's rows are numbered 1 to 3 by seq.
        assertEquals("[1, 2, 3]", rows.stream().map(r -> r.getInt("seq")).collect(Collectors.toList()).toString());
        // The scopes came along: three detail scopes on the first row and three elimination scopes
        // on the third.
        assertEquals(3, rows.get(0).getDynamicObjectCollection("detailscope").size());
        assertEquals(3, rows.get(2).getDynamicObjectCollection("elimdetailscope").size());
    }

    /** the demo template CKT01 saves; its scope fields open their pickers; a ticked difference item locks its row */
    @Test
    void theDemoTemplateSavesAndItsScopeFieldsWork() {
        // Confirming CKT01 with no GET_TEXT step still ends in a successful save.
        Launcher l = openTemplate(700301L).play("item:toolbarap:btn_confirm");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        // Clicking company on row 0 opens the bcm_mulmemberf7_tem_ic picker.
        l.play("row:entryentity:0", "click:company");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_mulmemberf7_tem_ic ")), l.shown().toString());
        // After the picker closes, ticking diffitem on row 0 disables the same columns as in the
        // binding test.
        l.play("close-child", "set:entryentity.diffitem[0]=true");
        assertTrue(l.shown().contains("enable: false accounttree,audittrail,dim1,dim2,dim3,dim4,dim5,dim6,datasort,multigaap,changetype,company,mycompany[0]"),
                l.shown().toString());
    }

    /** the member pickers the tree holds no plug-in for answer with the picked members' rows; the template saves with them */
    @Test
    void membersPickedForCompanyAndAccountSaveWithTheirRows() {
        // Each return:members step answers the open picker with a tree and memberid@scope, here
        // 11004@10 for company on row 1 and 2006@10 for accounttree on row 0.
        Launcher l = openTemplate(700301L).play("row:entryentity:1", "click:company", "return:members:bcm_icmembertree:11004@10",
                "row:entryentity:0", "click:accounttree", "return:members:bcm_accountmembertree:2006@10", "item:toolbarap:btn_confirm");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(700301L, "bcm_checktmpl").getDynamicObjectCollection("entryentity");
        // The row field shows the member name, and detailscope holds the picked id and scope under
        // that field's sign.
        assertEquals("子公司二 11004@10", rows.get(1).getString("company") + " " + picked(rows.get(1), "company"));
        assertEquals("主营业务收入 2006@10", rows.get(0).getString("accounttree") + " " + picked(rows.get(0), "accounttree"));
    }

    private static String picked(DynamicObject row, String sign) {
        // Keeps the detail scopes whose sign matches and joins them as memberid@scope,
        // comma-separated; one pick of member 11004 with scope 10 gives 11004@10.
        return row.getDynamicObjectCollection("detailscope").stream().filter(d -> sign.equals(d.getString("sign")))
                .map(d -> d.getLong("memberid") + "@" + d.getString("scope")).collect(Collectors.joining(","));
    }
}
