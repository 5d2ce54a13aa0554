/*
 * Opens the EPM client list and version forms with no parameters and checks listing, download and
 * the duplicate-version check on save.
 */
package kd.fi.bcm.formplugin.epmclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class EPMClientPluginTest {

    @Test
    void userSeesEnabledVersionsAndDownloadsTheInstaller() {
        Launcher l = Launcher.open("bcm_epmclient", null);
        // One version row is listed and the add button is hidden.
        assertTrue(l.shown().contains("list: billlistap 1 rows") && l.shown().contains("visible: false add"), l.shown().toString());
        // Downloading with no row selected gives an error message.
        l.play("item:toolbarap:down");
        assertTrue(l.messages().contains("error: 请选择数据。"));
        l.play("rows:billlistap:0", "item:toolbarap:down");
        // The download url carries the installer's attachment path.
        assertTrue(l.shown().contains("client: download http://localhost/ierp/attachment/download.do?path=epm/EPMClient_V1.0.zip"));
    }

    @Test
    void anExistingVersionIsNotSavedAgain() {
        // Entering 1.0 shows as V1.0, and because V1.0 exists the save is refused.
        Launcher l = Launcher.open("bcm_epmclient_info", null).play("set:version=1.0", "op:save");
        assertTrue(l.messages().contains("error: 版本号已存在，请重新输入。") && l.shown().contains("field: version = V1.0"), l.shown().toString());
    }

    @Test
    void anEditedRecordIsNotSavedWithAnotherRecordsVersion() {
        // Record 800282 is opened for edit; setting its version to 0.9 clashes with another
        // record, so its save is refused as well.
        Launcher l = Launcher.openBill("bcm_epmclient_info", 800282L, null).play("set:version=0.9", "op:save");
        assertTrue(l.messages().contains("error: 版本号已存在，请重新输入。"), l.messages().toString());
    }
}
