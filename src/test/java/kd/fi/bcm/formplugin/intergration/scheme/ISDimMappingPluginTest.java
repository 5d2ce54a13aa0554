/*
 * Tests the dimension mapping page of an integration scheme, each test opening it through open
 * with a scheme id. The tests cover the listed rows and the error that confirm gives for model
 * dimensions left unmapped. They also cover the rows generated for a scheme with no mappings, and
 * adding a mapping whose target default comes from a picker.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ISDimMappingPluginTest {

    /**
     * The scheme id is the only custom parameter, under the key "scheme".
     */
    private static Launcher open(long schemeId) {
        return Launcher.open("bcm_isdimmapping", Collections.singletonMap("scheme", schemeId));
    }

    @Test
    void listsTheSchemeMappingsOneRowPerTargetDimension() {
        Launcher l = open(300041L);
        assertTrue(l.shown().contains("entry: entryentity[0] = {tagdim=科目, srcdim=ACCT, dimmappingid=300081, mappedtype=1}"), l.shown().toString());
        assertEquals(7, l.view().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void confirmNamesEveryModelDimensionLeftUnmapped() {
        Launcher l = open(350101L).play("item:toolbarap:enable");
        String error = l.messages().stream().filter(s -> s.startsWith("error: ")).findFirst().orElse("");
        // The error must name 组织 but not 科目, so confirm reports only the dimensions still
        // unmapped, not every dimension.
        assertTrue(error.contains("维度“组织”未设置映射。") && !error.contains("“科目”"), l.messages().toString());
        assertEquals(false, QueryServiceHelper.queryOne("bcm_isscheme", "enable", new QFilter("id", "=", 350101L).toArray()).getBoolean("enable"));
    }

    @Test
    void aSchemeWithoutMappingsGetsOnePerDimensionAndConfirms() {
        Launcher l = open(350111L);
        // The expected row count is read from bcm_dimension for model 1, so it follows the data
        // rather than a fixed number.
        int dims = QueryServiceHelper.query("bcm_dimension", "id", new QFilter("model", "=", 1L).toArray()).size();
        assertEquals(dims, l.view().getModel().getEntryRowCount("entryentity"));
        l.play("item:toolbarap:enable");
        assertTrue(l.messages().contains("success: 确认成功。"), l.messages().toString());
    }
    @Test
    void addNewMappingWithTargetDefaultIsSavedAndListed() {
        Launcher l = open(350121L).play("item:toolbarap:addnew", "op:save");
        // Saving before any target dimension is chosen is refused with an error naming row 1.
        assertTrue(l.messages().contains("error: 目标维度第1行未选择维度。"), l.messages().toString());
        // Sets dimension 11 on both sides, opens the default value picker from target row 0,
        // returns list row 2 as the choice, then saves again.
        l.play("set:number=Entity", "set:isdimmaptargentry.tagdimension[0]=11", "set:isdimmapsrcentry.srcdimension[0]=11",
                "row:isdimmaptargentry:0", "click:tagdimdefvalue", "rows:billlistap:2", "return:rows", "op:save");
        // The mapping id is read back from the page model's row 1, because it is only known after
        // the save.
        assertTrue(l.shown().contains("entry: entryentity[1] = {tagdim=组织, tagdimdefvalue=C01, srcdim=组织, dimmappingid="
                + l.view().getModel().getValue("dimmappingid", 1) + ", mappedtype=1}"), l.shown().toString());
        assertEquals("C01", QueryServiceHelper.queryOne("bcm_isdimmap", "isdimmaptargentry.tagdimdefvalue",
                new QFilter("number", "=", "Entity").and("scheme", "=", 350121L).toArray()).getString("isdimmaptargentry.tagdimdefvalue"));
    }
}
