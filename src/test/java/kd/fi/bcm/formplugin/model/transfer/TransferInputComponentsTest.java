/*
 * Calls each transfer input component directly on one in-memory row and checks which fields were
 * rewritten. The PKExchanger holds pairs of old key string and new id per entity. Each component
 * is built from a TransferContext, the entity or entry it handles, the exchanger and the wrapped
 * rows. process() then changes those same row objects, which the assertions read back. Every test
 * calls Launcher.tasks() before metadata or components are touched.
 */
package kd.fi.bcm.formplugin.model.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AdjsettingInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnalyticsSchemeInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustInputComponent;

class TransferInputComponentsTest {

    /**
     * Builds an empty entry row by finding the entry's type among all entities of the bill's
     * metadata, so entry fields can be set without a header.
     */
    private static DynamicObject entryRow(String entity, String entry) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entry));
    }

    @Test
    void rptAdjustHeaderWithoutOlapDataIsTempSavedAndItsCheckRecordFallsBackToElimTemplate() {
        Launcher.tasks();
        EntityName bill = new EntityName("bcm_rptadjust");
        PKExchanger exchanger = new PKExchanger();
        // Keys are stored as strings of the old id: 950001 maps the bill's own id to 950101, and
        // the template and catalog pairs serve the reference fields.
        exchanger.put(bill, "950001", 950101L);
        exchanger.put(new EntityName("bcm_invelimtemplate"), "950002", 950102L);
        exchanger.put(new EntityName("bcm_templatecatalog"), "950003", 950103L);
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        header.set("id", 950001L);
        header.set("status", "D");
        header.set("checkrecord", 950002L);
        header.set("templatecatalog", 950003L);
        header.set("spreadjson", "{}");

        // The same header object is wrapped, so its fields show the component's changes directly.
        new RptAdjustInputComponent(new TransferContext("CM02", false), bill, exchanger,
                Collections.singletonList(new DynamicObjWrap(header))).process();

        assertEquals(950101L, header.getLong("id"));
        // The header ends with status "A" and spreadjson cleared. checkrecord 950002 resolves
        // through the bcm_invelimtemplate pair to 950102.
        assertEquals("A", header.getString("status"));
        assertEquals(950102L, header.getLong("checkrecord"));
        // The catalog is read back through templatecatalog_id, the id of the reference field.
        assertEquals(950103L, header.getLong("templatecatalog_id"));
        assertNull(header.get("spreadjson"));
    }

    @Test
    void rptAdjustEntryMemberIsMappedThroughItsDimensionsMemberTree() {
        Launcher.tasks();
        EntityName entry = new EntityName("bcm_rptadjust", "commembentry");
        PKExchanger exchanger = new PKExchanger();
        exchanger.put(entry, "950011", 950111L);
        exchanger.put(new EntityName("bcm_entitymembertree"), "1003", 950201L);
        DynamicObject row = entryRow("bcm_rptadjust", "commembentry");
        row.set("id", 950011L);
        // comdimension 11 has no exchanger pair and stays 11. commembid 1003 is mapped through the
        // bcm_entitymembertree pair to 950201.
        row.set("comdimension", 11L);
        row.set("commembid", 1003L);

        new RptAdjustInputComponent(new TransferContext("CM02", true), entry, exchanger,
                Collections.singletonList(new DynamicObjWrap(row))).process();

        assertEquals(950111L, row.getLong("id"));
        assertEquals(11L, row.getLong("comdimension_id"));
        assertEquals(950201L, row.getLong("commembid"));
    }

    @Test
    void analyticsSchemeMemberWithoutNewKeyKeepsItsId() {
        Launcher.tasks();
        EntityName entry = new EntityName("bcm_analyticsscheme_base", "commembentry");
        PKExchanger exchanger = new PKExchanger();
        exchanger.put(new EntityName("bcm_entitymembertree"), "1003", 950201L);
        DynamicObject row = entryRow("bcm_analyticsscheme_base", "commembentry");
        // This row has no id and no pair of its own. The member still maps 1003 to 950201, and pid
        // stays 1001.
        row.set("comdimension", 11L);
        row.set("commembid", 1003L);
        row.set("pid", 1001L);

        new AnalyticsSchemeInputComponent(new TransferContext("CM02", true), entry, exchanger,
                Collections.singletonList(new DynamicObjWrap(row))).process();

        assertEquals(950201L, row.getLong("commembid"));
        assertEquals(1001L, row.getLong("pid"));
    }

    @Test
    void adjsettingMapsTemplateAndCreditButKeepsBalanceFormula() {
        Launcher.tasks();
        PKExchanger exchanger = new PKExchanger();
        exchanger.put(new EntityName("bcm_papertemplate"), "950004", 950104L);
        exchanger.put(new EntityName("bcm_structofextend"), "950005", 950105L);
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting");
        header.set("templateid", 950004L);
        DynamicObject row = entryRow("bcm_adjsetting", "entryentity");
        row.set("debit", "Bn()");
        // credit holds a key as text and comes back as the text "950105" through the
        // bcm_structofextend pair. The formula in debit matches no pair and stays "Bn()".
        row.set("credit", "950005");

        // One context is shared by both calls: the header is processed first under the bill name,
        // then the row under the entryentity name.
        TransferContext context = new TransferContext("CM02", true);
        new AdjsettingInputComponent(context, new EntityName("bcm_adjsetting"), exchanger,
                Collections.singletonList(new DynamicObjWrap(header))).process();
        new AdjsettingInputComponent(context, new EntityName("bcm_adjsetting", "entryentity"), exchanger,
                Collections.singletonList(new DynamicObjWrap(row))).process();

        assertEquals(950104L, header.getLong("templateid"));
        assertEquals("Bn()", row.getString("debit"));
        assertEquals("950105", row.getString("credit"));
    }
}
