package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustRedisOperLocker;

class AdjustMutexLockQueryPluginTest {

	@Test
	void listsHeldLocksAndReleasesTheSelectedOne() {
		AdjustRedisOperLocker locker = new AdjustRedisOperLocker();
		assertTrue(locker.request("bcm_rptadjust", "G01", "500301", "save"));
		assertFalse(locker.request("bcm_rptadjust", "G01", "500301", "save"));

		Launcher l = Launcher.open("bcm_adjustmutilocklist", null);
		assertEquals(1, l.view().getModel().getEntryRowCount("entryentity"));
		assertEquals("500301", l.view().getModel().getValue("dataobjid", 0));

		l.rows("entryentity", 0).item("toolbarap", "btn_deletelock");
		assertTrue(l.messages().contains("success: 锁释放成功。"), l.messages().toString());
		assertEquals(0, l.view().getModel().getEntryRowCount("entryentity"));
		assertTrue(locker.getAllLockInfos("bcm_rptadjust").isEmpty());
	}
}
