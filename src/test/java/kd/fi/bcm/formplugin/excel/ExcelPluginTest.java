package kd.fi.bcm.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * Excel 插件的 Web API 入口（ExcelPlugin）：许可查询本身不验许可、照常返回；其余方法先验许可，被拒时返回失败与许可信息。
 */
class ExcelPluginTest {

    @Test
    void licenceQueryAnswersAndOtherMethodsAreRefused() {
        Launcher l = Launcher.tasks().play("api:kd.fi.bcm.formplugin.excel.ExcelPlugin?method=checkLicense",
                "api:kd.fi.bcm.formplugin.excel.ExcelPlugin?method=getIntegrationObjects&AppId=rpt&param=json:{\"modelId\":1}");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("api: {\"backData\":{") && s.contains("\"hasLicense\":false")
                && s.endsWith("\"success\":true}")), l.shown().toString());
        assertTrue(l.shown().contains("api: {\"backData\":\"没有可用的许可：rpt/bcm_excel\",\"success\":false}"), l.shown().toString());
    }

    /** the plug-in's form id belongs to its own request: the next request on the same thread is no EPM operation */
    @Test
    void epmFormIdDoesNotOutliveTheRequest() {
        Launcher.tasks().play("api:kd.fi.bcm.formplugin.excel.ExcelPlugin?method=checkLicense", "wait:1");
        assertNull(kd.fi.bcm.common.CustOperationContexts.getCustFormId());
    }
}
