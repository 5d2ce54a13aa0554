/*
 * Writes one bcm_chkstatus row to a CSV file in a temporary folder and reads it back three ways:
 * as raw lines, as primary keys per entity, and as rebuilt rows. A second test passes deserialize
 * a row that has fewer values than its header.
 */
package kd.fi.bcm.formplugin.model.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferSerializeUtils;

class TransferSerializeUtilsTest {

    @Test
    void exportedRowsAreReadBackWithTheirKeys(@TempDir File dir) throws IOException {
        Launcher.tasks();
        EntityName chkStatus = new EntityName("bcm_chkstatus");
        TransferSerializeUtils.singleSerializeToFile(dir, chkStatus, new Object[]{800261L}, false, 1L);
        File file = new File(dir, "bcm_chkstatus.csv");
        List<String> lines = FileUtils.readLines(file, "UTF-8");
        // The file has one header line plus one data line. The header joins field names with "||",
        // and reference fields appear with an _id suffix.
        assertEquals(2, lines.size());
        assertEquals("id||model_id||scenario_id||year_id||period_id||entity_id||template_id||currency_id||cslscheme_id||checkresult||chkresult", lines.get(0));

        // Keys come back as strings, so the expected set holds "800261", not the long 800261.
        assertEquals(Collections.singleton("800261"), TransferSerializeUtils.batchExtractPkFromFile(Collections.singletonList(file)).get(chkStatus));
        List<DynamicObjWrap> rows = TransferSerializeUtils.createDynamicFromFile(file, false).get(chkStatus);
        assertEquals(1, rows.size());
        assertEquals(800261L, rows.get(0).getValue().getLong("id"));
        assertEquals(1, rows.get(0).getValue().getInt("chkresult"));
    }

    @Test
    void aRowMustHaveAsManyValuesAsTheHeader() {
        Launcher.tasks();
        EntityName scheme = new EntityName("bcm_cslscheme");
        List<String> header = Arrays.asList("id", "number");
        // The header names two fields but the JSON row holds only "14001", so deserialize is
        // expected to throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> TransferSerializeUtils.deserialize(scheme, header, "[\"14001\"]", 1, true,
                EntityMetadataCache.getDataEntityType("bcm_cslscheme"), new ArrayList<>()));
    }
}
