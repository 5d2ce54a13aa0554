/*
 * Checks the lock list page for adjustment entries: a lock taken through AdjustRedisOperLocker
 * shows as one row, and deleting that row releases it. Before each test, every lock held on
 * bcm_rptadjust is released, so the row count reflects only the lock this test takes.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustRedisOperLocker;

class AdjustMutexLockQueryPluginTest {

	/** entry pages other tests left open still hold their edit locks: start from none, as a fresh server does */
	@BeforeEach
	void releaseLocksOfOtherTests() {
		AdjustRedisOperLocker locker = new AdjustRedisOperLocker();
		List<Map<String, Object>> held = new ArrayList<>();
		// Each held lock is turned into the map of entityKey, groupId, dataObjId and operationKey
		// that batchRelease takes.
		locker.getAllLockInfos("bcm_rptadjust").values().forEach(info -> {
			Map<String, Object> lock = new HashMap<>();
			lock.put("entityKey", "bcm_rptadjust");
			lock.put("groupId", info.getGroupId());
			lock.put("dataObjId", info.getDataObjId());
			lock.put("operationKey", info.getOperationKey());
			held.add(lock);
		});
		locker.batchRelease(held);
	}

	@Test
	void listsHeldLocksAndReleasesTheSelectedOne() {
		AdjustRedisOperLocker locker = new AdjustRedisOperLocker();
		assertTrue(locker.request("bcm_rptadjust", "G01", "500301", "save"));
		// A second request for the same entity, group, object and operation is refused while the
		// first lock is held.
		assertFalse(locker.request("bcm_rptadjust", "G01", "500301", "save"));

		Launcher l = Launcher.open("bcm_adjustmutilocklist", null);
		assertEquals(1, l.view().getModel().getEntryRowCount("entryentity"));
		assertEquals("500301", l.view().getModel().getValue("dataobjid", 0));

		// Selects row 0 and clicks the delete-lock item; the page reports success, drops the row,
		// and the locker then holds no lock for the entity.
		l.rows("entryentity", 0).item("toolbarap", "btn_deletelock");
		assertTrue(l.messages().contains("success: 锁释放成功。"), l.messages().toString());
		assertEquals(0, l.view().getModel().getEntryRowCount("entryentity"));
		assertTrue(locker.getAllLockInfos("bcm_rptadjust").isEmpty());
	}
}
