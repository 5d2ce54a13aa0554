/*
 * Tests the org view form bcm_dimensionorgview of model "1". The treeentryentity tree is built
 * only once the scheme, year, period and scenario are all set; after that it can be searched and
 * exported. Each test replays field sets and toolbar clicks, then checks the entry rows, the
 * selection or the downloaded workbook.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Collections;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;

class DimensionOrgViewTest {

    @Test
    void viewBuildsOnlyWithAllFiltersAndExportsTheSelectedMembers() throws Exception {
        Launcher l = Launcher.open("bcm_dimensionorgview", Collections.singletonMap("KEY_MODEL_ID", "1"))
                .play("set:cslscheme=14001", "set:year=3003", "set:period=4013", "item:toolbarap:bar_export");
        // Without a scenario the filters are incomplete, so the export only shows the tip.
        assertTrue(l.messages().contains("tip: 请选择正确的过滤条件。"), l.shown().toString());

        l.play("set:scenario=5002");
        assertEquals(3, l.view().getModel().getEntryRowCount("treeentryentity"));
        l.play("item:toolbarap:bar_export");
        // The last download line is used. Cutting off its first 17 characters, the "client:
        // download " prefix, leaves the temp-file cache key.
        String url = l.shown().stream().filter(s -> s.startsWith("client: download ")).reduce((a, b) -> b).get().substring(17);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            // the first row of the tree (the group) is selected after building, so only it is exported
            assertEquals(1, book.getSheetAt(0).getLastRowNum());
            assertEquals("G01", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void searchSelectsTheOrgWhoseNumberHoldsTheText() {
        Launcher l = Launcher.open("bcm_dimensionorgview", Collections.singletonMap("KEY_MODEL_ID", "1"))
                .play("set:cslscheme=14001", "set:year=3003", "set:period=4013", "set:scenario=5002", "search:searchap:c02");
        // The lowercase text c02 still selects row 2, whose number is C02.
        assertTrue(l.shown().contains("select: treeentryentity [2]"), l.shown().toString());
        assertEquals("C02", l.view().getModel().getEntryRowEntity("treeentryentity", 2).getString("number"));
    }

    @Test
    void pickingAChangeTypeLeavesTheFiltersWorking() {
        Launcher l = Launcher.open("bcm_dimensionorgview", Collections.singletonMap("KEY_MODEL_ID", "1"))
                .play("set:bizchangetype=1", "set:cslscheme=14001", "set:year=3003", "set:period=4013", "set:scenario=5002");
        // Setting the change type before the other filters still builds the same 3 rows.
        assertEquals(3, l.view().getModel().getEntryRowCount("treeentryentity"));
    }
}
