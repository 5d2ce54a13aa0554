/*
 * Checks the user's permission on the members used in the entry sheet, one dimension column at a
 * time. For each header bound to a dimension, it collects the distinct nonzero member ids from the
 * effective rows and resolves the dimension id within the model. It then asks the permission
 * service which of those members have no permission; in write mode it also rejects read-only
 * members. Errors are sheet-level (row -1) and name the dimension, with at most one error per
 * column.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 成员权限：分录用到的成员不能无权限；isWrite 为 true 时也不能只读
 */
public class AdjustCheckDimMemberPermSpreadValidator extends AbstractSpreadValidator {

	/**
	 * When true, read-only members also fail. The flag is part of the validator key, so a read
	 * variant and a write variant can both run in one executor.
	 */
	private final boolean isWrite;

	public AdjustCheckDimMemberPermSpreadValidator(boolean isWrite) {
		this.isWrite = isWrite;
	}

	@Override
	protected void beforeValidate() {
	}

	@Override
	protected void dealValidate() {
		PermissionServiceImpl perm = PermissionServiceImpl.getInstance(getCtx().getModelId());
		for (Cell header : kd.fi.bcm.formplugin.util.AdjustModelUtil.getHeaderCells(getSheet())) {
			if (header == null || header.getDimensions().isEmpty()) {
				continue;
			}
			IDimension dim = header.getDimensions().get(0);
			Long dimId = MemberReader.getDimensionIdByNum(getCtx().getModelId(), dim.getNumber());
			Set<Long> ids = new HashSet<>();
			for (Integer row : getEffectRows()) {
				Cell cell = getSheet().getCell(row, header.getCol());
				// A missing cell counts as 0, and ids of 0 are never collected.
				long id = cell == null ? 0L : LongUtil.toLong(cell.getUserObject("membid"));
				if (id != 0L) {
					ids.add(id);
				}
			}
			// Columns are skipped when the dimension is unknown in the model or when no row
			// selected a member.
			if (dimId == null || ids.isEmpty()) {
				continue;
			}
			// The no-permission check takes priority. The read-only check runs only when that
			// check passes and isWrite is set.
			if (!perm.matchNoPermMembers(dimId, dim.getMemberModel(), ids).isEmpty()) {
				addErrorMessage(-1, String.format(ResManager.loadKDString("维度“%s”有无权限的成员。",
						"AdjustCheckDimMemberPermSpreadValidator_0", "fi-bcm-formplugin"), dim.getName()));
			} else if (isWrite && !perm.matchReadPermMembers(dimId, dim.getMemberModel(), ids).isEmpty()) {
				addErrorMessage(-1, String.format(ResManager.loadKDString("维度“%s”有只读权限的成员。",
						"AdjustCheckDimMemberPermSpreadValidator_1", "fi-bcm-formplugin"), dim.getName()));
			}
		}
	}

	@Override
	protected String getValidatorKey() {
		// For example, the key is the class name followed by "true" for the write variant.
		return getClass().getSimpleName() + isWrite;
	}
}
