/*
 * When model parameter CM003 is on, the check nets debit minus credit per group number over the
 * rows that hold entry data. Each group whose net is not zero gets one whole-entry message, and
 * the messages follow group key order.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 体系参数 CM003 开启时，分录每组（分组号）的借方合计须等于贷方合计
 */
public class AdjustCheckCM003SpreadValidator extends AbstractSpreadValidator {

	@Override
	protected void beforeValidate() {
	}

	@Override
	protected void dealValidate() {
		if (!ConfigServiceHelper.getBoolParam(getCtx().getModelId(), "CM003")) {
			return;
		}
		Map<String, Integer> index = getPlugin().getIndexMapForValidate();
		Integer groupCol = index.get("groupnum");
		// TreeMap sorts groups as strings, so "10" comes before "2". The empty key gathers rows
		// with an empty group, and all rows when there is no group column.
		Map<String, BigDecimal> balance = new TreeMap<>();
		for (Integer row : getEffectRows()) {
			Object group = groupCol == null ? null : getSheet().getCell(row, groupCol, true).getValue();
			String key = group == null ? "" : group.toString();
			// For example, group "1" with one row of debit 100 and another of credit 60 nets to 40
			// and is reported.
			balance.merge(key, amount(row, index.get("debit")).subtract(amount(row, index.get("credit"))), BigDecimal::add);
		}
		balance.forEach((group, diff) -> {
			if (diff.signum() != 0) {
				addErrorMessage(-1, String.format(ResManager.loadKDString("分组%s借贷不平衡，差额%s。",
						"AdjustCheckCM003SpreadValidator_0", "fi-bcm-formplugin"), group, diff.toPlainString()));
			}
		});
	}

	private BigDecimal amount(int row, Integer col) {
		// A missing column or a blank cell counts as zero. Commas are stripped, so "1,234.50"
		// reads as 1234.50. Text that is still not a number throws NumberFormatException.
		Cell cell = col == null ? null : getSheet().getCell(row, col);
		if (cell == null || cell.getValue() == null || cell.getValue().toString().trim().isEmpty()) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(cell.getValue().toString().replace(",", "").trim());
	}

	@Override
	protected String getValidatorKey() {
		return getClass().getSimpleName();
	}
}
