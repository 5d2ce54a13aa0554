/*
 * Runs the spreadsheet validators registered for one operation, sharing one context and one
 * plugin. addValidator hands each validator this executor through init before queueing it. execute
 * then calls beforeValidate and dealValidate on each validator in insertion order, and
 * concatenates their error messages.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadContext;
import kd.fi.bcm.formplugin.adjust.report.AbstractRptAdjustDraftBasePlugin;

/**
 * 一次操作（按钮标识）的分录表格校验：依次执行加入的校验器，收集全部错误
 */
public class AdjustSpreadValidatorExecute {

	private final String operationKey;
	private final AdjustSpreadContext ctx;
	private final AbstractRptAdjustDraftBasePlugin plugin;
	private final List<AbstractSpreadValidator> validators = new ArrayList<>();

	public AdjustSpreadValidatorExecute(String operationKey, AdjustSpreadContext ctx, AbstractRptAdjustDraftBasePlugin plugin) {
		this.operationKey = operationKey;
		this.ctx = ctx;
		this.plugin = plugin;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public AdjustSpreadContext getCtx() {
		return ctx;
	}

	AbstractRptAdjustDraftBasePlugin getPlugin() {
		return plugin;
	}

	public void addValidator(AbstractSpreadValidator validator) {
		// The validator is bound to this executor before it is queued, so its init happens in the
		// order the validators are added.
		validator.init(this);
		validators.add(validator);
	}

	/** 执行校验，返回所有错误（无错误时为空列表） */
	public List<String> execute() {
		List<String> errors = new ArrayList<>();
		Set<String> done = new HashSet<>();
		for (AbstractSpreadValidator validator : validators) {
			String key = validator.getValidatorKey();
			// Validators with the same non-null key run only once: the first one added wins and
			// later duplicates are skipped. A null key never deduplicates.
			if (key != null && !done.add(key)) {
				continue;
			}
			validator.beforeValidate();
			validator.dealValidate();
			// Errors from all validators are kept; a failing validator does not stop the ones
			// after it.
			errors.addAll(validator.getErrorMessages());
		}
		return errors;
	}
}
