/*
 * Tests role-permission import from the list's import button in "overridenew" mode. The test
 * checks the import log for the rejected row and reads the stored records back with queries.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.plugin.impt.ImportFile;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 角色权限分配记录引入：已有编码覆盖、新编码新增；其他应用的角色功能权限被拒 */
class BcmPermRolePermImportTest {

    @BeforeEach
    @AfterEach
    void freshData() {
        // Runs both before and after every test, so imported rows never reach another test class.
        StandInDatabase.start();
        StandInDatabase.reset();
    }

    @Test
    void importOverridesAndAddsRecordsOfTheApp() {
        // ImportFile.of takes the header keys and then the rows. RRP01 already exists and is
        // switched to role R200. RRP03 is new. RRP04 refers to RP02, which the log reports as not
        // found.
        String url = ImportFile.of(new String[] {"number", "role", "roleperm"}, new String[] {"RRP01", "R200", "RP01"},
                new String[] {"RRP03", "R100", "RP01"}, new String[] {"RRP04", "R100", "RP02"});
        Launcher l = Launcher.open("bcm_perm_rolepermlist", Collections.emptyMap())
                .play("item:toolbarap:btn_import", "set:importtype=overridenew", "upload:upload:" + url, "click:btnok");
        assertTrue(l.shown().contains("import log: row 6: 角色功能权限不存在。"), l.shown().toString());
        DynamicObject updated = QueryServiceHelper.queryOne("bcm_perm_roleperm", "role.number", new QFilter("number", "=", "RRP01").toArray());
        assertEquals("R200", updated.getString("role.number"));
        // Only one of RRP03 and RRP04 is stored, so the row with the unknown permission adds
        // nothing.
        assertEquals(1, QueryServiceHelper.query("bcm_perm_roleperm", "id", new QFilter("number", "in", new String[] {"RRP03", "RRP04"}).toArray()).size());
    }
}
