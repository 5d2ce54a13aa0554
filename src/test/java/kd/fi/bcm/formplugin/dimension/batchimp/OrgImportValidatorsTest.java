/*
 * Calls the organization import validators directly, without a form. row() builds one import row
 * as JSON. startImport() loads model 1 and dimension 11 and registers a new-import context for the
 * entity member tree that holds the given rows, and endImport() clears the batch cache and the
 * current context after each test. A validator returns an empty Optional when a row passes and a
 * message otherwise. Some validators attach loaded records to the row, and the tests read those
 * back through RowDataExtUtil.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.CslSchemeValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.CtrlOrgValidators;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.org.OrgCheckParentNumberValidator;

class OrgImportValidatorsTest {

    /**
     * parent, cslscheme and ctrlorg are each a nested object holding only a number. storagetype is
     * fixed at 1, and every row is built with the same two trailing 1s.
     */
    private static ImportBillData row(String number, String parent, String cslScheme, boolean independent, String ctrlOrg) {
        JSONObject data = new JSONObject();
        data.put("number", number);
        data.put("parent", new JSONObject().fluentPut("number", parent));
        data.put("cslscheme", new JSONObject().fluentPut("number", cslScheme));
        data.put("isindependentorg", independent);
        data.put("ctrlorg", new JSONObject().fluentPut("number", ctrlOrg));
        data.put("storagetype", "1");
        return new ImportBillData(data, 1, 1);
    }

    private static void startImport(ImportBillData... rows) {
        Launcher.tasks();
        // The context takes ImportOperateType.NEW, the entity member tree entity, a new
        // ConcurrentHashMap and every row of the calling test.
        ImportContextHolder.setImportContext(new DimensionImportContext(BusinessDataServiceHelper.loadSingle(1L, "bcm_model"),
                BusinessDataServiceHelper.loadSingle(11L, "bcm_dimension"), "bcm_entitymembertree", ImportOperateType.NEW, "cm", true,
                new ConcurrentHashMap<>(), Arrays.asList(rows)));
    }

    /**
     * Clearing both the batch cache and the current context keeps one test's import state from
     * reaching the next test.
     */
    @AfterEach
    void endImport() {
        ImportContextHolder.clearBatchCache();
        ImportContextHolder.removeCurrent();
    }

    @Test
    void cslSchemeMustBeAViewOfTheModel() {
        ImportBillData known = row("C09", "G01", "LegalView", false, "");
        ImportBillData unknown = row("C10", "G01", "NoView", false, "");
        startImport(known, unknown);
        CslSchemeValidator validator = new CslSchemeValidator();

        // LegalView is accepted and its record, id 14001, is attached to the row; NoView yields
        // the cslscheme-not-found message.
        assertEquals(Optional.empty(), validator.validate(known));
        assertEquals(14001L, RowDataExtUtil.getCslScheme(known).get().getLong("id"));
        assertEquals(Optional.of(ImportMsgUtils.notExistCslScheme()), validator.validate(unknown));
    }

    @Test
    void parentMustBeAStoredMemberAndTheViewKeepsOneRoot() {
        ImportBillData child = row("C09", "G01", "LegalView", false, "");
        ImportBillData secondRoot = row("G09", "Entity", "LegalView", false, "");
        ImportBillData noParent = row("C10", "G99", "LegalView", false, "");
        startImport(child, secondRoot, noParent);
        // The cslscheme validator runs on child and secondRoot first so that their schemes are
        // attached. noParent is left without one and still gets the missing-parent message.
        CslSchemeValidator cslSchemeValidator = new CslSchemeValidator();
        cslSchemeValidator.validate(child);
        cslSchemeValidator.validate(secondRoot);
        OrgCheckParentNumberValidator validator = new OrgCheckParentNumberValidator();

        assertEquals(Optional.empty(), validator.validate(child));
        // A passing child gets its parent record attached, id 1002 for G01.
        assertEquals(1002L, RowDataExtUtil.getParent(child).get().getLong("id"));
        // Entity as parent would add a second root, so the message must contain the one-root rule.
        assertTrue(validator.validate(secondRoot).get().contains("只能有一个根节点"));
        assertEquals(Optional.of(ImportMsgUtils.notExistParentNumber()), validator.validate(noParent));
    }

    @Test
    void independentOrgHasNoControlOrgAndLeafHasNone() {
        ImportBillData independent = row("C09", "G01", "LegalView", true, "C01");
        ImportBillData leaf = row("C10", "G01", "LegalView", false, "C01");
        ImportBillData plain = row("C11", "G01", "LegalView", false, "");
        startImport(independent, leaf, plain);
        // Ids from 950001 upward and parent record 1002 are attached by hand instead of through
        // the earlier validators, so only CtrlOrgValidators is exercised.
        long id = 950001L;
        for (ImportBillData bill : Arrays.asList(independent, leaf, plain)) {
            RowDataExtUtil.addId(bill, id++);
            RowDataExtUtil.addParent(bill, BusinessDataServiceHelper.loadSingle(1002L, "bcm_entitymembertree"));
        }
        CtrlOrgValidators validator = new CtrlOrgValidators();

        // An independent org with control org C01 is refused, a non-independent leaf with C01 is
        // refused with a different message, and a row without a control org passes.
        assertEquals(Optional.of(ImportMsgUtils.notPermitCtrlOrgOnDependentOrg()), validator.validate(independent));
        assertEquals(Optional.of(ImportMsgUtils.notPermitOnNonDependenLegalButIsLeaf()), validator.validate(leaf));
        assertFalse(validator.validate(plain).isPresent());
    }
}
