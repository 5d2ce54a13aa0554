/*
 * Reads and writes bcm_configsetting rows addressed by model id and parameter number, querying the
 * database on every call. A row's config text holds the main switch or string value, and its json
 * text holds sub-parameters. Boolean reads accept Boolean true, "1", or "true" in any case, and a
 * null model id maps to the global model 0. setParam loads or creates a row and saves only its
 * config field, and both lockCM034 and upgradeConfig go through it.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * 参数读取（bcm_configsetting）：体系参数按体系与参数编码取 config（"1"/"true" 为开启），
 * 子参数在 json 中；全局参数为体系 0 的行。
 */
public class ConfigServiceHelper {

	private static final String ENTITY = "bcm_configsetting";

	private static final long GLOBAL_MODEL = 0L;

	private static DynamicObject queryParam(Object modelId, String number) {
		return QueryServiceHelper.queryOne(ENTITY, "id,number,config,json",
				new QFilter[] { new QFilter("model", "=", toLong(modelId)), new QFilter("number", "=", number) });
	}

	private static long toLong(Object modelId) {
		// E.g. "12" and 12L both give 12; a non-numeric model id throws NumberFormatException.
		return modelId == null ? GLOBAL_MODEL : Long.parseLong(modelId.toString());
	}

	private static boolean isTrue(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Anything other than true, "1" or "true" in any case counts as false, including "0",
		// "yes" and null.
		return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	private static JSONObject getJson(Object modelId, String number) {
		DynamicObject param = queryParam(modelId, number);
		String json = param == null ? null : param.getString("json");
		// A missing row, a null json or a blank json all give an empty object, so sub-parameter
		// reads see null instead of failing; invalid json text still throws from the parser.
		return json == null || json.trim().isEmpty() ? new JSONObject() : JSON.parseObject(json);
	}

	public static String getStringParam(Object modelId, String number) {
		DynamicObject param = queryParam(modelId, number);
		// null when no row exists for this model and number.
		return param == null ? null : param.getString("config");
	}

	public static boolean getBoolParam(Object modelId, String number) {
		return isTrue(getStringParam(modelId, number));
	}

	/**
	 * 子参数：json 中 key 的取值
	 */
	public static boolean getBoolParam(Object modelId, String number, String key) {
		return isTrue(getJson(modelId, number).get(key));
	}

	/**
	 * 参数开启且子参数 key 开启
	 */
	public static boolean getBoolChildParam(Object modelId, String number, String key) {
		// The two conditions read the same row separately, one query for config and one for json.
		return getBoolParam(modelId, number) && getBoolParam(modelId, number, key);
	}

	public static Integer getIntegerParam(Object modelId, String number, String key, int defaultValue) {
		Object value = getJson(modelId, number).get(key);
		// A missing or blank sub-parameter gives defaultValue, and " 5 " gives 5; non-numeric text
		// throws NumberFormatException.
		return value == null || value.toString().trim().isEmpty() ? defaultValue : Integer.valueOf(value.toString().trim());
	}

	public static Boolean getGlobalBoolParam(String number) {
		return getBoolParam(GLOBAL_MODEL, number);
	}

	public static String getStringParamNoModel(String number) {
		return getStringParam(GLOBAL_MODEL, number);
	}

	public static boolean isHwApp() {
		return getGlobalBoolParam("isHwApp");
	}

	/**
	 * CM030 显示禁止合并组织时，是否也显示其非末级上级（子参数 nonleaf）
	 */
	public static boolean getNonLeafOfCM030(Object modelId) {
		return getBoolParam(modelId, "CM030", "nonleaf");
	}

	/**
	 * CM044 是否开启，及其情景设置（子参数 scenes）
	 */
	public static Pair<Boolean, List<SceneSettingVo>> getCM044SceneSetting(Object modelId) {
		Object scenes = getJson(modelId, "CM044").get("scenes");
		// The scene list is parsed even when CM044 is off, so callers get both the switch and the
		// saved settings; a missing scenes key gives an empty list.
		List<SceneSettingVo> list = scenes == null ? new ArrayList<>(0)
				: JSON.parseArray(scenes.toString(), SceneSettingVo.class);
		return Pair.onePair(getBoolParam(modelId, "CM044"), list);
	}

	/**
	 * CM056 开启时的上年同期设置（子参数 rows）
	 */
	public static List<SamePeriodLastYearVo> getCM056Config(Object modelId) {
		// Unlike CM044, settings are returned only while CM056 is on; off gives an immutable empty
		// list.
		if (!getBoolParam(modelId, "CM056")) {
			return Collections.emptyList();
		}
		Object rows = getJson(modelId, "CM056").get("rows");
		return rows == null ? new ArrayList<>(0) : JSON.parseArray(rows.toString(), SamePeriodLastYearVo.class);
	}

	/**
	 * 页面缓存中的开关值，"1" 或 "true" 为开启
	 */
	public static boolean resolverConfigParam(String value) {
		return isTrue(value);
	}

	/**
	 * 参数不做缓存，每次读库，故无需清除
	 */
	public static void remove(Object modelId, String number) {
		// 读取不经缓存，保存后即可读到新值
	}

	/**
	 * 报表数据锁定开启时强制开启 CM034
	 */
	public static void lockCM034(Object modelId) {
		setParam(modelId, "CM034", "1");
	}

	/**
	 * 体系补齐预置参数（缺少的参数按关闭新增）
	 */
	public static void upgradeConfig(Object modelId) {
		for (ConfigEnum config : ConfigEnum.values()) {
			// Only missing parameters are added, each with config "0"; existing rows keep their
			// values.
			if (queryParam(modelId, config.getNumber()) == null) {
				setParam(modelId, config.getNumber(), "0");
			}
		}
	}

	private static void setParam(Object modelId, String number, String value) {
		// Loading by model and number, and creating a row only when none exists, keeps one row per
		// pair for parameters written here; a new row gets model and number before config is set.
		DynamicObject param = BusinessDataServiceHelper.loadSingle(ENTITY, "id,model,number,config",
				new QFilter[] { new QFilter("model", "=", toLong(modelId)), new QFilter("number", "=", number) });
		if (param == null) {
			param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			param.set("model", toLong(modelId));
			param.set("number", number);
		}
		param.set("config", value);
		SaveServiceHelper.save(new DynamicObject[] { param });
	}
}
