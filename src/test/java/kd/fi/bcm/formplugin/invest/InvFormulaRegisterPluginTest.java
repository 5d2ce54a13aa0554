/*
 * Checks that the register toolbar item on the paper form register drops the cached investment
 * formula list from the common cache and reports success.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

class InvFormulaRegisterPluginTest {

    @Test
    void registerDropsCachedFormulaLists() {
        // Seeding the key first means the later null check proves that register removed it.
        GlobalCacheServiceHelper.getCommonCache().put("getInvestFormulaList", "old");
        Launcher l = Launcher.open("bcm_invpaperformregister", null).item("toolbarap", "register");
        assertNull(GlobalCacheServiceHelper.getCommonCache().getIfPresent("getInvestFormulaList"));
        assertTrue(l.messages().contains("success: 重新注册成功。"));
    }
}
