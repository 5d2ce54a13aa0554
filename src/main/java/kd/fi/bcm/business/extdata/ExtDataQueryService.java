/*
 * Builds and runs one SQL query over a model's extension data. queryNewDataSet finds the extension
 * model and its table and maps the requested dimensions and fields to columns through
 * ExtFieldMappedService. It then assembles a parameterized where clause and, in multi-org mode,
 * unions one subquery per organization. An outer select sums numext columns and groups and sorts
 * by the rest. Every placeholder is added together with its value, so the params order matches the
 * SQL text.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * 拓展数据的查询：按 EdQueryComInfo 从拓展数据表（通用分组 t_bcm_extenddata，交易分组 t_bcm_extenddata_bus）取数。
 * 结果列：固定维度以小写维度编码为名（entity、scenario...），其他维度与拓展字段以映射列为名（faccount、numext1...），
 * org 为取数的组织；汇总时按其余列汇总数值列（numext*）。
 */
public class ExtDataQueryService {

	private static final String ORG = "org";

	/** 存放这次查询的拓展数据的实体：通用分组 bcm_extenddata，其他 bcm_extenddata_bus */
	public static String getExtendEntity(EdQueryComInfo info) {
		// Decided from the group type carried in the query info, with no lookup of the model.
		return ExtendDimGroupType.COMMON.getIndex().equals(info.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
	}

	public DataSet queryNewDataSet(EdQueryComInfo info) {
		Long modelId = info.getModelId();
		DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.grouptype",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", info.getExtModelNumber()) });
		if (extModel == null) {
			// An unknown extension model number stops the query with IllegalArgumentException.
			throw new IllegalArgumentException("extends model not found: " + info.getExtModelNumber());
		}
		String table = ExtendDimGroupType.COMMON.getIndex().equals(extModel.getString("extendsgroup.grouptype"))
				? "t_bcm_extenddata" : "t_bcm_extenddata_bus";
		ExtFieldMappedService mapped = new ExtFieldMappedService(modelId, info.getExtGroup());
		// Filter dimensions are mapped as well, even when they are not selected, so they can be
		// filtered on.
		Set<String> dims = new HashSet<>(info.getDimFilter().keySet());
		if (info.getDimselects() != null) {
			dims.addAll(java.util.Arrays.asList(info.getDimselects()));
		}
		Map<String, String> dimCols = mapped.getDimsFieldMapped(dims.toArray(new String[0]));
		Map<String, String> extCols = mapped.getColsFieldMapped(info.getExtselects());

		// 别名 -> 列
		Map<String, String> selects = new LinkedHashMap<>();
		if (info.getDimselects() != null) {
			for (String dim : info.getDimselects()) {
				if (ORG.equals(dim)) {
					selects.put(ORG, ORG);
				} else if (dimCols.containsKey(dim)) {
					// Fixed dimensions are named by their lowercase number, and others by their
					// column. For example, if entity is fixed and maps to fentity, its alias is
					// entity.
					selects.put(ExtDataUtil.fixDims.contains(dim) ? dim.toLowerCase(Locale.ROOT) : dimCols.get(dim), dimCols.get(dim));
				}
			}
		}
		if (info.getExtselects() != null) {
			for (String ext : info.getExtselects()) {
				if (extCols.containsKey(ext)) {
					selects.put(extCols.get(ext), extCols.get(ext));
				}
			}
		}
		// With nothing selected, the id column keeps the select list non-empty.
		if (selects.isEmpty()) {
			selects.put("id", "fid");
		}

		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder(" where fmodelid = ? and fextmodelid = ?");
		params.add(modelId);
		params.add(extModel.getLong("id"));
		String[] orgs = null;
		// Filter dimensions with no mapped column are dropped. A filter with null or no values
		// adds 1 = 0 and returns no rows.
		for (Map.Entry<String, String[]> filter : info.getDimFilter().entrySet()) {
			String col = dimCols.get(filter.getKey());
			if (col == null) {
				continue;
			}
			// In multi-org mode the entity filter becomes the org list for the union below, not a
			// where condition.
			if (info.isMultiOrg() && "fentity".equals(col)) {
				orgs = filter.getValue();
				continue;
			}
			where.append(" and ").append(in(col, "fentity".equals(col) ? withPositionedOrgs(modelId, filter.getValue()) : filter.getValue(), params));
		}
		if (info.getParentOrg() != null) {
			where.append(" and (fparentorg = ? or fparentorg is null)");
			params.add(info.getParentOrg());
		}
		if (info.getCustomFilter() != null) {
			where.append(" and ").append(info.getCustomFilter().toSql(ExtDataQueryService::column, params));
		}

		StringBuilder sql = new StringBuilder();
		List<Object> allParams = new ArrayList<>();
		if (orgs == null) {
			sql.append(select(selects, "fentity")).append(" from ").append(table).append(where);
			allParams.addAll(params);
		} else {
			// 每个组织分别取数：自己的数据，以及下级带着它（parentorg）保存的数据
			for (String org : orgs) {
				List<Object> ownParams = new ArrayList<>();
				// An org's own rows match the org, or its plain number when it is a positioned
				// number. Rows saved by subordinates carry the org in fparentorg.
				String own = in("fentity", withPositionedOrgs(modelId, new String[] { org }), ownParams);
				sql.append(sql.length() == 0 ? "" : " union all ").append(select(selects, "cast(? as varchar)")).append(" from ")
						.append(table).append(where).append(" and (").append(own).append(" or fparentorg = ?)");
				// Parameter order follows the SQL text: the org literal in the select list (only
				// when org is selected), then the shared where values, then the own-org values,
				// then the fparentorg value.
				if (selects.containsKey(ORG)) {
					allParams.add(org);
				}
				allParams.addAll(params);
				allParams.addAll(ownParams);
				allParams.add(org);
			}
			// An empty org list would leave no SQL at all, so an always-false select keeps the
			// same columns with zero rows.
			if (orgs.length == 0) {
				sql.append(select(selects, "fentity")).append(" from ").append(table).append(" where 1 = 0");
			}
		}

		List<String> keys = new ArrayList<>();
		List<String> outer = new ArrayList<>();
		for (String alias : selects.keySet()) {
			// 别名加引号：year、period 等在数据库中是保留字
			String quoted = '"' + alias + '"';
			// Only numext aliases are summed, and only when needSum is set. For example, {entity,
			// numext1} gives select "entity",sum("numext1") ... group by "entity" order by
			// "entity".
			boolean number = info.isNeedSum() && alias.startsWith("numext");
			outer.add(number ? "sum(" + quoted + ") as " + quoted : quoted);
			if (!alias.startsWith("numext")) {
				keys.add(quoted);
			}
		}
		StringBuilder query = new StringBuilder("select ").append(String.join(",", outer)).append(" from (").append(sql).append(") t");
		// When needSum is set and only numeric columns are selected, no group by is added, so the
		// sums collapse into one row and nothing is ordered.
		if (info.isNeedSum() && !keys.isEmpty()) {
			query.append(" group by ").append(String.join(",", keys));
		}
		if (!keys.isEmpty()) {
			query.append(" order by ").append(String.join(",", keys));
		}
		return DB.queryDataSet("bcm_extdataquery", BCMConstant.DBROUTE, query.toString(), allParams.toArray());
	}

	private static String select(Map<String, String> selects, String org) {
		StringBuilder sb = new StringBuilder("select ");
		boolean first = true;
		for (Map.Entry<String, String> s : selects.entrySet()) {
			// The org alias takes the given expression, either fentity or a bound org literal, in
			// place of a column.
			sb.append(first ? "" : ",").append(ORG.equals(s.getKey()) ? org : s.getValue()).append(" as \"").append(s.getKey()).append('"');
			first = false;
		}
		return sb.toString();
	}

	/**
	 * 组织过滤中的“上级编码_组织编码”（组织在某一上级下的位置）：调整数据按它存放，组织自己的数据按组织编码存放，两者都取
	 */
	private static String[] withPositionedOrgs(Long modelId, String[] members) {
		if (members == null) {
			return null;
		}
		// The linked set keeps the input order and drops duplicates. For example, P1_E1 whose tree
		// node has number E1 and parent-son number P1_E1 yields P1_E1, E1.
		java.util.Set<String> all = new java.util.LinkedHashSet<>(java.util.Arrays.asList(members));
		for (String member : members) {
			if (member != null && member.contains("_")) {
				kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findEntityMemberByNum(modelId, member);
				// Members without an underscore, unknown members, and members whose parent-son
				// number differs are kept only as given.
				if (node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode && member.equals(node.getParent_SonNumber())) {
					all.add(node.getNumber());
				}
			}
		}
		return all.toArray(new String[0]);
	}

	private static String in(String col, String[] members, List<Object> params) {
		// A null or empty list gives an always-false condition instead of an empty in ().
		if (members == null || members.length == 0) {
			return "1 = 0";
		}
		StringBuilder sb = new StringBuilder(col).append(" in (");
		for (int i = 0; i < members.length; i++) {
			sb.append(i == 0 ? "?" : ",?");
			params.add(members[i]);
		}
		return sb.append(')').toString();
	}

	/** 自定义过滤中的字段 -> 列：映射列原样，维度标识（entity、year、year_fix、src_entity、org）对应维度列 */
	private static String column(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith("_fix")) {
			n = n.substring(0, n.length() - 4);
		}
		if ("src_entity".equals(n) || ORG.equals(n)) {
			return "fentity";
		}
		// For example, Year_fix becomes year and then fyear, account becomes faccount, and numext1
		// or textext2 stay as written.
		return n.startsWith("numext") || n.startsWith("textext") || n.startsWith("f") ? n : "f" + n;
	}

	/** 拓展模型中标为唯一性的拓展字段编码，按字段顺序 */
	public static List<String> getExtModelUniqueFields(EdQueryComInfo info) {
		List<String> fields = new ArrayList<>();
		DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
				new QFilter[] { new QFilter("model", "=", info.getModelId()), new QFilter("number", "=", info.getExtModelNumber()) });
		if (extModel == null) {
			return fields;
		}
		for (kd.fi.bcm.business.extdata.model.ExtFieldEntry entry : new kd.fi.bcm.business.extdata.model.ExtendsModel(extModel.getLong("id")).getExtFieldEntry()) {
			// Only entries marked unique are added, in entry order; an unknown model gives an
			// empty list.
			if (entry.getUniqueCheck()) {
				fields.add(entry.getExtField().getNumber());
			}
		}
		return fields;
	}
}
