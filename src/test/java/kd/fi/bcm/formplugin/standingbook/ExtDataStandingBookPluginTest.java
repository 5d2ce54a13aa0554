/*
 * Checks the standing-book query form: a full query opens the result page with the chosen extended
 * data model, and the toolbar guards refuse edit before a query and a query with no members. The
 * direct l.item calls let a refusal surface as a KDBizException that assertThrows can catch.
 */
package kd.fi.bcm.formplugin.standingbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.Launcher;

class ExtDataStandingBookPluginTest {

	@Test
	void queryOpensTheResultPageWithTheChosenMembers() {
		// Opened with no custom parameters.
		Launcher l = Launcher.open("bcm_standingbook", null);
		l.play("set:extdatamodel=500211", "set:scenario=5002", "set:year=3003", "set:period=4011", "set:currency=6005",
				"set:entity=C01", "set:process=IRpt", "set:audittrail=EntityInput", "item:toolbarap:btn_query");
		// The last page opened is taken as the query's result page.
		FormShowParameter p = l.opened().get(l.opened().size() - 1);
		assertEquals("bcm_standingbook_result", p.getFormId());
		// Read through Number, so the check holds whatever integral type the parameter holds.
		assertEquals(500211L, ((Number) p.getCustomParam("extModelId")).longValue());
		// The save button stays hidden until edit is pressed.
		assertTrue(l.shown().contains("visible: false btn_save"), l.shown().toString());
	}

	@Test
	void refusesQueryWithoutMembersAndEditBeforeQuery() {
		Launcher l = Launcher.open("bcm_standingbook", null);
		// Edit before any query is refused.
		KDBizException e = assertThrows(KDBizException.class, () -> l.item("toolbarap", "btn_edit"));
		assertEquals("请查询后再执行此操作。", e.getMessage());
		// Reset clears the chosen members but keeps the model, so the query fails at the first
		// missing member, the scenario.
		l.set("extdatamodel", 500211L).item("toolbarap", "btn_reset");
		e = assertThrows(KDBizException.class, () -> l.item("toolbarap", "btn_query"));
		assertEquals("请选择情景。", e.getMessage());
	}
}
