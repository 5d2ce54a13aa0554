/*
 * Saves and reads extension data rows and answers the existence checks that run before extension
 * fields, members or models change. saveData and queryData both load the extension model by
 * number, pick the common or transaction table from its group type, and ask ExtFieldMappedService
 * which column holds each dimension and extension field. Values are then keyed by column and
 * written or read with parameterised SQL on BCMConstant.DBROUTE. queryDataset wraps queryData as a
 * DataSet, and getQueryMappingFilter goes through ExtDataQueryFactory instead. The remaining
 * methods are independent lookups.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * 拓展数据的存取：通用分组的数据在 t_bcm_extenddata，交易分组的在 t_bcm_extenddata_bus；
 * 维度成员（编码）与拓展字段值放在映射给它们的列（bcm_dimension / bcm_structofextend 的 fieldmapped）
 */
public class ExtDataServiceHelper {

	/** 保存新增行与更新行；没有值的新增行不保存 */
	public static void saveData(EDSaveComInfo info) {
		// The model is looked up by show number first and then by number, so getModelNumber may
		// hold either form.
		Long modelId = MemberReader.findModelIdByShowNum(info.getModelNumber());
		if (modelId == null) {
			modelId = MemberReader.findModelIdByNum(info.getModelNumber());
		}
		DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.grouptype",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", info.getExtModelNumber()) });
		if (extModel == null) {
			throw new IllegalArgumentException("extends model not found: " + info.getExtModelNumber());
		}
		// Only the COMMON group type selects t_bcm_extenddata; any other type, including a null
		// one, writes to t_bcm_extenddata_bus.
		String table = ExtendDimGroupType.COMMON.getIndex().equals(extModel.getString("extendsgroup.grouptype"))
				? "t_bcm_extenddata" : "t_bcm_extenddata_bus";
		// Dimensions and fields without a mapped column are missing from these maps, and rowValues
		// then skips their values without any error.
		ExtFieldMappedService mapped = new ExtFieldMappedService(modelId, info.getExtGroup());
		Map<String, String> fixedCols = mapped.getDimsFieldMapped(info.getFixedDimensions().keySet().toArray(new String[0]));
		Map<String, String> dimCols = mapped.getDimsFieldMapped(info.getDims());
		Map<String, String> extCols = mapped.getColsFieldMapped(info.getCols());
		// Only a StbSaveComInfo with uniquecheck set has its new rows matched against stored ones;
		// every other info always inserts.
		boolean unique = info instanceof StbSaveComInfo && ((StbSaveComInfo) info).isUniquecheck();
		for (Pair<Object[], String[]> row : info.getAddValues()) {
			if (!info.checkValue(row.p1)) {
				continue;
			}
			Map<String, Object> values = rowValues(info, fixedCols, dimCols, extCols, row);
			// A match means every dimension column agrees; extension field values play no part.
			// When a row matches, it is updated in place and no second row is inserted.
			Long existing = unique ? findSameDims(table, modelId, extModel.getLong("id"), values, extCols) : null;
			if (existing != null) {
				// Only the mapped columns are overwritten; fid, fmodelid and the other system
				// columns of the stored row stay as they are.
				update(table, existing, values);
				continue;
			}
			// The system columns are added after the mapped values. Because the map is a
			// LinkedHashMap, keySet and values iterate in the same order, so the column list and
			// the parameter array line up one to one.
			values.put("fid", ID.genLongId());
			values.put("fmodelid", modelId);
			values.put("fextmodelid", extModel.getLong("id"));
			values.put("fparentorg", info.getParentOrg());
			// 体系（显示编码）与拓展模型编码：台账等按它们取数
			values.put("fmodelnumber", info.getModelNumber());
			values.put("fdatamodel", info.getExtModelNumber());
			// Both strings grow from one key walk; keys fentity, numext1 and fid give
			// "fentity,numext1,fid" and "?,?,?".
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (String col : values.keySet()) {
				cols.append(cols.length() == 0 ? "" : ",").append(col);
				marks.append(marks.length() == 0 ? "?" : ",?");
			}
			DB.execute(BCMConstant.DBROUTE, "insert into " + table + " (" + cols + ") values (" + marks + ")", values.values().toArray());
		}
		// Update rows are keyed by stored row id and written without checkValue or the uniqueness
		// match. No system column is set, so model and parent organisation stay unchanged.
		for (Map.Entry<Long, Pair<Object[], String[]>> row : info.getUpdateValues().entrySet()) {
			update(table, row.getKey(), rowValues(info, fixedCols, dimCols, extCols, row.getValue()));
		}
	}

	/** 列 -> 值：固定维度、浮动维度的成员编码与拓展字段值 */
	private static Map<String, Object> rowValues(EDSaveComInfo info, Map<String, String> fixedCols, Map<String, String> dimCols,
			Map<String, String> extCols, Pair<Object[], String[]> row) {
		// The insertion order here fixes the column order used by the insert statement.
		Map<String, Object> values = new LinkedHashMap<>();
		// Fixed dimension members are the same for every row. A floating dimension or field mapped
		// to the same column is put later and overwrites that value.
		info.getFixedDimensions().forEach((dim, member) -> {
			if (fixedCols.containsKey(dim)) {
				values.put(fixedCols.get(dim), member);
			}
		});
		// row.p2 holds member numbers by position, aligned with getDims, and the loop stops at the
		// shorter array. With dims [A, B] and p2 [x], only A's column is set; a null p2 sets no
		// floating dimension.
		for (int i = 0; i < info.getDims().length && row.p2 != null && i < row.p2.length; i++) {
			if (dimCols.containsKey(info.getDims()[i])) {
				values.put(dimCols.get(info.getDims()[i]), row.p2[i]);
			}
		}
		// row.p1 is aligned with getCols in the same way and must be non-null here.
		for (int i = 0; i < info.getCols().length && i < row.p1.length; i++) {
			if (extCols.containsKey(info.getCols()[i])) {
				values.put(extCols.get(info.getCols()[i]), row.p1[i]);
			}
		}
		return values;
	}

	/**
	 * Builds an equality condition for each non-extension column, so the fixed and floating
	 * dimension columns form the match key.
	 */
	private static Long findSameDims(String table, Long modelId, long extModelId, Map<String, Object> values, Map<String, String> extCols) {
		StringBuilder sql = new StringBuilder("select fid from " + table + " where fmodelid = ? and fextmodelid = ?");
		List<Object> params = new ArrayList<>();
		params.add(modelId);
		params.add(extModelId);
		// Under SQL equality a null member never matches, so a row with a null dimension member is
		// always inserted as a new row.
		values.forEach((col, value) -> {
			if (!extCols.containsValue(col)) {
				sql.append(" and ").append(col).append(" = ?");
				params.add(value);
			}
		});
		// Only the first fid returned is used; when several stored rows match, which one is used
		// is left to the database.
		return DB.query(BCMConstant.DBROUTE, sql.toString(), params.toArray(), rs -> rs.next() ? rs.getLong(1) : null);
	}

	/**
	 * An empty map issues no statement, because "set" with no columns would be invalid SQL.
	 */
	private static void update(String table, Long id, Map<String, Object> values) {
		if (values.isEmpty()) {
			return;
		}
		StringBuilder sets = new StringBuilder();
		for (String col : values.keySet()) {
			sets.append(sets.length() == 0 ? "" : ",").append(col).append(" = ?");
		}
		// The id is appended last so that it binds to the trailing "where fid = ?".
		List<Object> params = new ArrayList<>(values.values());
		params.add(id);
		DB.execute(BCMConstant.DBROUTE, "update " + table + " set " + sets + " where fid = ?", params.toArray());
	}

	/**
	 * 按查询信息取拓展数据：固定维度与其他维度按成员过滤，带上级组织与自定义过滤；行按维度编码、拓展字段编码取值。
	 * 汇总时按所取维度与非数值字段汇总数值字段（numext*），不汇总时每行带数据行 id。
	 */
	public static kd.fi.bcm.business.extdata.sql.EDResultSet queryData(kd.fi.bcm.business.extdata.sql.EdQueryComInfo info) {
		// Unlike saveData, the model id comes straight from the query info, with no number lookup.
		Long modelId = info.getModelId();
		DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.grouptype",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", info.getExtModelNumber()) });
		if (extModel == null) {
			throw new IllegalArgumentException("extends model not found: " + info.getExtModelNumber());
		}
		String table = ExtendDimGroupType.COMMON.getIndex().equals(extModel.getString("extendsgroup.grouptype"))
				? "t_bcm_extenddata" : "t_bcm_extenddata_bus";
		ExtFieldMappedService mapped = new ExtFieldMappedService(modelId, info.getExtGroup());
		// Filter and select dimensions are merged so that one mapping query covers both.
		java.util.Set<String> dims = new java.util.HashSet<>(info.getDimFilter().keySet());
		if (info.getDimselects() != null) {
			dims.addAll(java.util.Arrays.asList(info.getDimselects()));
		}
		Map<String, String> dimCols = mapped.getDimsFieldMapped(dims.toArray(new String[0]));
		Map<String, String> extCols = mapped.getColsFieldMapped(info.getExtselects());
		// 编码 -> 列
		Map<String, String> selects = new LinkedHashMap<>();
		// selects maps number to column in select order; this order later drives both the SQL
		// column list and the keys of each result row.
		for (String dim : info.getDimselects() == null ? new String[0] : info.getDimselects()) {
			if (dimCols.containsKey(dim)) {
				selects.put(dim, dimCols.get(dim));
			} else if ("org".equals(dim)) {
				// org：数据存放的组织（同 ExtDataQueryService）
				selects.put(dim, "fentity");
			}
		}
		for (String ext : info.getExtselects() == null ? new String[0] : info.getExtselects()) {
			if (extCols.containsKey(ext)) {
				selects.put(ext, extCols.get(ext));
			}
		}
		List<Object> params = new ArrayList<>();
		// The order of params must follow the placeholders: model, extension model, each filter's
		// members, parent organisation, then whatever the custom filter adds.
		StringBuilder where = new StringBuilder(" where fmodelid = ? and fextmodelid = ?");
		params.add(modelId);
		params.add(extModel.getLong("id"));
		// A filter on a dimension without a mapped column is ignored, so it does not restrict the
		// result.
		for (Map.Entry<String, String[]> filter : info.getDimFilter().entrySet()) {
			String col = dimCols.get(filter.getKey());
			if (col == null) {
				continue;
			}
			List<String> members = new ArrayList<>();
			for (String member : filter.getValue() == null ? new String[0] : filter.getValue()) {
				members.add(member);
				// 动态计算成员自身不存数：按其下级成员取数，各行带所存的成员（如 CC 下的 Rpt）
				kd.fi.bcm.common.cache.IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), filter.getKey(), member);
				if (node.getStorageType() == kd.fi.bcm.common.enums.StorageTypeEnum.DYNAMIC) {
					node.getAllChildren().forEach(child -> members.add(child.getNumber()));
				}
			}
			StringBuilder in = new StringBuilder();
			for (String member : members) {
				in.append(in.length() == 0 ? "?" : ",?");
				params.add(member);
			}
			where.append(" and ").append(members.isEmpty() ? "1 = 0" : col + " in (" + in + ")");
		}
		if (info.getParentOrg() != null) {
			where.append(" and (fparentorg = ? or fparentorg is null)");
			params.add(info.getParentOrg());
		}
		// The custom filter's names become column names: names already starting with f, numext,
		// textext or dateext stay as they are, and others get an f prefix, so audittrail becomes
		// faudittrail.
		if (info.getCustomFilter() != null) {
			where.append(" and ").append(info.getCustomFilter().toSql(name -> name.startsWith("f") || name.startsWith("numext")
					|| name.startsWith("textext") || name.startsWith("dateext") ? name : "f" + name, params));
		}
		List<String> outer = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		for (String col : selects.values()) {
			// When summing, numext columns are aggregated and every other selected column becomes
			// a group key. Selects fentity and numext1 give "select fentity,sum(numext1) as
			// numext1 ... group by fentity".
			boolean number = info.isNeedSum() && col.startsWith("numext");
			outer.add(number ? "sum(" + col + ") as " + col : col);
			if (!number) {
				keys.add(col);
			}
		}
		if (!info.isNeedSum()) {
			outer.add("fid");
		}
		StringBuilder sql = new StringBuilder("select ").append(String.join(",", outer)).append(" from ").append(table).append(where);
		// Summing with no key column leaves out the group by clause, which yields one total row.
		if (info.isNeedSum() && !keys.isEmpty()) {
			sql.append(" group by ").append(String.join(",", keys));
		}
		List<kd.fi.bcm.business.extdata.sql.EDRow> rows = new ArrayList<>();
		try (kd.bos.algo.DataSet ds = DB.queryDataSet("bcm_extdataquery", BCMConstant.DBROUTE, sql.toString(), params.toArray())) {
			for (kd.bos.algo.Row row : ds) {
				Map<String, Object> values = new LinkedHashMap<>();
				// Values are read by column alias but stored under the dimension or field number.
				// The row id is null for summed rows.
				selects.forEach((number, col) -> values.put(number, row.get(col)));
				rows.add(new kd.fi.bcm.business.extdata.sql.EDRow(info.isNeedSum() ? null : row.getLong("fid"), values));
			}
		}
		return new kd.fi.bcm.business.extdata.sql.EDResultSet(rows);
	}

	/**
	 * 同 queryData（不汇总），结果为数据集：列名为各维度、拓展字段的存储列（如 numext1），另带数据行 id
	 */
	public static kd.bos.algo.DataSet queryDataset(kd.fi.bcm.business.extdata.sql.EdQueryComInfo info) {
		// This sets needSum to false on the caller's info object itself, so the caller sees the
		// change after the call.
		info.setNeedSum(false);
		ExtFieldMappedService mapped = new ExtFieldMappedService(info.getModelId(), info.getExtGroup());
		// Dimension columns come first, then extension columns, and the id column is added last;
		// each row below appends its values in the same order.
		Map<String, String> number2Col = new LinkedHashMap<>(mapped.getDimsFieldMapped(info.getDimselects()));
		number2Col.putAll(mapped.getColsFieldMapped(info.getExtselects()));
		List<kd.bos.algo.Field> fields = new ArrayList<>();
		// Every value field is typed AnyType because one dataset mixes member numbers, text,
		// numbers and dates.
		number2Col.values().forEach(col -> fields.add(new kd.bos.algo.Field(col, kd.bos.algo.DataType.AnyType)));
		fields.add(new kd.bos.algo.Field("id", kd.bos.algo.DataType.LongType));
		kd.bos.algo.DataSetBuilder builder = new kd.bos.algo.DataSetBuilder(new kd.bos.algo.RowMeta(fields.toArray(new kd.bos.algo.Field[0])));
		for (kd.fi.bcm.business.extdata.sql.EDRow row : queryData(info).getRows()) {
			List<Object> values = new ArrayList<>(fields.size());
			number2Col.keySet().forEach(number -> values.add(row.getOriginalValue(number)));
			values.add(row.getPkId());
			builder.append(values.toArray());
		}
		return builder.build();
	}

	/**
	 * 查询条件下有拓展数据的来源组织 -> 过程 -> 审计线索：组织过滤中的每个组织取自己的数据及下级带着它保存的数据
	 * （见 ExtDataQueryService 的 multiOrg），用于判断追溯能否再展开。
	 */
	public static Map<String, Map<String, java.util.Set<String>>> getQueryMappingFilter(kd.fi.bcm.business.extdata.sql.EdQueryComInfo info) {
		// A fresh query copies only the filters, parent organisation and custom filter, so the
		// caller's selects and flags stay untouched.
		kd.fi.bcm.business.extdata.sql.EdQueryComInfo query = new kd.fi.bcm.business.extdata.sql.EdQueryComInfo(info.getModelNumber(),
				info.getExtGroup(), info.getExtModelNumber());
		query.setDimFilter(new LinkedHashMap<>(info.getDimFilter()));
		query.setParentOrg(info.getParentOrg());
		query.setCustomFilter(info.getCustomFilter());
		query.setDimselects(new String[] { "Entity", "Process", "AuditTrail" });
		query.setMultiOrg(true);
		// With multiOrg and summing on, each distinct organisation, process and audit trail
		// combination comes back once.
		query.setNeedSum(true);
		Map<String, Map<String, java.util.Set<String>>> result = new LinkedHashMap<>();
		try (kd.bos.algo.DataSet rows = ExtDataQueryFactory.getQueryService(query).queryNewDataSet(query)) {
			for (kd.bos.algo.Row row : rows) {
				// Rows (E1,P1,A1), (E1,P1,A2) and (E2,P1,A1) give {E1:{P1:[A1,A2]}, E2:{P1:[A1]}};
				// the sets drop repeats and keep first-seen order.
				result.computeIfAbsent(row.getString("entity"), k -> new LinkedHashMap<>())
						.computeIfAbsent(row.getString("process"), k -> new java.util.LinkedHashSet<>()).add(row.getString("audittrail"));
			}
		}
		return result;
	}

	/** The value as a number: numbers as they are, text parsed (thousands separators allowed); null if not a number. */
	public static java.math.BigDecimal getBigDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof java.math.BigDecimal) {
			return (java.math.BigDecimal) value;
		}
		// Every comma is removed, so "1,234.50" becomes 1234.50. Other Number types go through
		// toString, so Integer 5 becomes 5.
		String text = value.toString().replace(",", "").trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return new java.math.BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
	/** 前缀加 1..max 的拓展字段列名（如 numext1..numext10） */
	public static List<String> getSQLFieldArray(String prefix, Integer max) {
		// A null, zero or negative max gives an empty list; ("textext", 3) gives textext1,
		// textext2 and textext3.
		List<String> fields = new ArrayList<>(max == null ? 0 : max);
		for (int i = 1; max != null && i <= max; i++) {
			fields.add(prefix + i);
		}
		return fields;
	}

	/** 拓展字段是否被拓展数据模型的字段引用 */
	public static boolean isExistQuoteOfExtModel(List<Long> fieldIds) {
		// A null or empty list returns false before any query runs.
		return fieldIds != null && !fieldIds.isEmpty()
				&& QueryServiceHelper.exists("bcm_extmodelfield", new QFilter("extfield", "in", fieldIds).toArray());
	}

	/** 业务分组（group：id, grouptype）下这些字段成员映射的列在体系的拓展数据中是否有值 */
	public static boolean isExistDataOfExt(String modelShowNumber, List<Long> fieldIds, DynamicObject group) {
		// A group type with no data entity cannot hold data, so the result is false.
		String entity = ExtDimensionHelper.getDataEntityByGroupType(group.getString("grouptype"));
		if (entity == null || fieldIds == null || fieldIds.isEmpty()) {
			return false;
		}
		Long modelId = MemberReader.findModelIdByShowNum(modelShowNumber);
		// The entity metadata is used to skip mapped columns that the data entity does not
		// declare, so no query names an unknown property.
		kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
		// The loop returns at the first field that has data, so later fields are not queried.
		for (DynamicObject field : QueryServiceHelper.query("bcm_structofextend", "fieldmapped", new QFilter("id", "in", fieldIds).toArray())) {
			String col = field.getString("fieldmapped");
			if (col == null || col.isEmpty() || !type.getProperties().containsKey(col)) {
				continue;
			}
			// 有值：不为空，也不是列的缺省值（数值 0、文本空串）
			Object empty = col.startsWith("numext") ? (Object) 0 : "";
			if (QueryServiceHelper.exists(entity, new QFilter[] { new QFilter("model", "=", modelId), new QFilter(col, "is not null", null),
					new QFilter(col, "!=", empty) })) {
				return true;
			}
		}
		return false;
	}

	/** 投资类拓展数据（bcm_extenddata_inv）中是否有这些拓展成员的数据；体系里没有该实体时即无数据 */
	public static boolean isExistDataOfInvestExtMem(String modelShowNumber, String extModelNumber, List<String> memberNumbers) {
		if (!kd.bos.entity.EntityMetadataCache.isDeclared("bcm_extenddata_inv") || memberNumbers == null || memberNumbers.isEmpty()) {
			return false;
		}
		QFilter filter = new QFilter("model", "=", MemberReader.findModelIdByShowNum(modelShowNumber)).and("extmember", "in", memberNumbers);
		// A null or empty extension model number leaves the check open to every extension model of
		// the model.
		if (extModelNumber != null && !extModelNumber.isEmpty()) {
			filter.and("extmodel.number", "=", extModelNumber);
		}
		return QueryServiceHelper.exists("bcm_extenddata_inv", filter.toArray());
	}

	/** 这些编码的拓展数据模型是否已有拓展数据（普通或交易分组的表） */
	public static boolean isExtModelExistData(String modelShowNumber, List<String> extModelNumbers) {
		// The common table is checked first and then the transaction table; the first hit returns
		// true.
		Long modelId = MemberReader.findModelIdByShowNum(modelShowNumber);
		for (String entity : new String[] { "bcm_extenddata", "bcm_extenddata_bus" }) {
			if (QueryServiceHelper.exists(entity, new QFilter[] { new QFilter("model", "=", modelId),
					new QFilter("extmodel.number", "in", extModelNumbers) })) {
				return true;
			}
		}
		return false;
	}

	/** 投资类拓展数据（bcm_extenddata_inv）中是否有这些拓展数据模型的数据；体系里没有该实体时即无数据 */
	public static boolean isExistDataOfInvestExtModel(String modelShowNumber, List<String> extModelNumbers) {
		return kd.bos.entity.EntityMetadataCache.isDeclared("bcm_extenddata_inv")
				&& QueryServiceHelper.exists("bcm_extenddata_inv", new QFilter[] {
						new QFilter("model", "=", MemberReader.findModelIdByShowNum(modelShowNumber)),
						new QFilter("extmodel.number", "in", extModelNumbers) });
	}

	/** 拓展数据模型是否被底稿模板引用 */
	public static boolean isExtModelUsed(long modelId, List<Long> extModelIds) {
		// The filters in the array are combined with and, so a template counts only when it
		// belongs to the model and one of its four references is among the ids.
		return QueryServiceHelper.exists("bcm_papertemplate", new QFilter[] { new QFilter("model", "=", modelId),
				new QFilter("extdimid", "in", extModelIds).or("mergenode", "in", extModelIds).or("seller", "in", extModelIds)
						.or("purchaser", "in", extModelIds) });
	}
	/**
	 * 业务分组（groupDy：grouptype）下映射到 fieldmapped 列且有值的拓展数据行（id、原列与新列），用于改列矫正
	 */
	public static DynamicObject[] queryDataOfMem(String modelNumber, String fieldmapped, DynamicObject groupDy, String newFieldMapped) {
		String entity = ExtDimensionHelper.getDataEntityByGroupType(groupDy.getString("grouptype"));
		if (entity == null) {
			return new DynamicObject[0];
		}
		// The model is resolved by number here, not by show number as in the other checks.
		Long modelId = MemberReader.findModelIdByNum(modelNumber);
		// Each object carries id, the old column and the new column, so a caller can copy values
		// across. Rows whose old column is null or empty are left out.
		return kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, "id," + fieldmapped + "," + newFieldMapped, new QFilter[] {
				new QFilter("model", "=", modelId), new QFilter(fieldmapped, "is not null", null), new QFilter(fieldmapped, "!=", "") });
	}
}
