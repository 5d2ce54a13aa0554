/*
 * Requires the entry sheet to have at least one effective row, and a nonzero debit or credit on
 * each such row. An empty row set yields a single sheet-level error (row -1) and stops there.
 * Otherwise, each row on which both amounts count as zero gets its own row error.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 分录不能为空：至少一行数据，每行借方或贷方有金额
 */
public class AdjustCheckDataNotNullSpreadValidator extends AbstractSpreadValidator {

	@Override
	protected void beforeValidate() {
	}

	@Override
	protected void dealValidate() {
		if (getEffectRows().isEmpty()) {
			addErrorMessage(-1, ResManager.loadKDString("分录没有数据。", "AdjustCheckDataNotNullSpreadValidator_0", "fi-bcm-formplugin"));
			return;
		}
		Map<String, Integer> index = getPlugin().getIndexMapForValidate();
		for (Integer row : getEffectRows()) {
			// A row passes as soon as either side is nonzero. For example, debit "0.00" with
			// credit "1,000" passes, because credit parses to 1000.
			if (isZero(row, index.get("debit")) && isZero(row, index.get("credit"))) {
				addErrorMessage(row, ResManager.loadKDString("借方和贷方金额不能都为空。", "AdjustCheckDataNotNullSpreadValidator_1", "fi-bcm-formplugin"));
			}
		}
	}

	/**
	 * A missing column, a missing or blank cell, and a value that parses to zero all count as
	 * zero. Commas are stripped after trimming, before parsing.
	 */
	private boolean isZero(int row, Integer col) {
		if (col == null) {
			return true;
		}
		Cell cell = getSheet().getCell(row, col);
		if (cell == null || cell.getValue() == null || cell.getValue().toString().trim().isEmpty()) {
			return true;
		}
		return new BigDecimal(cell.getValue().toString().trim().replace(",", "")).signum() == 0;
	}

	@Override
	protected String getValidatorKey() {
		return getClass().getSimpleName();
	}
}
