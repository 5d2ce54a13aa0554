/*
 * Rejects the entry when its scenario id is set but bcm_scenemembertree has no row with that id in
 * the current model. A scenario id of 0 is not checked, and the error is sheet-level (row -1).
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分录的情景须是体系中现有的情景成员
 */
public class AdjustSceneVersionSpreadValidator extends AbstractSpreadValidator {

	@Override
	protected void beforeValidate() {
	}

	@Override
	protected void dealValidate() {
		long scenarioId = getAdjust().getScenarioId();
		if (scenarioId != 0L && !QueryServiceHelper.exists("bcm_scenemembertree",
				new QFilter("id", "=", scenarioId).and("model", "=", getCtx().getModelId()).toArray())) {
			addErrorMessage(-1, ResManager.loadKDString("分录的情景不存在。", "AdjustSceneVersionSpreadValidator_0", "fi-bcm-formplugin"));
		}
	}

	@Override
	protected String getValidatorKey() {
		return getClass().getSimpleName();
	}
}
