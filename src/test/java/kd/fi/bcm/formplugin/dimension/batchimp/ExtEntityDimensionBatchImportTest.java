/*
 * Round-trips extension member data through export and import in the extension-dimension manager,
 * on fixture data that is started and reset both before and after the test. The first play exports
 * seven member rows, deletes one and imports the downloaded file in overwrite mode. The second
 * builds a two-row file with ImportFile.of and imports it, expecting one row to be accepted and
 * one refused.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.form.plugin.impt.ImportFile;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 拓展维度成员引入：引出的文件再引入，删掉的字段成员按文件重建；上级不存在的行被拒 */
class ExtEntityDimensionBatchImportTest {

    @BeforeEach
    @AfterEach
    void freshData() {
        StandInDatabase.start();
        StandInDatabase.reset();
    }

    @Test
    void exportedFileImportsBackAndUnknownParentIsRefused() {
        // upload:upload:last-download feeds back the file exported earlier in the same play, so
        // the export has to come first.
        Launcher l = Launcher.open("bcm_extendsmanager", Collections.singletonMap("KEY_MODEL_ID", 1L)).play("tree:treeviewap:690011",
                "tab:tabap:memberpageap", "rows:billlistapmember:1,2,3,4,5,6,7", "item:toolbarapmember:barexportcc",
                "rows:billlistapmember:7", "item:toolbarapmember:baritemdel", "confirm:yes", "item:toolbarapmember:barimportcc",
                "upload:upload:last-download", "set:importtype=overridenew", "click:btnok");
        // The import returns 5 rows in total with none failed, although 7 rows were selected for
        // export.
        assertTrue(l.shown().contains("returned: {success=true, total=5, failed=0}"), l.shown().toString());
        // P6NOTE must be back under group 690012, mapped to textext5, with long number
        // Extends!P6G1!P6NOTE.
        assertTrue(QueryServiceHelper.exists("bcm_structofextend", new QFilter("number", "=", "P6NOTE").and("parent", "=", 690012L)
                .and("fieldmapped", "=", "textext5").and("longnumber", "=", "Extends!P6G1!P6NOTE").toArray()));

        // The first array is the header row. P6TAX names the existing parent P6G1, while P6BAD
        // names parent NOPE.
        String url = ImportFile.of(new String[] {"number", "name", "parent", "datatype", "fieldmapped"},
                new String[] {"P6TAX", "费用税额", "P6G1", "2", "numext6"}, new String[] {"P6BAD", "坏行", "NOPE", "1", "textext6"});
        l.play("item:toolbarapmember:barimportcc", "upload:upload:" + url, "click:btnok");
        // The import log must report row 5 with the missing-parent message.
        assertTrue(l.shown().contains("import log: row 5: 上级编码不存在。"), l.shown().toString());
        // P6TAX is stored under 690012 with datatype 2 and a member of the same number, while
        // P6BAD is never stored.
        assertTrue(QueryServiceHelper.exists("bcm_structofextend", new QFilter("number", "=", "P6TAX").and("parent", "=", 690012L)
                .and("datatype", "=", "2").and("member.number", "=", "P6TAX").toArray()));
        assertFalse(QueryServiceHelper.exists("bcm_structofextend", new QFilter("number", "=", "P6BAD").toArray()));
    }
}
