package kd.fi.bcm.formplugin.report.excelrptimport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.CellBase;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelRptImportHandler {


	private ExcelRptImportHandler() {

	}

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(ExcelRptImportHandler.class);
	/**
	 * Data keys have the form "row#col", and cell-position values use the same separator.
	 */
	private static final String KEY_SPLIT = "#";
	private static final String G_PRE = "g_";
	private static final String F_PRE = "f_";
	private static final String T_PRE = "t_";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String NOT_FOUND = "not found";
	private static final String ASSO_STORE_OPEN = "assoStoreOpen";
	private static final String LOCK_DIM = "lockDim";
	/**
	 * Upper bound on values per IN filter in one member query.
	 */
	private static final int MAX_BATCH_QUERYNUMS = 10000;
	/**
	 * Soft limit: error text stops growing once it reaches this length.
	 */
	private static final int ERRORMSG_LENGTH = 1000;
	private static final boolean IS_INCLUDE_ADJUST_LASTPERIOD = false;
	/**
	 * Static, so cached data types persist across imports and are passed to each thread-cache
	 * lookup.
	 */
	private static HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

	/**
	 * 读取excel报表字节流数据，存储到对应模版或浮动区域中
	 */
	public static Map<String, Object> importRpt(ExcelRptImportContext ctx) {
		setBook(ctx);
		setAssoStoreOpen(ctx);
		log.startWatch();
		// 导入报错报告收集
		Map<String, Object> result = new HashMap<>(16);
		// Business exceptions pass through unchanged; any other exception is replaced with the
		// generic mapping-mismatch message, and the original is only logged.
		try {
			Map<String, Object> data = doloadData(ctx, result);
			WatchLoggerUtil.debug(log, ResManager.loadKDString("解析Excel数据耗时-->", "ExcelRptImportHandler_0", FI_BCM_FORMPLUGIN, new Object[0]));
			doOutput(ctx, data, result);
			WatchLoggerUtil.debug(log, ResManager.loadKDString("匹配数据和写Olap耗时-->", "ExcelRptImportHandler_1", FI_BCM_FORMPLUGIN, new Object[0]));
			executeCalculate(ctx);
		} catch (Exception e) {
			log.error("importRpt error:", e);
			if (e instanceof KDBizException) {
				throw e;
			} else {
				throw new KDBizException(ResManager.loadKDString("映射与模板已不匹配，请检查。", "ExcelRptImportHandler_17", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		}
		return result;
	}

	private static void setAssoStoreOpen(ExcelRptImportContext ctx) {
		ctx.getCustomParam().put(ASSO_STORE_OPEN, ConfigServiceHelper.getBoolParam((Long) ctx.getModel().p1, "CM043"));
		ctx.getCustomParam().put(LOCK_DIM, IntegrationUtil.getLockDim((Long) ctx.getModel().p1));
	}

	/**
	 * Saves the extension-area data of each template. The checks run in order: required fields,
	 * uniqueness, org data source, then values. The first failing area marks the template as
	 * failed and stops its remaining areas.
	 */
	private static void doOutputExtend(ExcelRptImportContext ctx, Map<String, Object> data, Map<String, Object> failRpt,
	                                   Map<Long, String> successRpt, Map<String, String> warnRpt) {

		if (CollectionUtils.isEmpty(data)) {
			return;
		}
		Map<String, Object> extendData = (Map<String, Object>) data.get("extend");
		for (Map.Entry<String, Object> entry : extendData.entrySet()) {
			Map<String, Object> oneRptData = (Map<String, Object>) entry.getValue();
			Map<String, List<Object>> t_data = (Map<String, List<Object>>) oneRptData.get("t_data");
			TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
			Map<String, String> filterView = getFilterView(ctx, model, true);
			SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
			int dataUnit = getDataUnit((Integer) spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());
			int extendIndex = 0;
			List<Pair<String, List<Long>>> deleteDataList = new ArrayList<>(16);
			List<EDSaveComInfo> saveDataList = new ArrayList<>(16);
			for (PositionInfo e : FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), false)) {
				ExtendInfo extendInfo = e.getExtendInfo();
				if (extendInfo == null) {
					continue;
				}
				// 从1开始与解析数据时t_ 对应下标保持一致
				++extendIndex;
				String pre = T_PRE + extendIndex;
				List<Object> datas = t_data.get(pre);
				if (CollectionUtils.isEmpty(datas)) {
					continue;
				}
				Map<String, Integer> extHeadMapNum2Index = spread.getExtHeadInfoColNum2Indexs(e);
				ExtendsModel extendsModel = getExtendsModel(extendInfo.getExtModelNumber(), (Long) ctx.getModel().p1);
				List<FieldEntry> fieldList = extendsModel.getFieldEntry();
				//必录校验
				Pair<Boolean, String> mustInPair = checkMustInput(fieldList, extHeadMapNum2Index, datas, ctx, entry.getKey(), pre);
				if (!mustInPair.p1) {
					failRpt.put(entry.getKey(), mustInPair.p2);
					break;
				}
				//唯一性校验
				List<String> uniqueList = fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());
				Pair<Boolean, String> uniquePair = checkUnique(uniqueList, extHeadMapNum2Index, datas, ctx, entry.getKey(), pre);
				if (!uniquePair.p1) {
					failRpt.put(entry.getKey(), uniquePair.p2);
					break;
				}

				Pair<Boolean, EDSaveComInfo> eciPair = getSaveInfo(ctx, extendsModel, filterView, extHeadMapNum2Index);
				if (!eciPair.p1) {
					failRpt.put(entry.getKey(), ResManager.loadKDString("数据来源为报表汇总的合并组织不能导入数据。", "ExcelRptImportHandler_28", FI_BCM_FORMPLUGIN, new Object[0]));
					break;
				}
				EDSaveComInfo eci = eciPair.p2;
				Pair<Map<String, String>, Map<String, String>> fieldMapped = getFieldMapped((Long) ctx.getModel().p1);
				Map<Integer, String> extHeadMapIndex2Num = spread.getExtHeadInfo(e);
				Map<String, Set<String>> floatMap = getFloatMap(extendInfo, ctx);
				//数据合法性校验
				//扩展字段替换导入的值为成员 格式转换
				Pair<Boolean, String> rightPair = checkData(extHeadMapNum2Index, extHeadMapIndex2Num, datas, floatMap, ctx, eci, fieldMapped.p2, entry.getKey(), dataUnit, warnRpt, pre);
				if (!rightPair.p1) {
					failRpt.put(entry.getKey(), rightPair.p2);
					break;
				}
				// 唯一值校验 判重值
				List<Long> ids = getDeleteIds(eci, uniqueList, extendsModel, fieldMapped.p1);
				if (ids.size() > 0) {
					String extendDataEntity = "bcm_extenddata";
					if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
						extendDataEntity = "bcm_extenddata_bus";
					}
					deleteDataList.add(Pair.onePair(extendDataEntity, ids));
				}
				saveDataList.add(eci);
			}
			if (failRpt.get(model.getNumber()) != null) {
				continue;
			}
			// Standalone extension data commits in its own new transaction, independent of the
			// later OLAP save; a failure rolls back only this template.
			try (TXHandle tx = TX.requiresNew()) {
				// 保存扩展数据
				try {
					// Templates that also have float areas defer their deletes and saves until the
					// OLAP data is saved; only then are they counted as succeeded, in
					// saveExtendBat.
					Set<String> fandeSet = (Set<String>) ctx.getCustomParam().computeIfAbsent("float&extend", key -> new HashSet<>());
					if (fandeSet.contains(model.getNumber())) {
						ctx.getExtendData().put(model.getNumber(), Pair.onePair(deleteDataList, saveDataList));
					} else {
						saveExtend(deleteDataList, saveDataList);
						successRpt.put(model.getId(), model.getNumber());
					}

				} catch (Exception ex) {
					tx.markRollback();
					failRpt.put(entry.getKey(), "save data error");
					log.error("ExtDataServiceHelper.saveData error", ex);
				}
			}
		}
	}

	/**
	 * Deletes run before saves so replaced rows are gone before their new versions are written.
	 */
	private static void saveExtend(List<Pair<String, List<Long>>> deleteDataList, List<EDSaveComInfo> saveDataList) {
		for (Pair<String, List<Long>> idPair : deleteDataList) {
			DeleteServiceHelper.delete(idPair.p1, new QFilter[]{new QFilter("id", "in", idPair.p2)});
		}
		for (EDSaveComInfo eci : saveDataList) {
			ExtDataServiceHelper.saveData(eci);
		}
	}

	/**
	 * Returns ids of stored extension rows whose unique-field values equal those of a row being
	 * imported. Deleting them before saving turns re-imported rows into replacements instead of
	 * duplicates. An empty unique list deletes nothing.
	 */
	private static List<Long> getDeleteIds(EDSaveComInfo eci, List<String> uniqueList, ExtendsModel extendsModel, Map<String, String> fieldMapped) {
		List<Long> ids = new ArrayList<>(16);
		if (uniqueList.size() == 0) {
			return ids;
		}
		String[] dims = eci.getDims();
		String[] cols = eci.getCols();
		List<Integer> indexList = new ArrayList<>(16);
		for (String unique : uniqueList) {
			boolean isGetKey = false;
			for (int i = 0; i < cols.length; i++) {
				if (unique.equals(cols[i])) {
					indexList.add(i);
					isGetKey = true;
					break;
				}
			}
			if (!isGetKey) {
				for (int i = 0; i < dims.length; i++) {
					if (unique.equals(dims[i])) {
						// A dimension's value is looked up after all extension columns, at
						// cols.length + i; columns are searched first, so a name found there is
						// not looked up among dimensions.
						indexList.add(cols.length + i);
					}
				}
			}
		}
		Set<String> removeSet = new HashSet<>(16);
		for (Object[] value : eci.getAllValues()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < indexList.size(); i++) {
				Object valueIndex = value[indexList.get(i)];
				String valueStr = "";
				// 日期和数值统一格式后比较，如5.20与5.2视为相同
				if(valueIndex instanceof  Date){
					valueStr = ((Date)valueIndex).getTime()+"";
				}else if(valueIndex instanceof BigDecimal){
					valueStr = ((BigDecimal)valueIndex).stripTrailingZeros().toPlainString();
				}else {
					valueStr = valueIndex == null ? "" : valueIndex.toString();
				}
				sb.append(valueStr).append('\u0001');
			}
			removeSet.add(sb.toString());
		}
		EdQueryComInfo eqi = BuildComInfo(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber(), eci);
		DataSet rows = ExtDataServiceHelper.queryDataset(eqi);
		while (rows.hasNext()) {
			Row next = rows.next();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < uniqueList.size(); i++) {
				// Stored rows expose mapped field names, so the unique field's number is
				// translated through fieldMapped; unmapped names are used as they are.
				String key = fieldMapped.get(uniqueList.get(i)) == null ? uniqueList.get(i) : fieldMapped.get(uniqueList.get(i));
				Object value = next.get(key);
				// 日期和数值统一格式后比较，如5.20与5.2视为相同
				String valueStr = "";
				if(value instanceof  Date){
					valueStr = ((Date)value).getTime()+"";
				}else if(value instanceof BigDecimal ){
					valueStr = ((BigDecimal)value).stripTrailingZeros().toPlainString();
				}else {
					valueStr =  value == null ? "" : value.toString();
				}
				sb.append(valueStr).append('\u0001');
			}
			if (removeSet.contains(sb.toString())) {
				ids.add(next.getLong("id"));
			}
		}
		return ids;
	}

	private static EdQueryComInfo BuildComInfo(String modelSNumber, String groupNumber, String extNumber, EDSaveComInfo eci) {
		EdQueryComInfo eqi = new EdQueryComInfo(modelSNumber, groupNumber, extNumber);
		eqi.setDimselects(eci.getDims());
		eqi.setExtselects(eci.getCols());
		Map<String, String> fixedDimension = eci.getfixedDimension();
		eqi.addDimFilter(DimEntityNumEnum.ENTITY.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.ENTITY.getNumber())});
		eqi.addDimFilter(DimEntityNumEnum.YEAR.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.YEAR.getNumber())});
		eqi.addDimFilter(DimEntityNumEnum.PERIOD.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.PERIOD.getNumber())});
		eqi.addDimFilter(DimEntityNumEnum.CURRENCY.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.CURRENCY.getNumber())});
		eqi.addDimFilter(DimEntityNumEnum.SCENARIO.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.SCENARIO.getNumber())});
		eqi.addDimFilter(DimEntityNumEnum.PROCESS.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.PROCESS.getNumber())});
		eqi.addDimFilter(DimEntityNumEnum.AUDITTRIAL.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.AUDITTRIAL.getNumber())});
		return eqi;

	}

	/**
	 * Builds the save command for one extension area. The fixed dimensions come from the context,
	 * plus Currency, AuditTrail and Process from the view; the first element of the returned pair
	 * is false when the org may not receive imported data.
	 */
	private static Pair<Boolean, EDSaveComInfo> getSaveInfo(ExcelRptImportContext ctx, ExtendsModel extendsModel, Map<String, String> filterView, Map<String, Integer> extHeadMapNum2Index) {
		Pair<Boolean, String> entityPair = checkEntity(ctx);
		if (!entityPair.p1) {
			return Pair.onePair(false, null);
		}
		EDSaveComInfo eci = new EDSaveComInfo(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
		// 不校验已经手动处理过唯一值
		eci.setIgnoreuniquevalue(true);
		// 父组织编码
		String parenNumber = MemberReader.findEntityMemberById((Long) ctx.getModel().p1, (Long) ctx.getOrg().p1).getParent().getNumber();
		eci.setParentOrg(parenNumber);
		Map<String, String> fixDim = new HashMap<>(8);
		fixDim.put("Entity", ctx.getOrg().p2);
		fixDim.put("Year", ctx.getYear().p2);
		fixDim.put("Period", ctx.getPeriod().p2);
		fixDim.put("Scenario", ctx.getScene().p2);
		for (Map.Entry<String, String> view : filterView.entrySet()) {
			if ("Currency".equals(view.getKey()) || "AuditTrail".equals(view.getKey())) {
				fixDim.put(view.getKey(), view.getValue());
			} else if ("Process".equals(view.getKey())) {
				// entityPair有值时以其为准
				fixDim.put(view.getKey(), entityPair.p2 == null ? view.getValue() : entityPair.p2);
			}
		}
		eci.setFixDim(fixDim);
		// Collectors.toMap throws on duplicate keys, so extension field numbers must be unique
		// within the model.
		Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream()
				.collect(Collectors.toMap(e -> e.getExtField().getNumber(), v -> v.getExtField().getMapped()));
		String[] cols = new String[extField2Mapped.size()];
		int i = 0;
		for (String key : extField2Mapped.keySet()) {
			cols[i++] = key;
		}
		eci.setCols(cols);
		List<String> dimList = new ArrayList<>();
		for (String key : extHeadMapNum2Index.keySet()) {
			//基础维度 扩展数据的扩展字段名和维度编码不能相同
			if (!fixDim.containsKey(key) && !extField2Mapped.containsKey(key) || "Entity".equals(key)) {
				dimList.add(key);
			}
		}
		String[] dims = dimList.toArray(new String[0]);
		eci.setDims(dims);
		return Pair.onePair(true, eci);
	}

	/**
	 * Orgs whose third context element is true pass with no Process override. Other orgs pass only
	 * when their merge data source is CSTE, which forces Process to "EIRpt"; all remaining orgs
	 * are refused.
	 */
	private static Pair<Boolean, String> checkEntity(ExcelRptImportContext ctx) {
		if (ctx.getOrg().p3) {
			return Pair.onePair(true, null);
		}
		MergeDataSourceEnum mergeSource = MergeControlHelper.getMergeSource(ctx.getModel().p1, ctx.getScene().p1, ctx.getYear().p1, ctx.getPeriod().p1, ctx.getOrg().p1);
		if (mergeSource == MergeDataSourceEnum.CSTE) {
			return Pair.onePair(true, "EIRpt");
		} else {
			return Pair.onePair(false, null);
		}
	}

	/**
	 * Converts every imported row of one extension area into a value row of eci. Float-dimension
	 * values are turned from member names into numbers, the other values are converted by field
	 * type, and rows hitting a locked member combination are skipped and recorded in warnRpt. Any
	 * conversion error fails the whole area.
	 */
	private static Pair<Boolean, String> checkData(Map<String, Integer> extHeadMapNum2Index, Map<Integer, String> extHeadMapIndex2Num,
	                                               List<Object> objects, Map<String, Set<String>> floatMap, ExcelRptImportContext ctx,
	                                               EDSaveComInfo eci, Map<String, String> fieldMapped, String tempNumber, int dataUnit, Map<String, String> warnRpt, String pre) {
		Long modelId = (Long) ctx.getModel().p1;
		// 校验并获取number值
		Map<String, Map<String, String>> checkMap = getCheckMap(floatMap, extHeadMapNum2Index, objects, modelId);
		Map<String, Integer> extMappingMap = getMappingMap(eci.getCols());
		Map<String, Integer> dimMappingMap = getMappingMap(eci.getDims());
		StringBuilder dataError = new StringBuilder();
		StringBuilder formatError = new StringBuilder();
		for (Object obj : objects) {
			Map<String, Object> map = (Map<String, Object>) obj;
			Object[] extData = new Object[eci.getCols().length];
			String[] dimData = new String[eci.getDims().length];
			for (Map.Entry<String, Object> data : map.entrySet()) {
				String key = data.getKey();
				// Keys have the form "row#col"; the column part indexes the area's header to find
				// the field or dimension.
				String col = key.split(KEY_SPLIT)[1];
				Object value = data.getValue();
				String dim = extHeadMapIndex2Num.get(Integer.parseInt(col));
				Set<String> numberSet = floatMap.get(dim);
				if (numberSet == null) {
					boolean isSetValue = setDataValue(extMappingMap, dimMappingMap, extData, dimData, dim, value, fieldMapped, dataUnit);
					// Error text stops growing once it reaches about ERRORMSG_LENGTH characters;
					// the check comes before appending, so the limit can be passed by one entry.
					if (!isSetValue && formatError.length() < ERRORMSG_LENGTH) {
						appendDataError(formatError, dim,(String)ctx.getCell2cell().get(tempNumber + key + pre), value);
					}
				} else {
					// checkMap maps member names to numbers, so a value that is not a member name
					// in this dimension, or whose member is not in the allowed set, is reported as
					// out of range.
					String number = checkMap.get(dim).get(value.toString());
					if (number != null && !numberSet.contains(number)) {
						number = null;
					}
					if (number == null && dataError.length() < ERRORMSG_LENGTH) {
						appendDataError(dataError, dim,(String)ctx.getCell2cell().get(tempNumber + key + pre), value);
					} else if (number != null) {
						boolean isSetValue = setDataValue(extMappingMap, dimMappingMap, extData, dimData, dim, number, fieldMapped, dataUnit);
						if (!isSetValue && formatError.length() < ERRORMSG_LENGTH) {
							appendDataError(formatError, dim,(String)ctx.getCell2cell().get(tempNumber + key + pre), value);
						}
					}
				}
			}
			String lockDim = (String) ctx.getCustomParam().get(LOCK_DIM);
			boolean islock = IntegrationUtil.checkLock(eci.getDims(), dimData, lockDim, warnRpt, (Long) ctx.getModel().p1, ctx.getScene().p2, ctx.getOrg().p2, ctx.getYear().p2, ctx.getPeriod().p2, ctx.getCurrency().p2);
			if (!islock) {
				eci.addValue(extData, dimData);
			}
		}
		String error = "";
		if (dataError.length() > 0) {
			error = String.format(ResManager.loadKDString("数据不在模板设置的成员范围内：%1$s。", "ExcelRptImportHandler_26", FI_BCM_FORMPLUGIN, new Object[0]), dataError);
		}
		if (formatError.length() > 0) {
			error = error + String.format(ResManager.loadKDString("格式转换错误：%1$s。", "ExcelRptImportHandler_27", FI_BCM_FORMPLUGIN, new Object[0]), formatError);
		}
		if (StringUtil.isEmptyString(error)) {
			return Pair.onePair(true, "");
		} else {
			return Pair.onePair(false, error);
		}
	}

	private static void appendFormatError(StringBuilder formatError, String error) {
		formatError.append("[");
		formatError.append(error);
		formatError.append("]");
	}

	private static void appendDataError(StringBuilder dataError, String dim, String cell, Object value) {
		dataError.append("[");
		dataError.append(dim);
		dataError.append(":");
		dataError.append(cell);
		dataError.append(":");
		dataError.append(value);
		dataError.append("]");
	}

	/**
	 * Per float dimension, collects the values at that dimension's column across all rows and maps
	 * member name to number. When names repeat within the dimension, the last queried number wins.
	 */
	private static Map<String, Map<String, String>> getCheckMap(Map<String, Set<String>> floatMap, Map<String, Integer> extHeadMapNum2Index, List<Object> objects, Long modelId) {
		QFilter modelQf = new QFilter("model", "=", modelId);
		Map<String, Map<String, String>> checkMap = new HashMap<>(16);
		for (String key : floatMap.keySet()) {
			Integer index = extHeadMapNum2Index.get(key);
			List<String> nameList = new ArrayList<>(16);
			for (Object obj : objects) {
				Map<String, Object> map = (Map<String, Object>) obj;
				// Every key in a row map shares the same row prefix, so the first key is enough to
				// build the key for another column of that row.
				String first = map.keySet().stream().findFirst().get();
				String pre = first.split(KEY_SPLIT)[0];
				nameList.add((String) map.get(pre + KEY_SPLIT + index));
			}
			String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(key);
			QFilter dimQf = new QFilter("dimension.number", "=", key);
			QFilter nameQf = new QFilter("name", "in", nameList);
			DynamicObjectCollection query = QueryServiceHelper.query(entity, "name, number", new QFilter[]{modelQf, dimQf, nameQf});
			Map<String, String> checkDimMap = new HashMap<>(16);
			for (DynamicObject obj : query) {
				checkDimMap.put(obj.getString("name"), obj.getString("number"));
			}
			checkMap.put(key, checkDimMap);
		}
		return checkMap;
	}

	/**
	 * The fieldMapped argument here holds field type codes (the second map from getFieldMapped).
	 * Returns false when the value cannot be converted, which the caller reports as a format
	 * error.
	 */
	private static boolean setDataValue(Map<String, Integer> extMappingMap, Map<String, Integer> dimMappingMap,
	                                    Object[] extData, String[] dimData, String dim, Object value, Map<String, String> fieldMapped, int dataUnit) {
		if (dimMappingMap.containsKey(dim)) {
			dimData[dimMappingMap.get(dim)] = value.toString();
		} else if (extMappingMap.containsKey(dim)) {
			int type = Integer.parseInt(fieldMapped.get(dim));
			Object data = null;
			try {
				if (value == null
						|| (value instanceof String && StringUtil.isEmptyString((String) value))) {
					// Empty numeric fields are stored as 0; empty fields of other types stay null.
					if ((DataTypeEnum.DEFAULT.getCode() == type || DataTypeEnum.CURRENCY.getCode() == type
							|| DataTypeEnum.UNCURRENCY.getCode() == type || DataTypeEnum.PROPORTION.getCode() == type)) {
						data = new BigDecimal(0);
					}
				} else if (DataTypeEnum.DEFAULT.getCode() == type || DataTypeEnum.CURRENCY.getCode() == type
						|| DataTypeEnum.UNCURRENCY.getCode() == type || DataTypeEnum.PROPORTION.getCode() == type) {
					BigDecimal dataBig = new BigDecimal(value.toString());
					if (DataTypeEnum.DEFAULT.getCode() == type || DataTypeEnum.CURRENCY.getCode() == type) {
						// Only DEFAULT and CURRENCY amounts are scaled by the data unit. For
						// example, 1.5 with a unit of 4 becomes 15000, while UNCURRENCY and
						// PROPORTION values are stored as given.
						dataBig = dataBig.multiply(new BigDecimal(10).pow(dataUnit));
					}
					data = dataBig;
				} else if (DataTypeEnum.DATETP.getCode() == type) {
					if (value instanceof java.util.Date) {
						data = value;
					} else {
						data = DateTimeUtils.parseStrDate(value.toString());
					}
				} else if (DataTypeEnum.TXT.getCode() == type) {
					data = value.toString();
				}
			} catch (Throwable e) {
				log.error("turn format error", e);
				return false;
			}
			extData[extMappingMap.get(dim)] = data;
		}
		return true;
	}

	private static Map<String, Integer> getMappingMap(String[] cols) {
		Map<String, Integer> mappingMap = new HashMap<>(16);
		for (int i = 0; i < cols.length; i++) {
			mappingMap.put(cols[i], i);
		}
		return mappingMap;
	}

	/**
	 * Rejects an import whose rows repeat the same combination of unique-field values. Unique
	 * fields without a mapped column are not part of the key.
	 */
	private static Pair<Boolean, String> checkUnique(List<String> uniqueList, Map<String, Integer> extHeadMap, List<Object> dataList, ExcelRptImportContext ctx, String tempNumber, String pre) {
		if (uniqueList.size() == 0) {
			return Pair.onePair(true, "");
		}
		List<Integer> indexList = new ArrayList<>(16);
		//获取数据下标
		for (String input : uniqueList) {
			Integer index = extHeadMap.get(input);
			if (index != null) {
				indexList.add(index);
			}
		}
		Set<String> uniqueSet = new HashSet<>(16);
		StringBuilder errorMsg = new StringBuilder();
		for (Object obj : dataList) {
			Map<String, Object> map = (Map<String, Object>) obj;
			String first = map.keySet().stream().findFirst().get();
			String preKey = first.split(KEY_SPLIT)[0];
			StringBuilder sb = new StringBuilder();
			StringBuilder errorSb = new StringBuilder("[");
			for (Integer index : indexList) {
				String key = preKey + KEY_SPLIT + index;
				Object value = map.get(key);
				// A row with no value in a unique column aborts the whole import rather than just
				// this template.
				if (value == null) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("唯一值和必录项必须做映射：%1$s。", "ExcelRptImportHandler_29", FI_BCM_FORMPLUGIN, new Object[0]), tempNumber));
				}
				sb.append(value.toString());
				errorSb.append((String)ctx.getCell2cell().get(tempNumber + key + pre)).append(":").append(value.toString()).append(";");
			}
			errorSb.append("]");
			if (!uniqueSet.add(sb.toString())) {
				if (errorMsg.length() < ERRORMSG_LENGTH) {
					errorMsg.append(errorSb);
				}
			}
		}
		if (errorMsg.length() > 0) {
			return Pair.onePair(false, String.format(ResManager.loadKDString("唯一性重复：%1$s。", "ExcelRptImportHandler_25", FI_BCM_FORMPLUGIN, new Object[0]), errorMsg));
		}
		return Pair.onePair(true, "");
	}

	/**
	 * Returns two maps: field or dimension number to mapped storage field, and extension field
	 * number to data type code. Enum fields take their enum item's data type.
	 */
	private static Pair<Map<String, String>, Map<String, String>> getFieldMapped(Long modelId) {
		//字段编码对应字段映射
		DynamicObjectCollection extModel = QueryServiceHelper.query("bcm_structofextend", "number,fieldmapped, datatype,enumitem.datatype", new QFilter[]{new QFilter("model", "=", modelId)});
		DynamicObjectCollection userDefined = QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("issysdimension", "=", "0")});
		Map<String, String> fieldMapped = new HashMap<>(16);
		Map<String, String> fieldType = new HashMap<>(16);
		for (DynamicObject object : extModel) {
			fieldMapped.put(object.getString("number"), object.getString("fieldmapped"));
			if (DataTypeEnum.ENUMTP.getCode() == Integer.parseInt(object.getString("datatype"))) {
				fieldType.put(object.getString("number"), object.getString("enumitem.datatype"));
			} else {
				fieldType.put(object.getString("number"), object.getString("datatype"));
			}
		}
		for (DynamicObject object : userDefined) {
			fieldMapped.put(object.getString("number"), object.getString("fieldmapped"));
		}
		return Pair.onePair(fieldMapped, fieldType);
	}

	/**
	 * Each required field that has a column must be non-empty in every imported row. If no row has
	 * any value in that column, the field is reported once with an empty cell. Required fields
	 * without a column are not checked.
	 */
	private static Pair<Boolean, String> checkMustInput(List<FieldEntry> fieldList, Map<String, Integer> extHeadMap, List<Object> objects, ExcelRptImportContext ctx, String tempNumber, String pre) {
		List<String> inputList = fieldList.stream().filter(f -> f.getIsNecessary()).map(f -> f.getNumber()).collect(Collectors.toList());
		StringBuilder errorMsg = new StringBuilder();
		for (String input : inputList) {
			Integer col = extHeadMap.get(input);
			if (col != null) {
				String key = KEY_SPLIT + col;
				boolean isHasMustIn = false;
				for (Object obj : objects) {
					Map<String, Object> map = (Map<String, Object>) obj;
					for (Map.Entry<String, Object> entry : map.entrySet()) {
						if (entry.getKey().endsWith(key)) {
							isHasMustIn = true;
							if (entry.getValue() == null) {
								if (errorMsg.length() < ERRORMSG_LENGTH) {
									appendInputMsg(errorMsg, input,(String)ctx.getCell2cell().get(tempNumber + entry.getKey() + pre));
								}
							} else if (entry.getValue() instanceof String && StringUtil.isEmptyString(entry
									.getValue().toString())) {
								if (errorMsg.length() < ERRORMSG_LENGTH) {
									appendInputMsg(errorMsg, input,(String)ctx.getCell2cell().get(tempNumber + entry.getKey() + pre));
								}
							}
						}
					}
				}

				if (!isHasMustIn && errorMsg.length() < ERRORMSG_LENGTH) {
					appendInputMsg(errorMsg, input, "");
				}
			}
		}
		if (errorMsg.length() > 0) {
			return Pair.onePair(false, String.format(ResManager.loadKDString("未填写必录字段：%1$s。", "ExcelRptImportHandler_24", FI_BCM_FORMPLUGIN, new Object[0]), errorMsg));
		}
		return Pair.onePair(true, "");
	}

	private static void appendInputMsg(StringBuilder errorMsg, String input, String cell) {
		errorMsg.append("[");
		errorMsg.append(input);
		errorMsg.append("->");
		errorMsg.append(cell);
		errorMsg.append("]");
	}

	private static ExtendsModel getExtendsModel(String extModelNumber, Long modelId) {
		QFilter modelQf = new QFilter("model", "=", modelId);
		QFilter numberQf = new QFilter("number", "=", extModelNumber);
		DynamicObject extendModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
				new QFilter[]{modelQf, numberQf});
		return new ExtendsModel(extendModel.getLong("id"));
	}

	/**
	 * Float dimensions with member scopes accept every member the scopes expand to; a float
	 * dimension with no scope accepts only its single member. When the data-source org is shown,
	 * Entity is limited to the current org.
	 */
	private static Map<String, Set<String>> getFloatMap(ExtendInfo extendInfo, ExcelRptImportContext ctx) {
		Long modelId = (Long) ctx.getModel().p1;
		// 浮动维度
		Map<String, Set<String>> floatMap = new HashMap<>(16);
		List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
		for (FloatDimInfo fdi : floatdims) {
			String number = fdi.getDimension().getNumber();
			Set<String> numberSet = new HashSet<>(16);
			if (fdi.getDynaMembScopes().size() > 0) {
				for (DynaMembScopeInfo dmsi : fdi.getDynaMembScopes()) {
					MembRangeItem rangItem = new MembRangeItem(fdi.getDimension().getUqCode(),
							dmsi.getMember().getId(),
							dmsi.getMember().getNumber(),
							RangeEnum.getRangeByVal(dmsi.getRangeId()),
							dmsi.isCustom(), modelId);
					rangItem.matchItems(c -> numberSet.add(c.getNumber()));
				}
			} else if (fdi.getMember() != null) {
				numberSet.add(fdi.getMember().getNumber());
			}
			floatMap.put(number, numberSet);
		}
		if (extendInfo.isShowDataSourceOrg()) {
			Set<String> numberSet = new HashSet<>(16);
			numberSet.add(ctx.getOrg().p2);
			floatMap.put("Entity", numberSet);
		}
		return floatMap;
	}

	/**
	 * 方案启用运算时，在线程池中执行运算
	 */
	private static void executeCalculate(ExcelRptImportContext ctx) {
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "calculate", new QFilter[]{new QFilter("id", "=", ctx.getScheme())});
		if ("true".equals(scheme.getString("calculate"))) {
			IRunner runner = () -> {
				log.info(
						"executeCalculate param is:" + ctx.getModel().p2 + ";" + ctx.getOrg().p2 + ";" + ctx.getScene()
								.p2 + ";" + ctx.getYear().p2 + ";" + ctx.getPeriod().p2);
				MergeControlService.getInstance()
						.executeCalculate(ctx.getModel().p2, ctx.getOrg().p2, ctx.getScene().p2,
								ctx.getYear().p2, ctx.getPeriod().p2);
			};
			ThreadPoolService.runInCalAfterIntegrateThread(runner);
		}
	}

	/**
	 * The workbook type follows the file name's extension; any other extension leaves the book
	 * null. An input that is not OOXML is reported as an expired upload.
	 */
	private static void setBook(ExcelRptImportContext ctx) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		try (InputStream inputStream = service.getInputStream(ctx.getUrl())) {
			Workbook workBook = null;
			if (ctx.getUrl().endsWith("xls")) {
				workBook = new HSSFWorkbook(inputStream);
			} else if (ctx.getUrl().endsWith("xlsx")) {
				workBook = new XSSFWorkbook(inputStream);
			}
			ctx.setBook(workBook);
		} catch (Exception e) {
			log.error("setBook error ", e);
			if (e instanceof NotOfficeXmlFileException) {
				throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "ExcelRptImportHandler_23", FI_BCM_FORMPLUGIN, new Object[0]));

			}
			throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}
	}

	/**
	 * 匹配导入数据并写入Olap，更新报表记录和导入日志
	 */
	private static void doOutput(ExcelRptImportContext ctx, Map<String, Object> data, Map<String, Object> failRpt) {
		if (CollectionUtils.isEmpty(data)) {
			return;
		}

		ctx.setDefaultMembers(getTemplateDimMap(ctx));

		List<String> allDim = DimensionServiceHelper.getAllDim((Long) ctx.getModel().p1);
		// 构造保存的cellset
		SaveCommandInfo info = new SaveCommandInfo();
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		info.setMeasures(new String[]{measure});
		OlapCommandUtil.addSourceMeasure((String) ctx.getModel().p2, info, OlapSourceEnum.I1);
		info.setDimensions(allDim.toArray(new String[0]));
		CellSet cellSets = new CellSet(allDim.toArray(new String[0]), new String[]{measure});
		Map<Long, String> successRpt = new HashMap<>(16);
		Map<String, String> warnRpt = new HashMap<>(16);
		Map<Long, String> noDimRptDataModels = new HashMap<>(16);
		// 扩展数据
		doOutputExtend(ctx, data, failRpt, successRpt, warnRpt);
		// 固定区域
		Map<String, Object> fixData = (Map<String, Object>) data.get("fix");
		// key: 模板编码, value: Map<row#col, 单值>
		for (Map.Entry<String, Object> entry : fixData.entrySet()) {
			if (failRpt.containsKey(entry.getKey())) {
				continue;
			}
			Map<String, Object> dataAxis = (Map<String, Object>) entry.getValue();
			if (CollectionUtils.isEmpty(dataAxis)) {
				continue;
			}
			TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
			SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
			int dataUnit = getDataUnit((Integer) spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());
			// 取下页维度成员
			Map<String, String> filterView = getFilterView(ctx, model, false);
			// 校验方案中的模版是否设置下页维度
			if (filterView.get(PresetConstant.FY_DIM) == null || filterView.get(PresetConstant.PERIOD_DIM) == null) {
				failRpt.put(entry.getKey(),
						ResManager.loadKDString("财年期间在行列维的报表暂不支持导入。", "ExcelRptImportHandler_13", FI_BCM_FORMPLUGIN, new Object[0]));
				continue;
			}
			// 按维度保存，逐个单元格写入Olap数据
			if (model.isSaveByDim()) {
				Set<String> pageDim = getPageDim(model);
				analysisFix(ctx, info, cellSets, warnRpt, spread, filterView, dataAxis, allDim, measure, dataUnit, entry.getKey(), failRpt, pageDim);
			} else {
				// 不按维度保存，把数据写入报表数据模型
				String rptDataModel = analysisFixSaveNotByDim(spread, dataAxis);
				noDimRptDataModels.put(model.getId(), rptDataModel);
			}
			if (failRpt.get(entry.getKey()) != null) {
				continue;
			}
			successRpt.put(model.getId(), model.getNumber());
		}

		// 浮动区域
		Map<String, Object> floatData = (Map<String, Object>) data.get("float");
		for (Map.Entry<String, Object> entry : floatData.entrySet()) {
			if (failRpt.containsKey(entry.getKey())) {
				continue;
			}
			Map<String, Object> oneRptData = (Map<String, Object>) entry.getValue();
			Map<String, List<Object>> f_data = (Map<String, List<Object>>) oneRptData.get("f_data");
			TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
			SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
			int dataUnit = getDataUnit((Integer) spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());
			Map<String, String> filterView = getFilterView(ctx, model, false);
			// 校验方案中的模版是否设置下页维度
			if (filterView.get(PresetConstant.FY_DIM) == null || filterView.get(PresetConstant.PERIOD_DIM) == null) {
				failRpt.put(entry.getKey(),
						ResManager.loadKDString("财年期间在行列维的报表暂不支持导入。", "ExcelRptImportHandler_13", FI_BCM_FORMPLUGIN, new Object[0]));
				continue;
			}
			Set<String> pageDim = getPageDim(model);
			boolean isDirectHoriz = DynamicUtils.isDirectHoriz(spread);

			List<BasePointInfo> basePointInfos = new ArrayList<>(10);
			List<int[]> dataStartPosition = new ArrayList<>(10);
			for (PositionInfo p : FloatLogicImpl
					.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), isDirectHoriz)) {
				if (p.isFloatPosition()) {
					basePointInfos.addAll(p.getBasePoints());
					int[] start = ExcelUtils.pos2Point(p.getStartPosition()).toArray();
					for (BasePointInfo bp : p.getBasePoints()) {
						dataStartPosition.add(start);
					}
				}
			}
			List<Pair<List<String>, Object>> tempData = new ArrayList<>();
			for (Map.Entry<String, List<Object>> fentry : f_data.entrySet()) {
				Map<Integer, String> seqMap = new HashMap<>();
				// "f_N" is 1-based; basePointInfos and dataStartPosition hold one entry per base
				// point of every float position, in the same sorted order, so both lists share
				// this index.
				Integer index = Integer.parseInt(fentry.getKey().replace(F_PRE, "")) - 1;
				BasePointInfo basePoint = basePointInfos.get(index);
				// 浮动范围
				String dynaRange = basePoint.getDynaRange();
				String[] range = dynaRange.split(":");
				int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
				// 动态列：列号 -> 维度编码
				Map<Integer, String> dynColMap = new HashMap<>();
				Map<String, String> fixFloatMap = new HashMap<>();
				Map<String, String> hideFloatMap = new HashMap<>();
				Map<String, List<DynaMembScopeInfo>> scopeMap = new HashMap<>();
				boolean hasSeq = false;
				String seqDim = null;
				
				// Each inner line plays one role: a sequence line, a dynamic column (offset set)
				// whose values are read from the sheet, a hidden line that copies another
				// dimension's member, or a fixed member.
				for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
					if (line.isSeq()) {
						hasSeq = true;
						seqDim = line.getDynaMembScopes().get(0).getMember().getDimension().getNumber();
						continue;
					}
					if (line.getOffset() != -1) {
						// The column is absolute: the float range's start column plus the line
						// offset, matching the column part of the data keys.
						dynColMap.put(startXY[0] + line.getOffset(), line.getDimension().getNumber());
						List<DynaMembScopeInfo> scopes = line.getDynaMembScopes();
						if (scopes.isEmpty()) {
							setDefaultScope((Long) ctx.getModel().p1, line, scopes);
						}
						scopeMap.put(line.getDimension().getNumber(), scopes);
						continue;
					} else {
						if (line.isIshide()) {
							hideFloatMap.put(line.getDimension().getNumber(), line.getNumberfrom());
							continue;
						}
						// fix dim
						fixFloatMap.put(line.getDynaMembScopes().get(0).getMember().getDimension().getNumber(),
								line.getDynaMembScopes().get(0).getMember().getNumber());
					}
				}

				// 校验当前浮动区下全部行数据维度成员的合法性：只要有一条不合法，不导入该sheet的数据，
				Map<String, Set<String>> allFloatMembers = new HashMap<>(16);
				for (Object dr : fentry.getValue()) {
					Map<String, Object> dataRow = (Map<String, Object>) dr;
					dataRow.forEach((axis, v) -> {
						int col = Integer.parseInt(axis.split(KEY_SPLIT)[1]);
						String dim = dynColMap.get(col);
						if (!StringUtils.isEmpty(dim)) {
							Set<String> members = allFloatMembers.computeIfAbsent(dim, k -> new HashSet<>(16));
							// Float members must be text; a numeric cell aborts the whole import
							// with the column named.
							if (v instanceof  Double) {
								throw new KDBizException(String.format(ResManager.loadKDString("模板%1$s（%2$s）对应的数据第%3s列浮动成员为数值类型，包含数值:%4$s，浮动成员只支持文本格式。", "ExcelRptImportHandler_11", FI_BCM_FORMPLUGIN,  new Object[0]), model.getName(), model.getNumber(),ExcelUtils.int2pos(col), v.toString()));
							}
							if (!StringUtils.isEmpty(((String)v).trim())) {
								members.add(((String)v).trim());
							}
							
						}
					});
				}
				boolean isCheckPass = true;
				// p1: 没有映射的数据，p2: 维度 -> (导入值 -> 成员编码)
				Pair<List<Map<String, String>>, Map<String, Map<String, String>>> mappedMember = checkMembers(ctx,
						allFloatMembers, scopeMap, model, dynaRange);
				if (!CollectionUtils.isEmpty(mappedMember.p1)) {
					isCheckPass = false;
					List<Map<String, String>> reportList = (List<Map<String, String>>) failRpt.get(model.getNumber());
					if (reportList == null) {
						failRpt.put(model.getNumber(), mappedMember.p1);
					} else {
						reportList.addAll(mappedMember.p1);
					}
				}
				if (!isCheckPass) {
					continue;
				}
				Map<Integer, Map<String, String>> rowMap = new HashMap<>();
				for (Object dr : fentry.getValue()) {
					Map<String, Object> dataRow = (Map<String, Object>) dr;
					dataRow.forEach((axis, v) -> {
						int row = Integer.parseInt(axis.split(KEY_SPLIT)[0]);
						int col = Integer.parseInt(axis.split(KEY_SPLIT)[1]);
						String dim = dynColMap.get(col);
						if (!StringUtils.isEmpty(dim)) {
							String trimedV = ((String)v).trim();
							Map<String, String> dimMap = rowMap.computeIfAbsent(row, k -> new HashMap<>());
							if (mappedMember.p2.get(dim) != null) {
								dimMap.put(dim, mappedMember.p2.get(dim).getOrDefault(trimedV, trimedV));
							} else {
								dimMap.put(dim, trimedV);
							}
						}
					});
				}
				// Rows with the same dynamic-member combination get consecutive sequence members.
				// For example, two rows both keyed "A_B_" receive seqNumbers[0] and seqNumbers[1].
				// More rows than sequence members aborts the import.
				if (hasSeq && rowMap.size() > 0) {
					List<String> seqNumbers = (List<String>) ThreadCache.get("seqNumbers_" + model.getNumber(),
							() -> new SeqLogicImpl(spread, (Long) ctx.getModel().p1, isDirectHoriz).getSeqnumbers());
					if (rowMap.size() > seqNumbers.size()) {
						throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中序号成员最多支持%3$s个，导入数据超出序号成员个数。",
								"ExcelRptImportHandler_16", FI_BCM_FORMPLUGIN, new Object[0]), model.getName(), model.getNumber(), seqNumbers.size()));
					}
					Map<String, Integer> counterMap = new HashMap<>(rowMap.size());
					for (Map.Entry<Integer, Map<String, String>> rowEntry : rowMap.entrySet()) {
						StringBuilder key = new StringBuilder();
						for (String dim : dynColMap.values()) {
							key.append(rowEntry.getValue().get(dim)).append('_');
						}
						Integer count = counterMap.get(key.toString());
						if (count == null) {
							count = 1;
						} else {
							count++;
						}
						counterMap.put(key.toString(), count);
						seqMap.put(rowEntry.getKey(), seqNumbers.get(count - 1));
					}

				}
				Map<Integer, Map<String, String>> colMap = new HashMap<>(16);
				basePoint.getFixMemberPosition().forEach((col, dims) -> {
					// Fixed-member columns are offset by the float position's start column to get
					// absolute columns.
					Integer key = dataStartPosition.get(index)[0] + col;
					Map<String, String> dimMap = colMap.computeIfAbsent(key, k -> new HashMap<>(16));
					for (IDimMember dim : dims) {
						dimMap.put(dim.getDimension().getNumber(), dim.getNumber());
					}
				});

				for (Object dr : fentry.getValue()) {
					Map<String, Object> dataRow = (Map<String, Object>) dr;
					for (Map.Entry<String, Object> dataRowEntry : dataRow.entrySet()) {
						int row = Integer.parseInt(dataRowEntry.getKey().split(KEY_SPLIT)[0]);
						int col = Integer.parseInt(dataRowEntry.getKey().split(KEY_SPLIT)[1]);
						if (dynColMap.containsKey(col)) {
							continue;
						}
						Map<String, String> dimMap = new HashMap<>();
						if (rowMap.get(row) == null) {
							throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中第%3$s行未设置维度组合，如果不需要导入，可以清除该表单元格映射后再试。", "ExcelRptImportHandler_2", FI_BCM_FORMPLUGIN, new Object[0]), model.getName(), model.getNumber(), row + 1));
						}
						if (colMap.get(col) == null) {
							throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中第%3$s列未设置维度组合，如果不需要导入，可以清除该表单元格映射后再试。", "ExcelRptImportHandler_3", FI_BCM_FORMPLUGIN, new Object[0]), model.getName(), model.getNumber(), ExcelUtils.int2pos(col)));
						}
						// Later puts win: row members, then column members, then fixed float
						// members, and finally the view members override all of them.
						rowMap.get(row).forEach(dimMap::put);
						colMap.get(col).forEach(dimMap::put);
						fixFloatMap.forEach(dimMap::put);
						filterView.forEach(dimMap::put);

						// A hidden line copies the member already chosen for dimension v into
						// dimension k.
						hideFloatMap.forEach((k, v) -> {
							// 循环替换
							String s = dimMap.put(k, dimMap.get(v));
						});
						if (hasSeq) {
							dimMap.put(seqDim, seqMap.get(row));
						}
						List<String> members = new ArrayList<>(10);
						for (String dim : allDim) {
							String m = dimMap.get(dim);
							if (StringUtils.isEmpty(m)) {
								// Only the MyCompany dimension may stay empty; it defaults to the
								// current org. Any other empty dimension aborts the import with
								// the row's data.
								if (!PresetConstant.MYCOMPANY_DIM.equals(dim)) {
									throw new KDBizException(
											String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中维度%3$s存在成员为空。",
													"ExcelRptImportHandler_4", FI_BCM_FORMPLUGIN, new Object[0]),
											model.getName(), model.getNumber(), dim) + "\n"
													+ String.format(ResManager.loadKDString("dataRow:%1$s",
													"ExcelRptImportHandler_19", FI_BCM_FORMPLUGIN, new Object[0]),
													JSON.toJSONString(dr)));
								} else {
									m = (String) ctx.getOrg().p2;
								}
							}

							IDNumberTreeNode memb;
							memb = MemberReader.findMemberByNumber((String) ctx.getModel().p2, dim, m);
							if (NOT_FOUND.equals(memb.getNumber())) {
								throw new KDBizException(
										String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中维度%3$s中不存在成员%4$s。",
												"ExcelRptImportHandler_18", FI_BCM_FORMPLUGIN, new Object[0]),
												model.getName(), model.getNumber(), dim, m));
							}

							// 集成参数-启用 该参数-包公司导入到自己主体
							memb = getAssoStoreMem(ctx, memb, pageDim);

							// 不可存储的成员不录入
							if (!checkCanSave(memb, dim)) {
								// Leaving the loop early keeps members shorter than allDim, which
								// skips this cell below.
								break;
							}

							members.add(memb.getNumber());
						}
						// 如果不够一个存储定位，不录入数据
						if (members.size() == allDim.size()) {
							Map<String, String> dim2Members = getDim2MembersMap(allDim, dimMap, new HashMap<>(1));
							DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache((Long) ctx.getModel().p1, dim2Members, dataTypeMap);
							String cellValue = (String) dataRowEntry.getValue();
							// 获取OlapValue
							Object value = getOlapValue(cellValue, dataType, dataUnit, ExcelUtils.int2pos(col), model.getNumber(), failRpt);

							tempData.add(Pair.onePair(members, value));
						}
					}
				}
				seqMap.clear();
			}
			// Failed checks or conversions anywhere in the template stop all of its data,
			// including its fixed cells, from being written.
			if (failRpt.get(model.getNumber()) != null) {
				continue;
			}
			Map<String, Object> gData = (Map<String, Object>) oneRptData.get("g_data");
			analysisFix(ctx, info, cellSets, warnRpt, spread, filterView, gData, allDim, measure, dataUnit, model.getNumber(), failRpt, pageDim);
			if (failRpt.get(model.getNumber()) != null) {
				continue;
			}
			// Locked member combinations are left out of the CellSet and reported through warnRpt
			// instead.
			tempData.forEach(d -> {
				String[] saveDimNums = d.p1.toArray(new String[0]);
				String lockDim = (String) ctx.getCustomParam().get(LOCK_DIM);
				boolean islock = IntegrationUtil.checkLock(info, allDim, saveDimNums, lockDim, warnRpt, (Long) ctx.getModel().p1, ctx.getScene().p2, ctx.getOrg().p2, ctx.getYear().p2, ctx.getPeriod().p2, ctx.getCurrency().p2);
				if (!islock) {
					cellSets.set(saveDimNums, measure, d.p2);
				}
			});
			successRpt.put(model.getId(), model.getNumber());
		}

		// 更新导入状态
		try (TXHandle tx = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(successRpt)) {
					List<Long> reportIds = batchSaveNewReportRecords(ctx, successRpt.keySet(), noDimRptDataModels);
					WatchLoggerUtil.debug(log, String.format("Debug Info - rptIds: %n %s", reportIds));
				}
				OlapServiceHelper.saveData(info, cellSets, (String) ctx.getModel().p2);
				WatchLoggerUtil.debug(log, String.format("Debug Info - cellSets:%n %s", cellSets));
				// 保存浮动与扩展并存模板的扩展数据
				saveExtendBat(successRpt, ctx);
			} catch (Exception e) {
				tx.markRollback();
				log.error(
						String.format("保存导入数据时出错！ --- CellSets：%n %s", cellSets.toString()));
				throw new KDBizException(ResManager.loadKDString("保存导入数据时出错。", "ExcelRptImportHandler_5", FI_BCM_FORMPLUGIN, new Object[0])  + "\n" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		}
		writeLog(ctx, failRpt, successRpt, warnRpt);
	}

	private static Set<String> getPageDim(TemplateModel model) {
		Set<String> pageDim = new HashSet<>(16);
		for (PageDimensionEntry v : model.getPageDimensionEntries()) {
			pageDim.add(v.getDimension().getNumber());
		}
		return pageDim;
	}

	private static void saveExtendBat(Map<Long, String> successRpt, ExcelRptImportContext ctx) {
		Map<String, Pair<List<Pair<String, List<Long>>>, List<EDSaveComInfo>>> extendData = ctx.getExtendData();
		for (Map.Entry<Long, String> map : successRpt.entrySet()) {
			Pair<List<Pair<String, List<Long>>>, List<EDSaveComInfo>> data = extendData.get(map.getValue());
			if(data !=null){
				saveExtend(data.p1,data.p2);
			}
		}
	}

	private static Object getOlapValue(String cellValue, DataTypeEnum dataType, int dataUnit, String col, String tmplNum, Map<String, Object> failRpt) {
		Object value = null;
		if (StringUtils.isNotEmpty(cellValue)) {
			try {
				value = handleDataType(cellValue, dataType, dataUnit);
			} catch (Exception e) {
				List<String> failInfos = (List<String>) failRpt.getOrDefault(tmplNum, new ArrayList<>(2));
				failInfos.add(String.format(ResManager.loadKDString("值'%1$s'不支持转换成%2$s类型，所属数据列为%3$s。",
						"ExcelRptImportHandler_20", FI_BCM_FORMPLUGIN, new Object[0]), cellValue, dataType.getName(), col));
				failRpt.put(tmplNum, failInfos);
			}
		}
		return value;
	}

	/**
	 * Unsupported data types yield null. Numbers pass through double parsing before becoming
	 * BigDecimal, so values beyond double precision are rounded.
	 */
	private static Object handleDataType(String cellValue, DataTypeEnum dataType, int dataUnit) {
		Object value = null;
		if (DataTypeEnum.TXT == dataType) {
			value = cellValue;
		} else if (DataTypeEnum.CURRENCY == dataType || DataTypeEnum.DEFAULT == dataType) {
			value = BigDecimal.valueOf(Double.parseDouble(cellValue)).multiply(new BigDecimal(10).pow(dataUnit));
		} else if (DataTypeEnum.UNCURRENCY == dataType) {
			value = BigDecimal.valueOf(Double.parseDouble(cellValue));
		} else if (DataTypeEnum.DATETP == dataType) {
			value = getOADate(cellValue);
		} else if (DataTypeEnum.PROPORTION == dataType) {
			value = BigDecimal.valueOf(Double.parseDouble(cellValue));
		}
		return value;
	}

	/**
	 * Tries three date parsers in turn; text none of them accept is kept as the raw string.
	 */
	private static String getOADate(String dateStr) {
		String oaStr = "";
		try {
			Date date = DateTimeUtils.parseStrDate(dateStr);
			oaStr = DateTimeUtils.convertToOADate(date);
		} catch (ParseException ex) {
			try {
				Date date = DateTimeUtils.parseStrDate2(dateStr);
				oaStr = DateTimeUtils.convertToOADate(date);
			} catch (ParseException ex2) {
                try {
                    Date date = DateTimeUtils.parseStrDate3(dateStr);
                    oaStr = DateTimeUtils.convertToOADate(date);
                } catch (ParseException ex3) {
                    oaStr = dateStr;
                }
            }
		}
		return oaStr;
	}

	/**
	 * A dynamic column without a scope gets one: the member whose number equals the dimension's
	 * number, with range VALUE_90.
	 */
	private static void setDefaultScope(long modelId, BasePointInnerLineInfo info, List<DynaMembScopeInfo> scope) {
		DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId,
				info.getDimension().getNumber(), info.getDimension().getUqCode());
		DimMember mem = new DimMember(info.getDimension().getName(), info.getDimension().getNumber(), "",
				info.getDimension());
		mem.setId(member.getLong("id"));
		scope.add(new DynaMembScopeInfo(mem, RangeEnum.VALUE_90.getValue()));
	}

	/**
	 * Maps imported float values to member numbers within each dimension's scope. A value first
	 * matches by name, which must resolve to exactly one in-scope number; otherwise it is tried as
	 * a member number. Values matching neither are returned as unmapped, each with its dimension,
	 * template and float range.
	 */
	private static Pair<List<Map<String, String>>, Map<String, Map<String, String>>> checkMembers(ExcelRptImportContext ctx,
	                                                                                              Map<String, Set<String>> allFloatMembers, Map<String, List<DynaMembScopeInfo>> scopeMap,
	                                                                                              TemplateModel model, String dynaRange) {
		List<Map<String, String>> unMappedMember = new ArrayList<>();
		Map<String, Map<String, String>> mappedMember = new HashMap<>(16);
		QFBuilder qfBuilder = new QFBuilder();
		QFilter qFilter = new QFilter("model", "=", ctx.getModel().p1);
		Set<String> numbers = new HashSet<>();
		for (Map.Entry<String, Set<String>> entry : allFloatMembers.entrySet()) {
			String dim = entry.getKey();
			Set<String> members = entry.getValue();
			Map<String, String> mappedMemb = new HashMap<>(16);
			mappedMember.put(dim, mappedMemb);
			// 成员范围内的有效成员编码
			List<DynaMembScopeInfo> scopeList = scopeMap.get(dim);
			numbers.clear();
			for (DynaMembScopeInfo scinfo : scopeList) {
				VersionParam param = getVersionParam(dim, ctx, scinfo);
				if (param != null) {
					new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
							scinfo.getMember().getId(),
							scinfo.getMember().getNumber(),
							RangeEnum.getRangeByVal(scinfo.getRangeId()),
							scinfo.isCustom(), model.getModelId()).matchItem4Ic(param, c -> numbers.add(c.number));
				} else {
					new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
							scinfo.getMember().getId(),
							scinfo.getMember().getNumber(),
							RangeEnum.getRangeByVal(scinfo.getRangeId()),
							scinfo.isCustom(), model.getModelId()).matchItems(c -> numbers.add(c.number));
				}

			}
			String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
			qfBuilder.clear();
			// IN lists are split into batches of MAX_BATCH_QUERYNUMS values per query.
			List<List<String>> partition = Lists.partition(Lists.newArrayList(members), MAX_BATCH_QUERYNUMS);
			DynamicObjectCollection col2 = new DynamicObjectCollection();
			for (List<String> list : partition) {
				qfBuilder.add("dimension.number", "=", dim);
				qfBuilder.add("name", "in", list);
				col2.addAll(QueryServiceHelper.query(entity, "name, number", qfBuilder.add(qFilter).toArray()));
				qfBuilder.clear();
			}
			Map<String, Set<String>> name2Num = new HashMap<>();
			col2.forEach(d -> {
				if (numbers.contains(d.getString("number"))) {
					Set<String> v = name2Num.getOrDefault(d.getString("name"), new HashSet<>());
					v.add(d.getString("number"));
					name2Num.put(d.getString("name"), v);
				}
			});
			Set<String> unExsitName = new HashSet<>();
			Map<String, String> exsitName = new HashMap<>();
			members.forEach(name -> {
				if (name2Num.get(name) == null || name2Num.get(name).size() != 1) {
					unExsitName.add(name);
				} else {
					exsitName.put(name, name2Num.get(name).toArray(new String[]{})[0]);
				}
			});
			if (!unExsitName.isEmpty()) {
				List<List<String>> partition1 = Lists.partition(Lists.newArrayList(unExsitName), MAX_BATCH_QUERYNUMS);
				DynamicObjectCollection col3 = new DynamicObjectCollection();
				for (List<String> list : partition1) {
					qfBuilder.add("dimension.number", "=", dim);
					qfBuilder.add("number", "in", list);
					col3.addAll(QueryServiceHelper.query(entity, "number", qfBuilder.add(qFilter).toArray()));
					qfBuilder.clear();
				}
				col3.forEach(d -> {
					if (numbers.contains(d.getString("number"))) {
						mappedMemb.put(d.getString("number"), d.getString("number"));
					}
				});
			}
			exsitName.entrySet().forEach(e -> {
				if (numbers.contains(e.getValue())) {
					mappedMemb.put(e.getKey(), e.getValue());
				}
			});
			for (String member : members) {
				if (!mappedMemb.containsKey(member)) {
					Map<String, String> names = new HashMap<>();
					names.put("name", member);
					names.put("dimnumer", dim);
					names.put("tempnumber", model.getNumber());
					names.put("floatarea", dynaRange);
					unMappedMember.add(names);
				}
			}
		}
		return Pair.onePair(unMappedMember, mappedMember);
	}

	/**
	 * 内部往来维度取ICEntity或ICOEntity范围时，返回按情景、年、期间取成员的版本参数，其他情况返回null
	 */
	private static VersionParam getVersionParam(String dim, ExcelRptImportContext ctx, DynaMembScopeInfo scinfo) {
		if ("InternalCompany".equals(dim) && !scinfo.isCustom()) {
			String number = scinfo.getMember().getNumber();
			if ("ICEntity".equalsIgnoreCase(number) || "ICOEntity".equalsIgnoreCase(number)) {
				if (ctx.getModel() != null && ctx.getScene() != null && ctx.getYear() != null
						&& ctx.getPeriod() != null) {
					return new VersionParam((Long) ctx.getModel().p1, (Long) ctx.getScene().p1, (Long) ctx.getYear().p1,
							(Long) ctx.getPeriod().p1);
				}
			}
		}
		return null;
	}

	/**
	 * Converts fixed-area cells into OLAP values. Only multidimensional data cells with members
	 * are used. Relative year and period members are resolved against the context, and view
	 * members override the cell's own members. A conversion failure in any cell drops every cell
	 * of the template.
	 */
	private static void analysisFix(ExcelRptImportContext ctx, SaveCommandInfo info, CellSet cellSets, Map<String, String> warnRpt, SpreadManager spread,
	                                Map<String, String> filterView, Map<String, Object> dataAxis,
	                                List<String> allDim, String measure, int dataUnit, String tmplNum, Map<String, Object> failRpt, Set<String> pageDim) {
		List<Pair<List<String>, Object>> tempData = new ArrayList<>();
		for (Map.Entry<String, Object> d : dataAxis.entrySet()) {
			String[] index = d.getKey().split(KEY_SPLIT);
			Cell c = spread.getBook().getSheet(0).getCell(Integer.parseInt(index[0]), Integer.parseInt(index[1]));
			if (!c.isMdDataDomain() || c.getMemberFromUserObject() == null || c.getMemberFromUserObject().isEmpty()) {
				continue;
			}
			Map<String, String> crossMap = new HashMap<>();
			c.getMemberFromUserObject().forEach(m -> {
				String dim = m.getDimension().getNumber();
				String member = m.getNumber();
				if (PresetConstant.PERIOD_DIM.equals(dim)) {
					if ("CurrentPeriod".equals(member)) {
						member = (String) ctx.getPeriod().p2;
					} else if ("LastPeriod".equals(member)) {
						member = (String) ThreadCache.get("lastperiod_of_" + ctx.getPeriod().p2,
								() -> PeriodUtils.getLastPeriodElseThrowException((String) ctx.getModel().p2,
										(String) ctx.getPeriod().p2, false));
					}
				} else if (PresetConstant.FY_DIM.equals(dim)) {
					if ("CurrentYear".equals(member)) {
						member = (String) ctx.getYear().p2;
					} else if ("LastYear".equals(member)) {
						member = (String) ThreadCache.get("lastyear_of_" + ctx.getYear().p2,
								() -> PeriodUtils.getLastYearElseThrowException((String) ctx.getModel().p2,
										(String) ctx.getYear().p2));
					}
				}
				crossMap.put(dim, member);
			});
			List<String> members = new ArrayList<>(allDim.size());
			for (String dim : allDim) {
				String m = filterView.getOrDefault(dim, crossMap.get(dim));
				IDNumberTreeNode memb = MemberReader.findMemberByNumber((String) ctx.getModel().p2, dim, m);

				// 判断集成参数-启用 该参数-包公司导入到自己主体
				memb = getAssoStoreMem(ctx, memb, pageDim);

				// 不可存储的成员不录入
				if (!checkCanSave(memb, dim)) {
					break;
				}

				members.add(memb.getNumber());
			}
			if (members.size() == allDim.size()) {
				Map<String, String> dim2Members = getDim2MembersMap(allDim, filterView, crossMap);
				DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache((Long) ctx.getModel().p1, dim2Members, dataTypeMap);
				String cellValue = (String) dataAxis.get(c.getRow() + KEY_SPLIT + c.getCol());
				// 获取OlapValue
				Object value = getOlapValue(cellValue, dataType, dataUnit, ExcelUtils.int2pos(c.getCol()), tmplNum, failRpt);
				tempData.add(Pair.onePair(members, value));
			}
		}
		if (failRpt.get(tmplNum) != null) {
			return;
		}
		tempData.forEach(d -> {
			String[] saveDimNums = d.p1.toArray(new String[0]);
			String lockDim = (String) ctx.getCustomParam().get(LOCK_DIM);
			boolean islock = IntegrationUtil.checkLock(info, allDim, saveDimNums, lockDim, warnRpt, (Long) ctx.getModel().p1, ctx.getScene().p2, ctx.getOrg().p2, ctx.getYear().p2, ctx.getPeriod().p2, ctx.getCurrency().p2);
			if (!islock) {
				cellSets.set(saveDimNums, measure, d.p2);
			}
		});
	}


	/**
	 * Applies only when parameter CM043 is on and the dimension is not a page dimension. A member
	 * with an associated storage member is replaced by it, and MyCompany resolving to "$ECur"
	 * becomes the current org's entity member.
	 */
	private static IDNumberTreeNode getAssoStoreMem(ExcelRptImportContext ctx, IDNumberTreeNode memb, Set<String> pageDim) {
		Boolean assoStoreOpen = (Boolean) ctx.getCustomParam().get(ASSO_STORE_OPEN);
		// 集成参数-启用 该参数-包公司导入到自己主体
		if (assoStoreOpen != null && assoStoreOpen) {
			// 下页维度不处理
			if (pageDim.contains(memb.getDimNumber())) {
				return memb;
			}

			Long assoStoreId = (Long) memb.getProperty("assostoremem");
			if (assoStoreId == null) {
				return memb;
			}
			String entityNumber = MemberReader.getEntityNumberByDim((String) ctx.getModel().p2, memb.getDimNumber());
			IDNumberTreeNode newTreeNode = MemberReader.findMemberById((String) ctx.getModel().p2, entityNumber,
					assoStoreId);
			if (PresetConstant.MYCOMPANY_DIM.equals(memb.getDimNumber())
					&& "$ECur".equals(newTreeNode.getNumber())) {
				return MemberReader.findEntityMemberById((String) ctx.getModel().p2, (Long) ctx.getOrg().p1);
			}
			return newTreeNode;
		}
		return memb;
	}

	private static Map<String, String> getDim2MembersMap(List<String> allDim, Map<String, String> filterView, Map<String, String> crossMap) {
		// 校验完成后再获取实际维度成员
		Map<String, String> dim2Members = new HashMap<>(allDim.size());
		for (String dim : allDim) {
			String m = filterView.getOrDefault(dim, crossMap.get(dim));
			dim2Members.put(dim, m);
		}
		return dim2Members;
	}

	/**
	 * Writes the raw sheet values into the template cells and returns the serialized report data,
	 * without any type conversion or unit scaling.
	 */
	private static String analysisFixSaveNotByDim(SpreadManager spread, Map<String, Object> dataAxis) {
		for (Map.Entry<String, Object> d : dataAxis.entrySet()) {
			String[] index = d.getKey().split(KEY_SPLIT);
			Cell c = spread.getBook().getSheet(0).getCell(Integer.parseInt(index[0]), Integer.parseInt(index[1]));
			c.setValue(dataAxis.get(c.getRow() + KEY_SPLIT + c.getCol()));
		}
		return JsonSerializerUtil.toJson(spread);
	}

	/**
	 * 按报表状态把模板分为未编制和编制中（含打回）两组
	 */
	private static Map<String, List<Long>> getUnweaveRpt(ExcelRptImportContext ctx, Set<Long> successRpt) {
		List<Long> unweave = new ArrayList<>(10);
		List<Long> weaving = new ArrayList<>(10);
		Map<String, List<Long>> groupWeave = new HashMap<>(3);
		groupWeave.put("unweave", unweave);
		groupWeave.put("weaving", weaving);
		for (Long id : successRpt) {
			if (ReportStatusEnum.UNWEAVE.status().equals(ctx.getAll4Import().get(id))) {
				unweave.add(id);
			}
			if (ReportStatusEnum.WEAVING.status().equals(ctx.getAll4Import().get(id))
					|| ReportStatusEnum.BACK.status().equals(ctx.getAll4Import().get(id))) {
				weaving.add(id);
			}
		}
		return groupWeave;
	}

	/**
	 * 取excel文件中数据
	 */
	private static Map<String, Object> doloadData(ExcelRptImportContext ctx, Map<String, Object> failRpt) {
		// No workbook (for example, a file name that is neither .xls nor .xlsx) yields empty data,
		// and doOutput then returns without writing anything.
		if (ctx.getBook() == null) {
			return new HashMap<>(2);
		}
		Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig = ctx.getFloatConfig();
		Map<String, Map<Integer, Pair<Integer, Integer>>> extendConfig = ctx.getExtendConfig();
		//sheetName:templateModel
		Map<String, TemplateModel> templateModelMap = getTemplateModels(ctx);
		Map<String, Object> sheetMappingJson = getSheetMappingJsonByScheme(ctx);
		Map<String, Object> allData = new HashMap<>(3);
		Map<String, Object> fixData = new LinkedHashMap<>(16);
		Map<String, Object> floatData = new LinkedHashMap<>(16);
		Map<String, Object> extendData = new LinkedHashMap<>(16);
		Iterator<Sheet> it = ctx.getBook().sheetIterator();
		while (it.hasNext()) {
			Sheet sheet = it.next();
			TemplateModel templateModel = templateModelMap.get(sheet.getSheetName());
			// 未设置过方案的sheet不导入数据
			if (templateModel == null) {
				continue;
			}
			// Templates missing from getAll4Import are reported as failed and skipped; all later
			// steps assume every loaded template has a status there.
			if (ctx.getAll4Import().get(templateModel.getId()) == null) {
				failRpt.put(templateModel.getNumber(), ResManager.loadKDString("为非可编制状态或表格映射版本与当前报表版本不一致", "ExcelRptImportHandler_15", FI_BCM_FORMPLUGIN, new Object[0]));
				continue;
			}
			boolean isfloat = isFloatTemplate(sheet, templateModelMap);
			boolean isExtend = isExtendTemplate(sheet, templateModelMap);
			Map<String, Object> mappingJson = JSON.parseObject((String) sheetMappingJson.get(sheet.getSheetName()),
					HashMap.class);
			List<Map<String, List<Object>>> data = (List<Map<String, List<Object>>>) mappingJson.get("data");
			Map<String, Object> oneRptData = new LinkedHashMap<>();
			Map<String, Object> oneExtendData = new LinkedHashMap<>();
			// 同时含浮动和扩展区域的模板，扩展数据随浮动数据一起保存
			if (isfloat && isExtend) {
				Set<String> fandeSet = (Set<String>) ctx.getCustomParam().computeIfAbsent("float&extend", e -> new HashSet<>());
				fandeSet.add(templateModel.getNumber());
			}
			if (!isfloat && !isExtend) {
				// Fixed templates use only the first data area, "g_1", of the mapping.
				for (Object obj : data.get(0).get("g_1")) {
					Map<String, Object> map = JSON.parseObject(JSON.toJSONString(obj), HashMap.class);
					for (Map.Entry<String, Object> entry : map.entrySet()) {
						setSingleCellValue(sheet, entry, oneRptData, -1, new Recorder<>(0), null, 0, templateModel.getNumber(), ctx);
					}
				}
				fixData.put(templateModel.getNumber(), oneRptData);
				continue;
			}
			List<Map<String, String>> areaMark = (List<Map<String, String>>) mappingJson.get("areaMark");
			// 扩展数据区域标识
			List<Map<String, String>> extendMark = (List<Map<String, String>>) mappingJson.get("extendMark");
			log.info("ExcelRptImportHandler tmpl and areaMark:" + sheet.getSheetName()
					+ (areaMark == null ? "" : JSONObject.toJSONString(areaMark))
					+ (extendMark == null ? "" : JSONObject.toJSONString(extendMark)));
			Pair<Map<Integer, Pair<Integer, Integer>>, Map<Integer, Pair<Integer, Integer>>> pointAllConfig = getPointAllConfig(areaMark, extendMark, sheet);
			Map<Integer, Pair<Integer, Integer>> pointFloatConfig = pointAllConfig.p1;
			Map<Integer, Pair<Integer, Integer>> pointExtendConfig = pointAllConfig.p2;
			// Area ranges found from markers in the sheet take priority; only when none are found
			// are the scheme's stored float and extension row configs used.
			Map<Integer, Pair<Integer, Integer>> fetchRowConfig = pointFloatConfig.size() == 0 ? floatConfig.get(templateModel.getNumber()) : pointFloatConfig;
			Map<Integer, Pair<Integer, Integer>> fetchRowConfigExtend = pointExtendConfig.size() == 0 ? extendConfig.get(templateModel.getNumber()) : pointExtendConfig;
			// 没有浮动和扩展区域的取数配置时跳过该sheet
			if(CollectionUtils.isEmpty(fetchRowConfig) && CollectionUtils.isEmpty(fetchRowConfigExtend)) {
				continue;
			}
			Integer rowNum = 0;
			Integer lastDataRow = 0;
			Recorder<Integer> lastMappingRow = new Recorder<>(0);
			Map<String, List<Object>> fData = new HashMap<>(16);
			Map<String, List<Object>> tData = new HashMap<>(16);
			Map<String, Object> gData = new HashMap<>(16);
			for (Map<String, List<Object>> area : data) {
				for (Map.Entry<String, List<Object>> areaEntry : area.entrySet()) {
					String preKey = areaEntry.getKey();
					// 浮动
					if (preKey.startsWith(F_PRE) || preKey.startsWith(T_PRE)) {
						// p1:  起始位置； p2:  结束位置
						Pair<Integer, Integer> start2EndRow = null;
						// 浮动区域与扩展区域分别取行配置
						if (preKey.startsWith(F_PRE)) {
							// substring(2) drops the two-character "f_" or "t_" prefix, leaving
							// the 1-based area number.
							start2EndRow = fetchRowConfig == null ? null
									: fetchRowConfig.get(Integer.parseInt(preKey.substring(2)));
						} else if (preKey.startsWith(T_PRE)) {
							start2EndRow = fetchRowConfigExtend == null ? null
									: fetchRowConfigExtend.get(Integer.parseInt(preKey.substring(2)));
						}
						// Every f_ and t_ key in the mapping needs a row range; a missing one
						// means the mapping and the sheet's areas no longer match.
						if (start2EndRow == null) {
							throw new KDBizException(
									ResManager.loadKDString("映射浮动区域数量与导入数据不一致，请检查。", "ExcelRptImportHandler_21", FI_BCM_FORMPLUGIN, new Object[0]));
						}
						List<Object> floatRowData = new ArrayList<>(
								(start2EndRow.p2 - start2EndRow.p1));
						for (int i = start2EndRow.p1; i <= start2EndRow.p2; i++) {
							Map<String, Object> oneRowData = new HashMap<>();
							int rowindex = i - start2EndRow.p1;
							for (Object cell : areaEntry.getValue()) {
								Map<String, Object> map = JSON.parseObject(JSON.toJSONString(cell), HashMap.class);
								for (Map.Entry<String, Object> entry : map.entrySet()) {
									setSingleCellValue(sheet, entry, oneRowData, i, lastMappingRow, preKey, rowindex, templateModel.getNumber(), ctx);
								}
							}
							// 某行数据全为空则跳过该行
							if (oneRowData.entrySet().stream().anyMatch(e -> StringUtils.isNotBlank(e.getValue()))) {
								floatRowData.add(oneRowData);
							}
						}
						// 按区域前缀存放浮动或扩展数据
						if (preKey.startsWith(F_PRE)) {
							fData.put(preKey, floatRowData);
						}else {
							tData.put(preKey, floatRowData);
						}
						lastDataRow = start2EndRow.p2;
					}
					// 固定
					if (preKey.startsWith(G_PRE)) {
						// A fixed block inside a float template is positioned relative to the last
						// row of the preceding float or extension area.
						rowNum = lastDataRow;
						for (Object cell : areaEntry.getValue()) {
							Map<String, Object> map = JSON.parseObject(JSON.toJSONString(cell), HashMap.class);
							for (Map.Entry<String, Object> entry : map.entrySet()) {
								setSingleCellValue(sheet, entry, gData, rowNum, lastMappingRow, preKey, 0, templateModel.getNumber(), ctx);
							}
						}
						// The offset base is reset after each fixed block, so the next block's
						// offsets are measured from a new float area.
						lastMappingRow.setRecord(0);
					}
				}
			}

			oneRptData.put("g_data", gData);
			oneRptData.put("f_data", fData);
			oneExtendData.put("t_data",tData);
			if (gData.size() > 0 || fData.size() > 0) {
				floatData.put(templateModel.getNumber(), oneRptData);
			}
			if (tData.size() > 0){
				extendData.put(templateModel.getNumber(), oneExtendData);
			}
		}
		// The workbook is released once all sheets are read; nothing after this point may use
		// ctx.getBook().
		ctx.setBook(null);
		allData.put("fix", fixData);
		allData.put("float", floatData);
		allData.put("extend", extendData);
		WatchLoggerUtil.debug(log, String.format("Debug Info - doloadData:%n %s", allData));
		return allData;
	}

	private static Pair<Map<Integer, Pair<Integer, Integer>>, Map<Integer, Pair<Integer, Integer>>> getPointAllConfig(List<Map<String, String>> areaMark, List<Map<String, String>> extendMark, Sheet sheet) {
		List<Map<String, String>> resList = new ArrayList<>(16);
		if (!CollectionUtils.isEmpty(areaMark)) {
			resList.addAll(areaMark);
		}
		if (!CollectionUtils.isEmpty(extendMark)) {
			resList.addAll(extendMark);
		}
		Map<Integer, Pair<Integer, Integer>> areaMap = new HashMap<>(16);
		Map<Integer, Pair<Integer, Integer>> extendMap = new HashMap<>(16);
		if (CollectionUtils.isEmpty(resList)) {
			return Pair.onePair(areaMap, extendMap);
		}
		CellMappingHandle.getAreaMarkList(resList);
		Map<Integer, Pair<Integer, Integer>> pointAllConfig = get4PointFloatConfig(sheet, resList);
		if (pointAllConfig.size() == 0) {
			return Pair.onePair(areaMap, extendMap);
		}
		// 按合并后的顺序，分别给浮动区域和扩展区域重新编号
		int areaIndex = 1;
		int extendIndex = 1;
		for (int i = 0; i < resList.size(); i++) {
			if (ContainsMark(areaMark, resList.get(i))) {
				areaMap.put(areaIndex++, pointAllConfig.get(i+1));
			} else {
				extendMap.put(extendIndex++, pointAllConfig.get(i+1));
			}
		}
		return Pair.onePair(areaMap, extendMap);
	}

	private static boolean ContainsMark(List<Map<String, String>> areaMark, Map<String, String> orderMark) {
		if (CollectionUtils.isEmpty(areaMark)) {
			return false;
		}
		for (Map<String, String> mark : areaMark) {
			if (mark.get("area").equals(orderMark.get("area"))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExtendTemplate(Sheet sheet, Map<String, TemplateModel> templateModelMap) {
		TemplateModel templateModel = templateModelMap.get(sheet.getSheetName());
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
		for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
			ExtendInfo extendInfo = e.getExtendInfo();
			if (extendInfo != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按区域标识在sheet中查找各区域的起止数据行
	 *
	 * @param sheet
	 * @param areaMark
	 * @return 区域序号 -> (起始行, 结束行)
	 */
	private static Map<Integer, Pair<Integer, Integer>> get4PointFloatConfig(Sheet sheet, List<Map<String, String>> areaMark) {
		Map<Integer, Pair<Integer, Integer>> floatConfig = new HashMap<>(16);

		// 浮动区域起始行的行号
		Recorder<Integer> currentRow = new Recorder<>(0);
		Recorder<Integer> currentAreaSeq = new Recorder<>(1);
		areaMark.stream().map(e -> e.get("mark")).collect(Collectors.toList()).forEach(config -> {
			// The -1 limit keeps trailing empty parts, so a mark such as "A;;;" still splits into
			// four parts: start marker pair, then end marker pair.
			String[] split = config.split(";", -1);
			// 查找遇开始标识的行和结束标识的行, 并记入浮动区域配置
			Pair<Integer, Integer> startRow = findRow(sheet, currentRow.getRecord(), split[0], split[1], false);
			if (startRow != null) {
				currentRow.setRecord(startRow.p1);
				Pair<Integer, Integer> lastRow = findRow(sheet, currentRow.getRecord(), split[2], split[3], true);
				if (lastRow != null) {
					currentRow.setRecord(lastRow.p1);
					// Data rows lie strictly between the two marker rows. For example, a start
					// marker on row 4 and an end marker on row 10 give rows 5..9 (0-based).
					floatConfig.put(currentAreaSeq.getRecord(),
							Pair.onePair(startRow.p1 + 1, lastRow.p1 - 1));
					// A gap of less than 2 means no data row lies between the markers, for example
					// when both markers sit on the same row (gap 0). The range is stored before
					// this check, but the exception aborts the whole import anyway.
					if (lastRow.p1 - startRow.p1 < 2) {
						throw new KDBizException(String.format(
								ResManager.loadKDString("%1$s，区域标识：\"%2$s\"，映射浮动区域起始行与结束行重叠，请检查。",
										"ExcelRptImportHandler_22", FI_BCM_FORMPLUGIN, new Object[0]),
								sheet.getSheetName(), config));
					}
				}
			}
			// The sequence advances even when a marker is not found. Area numbers therefore stay
			// aligned with the mark positions (i + 1) that getPointAllConfig reads back.
			currentAreaSeq.setRecord(currentAreaSeq.getRecord() + 1);
		});
		return floatConfig;
	}

	/**
	 * 查找指定标记所在的行
	 *
	 * @param sheet       表单
	 * @param cur         开始查找的行
	 * @param p1          区域标识1，
	 * @param p2          区域标识2，
	 * @param findLast    是查找最后一个浮动区域
	 *
	 * @return 包含一个值为目标行号的Pair
	 */
	private static Pair<Integer, Integer> findRow(Sheet sheet, int cur, String p1, String p2,
                                                  boolean findLast) {
		for (int i = cur; i <= sheet.getLastRowNum(); i++) {
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);

			if (row != null) {
				boolean start = false;
				boolean end = false;
				for (org.apache.poi.ss.usermodel.Cell cell : row) {
					if (cell.getCellType() != CellType.STRING) {
						continue;
					}
					if (checkStringEquals(cell.getStringCellValue(), p1) && !StringUtil.isEmptyString(p1)) {
						start = true;
					}
					if (start && kd.fi.bcm.fel.common.StringUtils.isBlank(p2) || (start && cell.getStringCellValue().equals(p2))) {
						end = true;
					}
					if (start && end) {
						return Pair.onePair(cell.getRowIndex(), cell.getColumnIndex());
					}
				}
				// 自动计算最后一个浮动行的位置
				if (findLast && StringUtils.isEmpty(p1) && StringUtils.isEmpty(p2) && isEmptyRow(row)) {
					return Pair.onePair(i + 1, 0);
				}
				// Reaching the sheet's last row returns one past it, for start and end searches
				// alike. Null comes back only when no non-null row exists from cur onward.
				if (i == sheet.getLastRowNum()) {
					return Pair.onePair(i + 1, 0);
				}
			}
		}
		return null;
	}

	private static boolean checkStringEquals(String first, String second) {
		return BCMStringUtil.remove(first).replaceAll("\\s*", "").equals(BCMStringUtil.remove(second).replaceAll("\\s*", ""));
	}

	private static boolean isEmptyRow(org.apache.poi.ss.usermodel.Row row) {
		for (org.apache.poi.ss.usermodel.Cell cell : row) {
			if (cell.getCellType() == CellType.BLANK || cell.getCellType() == CellType._NONE) {
				continue;
			} else if (cell.getCellType() == CellType.STRING) {
				// The full-width space is removed too, so a row holding only such spaces counts as
				// empty.
				String cellValue = cell.getStringCellValue().trim().replaceAll("　", "");
				if (StringUtils.isNotEmpty(cellValue)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	private static void setSingleCellValue(Sheet sheet, Map.Entry<String, Object> entry, Map<String, Object> oneRptData,
			Integer rowNum, Recorder<Integer> lastMappingRow, String pre, int rowindex, String tempNumber, ExcelRptImportContext ctx) {
		Object[] cellInfo;
		if (entry.getValue() instanceof List) {
			cellInfo = ((List) entry.getValue()).toArray();
		} else {
			cellInfo = (String[]) entry.getValue();
		}
		String[] location = cellInfo[0].toString().split(KEY_SPLIT);
		Object value;
		String key = entry.getKey();
		if (rowNum == -1) {
			// Fixed templates (rowNum == -1) read the cell exactly at its mapped location.
			value = getCellValue(sheet, Integer.parseInt(location[0]), Integer.parseInt(location[1]));
		} else {
			// 固定区域按上一映射行偏移取行；浮动和扩展区域按行序号重新生成key
			if (pre.startsWith(G_PRE)) {
				// In a fixed block that follows a float area, the row is the end row of that area
				// plus the cell's distance from the last mapped float row. For example, a float
				// area mapped at row 5 that ended at sheet row 20 puts a fixed cell mapped at row
				// 7 on sheet row 22.
				rowNum = rowNum + (Integer.parseInt(location[0]) - (int) lastMappingRow.getRecord());
			} else if (pre.startsWith(F_PRE) || pre.startsWith(T_PRE)) {
				lastMappingRow.setRecord(Integer.parseInt(location[0]));
				// Float and extension keys are shifted by the row's index within the area. For
				// example, key "3#2" at rowindex 4 becomes "7#2", so each data row gets distinct
				// keys.
				key = Integer.parseInt(key.split(KEY_SPLIT)[0]) + rowindex + KEY_SPLIT + key.split(KEY_SPLIT)[1];
			}
			value = getCellValue(sheet, rowNum, Integer.parseInt(location[1]));
		}

		// Null means the row or cell does not exist in the sheet; such entries are left out
		// entirely, so later checks never see null values for them.
		if (value != null) {
			oneRptData.put(key, value);
			// Records the 1-based sheet position ("row#col") per template, key and area prefix, so
			// validation messages can point at the user's sheet cell.
			ctx.getCell2cell().put(tempNumber+key+pre, (rowNum+1)+"#"+(Integer.parseInt(location[1])+1));
		}
	}

	private static String getCellValue(Sheet sheet, int row, int col) {
		if (sheet.getRow(row) != null && sheet.getRow(row).getCell(col) != null) {
			return getCellValueByCell((CellBase) sheet.getRow(row).getCell(col));
		} else {
			return null;
		}
	}

	/**
	 * Whitespace-only cells count as empty. Numeric values are turned into plain text, for example
	 * 1.0E7 becomes "10000000". Error cells become "ERROR VALUE".
	 */
	public static String getCellValueByCell(CellBase cell) {
		if (cell == null || "".equals(cell.toString().trim())) {
			return "";
		}
		String cellValue = "";
		CellType cellType = cell.getCellType();
		switch (cellType) {
			case NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					// 按单元格的日期格式输出
					short format = cell.getCellStyle().getDataFormat();
					SimpleDateFormat sdf;
					// Built-in format indexes 20 and 32 are read as time only, 14, 31, 57 and 58
					// as date only, and anything else as full date and time.
					if (format == 20 || format == 32) {
						sdf = new SimpleDateFormat("HH:mm");
					} else if (format == 14 || format == 31 || format == 57 || format == 58) {
						sdf = new SimpleDateFormat("yyyy-MM-dd");
					} else {
						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					}
					try {
						cellValue = sdf.format(cell.getDateCellValue());
					} catch (Exception e) {
						throw new KDBizException("exception on get date data !".concat(e.toString()));
					}
				} else {
					cellValue = new BigDecimal(String.valueOf(cell.getNumericCellValue())).toPlainString();
				}
				break;
			case STRING:
				cellValue = cell.getStringCellValue();
				break;
			case BOOLEAN:
				cellValue = cell.getBooleanCellValue() + "";
				break;
			case FORMULA:
				// 取公式的缓存结果
				CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
				if (CellType.NUMERIC == cachedFormulaResultType) {
					cellValue = String.valueOf(cell.getNumericCellValue());
				} else if (CellType.STRING == cachedFormulaResultType) {
					cellValue = cell.getStringCellValue();
				}
				break;
			case BLANK:
				cellValue = "";
				break;
			case ERROR:
				cellValue = "ERROR VALUE";
				break;
			default:
				cellValue = "UNKNOW VALUE";
				break;
		}
		return cellValue;
	}

	/**
	 * With the default import unit the exponent is 0, so amounts are multiplied by 10^0 = 1.
	 */
	private static int getDataUnit(int rptdataunit, ImportDataUnitEnum dataUnitEnum) {
		// 选择默认单位时不换算，否则使用报表的数据单位
		return dataUnitEnum == ImportDataUnitEnum.DEFUALT ? 0 : rptdataunit;
	}

	/**
	 * 更新导入记录
	 */
	private static void writeLog(ExcelRptImportContext ctx, Map<String, Object> failRpt, Map<Long, String> successRpt, Map<String, String> warnRpt) {
		DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
		dyObj.set("id", GlobalIdUtil.genGlobalLongId());
		dyObj.set("model", ctx.getModel().p1);
		dyObj.set("fy", ctx.getYear().p1);
		dyObj.set("period", ctx.getPeriod().p1);
		dyObj.set("scenario", ctx.getScene().p1);
		dyObj.set("currency", ctx.getSelectCurrecny().p1);
		dyObj.set("org", ctx.getOrg().p1);
		dyObj.set("scheme", ctx.getScheme());
		dyObj.set("dimmembers", "");
		dyObj.set("datafrom", null);
		// The import is logged as failed only when no template succeeded; a partial success is
		// still logged as SUCCESS, with both lists in the message.
		if (failRpt.size() > 0 && successRpt.size() == 0) {
			dyObj.set("error",
					String.format(ResManager.loadKDString("导入失败，详情：%s。",
							"ExcelRptImportHandler_6", FI_BCM_FORMPLUGIN, new Object[0]), JSON.toJSONString(failRpt)));
			dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
		} else if (failRpt.size() > 0 && successRpt.size() > 0) {
			dyObj.set("error",
					String.format(ResManager.loadKDString("部分导入成功，编码如下：%1$s。部分导入失败，详情：%2$s。",
							"ExcelRptImportHandler_7", FI_BCM_FORMPLUGIN, new Object[0]),
							String.join(",", successRpt.values()), String.join(",", JSON.toJSONString(failRpt))));
			dyObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
		} else {
			dyObj.set("error", String.format(
					ResManager.loadKDString("导入成功，编码如下：%s。",
							"ExcelRptImportHandler_8", FI_BCM_FORMPLUGIN, new Object[0]), String.join(",", successRpt.values())));
			dyObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
		}
		if (warnRpt.size() > 0) {
			String error = (String) dyObj.getString("error");
			Map<String, Map<String, List<String>>> msgMap = IntegrationUtil.getMsgMap(warnRpt);
			error = error + String.format(ResManager.loadKDString("以下成员因锁定未成功入库:%1$s;",
					"ExcelRptImportHandler_31", FI_BCM_FORMPLUGIN, new Object[0]),
					JSONObject.toJSONString(msgMap));
			dyObj.set("error", error);
		}
		dyObj.set("collector", ctx.getUserId());
		dyObj.set("collecttime", TimeServiceHelper.now());
		dyObj.set("executerec", null);
		Long spend = new Date().getTime() - ctx.getStartTime();
		StringBuilder sb = IntegrationNewServiceHelper.calculate(spend);
		dyObj.set("spend", sb.toString());
		OperateOption op = OperateOption.create();
		op.setVariableValue("updateModifyDate", "false");
		SaveServiceHelper.save(new DynamicObject[]{dyObj}, op);
	}

	private static boolean isFloatTemplate(Sheet sheet, Map<String, TemplateModel> templateModelMap) {
		int type = templateModelMap.get(sheet.getSheetName()).getTemplateType();
		if (TemplateTypeEnum.FIX.getType() == type) {
			return false;
		} else if (TemplateTypeEnum.DYNA.getType() == type) {
			return true;
		}
		return false;
	}

	/**
	 * 查询表格标识关联的表格模型
	 *
	 * @param ctx
	 * @return sheet名 -> 模板模型
	 */
	private static Map<String, TemplateModel> getTemplateModels(ExcelRptImportContext ctx) {
		Map<String, TemplateModel> templateModelMap = new HashMap<>();
		Map<String, TemplateModel> templateModelMap4CTX = new HashMap<>();
		Set<String> sheetNames = new HashSet<>(ctx.getBook().getNumberOfSheets());
		Iterator<Sheet> it = ctx.getBook().sheetIterator();
		while (it.hasNext()) {
			Sheet sheet = it.next();
			sheetNames.add(sheet.getSheetName());
		}
		QFBuilder qfSheet = new QFBuilder("scheme", "=", ctx.getScheme());
		// 获取sheetName对应的模版id
		qfSheet.add("sheetname", "in", sheetNames);
		qfSheet.add("mappingstatus", "=", "1");
		qfSheet.add("effectstatus", "=", "1");
		DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping",
				"id,sheetname,template,template.number", qfSheet.toArray());
		Set<Long> templateIds = dyns.stream().map(temp -> temp.getLong("template")).collect(Collectors.toSet());
		Long modelId = (Long) ctx.getModel().p1;
		Long yearId = (Long) ctx.getYear().p1;
		Long periodId = (Long) ctx.getPeriod().p1;
		Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
		qfSheet.add("template", "in", id2Right.values());
		dyns = QueryServiceHelper.query("bcm_issheetmapping",
				"id,sheetname,template,template.number", qfSheet.toArray());
		dyns.forEach(dyn -> {
			TemplateModel tmplModel = TemplateServiceHelper.getTemplateModelById(dyn.getLong("template"));
			templateModelMap.put(dyn.getString("sheetname"), tmplModel);
			// 按模板编码存入上下文，供后续取模板模型
			templateModelMap4CTX.put(dyn.getString("template.number"), tmplModel);
		});
		// Having no active, effective mapping for any sheet aborts the import.
		if (templateModelMap.size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("没有符合要求的表格映射。", "ExcelRptImportHandler_9", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		ctx.setTemplateModelMap(templateModelMap4CTX);
		return templateModelMap;
	}

	private static Map<String, Object> getSheetMappingJsonByScheme(ExcelRptImportContext ctx) {
		QFBuilder qfSheet = new QFBuilder("scheme", "=", ctx.getScheme());
		qfSheet.add("mappingstatus", "=", "1");
		qfSheet.add("effectstatus", "=", "1");
		DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping",
				"id,sheetname,template",
				qfSheet.toArray());
		Set<Long> templateIds = dyns.stream().map(temp -> temp.getLong("template")).collect(Collectors.toSet());
		Long modelId = (Long) ctx.getModel().p1;
		Long yearId = (Long) ctx.getYear().p1;
		Long periodId = (Long) ctx.getPeriod().p1;
		Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
		qfSheet.add("template", "in", id2Right.values());
		dyns = QueryServiceHelper.query("bcm_issheetmapping",
				"id,sheetname,template", qfSheet.toArray());
		Map<Long, String> sheetMapping = dyns.stream().collect(Collectors
				.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("sheetname")));

		QFBuilder qfCell = new QFBuilder("sheetmappingid", "in", sheetMapping.keySet());
		DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iscellmappingdata",
				"sheetmappingid,mappingjson",
				qfCell.toArray());
		Map<String, Object> result = new HashMap<>(datas.size());
		datas.forEach(
				data -> result.put(sheetMapping.get(data.getLong("sheetmappingid")), data.get("mappingjson")));
		return result;
	}

	/**
	 * View-point members come first, then page members from the context, then the scheme's default
	 * members override them. Process and Currency are always set from the context last.
	 */
	private static Map<String, String> getFilterView(ExcelRptImportContext ctx,
                                                     TemplateModel template, boolean isExtend) {
		// 页面的维度值 
		Map<String, String> filterView = new HashMap<>(16);
		for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
			filterView.put(v.getDimension().getNumber(), v.getMember().getNumber());
		}
		for (PageDimensionEntry v : template.getPageDimensionEntries()) {
			String dim = v.getDimension().getNumber();
			String member;
			if (PresetConstant.SCENE_DIM.equals(dim)) {
				member = (String) ctx.getScene().p2;
			} else if (PresetConstant.FY_DIM.equals(dim)) {
				member = (String) ctx.getYear().p2;
			} else if (PresetConstant.PERIOD_DIM.equals(dim)) {
				member = (String) ctx.getPeriod().p2;
			} else if (PresetConstant.CURRENCY_DIM.equals(dim)) {
				member = (String) ctx.getCurrency().p2;
			} else if (PresetConstant.ENTITY_DIM.equals(dim)) {
				member = (String) ctx.getOrg().p2;
			} else if (PresetConstant.PROCESS_DIM.equals(dim)) {
				member = (boolean) ctx.getOrg().p3 ? "EIRpt" : "CSTE";
			} else if (PresetConstant.AUDITTRIAL_DIM.equals(dim)) {
				member = "EntityInput";
			} else {
				member = null;
			}
			filterView.put(dim, member);
		}
		// 方案中设置的下页维度默认成员
		if (ctx.getDefaultMembers() != null) {
			Map<String, String> defaultMembers = ctx.getDefaultMembers().get(template.getNumber());
			defaultMembers.forEach(filterView::put);
		}
		// 过程和币种以当前上下文为准
		filterView.put(PresetConstant.PROCESS_DIM, (boolean) ctx.getOrg().p3 ? "EIRpt" : "CSTE");
		filterView.put(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p2);

		StringBuilder sb = new StringBuilder();
		StringBuilder xtendSb = new StringBuilder();
		filterView.forEach((k, v) -> {
			if (v == null) {
				if (isExtend && (PresetConstant.CURRENCY_DIM.equals(k) || PresetConstant.PROCESS_DIM.equals(k)
						|| PresetConstant.AUDITTRIAL_DIM.equals(k))) {
					xtendSb.append(k).append(';');
				}
				sb.append(k).append(';');
			}
		});
		// 扩展数据只要求币种、过程、审计线索有值；按维度保存的模板要求下页维度都有值
		if (isExtend) {
			if (xtendSb.length() > 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("%s维度缺少指定值",
						"ExcelRptImportHandler_10", FI_BCM_FORMPLUGIN, new Object[0]), xtendSb));
			}
		} else if (template.isSaveByDim() && sb.length() > 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s维度缺少指定值",
					"ExcelRptImportHandler_10", FI_BCM_FORMPLUGIN, new Object[0]), sb));
		}
		return filterView;
	}

	/**
	 * Default page-dimension members set in the scheme, keyed by template number, for the valid
	 * template versions only.
	 */
	private static Map<String, Map<String, String>> getTemplateDimMap(ExcelRptImportContext ctx) {
		Map<String, Map<String, String>> templateDim = new HashMap<>(16);
		// 从sheetmapping中获取对应的模版id
		Long scheme = ctx.getScheme();
		QFilter schemeQF = scheme != null ? new QFilter("scheme", "=", scheme) : null;
		DynamicObjectCollection isSheetMapObjs = QueryServiceHelper.query("bcm_issheetmapping",
				"id, template.id,template.number",
				new QFilter[]{schemeQF});
		Set<Long> templateIds = new HashSet<>(16);
		for (DynamicObject sheetMapObj : isSheetMapObjs) {
			templateIds.add(sheetMapObj.getLong("template.id"));
		}
		Long modelId = (Long) ctx.getModel().p1;
		Long yearId = (Long) ctx.getYear().p1;
		Long periodId = (Long) ctx.getPeriod().p1;
		Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
		QFilter templateQF = new QFilter("template", "in", id2Right.values());
		// 方案中各模板设置的下页维度成员
		DynamicObjectCollection pageDims = QueryServiceHelper.query("bcm_isspagedimselect",
				"id, dimension,dimension.number, memnumber, template.id", new QFilter[]{schemeQF, templateQF});

		isSheetMapObjs = QueryServiceHelper.query("bcm_issheetmapping",
				"id, template.id,template.number",
				new QFilter[]{schemeQF, templateQF});
		for (DynamicObject sheetMapObj : isSheetMapObjs) {
			Map<String, String> dimMem = new HashMap<>(16);
			for (DynamicObject pageDim : pageDims) {
				long templateId = pageDim.getLong("template.id");
				if (templateId == sheetMapObj.getLong("template.id")) {
					dimMem.put(pageDim.getString("dimension.number"), pageDim.getString("memnumber"));
				}
			}
			templateDim.put(sheetMapObj.getString("template.number"), dimMem);
		}
		return templateDim;
	}

	/**
	 * Unweave templates first get new records in WEAVING status and are then updated together with
	 * the weaving ones. Each record gets modifier, time, status, spread JSON and data: the filled
	 * JSON for templates not saved by dimension, otherwise the template's own report data.
	 */
	private static List<Long> batchSaveNewReportRecords(ExcelRptImportContext ctx, Set<Long> templateIds, Map<Long, String> noDimRptDataModels) {
		Map<String, List<Long>> groupWeave = getUnweaveRpt(ctx, templateIds);
		if (!groupWeave.get("unweave").isEmpty()) {
			ReportRecordUtil.batchSaveNewReportRecords(
					groupWeave.get("unweave"),
					ctx.getModel().p1,
					ctx.getCurrency().p1,
					ctx.getOrg().p1,
					ctx.getScene().p1,
					ctx.getYear().p1,
					ctx.getPeriod().p1,
					ReportStatusEnum.WEAVING,
					false, ctx.getUserId());
			groupWeave.get("weaving").addAll(groupWeave.get("unweave"));
		}
		List<Long> reportIds = new ArrayList<>(10);
		// 对于正在编制中的记录, 批量修改上报状态, 修改人, 修改时间
		Date now = TimeServiceHelper.now();
		OperateOption op = OperateOption.create();
		op.setVariableValue("updateModifyDate", "false");
		if (!groupWeave.get("weaving").isEmpty()) {
			QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
			qf.add("entity", "=", ctx.getOrg().p1);
			qf.add("fyear", "=", ctx.getYear().p1);
			qf.add("period", "=", ctx.getPeriod().p1);
			qf.add("currency", "=", ctx.getCurrency().p1);
			qf.add("scene", "=", ctx.getScene().p1);
			qf.add("template", "in", groupWeave.get("weaving"));
			DynamicObject[] weavingRecords = BusinessDataServiceHelper.load("bcm_reportentity",
					"id,template.id,modifier,modifytime,reportstatus,data,spreadjson", qf.toArray());
			for (DynamicObject d : weavingRecords) {
				d.set("modifier", ctx.getUserId());
				d.set("modifytime", now);
				d.set("reportstatus", ReportStatusEnum.WEAVING.status());
				TemplateModel templateModel = ModelDataProvider.getTemplateModel(d.getLong("template.id"));
				String spreadJson = templateModel.getRptSpreadJson();
				if (noDimRptDataModels.get(d.getLong("template.id")) != null) {
					d.set("data", noDimRptDataModels.get(d.getLong("template.id")));
				} else {
					d.set("data", templateModel.getRptData());
				}
				d.set("spreadjson", spreadJson);
				reportIds.add(d.getLong("id"));
			}
			SaveServiceHelper.update(weavingRecords, op);
		}

		return reportIds;
	}

	/**
	 * A value can be saved to a member only if that member is neither a label nor dynamic, and,
	 * for non-entity dimensions, is a leaf or of storage type.
	 */
	private static boolean checkCanSave(IDNumberTreeNode node, String dim) {
		// 标签和动态成员不能存数
		if (node.getStorageType() == StorageTypeEnum.LABEL || node.getStorageType() == StorageTypeEnum.DYNAMIC) {
			return false;
		}
		// 组织维不限制末级
		if (PresetConstant.ENTITY_DIM.equals(dim)) {
			return true;
		}
		// 其他维度只允许末级或存储类型的成员
		if (node.isLeaf() || node.getStorageType() == StorageTypeEnum.STORAGE) {
			return true;
		}

		return false;
	}

}
