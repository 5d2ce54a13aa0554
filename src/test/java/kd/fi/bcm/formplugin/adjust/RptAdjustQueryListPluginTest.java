/*
 * Checks the adjustment query plan list. Opened past the licence check, it lists plans QP01 and
 * QP02 but not QP03 and opens the clicked plan's edit page by plan id. Opened the normal way, it
 * is cancelled.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.launcher.Launcher;

class RptAdjustQueryListPluginTest {

	@Test
	void listsSharedAndOwnPlansAndOpensTheClickedOne() {
		Launcher l = Launcher.openBehindCheck("bcm_rptadjustquery_list", null);
		String shown = l.shown().toString();
		assertTrue(shown.contains("500101 {number=QP01") && shown.contains("500102 {number=QP02"), shown);
		assertTrue(!shown.contains("QP03"), shown);

		l.play("link:billlistap:number:1");
		// The last opened page is the one the number link of row 1 opened, for plan 500102.
		FormShowParameter p = l.opened().get(l.opened().size() - 1);
		assertEquals("bcm_rptadjustquery_edit", p.getFormId());
		assertEquals(500102L, ((Number) p.getCustomParam("pkId")).longValue());
	}

	@Test
	void staysClosedWithoutLicence() {
		Launcher l = Launcher.open("bcm_rptadjustquery_list", null);
		assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("cancel: ")), l.shown().toString());
	}
}
