/*
 * Describes one query of extension data: the models it targets, filters on dimension members and
 * other fields, the dimensions and extension fields to select, and flags for per-organization
 * reading and summing. Model-dependent lookups are resolved on demand. The model id, the dimension
 * group type and the field mappings are queried each time they are asked for, not stored.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 拓展数据的一次查询：体系、拓展维组、拓展模型，维度成员过滤（维度编码 -> 成员编码），
 * 查询的维度与拓展字段，自定义过滤，是否按组织分别取数（multiOrg）及是否汇总
 */
public class EdQueryComInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String modelNumber;
	private final String extGroup;
	private final String extModelNumber;
	private Map<String, String[]> dimFilter = new LinkedHashMap<>();
	private Map<String, Object[]> filter = new LinkedHashMap<>();
	private String[] dimselects;
	private String[] extselects;
	private QFilter customFilter;
	private boolean multiOrg;
	private boolean needSum;
	private Map<String, List<Long>> mulOrgNumMap;
	private String parentOrg;
	private Long mainOrgId;

	public EdQueryComInfo(String modelNumber, String extGroup, String extModelNumber) {
		this.modelNumber = modelNumber;
		this.extGroup = extGroup;
		this.extModelNumber = extModelNumber;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getExtGroup() {
		return extGroup;
	}

	public String getExtModelNumber() {
		return extModelNumber;
	}

	/** 体系 id：按体系显示编码找，找不到再按编码找 */
	public Long getModelId() {
		// Each call asks MemberReader again; if neither lookup finds the model, the result is
		// null.
		Long modelId = MemberReader.findModelIdByShowNum(modelNumber);
		return modelId != null ? modelId : MemberReader.findModelIdByNum(modelNumber);
	}

	/** 拓展维组的类型（ExtendDimGroupType 的 index） */
	public String getGrouptype() {
		// Returns null when no group with this number exists under the model.
		DynamicObject group = QueryServiceHelper.queryOne("bcm_extendsgroup", "grouptype",
				new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("number", "=", extGroup) });
		return group == null ? null : group.getString("grouptype");
	}

	/** 按存储列以外的字段（如底稿拓展数据的 org）过滤 */
	public void addFilter(String field, Object[] values) {
		// A second call for the same field replaces its values.
		filter.put(field, values);
	}

	public Map<String, Object[]> getFilter() {
		return filter;
	}

	public void addDimFilter(String dimension, String[] members) {
		// A second call for the same dimension replaces its members.
		dimFilter.put(dimension, members);
	}

	public Map<String, String[]> getDimFilter() {
		return dimFilter;
	}

	public void setDimFilter(Map<String, String[]> dimFilter) {
		// The given map is stored as is, so later changes the caller makes to it show up in this
		// query.
		this.dimFilter = dimFilter;
	}

	public String[] getDimselects() {
		return dimselects;
	}

	public void setDimselects(String[] dimselects) {
		this.dimselects = dimselects;
	}

	public String[] getExtselects() {
		return extselects;
	}

	public void setExtselects(String[] extselects) {
		this.extselects = extselects;
	}

	public QFilter getCustomFilter() {
		return customFilter;
	}

	public void setCustomFilter(QFilter customFilter) {
		this.customFilter = customFilter;
	}

	public boolean isMultiOrg() {
		return multiOrg;
	}

	/** 为 true 时，Entity 过滤中的每个组织分别取数：组织自己的数据及下级带着上级组织（parentorg）保存的数据 */
	public void setMultiOrg(boolean multiOrg) {
		this.multiOrg = multiOrg;
	}

	public boolean isNeedSum() {
		return needSum;
	}

	/** 为 true 时，按查询的维度与非数值字段汇总数值字段 */
	public void setNeedSum(boolean needSum) {
		this.needSum = needSum;
	}

	/** 组织编码 -> 组织 id（同一编码可在多个上级下） */
	public Map<String, List<Long>> getMulOrgNumMap() {
		return mulOrgNumMap;
	}

	public void setMulOrgNumMap(Map<String, List<Long>> mulOrgNumMap) {
		this.mulOrgNumMap = mulOrgNumMap;
	}

	public String getParentOrg() {
		return parentOrg;
	}

	/** 查询的组织成员（树节点 id；共享组织同编码，由上级组织区分） */
	public void setMainOrgId(Long mainOrgId) {
		this.mainOrgId = mainOrgId;
	}

	/** 只取带着这个上级组织保存（或未记上级组织）的数据 */
	public void setParentOrg(String parentOrg) {
		this.parentOrg = parentOrg;
	}

	/**
	 * 维度编码 -> 拓展数据实体中存放它的字段：维度按其映射字段；org（存储组织）为组织维度的映射字段；
	 * 其余（小写的系统维度标识，如 entity 来源组织、process）为同名字段
	 */
	public Map<String, String> getFieldMappedForDims(String[] dims) {
		Map<String, String> numbers = new LinkedHashMap<>();
		for (String dim : dims) {
			// "org" is looked up under the Entity dimension's mapping; every other dimension is
			// looked up under its own number.
			numbers.put(dim, "org".equals(dim) ? "Entity" : dim);
		}
		// A new mapping service is built on each call, and the model id is looked up again.
		Map<String, String> mapped = new kd.fi.bcm.business.extdata.ExtFieldMappedService(getModelId(), extGroup)
				.getDimsFieldMapped(numbers.values().toArray(new String[0]));
		Map<String, String> result = new LinkedHashMap<>();
		// Dimensions with no mapping keep their own number as the field. For example, dims {"org",
		// "Account"} with only Entity mapped to a field F give org -> F and Account -> Account.
		numbers.forEach((dim, number) -> result.put(dim, mapped.getOrDefault(number, dim)));
		return result;
	}

	/** 拓展字段编码 -> 拓展数据表中存放它的字段 */
	public Map<String, String> getFieldMappedForCols(String[] cols) {
		// No fallback is applied here, so columns come back exactly as the mapping service returns
		// them.
		return new kd.fi.bcm.business.extdata.ExtFieldMappedService(getModelId(), extGroup).getColsFieldMapped(cols);
	}
}
