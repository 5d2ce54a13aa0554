/*
 * Loads two entity members, serializes them into the msg parameter and opens the delete tip dialog
 * with a title. It then clicks OK and checks the title, content and panel visibility the dialog
 * showed, and the value it returned.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class DimensionDelTipPluginTest {

	@Test
	void showsMembersAndReturnsYesOnOk() {
		Map<String, Object> params = new HashMap<>();
		params.put("title", "删除以下成员？");
		List<DynamicObject> members = new ArrayList<>();
		Launcher.tasks();
		for (Long id : Arrays.asList(1003L, 1004L)) {
			// Each member is loaded whole by id from the entity member tree, and the list is then
			// byte-serialized under msg.
			members.add(BusinessDataServiceHelper.loadSingle(id, "bcm_entitymembertree"));
		}
		params.put("msg", ObjectSerialUtil.toByteSerialized(members));

		Launcher l = Launcher.open("bcm_dimensiondeltip", params).click("btn_ok");

		assertTrue(l.shown().contains("text: ftitle = 删除以下成员？"), l.shown().toString());
		// fcontent lists the members in load order, joined by </br>: C01 comes first and C02
		// follows.
		assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("text: fcontent = C01 ") && s.contains("</br>C02 ")), l.shown().toString());
		assertTrue(l.shown().contains("visible: false flexpanelap4"), l.shown().toString());
		// OK must hand Yes back to the opener.
		assertTrue(l.shown().contains("returned: Yes"), l.shown().toString());
	}
}
