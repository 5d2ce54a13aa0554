/*
 * Two lists hold plain messages and errors, each prefixed with its row by format. show() joins one
 * list with CRLF and then empties both, so the catcher can be reused for the next operation.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 收集一次表格操作中的提示（行号 -1 为整张表），操作结束时一起显示：有错误时显示错误，否则显示提示
 */
public class AdjustErrorCatcher {

	private final List<String> messages = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	public void collectMsg(int row, String msg) {
		messages.add(format(row, msg));
	}

	public void collectErrorMsg(int row, String msg) {
		errors.add(format(row, msg));
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public boolean isEmpty() {
		return errors.isEmpty() && messages.isEmpty();
	}

	private String format(int row, String msg) {
		// 表格第 0 行是表头，分录从第 1 行起，提示里的行号与表格行号一致
		return row < 0 ? msg : String.format(ResManager.loadKDString("第%s行：", "AdjustErrorCatcher_0", "fi-bcm-formplugin"), row) + msg;
	}

	/** 显示收集到的提示并清空 */
	public void show(IFormView view) {
		// When errors exist the plain messages are never shown, since both lists are cleared
		// below.
		if (!errors.isEmpty()) {
			view.showErrorNotification(String.join("\r\n", errors));
		} else if (!messages.isEmpty()) {
			view.showTipNotification(String.join("\r\n", messages));
		}
		errors.clear();
		messages.clear();
	}
}
