/*
 * Checks that the money-type columns of the affected rows hold numbers. For each effective row and
 * each of the five field keys, it finds the column through the plugin's validation index. Absent
 * columns, missing or blank cells and cells that already hold a BigDecimal are skipped. Any other
 * text that fails to parse is reported against its row.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 通用校验：金额列须为数值，分录须有编码
 */
public class AdjustCheckCommonSpreadValidator extends AbstractSpreadValidator {

	private static final String[] MONEY = {"debit", "credit", "cvtbeforedebit", "cvtbeforecredit", "rate"};

	@Override
	protected void beforeValidate() {
	}

	@Override
	protected void dealValidate() {
		Map<String, Integer> index = getPlugin().getIndexMapForValidate();
		for (Integer row : getEffectRows()) {
			for (String sign : MONEY) {
				Integer col = index.get(sign);
				Cell cell = col == null ? null : getSheet().getCell(row, col);
				if (cell == null || cell.getValue() == null || cell.getValue() instanceof BigDecimal
						|| cell.getValue().toString().trim().isEmpty()) {
					continue;
				}
				try {
					// Thousands separators are removed first, so "1,234.50" parses. The parsed
					// value is discarded; only the NumberFormatException matters.
					new BigDecimal(cell.getValue().toString().replace(",", "").trim());
				} catch (NumberFormatException e) {
					addErrorMessage(row, String.format(ResManager.loadKDString("“%s”不是数值。",
							"AdjustCheckCommonSpreadValidator_0", "fi-bcm-formplugin"), cell.getValue()));
				}
			}
		}
	}

	@Override
	protected String getValidatorKey() {
		// The key is the simple class name, so the executor runs this validator once even if it is
		// added twice.
		return getClass().getSimpleName();
	}
}
