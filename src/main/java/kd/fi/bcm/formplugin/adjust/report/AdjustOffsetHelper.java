/*
 * Locks the currency dimension on the entry header and fills the entity row's currency cell. Both
 * apply outside the RAdj process. getLockedF7 decides from the process number alone.
 * dealCellUpdateValue finds the entity and currency columns in indexMap and looks up the entered
 * entity and its currency through MemberReader. It then writes that member into the sheet model
 * and returns the same cell in packed form for the client.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 调整抵销分录录入的规则：分录头上锁定的维度，以及单元格录入后随之变化的单元格
 */
public class AdjustOffsetHelper {

	private AdjustOffsetHelper() {
	}

	/** 分录头上不能修改的维度（小写编码）：过程为 RAdj 之外时币种由组织决定，不能修改 */
	public static List<String> getLockedF7(String process) {
		// The comparison ignores case, so "radj" also leaves every header dimension editable. The
		// RAdj result is a new empty ArrayList; the locked result is an immutable singleton list.
		return "RAdj".equalsIgnoreCase(process) ? new ArrayList<>(0) : Collections.singletonList("currency");
	}

	/**
	 * 单元格录入后随之变化的单元格：过程为 RAdj 之外时，组织变化后同一行的币种取组织的本位币。
	 * 变化写入表格模型，返回前端要更新的单元格（r, c, v）
	 */
	public static List<Map<String, Object>> dealCellUpdateValue(AdjustModel adjust, Cell selectCell, Map<String, Integer> indexMap,
			Sheet sheet, String spreadKey, IClientViewProxy clientViewProxy, Object option) {
		List<Map<String, Object>> cellValues = new ArrayList<>(2);
		Integer entityCol = indexMap.get("Entity");
		Integer currencyCol = indexMap.get("Currency");
		// The method returns an empty list unless four things hold: both the Entity and Currency
		// columns exist, the edited cell sits in the entity column, and the adjustment is not
		// RADJ.
		if (entityCol == null || currencyCol == null || selectCell.getCol() != entityCol || adjust.isRADJ()) {
			return cellValues;
		}
		long orgId = LongUtil.toLong(selectCell.getUserObject("membid"));
		// An entity id of 0 leaves the currency cell as it is.
		if (orgId == 0L) {
			return cellValues;
		}
		IDNumberTreeNode org = MemberReader.findEntityMemberById(adjust.getModelId(), orgId);
		// An entity that cannot be found, or one with no currency, also changes nothing.
		if (org == IDNumberTreeNode.NotFoundTreeNode || org.getCurrency() == null) {
			return cellValues;
		}
		IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(adjust.getModelId(), org.getCurrency());
		if (currency == IDNumberTreeNode.NotFoundTreeNode) {
			return cellValues;
		}
		Cell currencyCell = sheet.getCell(selectCell.getRow(), currencyCol, true);
		currencyCell.setUserObject("membid", currency.getId());
		currencyCell.setUserObject("membnumber", currency.getNumber());
		// Member cells show the member number and name joined by one space. The same form is
		// written when saved rows are loaded into the sheet.
		String show = currency.getNumber() + " " + currency.getName();
		currencyCell.setValue(show);
		cellValues.add(AdjustModelUtil.packedUpdateCellMap(selectCell.getRow(), currencyCol, show));
		return cellValues;
	}
}
