/*
 * Builds display names for entry business types from the model's CM005 parameter, then turns them
 * into combo items or maps a process to a type. getBizType is the base that the combo list filters
 * by name prefix; the process lookup scans the enum directly.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;

/**
 * 调整抵销分录的业务类型：体系参数 CM005 可改业务类型的显示名（{"业务类型名": "显示名"}），未改的取默认名
 */
public class AdjustBusinessTypeUtil {

	private static final String CM005 = "CM005";

	/** 业务类型名 -> 显示名，按枚举顺序 */
	public static Map<String, String> getBizType(long modelId) {
		Map<String, String> names = new LinkedHashMap<>();
		String config = ConfigServiceHelper.getStringParam(modelId, CM005);
		// Only text that starts with "{" after trimming is parsed as JSON. Null or other text
		// means no renames, so every type keeps its default text.
		JSONObject renamed = config != null && config.trim().startsWith("{") ? JSON.parseObject(config) : new JSONObject();
		for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
			String name = renamed.getString(type.getName());
			// A rename that is missing or empty falls back to the enum text; e.g. {"X": ""} still
			// shows X's default text.
			names.put(type.getName(), name == null || name.isEmpty() ? type.getText() : name);
		}
		return names;
	}

	/**
	 * 业务类型下拉项；onlyAdjust 只要调整类（ADJUST*），onlyOffset 只要抵销类（OFFSET*），都为 false 时全部
	 */
	public static List<ComboItem> getConfigCM005ComboEditList(long modelId, boolean onlyAdjust, boolean onlyOffset) {
		List<ComboItem> items = new ArrayList<>();
		for (Map.Entry<String, String> type : getBizType(modelId).entrySet()) {
			// With both flags true, a name would need both prefixes, so the list comes back empty.
			if ((onlyAdjust && !type.getKey().startsWith("ADJUST")) || (onlyOffset && !type.getKey().startsWith("OFFSET"))) {
				continue;
			}
			// The item's value is the type name and its caption is the display name.
			items.add(new ComboItem(new LocaleString(type.getValue()), type.getKey()));
		}
		return items;
	}

	/** 分录数据在过程 process 上的业务类型名（按枚举顺序第一个），没有时为 null */
	public static String getBusinessTypeByProcess(String process) {
		for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
			if (type.getProcessNumber().equals(process)) {
				return type.getName();
			}
		}
		return null;
	}
}
