/*
 * Dimension and member lookups for a model. Most methods query bcm_dimension or a caller-named
 * member-tree entity, while several read MemberReader's cached map of dimension number to
 * dimension row. Model ids arrive as long or String; string ids are converted with LongUtil.toLong
 * before filtering. Case-insensitive lookups scan the cached map and return the first match, and
 * exact lookups read it directly. updateHide is the only method that writes, loading and saving
 * bcm_dimension rows.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * 维度查询
 */
public class QueryDimensionServiceHelper {

	/**
	 * 体系中与给定编码（忽略大小写）相同的维度编码；没有时原样返回
	 */
	/** 体系是否启用了往来组织维度(InternalCompany) */
	public static boolean checkIcEnt(long modelId) {
		// True when the model has a dimension whose number is the InterCompany number from
		// DimTypesEnum; exists checks without loading rows.
		return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_dimension", new kd.bos.orm.query.QFilter("model", "=", modelId)
				.and("number", "=", kd.fi.bcm.common.enums.DimTypesEnum.INTERCOMPANY.getNumber()).toArray());
	}

	public static String getDimNumberEgnoreCase(String dimNumber, long modelId) {
		// Linear scan over the cached numbers; if two numbers differ only in case, the first met
		// in iteration order is returned.
		for (String number : MemberReader.getDimDyoByModelId(modelId).keySet()) {
			if (number.equalsIgnoreCase(dimNumber)) {
				return number;
			}
		}
		// On a miss the input comes back unchanged, so the result alone does not show whether a
		// dimension matched.
		return dimNumber;
	}

	/**
	 * 体系中编码与给定编码（忽略大小写）相同的维度；没有时为null
	 */
	public static kd.bos.dataentity.entity.DynamicObject getMsgByNumberIgnoreCase(long modelId, String dimNumber) {
		for (java.util.Map.Entry<String, kd.bos.dataentity.entity.DynamicObject> dim : MemberReader.getDimDyoByModelId(modelId).entrySet()) {
			if (dim.getKey().equalsIgnoreCase(dimNumber)) {
				return dim.getValue();
			}
		}
		return null;
	}

	/** 体系中编码为给定编码的维度；没有时为null */
	public static kd.bos.dataentity.entity.DynamicObject getMsgByNumber(long modelId, String dimNumber) {
		// An exact, case-sensitive get on the cached map.
		return MemberReader.getDimDyoByModelId(modelId).get(dimNumber);
	}

	/** 成员信息（id, number, name, longnumber, parent, level, isleaf），不存在为 null */
	public static kd.bos.dataentity.entity.DynamicObject getMemMsgById(String id, String entity) {
		// id must be a decimal string, since Long.valueOf throws NumberFormatException for null or
		// non-numeric text.
		return kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "id,number,name,longnumber,parent,level,isleaf",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", Long.valueOf(id)) });
	}

	/**
	 * 用户在某页面为各维度设的默认成员（dimension 为维度编码，defaultnumber 为成员编码）；cslSchemeId 不为空时只取该组织体系的
	 */
	public static kd.bos.dataentity.entity.DynamicObjectCollection getDefaultValue(long modelId, String formId, Long cslSchemeId, long userId) {
		java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(4);
		filters.add(new kd.bos.orm.query.QFilter("model", "=", modelId));
		filters.add(new kd.bos.orm.query.QFilter("formid", "=", formId));
		filters.add(new kd.bos.orm.query.QFilter("user", "=", userId));
		// A null scheme id leaves the scheme out of the filter, so rows for every scheme of that
		// user and page come back.
		if (cslSchemeId != null) {
			filters.add(new kd.bos.orm.query.QFilter("cslscheme", "=", cslSchemeId));
		}
		return kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimdefaultvalue", "dimension,defaultnumber",
				filters.toArray(new kd.bos.orm.query.QFilter[0]));
	}

	/**
	 * 设了隐藏默认项的维度：维度id -> (是否启用, 默认项成员id)
	 */
	public static java.util.Map<Long, kd.fi.bcm.common.Pair<Boolean, String>> getDimensionHideDefaultItem(long modelId) {
		java.util.Map<Long, kd.fi.bcm.common.Pair<Boolean, String>> map = new java.util.HashMap<>(16);
		for (kd.bos.dataentity.entity.DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension",
				"id,hidedefault,defaultitem", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("model", "=", modelId),
						new kd.bos.orm.query.QFilter("hidedefault", "=", Boolean.TRUE) })) {
			// The query selects only dimensions with hidedefault set, so every value's flag is
			// TRUE; defaultitem is kept as a string.
			map.put(dim.getLong("id"), kd.fi.bcm.common.Pair.onePair(Boolean.TRUE, dim.getString("defaultitem")));
		}
		return map;
	}

	/**
	 * 体系中维度的最大顺序号(dseq)，没有维度时为 0
	 */
	public static int getMaxDseq(String modelId) {
		int max = 0;
		for (kd.bos.dataentity.entity.DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "dseq",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("model", "=", kd.fi.bcm.common.util.LongUtil.toLong(modelId)) })) {
			max = Math.max(max, dim.getInt("dseq"));
		}
		return max;
	}

	/**
	 * 成员树中 parentId 下级成员的最大顺序号(dseq)，没有下级时为 0
	 */
	public static int getMaxDSeq(Long parentId, String entity) {
		int max = 0;
		// There is no model filter; parentId alone selects the children within the given entity.
		for (kd.bos.dataentity.entity.DynamicObject m : kd.bos.servicehelper.QueryServiceHelper.query(entity, "dseq",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("parent", "=", parentId) })) {
			max = Math.max(max, m.getInt("dseq"));
		}
		return max;
	}

	/**
	 * 设置体系中维度(按编码)是否隐藏
	 */
	public static void updateHide(long modelId, String dimNumber, boolean isHide) {
		// Rows are loaded, not queried, so they can be changed and saved back; every dimension
		// matching the number gets the flag.
		kd.bos.dataentity.entity.DynamicObject[] dims = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_dimension", "id,ishide",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("model", "=", modelId),
						new kd.bos.orm.query.QFilter("number", "=", dimNumber) });
		for (kd.bos.dataentity.entity.DynamicObject dim : dims) {
			dim.set("ishide", isHide);
		}
		kd.bos.servicehelper.operation.SaveServiceHelper.save(dims);
	}

	/**
	 * 体系中成员树实体按编码找成员(id, number, name, longnumber)，找不到为 null
	 */
	public static kd.bos.dataentity.entity.DynamicObject getMemberMsgByNumber(long modelId, String number, String entityName) {
		return kd.bos.servicehelper.QueryServiceHelper.queryOne(entityName, "id,number,name,longnumber",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("model", "=", modelId),
						new kd.bos.orm.query.QFilter("number", "=", number) });
	}

	/**
	 * 组织的上级组织(按长编码逐级)，isInclude 时含组织本身；fields 为另取的字段
	 */
	public static kd.bos.dataentity.entity.DynamicObjectCollection getOrgParents(String modelId, String longNumber, boolean isInclude, String fields) {
		// The long number is split on "!". For example, "A!B!C" gives A and B when isInclude is
		// false, and A, B and C when it is true. A single segment with isInclude false gives an
		// empty list.
		String[] path = longNumber.split("!");
		java.util.List<String> numbers = new java.util.ArrayList<>(java.util.Arrays.asList(path).subList(0, isInclude ? path.length : path.length - 1));
		// fields is appended to the select list as given; shared copies (storage type 3) are
		// excluded so they add no extra rows.
		return kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id,number," + fields,
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("model", "=", kd.fi.bcm.common.util.LongUtil.toLong(modelId)),
						new kd.bos.orm.query.QFilter("number", "in", numbers), new kd.bos.orm.query.QFilter("storagetype", "!=", "3") });
	}

	/**
	 * 体系的维度编码 -> 维度id（编码原样与小写各一份，便于按界面元素标识查）
	 */
	public static java.util.Map<String, Long> getNumberAndDimIDMap(long modelId) {
		java.util.Map<String, Long> map = new java.util.HashMap<>(32);
		for (kd.bos.dataentity.entity.DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension",
				"id,number", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("model", "=", modelId) })) {
			// Each dimension is stored under its number and its English-locale lower-case form.
			// For example, "Entity" gives keys "Entity" and "entity", and an all-lower-case number
			// is simply put twice.
			map.put(dim.getString("number"), dim.getLong("id"));
			map.put(dim.getString("number").toLowerCase(java.util.Locale.ENGLISH), dim.getLong("id"));
		}
		return map;
	}

	/**
	 * 体系中的维度(id, number, name, dseq, membermodel)，按 id；没有时为 null
	 */
	public static kd.bos.dataentity.entity.DynamicObject getDimById(long dimensionId, String modelId) {
		// Both id and model must match, so an id from another model gives null.
		return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,dseq,membermodel",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", dimensionId),
						new kd.bos.orm.query.QFilter("model", "=", kd.fi.bcm.common.util.LongUtil.toLong(modelId)) });
	}

	/**
	 * 体系中的维度，按顺序号；没有时为 null
	 */
	public static kd.bos.dataentity.entity.DynamicObject getDimByDseq(int dseq, String modelId) {
		// Looks up by position rather than id, within the same model filter.
		return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,dseq,membermodel",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("dseq", "=", dseq),
						new kd.bos.orm.query.QFilter("model", "=", kd.fi.bcm.common.util.LongUtil.toLong(modelId)) });
	}

	/**
	 * 体系的维度(id, number, name, dseq, membermodel)，按顺序号
	 */
	public static kd.bos.dataentity.entity.DynamicObjectCollection getDimensionBaseInfos(String modelId) {
		// Ordered by dseq; the long overload below converts its id to a string and comes here.
		return kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "id,number,name,dseq,membermodel",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("model", "=", kd.fi.bcm.common.util.LongUtil.toLong(modelId)) }, "dseq");
	}

	public static kd.bos.dataentity.entity.DynamicObjectCollection getDimensionBaseInfos(long modelId) {
		return getDimensionBaseInfos(String.valueOf(modelId));
	}

	/**
	 * 体系中是否有 filterField 等于 value 的成员（如年度树上是否有 CurrentYear），selectField 为取的字段
	 */
	public static boolean checkInfoInModel(String selectField, String filterField, Object value, String entity, String modelId) {
		// True when any row of the entity in the model has filterField equal to value; no row is
		// loaded.
		return kd.bos.servicehelper.QueryServiceHelper.exists(entity, new kd.bos.orm.query.QFilter[] {
				new kd.bos.orm.query.QFilter(filterField, "=", value),
				new kd.bos.orm.query.QFilter("model", "=", kd.fi.bcm.common.util.LongUtil.toLong(modelId)) });
	}

	/** 体系编码 */
	public static String getModelNumber(Long modelId) {
		// Delegates to MemberReader's cached lookup of the model number.
		return kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
	}
}
