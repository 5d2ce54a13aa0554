/*
 * Immutable organization range for an entry query: a custom flag and a list of (member id, range
 * value) pairs. It carries a fastjson creator so the range can be rebuilt from JSON by field name.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.bcm.common.Pair;

/**
 * 查询分录的组织范围：所选成员（或自定义属性值）id 与成员范围，查询时按它重新展开组织
 */
public class QueryOrgRange implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 范围里有自定义属性值 */
	private final boolean custom;
	/** 成员 id 与成员范围（RangeEnum 的值） */
	private final List<Pair<Long, Integer>> rangeItems;

	/** 方案以 JSON 传给方案编辑界面时按此还原 */
	@JSONCreator
	public QueryOrgRange(@JSONField(name = "custom") boolean custom, @JSONField(name = "rangeItems") List<Pair<Long, Integer>> rangeItems) {
		// The list is stored as given, not copied.
		this.custom = custom;
		this.rangeItems = rangeItems;
	}

	public boolean isCustom() {
		return custom;
	}

	public List<Pair<Long, Integer>> getRangeItems() {
		return rangeItems;
	}
}
