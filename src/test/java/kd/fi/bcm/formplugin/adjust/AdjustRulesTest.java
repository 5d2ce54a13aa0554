/*
 * Covers two adjustment rules. A CM005 config setting row overrides the name of one business type
 * while the other types keep their own names, and the process code decides how the entry page
 * opens.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.form.field.ComboItem;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBaseListPlugin;

class AdjustRulesTest {

	@Test
	void businessTypesTakeCm005NamesAndFilterByKind() {
		Launcher.tasks();
		// Inserts a CM005 setting for model 1 that renames OFFSETEICA; the finally block deletes
		// it by id, so later tests see no override.
		DB.execute(BCMConstant.DBROUTE, "insert into t_bcm_configsetting (fid, fmodelid, fnumber, fconfig) values (?, ?, ?, ?)",
				new Object[] { 500901L, 1L, "CM005", "{\"OFFSETEICA\":\"内部往来\"}" });
		try {
			assertEquals("内部往来", AdjustBusinessTypeUtil.getBizType(1L).get("OFFSETEICA"));
			// ADJUSTSELFLEVEL is not in the setting and keeps its own name, 本级调整.
			assertEquals("本级调整", AdjustBusinessTypeUtil.getBizType(1L).get("ADJUSTSELFLEVEL"));
			// With the last argument true the list holds only OFFSET types; with false it holds
			// all 12 types.
			List<String> offsets = AdjustBusinessTypeUtil.getConfigCM005ComboEditList(1L, false, true).stream()
					.map(ComboItem::getValue).collect(Collectors.toList());
			assertTrue(offsets.contains("OFFSETEICA") && offsets.stream().allMatch(v -> v.startsWith("OFFSET")), offsets.toString());
			assertEquals(12, AdjustBusinessTypeUtil.getConfigCM005ComboEditList(1L, false, false).size());
		} finally {
			DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_configsetting where fid = ?", new Object[] { 500901L });
		}
	}

	@Test
	void processDecidesHowTheEntryPageOpens() {
		OpenType t = new OpenType();
		// irpt maps to rpt, CADJ to adjust and EIRpt to elim, with the codes written exactly as
		// given here.
		assertEquals("rpt", t.open("irpt"));
		assertEquals("adjust", t.open("CADJ"));
		assertEquals("elim", t.open("EIRpt"));
	}

	/**
	 * This subclass lets the test call the inherited getOpenTypeByProcess without opening a page.
	 */
	private static class OpenType extends AbstractAdjustBaseListPlugin {
		String open(String process) {
			return getOpenTypeByProcess(process);
		}
	}
}
