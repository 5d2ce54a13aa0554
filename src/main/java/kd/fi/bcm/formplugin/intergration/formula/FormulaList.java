/*
 * Shows the detail rows behind a computed cell value and lets the user drill from selected rows
 * into their data sources. On new data it reads the form's show parameters: either a "formulas"
 * string, or a JSON trace object whose items carry a value, an operator and detail text. Each
 * parsed function expression becomes one or more RowData rows. V rows are expanded per matching
 * template, REF rows are resolved to a template by number, and V_DATA rows get their "$Cur"
 * members filled in. The page-cache flags "isMiddleLib" and COMM_FORMULA are set while filling and
 * later steer the OK button. OK opens a formula preview, a grouped new-style link query, or a
 * per-row general-ledger link chosen by itemKey.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.integration.util.TransFormulaUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 计算结果明细列表
 */
public class FormulaList extends AbstractFormPlugin {

	/**
	 * Account ids parsed from one row by the per-row link path; they are passed to
	 * LinkQueryShowForm for every target form except gl_voucher.
	 */
	private Set<Long> accountIds = new HashSet<>(16);
	private static final String BCM = "fi-bcm-formplugin";
	private static final String TRACENUMBER = "tracenumber";
	private static final String TRACEINFO = "traceinfo";
	private static final String TRACEINFO_TAG = "traceinfo_tag";
	private static final String KEY_FORMULALIST = "formulalist";
	private static final String KEY_BTNOK = "btnok";
	private static final String KEY_BTNCANCEL = "btncancel";
	private static final String COMM_FORMULA = "COMM_FORMULA";
	/**
	 * Read once per plugin instance from global config. It decides whether the entity is mapped in
	 * afterCreateNewData and whether OK uses the grouped or the per-row link path.
	 */
	private final boolean supportNewLink = ConfigServiceHelper
			.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
	/**
	 * Entity number that createFormulaRow passes when filling account-type parameters; in new-link
	 * mode it holds the mapped member returned by getGLMember.
	 */
	private String orgNum;

	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		orgNum = (String) this.getView().getFormShowParameter().getCustomParam("org");
		if (supportNewLink) {
			// 穿透新增统管穿透
			orgNum = getGLMember("Entity", orgNum);
		}
		// Must run after orgNum is set, because every formula row built here reads orgNum.
		fillData();
	}

	private void fillData() {
		List<RowData> rowData = new ArrayList<>(10);
		String formulas = (String) this.getView().getFormShowParameter().getCustomParam("formulas");
		String tractInfo;
		String traceNum;
		// A non-empty "formulas" parameter serves as both the displayed trace info and the row
		// source, and "cellValue" supplies the number.
		if (StringUtils.isNotEmpty(formulas)) {// 多公式
			tractInfo = formulas;
			traceNum = (String) this.getView().getFormShowParameter().getCustomParam("cellValue");
			addData2List(formulas, rowData);
		} else {
			// Without "formulas", the "datatrace" JSON supplies the number (M), the info text (D)
			// and the items (Df).
			DataTraceFrom dtf = JacksonUtils
					.fromJson((String) this.getView().getFormShowParameter().getCustomParam("datatrace"),
							DataTraceFrom.class);
			traceNum = dtf.getM();
			tractInfo = dtf.getD();
			// Middle-library traces cache a flag and show the "traceinfo" parameter instead. The
			// flag relabels the info field and makes OK refuse unless a V_DATA-style row set
			// COMM_FORMULA.
			if ("MiddleLib".equals(dtf.getD())) {
				getView().getPageCache().put("isMiddleLib", Boolean.TRUE.toString());
				tractInfo = (String) this.getView().getFormShowParameter().getCustomParam("traceinfo");
			}
			addData2List(dtf, rowData);
		}
		fillData2Flex(traceNum, tractInfo);
		fillData2EntryEntity(rowData);

		// Check-detail links hide the operator column.
		if (this.isCheckDetail()) {
			getView().setVisible(false, "computeoprt");
		}
	}

	/**
	 * 初始化公用参数
	 */
	private Map<String, Object> collectCommonParams() {
		// Builds a fresh map on each call: every entry of the "ids" parameter, then org, fy and
		// period. Because those three are put last, they override same-named keys from ids.
		// Callers read "model" and "memberMap" from it, which only ids can provide.
		@SuppressWarnings("unchecked")
		Map<String, Object> ids = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("ids");
		Map<String, Object> commParam = new HashMap<>(16);
		if (ids != null) {
			commParam.putAll(ids);
		}
		// 填充联查参数
		String orgNum = (String) this.getView().getFormShowParameter().getCustomParam("org");
		String yearNum = (String) this.getView().getFormShowParameter().getCustomParam("year");
		String periodNum = (String) this.getView().getFormShowParameter().getCustomParam("period");
		commParam.put("org", orgNum);
		commParam.put("fy", yearNum);
		commParam.put("period", periodNum);
		return commParam;
	}

	/**
	 * 形如 3333.34,3333333.34 千分符处理。
	 * 
	 * @param number 待处理的数值
	 * @return java.lang.String
	 */
	private static String formatNumberWithThousandsSeparator(String number) {
		try {
			// Null, blank and non-numeric text is returned unchanged.
			if (!NumberUtils.isCreatable(number)) {
				return number;
			}
			double numberDouble = Double.parseDouble(number);
			// Groups thousands and keeps at least two and at most twelve decimals. For example,
			// "3333333.3" becomes "3,333,333.30" and "1.23456" stays "1.23456" (grouped as
			// needed), using the default locale's symbols.
			DecimalFormat decimalFormat = new DecimalFormat("#,##0.00##########");
			String formattedNumber = decimalFormat.format(numberDouble);
			return formattedNumber;
		} catch (Exception e) {
			log.error("millennialDisplay error ", e);
			return number;
		}
	}

	private void fillData2Flex(String traceNum, String traceInfo) {
		this.getModel().setValue(TRACENUMBER, formatNumberWithThousandsSeparator(traceNum));
		// Only the displayed info is cut, to the first 150 characters plus "...". A 200-character
		// text therefore shows 153 characters, while TRACEINFO_TAG still receives the full text.
		if (traceInfo != null && traceInfo.length() > 150) {
			this.getModel().setValue(TRACEINFO, traceInfo.substring(0, 150) + "...");
		} else {
			this.getModel().setValue(TRACEINFO, traceInfo);
		}
		if (getView().getPageCache().get("isMiddleLib") != null
				&& Boolean.parseBoolean(getView().getPageCache().get("isMiddleLib"))) {
			LargeTextEdit largeTextEdit = (LargeTextEdit) this.getControl(TRACEINFO);
			largeTextEdit
					.setCaption(new LocaleString(ResManager.loadKDString("目标维度组合", "FormulaList_6", BCM, new Object[0])));
		}
		this.getModel().setValue(TRACEINFO_TAG, traceInfo);
		// Both header fields are read-only on this form.
		this.getView().setEnable(false, TRACENUMBER, TRACEINFO);
	}

	private void addData2List(String formulas, List<RowData> rowData) {
		// Each parsed function expression yields one row, with no source value.
		List<FunctionExpr> data = FormulaAnalyze.analyticFun(formulas);
		for (FunctionExpr expr : data) {
			this.createFormulaRow(expr, null, rowData);
		}
	}

	private void addData2List(DataTraceFrom dtf, List<RowData> rowData) {
		RowData row;
		List<DataTraceFromItem> data = dtf.getDf();
		for (DataTraceFromItem item : data) {
			// Only the first expression in an item's detail text is used. Items whose text parses
			// to nothing become plain rows that keep their operator.
			List<FunctionExpr> exprList = FormulaAnalyze.analyticFun(item.getD());
			if (!exprList.isEmpty()) {
				createFormulaRow(exprList.get(0), item.getV(), rowData);
			} else {
				// A template is attached only when both the name (T) and the id (Ti) are present
				// and the id is non-zero.
				if (item.getT() != null && item.getTi() != null && item.getTi() != 0L) {
					row = new RowData(item.getV(), item.getOprt(), item.getD(), item.getT(), item.getTi());
				} else {
					row = new RowData(item.getV(), item.getOprt(), item.getD(), null, null);
				}
				rowData.add(row);
			}
		}
	}

	private void createFormulaRow(FunctionExpr expr, String value, List<RowData> rowData) {
		RowData row;
		StringBuffer stringBuffer = new StringBuffer();
		// Account-type parameters are filled with orgNum before the expression is written back to
		// text, so every row shows the filled form.
		FormulaAnalyze.fillAcctTypeParam(expr, orgNum, null, null);
		expr.output(stringBuffer, null);
		String formula = stringBuffer.toString();
		// Dispatches case-insensitively on the function name.
		if (expr.getFuncionName().equalsIgnoreCase("V")) {
			buildVFormulaRowData(rowData, formula, value);
		} else if (expr.getFuncionName().equalsIgnoreCase("ref")) {
			buildRefFormulaRowData(rowData, formula, value);
		} else if (expr.getFuncionName().equalsIgnoreCase("V_DATA")) {
			buildVDataFormulaRowData(rowData, formula, value);
			// Marks the page as holding a previewable formula; openLinkQuery then opens previews
			// instead of link queries.
			getView().getPageCache().put(COMM_FORMULA, Boolean.toString(Boolean.TRUE));
		} else {
			row = new RowData(value, null, formula, null, null);
			rowData.add(row);
			// For VS_DATA rows the same preview flag is set.
			if (expr.getFuncionName().equalsIgnoreCase("v_data")
					|| expr.getFuncionName().equalsIgnoreCase("vs_data")) {
				getView().getPageCache().put(COMM_FORMULA, Boolean.toString(Boolean.TRUE));
			}
		}
	}

	private void buildVDataFormulaRowData(List<RowData> rowData, String formula, String value) {
		// Dimension number to current member number, taken from the "ids" parameter.
		Map<String, String> dimMemberMap = (Map<String, String>) collectCommonParams().get("memberMap");
		boolean isExistCur = false;
		VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormula(formula);
		for (VDataRowVo columnVo : formulaVo.getColumnVos()) {
			if (columnVo instanceof VDataDimNodeVo) {
				// Only dimension columns with exactly one selected member are considered. A member
				// of scope 10 named "$Cur" is replaced by the current member of that dimension
				// when memberMap has one. For example, an "Entity" column holding $Cur with
				// memberMap Entity→E01 gets number and condition E01.
				if (((VDataDimNodeVo)columnVo).getMultiF7Results().getList() != null && ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().size() == 1) {
					MultiF7Result multiF7Result = ((VDataDimNodeVo) columnVo).getMultiF7Results().getList().get(0);
					if (multiF7Result != null && multiF7Result.getScope() == 10 && "$Cur".equals(multiF7Result.getNumber())) {
						String dimNum = columnVo.getDimNum();
						if (dimMemberMap.containsKey(dimNum)) {
							multiF7Result.setNumber(dimMemberMap.get(dimNum));
							columnVo.setCondition(dimMemberMap.get(dimNum));
							isExistCur = true;
						}
					}
				}
			}
		}
		RowData row;
		// The formula is rebuilt from the parsed object only when some member was replaced;
		// otherwise the original text is kept.
		if (isExistCur) {
			row = new RowData(value, null, formulaVo.toExcelFormula(), null, null);
		} else {
			row = new RowData(value, null, formula, null, null);
		}
			rowData.add(row);
	}

	private void buildVFormulaRowData(List<RowData> rowData, String formula, String value) {
		RowData row;
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		List<Object> formulaParam = new ArrayList<>();
		// Parse failures are swallowed and leave formulaParam empty, so then only the common
		// members take part.
		try {
			// 先提取formula中的参数
			Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
			pair.p2.forEach(fp -> {
				if (fp instanceof IFormatParam) {
					formulaParam.addAll(((IFormatParam) fp).formatParam());
				}
			});
		} catch (Exception ignore) {
		}

		// 公用参数
		Map<String, Object> commParam = collectCommonParams();

		// 读取维度短号与维度长编码的关系
		long modelId = (Long) commParam.get("model");
		String modelNum = MemberReader.findModelNumberById(modelId);
		Map<String, String> dimShort2Num = MemberReader.getDimensionShortNumber2NumberMap(modelNum);

		// 复制公用的维度-成员关系表，后续需要增加一些本公式中的特定维度-成员关系
		Map<String, String> dimMemberMap = (Map<String, String>) commParam.get("memberMap");
		// Copied so that the per-formula members added below do not change the shared map.
		Map<String, String> map = new HashMap<>(dimMemberMap);

		// 将formula中特有的维度-成员关系补充到map中，后续需要根据map中所有维度-成员关系找到形态
		formulaParam.forEach(p -> {
			String e = p.toString();
			int index = e.indexOf(".");
			if (index > 0) {
				map.put(dimShort2Num.get(e.substring(0, index)), e.substring(index + 1));
			}
		});

		// 如果map中维度-成员关系数量和模型下的维度数量不一致，则表示还有维度未确定
		if (map.size() != dimShort2Num.size()) {
			row = new RowData(value, null, formula, null, null);
			rowData.add(row);
			return;
		}

		// 获取所有匹配的形态，包含模板id和名称
		Map<Long, String> matchTemplates = LinkQueryUtil.getMatchTemplates(modelId, map);
		if (matchTemplates.isEmpty()) {
			row = new RowData(value, null, formula, null, null);
			rowData.add(row);
			return;
		}

		// 每个匹配的模板生成一行
		matchTemplates.forEach((k, v) -> {
			RowData row1 = new RowData(value, null, formula, v, k);
			rowData.add(row1);
		});
	}

	private void buildRefFormulaRowData(List<RowData> rowData, String formula, String value) {
		RowData row;
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		List<Object> formulaParam = new ArrayList<>();
		try {
			// 先提取formula中的参数
			Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
			pair.p2.forEach(fp -> {
				if (fp instanceof IFormatParam) {
					formulaParam.addAll(((IFormatParam)fp).formatParam());
				}
			});
		} catch (Exception ignore) {
		}

		// The sixth parsed parameter is taken as the template number, with double quotes removed.
		String templateNum = formulaParam.get(5).toString().replaceAll("\"", "");
		Map<String, Object> commParam = this.collectCommonParams();
		long modelId = (long) commParam.get("model");
		QFBuilder builder = new QFBuilder("model", "=", modelId);
		builder.add("number", "=", templateNum);
		// Templates of the MSN and OTHERWP types are excluded from the lookup.
		builder.add("templatetype", "not in",
				Lists.newArrayList(TemplateTypeEnum.MSN.getType()+"", TemplateTypeEnum.OTHERWP.getType()+""));
		DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("bcm_templateentity",
				"id,number,name", builder.toArray());
		String name = null;
		Long templateId = null;
		// The label becomes "number|name". When no template is found, the row is added with null
		// name and id.
		if (template != null) {
			name = template.getString("number") + "|" + template.getString("name");
			templateId = template.getLong("id");
		}
		row = new RowData(value, null, formula, name, templateId);
		rowData.add(row);
	}

	private void fillData2EntryEntity(List<RowData> rowData) {
		IDataModel dataModel = this.getModel();
		int rowCount = rowData.size();
		// All rows are created first, then filled by index in the list's order.
		this.getModel().batchCreateNewEntryRow(KEY_FORMULALIST, rowCount);
		for (int i = 0; i < rowCount; i++) {
			dataModel.setEntryCurrentRowIndex(KEY_FORMULALIST, i);
			RowData row = rowData.get(i);
			dataModel.setValue("value", row.getValue(), i);
			// The operator is written only when present, so rows from formulas keep the field's
			// default.
			if (row.getComputeOprt() != null) {
				dataModel.setValue("computeoprt", row.getComputeOprt(), i);
			}
			dataModel.setValue("detail", row.getDetail(), i);
			dataModel.setValue("template", row.getTemplate(), i);
			dataModel.setValue("templateid", row.getTemplateId(), i);
		}
	}

	private Boolean isCheckDetail() {
		Boolean fromCheckDetail = false;
		// True only when the "ids" map has linkType "checkDetail"; false when ids is absent.
		if (this.getView().getFormShowParameter().getCustomParam("ids") != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> linkType = (Map<String, Object>) this.getView().getFormShowParameter()
					.getCustomParam("ids");
			if ("checkDetail".equals(linkType.get("linkType"))) {
				fromCheckDetail = true;
			}
		}
		return fromCheckDetail;
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if (control.getKey().equals(KEY_BTNOK)) {
			// Middle-library traces can be linked only if a V_DATA-style row marked the page.
			if (getView().getPageCache().get("isMiddleLib") != null
					&& Boolean.parseBoolean(getView().getPageCache().get("isMiddleLib"))
					&& StringUtils.isEmpty(getView().getPageCache().get(COMM_FORMULA))) {
				getView().showTipNotification(
						ResManager.loadKDString("当前选中信息暂不支持联查。", "FormulaList_1", BCM, new Object[0]));
				return;
			}
			EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_FORMULALIST);
			int[] rowSelect = entryGrid.getSelectRows();
			if (rowSelect.length <= 0) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择需要联查的明细信息。", "FormulaList_0", BCM, new Object[0]));
				return;
			}

			// The new path handles all selected rows together. The old path needs an itemKey and
			// opens each selected row separately.
			if (supportNewLink) {
				openLinkQuery(rowSelect);
			} else {
				String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemKey");
				if (StringUtils.isEmpty(itemKey)) {
					getView().showTipNotification(
							ResManager.loadKDString("暂不支持联查到业务单据。", "FormulaList_2", BCM, new Object[0]));
					return;
				}

				for (int i : rowSelect) {
					this.openLinkQuery(i);
				}
			}

		} else if (control.getKey().equals(KEY_BTNCANCEL)) {
			getView().close();
		}
	}

	/**
	 * 新联查入口
	 */
	private void openLinkQuery(int[] rowSelect) {
		// Groups the selected rows by function name into pairs of formula text and template id. It
		// then chooses one outcome: a formula preview, a refusal, or the pages built by
		// LinkFormulaUtil.
		EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_FORMULALIST);

		Map<String, PairList<String, Long>> formulaMap = new HashMap<>(16);
		for (int i : rowSelect) {
			String formulaStr = entryGrid.getModel().getValue("detail", i).toString();
			if (this.isCheckDetail()) {
				// In check-detail mode the stored detail lacks the leading "V", so it is restored
				// before parsing.
				formulaStr = "V" + formulaStr;
			}
			Long templateId = (Long) entryGrid.getModel().getValue("templateid", i);
			// Rows whose text contains "@" are left out of every group.
			if (!formulaStr.contains("@")) {
				List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulaStr);
				if (lstFormula.isEmpty()) {
					// Text that parses to no function is converted by transGLGroup2Acct and, if
					// non-empty, grouped under "ACCT".
					formulaStr = TransFormulaUtil.transGLGroup2Acct(formulaStr);
					if (StringUtils.isNotEmpty(formulaStr)) {
						formulaMap.computeIfAbsent("ACCT", k -> new PairList<>());
						PairList<String, Long> formulas = formulaMap.get("ACCT");
						formulas.addPair(formulaStr, templateId);
					}
					continue;
				}
				FunctionExpr expr = lstFormula.get(0);
				// V and REF rows without a template id (null or 0) are skipped, since they have no
				// template to open.
				if ((expr.getFuncionName().equalsIgnoreCase("V") || expr.getFuncionName().equalsIgnoreCase("REF"))
						&& (templateId == null || templateId == 0)) {
					continue;
				}
				formulaMap.computeIfAbsent(expr.getFuncionName().toUpperCase(), k -> new PairList<>());
				PairList<String, Long> formulas = formulaMap.get(expr.getFuncionName().toUpperCase());
				formulas.addPair(formulaStr, templateId);
			}
		}
		// When the page holds a V_DATA-style row, each group opens one modal preview built from
		// its first formula only, and nothing else runs.
		if (!formulaMap.isEmpty() && (StringUtils.isNotEmpty(getView().getPageCache().get(COMM_FORMULA)))) {
			Collection<PairList<String, Long>> formulas = formulaMap.values();
			for (PairList<String, Long> pairs : formulas) {
				//打开预览
				String formula = pairs.getPair(0).p1;
				VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormula(formula);
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("bcm_formulapreview");
				formShowParameter.setCustomParam("PREVIEW_FORMULA", ObjectSerialUtil.toByteSerialized(formulaVo.toFetchDataString()));
				formShowParameter.setCustomParam("isSingleFormula", formulaVo.isSingleFormula());
				formShowParameter.setCustomParam("returnField", String.join(",", formulaVo.getReturnFields()));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
			}
			return;
		} else if (!isCheckDetail() && !isAllowVLink() && (formulaMap.containsKey("V") || formulaMap.containsKey("REF"))){
			getView().showTipNotification(
					ResManager.loadKDString("V公式、REF公式不支持进一步联查，如需查看数据来源请在报表编制或报表查询菜单下打开对应的报表。",
							"FormulaList_5", BCM, new Object[0]));
			return;
		} else if (formulaMap.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("当前选中信息暂不支持联查。", "FormulaList_1", BCM, new Object[0]));
			return;
		}
		Map<String, Object> commParam = collectCommonParams();
		List<FormShowParameter> allParameters = new ArrayList<>();
		List<Map<String, Object>> mapList = new ArrayList<>();
		formulaMap.forEach((k, v) -> {
			// LinkFormulaUtil returns either form parameters or maps for a group; which one is
			// judged by the first element.
			List<?> parameters = LinkFormulaUtil.getLinkPageParam(k, v, commParam);
			if (!parameters.isEmpty()) {
				if (parameters.get(0) instanceof FormShowParameter){
					allParameters.addAll((Collection<? extends FormShowParameter>) parameters);
				} else if (parameters.get(0) instanceof Map){
					mapList.addAll((Collection<? extends Map<String, Object>>) parameters);
				}
			}
		});
		if (allParameters.isEmpty() && mapList.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("当前选中信息暂不支持联查。", "FormulaList_1", BCM, new Object[0]));
		} else {
			for (FormShowParameter e : allParameters) {
				// Each form opens in the parent view, and sendFormAction pushes that change to the
				// client.
				IFormView parentView = this.getView().getParentView();
				parentView.showForm(e);
				this.getView().sendFormAction(parentView);
			}
			// The "isEntityTab" parameter is unboxed here, so it must be present whenever a map
			// result is shown.
			boolean isEntityTab = (Boolean) this.getView().getFormShowParameter().getCustomParam("isEntityTab");
			for (Map<String, Object> e : mapList) {
				FormulaLinkShowForm showForm = new FormulaLinkShowForm(this.getView(), e, isEntityTab);
				showForm.showForm();
			}
		}
	}

	private void openLinkQuery(int rowSelect) {
		EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_FORMULALIST);
		// Old link path for one row; each target form receives only this row's parameters and
		// accounts.
		String formulaStr = entryGrid.getModel().getValue("detail", rowSelect).toString();

		String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemKey");// 分析工具切换菜单
		// 调用公式解析器解析公式
		List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulaStr);
		if (lstFormula.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("当前选中信息暂不支持联查。", "FormulaList_1", BCM, new Object[0]));
			return;
		}
		accountIds = new HashSet<>(16);
		FunctionExpr expr = lstFormula.get(0);
		Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
		// The parsed parameters are padded with empty strings up to the formula definition's
		// count, so generalledgerQueryParams can pair them by position.
		int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
		if (size != 0) {
			for (int i = 0; i < size; i++) {
				lstFormula.get(0).getParameters().add("");
			}
		}
		// 调用工具类方法按参数对应顺序获取科目或现金流量表等参数
		Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(),
				lstFormula.get(0).getParameters());
		// ACCTCF formulas are read through their cashflow parameter; every other formula through
		// its account parameter.
		String formulaType = formulaStr.startsWith("ACCTCF") ? "cashflow" : "account";
		// Element 0 holds the account part; any further elements mark assist items and change the
		// form chosen by getFormId.
		String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(param.get(formulaType).toString());// 可能包含科目或辅助项
		String number = flexProp[0];
		// 从编码中提取科目ID
		if (number.contains("[")) {
			String tempStr = number.trim().substring(1, number.length() - 1);
			if (tempStr.contains(",")) {
				String[] split = tempStr.split(",");
				for (int j = 0; j < split.length; j++) {
					// accountIds is renewed for each row, so each form receives only the ids of
					// its own row.
					accountIds.add(Long.parseLong(split[j].trim()));
				}
			} else {
				accountIds.add(Long.parseLong(tempStr));
			}
		} else if (number.contains(",")) {
			String[] numberList = number.trim().split(",");
			for (String s : numberList) {
				accountIds.add(Long.parseLong(s));
			}
		} else if (formulaType.equals("account")) {
			accountIds.add(Long.parseLong(number.trim()));
		}

		String formId = getFormId(itemKey, flexProp);
		// The cash-flow item accepts only ACCTCF formulas, and the other items reject them; both
		// mismatches raise a business exception.
		if ("linkcashflow".equals(itemKey)) {// 针对现金流量表，返回ACCTCF公式中的现金流量表编号并查看该报表。
			if (formulaStr.startsWith("ACCTCF")) {
				new LinkQueryShowForm(this.getView(), formId, param).getCashflowReportShowParameter(false);
			} else {
				throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。",
						"FormulaList_3", BCM, new Object[0]));
			}
			return;
		} else {
			if (formulaStr.startsWith("ACCTCF")) {
				throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。",
						"FormulaList_4", BCM, new Object[0]));
			} else {
				// The voucher form is opened without account ids; ledger forms receive them.
				if (formId.equals("gl_voucher")) {
					new LinkQueryShowForm(this.getView(), formId, param).sendFormAction();
				} else {
					new LinkQueryShowForm(this.getView(), formId, param, true, accountIds).sendFormAction();
				}
			}

		}
	}

	// 获取需要查看的单据 ID
	private String getFormId(String itemKey, String[] flexProp) {
		// itemKey must be non-null here; click has already checked that it is non-empty. When the
		// account parameter has extra assist elements, the assist variant is chosen: linkgl with
		// two elements gives gl_assisttotal. Unknown keys give "".
		String formId;
		switch (itemKey) {
			case "linkgl":
				formId = flexProp.length > 1 ? "gl_assisttotal" : "gl_rpt_generalledger";
				break;
			case "linkdetailaccount":
				formId = flexProp.length > 1 ? "gl_rpt_subsidiaryledger" : "gl_rpt_subledger";
				break;
			case "linkvoucher":
				formId = "gl_voucher";
				break;
			case "linkcashflow":
				formId = "gl_rpt_cashflow";
				break;
			default:
				formId = "";
				break;
		}
		return formId;
	}
	
	/**
	 * 获取 GL 成员
	 * @param dimNum 维度编码
	 * @param memberNum 成员编码
	 * @return 获取 GL 成员
	 */
	private String getGLMember(String dimNum, String memberNum) {
		// Loads every member mapping of the model from the "ids" parameter. It returns the mapped
		// member of the first row matching both the dimension and the member numbers, or the input
		// member if none matches.
		Long modelId = (Long) ((Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("ids")).get("model");
		QFilter modQ = new QFilter("model", "=", modelId);
		QFilter[] qs = new QFilter[] { modQ };
		DynamicObjectCollection memberDims = QueryServiceHelper.query("bcm_membermapentity",
				"id, bcmdim, bcmdim.number, bcmmember, assttype, asstmember, model", qs);
		for (DynamicObject memberDim : memberDims) {
			if (memberDim.getString("bcmdim.number").equals(dimNum)
					&& memberDim.getString("bcmmember").equals(memberNum)) {
				return memberDim.getString("asstmember");
			}
		}
		return memberNum;
	}


	/**
	 * Per-model setting that lets V and REF rows be linked to reports.
	 */
	private boolean isAllowVLink() {
		Map<String, Object> commParam = collectCommonParams();
		long modelId = (long) commParam.get("model");
		return ConfigServiceHelper.getBoolParam(modelId,ConfigEnum.IS_ALLOW_LINKREPORT.getNumber());
	}

	/**
	 * Immutable row of the detail list; the value is formatted on construction, so every row shows
	 * thousands separators.
	 */
	private static class RowData {
		private final String value;
		private final String computeOprt;
		private final String detail;
		private final String template;
		private final Long templateId;

		public RowData(String value, String computeOprt, String detail, String template, Long templateId) {
			this.value = formatNumberWithThousandsSeparator(value);
			this.computeOprt = computeOprt;
			this.detail = detail;
			this.template = template;
			this.templateId = templateId;
		}

		public String getValue() {
			return value;
		}

		public String getDetail() {
			return detail;
		}

		public String getTemplate() {
			return template;
		}

		public Long getTemplateId() {
			return templateId;
		}

		public String getComputeOprt() {
			return computeOprt;
		}
	}

	/**
	 * Shared by the static number formatter to log parse errors.
	 */
	protected static final Log log = LogFactory.getLog(FormulaList.class);

}
