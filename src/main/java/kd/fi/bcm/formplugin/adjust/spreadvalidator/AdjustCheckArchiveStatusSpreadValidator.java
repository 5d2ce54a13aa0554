/*
 * Rejects the whole entry when the merge node's status for the entry's scenario, year and period
 * is archived. An entry with no merge node is not checked.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.allinone.model.McStatus;

/**
 * 分录所在合并节点在分录的情景、年、期已归档时不能修改分录
 */
public class AdjustCheckArchiveStatusSpreadValidator extends AbstractSpreadValidator {

	@Override
	protected void beforeValidate() {
	}

	@Override
	protected void dealValidate() {
		AdjustModel am = getAdjust();
		// A merge id of 0 means the entry has no merge node, so there is nothing to check.
		if (am.getMergeId() == 0L) {
			return;
		}
		McStatus status = McStatus.getMcStatus(getCtx().getModelId(), am.getMergeId(), am.getScenarioId(), am.getYearId(), am.getPeriodId());
		if (status.getArchive().isArchive()) {
			addErrorMessage(-1, ResManager.loadKDString("组织已归档，不能修改分录。", "AdjustCheckArchiveStatusSpreadValidator_0", "fi-bcm-formplugin"));
		}
	}

	@Override
	protected String getValidatorKey() {
		// The key is the class's simple name, so this check runs at most once per validation run.
		return getClass().getSimpleName();
	}
}
