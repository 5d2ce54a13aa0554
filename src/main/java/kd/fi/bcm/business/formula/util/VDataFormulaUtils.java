/*
 * Builds, adapts and evaluates V_DATA / VS_DATA fetch formulas held as VDataFormulaVo. A formula
 * comes from text (parseFormula with parseColumn and toMembers) or from the fill-in form
 * (parseFormulaFromView). transferMultiRow swaps float conditions for float-area members, and
 * hasPermission checks the model. getDataResult then dispatches on source type to a cube,
 * extended-data or table fetch. Each fetch gives rows as field-to-value maps filtered by member
 * sets and text conditions. The result is a sum of one return field for a single formula, or rows
 * grouped by shown columns. The class holds no state.
 */
package kd.fi.bcm.business.formula.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.VDataFormulaServiceHelper;
import kd.fi.bcm.business.formula.enums.DataSourceTypeEnum;
import kd.fi.bcm.business.formula.enums.EPMDataTypeEnum;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.integration.model.IntegrateProperty;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.vo.EPMDataDetailVo;
import kd.fi.bcm.business.vo.EPMDataVo;
import kd.fi.bcm.business.vo.EbDimVo;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataEBVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataIntegrateVo;
import kd.fi.bcm.business.vo.VDataPropertyVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.business.vo.VDataVoucherVo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 取数公式（V_DATA / VS_DATA，写法见 VDataFormulaVo）：由公式文本或填写界面得出公式，写回文本，按公式取数
 */
public class VDataFormulaUtils {

	/** 体系多维数据取数的度量 */
	public static final String MEASURE = "FMONEY";

	/**
	 * Field keys of the fill-in form's data model, read by parseFormulaFromView and
	 * getReturnField.
	 */
	private static final String SOURCE = "source";
	private static final String BCMMODEL = "bcmmodel";
	private static final String RPTMODEL = "rptmodel";
	private static final String EBMODEL = "ebmodel";
	private static final String EBMODEL_SEL = "ebmodelsel";
	private static final String ISEXT = "isext";
	private static final String EXTMODEL = "extmodel";
	private static final String METADATATYPE = "metadatatype";
	private static final String ISCMETADATA = "iscmetadata";
	private static final String EPMTYPE = "epmtype";
	private static final String EPMMODEL = "epmmodel";
	private static final String RETURNVALUE = "returnvalue";
	private static final String RADIOGROUP_FIELD = "radiogroupfield";
	private static final String IS_SUM = "is_sum";
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Page-cache key prefix. The JSON cached under this prefix plus a row's fieldvalue holds the
	 * members picked for that row.
	 */
	private static final String MULTI_F7 = "MultiF7_";
	private static final String SOURCEENTITY = "SourceEntity";
	/**
	 * Default-condition value stored when the form's radio group holds anything other than 1.
	 */
	private static final String DEFAULT_CON = "Default";
	/**
	 * Resource project used to load localized messages.
	 */
	private static final String RES_PROJECT = "fi-bcm-business";

	private VDataFormulaUtils() {
	}

	// ---------------------------------------------------------------- 公式文本

	/**
	 * 解析公式文本（可带开头的 =）；不是取数公式时抛出异常
	 */
	public static VDataFormulaVo parseFormula(String formula) {
		// Takes the last outermost function of the text. Only the SINGLE or MULTI names of
		// VDataFormulaVo with at least six arguments are accepted.
		FunctionExpr fun = ExcelFormulaPaserHelper.getOuterLastFunction(formula);
		if (fun == null || !(VDataFormulaVo.SINGLE.equalsIgnoreCase(fun.getFuncionName())
				|| VDataFormulaVo.MULTI.equalsIgnoreCase(fun.getFuncionName())) || fun.getParameters().size() < 6) {
			throw new KDBizException(String.format(ResManager.loadKDString("不是取数公式：%s", "VDataFormulaUtils_0", RES_PROJECT), formula));
		}
		// String arguments keep their unquoted value; other arguments use their expression text.
		List<String> params = new ArrayList<>(fun.getParameters().size());
		for (Object p : fun.getParameters()) {
			params.add(p instanceof StringExpr ? ((StringExpr) p).getValue() : String.valueOf(p));
		}
		VDataFormulaVo vo = new VDataFormulaVo();
		vo.setSingleFormula(VDataFormulaVo.SINGLE.equalsIgnoreCase(fun.getFuncionName()));
		// Fixed positions: 0 is the type code, 1 the model show number, 2 the extension number, 3
		// the comma-separated return fields, 4 the default condition, and 5 the aggregate flag
		// (only "1" is true). Each position from 6 on is one condition column.
		vo.setType(VDataTypeEnum.getByCode(params.get(0)));
		vo.setModelNum(params.get(1));
		vo.setExtNum(params.get(2));
		List<String> returns = new ArrayList<>(2);
		// Blank entries are dropped, so "FMONEY, ,X" gives [FMONEY, X].
		for (String r : params.get(3).split(",")) {
			if (!r.trim().isEmpty()) {
				returns.add(r.trim());
			}
		}
		vo.setReturnFields(returns);
		vo.setDefaultCon(params.get(4));
		vo.setAgg("1".equals(params.get(5)));
		for (int i = 6; i < params.size(); i++) {
			vo.getColumnVos().add(parseColumn(vo, params.get(i)));
		}
		return vo;
	}

	/**
	 * Reads one condition written as [!]kind:key=cond, where a leading ! hides the column. For
	 * example, !P:Account.name=Cash gives a hidden property column for dimension Account, property
	 * name and condition Cash.
	 */
	private static VDataRowVo parseColumn(VDataFormulaVo vo, String text) {
		boolean show = !text.startsWith("!");
		String t = show ? text : text.substring(1);
		int colon = t.indexOf(':');
		// The '=' is searched only after the colon, so the key can't hold '=' but the condition
		// can. A missing colon, a colon at position 0, or no '=' is rejected.
		int eq = t.indexOf('=', colon + 1);
		if (colon <= 0 || eq < 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("取数公式的条件无法识别：%s", "VDataFormulaUtils_1", RES_PROJECT), text));
		}
		String kind = t.substring(0, colon);
		String key = t.substring(colon + 1, eq);
		String cond = t.substring(eq + 1);
		int dot = key.indexOf('.');
		VDataRowVo column;
		switch (kind) {
			case "D":
				// Kind D is a dimension column. The source-entity key reads its members from the
				// Entity dimension.
				String dimNum = VDataDimNodeVo.SOURCE_ENTITY.equals(key) ? "Entity" : key;
				// A condition starting with the float mark gives a float column without members.
				// The text after its first character names the mapped dimension.
				if (cond.startsWith(VDataRowVo.FLOAT_MARK)) {
					column = new VDataDimNodeVo(key, dimNum, null);
					column.setFloatMapping(cond.substring(1));
				} else {
					column = new VDataDimNodeVo(key, dimNum, toMembers(vo, dimNum, cond));
				}
				break;
			case "X":
				column = new VDataDimNodeVo(key, cond);
				break;
			case "P":
				// Kind P needs a key of the form dimension.property.
				column = new VDataPropertyVo(key.substring(0, dot), key.substring(dot + 1), cond);
				break;
			case "E":
				// Kind E may omit the property; the column then filters the dimension itself.
				column = dot < 0 ? new VDataEBVo(key, null, cond) : new VDataEBVo(key.substring(0, dot), key.substring(dot + 1), cond);
				break;
			case "I":
				column = new VDataIntegrateVo(key, cond);
				break;
			case "V":
				column = new VDataVoucherVo(key, cond);
				break;
			default:
				throw new KDBizException(String.format(ResManager.loadKDString("取数公式的条件无法识别：%s", "VDataFormulaUtils_1", RES_PROJECT), text));
		}
		column.setShow(show);
		return column;
	}

	/** 成员编码[#范围]，逗号分隔 -> 已选成员；"*" 为不限 */
	private static List<Map<String, String>> toMembers(VDataFormulaVo vo, String dimNum, String cond) {
		// An empty, null or * condition gives no members, which later means no filter on that
		// dimension.
		List<Map<String, String>> members = new ArrayList<>(4);
		if (cond == null || cond.isEmpty() || "*".equals(cond)) {
			return members;
		}
		String modelNum = MemberReader.findModelNumberByShowNum(vo.getModelNum());
		for (String item : cond.split(",")) {
			// Each item is number[#scope], and scope defaults to 10. For example, C01#20,C02 gives
			// C01 with scope 20 and C02 with scope 10.
			String[] parts = item.trim().split("#");
			members.add(member(modelNum, dimNum, parts[0], parts.length > 1 ? parts[1] : "10"));
		}
		return members;
	}

	/**
	 * Builds the member map shared by the form and fetch code. A system-variable number takes the
	 * variable's id and name and stops there. Otherwise the id and name come from the member cache
	 * when the model and member resolve. A member that is not found keeps an empty id and uses its
	 * number as the name, and expand then uses that number without a range.
	 */
	private static Map<String, String> member(String modelNum, String dimNum, String number, String scope) {
		Map<String, String> m = new HashMap<>(8);
		m.put("number", number);
		m.put("scope", scope);
		m.put("pid", "");
		m.put("id", "");
		m.put("name", number);
		for (SystemVarsEnum var : SystemVarsEnum.values()) {
			if (var.getNumber().equals(number)) {
				m.put("id", var.getId());
				m.put("name", var.getName());
				return m;
			}
		}
		IDNumberTreeNode node = modelNum == null ? null : MemberReader.findMemberByNumber(modelNum, dimNum, number);
		if (node != null) {
			m.put("id", String.valueOf(node.getId()));
			m.put("name", node.getName());
		}
		return m;
	}

	// ---------------------------------------------------------------- 填写界面

	/**
	 * 由取数公式填写界面得出公式：来源与模型、返回字段、默认条件、是否汇总，条件行依次为条件列。
	 * dimNumMap（维度 -> 成员编码）给出时，维度条件中的 $Cur 换成该成员
	 */
	@SuppressWarnings("unchecked")
	public static VDataFormulaVo parseFormulaFromView(IFormView view, boolean isSingleFormula, Map<String, String> dimNumMap) {
		IDataModel model = view.getModel();
		// An unselected or unknown source stops here with a message.
		DataSourceTypeEnum source = DataSourceTypeEnum.getByType((String) model.getValue(SOURCE));
		if (source == null) {
			throw new KDBizException(ResManager.loadKDString("请选择数据来源。", "VDataFormulaUtils_2", RES_PROJECT));
		}
		VDataFormulaVo vo = new VDataFormulaVo();
		vo.setSingleFormula(isSingleFormula);
		List<String> returns = new ArrayList<>(2);
		// The return value is read only when the form has that control.
		String returnValue = view.getControl(RETURNVALUE) == null ? null : returnValue(model.getValue(RETURNVALUE));
		if (returnValue != null && !returnValue.isEmpty()) {
			returns.add(returnValue);
		}
		// Merge models use the extension model when isext is set and the measure otherwise. Report
		// and budget models always return the measure. Integration and data-model sources take
		// their type and object from the form and keep the entered return value.
		switch (source) {
			case MERGE_MODEL:
				boolean ext = Boolean.TRUE.equals(model.getValue(ISEXT));
				vo.setType(ext ? VDataTypeEnum.CM_ETX : VDataTypeEnum.CM);
				vo.setModelNum(showNumber(model.getValue(BCMMODEL)));
				if (ext) {
					vo.setExtNum(number(model.getValue(EXTMODEL)));
				} else {
					returns = new ArrayList<>(Collections.singletonList(MEASURE));
				}
				break;
			case RPT_MODEL:
				vo.setType(VDataTypeEnum.RPT);
				vo.setModelNum(showNumber(model.getValue(RPTMODEL)));
				returns = new ArrayList<>(Collections.singletonList(MEASURE));
				break;
			case EB_MODEL:
				vo.setType(VDataTypeEnum.EB);
				vo.setModelNum(showNumber(model.getValue(EBMODEL)));
				vo.setExtNum(number(model.getValue(EBMODEL_SEL)));
				returns = new ArrayList<>(Collections.singletonList(MEASURE));
				break;
			case ISC_METADATA:
				vo.setType(VDataTypeEnum.ISC);
				vo.setModelNum((String) model.getValue(METADATATYPE));
				vo.setExtNum(number(model.getValue(ISCMETADATA)));
				break;
			default:
				vo.setType(VDataTypeEnum.EPM);
				vo.setModelNum((String) model.getValue(EPMTYPE));
				vo.setExtNum((String) model.getValue(EPMMODEL));
				break;
		}
		vo.setReturnFields(returns);
		Object radio = view.getControl(RADIOGROUP_FIELD) == null ? null : model.getValue(RADIOGROUP_FIELD);
		// A radio value of 1, or no radio control, means no default condition; any other value
		// gives Default.
		vo.setDefaultCon(radio == null || "1".equals(radio) ? VDataFormulaVo.NONE : DEFAULT_CON);
		// Aggregation applies only to multi-row formulas whose form has a checked is_sum control.
		vo.setAgg(!isSingleFormula && view.getControl(IS_SUM) != null && Boolean.TRUE.equals(model.getValue(IS_SUM)));
		// The model number is resolved once, for the CURRENT-variable replacement below.
		String modelNum = MemberReader.findModelNumberByShowNum(vo.getModelNum());
		Map<String, String> varMap = dimNumMap == null ? Collections.emptyMap() : dimNumMap;
		for (DynamicObject row : model.getEntryEntity(ENTRYENTITY)) {
			String type = row.getString("type");
			String dim = row.getString("dim");
			String value = row.getString("fieldvalue");
			String cond = row.getString("condition");
			// fieldvalue may be number|property; the part before the first | names the field or
			// dimension.
			String field = value == null ? "" : value.split("\\|")[0];
			DynamicObject mapping = row.getDynamicObject("mapping");
			VDataRowVo column;
			// For a budget model every row becomes a budget column. A dim row filters the
			// dimension itself, and any other type is used as the property.
			if (source == DataSourceTypeEnum.EB_MODEL) {
				column = new VDataEBVo(dim, "dim".equals(type) ? null : type, cond);
			} else if ("dim".equals(type)) {
				boolean se = SOURCEENTITY.equals(field);
				String dimNum = se ? "Entity" : field;
				// Members picked in the multi-select are cached as JSON per fieldvalue. Float rows
				// ignore them and keep an empty member list.
				String cache = view.getPageCache().get(MULTI_F7 + value);
				List<Map<String, String>> members = new ArrayList<>(4);
				if (!row.getBoolean("isfloat") && cache != null && !cache.isEmpty()) {
					for (Map<String, String> m : (List<Map<String, String>>) SerializationUtils.fromJsonString(cache, List.class)) {
						Map<String, String> copy = new HashMap<>(m);
						// A CURRENT-variable member is replaced by the member dimNumMap gives for
						// this field, keeping the picked scope. Without an entry, the variable is
						// kept as picked.
						if (SystemVarsEnum.CURRENT.getNumber().equals(copy.get("number")) && varMap.containsKey(field)) {
							copy = member(modelNum, dimNum, varMap.get(field), copy.get("scope"));
						}
						members.add(copy);
					}
				}
				column = new VDataDimNodeVo(se ? VDataDimNodeVo.SOURCE_ENTITY : field, dimNum, members);
			} else if ("name".equals(type) || "number".equals(type)) {
				column = new VDataPropertyVo(dim, type, cond);
			} else if ("property".equals(type)) {
				// Property rows need fieldvalue as dimension|property; the second part is the
				// property number.
				column = new VDataPropertyVo(dim, value.split("\\|")[1], cond);
			} else if ("integrate".equals(type)) {
				column = new VDataIntegrateVo(field, cond);
			} else if ("voucher".equals(type)) {
				column = new VDataVoucherVo(field, cond);
			} else {
				// Any other type uses the two-argument dimension-node form, as kind X does in
				// parseColumn.
				column = new VDataDimNodeVo(field, cond);
			}
			// The float mapping is set after the column is built, so it applies to every column
			// type.
			if (row.getBoolean("isfloat") && mapping != null) {
				column.setFloatMapping(mapping.getString("number"));
			}
			// Only multi-row formulas take isappear; a single formula keeps each column's default
			// show flag.
			if (!isSingleFormula) {
				column.setShow(row.getBoolean("isappear"));
			}
			vo.getColumnVos().add(column);
		}
		return vo;
	}

	/** 度量下拉的值；还原公式时可能放入的是返回字段列表，取其第一个 */
	private static String returnValue(Object value) {
		if (value instanceof List) {
			return ((List<?>) value).isEmpty() ? null : String.valueOf(((List<?>) value).get(0));
		}
		return value == null ? null : value.toString();
	}

	/**
	 * A value that is not a DynamicObject, including null, gives null; the same holds for number
	 * below.
	 */
	private static String showNumber(Object model) {
		return model instanceof DynamicObject ? ((DynamicObject) model).getString("shownumber") : null;
	}

	private static String number(Object obj) {
		return obj instanceof DynamicObject ? ((DynamicObject) obj).getString("number") : null;
	}

	/**
	 * 浮动列按报表浮动区的成员展开：FLOAT_INFO（维度编码或简码 -> 成员编码数组）中有映射维度的浮动列换成这些成员
	 */
	public static VDataFormulaVo transferMultiRow(VDataFormulaVo formulaVo, Map<String, JSONArray> dimMap) {
		// Without float info, the formula comes back unchanged. Otherwise its columns are changed
		// in place and the same object is returned.
		if (dimMap == null || dimMap.isEmpty()) {
			return formulaVo;
		}
		String modelNum = MemberReader.findModelNumberByShowNum(formulaVo.getModelNum());
		// This map lets dimMap keys be either a dimension's short number or its full number.
		Map<String, String> shortMap = modelNum == null ? Collections.emptyMap() : MemberReader.getDimensionShortNumber2NumberMap(modelNum);
		for (VDataRowVo column : formulaVo.getColumnVos()) {
			if (!column.isFloat()) {
				continue;
			}
			JSONArray members = null;
			// Every entry is checked, so if several keys resolve to the same mapping, the last one
			// wins.
			for (Map.Entry<String, JSONArray> e : dimMap.entrySet()) {
				String dim = shortMap.getOrDefault(e.getKey(), e.getKey());
				if (e.getKey().equals(column.getFloatMapping()) || dim.equals(column.getFloatMapping())) {
					members = e.getValue();
				}
			}
			// A float column without an entry stays float, and getDataResult then refuses to
			// fetch.
			if (members == null) {
				continue;
			}
			List<String> numbers = new ArrayList<>(members.size());
			for (Object m : members) {
				// Entries may be plain numbers or objects with a number field.
				numbers.add(m instanceof JSONObject ? ((JSONObject) m).getString("number") : String.valueOf(m));
			}
			// Dimension columns that are not extension fields get member maps with scope 10. Other
			// float columns get the numbers joined by commas as their text condition.
			if (column instanceof VDataDimNodeVo && !((VDataDimNodeVo) column).isExt()) {
				List<Map<String, String>> list = new ArrayList<>(numbers.size());
				numbers.forEach(n -> list.add(member(modelNum, column.getDimNum(), n, "10")));
				((VDataDimNodeVo) column).setMembers(list);
			} else {
				column.setCondition(String.join(",", numbers));
			}
		}
		return formulaVo;
	}

	/**
	 * 取数权限：体系（合并、报表、预算）须存在，且当前用户是该体系的管理员；没有时抛出异常
	 */
	public static void hasPermission(VDataFormulaVo formulaVo) {
		VDataTypeEnum type = formulaVo.getType();
		// Integration and data-model sources skip the check.
		if (type == VDataTypeEnum.ISC || type == VDataTypeEnum.EPM) {
			return;
		}
		Long modelId = MemberReader.findModelIdByShowNum(formulaVo.getModelNum());
		// An unresolved model shows up here as null or 0.
		if (modelId == null || modelId == 0L) {
			throw new KDBizException(String.format(ResManager.loadKDString("体系%s不存在。", "VDataFormulaUtils_3", RES_PROJECT), formulaVo.getModelNum()));
		}
		if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
			throw new KDBizException(String.format(ResManager.loadKDString("没有体系%s的取数权限。", "VDataFormulaUtils_4", RES_PROJECT), formulaVo.getModelNum()));
		}
	}

	/**
	 * 预览的返回列：界面上选的度量；体系多维数据为 FMONEY
	 */
	public static String getReturnField(IFormView view, boolean isSingleFormula) {
		String value = view.getControl(RETURNVALUE) == null ? null : returnValue(view.getModel().getValue(RETURNVALUE));
		String source = (String) view.getModel().getValue(SOURCE);
		// || binds more loosely than &&, so a merge model counts as a measure source only without
		// isext, while report and budget models always count.
		boolean measure = DataSourceTypeEnum.RPT_MODEL.getType().equals(source) || DataSourceTypeEnum.EB_MODEL.getType().equals(source)
				|| DataSourceTypeEnum.MERGE_MODEL.getType().equals(source) && !Boolean.TRUE.equals(view.getModel().getValue(ISEXT));
		// Measure sources, and any source without a chosen value, return FMONEY.
		return measure || value == null || value.isEmpty() ? MEASURE : value;
	}

	/**
	 * 集成对象的属性（数据类型为小写）；实体对象的引用属性（数据类型 ref）带上所引用对象的属性作为下级
	 */
	public static List<IntegrateProperty> getMetadataProperty(String metadataType, String metadataNumber) {
		List<IntegrateProperty> props = new ArrayList<>(16);
		if (metadataType == null || metadataNumber == null) {
			return props;
		}
		// Gives one row per property entry of the schema, in seq order. Rows without a property
		// name are skipped.
		for (DynamicObject row : QueryServiceHelper.query("isc_metadata_schema",
				"prop_entryentity.prop_name,prop_entryentity.prop_label,prop_entryentity.data_type,prop_entryentity.data_schema",
				new QFilter("number", "=", metadataNumber).and(new QFilter("type", "=", metadataType)).toArray(), "prop_entryentity.seq")) {
			String name = row.getString("prop_entryentity.prop_name");
			if (name == null) {
				continue;
			}
			IntegrateProperty prop = new IntegrateProperty(name, row.getString("prop_entryentity.prop_label"),
					lower(row.getString("prop_entryentity.data_type")));
			String schema = row.getString("prop_entryentity.data_schema");
			// Only ENTITY-type metadata expands ref properties. The referenced schema's properties
			// become children named parent.child, one level deep.
			if ("ENTITY".equals(metadataType) && "ref".equals(prop.getDataType()) && schema != null && !schema.isEmpty()) {
				for (DynamicObject child : QueryServiceHelper.query("isc_metadata_schema",
						"prop_entryentity.prop_name,prop_entryentity.prop_label,prop_entryentity.data_type",
						new QFilter("number", "=", schema).toArray(), "prop_entryentity.seq")) {
					if (child.getString("prop_entryentity.prop_name") != null) {
						prop.getChildPropertyList().add(new IntegrateProperty(name + "." + child.getString("prop_entryentity.prop_name"),
								child.getString("prop_entryentity.prop_label"), lower(child.getString("prop_entryentity.data_type"))));
					}
				}
			}
			props.add(prop);
		}
		return props;
	}

	private static String lower(String s) {
		// Lower-cases with the default locale; null becomes empty.
		return s == null ? "" : s.toLowerCase();
	}

	// ---------------------------------------------------------------- 取数

	/**
	 * 按公式取数：单元格取数为返回字段的合计（BigDecimal），多行取数为各行（显示列 -> 值）。
	 * 取不到数或公式有误时在界面上提示原因，返回 null
	 */
	public static Object getDataResultWithTip(String formula, IFormView view) {
		// Any failure, in parsing or fetching, is shown as a tip. Both result kinds are non-null,
		// so null here means failure.
		try {
			return getDataResult(parseFormula(formula));
		} catch (Exception e) {
			view.showTipNotification(e.getMessage());
			return null;
		}
	}

	/** 按公式取数（见 getDataResultWithTip） */
	public static Object getDataResult(VDataFormulaVo vo) {
		// A column still marked float stops the fetch before any query runs.
		for (VDataRowVo column : vo.getColumnVos()) {
			if (column.isFloat()) {
				throw new KDBizException(String.format(ResManager.loadKDString("浮动条件%s没有浮动成员，无法取数。", "VDataFormulaUtils_5", RES_PROJECT),
						column.getNumber()));
			}
		}
		List<Map<String, Object>> rows;
		switch (vo.getType()) {
			// Consolidation and report models resolve the cube from their show number. The budget
			// model number is used as the cube name unchanged.
			case CM:
			case RPT:
				rows = fetchCube(vo, MemberReader.findModelNumberByShowNum(vo.getModelNum()));
				break;
			case EB:
				rows = fetchCube(vo, vo.getModelNum());
				break;
			case CM_ETX:
				rows = fetchExt(vo);
				break;
			case ISC:
				// Integration objects read only top-level properties; the dotted child names of
				// ref properties are left out.
				rows = fetchTable(vo, tableOfMetadata(vo), getMetadataProperty(vo.getModelNum(), vo.getExtNum()).stream()
						.map(IntegrateProperty::getPropNumber).filter(p -> !p.contains(".")).toArray(String[]::new));
				break;
			default:
				// Any other type is read as a data model. The model number gives the data type,
				// and the extension number names the model whose table and detail fields are read.
				EPMDataVo dm = VDataFormulaServiceHelper.getEPMDataModel(vo.getExtNum(), EPMDataTypeEnum.getByValue(vo.getModelNum()).getType());
				rows = fetchTable(vo, dm.getTable(), dm.getDetails().stream().map(EPMDataDetailVo::getField).toArray(String[]::new));
				break;
		}
		// A single formula returns one BigDecimal sum; a multi-row formula returns a list of row
		// maps.
		return vo.isSingleFormula() ? sum(rows, vo.getReturnFields()) : toShowRows(vo, rows);
	}

	private static BigDecimal sum(List<Map<String, Object>> rows, List<String> returns) {
		BigDecimal total = BigDecimal.ZERO;
		// Only the first return field is summed, or FMONEY when there is none. No rows give zero.
		String field = returns.isEmpty() ? MEASURE : returns.get(0);
		for (Map<String, Object> row : rows) {
			total = total.add(decimal(row.get(field)));
		}
		return total;
	}

	/**
	 * Numbers go through their string form, so a double 0.1 gives exactly 0.1. Null, blank and
	 * non-numeric text give zero.
	 */
	private static BigDecimal decimal(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		try {
			return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/** 多行取数：显示列与返回字段，汇总时按显示列合计返回字段 */
	private static List<Map<String, Object>> toShowRows(VDataFormulaVo vo, List<Map<String, Object>> rows) {
		// Shown columns that are not themselves return fields form the grouping key, under the
		// names rowKey gives.
		List<String> showKeys = new ArrayList<>(8);
		for (VDataRowVo column : vo.getColumnVos()) {
			if (column.isShow() && !vo.getReturnFields().contains(column.getNumber())) {
				showKeys.add(rowKey(column));
			}
		}
		Map<List<Object>, Map<String, Object>> result = new LinkedHashMap<>(16);
		int index = 0;
		for (Map<String, Object> row : rows) {
			List<Object> key = new ArrayList<>(showKeys.size() + 1);
			showKeys.forEach(k -> key.add(row.get(k)));
			// Without aggregation the running row index joins the key, so each row stays separate.
			// With it, rows with equal shown values merge: rows (A, 5) and (A, 3) give one row A
			// with 8.
			if (!vo.isAgg()) {
				key.add(index++);
			}
			// The first row of a group supplies its shown values.
			Map<String, Object> out = result.computeIfAbsent(key, k -> {
				Map<String, Object> m = new LinkedHashMap<>(8);
				showKeys.forEach(s -> m.put(s, row.get(s)));
				return m;
			});
			for (String r : vo.getReturnFields()) {
				// Return fields are added up, with a missing or non-numeric value counting as
				// zero. Each return field is written even when the source row lacks it.
				out.put(r, decimal(out.get(r)).add(decimal(row.get(r))));
			}
		}
		// Groups keep the order in which they first appear.
		return new ArrayList<>(result.values());
	}

	/** 取数结果中一列的键：维度列为维度编码，维度下级列为 维度.属性，其余为字段编码 */
	private static String rowKey(VDataRowVo column) {
		// The keys must match those fetchCube writes: dimension.property for property columns and
		// the dimension number for member columns.
		if (column instanceof VDataPropertyVo) {
			return column.getDimNum() + '.' + ((VDataPropertyVo) column).getProperty();
		}
		if (column instanceof VDataEBVo && ((VDataEBVo) column).getProperty() != null) {
			return column.getDimNum() + '.' + ((VDataEBVo) column).getProperty();
		}
		return column instanceof VDataDimNodeVo && !((VDataDimNodeVo) column).isExt() ? column.getDimNum() : column.getNumber();
	}

	/** 体系（或预算体系）立方体取数：维度列按成员及范围过滤，维度下级列按成员的名称、编码、自定义属性过滤 */
	private static List<Map<String, Object>> fetchCube(VDataFormulaVo vo, String cube) {
		// A null cube means the model did not resolve.
		if (cube == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("体系%s不存在。", "VDataFormulaUtils_3", RES_PROJECT), vo.getModelNum()));
		}
		Long modelId = MemberReader.findModelIdByNum(cube);
		// filters maps each dimension to its allowed member numbers and narrows by intersection
		// when several columns hit one dimension. memberInfo maps dimension to member number to
		// name, number and requested property values, and is used to fill property columns after
		// the query.
		Map<String, Set<String>> filters = new LinkedHashMap<>(16);
		Map<String, Map<String, Map<String, Object>>> memberInfo = new HashMap<>(8);
		for (VDataRowVo column : vo.getColumnVos()) {
			String dim = column.getDimNum();
			if (column instanceof VDataDimNodeVo) {
				// Extension fields and the source-entity column don't filter the cube.
				if (((VDataDimNodeVo) column).isExt() || VDataDimNodeVo.SOURCE_ENTITY.equals(column.getNumber())) {
					continue;
				}
				List<Map<String, String>> members = ((VDataDimNodeVo) column).getMembers();
				// A column without members adds no filter, but its dimension is still selected
				// through memberInfo.
				if (!members.isEmpty()) {
					Set<String> numbers = new LinkedHashSet<>(8);
					for (Map<String, String> m : members) {
						numbers.addAll(expand(dim, m, modelId));
					}
					restrict(filters, dim, numbers);
				}
				// Loading member info here also puts the dimension into the query's dims below.
				memberInfo.computeIfAbsent(dim, d -> members(vo, cube, d, modelId, null));
			} else if (column instanceof VDataEBVo && ((VDataEBVo) column).getProperty() == null) {
				// A budget dimension column with a condition uses the comma-separated numbers
				// directly as its filter; an empty or * condition adds none.
				if (!column.getCondition().isEmpty() && !"*".equals(column.getCondition())) {
					restrict(filters, dim, new LinkedHashSet<>(Arrays.asList(column.getCondition().split(","))));
				}
			} else if (column instanceof VDataPropertyVo || column instanceof VDataEBVo) {
				// A property column of either kind loads members with that property.
				String prop = column instanceof VDataPropertyVo ? ((VDataPropertyVo) column).getProperty() : ((VDataEBVo) column).getProperty();
				Map<String, Map<String, Object>> infos = members(vo, cube, dim, modelId, prop);
				// Several property columns on one dimension merge their info per member, so each
				// member carries all the requested properties.
				memberInfo.merge(dim, infos, (a, b) -> {
					b.forEach((n, i) -> a.computeIfAbsent(n, k -> new HashMap<>(4)).putAll(i));
					return a;
				});
				// The property condition keeps the members whose property value passes matches. If
				// none pass, the dimension's set is empty and the whole fetch returns no rows.
				if (!column.getCondition().isEmpty() && !"*".equals(column.getCondition())) {
					Set<String> numbers = new LinkedHashSet<>(8);
					infos.forEach((n, i) -> {
						if (matches(i.get(prop), column.getCondition())) {
							numbers.add(n);
						}
					});
					restrict(filters, dim, numbers);
				}
			}
		}
		// An empty allowed set on any dimension, for example two columns with disjoint members,
		// means nothing can match, so no query is run.
		for (Set<String> numbers : filters.values()) {
			if (numbers.isEmpty()) {
				return new ArrayList<>();
			}
		}
		SelectCommandInfo info = new SelectCommandInfo();
		List<String> dims = new ArrayList<>(memberInfo.keySet());
		// Budget columns add their dimension even when no member info was loaded for it.
		for (VDataRowVo column : vo.getColumnVos()) {
			if (column instanceof VDataEBVo && !dims.contains(column.getDimNum())) {
				dims.add(column.getDimNum());
			}
		}
		info.addDims(dims.toArray(new String[0]));
		// Only FMONEY is fetched. Formulas built from the form for cube sources carry it as their
		// return field.
		info.addMeasures(MEASURE);
		filters.forEach((d, numbers) -> info.addFilter(d, numbers.toArray(new String[0])));
		// Rows are keyed by dimension number and measure and are extended in place below.
		List<Map<String, Object>> rows = new OlapCommand(cube).executeReader(info);
		// 维度下级列：按行上的成员补上名称、编码、属性值
		for (Map<String, Object> row : rows) {
			for (VDataRowVo column : vo.getColumnVos()) {
				String prop = column instanceof VDataPropertyVo ? ((VDataPropertyVo) column).getProperty()
						: column instanceof VDataEBVo ? ((VDataEBVo) column).getProperty() : null;
				if (prop != null) {
					// The row's member of this dimension looks up the member info. An unknown
					// member gives null for the property.
					Map<String, Object> i = memberInfo.getOrDefault(column.getDimNum(), Collections.emptyMap())
							.get(String.valueOf(row.get(column.getDimNum())));
					row.put(column.getDimNum() + '.' + prop, i == null ? null : i.get(prop));
				}
			}
		}
		return rows;
	}

	/**
	 * The first set is stored as given, and later sets intersect it in place, so a dimension's
	 * filter only narrows. For example, C01,C02 then C02,C03 leaves C02.
	 */
	private static void restrict(Map<String, Set<String>> filters, String dim, Set<String> numbers) {
		Set<String> old = filters.get(dim);
		if (old == null) {
			filters.put(dim, numbers);
		} else {
			old.retainAll(numbers);
		}
	}

	/** 成员按范围展开为成员编码；系统变量未换成成员时不能取数 */
	private static Set<String> expand(String dim, Map<String, String> member, Long modelId) {
		// A dimension variable still in the member stops the fetch with a message.
		if (SystemVarsEnum.isDimVars(member.get("id"))) {
			throw new KDBizException(String.format(ResManager.loadKDString("维度%s的成员为变量%s，请先指定成员。", "VDataFormulaUtils_6", RES_PROJECT),
					dim, member.get("number")));
		}
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dim);
		String id = member.get("id");
		// Without a member entity or an id, such as a number not found in the cache, the number
		// itself is the only member.
		if (entity == null || id == null || id.isEmpty()) {
			return Collections.singleton(member.get("number"));
		}
		// A blank scope means 10; a non-numeric scope throws NumberFormatException.
		int scope = member.get("scope") == null || member.get("scope").isEmpty() ? 10 : Integer.parseInt(member.get("scope"));
		// Expands the member by its scope through the member-detail query, within this model.
		return QueryMemberDetailsHelper.queryMemberNumbersByRange(entity, Long.parseLong(id), member.get("number"), scope,
				String.valueOf(modelId), DetailTypeEnum.OTHERS);
	}

	/**
	 * 维度成员：编码 -> {name, number[, 属性]}；prop 为自定义属性编码时取成员上该属性的值（值的编码）
	 */
	private static Map<String, Map<String, Object>> members(VDataFormulaVo vo, String cube, String dim, Long modelId, String prop) {
		// For a budget model, the members first come from the budget service with their number
		// only.
		Map<String, Map<String, Object>> infos = new LinkedHashMap<>(16);
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dim);
		if (vo.getType() == VDataTypeEnum.EB) {
			for (String n : VDataFormulaServiceHelper.getDimMember(vo.getModelNum(), vo.getExtNum(), dim)) {
				Map<String, Object> i = new HashMap<>(4);
				i.put("number", n);
				infos.put(n, i);
			}
			// The member entity becomes the matching dimension's member model; if several match,
			// the last one wins.
			for (EbDimVo d : VDataFormulaServiceHelper.getDim(vo.getModelNum(), vo.getExtNum())) {
				if (d.getNumber().equals(dim)) {
					entity = d.getMemberModel();
				}
			}
		}
		// Without an entity, budget members keep only their number, and other models get an empty
		// map.
		if (entity == null) {
			return infos;
		}
		String propField = null;
		// name and number are always queried. Any other property is found by its position in the
		// dimension's property list, so the third property reads dpropertyid3.number.
		if (prop != null && !"name".equals(prop) && !"number".equals(prop)) {
			Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			// A missing dimension id reads the property list of id 0.
			int index = DimPropList.getDimPropList(dimensionId == null ? 0L : dimensionId).getPropList().indexOf(prop);
			if (index < 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("维度%s没有自定义属性%s。", "VDataFormulaUtils_7", RES_PROJECT), dim, prop));
			}
			propField = "dpropertyid" + (index + 1) + ".number";
		}
		// Budget members match by model show number and other members by model id; both also match
		// by dimension number.
		QFilter filter = vo.getType() == VDataTypeEnum.EB ? new QFilter("model.shownumber", "=", vo.getModelNum())
				: new QFilter("model", "=", modelId);
		for (DynamicObject m : QueryServiceHelper.query(entity, "number,name" + (propField == null ? "" : "," + propField),
				filter.and(new QFilter("dimension.number", "=", dim)).toArray())) {
			// Queried members merge into any budget entry with the same number.
			Map<String, Object> i = infos.computeIfAbsent(m.getString("number"), k -> new HashMap<>(4));
			i.put("number", m.getString("number"));
			i.put("name", m.getString("name"));
			if (propField != null) {
				i.put(prop, m.getString(propField));
			}
		}
		return infos;
	}

	/** 拓展数据取数：维度列按成员过滤，拓展字段列按文本条件过滤，返回字段为数值拓展字段 */
	private static List<Map<String, Object>> fetchExt(VDataFormulaVo vo) {
		String modelNum = MemberReader.findModelNumberByShowNum(vo.getModelNum());
		Long modelId = MemberReader.findModelIdByShowNum(vo.getModelNum());
		// The extension model is looked up by number within the model. An unknown number stops
		// with a message.
		DynamicObject ext = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
				new QFilter("model", "=", modelId).and(new QFilter("number", "=", vo.getExtNum())).toArray());
		if (ext == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("拓展模型%s不存在。", "VDataFormulaUtils_8", RES_PROJECT), vo.getExtNum()));
		}
		ExtendsModel extendsModel = new ExtendsModel(ext.getLong("id"));
		EdQueryComInfo info = new EdQueryComInfo(modelNum, extendsModel.getExtendsGroupNumber(), vo.getExtNum());
		List<String> dims = new ArrayList<>(8);
		// Extension columns start with the return fields, and extension condition columns add
		// their fields; duplicates collapse.
		Set<String> extCols = new LinkedHashSet<>(vo.getReturnFields());
		for (VDataRowVo column : vo.getColumnVos()) {
			if (column instanceof VDataDimNodeVo && ((VDataDimNodeVo) column).isExt()) {
				extCols.add(column.getNumber());
			} else if (column instanceof VDataDimNodeVo && !VDataDimNodeVo.SOURCE_ENTITY.equals(column.getNumber())) {
				dims.add(column.getDimNum());
				List<Map<String, String>> members = ((VDataDimNodeVo) column).getMembers();
				if (!members.isEmpty()) {
					Set<String> numbers = new LinkedHashSet<>(8);
					members.forEach(m -> numbers.addAll(expand(column.getDimNum(), m, modelId)));
					info.addDimFilter(column.getDimNum(), numbers.toArray(new String[0]));
				}
			}
		}
		info.setDimselects(dims.toArray(new String[0]));
		info.setExtselects(extCols.toArray(new String[0]));
		List<Map<String, Object>> rows = new ArrayList<>(16);
		// Dimension filters apply in the query. Text conditions on extension fields are applied
		// per row afterwards by passes.
		for (EDRow row : ExtDataServiceHelper.queryData(info).getRows()) {
			Map<String, Object> values = new LinkedHashMap<>(16);
			dims.forEach(d -> values.put(d, row.getOriginalValue(d)));
			extCols.forEach(c -> values.put(c, row.getOriginalValue(c)));
			if (passes(vo, values)) {
				rows.add(values);
			}
		}
		return rows;
	}

	private static String tableOfMetadata(VDataFormulaVo vo) {
		// Looks the schema up by number alone, not by type.
		DynamicObject schema = QueryServiceHelper.queryOne("isc_metadata_schema", "table_name",
				new QFilter("number", "=", vo.getExtNum()).toArray());
		if (schema == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("找不到编码为%s的集成对象，请检查数据。", "VDataFormulaUtils_9", RES_PROJECT), vo.getExtNum()));
		}
		return schema.getString("table_name");
	}

	/** 集成对象、数据模型取数：读表中该对象的各列，按条件列的文本条件过滤 */
	private static List<Map<String, Object>> fetchTable(VDataFormulaVo vo, String table, String[] columns) {
		// Only names made of word characters go into the statement: any other table name stops the
		// fetch, and such column names are dropped.
		if (table == null || table.isEmpty() || columns.length == 0 || !table.matches("\\w+")) {
			throw new KDBizException(String.format(ResManager.loadKDString("对象%s没有可取数的表。", "VDataFormulaUtils_10", RES_PROJECT), vo.getExtNum()));
		}
		List<String> cols = new ArrayList<>(columns.length);
		for (String c : columns) {
			if (c.matches("\\w+")) {
				cols.add(c);
			}
		}
		List<Map<String, Object>> rows = new ArrayList<>(16);
		// Reads every row of the table with no WHERE clause; rows are filtered one by one through
		// passes. The DataSet is closed by try-with-resources.
		try (DataSet ds = DB.queryDataSet("vdata_fetch", BCMConstant.DBROUTE, "select " + String.join(",", cols) + " from " + table, new Object[0])) {
			for (Row r : ds) {
				Map<String, Object> values = new LinkedHashMap<>(cols.size());
				cols.forEach(c -> values.put(c, r.get(c)));
				if (passes(vo, values)) {
					rows.add(values);
				}
			}
		}
		return rows;
	}

	/** 文本条件列（拓展字段、集成对象属性、数据模型字段）都满足 */
	private static boolean passes(VDataFormulaVo vo, Map<String, Object> values) {
		for (VDataRowVo column : vo.getColumnVos()) {
			// Only text-condition columns take part: integration, voucher and extension fields.
			boolean text = column instanceof VDataIntegrateVo || column instanceof VDataVoucherVo
					|| column instanceof VDataDimNodeVo && ((VDataDimNodeVo) column).isExt();
			// An empty or * condition passes. The column number is the key into the row map, so a
			// field that was not fetched reads as empty text.
			if (text && !column.getCondition().isEmpty() && !"*".equals(column.getCondition())
					&& !matches(values.get(column.getNumber()), column.getCondition())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 文本条件（取数条件界面的写法）：逗号分隔，=v、&gt;=v、&lt;=v、&gt;v、&lt;v 为比较（都是数值时按数值比），%v 为包含（可带 % 通配），
	 * 其余为可取的值；比较与包含都须满足，列了可取的值时须是其一
	 */
	static boolean matches(Object value, String condition) {
		// A null value is matched as empty text.
		String v = value == null ? "" : value.toString();
		Set<String> in = new LinkedHashSet<>(4);
		for (String item : condition.split(",")) {
			String op = null;
			// Two-character operators are tried first, so >=v is not read as >.
			for (String o : new String[] {">=", "<=", "=", ">", "<", "%"}) {
				if (item.startsWith(o)) {
					op = o;
					break;
				}
			}
			if (op == null) {
				in.add(item);
				continue;
			}
			String target = item.substring(op.length());
			if ("%".equals(op)) {
				// Pattern.quote keeps the target literal, and each % inside closes the quote, adds
				// .* and reopens it. %ab%c gives .*\Qab\E.*\Qc\E.*, which matches xabyc.
				String regex = ".*" + Pattern.quote(target).replace("%", "\\E.*\\Q") + ".*";
				if (!v.matches(regex)) {
					return false;
				}
				continue;
			}
			int cmp = compare(v, target);
			boolean ok = "=".equals(op) ? cmp == 0 : ">=".equals(op) ? cmp >= 0 : "<=".equals(op) ? cmp <= 0 : ">".equals(op) ? cmp > 0 : cmp < 0;
			if (!ok) {
				return false;
			}
		}
		// Every operator item must hold. Plain items form an allowed list, and when it is
		// non-empty the value must equal one of them. For example, >=10,<20 passes 15 and fails
		// 25, and A,B passes only A or B.
		return in.isEmpty() || in.contains(v);
	}

	/**
	 * Compares as numbers when both sides parse and as text otherwise. So 9 against 10 is less,
	 * but 9 against 10x compares as text and is greater.
	 */
	private static int compare(String a, String b) {
		try {
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}
