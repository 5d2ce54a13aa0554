/*
 * Tests role saving, role disabling from the list, and data-authorization grants. It checks stored
 * rows with queries and the operation descriptions captured by the in-memory log service. The
 * database is started and reset before each test.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

class PermJobsTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.start();
        StandInDatabase.reset();
    }

    /**
     * Casts the registered ILogService to MemoryLogService, so the cast fails under any other
     * registered implementation. It returns the op descriptions in stored order.
     */
    private static List<String> logs() {
        return ((ServiceFactory.MemoryLogService) ServiceFactory.getService(ILogService.class)).getLogs().stream()
                .map(AppLogInfo::getOpDescription).collect(Collectors.toList());
    }

    @Test
    void roleSaveLogsAddedPermissionsAndRoleListLogsDisable() {
        // Saves the new role R01 with one permission row. The log must then hold an entry naming
        // both the code and the permission.
        Launcher.open("bcm_perm_role", null).play("set:number=R01", "set:name=查看员", "newrow:entryentity",
                "set:entryentity.permitem[0]=查看报表", "op:save");
        assertTrue(QueryServiceHelper.exists("bcm_perm_role", new QFilter("number", "=", "R01").toArray()));
        assertTrue(logs().stream().anyMatch(s -> s.contains("R01") && s.contains("查看报表")), logs().toString());

        // Disabling list row 0, role R100, must log a disable entry and store enable as "0".
        Launcher.open("bcm_perm_rolelist", null).play("rows:billlistap:0", "op:disable");
        assertTrue(logs().stream().anyMatch(s -> s.contains("R100") && s.contains("禁用")), logs().toString());
        assertEquals("0", QueryServiceHelper.queryOne("bcm_perm_role", "enable", new QFilter("number", "=", "R100").toArray()).getString("enable"));
    }

    @Test
    void dataAuthAddGrantsOnlyNewUserClassPairs() {
        // Opens the add form from bcm_data_auth for model 1, picks user row 0, then authorization
        // rows 0 and 1, and confirms. The child form must close.
        Launcher l = Launcher.openFrom("bcm_data_auth", "bcm_data_auth_new", Collections.singletonMap("model", 1L))
                .play("item:advcontoolbarap:adduser", "rows:billlistap:0", "return:rows",
                        "item:advcontoolbarap1:selectauth", "rows:billlistap:0,1", "return:rows", "click:btn_ok");
        assertTrue(l.shown().contains("close: bcm_data_auth_new"), l.shown().toString());
        // The expected counts are two grant rows for user 2 and exactly one permission log row for
        // PC02.
        assertEquals(2, QueryServiceHelper.query("bcm_auth_info", "id", new QFilter("users", "=", 2L).toArray()).size());
        assertEquals(1, QueryServiceHelper.query("bcm_datapermlog", "permobject", new QFilter("permobject", "=", "PC02").toArray()).size());
    }
}
