/*
 * Opens the adjustment difference query for model 1 and passes the filter's query command straight
 * to the plugin. It then checks the debit/credit difference of each entry, follows an entry number
 * link, and checks the parameters the entry page is opened with.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;

class ReportAdjustDiffQueryPluginTest {

	@Test
	void queryShowsDebitCreditDifferenceAndOpensTheEntry() {
		Launcher l = Launcher.open("bcm_adjustdatadiff", Collections.singletonMap("KEY_MODEL_ID", 1L));
		// The view's first plug-in is the query plugin; calling dealMsg on it acts as if the
		// filter page had sent the query.
		ReportAdjustDiffQueryPlugin plugin = (ReportAdjustDiffQueryPlugin) l.view().getService(FormViewPluginProxy.class).getPlugIns().get(0);
		// the entries of FY2026 M_M01 (ADJ-001, ADJ-002); other periods hold other parts' demo entries
		plugin.dealMsg(new CommandParam("bcm_adjustdiff_filter", "bcm_adjustdatadiff", "query",
				new QFBuilder("model", "=", 1L).add("period", "=", 4011L)));

		IDataModel model = l.view().getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		// Row order is not fixed, so the test first finds the row holding ADJ-001; that entry
		// differs by 20 and the other one balances.
		int row = "ADJ-001".equals(model.getValue("adjustnumber", 0)) ? 0 : 1;
		// compareTo ignores scale, so 20 and 20.00 both count as equal.
		assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) model.getValue("diff", row)));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("diff", 1 - row)));

		l.play("link:entryentity:adjustnumber:" + row);
		// the entry page opens its split-screen page after it, so the entry page is the last one of its form id
		FormShowParameter p = l.opened().stream().filter(o -> "bcm_adjustoffset_entry".equals(o.getFormId())).reduce((a, b) -> b).get();
		// The entry page opens in elim mode for org 1002, with maxgroup 2 and the adjustment
		// passed along.
		assertEquals("elim", p.getCustomParam("opentype"));
		assertEquals("1002", p.getCustomParam("selectedNodeId"));
		assertEquals(2, ((Number) p.getCustomParam("maxgroup")).intValue());
		assertTrue(p.getCustomParam("adjust_model") != null);
	}
}
