/*
 * Static helpers for the template screens. They test a key pattern for member F7 controls, give
 * the ORDER BY text for template or report lists, group selected report rows, and look up a
 * dimension member by number and then by name. They also find the first data area with row or
 * column dimensions and decide whether a template is the highest version of its group. Lookups
 * return null, and the version check returns true, when data is missing.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.form.IFormView;

/**
 * 模板界面的控件判断
 */
public class TemplateUtil {

	/**
	 * key 是否为模板控件：维度成员F7，键为成员树实体编码（自定义维度为 bcm_userdefinedmembertree_维度编码）
	 */
	public static boolean isCtrl(IFormView view, String controlKey) {
		// Matches by pattern only; both bcm_entitymembertree and a bcm_userdefinedmembertree_ key
		// with a suffix pass.
		return controlKey != null && controlKey.startsWith("bcm_") && controlKey.contains("membertree");
	}

	/** 排序：模板查询按顺序号、编码；报表列表按组织编码、模板编码 */
	public static String getListEntryOrderBy(boolean isTemplate) {
		return isTemplate ? "sequence asc, number asc" : "entity.number asc, template.number asc";
	}

	/** 所选报表分组（保持顺序）：按组织页签打开时按组织分组，否则按模板分组 */
	public static java.util.LinkedHashMap<Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>> groupTemplate(
			java.util.List<kd.bos.dataentity.entity.DynamicObject> rows, boolean isSelectEntityTab) {
		java.util.LinkedHashMap<Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>> groups = new java.util.LinkedHashMap<>();
		for (kd.bos.dataentity.entity.DynamicObject row : rows) {
			// The LinkedHashMap keeps groups in the order of each key's first row, and rows keep
			// their input order within a group.
			long key = row.getLong(isSelectEntityTab ? "entity.id" : "template.id");
			groups.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(row);
		}
		return groups;
	}

	/**
	 * 按编码找维度成员，找不到再按名称找；onlyLeaf 时只找明细成员。都没有时为 null
	 */
	public static kd.fi.bcm.spread.model.IDimMember getIDimMember(String dimNumber, String memberNumber, String memberName,
			long modelId, String entityNumber, boolean onlyLeaf) {
		// Number is tried first; name is queried only when no member matches the number, and a
		// null number or name is skipped.
		for (String[] match : new String[][] { { "number", memberNumber }, { "name", memberName } }) {
			if (match[1] == null) {
				continue;
			}
			java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(3);
			filters.add(new kd.bos.orm.query.QFilter("model", "=", modelId));
			filters.add(new kd.bos.orm.query.QFilter(match[0], "=", match[1]));
			if (onlyLeaf) {
				filters.add(new kd.bos.orm.query.QFilter("isleaf", "=", Boolean.TRUE));
			}
			kd.bos.dataentity.entity.DynamicObject member = kd.bos.servicehelper.QueryServiceHelper.queryOne(entityNumber,
					"id,number,name", filters.toArray(new kd.bos.orm.query.QFilter[0]));
			if (member != null) {
				kd.fi.bcm.spread.model.DimMember dimMember = new kd.fi.bcm.spread.model.DimMember(member.getString("name"),
						member.getString("number"), null, new kd.fi.bcm.spread.model.Dimension(dimNumber, dimNumber, entityNumber));
				dimMember.setId(member.getLong("id"));
				return dimMember;
			}
		}
		return null;
	}

	/**
	 * 模板的公共数据区域（第一个有行列维度的区域）及其交叉维度（行维度、列维度的编码，新列表）；没有时为 null
	 */
	public static kd.fi.bcm.common.Pair<kd.fi.bcm.business.template.model.AreaRangeEntry, java.util.List<String>> getCommonAreaRangeEntry(
			kd.fi.bcm.business.template.model.TemplateModel model) {
		if (model == null) {
			return null;
		}
		for (kd.fi.bcm.business.template.model.AreaRangeEntry area : model.getAreaRangeEntries()) {
			java.util.List<String> dims = new java.util.ArrayList<>(8);
			area.getRowDimEntries().forEach(e -> dims.add(e.getDimension().getNumber()));
			area.getColDimEntries().forEach(e -> dims.add(e.getDimension().getNumber()));
			// Areas are scanned in order and one with neither row nor column dimensions is
			// skipped, so a returned list has at least one number, with row dimensions before
			// column dimensions.
			if (!dims.isEmpty()) {
				return kd.fi.bcm.common.Pair.onePair(area, dims);
			}
		}
		return null;
	}

	/**
	 * 模板是否为所在分组（同一模板的各版本）的最高版本：只有最高版本能改模板目录。新建（未保存）的模板为 true；
	 * onlyEnable 时只和启用的版本比
	 */
	public static boolean dealTemplateCatalog(kd.fi.bcm.business.template.model.TemplateModel template, boolean onlyEnable) {
		if (template == null || template.getId() == 0L) {
			return true;
		}
		kd.bos.dataentity.entity.DynamicObject self = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_templateentity",
				"group,versionnumber", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", template.getId())});
		// A template with no stored row, or with no group, is treated as the highest version.
		if (self == null || self.getLong("group") == 0L) {
			return true;
		}
		kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("group", "=", self.getLong("group"));
		// Any version in the same group with a larger version number (only enabled ones when
		// onlyEnable) means this one is not the highest. Example: with versions 1.0 and 2.0,
		// checking 1.0 finds 2.0 and returns false.
		filter.and(new kd.bos.orm.query.QFilter("versionnumber", ">", self.getBigDecimal("versionnumber")));
		if (onlyEnable) {
			filter.and(new kd.bos.orm.query.QFilter("status", "=",
					kd.fi.bcm.business.template.model.TemplateModel.TplStatus.ENABLE.getStatuValue()));
		}
		return !kd.bos.servicehelper.QueryServiceHelper.exists("bcm_templateentity", new kd.bos.orm.query.QFilter[]{filter});
	}
}
