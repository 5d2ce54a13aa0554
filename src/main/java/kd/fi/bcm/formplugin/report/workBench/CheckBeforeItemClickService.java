/*
 * Guards work bench buttons that change report data. Before such a button runs, it loads the
 * selected organisation's status for the context's model, scenario, year and period, then throws a
 * KDBizException if the organisation is archived, or, for the CM application type, submitted or in
 * approval. A button that does not modify data, a null button or context, or no selected
 * organisation passes without any lookup.
 */
package kd.fi.bcm.formplugin.report.workBench;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;

/**
 * 工作台（及工作台内打开的报表）按钮点击前的校验：会改动报表数据的按钮，在组织已提交（审批中）或已归档时不可执行，
 * 校验不通过时抛出业务异常，点击的操作不再执行。
 */
public class CheckBeforeItemClickService {

	private final WorkBenchButtonEnum button;
	private final WorkBenchContext context;
	private final ApplicationTypeEnum appType;

	public CheckBeforeItemClickService(WorkBenchButtonEnum button, WorkBenchContext context, ApplicationTypeEnum appType) {
		this.button = button;
		this.context = context;
		this.appType = appType;
	}

	/** 工作台内打开的报表：isWorkBench 为 true 时工作台自身已做过校验 */
	public void doInternalCheck(boolean isWorkBench) {
		if (!isWorkBench) {
			check();
		}
	}

	/** 工作台列表上的按钮 */
	public void doExternalCheck() {
		check();
	}

	private void check() {
		// selectOrg is 0 when no organisation is chosen, because WorkBenchContext stores null ids
		// as 0.
		if (button == null || !button.isModifyData() || context == null || context.getSelectOrg() == 0L) {
			return;
		}
		McStatus status = McStatus.getMcStatus(context.getModelId(), context.getSelectOrg(), context.getScenarioId(),
				context.getFyId(), context.getPeriodId());
		// Archive is checked first, so an organisation that is both archived and submitted gets
		// the archive message.
		if (status.getArchive().isArchive()) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织已归档，不能执行“%s”。", "CheckBeforeItemClickService_0", "fi-bcm-formplugin"), button.getText()));
		}
		// Submission blocks changes only for the CM application type; other types pass this step.
		if (ApplicationTypeEnum.CM == appType && status.getFlow().isSubmitOrApproval()) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织已提交，不能执行“%s”。", "CheckBeforeItemClickService_1", "fi-bcm-formplugin"), button.getText()));
		}
	}
}
