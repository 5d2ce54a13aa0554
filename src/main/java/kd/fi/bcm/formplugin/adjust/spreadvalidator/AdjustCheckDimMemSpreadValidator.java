/*
 * Checks the dimension columns of the entry sheet. For each header cell that carries a dimension
 * and is not flagged hidden, it examines every effective row whose cell has no member id
 * ("membid"). Text typed without a member id is reported as not a member of the header's
 * dimension. A blank cell is reported only when the dimension is Entity or Account; blanks in
 * other dimensions pass.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 维度列的成员：数据行上组织、科目必须选成员；其他维度列填了文字的须是成员（空的取维度的默认成员）；隐藏的列取默认成员，不校验
 */
public class AdjustCheckDimMemSpreadValidator extends AbstractSpreadValidator {

	/** 分录行必须选成员的维度 */
	private static final java.util.List<String> REQUIRED_DIMS = java.util.Arrays.asList("Entity", "Account");

	@Override
	protected void beforeValidate() {
	}

	@Override
	protected void dealValidate() {
		for (Cell header : kd.fi.bcm.formplugin.util.AdjustModelUtil.getHeaderCells(getSheet())) {
			// Headers without dimensions are not member columns. Headers whose "hidden" user
			// object is true are skipped entirely.
			if (header == null || header.getDimensions().isEmpty() || header.getUserObject("hidden", false)) {
				continue;
			}
			for (Integer row : getEffectRows()) {
				Cell cell = getSheet().getCell(row, header.getCol());
				// A cell with a member id passes, whatever its displayed text.
				if (cell.getUserObject("membid") != null) {
					continue;
				}
				// Only the first dimension on the header decides whether a blank cell is an error.
				String dimNumber = header.getDimensions().get(0).getNumber();
				boolean hasText = cell.getValue() != null && !cell.getValue().toString().trim().isEmpty();
				if (hasText) {
					addErrorMessage(row, String.format(ResManager.loadKDString("“%s”不是维度“%s”的成员。",
							"AdjustCheckDimMemSpreadValidator_1", "fi-bcm-formplugin"), cell.getValue(), header.getValue()));
				} else if (REQUIRED_DIMS.contains(dimNumber)) {
					addErrorMessage(row, String.format(ResManager.loadKDString("维度“%s”没有选择成员。",
							"AdjustCheckDimMemSpreadValidator_0", "fi-bcm-formplugin"), header.getValue()));
				}
			}
		}
	}

	@Override
	protected String getValidatorKey() {
		return getClass().getSimpleName();
	}
}
