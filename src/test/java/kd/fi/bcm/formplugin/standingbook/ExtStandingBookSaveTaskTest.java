/*
 * Runs ExtStandingBookSaveTask through Launcher.tasks, passing its inputs as query parameters:
 * byte-serialized save infos, byte-serialized ids to delete, and groupType. The task must delete
 * row 500231 and then save only those value rows that hold data, so model 500211 ends with exactly
 * one row.
 */
package kd.fi.bcm.formplugin.standingbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class ExtStandingBookSaveTaskTest {

	@Test
	void deletesThenSavesTheFilledRows() {
		// The three codes are passed as they stand; the test reads the rows back by model id, not
		// by these codes.
		StbSaveComInfo info = new StbSaveComInfo("CM01", "EG01", "EM01");
		// The fixed dimensions apply to every value row added below.
		Map<String, String> fix = new HashMap<>();
		fix.put("Entity", "C02");
		fix.put("Year", "FY2026");
		fix.put("Period", "M_M01");
		info.setFixDim(fix);
		// The column order matches the order of each value array: AMT first, then CONTRACT.
		info.setCols(new String[] { "AMT", "CONTRACT" });
		info.addValue(new Object[] { new BigDecimal("100"), "HT-1" }, new String[0]);
		// An all-empty row, null and "", which must not be saved.
		info.addValue(new Object[] { null, "" }, new String[0]);
		info.setUniquecheck(true);

		// Both collections are serialized to bytes so they can travel in the task's query string.
		Launcher l = Launcher.tasks().play("task:kd.fi.bcm.formplugin.standingbook.ExtStandingBookSaveTask?saveComInfos="
				+ ObjectSerialUtil.toByteSerialized(Collections.singletonList(info)) + "&delIds="
				+ ObjectSerialUtil.toByteSerialized(new HashSet<>(Collections.singleton(500231L))) + "&groupType=1");

		// The task reports "msg":"success" as JSON in its output.
		assertTrue(l.shown().stream().anyMatch(s -> s.contains("\"msg\":\"success\"")), l.shown().toString());
		assertFalse(QueryServiceHelper.exists("bcm_extenddata", 500231L));
		DynamicObjectCollection rows = QueryServiceHelper.query("bcm_extenddata", "fentity,numext1,textext1",
				new QFilter[] { new QFilter("extmodel", "=", 500211L) });
		// Only the filled row was saved; the empty one and the deleted 500231 are absent.
		assertEquals(1, rows.size());
		DynamicObject row = rows.get(0);
		assertEquals("C02", row.getString("fentity"));
		// AMT is stored in numext1 and CONTRACT in textext1.
		assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("numext1")));
		assertEquals("HT-1", row.getString("textext1"));
	}
}
