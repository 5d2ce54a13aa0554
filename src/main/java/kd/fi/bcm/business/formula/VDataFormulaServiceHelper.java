/*
 * Static lookups for formula data sources: the dimensions of a budget dataset, the member numbers
 * of one of those dimensions, and the field layout of a data model. getDimMember builds on getDim,
 * and each method runs its queries on every call.
 */
package kd.fi.bcm.business.formula;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.enums.DataSourceTypeEnum;
import kd.fi.bcm.business.vo.EPMDataDetailVo;
import kd.fi.bcm.business.vo.EPMDataVo;
import kd.fi.bcm.business.vo.EbDimVo;

/**
 * 取数公式的外部来源：预算体系数据集的维度与成员、易搬快传的数据模型
 */
public class VDataFormulaServiceHelper {

	public static final String EB_DATASET = "eb_dataset";

	private VDataFormulaServiceHelper() {
	}

	/**
	 * 预算体系（按显示编码）下数据集的维度，按数据集上的顺序；没有该数据集时为空
	 */
	public static List<EbDimVo> getDim(String modelShowNum, String dataSetNum) {
		// Rows come one per dimension entry, ordered by entry sequence. putIfAbsent keeps the
		// first row for a number, so a repeated dimension stays in its first position. Rows with a
		// null or empty number are skipped.
		Map<String, EbDimVo> dims = new LinkedHashMap<>(16);
		for (DynamicObject row : QueryServiceHelper.query(EB_DATASET,
				"dimentry.dimension.number,dimentry.dimension.name,dimentry.dimension.membermodel",
				new QFilter("model.shownumber", "=", modelShowNum).and(new QFilter("number", "=", dataSetNum)).toArray(),
				"dimentry.seq")) {
			String number = row.getString("dimentry.dimension.number");
			if (number != null && !number.isEmpty()) {
				dims.putIfAbsent(number, new EbDimVo(number, row.getString("dimentry.dimension.name"),
						row.getString("dimentry.dimension.membermodel")));
			}
		}
		return new ArrayList<>(dims.values());
	}

	/**
	 * 数据集中该维度可用的成员编码：维度成员模型中属于该体系该维度的成员
	 */
	public static List<String> getDimMember(String modelShowNum, String dataSetNum, String dimNum) {
		List<String> numbers = new ArrayList<>(16);
		for (EbDimVo dim : getDim(modelShowNum, dataSetNum)) {
			// The member entity is the dimension's member model, read from the dataset. A
			// dimension that is not in the dataset yields an empty list, and members come sorted
			// by number.
			if (dim.getNumber().equals(dimNum)) {
				for (DynamicObject member : QueryServiceHelper.query(dim.getMemberModel(), "number",
						new QFilter("model.shownumber", "=", modelShowNum).and(new QFilter("dimension.number", "=", dimNum)).toArray(),
						"number")) {
					numbers.add(member.getString("number"));
				}
			}
		}
		return numbers;
	}

	/**
	 * 易搬快传的数据模型：number 为 "数据模型编码,分类编码"（只有模型编码也可），type 为数据模型类型（DataModel.type）
	 */
	public static EPMDataVo getEPMDataModel(String number, String type) {
		// Only the text before the first comma is used, so "DM01,C1" and "DM01" both look up DM01.
		// The type gets a prefix, for example "Voucher" becomes "DataModel.Voucher".
		String dmNumber = number.split(",")[0];
		DynamicObjectCollection rows = QueryServiceHelper.query(DataSourceTypeEnum.EPM_DATAMANAGE.getFormId(),
				"number,tablename,fieldentry.field,fieldentry.label,fieldentry.datatype",
				new QFilter("number", "=", dmNumber).and(new QFilter("type.number", "=", "DataModel." + type)).toArray(),
				"fieldentry.seq");
		if (rows.isEmpty()) {
			throw new IllegalArgumentException(String.format("data model %s (%s) not found", dmNumber, type));
		}
		// The table name is read from the first row. Rows whose field entry is null add no detail,
		// and a null data type becomes an empty string while other data types are lower-cased.
		EPMDataVo vo = new EPMDataVo(dmNumber, rows.get(0).getString("tablename"));
		for (DynamicObject row : rows) {
			if (row.getString("fieldentry.field") != null) {
				vo.getDetails().add(new EPMDataDetailVo(row.getString("fieldentry.field"), row.getString("fieldentry.label"),
						row.getString("fieldentry.datatype") == null ? "" : row.getString("fieldentry.datatype").toLowerCase()));
			}
		}
		return vo;
	}
}
