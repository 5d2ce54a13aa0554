/*
 * Resolves the primary key of the list row whose hyperlink was clicked, falling back to the list's
 * focus row.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;

/**
 * 列表超链接点击
 */
public class BillListHyperLinkClickUtil {

	/** 被点击超链接所在行的主键；取不到行时为列表焦点行的主键 */
	public static Object getObjectPkIdFromEvt(HyperLinkClickArgs args) {
		BillList list = (BillList) args.getSource();
		int row = args.getHyperLinkClickEvent().getRowIndex();
		ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
		// A negative or out-of-range row index, such as -1, falls through to getFocusRowPkId.
		if (row >= 0 && row < rows.size()) {
			return rows.get(row).getPrimaryKeyValue();
		}
		return list.getFocusRowPkId();
	}
}
