/*
 * Drives the data source edit bill through Launcher against fixture data that is reset before
 * every test, and reads the operation log from the in-memory log service. One test tests the
 * connection and saves a bill. The other checks the locked fields of a referenced bill, and the
 * connection test's checks for a blank required field and for a failed connection.
 */
package kd.fi.bcm.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/**
 * 数据源编辑（bcm_datasourceedit）：测试连接、保存时按地址与端口生成连接串并记日志；被引用的数据源不可改。
 */
class DataSourceEditTest {

    /**
     * Casts the registered ILogService to ServiceFactory.MemoryLogService to read the collected
     * entries; the cast fails if a different log service is registered.
     */
    private static List<AppLogInfo> logs() {
        return ((ServiceFactory.MemoryLogService) ServiceFactory.getService(ILogService.class)).getLogs();
    }

    @BeforeEach
    void freshData() {
        // Reset before each test so that one test's save cannot change another test's bill or log
        // count.
        StandInDatabase.reset();
    }

    @Test
    void testConnectionThenSaveBuildsTheConnectString() {
        // Bill 870001 is tested first and then saved, so both the connection message and the save
        // log come from one play.
        Launcher l = Launcher.openBill("bcm_datasourceedit", 870001L, null).play("click:baritemtest", "op:save");
        assertTrue(l.messages().contains("success: 连接成功。"), l.shown().toString());
        assertEquals("http://localhost:8080/bos-olap-webserver/services/httpolap", l.view().getModel().getValue("dataconnect"));
        // The newest entry is the last in the list and must describe the new-save of OLAP01.
        AppLogInfo last = logs().get(logs().size() - 1);
        assertEquals("“OLAP01（本地多维库）”，新增保存成功。", last.getOpDescription());
    }

    @Test
    void quotedSourceIsReadOnlyAndTestNeedsEveryField() {
        Launcher l = Launcher.openBill("bcm_datasourceedit", 870002L, null);
        // Bill 870002 must show one enable line that disables the save item and every editable
        // field, in exactly this order.
        assertTrue(l.shown().contains("enable: false baritemsave,number,name,discription,serveraddress,port,username,password"), l.shown().toString());
        // A blank username stops the connection test with the required-field tip.
        l.play("set:username=", "click:baritemtest");
        assertTrue(l.messages().contains("tip: 必录项不能为空。"), l.shown().toString());
        // With all fields filled, an unreachable dataconnect must make the test report a failed
        // connection.
        l.play("set:username=admin", "set:dataconnect=http://nowhere", "click:baritemtest");
        assertTrue(l.messages().contains("tip: 连接失败。"), l.shown().toString());
    }
}
