/*
 * Opens the adjustment template list for model 1 and consolidation scheme 14001, then drives it.
 * The tests cover the org tree embedded as a child page, choosing an org, opening a template
 * through its number link, and deleting a selected template with its data after confirmation.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class AdjustTemplateListTest {

	/**
	 * Both tests open the list with the same model and scheme; the embedded org tree receives the
	 * scheme as its cslscheme parameter.
	 */
	private static Launcher open() {
		Map<String, Object> params = new HashMap<>();
		params.put("model", 1L);
		params.put("cslscheme", 14001L);
		return Launcher.open("bcm_adjusttemplatelist", params);
	}

	@Test
	void embedsTheOrgTreeAndOpensATemplateWithDefaultMembers() {
		Launcher l = open();
		FormShowParameter tree = l.opened().get(0);
		assertEquals("bcm_orgtree", tree.getFormId());
		assertEquals(14001L, ((Number) tree.getCustomParam("cslscheme")).longValue());
		// Clicking node 1003 in the org tree stores that id in the root page's cache under
		// orgidcache.
		l.play("tree:treeview_org:1003");
		assertEquals("1003", l.root().getPageCache().get("orgidcache"));

		// The child tree page is closed first, then the number link of row 0 opens the edit page;
		// the template arrives serialised in adjusttmp_model and is turned back into a
		// DynamicObject.
		l.play("close-child", "link:billlistap:number:0");
		FormShowParameter edit = l.opened().stream().filter(p -> "bcm_adjustoffset_common".equals(p.getFormId())).findFirst().get();
		DynamicObject tpl = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("bcm_adjusttemplate", (String) edit.getCustomParam("adjusttmp_model"));
		// The first common-member and spread-member rows carry members 7001 and 2001.
		assertEquals(7001L, tpl.getDynamicObjectCollection("commembentry").get(0).getLong("commembid"));
		assertEquals(2001L, tpl.getDynamicObjectCollection("spreadmembentry").get(0).getLong("spreadmembid"));
	}

	@Test
	void deletesTheSelectedTemplateWithItsDataAfterConfirm() {
		// Row 1 is selected before delete, and the prompt is raised with callback id
		// callbackid_del_confirm.
		Launcher l = open().play("close-child", "rows:billlistap:1", "item:toolbarap:btn_delete");
		assertTrue(l.messages().contains("confirm[callbackid_del_confirm]: 确认是否删除？ (OKCancel)"), l.messages().toString());
		l.confirm("yes");
		// After yes, template 500402 and its data rows are gone while 500401 stays, so only the
		// selected row was deleted.
		assertFalse(QueryServiceHelper.exists("bcm_adjusttemplate", 500402L));
		assertFalse(QueryServiceHelper.exists("bcm_adjusttemplatedata", new QFilter[] { new QFilter("adjusttmpid", "=", 500402L) }));
		assertTrue(QueryServiceHelper.exists("bcm_adjusttemplate", 500401L));
	}
}
