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
		Long modelId = MemberReader.findModelIdByShowNum(info.getModelNumber());
		if (modelId == null) {
			modelId = MemberReader.findModelIdByNum(info.getModelNumber());
		}
		DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.grouptype",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", info.getExtModelNumber()) });
		if (extModel == null) {
			throw new IllegalArgumentException("extends model not found: " + info.getExtModelNumber());
		}
		String table = ExtendDimGroupType.COMMON.getIndex().equals(extModel.getString("extendsgroup.grouptype"))
				? "t_bcm_extenddata" : "t_bcm_extenddata_bus";
		ExtFieldMappedService mapped = new ExtFieldMappedService(modelId, info.getExtGroup());
		Map<String, String> fixedCols = mapped.getDimsFieldMapped(info.getFixedDimensions().keySet().toArray(new String[0]));
		Map<String, String> dimCols = mapped.getDimsFieldMapped(info.getDims());
		Map<String, String> extCols = mapped.getColsFieldMapped(info.getCols());
		boolean unique = info instanceof StbSaveComInfo && ((StbSaveComInfo) info).isUniquecheck();
		for (Pair<Object[], String[]> row : info.getAddValues()) {
			if (!info.checkValue(row.p1)) {
				continue;
			}
			Map<String, Object> values = rowValues(info, fixedCols, dimCols, extCols, row);
			Long existing = unique ? findSameDims(table, modelId, extModel.getLong("id"), values, extCols) : null;
			if (existing != null) {
				update(table, existing, values);
				continue;
			}
			values.put("fid", ID.genLongId());
			values.put("fmodelid", modelId);
			values.put("fextmodelid", extModel.getLong("id"));
			values.put("fparentorg", info.getParentOrg());
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (String col : values.keySet()) {
				cols.append(cols.length() == 0 ? "" : ",").append(col);
				marks.append(marks.length() == 0 ? "?" : ",?");
			}
			DB.execute(BCMConstant.DBROUTE, "insert into " + table + " (" + cols + ") values (" + marks + ")", values.values().toArray());
		}
		for (Map.Entry<Long, Pair<Object[], String[]>> row : info.getUpdateValues().entrySet()) {
			update(table, row.getKey(), rowValues(info, fixedCols, dimCols, extCols, row.getValue()));
		}
	}

	/** 列 -> 值：固定维度、浮动维度的成员编码与拓展字段值 */
	private static Map<String, Object> rowValues(EDSaveComInfo info, Map<String, String> fixedCols, Map<String, String> dimCols,
			Map<String, String> extCols, Pair<Object[], String[]> row) {
		Map<String, Object> values = new LinkedHashMap<>();
		info.getFixedDimensions().forEach((dim, member) -> {
			if (fixedCols.containsKey(dim)) {
				values.put(fixedCols.get(dim), member);
			}
		});
		for (int i = 0; i < info.getDims().length && row.p2 != null && i < row.p2.length; i++) {
			if (dimCols.containsKey(info.getDims()[i])) {
				values.put(dimCols.get(info.getDims()[i]), row.p2[i]);
			}
		}
		for (int i = 0; i < info.getCols().length && i < row.p1.length; i++) {
			if (extCols.containsKey(info.getCols()[i])) {
				values.put(extCols.get(info.getCols()[i]), row.p1[i]);
			}
		}
		return values;
	}

	private static Long findSameDims(String table, Long modelId, long extModelId, Map<String, Object> values, Map<String, String> extCols) {
		StringBuilder sql = new StringBuilder("select fid from " + table + " where fmodelid = ? and fextmodelid = ?");
		List<Object> params = new ArrayList<>();
		params.add(modelId);
		params.add(extModelId);
		values.forEach((col, value) -> {
			if (!extCols.containsValue(col)) {
				sql.append(" and ").append(col).append(" = ?");
				params.add(value);
			}
		});
		return DB.query(BCMConstant.DBROUTE, sql.toString(), params.toArray(), rs -> rs.next() ? rs.getLong(1) : null);
	}

	private static void update(String table, Long id, Map<String, Object> values) {
		if (values.isEmpty()) {
			return;
		}
		StringBuilder sets = new StringBuilder();
		for (String col : values.keySet()) {
			sets.append(sets.length() == 0 ? "" : ",").append(col).append(" = ?");
		}
		List<Object> params = new ArrayList<>(values.values());
		params.add(id);
		DB.execute(BCMConstant.DBROUTE, "update " + table + " set " + sets + " where fid = ?", params.toArray());
	}

	/** The value as a number: numbers as they are, text parsed (thousands separators allowed); null if not a number. (H-p4) */
	public static java.math.BigDecimal getBigDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof java.math.BigDecimal) {
			return (java.math.BigDecimal) value;
		}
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
}
