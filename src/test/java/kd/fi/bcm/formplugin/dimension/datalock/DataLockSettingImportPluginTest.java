/*
 * Imports stage settings through the settings page of plan 600101 and checks both the saved row
 * and the import log. ImportFile.of builds the file and returns the url that the upload step
 * takes.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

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

/** 分段设置导入：锁定方案 LP01 的成员阶段从引入文件保存；不存在的成员被拒 */
class DataLockSettingImportPluginTest {

    /**
     * Resetting after each test as well keeps the imported rows from reaching later tests.
     */
    @BeforeEach
    @AfterEach
    void freshData() {
        StandInDatabase.start();
        StandInDatabase.reset();
    }

    @Test
    void importSavesStagesAndRefusesUnknownMember() {
        // The first array is the header; the data rows set member 1122 to STG2 and name an unknown
        // member XX99 with a blank plan number.
        String url = ImportFile.of(new String[] {"plannumber", "number", "stage"}, new String[] {"LP01", "1122", "STG2"},
                new String[] {"", "XX99", "STG1"});
        Launcher l = Launcher.open("bcm_datalocksetting", Collections.singletonMap("KEY_MODEL_ID", 1L))
                .play("set:scenario=5002", "tree:treeviewap:600101", "item:toolbarap:barimport", "upload:upload:" + url, "click:btnok");
        // The log numbers the second data row as row 5, so data rows are counted from row 4 of the
        // file.
        assertTrue(l.shown().contains("import log: row 5: 维度成员不存在。"), l.shown().toString());
        // STG2 is stored as stage id 600002 for member 1122 under plan 600101.
        assertTrue(QueryServiceHelper.exists("bcm_datalocksettingentity", new QFilter("plan", "=", 600101L).and("number", "=", "1122")
                .and("editstage", "=", 600002L).toArray()));
        assertFalse(QueryServiceHelper.exists("bcm_datalocksettingentity", new QFilter("number", "=", "XX99").toArray()));
    }
}
