/*
 * Imports adjustment settings (bcm_adjsetting) of one paper template in batches of rows.
 * beforeSave calls initParam, which reads the model id and template id from the parent view's page
 * cache. It then fills lookup fields: allowed debit/credit fields, user-defined dimensions,
 * extension fields linked to dimensions, business types and adjust catalogs. save sends each row
 * through validateBillData, buildDynInfo, buildDynEntry and setDimEntryValue, and saves the rows
 * that pass in one transaction. It writes one operation log per saved object and returns a per-row
 * result. save depends on the fields filled by initParam, and existNumberSet and memberReaderCache
 * persist across rows for the plugin instance.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;

public class AdjSettingBatchImportPlugin extends BatchImportPlugin{
	
	private static final Log log = LogFactory.getLog(AdjSettingBatchImportPlugin.class);

	/**
	 * Member number that skips the leaf, storage and permission checks in both member paths; a
	 * node with this number is stored by its id as found.
	 */
	public static final String M_CUR = "$Cur";
	/**
	 * Balance-number marker. initParam maps it to itself in fieldMap so it passes the debit/credit
	 * lookup, and buildDynEntry requires exactly one entry row per setting to use it.
	 */
	public static final String M_BTN = "Bn()";

	/**
	 * Stays 0 until initParam reads the model from the parent page cache; every query and
	 * permission check below is scoped by it.
	 */
	private Long modelId  = 0L;
	private String modelShowNum = "";
	private Long templateId  = 0L;
	private DynamicObject template;
	/**
	 * Holds only fields whose datatype is DEFAULT, UNCURRENCY or CURRENCY, plus the Bn() marker.
	 * Debit and credit numbers outside these keys are rejected, and the stored value is the field
	 * id as a string.
	 */
	private Map<String, String> fieldMap = new HashMap<>(16);//扩展项字段，用于根据扩展项字段名称找ID
	/**
	 * Values of the model's INTR_001 field, cut down to the template's scope when one is set; a
	 * row's businesstypenum must be one of them.
	 */
	private List<String> businessTypeList = new ArrayList<>(16);
	/**
	 * Fixed process codes accepted before the process tree is searched; a code outside this list
	 * fails even if the member exists.
	 */
	private List<String> processNumList = Arrays.asList("ADJ","CADJ","CCADJ", "EJE",
			"EICA", "EOE", "EOther", "EIT", "ECF");
	/**
	 * Key is the entry column prefix (fieldmapped) of a non-system dimension and the value is its
	 * dimension number. buildDynEntry reads "<prefix>classtype" and "<prefix>dyn" from each entry
	 * row for every key.
	 */
	private Map<String,String> userDefineDimNumMap = new HashMap<>(16);
	/**
	 * Keyed "modelNumber#dimNumber#memberNumber" and kept for the life of the plugin instance, so
	 * repeated member numbers across rows hit MemberReader once.
	 */
	private Map<String, IDNumberTreeNode> memberReaderCache = new HashMap<>(16);
	/**
	 * 导入的分录模板
	 **/
	private Set<String> existNumberSet = new HashSet<>(16);
	/**
	 * Catalog number to id, loaded through a filter that already applies permissions, so a catalog
	 * the user may not use looks the same as one that does not exist.
	 */
	private Map<String, Long> adjustCatalogMap = new HashMap<>(16);

	/**
	 * Lowercased associated dimension number, then extension-field number, then field id; on a
	 * duplicate field number within one dimension the first id is kept.
	 */
	private Map<String, Map<String,Long>> extFieldLinkDimMap = new HashMap<>(16);

	/**
	 * Tells the import framework to hand rows over in groups of up to 1000.
	 */
	@Override
	protected int getBatchImportSize() {
		return 1000;
	}

	@Override
	protected boolean isForceBatch() {
		return true;
	}
	@Override
	public String getDefaultImportType() {
		return super.getDefaultImportType();
	}

	/**
	 * Rows are matched by number, the same key validateBillData uses to find an existing setting
	 * within the model and template.
	 */
	public String getDefaultKeyFields() {
		return "number";
	}

	/**
	 * Locks the key-field control so the match key cannot be changed away from number.
	 */
	public List<String> getDefaultLockUIs() {
		List<String> lockUIs  = new ArrayList<>(2);
		lockUIs.add("keyfields");
		return lockUIs;
	}

	/**
	 * Parent hook runs first, then initParam refreshes the lookup fields that save and its helpers
	 * read.
	 */
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		initParam();
	}

	/**
	 * Any exception in here is only logged, and the fields already filled stay as they are. If it
	 * fails before business types are loaded, businessTypeList is empty and every row fails the
	 * business type check.
	 */
	private void initParam() {
		try{
			// ImportContext has no public accessor used here, so the private "view" field is read
			// by reflection to reach the form and its parent view.
			Class<? extends ImportContext> aClass = ctx.getClass();
			Field view = aClass.getDeclaredField("view");
			ReflectionUtils.makeAccessible(view);
			IFormView formView = (IFormView) view.get(ctx);
			if(formView != null) {
				IFormView parentView = formView.getParentView();
				if(parentView !=null) {
					// The parent page cache is the only source of the model and template; a
					// missing key leaves the ids as LongUtil converts them.
					modelId = LongUtil.toLong(parentView.getPageCache().get("KEY_MODEL_ID"));
					modelShowNum = MemberReader.findModelSNumberById(modelId);
					// Ordered by dseq, so userDefineDimNumMap is filled in dimension order; system
					// dimensions are skipped because they have fixed columns handled by
					// setDimEntryValue.
					DynamicObjectCollection dimDyns = QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel,issysdimension,fieldmapped,shortnumber,dseq",
							new QFilter("model", "=", modelId).toArray(), "dseq");
					dimDyns.forEach(e -> {
						if (!e.getBoolean("issysdimension")) {
							userDefineDimNumMap.put(e.getString("fieldmapped"), e.getString("number"));
						}
					});

					templateId = LongUtil.toLong(parentView.getPageCache().get("templateid"));
					// Kept for save, which reads its number and versionnumber for the operation
					// log text.
					template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,versionnumber",
							new QFilter[] { new QFilter("id", "=", templateId) });
					DynamicObjectCollection fieldDyns = QueryServiceHelper.query("bcm_papertemplate",
							"id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.extmodelfield.extfield.name,papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.extfield.datatype",
							new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelId)),
									new QFilter("id", "=", LongUtil.toLong(templateId)) });
					// Only DEFAULT, UNCURRENCY and CURRENCY fields may be used as a debit or
					// credit member.
					fieldDyns.stream().filter(e -> {
						String dataType = e.getString("papertemplatefield.extmodelfield.extfield.datatype");
						return DataTypeEnum.DEFAULT.index.equals(dataType)
								|| DataTypeEnum.UNCURRENCY.index.equals(dataType)
								|| DataTypeEnum.CURRENCY.index.equals(dataType);
					}).forEach(e -> {
						String s = fieldMap.put(e.getString("papertemplatefield.extmodelfield.extfield.number"),
								e.getString("papertemplatefield.extmodelfield.extfield.id"));
					});
					fieldMap.put(M_BTN, M_BTN);
					QFilter qFilter = new QFilter("model", "=", modelId);
					qFilter.and("id", "=", LongUtil.toLong(templateId));
					// Second query over the template fields, this time with the dimension each
					// extension field is associated with.
					DynamicObjectCollection extfields = QueryServiceHelper.query("bcm_papertemplate",
							"id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.extfield.entryentityasso.assodim.number",
							new QFilter[] { qFilter });
					if (extfields != null) {
						// Fields with no associated dimension are dropped, and the rest are
						// grouped by that dimension number.
						Map<String, List<DynamicObject>> dimLinkMap = extfields.stream()
								.filter(e -> e.getString("papertemplatefield.extmodelfield.extfield.entryentityasso.assodim.number") != null)
								.collect(Collectors.groupingBy(
										e -> e.getString("papertemplatefield.extmodelfield.extfield.entryentityasso.assodim.number")));
						for (Map.Entry<String, List<DynamicObject>> entry : dimLinkMap.entrySet()) {
							String dimNumber = entry.getKey();
							Map<String,Long> fieldNumberIdMap = entry.getValue().stream()
									.collect(Collectors.toMap(k -> k.getString("papertemplatefield.extmodelfield.extfield.number"),
											v -> v.getLong("papertemplatefield.extmodelfield.extfield.id"),(v1, v2) -> v1));
							// Lowercased so it matches setDimEntryValue, which lowercases the
							// dimension number, and the user-dimension lookup in buildDynEntry.
							extFieldLinkDimMap.put(dimNumber.toLowerCase(Locale.ENGLISH), fieldNumberIdMap);
						}
					}
					// Template scope for INTR_001; a missing scope becomes an empty
					// IntrTplDimScope, and its enum list may still be null, which the loop below
					// treats as no scope.
					List<Object> enumScopList = IntrTemplateHelper
							.getDimScope(templateId)
							.getOrDefault("INTR_001", new IntrTplDimScope()).getEnumList();
					List<IntrField> intrFields = QueryIntrDataHelper.queryExtFieldByNumbers(modelId, Sets.newHashSet("INTR_001"));
					if(!intrFields.isEmpty()){
						List<Object> eunmList = intrFields.get(0).getEunmList();
						if(eunmList!=null && !eunmList.isEmpty()){
							eunmList.forEach(e->{
								// With a scope, only values in both lists are kept; without one,
								// all values are. Example: field enums [A,B,C] and scope [B] give
								// [B]; scope null or empty gives [A,B,C].
								if(enumScopList!=null && !enumScopList.isEmpty()) {
									if (enumScopList.contains(e)) {
										businessTypeList.add(e.toString());
									}
								} else {
									businessTypeList.add(e.toString());
								}
							});
						}
					}
					DynamicObjectCollection adjustCatalogs = QueryServiceHelper.query("bcm_templatecatalog", "id,number", new QFilter[]{AdjustCatalogUtil.getAdjustCatalogFilterWithPerm(modelId)});
					adjustCatalogs.forEach(d -> adjustCatalogMap.put(d.getString("number"),d.getLong("id")) );
				}
			}

		}catch (Exception e){
			log.error(e);
		}
	}

	/**
	 * Validates every row first and saves afterwards, so one invalid row does not block the valid
	 * ones. The overall success flag is still false if any row failed.
	 */
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		ImportOperateType importType = ImportHelper.getImportType(this.ctx);
		List<Map<String, Object>> datas = new ArrayList<>(16);
		// Logical AND over all rows: a single failed row makes the ApiResult unsuccessful even
		// though the other rows are saved.
		Boolean b = Boolean.TRUE;
		List<DynamicObject> needSaveData = new ArrayList<>(16);
		BillResult item = new BillResult();
		int dataIndex = 0;
		for(ImportBillData rowdata : rowdatas) {
			// Valid rows append their built object to needSaveData as a side effect, and the pair
			// carries the flag and message for this row's result.
			Pair<Boolean, String> res = validateBillData(rowdata, importType, needSaveData);
			b = b && res.p1;
			item.setData(rowdata.getData());
			item.setIndex(dataIndex++);
			item.setSucess(res.p1);
			item.setMessage(res.p2);
			datas.add(item.toMap());
		}
		// Skips the transaction and the logging entirely when no row passed.
		if(!needSaveData.isEmpty()){
			// All passing rows are saved together. On a save exception the transaction is marked
			// for rollback and the exception rethrown, so none are kept and no log lines are
			// written.
			try(TXHandle tx = TX.required()){
				try {
					SaveServiceHelper.save(needSaveData.toArray(new DynamicObject[0]));
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			}
			// Version shown with one decimal, e.g. versionnumber 2 gives "V2.0".
			String versionNum = String.format("V%.1f",template.getBigDecimal("versionnumber").floatValue());
			String templateNum = template.getString("number");
			// One operation log per saved setting, naming model, template, version and the setting
			// number.
			needSaveData.forEach(e->{
				String des = String.format(ResManager.loadKDString("体系[%1$s]内部交易模板[%2$s]版本号[%3$s]分录设置[%4$s]导入成功。", "CheckTmplBatchImportPlugin_64", "fi-bcm-formplugin", new Object[0]), modelShowNum, templateNum, versionNum, e.getString("number"));
				OperationLogUtil.writeOperationLog(ResManager.loadKDString("导入", "DimMemberOperateTypeEnum_88", "fi-bcm-common", new Object[0]), des, 0L,"bcm_adjsetting");
			});
		}
		ApiResult result = new ApiResult();
		result.setSuccess(b);
		result.setData(datas);
		return result;
	}

	/**
	 * 校验单行导入数据
	 * @param rowdata 单行导入数据，数据转为json字符串
	 * @param importType 导入模式 新增/更新/新增+更新
	 * @param needSaveData  存对象集合，校验成功后需保存
	 * @return 是否校验通过；提示信息
	 */
	private Pair<Boolean, String> validateBillData(ImportBillData rowdata, ImportOperateType importType, List<DynamicObject> needSaveData){
		JSONObject data = rowdata.getData();
		if(StringUtils.isEmpty(data.getString("number"))) {
			String msg = ResManager.loadKDString("模板编码不能为空。", "CheckTmplBatchImportPlugin_27", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		if(data.getString("number").length() > 30) {
			String msg = ResManager.loadKDString("字段“编码”输入长度超出限定范围[0,30]", "CheckTmplBatchImportPlugin_33", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		if(!BCMNumberRule.checkNumber(data.getString("number"))) {
			String msg = ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		//检验模板编码是否已存在，有则进行更新，无则新增
		DynamicObject sameNumTmpl = QueryServiceHelper.queryOne("bcm_adjsetting", "id",
				new QFilter[] { new QFilter("model", "=", this.modelId),
						new QFilter("templateid", "=", this.templateId),
						new QFilter("number", "=", data.get("number")) });
		// A fresh object with creator and create time set. In the update modes it is replaced by
		// the stored setting, so an existing setting keeps its original creator.
		DynamicObject newTmpl = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting");
		newTmpl.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
		newTmpl.set("createtime", TimeServiceHelper.now());
		// NEW rejects a number that exists, and OVERRIDE rejects one that does not and loads the
		// stored object. OVERRIDENEW loads the stored object when found and otherwise keeps the
		// new one. Any other type always builds a new object.
		if (ImportOperateType.NEW == importType) {
			if (sameNumTmpl != null) {
				String msg = ResManager.loadKDString("导入的模板编码已存在，新增数据失败。", "CheckTmplBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(false, msg);
			}
		} else if (ImportOperateType.OVERRIDE == importType) {
			if (sameNumTmpl == null) {
				String msg = ResManager.loadKDString("导入的模板编码不存在，更新数据失败。", "CheckTmplBatchImportPlugin_48", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(false, msg);
			}
			newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_adjsetting");
		} else if (ImportOperateType.OVERRIDENEW == importType) {
			if (sameNumTmpl != null) {
				newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_adjsetting");
			}
		}
		Pair<Boolean, String> buildRes;
		// Exceptions become a failed pair so one broken row does not abort the batch;
		// KDBizException keeps its own message, and others are wrapped in the generic
		// import-failed text.
		try {
			buildRes = buildDynInfo(data, newTmpl);
		} catch (KDBizException e) {
			buildRes = Pair.onePair(false, e.getMessage());
		} catch (Exception e) {
			buildRes = Pair.onePair(false, String.format(ResManager.loadKDString("导入失败：%s", "CheckTmplBatchImportPlugin_6",
					"fi-bcm-formplugin", new Object[0]), e));
			log.error(e.getCause());
		}
		// Only rows whose header and entries all validated reach needSaveData.
		if (buildRes.p1) {
			needSaveData.add(newTmpl);
		}
		return buildRes;
	}

	/**
	 *  构建模板单据体，封装数据到对应实体对象
	 * @param data json格式单行导入数据
	 * @param dyn 待封装模板实体对象
	 * @return
	 */
	private Pair<Boolean, String> buildDynInfo(JSONObject data, DynamicObject dyn) {
		String modelNumber = MemberReader.findModelNumberById(this.modelId);
		dyn.set("model", this.modelId);
		dyn.set("templateid", this.templateId);
		Object name = data.get("name");
		String nameStr = "";
		// name arrives either as a multilingual map, read through LocaleString, or as a plain
		// value; both are trimmed before the length and empty checks.
		if (name == null) {
			String msg = ResManager.loadKDString("模板名称不能为空。", "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		} else if (name instanceof Map) {
			nameStr = LocaleString.fromMap((Map<String, String>) name).toString().trim();
		} else {
			nameStr = name.toString().trim();
		}
		if(nameStr.length() > 50) {
			String msg = ResManager.loadKDString("字段“名称”输入长度超出限定范围[0,50]", "CheckTmplBatchImportPlugin_34", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		if(nameStr.isEmpty()) {
			String msg = ResManager.loadKDString("模板名称不能为空。", "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		// Duplicate check across all rows seen by this plugin instance. A number is recorded only
		// after the name checks pass, and it stays recorded even if a later check on the same row
		// fails.
		if(existNumberSet.contains(data.getString("number"))) {
			String msg = String.format(ResManager.loadKDString("导入文件里模板编码 %S 重复。", "CheckTmplBatchImportPlugin_43", "fi-bcm-formplugin", new Object[0]),data.getString("number"));
			return Pair.onePair(false, msg);
		}
		dyn.set("name", nameStr);
		dyn.set("number", data.get("number"));
		existNumberSet.add(data.getString("number"));
		String status = data.getString("status");
		if(StringUtils.isEmpty(status)) {
			String msg = ResManager.loadKDString("状态字段不能为空。", "AdjSettingBatchImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		// Status must be exactly "1" or "0".
		if(!"1".equals(status)&&!"0".equals(status)) {
			String msg = ResManager.loadKDString("状态字段填写错误。", "AdjSettingBatchImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		dyn.set("status", status);
		// Business type must be one of the values initParam collected; an empty list rejects every
		// row here.
		if(businessTypeList.contains(data.getString("businesstypenum"))) {
			dyn.set("businesstype", data.getString("businesstypenum"));
		}else {
			String msg = ResManager.loadKDString("业务类型字段填写错误。", "AdjSettingBatchImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		Object process = data.get("process");
		if (process == null) {
			String msg = ResManager.loadKDString("抵销过程不能为空。", "AdjSettingBatchImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		// process is read as a map carrying a number, then checked against processNumList and the
		// process tree.
		String processNum = (String) ((Map) process).get("number");
		if(StringUtils.isEmpty(processNum)){
			String msg = ResManager.loadKDString("抵销过程不能为空。", "AdjSettingBatchImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		if (!processNumList.contains(processNum)) {
			String msg = ResManager.loadKDString("抵销过程编码填写不正确。", "AdjSettingBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNumber, processNum);
		// The code must resolve to a leaf in the model's process tree, and the user must hold
		// permission on it through the "Process" dimension.
		if (processNode == IDNumberTreeNode.NotFoundTreeNode || !processNode.isLeaf()) {
			String msg = ResManager.loadKDString("抵销过程编码填写不正确。", "AdjSettingBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		if (!hasPerm("Process", processNode.getId())) {
			String msg = String.format(ResManager.loadKDString("当前用户对过程%s无权。", "AdjSettingBatchImportPlugin_17", "fi-bcm-formplugin", new Object[0]),processNum);
			return Pair.onePair(false, msg);
		}
		dyn.set("process", processNode.getId());
		// The adjust catalog is optional; when a non-empty number is given it must be in
		// adjustCatalogMap, otherwise the row fails.
		JSONObject adjustcatalogJson =(JSONObject) data.get("adjustcatalog");
		if(adjustcatalogJson != null && adjustcatalogJson.containsKey("number") && StringUtils.isNotEmpty(adjustcatalogJson.getString("number")) ){
			Long adjustCatalogId = adjustCatalogMap.get(adjustcatalogJson.getString("number"));
			if(adjustCatalogId == null ){
				String msg = ResManager.loadKDString("分录分类编码无权或不存在。", "CheckTmplBatchImportPlugin_63", "fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(false, msg);
			}
			dyn.set("adjustcatalog", adjustCatalogId);
		}
		if(StringUtils.isEmpty(data.getString("islinkage"))) {
			String msg = ResManager.loadKDString("是否联动不能为空。", "CheckTmplBatchImportPlugin_31", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		// Linkage must be exactly "0", "1" or "2".
		if(!"0".equals(data.getString("islinkage")) && !"1".equals(data.getString("islinkage")) && !"2".equals(data.getString("islinkage"))) {
			String msg = ResManager.loadKDString("系统中不存在导入的联动方式。", "CheckTmplBatchImportPlugin_11", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		dyn.set("islinkage", data.get("islinkage"));
		// journaltype is only checked for being non-empty; its value is stored unchanged.
		if(StringUtils.isEmpty(data.getString("journaltype"))) {
			String msg = ResManager.loadKDString("分录类型不能为空。", "CheckTmplBatchImportPlugin_54", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		dyn.set("journaltype", data.get("journaltype"));
		// A missing description becomes ""; otherwise it is read as a multilingual map and
		// trimmed, then limited to 255 characters.
		String description = (null == data.get("description")) ? ""
				: LocaleString.fromMap((Map<String, String>) data.get("description")).toString().trim();
		if (description.length() > 255) {
			String msg = ResManager.loadKDString("字段“说明”输入长度超出限定范围[0,255]", "CheckTmplBatchImportPlugin_38", "fi-bcm-formplugin", new Object[0]);
			return Pair.onePair(false, msg);
		}
		dyn.set("description", description);
		// Modifier and modify time are set on every built object, new or loaded.
		dyn.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
		dyn.set("modifytime", TimeServiceHelper.now());
		return buildDynEntry(data, dyn);
	}

	/**
	 * Resolves the dimension id from its number in the current model and returns true unless the
	 * permission service reports no permission for that member.
	 */
	private boolean hasPerm(String dimNumber,Long memberId){
		PermissionService instance = PermissionServiceImpl.getInstance(this.modelId);
		Long dimId = MemberReader.getDimensionIdByNum(this.modelId, dimNumber);
		return !instance.hasNoPerm(dimId, memberId);
	}

	/**
	 *   构建单据体分录
	 * @param data 导入单行json格式数据
	 * @param dyn 模板实体对象
	 * @return
	 */
	private Pair<Boolean,String> buildDynEntry(JSONObject data, DynamicObject dyn) {
		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		// Cleared first so an update replaces all stored entries instead of appending to them.
		entryentity.clear();
		if(data.containsKey("entryentity") && !((JSONArray)data.get("entryentity")).isEmpty()) {
			JSONArray entryentityJsonArr = (JSONArray) data.get("entryentity");
			// seq starts at 1 for the first entry row and follows the array order.
			int seq = 0;
			int bnEntryCount = 0;
			for (Object rowObject : entryentityJsonArr) {
				JSONObject rowJSONObject = (JSONObject) rowObject;
				//P1 校验通过 p2 失败提示信息
				DynamicObject newEntryObj = entryentity.addNew();
				seq++;
				newEntryObj.set("seq", seq);
				// Account is always required; audit trail, change type, data sort and multi-GAAP
				// are checked only when the model has that dimension.
				Pair<Boolean, String> accountRes = setDimEntryValue(rowJSONObject,newEntryObj, DimTypesEnum.ACCOUNT);
				if(!accountRes.p1) return accountRes;
				if(isExistDimension(DimTypesEnum.AUDITTRIAL.getNumber())){
					Pair<Boolean, String> auditTrialRes = setDimEntryValue(rowJSONObject,newEntryObj, DimTypesEnum.AUDITTRIAL);
					if(!auditTrialRes.p1) return auditTrialRes;
				}
				if(isExistDimension(DimTypesEnum.CHANGETYPE.getNumber())) {
					Pair<Boolean, String> changeTypeRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.CHANGETYPE);
					if (!changeTypeRes.p1) return changeTypeRes;
				}
				if(isExistDimension(DimTypesEnum.DATASORT.getNumber())) {
					Pair<Boolean, String> dsRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.DATASORT);
					if (!dsRes.p1) return dsRes;
				}
				if(isExistDimension(DimTypesEnum.MULTIGAAP.getNumber())) {
					Pair<Boolean, String> muRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.MULTIGAAP);
					if (!muRes.p1) return muRes;
				}
				// Same flow as setDimEntryValue for each user-defined dimension, but a
				// non-extension member only needs to be a leaf with permission, and the extension
				// map is looked up by the lowercased dimension number.
				for(Map.Entry<String, String> entry: userDefineDimNumMap.entrySet()) {
					String d = entry.getKey();
					String dimNumber = entry.getValue();
					String classType = rowJSONObject.getString(d+ "classtype");
					if (StringUtils.isEmpty(classType) ) {
						String msg = String.format(ResManager.loadKDString("%s基础资料类型不能为空。", "AdjSettingBatchImportPlugin_19", "fi-bcm-formplugin",
								new Object[0]), d);
						return Pair.onePair(false, msg);
					}
					newEntryObj.set(d + "classtype", classType); // 基础资料类型
					boolean isExtendField = "bcm_structofextend".equals(classType);
					JSONObject dimJson = rowJSONObject.getJSONObject(d + "dyn");
					if (dimJson == null) {
						String msg = String.format(ResManager.loadKDString("%s基础资料不能为空。", "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin",
								new Object[0]), d);
						return Pair.onePair(false, msg);
					}
					String memNum = dimJson.getString("number");
					if (StringUtils.isEmpty(memNum)) {
						String msg = String.format(ResManager.loadKDString("%s基础资料不能为空。", "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin",
								new Object[0]), d);
						return Pair.onePair(false, msg);
					}
					if(isExtendField) {
						Map<String, Long> numIdMap = extFieldLinkDimMap.get(dimNumber.toLowerCase(Locale.ENGLISH));
						if (numIdMap == null) {
							String msg = String.format(ResManager.loadKDString("拓展成员编码%1$s未关联%2$s维度。", "AdjSettingBatchImportPlugin_20", "fi-bcm-formplugin",
									new Object[0]), memNum,d);
							return Pair.onePair(false, msg);
						}
						Long extFieldId = numIdMap.get(memNum);
						if (extFieldId == null || extFieldId == 0) {
							String msg = String.format(ResManager.loadKDString("拓展成员编码%1$s未关联%2$s维度。", "AdjSettingBatchImportPlugin_20", "fi-bcm-formplugin",
									new Object[0]), memNum,d);
							return Pair.onePair(false, msg);
						}
						newEntryObj.set(d + "dyn", extFieldId);
					} else {
						IDNumberTreeNode memberNode = getMemberByNumCache(this.modelId, dimNumber, memNum);
						// An id of -1 marks a member number not found in the dimension.
						if (memberNode.getId() == -1) {
							String msg = String.format(ResManager.loadKDString("%1$s维度成员编码%2$s不存在。", "AdjSettingBatchImportPlugin_16", "fi-bcm-formplugin",
									new Object[0]), d, memNum);
							return Pair.onePair(false, msg);
						} else {
							if (M_CUR.equals(memberNode.getNumber())) {
								newEntryObj.set(d + "dyn", memberNode.getId());
							} else {
								if (memberNode.isLeaf() ) {
									if (!hasPerm(dimNumber, memberNode.getId())) {
										String msg = String.format(ResManager.loadKDString("当前用户对%1$s维度成员编码%2$s无权。", "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin",
												new Object[0]),d,memNum);
										return Pair.onePair(false, msg);
									} else {
										newEntryObj.set(d + "dyn", memberNode.getId());
									}
								} else {
									String msg = String.format(ResManager.loadKDString("%s成员需为明细成员。", "AdjSettingBatchImportPlugin_8", "fi-bcm-formplugin",
											new Object[0]), d);
									return Pair.onePair(false, msg);
								}
							}
						}
					}
				}
				// entity must be "1" or "2"; mycompany is checked only when the model has that
				// dimension and must be "1", "2" or "3".
				if(!"1".equals(rowJSONObject.getString("entity")) && !"2".equals(rowJSONObject.getString("entity"))) {
					String msg = ResManager.loadKDString("组织填写不正确。", "AdjSettingBatchImportPlugin_9", "fi-bcm-formplugin",
							new Object[0]);
					return Pair.onePair(false, msg);
				} else {
					newEntryObj.set("entity", rowJSONObject.getString("entity"));
					if(isExistDimension(DimTypesEnum.MYCOMPANY.getNumber())) {
						if (!"1".equals(rowJSONObject.getString("mycompany")) && !"2".equals(rowJSONObject.getString("mycompany"))
								&& !"3".equals(rowJSONObject.getString("mycompany"))) {
							String msg = ResManager.loadKDString("我方组织填写不正确。", "AdjSettingBatchImportPlugin_10",
									"fi-bcm-formplugin", new Object[0]);
							return Pair.onePair(false, msg);
						}
						newEntryObj.set("mycompany", rowJSONObject.getString("mycompany"));
					}
				}
				// opcompany must be "0", "1" or "2".
				if(!"1".equals(rowJSONObject.getString("opcompany")) && !"2".equals(rowJSONObject.getString("opcompany"))
						&& !"0".equals(rowJSONObject.getString("opcompany"))) {
					String msg = ResManager.loadKDString("往来组织填写不正确。", "AdjSettingBatchImportPlugin_11",
							"fi-bcm-formplugin", new Object[0]);
					return Pair.onePair(false, msg);
				}
				newEntryObj.set("opcompany", rowJSONObject.getString("opcompany"));
				// Exactly one of debitnumber and creditnumber may be filled: both empty and both
				// filled are rejected.
				if(StringUtils.isEmpty(rowJSONObject.getString("debitnumber")) && StringUtils.isEmpty(rowJSONObject.getString("creditnumber"))) {
					String msg = ResManager.loadKDString("借方成员编码和贷方成员编码不能全为空。", "AdjSettingBatchImportPlugin_12",
							"fi-bcm-formplugin", new Object[0]);
					return Pair.onePair(false, msg);
				}
				if(StringUtils.isNotEmpty(rowJSONObject.getString("debitnumber")) && StringUtils.isNotEmpty(rowJSONObject.getString("creditnumber"))) {
					String msg = ResManager.loadKDString("借方成员编码和贷方成员编码不能同时填写值。", "AdjSettingBatchImportPlugin_13",
							"fi-bcm-formplugin", new Object[0]);
					return Pair.onePair(false, msg);
				}
				// The number is looked up in fieldMap, and the field id, or Bn() itself, is
				// stored; each use of Bn() on either side counts toward bnEntryCount.
				if(StringUtils.isNotEmpty(rowJSONObject.getString("debitnumber"))) {
					if(fieldMap.containsKey(rowJSONObject.getString("debitnumber"))) {
						newEntryObj.set("debit", fieldMap.get(rowJSONObject.getString("debitnumber")));
						if(M_BTN.equals(rowJSONObject.getString("debitnumber"))) {
							bnEntryCount++;
						}
					} else {
						String msg = ResManager.loadKDString("借方成员只能填写默认、货币和数值类型的拓展成员或平衡数Bn()。", "AdjSettingBatchImportPlugin_14",
								"fi-bcm-formplugin", new Object[0]);
						return Pair.onePair(false, msg);
					}
				}else {
					if(StringUtils.isNotEmpty(rowJSONObject.getString("creditnumber"))) {
						if(fieldMap.containsKey(rowJSONObject.getString("creditnumber"))) {
							newEntryObj.set("credit", fieldMap.get(rowJSONObject.getString("creditnumber")));
							if(M_BTN.equals(rowJSONObject.getString("creditnumber"))) {
								bnEntryCount++;
							}
						} else {
							String msg = ResManager.loadKDString("贷方成员只能填写默认、货币和数值类型的拓展成员或平衡数Bn()。", "AdjSettingBatchImportPlugin_15",
									"fi-bcm-formplugin", new Object[0]);
							return Pair.onePair(false, msg);
						}
					}
				}
			}
			// Example: rows with debit Bn(), credit F1 and credit Bn() give a count of 2 and fail;
			// a single Bn() row passes.
			if(bnEntryCount != 1) {
				String msg = ResManager.loadKDString("请设置一行平衡数分录明细。", "AdjSettingBatchImportPlugin_21",
						"fi-bcm-formplugin", new Object[0]);
				return Pair.onePair(false, msg);
			}
		} else {
			String msg = ResManager.loadKDString("请填写完整单据体信息。", "CheckTmplBatchImportPlugin_9", "fi-bcm-formplugin",
					new Object[0]);
			return Pair.onePair(false, msg);
		}
		return Pair.onePair(true, "");
	}

	/**
	 * dimSign is the lowercased dimension number and prefixes the "classtype" and "dyn" keys of
	 * the entry row and of the entry object. An extension-field class type is resolved through
	 * extFieldLinkDimMap; otherwise the member is found by number and checked by dimension type.
	 */
	private Pair<Boolean,String>  setDimEntryValue(JSONObject rowJSONObject,DynamicObject newEntryObj,DimTypesEnum dimTypesEnum){
		String dimSign = dimTypesEnum.getNumber().toLowerCase(Locale.ENGLISH);
		JSONObject dimJson = rowJSONObject.getJSONObject(dimSign+ "dyn");
		String classType = rowJSONObject.getString(dimSign+ "classtype");
		if (StringUtils.isEmpty(classType) ) {
			String msg = String.format(ResManager.loadKDString("%s基础资料类型不能为空。", "AdjSettingBatchImportPlugin_19", "fi-bcm-formplugin",
					new Object[0]), dimTypesEnum.getName());
			return Pair.onePair(false, msg);
		}
		newEntryObj.set(dimSign + "classtype", classType);// 基础资料类型
		boolean isExtendField = "bcm_structofextend".equals(classType);
		if (dimJson == null) {
			String msg = String.format(ResManager.loadKDString("%s基础资料不能为空。", "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin",
					new Object[0]), dimTypesEnum.getName());
			return Pair.onePair(false, msg);
		}
		String memNum = dimJson.getString("number");
		if (StringUtils.isEmpty(memNum)) {
			String msg = String.format(ResManager.loadKDString("%s基础资料不能为空。", "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin",
					new Object[0]), dimTypesEnum.getName());
			return Pair.onePair(false, msg);
		}
		if(isExtendField) {
			// The map is keyed by the lowercased number, which is why dimSign is used here rather
			// than the enum's own number.
			Map<String, Long> numIdMap = extFieldLinkDimMap.get(dimSign);
			if (numIdMap == null) {
				String msg = String.format(ResManager.loadKDString("拓展成员编码%1$s未关联%2$s维度。", "AdjSettingBatchImportPlugin_20", "fi-bcm-formplugin",new Object[0]), memNum,
						dimTypesEnum.getName());
				return Pair.onePair(false, msg);
			}
			Long extFieldId = numIdMap.get(memNum);
			// A missing or zero id means the extension field is not linked to this dimension.
			if (extFieldId == null || extFieldId == 0) {
				String msg = String.format(ResManager.loadKDString("拓展成员编码%1$s未关联%2$s维度。", "AdjSettingBatchImportPlugin_20", "fi-bcm-formplugin",
						new Object[0]), memNum,dimTypesEnum.getName());
				return Pair.onePair(false, msg);
			}
			newEntryObj.set(dimSign + "dyn", extFieldId);
		} else {
			// Member lookup uses the enum's number as is, through the per-instance cache.
			IDNumberTreeNode memberNode = getMemberByNumCache(this.modelId, dimTypesEnum.getNumber(), memNum);
			if (memberNode.getId() == -1) {
				String msg = String.format(ResManager.loadKDString("%1$s维度成员编码%2$s不存在。", "AdjSettingBatchImportPlugin_16", "fi-bcm-formplugin",
						new Object[0]),dimTypesEnum.getName(), memNum);
				return Pair.onePair(false, msg);
			} else {
				if (M_CUR.equals(memberNode.getNumber())) {
					newEntryObj.set(dimSign + "dyn", memberNode.getId());
				} else {
					// Account members must be leaves with a storage type in StorageTypeEnum's
					// real-storage indexes and must not have the offset property set to false; an
					// absent property counts as true.
					if(DimTypesEnum.ACCOUNT == dimTypesEnum){
						boolean isAccountOffset = memberNode.getProperty("accountpart.isaccountoffset")==null || (boolean) memberNode.getProperty("accountpart.isaccountoffset");
						if (!memberNode.isLeaf() || !StorageTypeEnum.getRealStorageEnumIndexs() .contains(memberNode.getStorageType().getOIndex()) || !isAccountOffset) {
							String msg = ResManager.loadKDString("科目成员需为打开了抵销属性的存储或不共享的明细成员。", "AdjSettingBatchImportPlugin_6",
									"fi-bcm-formplugin", new Object[0]);
							return Pair.onePair(false, msg);
						}
						if (!hasPerm(dimTypesEnum.getNumber(), memberNode.getId())) {
							String msg = String.format(ResManager.loadKDString("当前用户对%1$s维度成员编码%2$s无权。", "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin",
									new Object[0]),dimTypesEnum.getName(),memNum);
							return Pair.onePair(false, msg);
						}
						newEntryObj.set(dimSign + "dyn", memberNode.getId());
					}
					if(DimTypesEnum.AUDITTRIAL == dimTypesEnum){
						// Audit trail members must be leaves whose datasource property equals "3".
						if (!"3".equals(memberNode.getProperty("datasource")) || !memberNode.isLeaf()) {
							String msg = ResManager.loadKDString("审计线索成员需为数据来源属性是分录调整的明细成员。", "AdjSettingBatchImportPlugin_7",
									"fi-bcm-formplugin", new Object[0]);
							return Pair.onePair(false, msg);
						}
						if (!hasPerm(dimTypesEnum.getNumber(), memberNode.getId())) {
							String msg = String.format(ResManager.loadKDString("当前用户对%1$s维度成员编码%2$s无权。", "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin",
									new Object[0]),dimTypesEnum.getName(),memNum);
							return Pair.onePair(false, msg);
						}
						newEntryObj.set(dimSign + "dyn", memberNode.getId());
					}
					// These three dimensions only need a leaf member with permission.
					if(DimTypesEnum.CHANGETYPE ==dimTypesEnum || DimTypesEnum.DATASORT ==dimTypesEnum ||
							DimTypesEnum.MULTIGAAP ==dimTypesEnum){
						if (!memberNode.isLeaf() ) {
							String msg = String.format(ResManager.loadKDString("%s成员需为明细成员。", "AdjSettingBatchImportPlugin_8", "fi-bcm-formplugin",
									new Object[0]), dimTypesEnum.getName());
							return Pair.onePair(false, msg);
						}
						if (!hasPerm(dimTypesEnum.getNumber(), memberNode.getId())) {
							String msg = String.format(ResManager.loadKDString("当前用户对%1$s维度成员编码%2$s无权。", "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin",
									new Object[0]),dimTypesEnum.getName(),memNum);
							return Pair.onePair(false, msg);
						}
						newEntryObj.set(dimSign + "dyn", memberNode.getId());
					}
				}
			}
		}
		return Pair.onePair(true, "");
	}

	/**
	 * Builds the model number on every call and caches each result MemberReader returns under the
	 * joined key, including not-found nodes, so a bad number is not looked up twice.
	 */
	private IDNumberTreeNode getMemberByNumCache(Long modelId, String dimNum, String memberNum) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		String cacheKey = String.join("#", modelNum, dimNum, memberNum);
		IDNumberTreeNode node = memberReaderCache.get(cacheKey);
		if (node == null) {
			node = MemberReader.findMemberByNumber(modelNum, dimNum, memberNum);
			memberReaderCache.put(cacheKey, node);
		}
		return node;
	}

	/**
	 * Resolves the model number on each call and asks MemberReader whether the model has the
	 * dimension; buildDynEntry uses this to skip optional dimensions.
	 */
	private boolean isExistDimension(String dimNum){
		return MemberReader.isExistDimension(MemberReader.findModelNumberById(this.modelId),dimNum);
	}

}
