/*
 * Holds the model, scenario, fiscal year and period ids fixed at construction, plus a multimap of
 * extra values that stays open for additions. Values under one key accumulate in insertion order.
 * getUserObject(key) returns only the newest value, while the no-argument getter exposes the live
 * multimap, so callers can read or change every value.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.io.Serializable;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.fi.bcm.business.scheme.SchemeContext;

/**
 * 调整分录表格的上下文：体系、情景、年、期，以及一次操作中传给校验和后续处理的附加数据
 */
public class AdjustSpreadContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long modelId;
	private final long scenarioId;
	private final long fyId;
	private final long periodId;
	private final ArrayListMultimap<String, Object> userObject = ArrayListMultimap.create();

	public AdjustSpreadContext(long modelId, long scenarioId, long fyId, long periodId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.fyId = fyId;
		this.periodId = periodId;
	}

	public long getModelId() {
		return modelId;
	}

	public long getScenarioId() {
		return scenarioId;
	}

	public long getFyId() {
		return fyId;
	}

	public long getPeriodId() {
		return periodId;
	}

	/** 体系的维度 */
	public SchemeContext getSctx() {
		// Fetched from SchemeContext on every call; nothing is cached here.
		return SchemeContext.getInstance(modelId);
	}

	public void addUserObject(String key, Object value) {
		userObject.put(key, value);
	}

	public Multimap<String, Object> getUserObject() {
		return userObject;
	}

	/** 附加数据中该键最后放入的值，没有时为 null */
	public Object getUserObject(String key) {
		java.util.List<Object> values = userObject.get(key);
		// Example: putting A then B under one key returns B.
		return values.isEmpty() ? null : values.get(values.size() - 1);
	}
}
