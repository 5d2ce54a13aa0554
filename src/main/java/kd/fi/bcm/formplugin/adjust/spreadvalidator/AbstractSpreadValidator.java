/*
 * Base class for one check in an entry-sheet validation run. AdjustSpreadValidatorExecute calls
 * init, then beforeValidate and dealValidate. The getters read the sheet, model, effect rows and
 * context through that runner, which collects messages with getErrorMessages. The getters need
 * init first, because execute stays null until then.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadContext;
import kd.fi.bcm.formplugin.adjust.report.AbstractRptAdjustDraftBasePlugin;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 分录表格的一个校验：beforeValidate 准备，dealValidate 校验并以 addErrorMessage 记下错误（行号 -1 为整张分录）
 */
public abstract class AbstractSpreadValidator {

	private AdjustSpreadValidatorExecute execute;
	private final List<String> errorMessages = new ArrayList<>();

	void init(AdjustSpreadValidatorExecute execute) {
		this.execute = execute;
	}

	protected abstract void beforeValidate();

	protected abstract void dealValidate();

	/** 同一次校验中校验器的标识，相同标识的校验器只执行一次；为空时不去重 */
	protected abstract String getValidatorKey();

	protected void addErrorMessage(int row, String message) {
		// Row 3 with message "x" is stored as "3: x". Any negative row stores the message alone
		// and stands for the whole entry.
		errorMessages.add(row < 0 ? message : String.format("%s: %s", row, message));
	}

	/**
	 * Returns the live list, not a copy.
	 */
	List<String> getErrorMessages() {
		return errorMessages;
	}

	protected AbstractRptAdjustDraftBasePlugin getPlugin() {
		return execute.getPlugin();
	}

	protected AdjustSpreadContext getCtx() {
		return execute.getCtx();
	}

	protected String getOperationKey() {
		return execute.getOperationKey();
	}

	protected Sheet getSheet() {
		// The sheet and rows are fetched from the plugin on each call, so they follow the plugin's
		// current state.
		return execute.getPlugin().getEffectiveSheetForValidate();
	}

	protected AdjustModel getAdjust() {
		return execute.getPlugin().getAdjustModel();
	}

	/** 有分录数据的行 */
	protected List<Integer> getEffectRows() {
		return execute.getPlugin().getEffectRowsForValidate();
	}
}
