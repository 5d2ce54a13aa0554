/*
 * Catalogues the report workbench buttons, each with its button key, a default caption and a flag
 * telling whether pressing it changes report data. Callers look a key up with getEnumByNumber and
 * then read isModifyData, or read the localised caption from getText. getText builds a fresh
 * multi-language bridge on every call.
 */
package kd.fi.bcm.common.enums.report;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 报表工作台的按钮：编码为按钮标识，modifyData 表示按钮会改动报表数据
 */
public enum WorkBenchButtonEnum {

	BTN_BATCH_SAVE("btn_batch_save", "批量保存", true),
	BTN_BATCH_SAVEVERSION("btn_batch_saveversion", "批量保存版本", false),
	BTN_BAT_DATACOLLECT("btn_bat_datacollect", "批量取数", true),
	BTN_BAT_DELETE("btn_bat_delete", "批量删除", true),
	BTN_BAT_MERGESUM("btn_bat_mergesum", "批量合并汇总", true),
	BTN_BAT_CHECKUPCHK("btn_bat_checkupchk", "批量勾稽检查", false),
	BTN_ALLWEAVING("btn_allweaving", "批量编制", true),
	BTN_ALLCOMPLETE("btn_allcomplete", "批量编制完成", true),
	BTN_ALLCOMMIT("btn_allcommit", "批量提交", true),
	BTN_ALLBACK("btn_allback", "批量打回", true),
	BTN_BATCHEXPORT("btn_batchexport", "批量引出", false),
	BTN_BATCHPRINT("btn_batchprint", "批量打印", false),
	BTN_EXPORT_PDF("btn_export_pdf", "引出PDF", false),
	BTN_REFRESH("btn_refresh", "刷新", false),
	BTN_REPORT_CALCULATE("btn_report_calculate", "报表计算", true),
	BTN_RPADATAIMPORT("btn_rpadataimport", "RPA数据导入", true),
	BTN_RPA_LOG("btn_rpa_log", "RPA日志", false),
	BTN_START_RPA("btn_start_rpa", "启动RPA", false),
	BTN_SHOW_CHKREPORT("btn_show_chkreport", "勾稽结果", false),
	BTN_STAGECOMMIT("btn_stagecommit", "阶段提交", true),
	BTN_STAGEBACK("btn_stageback", "阶段打回", true),
	BTN_CONVERT("btn_convert", "折算", true),
	BTN_SAVE("btn_save", "保存", true),
	BTN_ALLCLEAN("btn_allclean", "清空", true),
	BTN_DELETE("btn_delete", "删除", true),
	BTN_CHECKUPCHK("btn_checkupchk", "勾稽检查", true),
	BTN_SHOWSOURCE("btn_showsource", "数据来源", false);

	private final String number;
	private final String text;
	private final boolean modifyData;

	WorkBenchButtonEnum(String number, String text, boolean modifyData) {
		this.number = number;
		this.text = text;
		this.modifyData = modifyData;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * The resource ID is built from the constant's ordinal, so BTN_BAT_DELETE gives
	 * "WorkBenchButtonEnum_3". Inserting or reordering constants shifts the IDs of every later
	 * constant and detaches them from their translations.
	 */
	public MultiLangEnumBridge getBridge() {
		return new MultiLangEnumBridge(text, "WorkBenchButtonEnum_" + ordinal(), "fi-bcm-common");
	}

	public String getText() {
		return getBridge().loadKDString();
	}

	public boolean isModifyData() {
		return modifyData;
	}

	/** 不是工作台按钮时为 null */
	public static WorkBenchButtonEnum getEnumByNumber(String number) {
		// Linear search over all constants. The stored key is the receiver of equals, so a null or
		// unknown key matches nothing and null is returned rather than an exception.
		for (WorkBenchButtonEnum e : values()) {
			if (e.number.equals(number)) {
				return e;
			}
		}
		return null;
	}
}
