/*
 * Drives the execute-order dialog opened from the paper template list. The selected template ids,
 * the model and the scenario come in as parameters, one order value is set and confirmed, and each
 * template's stored executeorder is read back.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class RptAdjustPaperTmplOrderPluginTest {

	private static Map<String, Object> params(Long... ids) {
		Map<String, Object> p = new HashMap<>();
		// The ids go in as a JSONArray of the given template ids.
		p.put("ids", new JSONArray(Arrays.asList((Object[]) ids)));
		p.put("KEY_MODEL_ID", 1L);
		p.put("KEY_SCENARIO_ID", 5002L);
		return p;
	}

	private static BigDecimal order(long id) {
		return QueryServiceHelper.queryOne("bcm_papertemplate", "executeorder", new QFilter[] { new QFilter("id", "=", id) })
				.getBigDecimal("executeorder");
	}

	@Test
	void savesTheOrderOfAllSelectedTemplates() {
		Launcher l = Launcher.openChild("bcm_papertemplatelist", "bcm_adjustpapertemporder", null, params(500001L, 500002L));
		// The one value set on the dialog is saved to every selected template, so both ids read
		// back 3.5.
		l.set("executeorder", new BigDecimal("3.5")).click("btnok");
		assertTrue(l.shown().contains("success: 保存成功。"), l.shown().toString());
		assertEquals(0, order(500001L).compareTo(new BigDecimal("3.5")));
		assertEquals(0, order(500002L).compareTo(new BigDecimal("3.5")));
	}

	@Test
	void refusesOrdersOutOfRangeOrWithMoreThanTwoDecimals() {
		// Each value breaks one rule: 0.5 is below 1, 99999 is above 99998, and 1.234 has three
		// decimals. Each value gets the range tip, and the stored order stays as it was read
		// before.
		for (String value : new String[] { "0.5", "99999", "1.234" }) {
			Launcher l = Launcher.openChild("bcm_papertemplatelist", "bcm_adjustpapertemporder", null, params(500001L));
			BigDecimal before = order(500001L);
			l.set("executeorder", new BigDecimal(value)).click("btnok");
			assertTrue(l.messages().stream().anyMatch(s -> s.startsWith("tip: 执行顺序只能输入范围为[1,99998]")), value + l.messages());
			assertEquals(before, order(500001L));
		}
	}
}
