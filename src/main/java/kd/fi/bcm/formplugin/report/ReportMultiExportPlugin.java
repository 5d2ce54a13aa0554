/*
 * Drives batch export of consolidation report templates, and batch print when the instance is a
 * ReportMultiPrintPlugin, over a set of organizations and a fiscal-year/period range. On creation
 * the form either loads the user's default export plan through initData or fills its two grids,
 * reportentry and orgentry, from the templates and organizations the caller passes. It keeps file
 * and sheet naming rules in the page cache and persists them to bcm_exportfilenamerule. On
 * confirm, initAndRefreshSpeadReport validates the filters, copies form values into fields, builds
 * an export service that reads those fields through this plugin's getters, and dispatches it as a
 * realtime job. taskCompleteCallback then downloads, previews or prints the files the job reports.
 * Page-cache keys such as templateIdList, planDetailId, ruleId and service carry state between
 * these separate UI events.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import java.math.BigDecimal;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import com.google.common.collect.ArrayListMultimap;
import java.util.Date;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import java.util.HashSet;
import java.util.function.Predicate;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import java.util.LinkedList;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.spread.util.SpreadUtils;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Collection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.csv.ReportExportCsvFileTaskService;

/**
 * 报表批量导出表单插件。
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

	/**
	 * Separator between year and period numbers. initAllFYPeriodPair writes the same character as
	 * a literal when it builds keys of the form yearNumber|periodNumber.
	 */
	protected static final String SPLITSTR = "|";
	protected static final String SHEETRULE = "sheetrule";// sheet规则
	protected static final String FILERULE = "filerule";// 文件规则
	protected static final String INIRULE = "inirule";// INI文件名规则
	protected static final String SHEETRULESELECT = "sheetruleselect";// sheet规则选择框
	protected static final String FILERULESELECT = "fileruleselect";// 文件规则选择框
	protected static final String INIRULESELECT = "iniruleselect";// INI文件名规则选择框
	protected static final String EXPORTSETTING = "EXPORTSETTING";// 系统参数-导出配置
	/**
	 * Page-cache key that holds the chosen integration scheme id. The schemename handler in
	 * propertyChanged stores it under the literal "isschemeid", and getIsSchemeId reads it back.
	 */
	protected static final String ISSCHEMEID = "isschemeid";// 是否按合并方案导出
	protected static final String CURRENCY = "currency";
	protected static final String START_YEAR = "startyear";
	protected static final String END_YEAR = "endyear";
    public static final String DEFINEDPROP_NUMBER = "definedprop_number";


    // 期间和期间first/last都对应 该key
	protected String periodKey = "startperiod";
	/**
	 * Set in initAndRefreshSpeadReport from the serialized "iniruleselect" cache entry. It is a
	 * single string of INI rule codes joined by JOIN_STR.
	 */
	protected String iniRuleCode = "";

	/**
	 * F7 fields that initialize registers as leaf-only single-member selectors. initDataModel maps
	 * the same keys to their dimension numbers.
	 */
	protected static final List<String> dimKeys = Lists.newArrayList("scenario", "startyear", "startperiod",
			"endyear", "endperiod", "currency");

	protected static final String BOX_UNWEAVE = "box_unweave";// 未编制

	protected static final String BOX_WEAVING = "box_weaving";// 编制中

	protected static final String BOX_COMPLETE = "box_complete";// 编制完成

	protected static final String BOX_COMMIT = "box_commit";// 以提交

	protected static final String BOX_BACK = "box_back";// 退回

	protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	protected static final String MODEL = "model";

	protected static final String NUMBER = "number";

	protected static final String FORMULA = "formula";

	protected static final String VALUE = "value";

	protected static final String ORG_ENTRY = "orgentry";

	protected static final String ORG_NUMBER = "org_number";

	protected static final String SHEET_CLICK = "sheetclick";

	protected static final String FILE_CLICK = "fileclick";

	protected static final String CONNECT_STR = "connectstr";

	public static final String REPORT_ENTRY = "reportentry";

	protected static final String SCHEME_NAME_COMBOITEM = "schemename";

	//导出流程状态
	protected static final String ENTITY_FLOWSTATUS = "entityflowstatus";
	//生成ini文件
	protected static final String CREATEINIFILE = "createinifile";
	//合并ini文件
	protected static final String MERGEINIFILE = "mergeinifile";
	// ini文件编码规则
	protected static final String INI_ENTITYCODERULE = "inientitycoderule";
	// ini文件编码规则点击按钮 onclick
	protected static final String INICLICK = "iniclick";

	// ini的文件下载地址，前台下载按钮使用
	protected static final String FILE_ADDRESS = "fileaddress";

	//ini导出表单标识
	protected static final String REPORT_DATA = "reportdata";
	//log导出文件类型
	protected static final String FILETYPE = "filetype";

	/**
	 * 当前业务规则下口径
	 */
	protected DynamicObject audittrial;

	/**
	 * 当前对象下流程
	 */
	protected DynamicObject process;

	/**
	 * 当前对象下场景
	 */
	protected DynamicObject scene;

	/**
	 * 当前参选币种。
	 */
	protected DynamicObject cyDy;

	/**
	 * 参选币种
	 */
	protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);


	protected boolean isFloat = false;

	protected boolean isSaveByDim = false;

	/**
	 * Default sheet naming rule. bindUserSelectData and setLabelName join it with an empty string
	 * into the cached "sheetrule" value, which gives "reportname".
	 */
	protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");

	/**
	 * Default file naming rule. Joined with "_" it gives "yearname_periodname_orgnumber", the
	 * value cached when no stored naming rule exists.
	 */
	protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");

	protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();

	// ini的文件下载地址，前台下载按钮使用
	protected String fileAddress;

	/**
	 * Organization flow status chosen on the form. It is read only for export type "3" and exposed
	 * to the export service through getEntityFlowstatus.
	 */
	protected String entityflowstatus;

	// 是否打包下载 默认是false
	public boolean isPackDownload = false;

	// 是否导出ini模式
	protected boolean isExportINI = false;

	// 是否合并ini模式
	protected boolean isMergeINI = false;

	// 导出xml文件模式
	protected boolean isExportXml = false;

	// 是否输出千分位格式
	protected boolean isFormatEnum = false;

	/**
	 * Filled by IsRpaSchemeUtil.buildJqExportParamMap during a type "3" export and handed to the
	 * export service through getJqOrgMappingsingleMap.
	 */
	Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);

	/**
	 * Filled together with jqOrgMappingsingleMap for type "3" exports. It is exposed through
	 * getReportData2OrgMap.
	 */
	Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);

	/**
	 * Maps file-type codes to captions. The LinkedHashMap keeps the insertion order 3, 0, 4 from
	 * the static block, and loadFileTypeCombo relies on that order for the combo items.
	 */
	protected static final Map<String, String> fileTypeMap = new LinkedHashMap<>(3);
	/**
	 * Same name as the page-cache key that initAndRefreshSpeadReport removes at the start of each
	 * export.
	 */
	private static final String DOWNLOADED = "downloaded";


	/**
	 * 表单事件注册
	 */
	@Override
	public void registerListener(EventObject e) {
		// Click listeners cover the naming-rule labels, the filter buttons and the scheme combo.
		// The click method handles them, and any key it does not recognise opens the naming-rule
		// dialog.
		super.registerListener(e);
		this.addClickListeners(SHEET_CLICK, FILE_CLICK, INICLICK, "bar_confirm", "filterdim", "filtercommdim", SCHEME_NAME_COMBOITEM);

		// Toolbar items such as bar_confirm, bar_plansave and bar_download arrive through
		// itemClick.
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * fileSuffix 文件的后缀类型
	 * XLS("xls",0),
	 * XLSX("xlsx",1);
	 */
	public enum FileSuffixEnum {

		/**
		 * The index is the numeric code passed to getSuffix. For example, getSuffix(1) returns
		 * "xlsx".
		 */
		XLS("xls", 0), XLSX("xlsx", 1);

		String suffix;

		int index;

		FileSuffixEnum(String suffix, int index) {
			this.suffix = suffix;
			this.index = index;
		}

		// 根据index获取后缀信息，未匹配时返回xls
		public static String getSuffix(int index) {
			// Linear search over both constants. An unknown index such as 5 falls through to the
			// xls suffix.
			for (FileSuffixEnum value : FileSuffixEnum.values()) {
				if (value.index == index) {
					return value.suffix;
				}
			}
			return XLS.suffix;
		}
	}


	/**
	 * 表单初始化
	 */
	@Override
	public void initialize() {
		super.initialize();

		// Registers SpreadDataModel, built on this plugin, as the view's ISpreadAction service.
		getView().addService(ISpreadAction.class, new SpreadDataModel(this));
		// 填充公共资源
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		// Marks every key in dimKeys as a LEAF F7 so that initSingleMemberF7 lets the user pick
		// only leaf members for scenario, years, periods and currency.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	/**
	 * 初始化表单
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The integration (type "3") controls start hidden. propertyChanged and setControlVisible
		// reveal them when excelfiletype becomes "3".
		this.getView().setVisible(Boolean.FALSE, new String[]{SCHEME_NAME_COMBOITEM, ENTITY_FLOWSTATUS,
			MERGEINIFILE, CREATEINIFILE, INI_ENTITYCODERULE, INICLICK});
		// Stores the model id and the default connector for the '1' joiner, so dialogs opened from
		// this page can read them from the cache.
		this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
		this.getPageCache().put(CONNECT_STR, MultiExportFileRulePlugin.Joiner.getJoiner('1'));
		// 初始化模型数据
		this.getModel().setValue(MODEL, this.getModelId());
		// 获取默认导出方案
		QFilter filter = new QFilter(MODEL, "=", getModelId());
		// Looks for the current user's default plan for this model. exporttype "1" marks plans
		// saved from the work-paper entry and "0" marks the others, so each entry point finds its
		// own default.
		filter.and(new QFilter("user", "=", LongUtil.toLong(RequestContext.get().getUserId())));
		filter.and(new QFilter("isdefaultplan", "=", Boolean.TRUE));
		filter.and(new QFilter("exporttype", "=", isFromWorkPaper() ? "1" : "0"));
		DynamicObject defaultPlan = BusinessDataServiceHelper.loadSingle("bcm_batchexportplan", "id,plan", new QFilter[]{filter});

		// The selecttemplate parameter is cast to a JSONArray. Its ids seed templateIdList, which
		// deletions, additions and refreshEntryOnScenario keep reading and updating.
		Object[] tempIds = ((JSONArray) getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
		getPageCache().put("templateIdList", SerializationUtils.toJsonString(Arrays.asList(tempIds)));
		// When the caller passed a real template selection (first id neither null nor "0"), the
		// default plan is dropped so that the passed templates fill the grid instead.
		if (tempIds != null && tempIds.length > 0 && tempIds[0] != null && !"0".equals(String.valueOf(tempIds[0]))) {
			defaultPlan = null;
		}
		// 初始化数据方案
		initDataScheme();
		if (defaultPlan != null) {
			getPageCache().put("planId", String.valueOf(defaultPlan.getPkValue()));
			String planDetailId = String.valueOf(defaultPlan.getDynamicObject("plan").getPkValue());
			// 如果有默认导出方案，则加载; 无，则维度、报表设定为空
			initData(planDetailId);
			// initData changed many fields, so the whole view is refreshed.
			this.getView().updateView();
		} else {
			// No plan applies, so the form is built from caller parameters: every status box is
			// ticked, the data unit is '1', scale stays disabled, and both grids come from the
			// selecttemplate and org parameters.
			initFilterControl();
			this.getModel().setValue("dataunit", Character.valueOf('1'));
			this.getView().setEnable(Boolean.FALSE, new String[]{"scale"});
			initEntry();
			bindUserSelectData();
		}

		// The defined number and name columns of the report grid are shown only on the
		// bcm_reportlistmultiexport form.
		if(!getView().getFormShowParameter().getFormId().equalsIgnoreCase("bcm_reportlistmultiexport"))
		{
		    getView().setVisible(false, new String[]{"definednumber", "definedname"});
        }
		
		// From the work paper or a report page, export type "3" is removed from the excelfiletype
		// combo by rebuilding its items without that value.
		if(isFromWorkPaper() || isRPT()){
		    //底稿、报表过滤掉导出类型3
		    ComboEdit comboEdit = (ComboEdit) getControl("excelfiletype");
		    List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
		    List<ComboItem> items = new ArrayList<ComboItem>(comboItems.size());
		    for (ValueMapItem item:comboItems){
		        if (!"3".equals(item.getValue()))
		            items.add(new ComboItem(item.getName(),item.getValue()));
		    }
		    comboEdit.setComboItems(items);
		    getView().updateView("excelfiletype");
		    
		    //过滤报表名称等过滤条件
		    if(isFromWorkPaper())
		    {
		        // The work-paper entry also hides the report filter panels and the style-source
		        // and filter-dimension controls.
		        getView().setVisible(Boolean.FALSE, new String[]{
		                "flexpanelap4", "flexpanelap6",
		                "stylesource", "flexpanelap711","filterdim", "filtercommdim"
		        });
		    }
		   
		}
	}
	
    public boolean isFromWorkPaper() {
        // Returns true only when the custom parameter equals the string "1". An absent parameter
        // or any other value gives false.
        return getFormCustomParam("isFromWorkPaper") != null
                && "1".equals(getFormCustomParam("isFromWorkPaper")) ? true : false;
    }

    /**
     * 获取合并方案ID
     *
     * @return 合并方案ID
     */
    public Long getSchemeId() {
        // Reads the cslscheme custom parameter as a Long and returns null when the parameter is
        // absent.
        return (Long) this.getView().getFormShowParameter().getCustomParam("cslscheme");
    }

    /**
     * 获取视图中是否按合并方案信息
     *
     * @return 是否按合并方案
     */
    public Long getIsSchemeId() {
        // Returns 0 when no scheme has been chosen. Otherwise it parses the cached scheme id, so
        // the cached value must be numeric.
        return this.getView().getPageCache().get(ISSCHEMEID) == null ? 0 : Long.parseLong(this.getView().getPageCache().get(ISSCHEMEID));
    }

    private void initData(String planDetailId) {
        // Applies the caller's scheme, scenario, year and period first. The plan's scenario,
        // currency and other fields are then written over them.
        this.initDataModel();

        this.getPageCache().put("planDetailId", planDetailId);
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        // Remembers the current file type so that visibility and the file-type combo are rebuilt
        // only when the plan brings a different excelfiletype.
        String oriExcelfiletype = String.valueOf(model.getValue("excelfiletype"));
        // 当前方案
        model.setValue("currentplan", dynamicObject.get("name"));
        // 根据方案带出维度
        if (dynamicObject.get("scenario") != null && (model.getValue("scenario") == null || !model.getValue("scenario").equals(dynamicObject.get("scenario")))) {
            model.setValue("scenario", dynamicObject.get("scenario"));
        }
        DynamicObject startObj = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject scenarioObj = (DynamicObject) dynamicObject.get("scenario");
        // Keeps the start period only if it belongs to the plan's scenario. If it does not, or if
        // the plan has no scenario, both periods are cleared.
        if (startObj != null && scenarioObj != null) {
            // 选中期间不属于该场景时，清空期间
            boolean flag = DimensionServiceHelper.checkScenePeriod(this.getModelId(), scenarioObj.getLong("id"), startObj.getLong("id"));
            if (!flag) {
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        } else if (scenarioObj == null) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        }
        model.setValue("currency", dynamicObject.get("currency"));
        model.setValue("cslscheme", dynamicObject.get("cslscheme"));


        // Plans holding the old numeric codes "0", "1" and "2" are mapped to the combo value
        // "ERpt#ATTotal". Any other stored code is copied unchanged.
        if ("0".equals(dynamicObject.get("reportdata"))
                || "1".equals(dynamicObject.get("reportdata"))
                || "2".equals(dynamicObject.get("reportdata"))) {
            model.setValue("reportdata", "ERpt#ATTotal");
        } else {
            model.setValue("reportdata", dynamicObject.get("reportdata"));
        }
        model.setValue("box_all", dynamicObject.get("box_all"));
        model.setValue("box_unweave", dynamicObject.get("box_unweave"));
        model.setValue("box_weaving", dynamicObject.get("box_weaving"));
        model.setValue("box_complete", dynamicObject.get("box_complete"));
        model.setValue("box_commit", dynamicObject.get("box_commit"));
        model.setValue("box_back", dynamicObject.get("box_back"));


        model.setValue("excelfiletype", dynamicObject.get("excelfiletype"));
        model.setValue("dataunit", dynamicObject.get("dataunit"));
        model.setValue("scale", dynamicObject.get("scale"));
        // The plan's isdealscale boolean becomes radio value "1" (handle precision) or "2" (do
        // not). isDealScale reads it back the same way.
        model.setValue("isdealscalegroup", dynamicObject.getBoolean("isdealscale") ? "1" : "2");
        model.setValue("pack_download", dynamicObject.get("pack_download"));
        model.setValue("stylesource", dynamicObject.get("stylesource"));
        model.setValue("floatdisplay", dynamicObject.get("floatdisplay"));
        // Only forms that define a watermark property, such as the print form, receive the plan's
        // watermark.
        if (model.getProperty("watermark") != null) {
            model.setValue("watermark", dynamicObject.get("watermark"));
        }
        
        // The scale field is editable only when the plan handles precision, which matches what the
        // isdealscalegroup handler does.
        this.getView().setEnable(dynamicObject.getBoolean("isdealscale"), new String[]{"scale"});
        this.bindUserSelectData();

        DynamicObjectCollection reportEntry = dynamicObject.getDynamicObjectCollection(REPORT_ENTRY);
        DynamicObjectCollection orgEntry = dynamicObject.getDynamicObjectCollection(ORG_ENTRY);

        // Drops plan rows whose template or organization reference is blank, so that bindEntry
        // does not create empty grid rows.
        checkData(reportEntry);
        checkData(orgEntry);
        this.bindEntry(dynamicObject, reportEntry, REPORT_ENTRY, "report_number");

        this.bindEntry(dynamicObject, orgEntry, ORG_ENTRY, ORG_NUMBER);

        // Compares by string, so a plan with the same file type leaves visibility and the
        // file-type combo as they are.
        if (!oriExcelfiletype.equalsIgnoreCase(dynamicObject.getString("excelfiletype"))) {
            setControlVisible();
            loadFileTypeCombo(dynamicObject.getString("excelfiletype"));
        }
    }

    /**
     * 移除编码为空的分录行
     */
    private static void checkData(DynamicObjectCollection reportEntry) {
        // Returns at once for a null or empty collection. The row type decides the rule: report
        // rows need report_number, and organization rows need either org_number or
        // definedprop_number.
        if(reportEntry == null || reportEntry.isEmpty())
        {
            return;
        }
        if(reportEntry.getDynamicObjectType().getProperties().containsKey("report_number"))
        {
            Iterator<DynamicObject> it = reportEntry.iterator();
            while (it.hasNext())
            {
                DynamicObject dy = it.next();
                if(dy.get("report_number") == null)
                {
                    // Removal goes through the iterator because the collection is modified while
                    // it is being walked.
                    it.remove();
                }
            }
        }
        else if(reportEntry.getDynamicObjectType().getProperties().containsKey("org_number"))
        {
            Iterator<DynamicObject> it = reportEntry.iterator();
            while (it.hasNext())
            {
                DynamicObject dy = it.next();
                if(dy.get("org_number") == null && dy.get("definedprop_number") == null )
                {
                    it.remove();
                }
            }
        }
    }

    private void initDataModel() {
        // Caches a serialized map from each F7 key to its dimension number. The scenario key maps
        // to the literal "scenario".
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put("startyear", DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("startperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("endyear", DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("endperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("scenario", "scenario");
        f7Key2Dim.put("currency", DimTypesEnum.CURRENCY.getNumber());
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
        String selectProperties = "id,number,name,dimension.membermodel";
        Object cslSchemeId = this.getView().getFormShowParameter().getCustomParam("cslscheme");
        Object sceneId = this.getView().getFormShowParameter().getCustomParam("scenario");
        Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
        Object periodId = this.getView().getFormShowParameter().getCustomParam("period");
        // Each caller parameter is applied only when it arrives as a Long. A single year or period
        // fills both the start and end fields.
        if (cslSchemeId instanceof Long) {
            DynamicObject cslScheme = BusinessDataServiceHelper.loadSingle(cslSchemeId, "bcm_cslscheme", "id,number,name");
            this.getModel().setValue("cslscheme", cslScheme);
        }
        if (sceneId instanceof Long) {
            DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree", selectProperties);
            this.getModel().setValue("scenario", scene);
        }
        if (yearId instanceof Long) {
            DynamicObject year = BusinessDataServiceHelper.loadSingle(yearId, "bcm_fymembertree", selectProperties);
            this.getModel().setValue("startyear", year);
            this.getModel().setValue("endyear", year);
        }
        if (periodId instanceof Long) {
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree", selectProperties);
            this.getModel().setValue("startperiod", period);
            this.getModel().setValue("endperiod", period);
        }
    }

    //是否处理精度
    private boolean isDealScale() {
        String key = (String) this.getModel().getValue("isdealscalegroup");
        // Radio value "1" means precision is handled. Any other value, including null, means it is
        // not.
        return "1".equals(key) ? true : false;
    }

    private void bindEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
        // Rebuilds a grid from a saved plan. It clears the grid, creates one row per plan entry,
        // and copies the key field plus the type-specific fields in init mode.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryNews = dynamicObject.getDynamicObjectCollection(entryName);
        // Existing rows are deleted even when the plan has no entries, so an empty plan leaves an
        // empty grid.
        model.deleteEntryData(entryName);
        if (!entryNews.isEmpty()) {
            model.beginInit();
            model.batchCreateNewEntryRow(entryName, entryNews.size());
            List<Object> templateIdList=new ArrayList<>();
            for (int j = 0; j < entryNews.size(); ++j) {
                model.setValue(entryNumber, ((DynamicObject) entryNews.get(j)).get(entryNumber), j);
                if (ORG_ENTRY.equals(entryName)) {
                    model.setValue("membrange", ((DynamicObject) entryNews.get(j)).get("membrange"), j);
                    model.setValue(DEFINEDPROP_NUMBER, ((DynamicObject) entryNews.get(j)).get(DEFINEDPROP_NUMBER), j);
                } else if (REPORT_ENTRY.equals(entryName)) {
                    model.setValue("definednumber", ((DynamicObject) entryNews.get(j)).get("definednumber"), j);
                    model.setValue("definedname", ((DynamicObject) entryNews.get(j)).get("definedname"), j);
                    model.setValue("filterdimdata", ((DynamicObject) entryNews.get(j)).getString("filterdim"), j);
                    // filterdim holds JSON of the form [{name, members:[{name}]}]. The loop
                    // renders it as display text; for example, dimension "A" with members "x" and
                    // "y" becomes "A:x,y;".
                    JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(((DynamicObject) entryNews.get(j)).getString("filterdim")));
                    StringBuilder sb = new StringBuilder();
                    if (dims != null) {
                        for (Object dim : dims) {
                            JSONObject dimObj = (JSONObject) dim;
                            sb.append(dimObj.getString("name"));
                            sb.append(":");
                            JSONArray membs = dimObj.getJSONArray("members");
                            if (membs != null) {
                                for (Object memb : membs) {
                                    JSONObject membObj = (JSONObject) memb;
                                    sb.append(membObj.getString("name"));
                                    sb.append(",");
                                }
                            }
                            // Overwrites the trailing comma, or the colon when a dimension has no
                            // members, with ';'. A dimension "B" without members therefore renders
                            // as "B;".
                            sb.setCharAt(sb.length() - 1, ';');
                        }
                    }
                    this.getModel().setValue("filterdim", sb.toString(), j);
                    // Collects each report row's template id so that templateIdList matches the
                    // plan's templates for later deletion and scenario filtering.
                    templateIdList.add(entryNews.get(j).getLong("report_number_id"));
                }
            }
            if (REPORT_ENTRY.equals(entryName)) {
                getPageCache().put("templateIdList", SerializationUtils.toJsonString(templateIdList));
            }
            model.endInit();
            // Fills the number, name, basetype and currency-code columns of the organization rows,
            // which the plan does not store.
            initShowFiledControl();
            this.getView().updateView(entryName);
        }
    }




    /**
     * 输出 sheet 的规则编码的默认顺序
     */

    /**
     * 输出 文件名称 的规则编码的默认顺序
     */

    int viewDataunit = 0;
    /**
     * Divisor derived at confirm as 10 raised to the data unit. For example, data unit 4 gives
     * 10000.
     */
    BigDecimal divisor = BigDecimal.ONE;
    /**
     * Set at confirm to "." followed by scale zeros. For example, scale 2 gives ".00".
     */
    String scaleStr = "";
    /**
     * Decimal places used in the export. Confirm sets it from the scale field, or to -1 when
     * precision is not handled.
     */
    int scale = 2;


    public void bindUserSelectData() {
        // Loads the naming rule for the current user and plan, or the rule cached as ruleId, and
        // publishes its rule lists, joiners, fixed texts and labels in the page cache.
        String userId = RequestContext.getOrCreate().getUserId();
        String planDetailId = (String) getPageCache().get("planDetailId");
        String ruleId = (String) getPageCache().get("ruleId");
        QFilter filter = new QFilter("user", "=", Long.parseLong(userId));
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            // Rules saved while no plan is loaded use plan -1. saveFileNameRule uses the same
            // marker, so the two methods find each other's records.
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject dy = null;
        if (ruleId == null) {
            dy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule", "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan", new QFilter[]{filter});
        } else {
            dy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        Label sheetclicklabel = (Label) getView().getControl("sheetclick");
        Label fileclicklabel = (Label) getView().getControl("fileclick");
        if (dy != null) {
            Map<String, String> map = new HashMap<>(16);
            String filerule = dy.getString("filerule");
            String sheetrule = dy.getString("sheetrule");
            String joiner = dy.getString("connectstr");
            String sheetjoiner = dy.getString("sheetconnectstr");
            // Stored rule lists are byte-serialized lists of rule codes. An empty stored value
            // falls back to the default list.
            List<String> filerules = StringUtils.isEmpty(filerule) ? fileDefaultRuleNumbers : (List<String>) deSerializedBytes(filerule);
            List<String> sheetrules = StringUtils.isEmpty(sheetrule) ? sheetDefaultRuleNumbers : (List<String>) deSerializedBytes(sheetrule);
            // The default file rule is joined with "_". A stored rule uses its own joiner, for
            // example "-" between ["yearname","orgnumber"] gives "yearname-orgnumber".
            map.put("filerule", StringUtils.isEmpty(filerule) ? String.join("_", fileDefaultRuleNumbers) : String.join(joiner, filerules));
            map.put("sheetrule", StringUtils.isEmpty(sheetrule) ? String.join("", sheetDefaultRuleNumbers) : String.join(sheetjoiner, sheetrules));
            map.put("fileruletxt", StringUtils.isEmpty(dy.getString("fixvalue")) ? "" : dy.getString("fixvalue"));
            map.put("sheetruletxt", StringUtils.isEmpty(dy.getString("sheetfixvalue")) ? "" : dy.getString("sheetfixvalue"));
            map.put("fileruleselect", toByteSerialized(filerules));
            map.put("sheetruleselect", toByteSerialized(sheetrules));
            map.put("connectstr", joiner);
            map.put("sheetconnectstr", sheetjoiner);

            getPageCache().put(map);
            // The stored excelfiletype is applied in the model's init mode, not as a user edit.
            getModel().beginInit();
            getModel().setValue("excelfiletype", dy.getString("excelfiletype"));
            // An empty stored rule shows the default caption. Otherwise the label shows the saved
            // display name.
            fileclicklabel.setText(StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin") : dy.getString("filename"));
            sheetclicklabel.setText(StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin") : dy.getString("sheetname"));
            // The captions are also cached, because getBatchExportPlanDetail and updatePlan save
            // them as the plan's sheetname and filename.
            getPageCache().put("sheetclick", StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin") : dy.getString("sheetname"));
            getPageCache().put("fileclick", StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin") : dy.getString("filename"));
            getModel().endInit();
        } else {
            // With no stored rule the labels and cache fall back to the defaults: reportname for
            // sheets and yearname_periodname_orgnumber for files.
            fileclicklabel.setText(ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin"));
            sheetclicklabel.setText(ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin"));
            getPageCache().put("filerule", String.join("_", fileDefaultRuleNumbers));
            getPageCache().put("sheetrule", String.join("", sheetDefaultRuleNumbers));
            getPageCache().put("fileruletxt", "");
            getPageCache().put("sheetruletxt", "");
            getPageCache().put("fileruleselect", toByteSerialized(fileDefaultRuleNumbers));
            getPageCache().put("sheetruleselect", toByteSerialized(sheetDefaultRuleNumbers));

        }
    }

    private void refreshEntryOnScenario(Long scenario) {
        // Reads templateIdList back from JSON. The page cache must already hold it, which
        // afterCreateNewData and bindEntry guarantee.
        List<Object> cacheTempIdList = (List<Object>) SerializationUtils.fromJsonString(this.getPageCache().get("templateIdList"), List.class);
        Object[] tempIds = cacheTempIdList.toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        // If none of the cached templates load, the grid is left untouched.
        if (map.size() <= 0) {
            return;
        }
        List<Long> tempIdList = Arrays.asList(tempIds).stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toList());
        List<TemplateModel> templateModelList = ModelDataProvider.batchGetTemplateModel(tempIdList, LongUtil.toLong(getModelId()));
        for (TemplateModel templateModel : templateModelList) {
            // Templates stored by dimension are dropped when the new scenario lies outside their
            // scenario range. Other templates stay.
            if (templateModel.isSaveByDim() && !TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel, scenario, true))
                map.remove(Long.valueOf(templateModel.getId()));
        }
        EntryGrid reportEntryGrid = (EntryGrid) this.getView().getControl("reportentry");
        int currentSize = reportEntryGrid.getModel().getEntryRowCount("reportentry");
        // When the row count already matches the filtered set, the grid is kept, together with any
        // filter settings on its rows.
        if (currentSize == map.size())
            return;
        // 保持顺序不变
        Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
        // Walking tempIds rather than the map keeps the user's original template order.
        for (Object id : tempIds) {
            if (map.get(id) != null) {
                sortMap.put(id, map.get(id));
            }
        }
        reportEntryGrid.getModel().deleteEntryData("reportentry");
        if (sortMap.size() == 0) {
            return;
        }
        reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
        // A null index array makes initEntryModel fill rows 0 to size-1 in map order.
        initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
    }

    public void initEntry() {
        // The org and selecttemplate parameters are cast to JSONArray. The org ids become Long
        // values for the organization lookup.
        Long[] orgLongs = (Long[]) ((JSONArray) this.getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);
        Object[] tempIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
        // 查询模板数据，显示到报表模板列表
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        if (map.size() > 0) {
            // Rebuilds the map in the caller's order, because TemplateServiceHelper.getTemplates
            // returns a map.
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id : tempIds) {
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = (EntryGrid) this.getView().getControl("reportentry");
            reportEntryGrid.getModel().deleteEntryData("reportentry");
            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        if (orgLongs != null && orgLongs.length > 0) {
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgLongs);
            getView().setVisible(Boolean.TRUE, new String[]{"cynumber"});
            getView().setVisible(Boolean.TRUE, new String[]{"org_ec"});
            EntryGrid orgEntryGrid = (EntryGrid) this.getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);

            // After the display columns are filled, each organization row's currency code is taken
            // from its member's currency. Members without a currency are skipped.
            initShowFiledControl();
            DynamicObjectCollection doc = getModel().getEntryEntity("orgentry");
            for (DynamicObject value : doc) {
                if (value.getDynamicObject("org_number").getDynamicObject("currency") == null) continue;
                // 设置币别代码
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber", cyNumber);
            }
            getView().updateView("orgentry");
        }
    }

    private Map<Object, DynamicObject> getBaseOrgMap(Object[] ids) {
        // Loads entity members by id together with their currency number, returning a map keyed by
        // member id.
        String selectField = "number,name,isleaf,currency.number";
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField, new QFilter[]{new QFilter("id", "in", ids)});
        return orgMap;
    }

    public void initFilterControl() {
        // Applies the caller's scheme, scenario and period parameters, ticks every report-status
        // box and box_all, and unticks pack_download.
        initDataModel();
        setAllCheckbox(true);
        setCheckbox("box_all", true);
        setCheckbox("pack_download", false);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // Remembers which of the two period fields is opening its F7. getPeriodLogo returns that
        // key, so the member lookup filters by the right field.
        if ("startperiod".equals(key) || "endperiod".equals(key)) {
            this.periodKey = key;
        }
        super.onGetControl(e);
    }

    @Override
    public String getPeriodLogo() {
        return this.periodKey;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String planDeatilId = "";
        // 导出前权限校验
        if (Lists.newArrayList("bar_confirm", "bar_plansave", "bar_plansaveas", "bar_planlist", "bar_download").contains(key)) {
            QueryAnalysisPermHelper.checkModelFunctionPermForExport(getModelId(), getBizAppId(),
                    !(this instanceof ReportMultiPrintPlugin), isFromWorkPaper());
        }
        switch (key) {
            case "bar_confirm":
                // Turns the data unit and precision settings into the divisor, scale and scaleStr
                // fields that the export service reads through getters.
                this.viewDataunit = Integer.parseInt(this.getModel().getValue("dataunit").toString());
                boolean isDealScale = isDealScale();
                if (isDealScale) {
                    this.scale = ((BigDecimal) this.getModel().getValue("scale")).intValue();
                } else {
                    scale = -1;
                }
                // The power is computed as a double. For example, data unit 3 gives a divisor of
                // 1000.0.
                this.divisor = BigDecimal.valueOf(Math.pow(10.0D, (double) this.viewDataunit));
                if (this.scale > 0) {
                    this.scaleStr = ".";
                    for (int i = 0; i < this.scale; ++i) {
                        this.scaleStr = this.scaleStr + "0";
                    }
                }
                // Print always runs the export. The export plugin skips it when the model
                // parameter isExportV0 is true.
                if (this instanceof ReportMultiPrintPlugin) {
                    initAndRefreshSpeadReport();
                } else {
                    boolean isExportV0 = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isExportV0");
                    if (!isExportV0) {
                        initAndRefreshSpeadReport();
                    }
                }
                IFormView parentView = this.getView().getParentView();
                // The print form logs a print-success entry on the parent view. Every other form
                // writes an export log on itself.
                if (parentView != null && this.getView().getEntityId().equals("bcm_reportlistmultiprint")) {
                    OperationLogUtil.writeOperationLog(parentView, OpItemEnum.MULTIEXPORT.getName(), OpItemEnum.PRINTSUCCESS.getName(), Long.valueOf(this.getModelId()));
                } else {
                    writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(), OpItemEnum.EXPORT.getCode()), OPDescMultiLangEnumBridge.genOpDescBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge()));
                }

                break;
            case "bar_plansave":
                if (!checkData()) {
                    return;
                }
                // Updates the loaded plan detail in place. With no detail loaded yet, it creates
                // one and attaches the naming rule to it.
                planDeatilId = (String) getPageCache().get("planDetailId");
                if (planDeatilId != null) {
                    updatePlan(planDeatilId);
                } else {
                    planDeatilId = getNewPlanDetailId(false);
                }
                // The plan header form opens in edit mode when a header already exists, as decided
                // in openBillShowView.
                openBillShowView("bcm_batchexportplan", "bar_plansave", planDeatilId, true);
                break;
            case "bar_plansaveas":
                if (!checkData()) {
                    return;
                }
                // Save As always creates a new detail and copies the current naming rule instead
                // of moving it.
                planDeatilId = getNewPlanDetailId(true);
                openBillShowView("bcm_batchexportplan", "bar_plansaveas", planDeatilId, false);
                break;
            case "bar_planlist":
                if (!checkData()) {
                    return;
                }
                openListShowView("bcm_planlist", "bar_planlist");
                break;
            case "bar_download":
                // Lists the export download records of the current model and user for this entry
                // point's source type (work paper or default), with multi-select.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("bcm_exporturllist");
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                openStyle.setInlineStyleCss(css);
                showParameter.setMultiSelect(true);
                showParameter.setShowTitle(true);
                showParameter.setLookUp(false);
                //当前体系
                showParameter.setCustomParam("modelId", getModelId());
                ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", Long.valueOf(getModelId())));
                //只加载本人创建的
                filters.add(new QFilter("creater", "=", Long.valueOf(getUserId())));
                //按导出来源加载导出记录
                int type = isFromWorkPaper() ? ExportPageSourceEnum.WORKPAPER.getIndex() : ExportPageSourceEnum.DEFAULT.getIndex();
                filters.add(new QFilter("type", "=", Integer.toString(type)));
                showParameter.setCustomParam("ExportPageSource", Integer.toString(type));
                showParameter.getListFilterParameter().setQFilters(filters);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    private String getNewPlanDetailId(boolean isSaveOtherNew) {
        // Saves the form as a new plan detail and caches its id, so that later naming-rule saves
        // attach to it.
        String planDetailId = savePlan();
        getPageCache().put("planDetailId", planDetailId);
        String ruleId = (String) getPageCache().get("ruleId");
        if (ruleId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
            if (dynamicObject != null) {
                // Save As copies the cached naming rule to the new plan and leaves the original
                // rule with its old plan. Plain save moves the rule to the new plan.
                if (isSaveOtherNew) {
                    DynamicObject copyNew = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
                    DynamicObjectUtils.copy(dynamicObject, copyNew);
                    copyNew.set("plan", planDetailId);
                    SaveServiceHelper.save(new DynamicObject[]{copyNew});
                    // The ruleId is dropped, so the next lookup finds the rule by user and plan.
                    getPageCache().remove("ruleId");
                } else {
                    dynamicObject.set("plan", planDetailId);
                    SaveServiceHelper.update(dynamicObject);
                    getPageCache().remove("ruleId");
                }
            }
        } else {
            // Without a cached rule, setLabelName writes the default rules for the current file
            // type. Because planDetailId is already cached, saveFileNameRule attaches them to the
            // new plan.
            String excelfiletype = String.valueOf(getModel().getValue("excelfiletype"));
            setLabelName(excelfiletype);
        }
        return planDetailId;
    }

    /**
     * 检查模型
     */
    private boolean checkData() {
        boolean result = true;
        // Returns false and shows an error when no model is selected. Plan save, save-as and plan
        // list stop on false.
        DynamicObject obj = (DynamicObject) getModel().getValue("model");
        if (obj == null) {
            result = false;
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "ReportMultiExportPlugin_2", "fi-bcm-formplugin"));
        }
        return result;
    }

    /**
     * 打开批量导出方案单据界面
     *
     * @param formId
     */
    private void openBillShowView(String formId, String actionId, String planDeatilId, boolean isSave) {
        // Opens the plan header bill modally and passes the detail id, user, export type and print
        // flag. The close callback uses actionId, so closedCallBack can update currentplan
        // afterwards.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("批量导出方案", "ReportMultiExportPlugin_3", "fi-bcm-formplugin"));
        // 关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(closeCallBack);
        // 传参数
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("planDeatilId", planDeatilId);
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ? "1" : "0");
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);
        formShowParameter.setCustomParam("isSave", isSave ? "1" : "0");
        formShowParameter.setShowTitle(true);
        switch (actionId) {
            case "bar_plansave":
                // 修改原来的
                Object planId = getPageCache().get("planId");
                // Opens the cached plan header for editing when it still exists. Otherwise a new
                // header is created.
                boolean flag = QueryServiceHelper.exists("bcm_batchexportplan", planId);
                if (flag) {
                    formShowParameter.setPkId(planId);
                    formShowParameter.setStatus(OperationStatus.EDIT);
                    formShowParameter.setCustomParam("status", OperationStatus.EDIT);
                } else {
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                }
                break;
            case "bar_plansaveas":
                // 直接新增的
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                break;
            default:
                break;
        }
        getView().showForm(formShowParameter);
    }


	/**
	 * File type copied from the form when an export starts. getTaskComsumerService and
	 * getExcelfiletype read this copy, not the live model value.
	 */
	String excelfiletype;

	/**
	 * 打开方案列表
	 * @param formId
	 */
	private void openListShowView(String formId, String actionId) {
		// Opens the plan list modally with the current planId. The returned plan is loaded in the
		// bar_planlist branch of closedCallBack.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("方案列表", "ReportMultiExportPlugin_4", "fi-bcm-formplugin", new Object[]{}));
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
		formShowParameter.setCustomParam("planId", getPageCache().get("planId"));
		formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ? "1" : "0");
		formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		formShowParameter.setShowTitle(true);
		formShowParameter.setAppId(getBizAppId());
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 组装需要保存的方案数据
	 */
	private DynamicObject getBatchExportPlanDetail() {
		IDataModel model = this.getModel();
		// Builds a new, unsaved plan detail from the form. The name "kingdee" is a fixed value
		// written into every new detail.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("name", "kingdee");
		dynamicObject.set("status", "A");
		dynamicObject.set("enable", "1");
		dynamicObject.set("startyear", model.getValue("startyear"));
		dynamicObject.set("startperiod", model.getValue("startperiod"));
		dynamicObject.set("endyear", model.getValue("endyear"));
		dynamicObject.set("endperiod", model.getValue("endperiod"));
		dynamicObject.set("scenario", model.getValue("scenario"));
		dynamicObject.set("cslscheme", model.getValue("cslscheme"));
		dynamicObject.set("currency", model.getValue("currency"));
		dynamicObject.set("reportdata", model.getValue("reportdata"));
		dynamicObject.set("box_all", model.getValue("box_all"));
		dynamicObject.set("box_unweave", model.getValue("box_unweave"));
		dynamicObject.set("box_weaving", model.getValue("box_weaving"));
		dynamicObject.set("box_complete", model.getValue("box_complete"));
		dynamicObject.set("box_commit", model.getValue("box_commit"));
		dynamicObject.set("box_back", model.getValue("box_back"));
		dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
		dynamicObject.set("dataunit", model.getValue("dataunit"));
		dynamicObject.set("scale", model.getValue("scale"));
		dynamicObject.set("stylesource", model.getValue("stylesource"));
		dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));
		dynamicObject.set("isdealscale", isDealScale());
		dynamicObject.set("pack_download", model.getValue("pack_download"));
		// The sheet and file names saved are the display captions cached by bindUserSelectData,
		// setClickLable or setLabelName.
		dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));
		dynamicObject.set("filename", this.getPageCache().get("fileclick"));
		// 报表分录
		DynamicObjectCollection reportEntry = this.getModel().getEntryEntity("reportentry");
		// 组织分录
		DynamicObjectCollection orgEntry = this.getModel().getEntryEntity("orgentry");
		buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");

		buildEntry(dynamicObject, orgEntry, "orgentry", "org_number");

		// When the form has no watermark field, the watermark of the previously loaded detail is
		// copied so that saving here does not lose it.
		if (model.getProperty("watermark") != null) {
			dynamicObject.set("watermark", model.getValue("watermark"));
		} else {
			String planDetailId = this.getPageCache().get("planDetailId");
			if (StringUtils.isNotEmpty(planDetailId)) {
				DynamicObject obj = QueryServiceHelper.queryOne("bcm_batchexportplandetail", "watermark",
						new QFilter("id", "=", LongUtil.toLong(planDetailId)).toArray());
				if (obj != null) {
					dynamicObject.set("watermark", obj.getString("watermark"));
				}
			}
		}
		return dynamicObject;
	}

	private void buildEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
		// Appends one new plan row per grid row, carrying the key and seq. Report rows store the
		// hidden filterdimdata JSON as filterdim; bindEntry rebuilds the display text from it.
		if (!entryEntity.isEmpty()) {
			DynamicObjectCollection reportEntryNews = dynamicObject.getDynamicObjectCollection(entryName);
			for (DynamicObject obj : entryEntity) {
				DynamicObject entryObj = new DynamicObject(reportEntryNews.getDynamicObjectType());
				entryObj.set(entryNumber, obj.get(entryNumber));
				entryObj.set("seq", obj.get("seq"));
				if ("orgentry".equals(entryName)) {
					entryObj.set("membrange", obj.get("membrange"));
					entryObj.set("definedprop_number", obj.get("definedprop_number"));
				} else if ("reportentry".equals(entryName)) {
					entryObj.set("definednumber", obj.get("definednumber"));
					entryObj.set("definedname", obj.get("definedname"));
					entryObj.set("filterdim", obj.get("filterdimdata"));
				}
				reportEntryNews.add(entryObj);
			}
		}
	}

	/**
	 * 保存方案明细，返回其id
	 */
	private String savePlan() {
		String id = null;
		DynamicObject obj = this.getBatchExportPlanDetail();
		// Returns the saved detail's id as a string, or null when the save returns no objects.
		DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[]{obj});
		int len = ids.length;
		if (len > 0) {
			id = String.valueOf(ids[0].getPkValue());
		}
		return id;
	}

	/**
	 * 更新已有的方案明细，分录先删除再重建
	 *
	 * @param planDetailId
	 */
	private void updatePlan(String planDetailId) {

		IDataModel model = this.getModel();
		// Overwrites the existing detail's header fields with the form values, then replaces both
		// entry sets.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("startyear", model.getValue("startyear"));
		dynamicObject.set("startperiod", model.getValue("startperiod"));
		dynamicObject.set("endyear", model.getValue("endyear"));
		dynamicObject.set("endperiod", model.getValue("endperiod"));
		dynamicObject.set("cslscheme", model.getValue("cslscheme"));
		dynamicObject.set("scenario", model.getValue("scenario"));
		dynamicObject.set("currency", model.getValue("currency"));
		dynamicObject.set("reportdata", model.getValue("reportdata"));
		dynamicObject.set("box_all", model.getValue("box_all"));
		dynamicObject.set("box_unweave", model.getValue("box_unweave"));
		dynamicObject.set("box_weaving", model.getValue("box_weaving"));
		dynamicObject.set("box_complete", model.getValue("box_complete"));
		dynamicObject.set("box_commit", model.getValue("box_commit"));
		dynamicObject.set("box_back", model.getValue("box_back"));
		dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
		dynamicObject.set("dataunit", model.getValue("dataunit"));
		dynamicObject.set("scale", model.getValue("scale"));
		dynamicObject.set("isdealscale", isDealScale());
		dynamicObject.set("stylesource", model.getValue("stylesource"));
		dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));
		dynamicObject.set("pack_download", model.getValue("pack_download"));
		if (model.getProperty("watermark") != null) {
			dynamicObject.set("watermark", model.getValue("watermark"));
		}
		dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));
		dynamicObject.set("filename", this.getPageCache().get("fileclick"));
		// 报表分录
		DynamicObjectCollection reportEntry = this.getModel().getEntryEntity("reportentry");
		// 组织分录
		DynamicObjectCollection orgEntry = this.getModel().getEntryEntity("orgentry");

		QFilter filters = new QFilter("id", "=", LongUtil.toLong(planDetailId));
		// Queries the current entry ids from the database and deletes those rows before buildEntry
		// appends fresh rows from the grid.
		List<Object> entryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "reportentry.id", new QFilter[]{filters}).stream().map((id) -> id.get("reportentry.id")).collect(Collectors.toList());
		if (!entryIds.isEmpty()) {
			DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("reportentry").getDynamicObjectType(), entryIds.toArray());
		}
		buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");

		List<Object> orgEntryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "orgentry.id", new QFilter[]{filters}).stream().map((id) -> id.get("orgentry.id")).collect(Collectors.toList());
		if (!orgEntryIds.isEmpty()) {
			DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("orgentry").getDynamicObjectType(), orgEntryIds.toArray());
		}
		buildEntry(dynamicObject, orgEntry, "orgentry", "org_number");

		// A single save writes the header and the rebuilt entries.
		SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// Grid "new row" operations are cancelled and replaced by selection dialogs whose close
		// callbacks fill the grids.
		if (args.getSource() instanceof NewEntry) {
			args.setCancel(true);
			if ("reportnewentry".equals(operateKey)) {
				if (isFromWorkPaper()) {
					showMultiF7("bcm_templateentity", "reportnewentry");
				} else {
					showSelectReportView();
				}
			} else if ("orgnewentry".equals(operateKey)) {
				showSelectOrgView();
			}

		} else if (args.getSource() instanceof DeleteEntry) {
			// 从缓存的模板id中移除要删除的行
			List templateIdList = (List) SerializationUtils.fromJsonString(getPageCache().get("templateIdList"), List.class);
			int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
			int len = selectIndexs.length;
			for (int i = 0; i < len; i++) {
				DynamicObject dobj = (DynamicObject) this.getModel().getEntryEntity("reportentry").get(selectIndexs[i]);
				templateIdList.remove(dobj.getLong("report_number_id"));
			}
			getPageCache().put("templateIdList", SerializationUtils.toJsonString(templateIdList));
		}
	}

	/**
	 * 打开批量选择组织的界面
	 */
	private void showSelectOrgView() {
		FormShowParameter formShowParameter  = new FormShowParameter();
		// Opens the multi-member selector for the entity dimension, preloaded with the current
		// rows by getOrgList. The result returns through the "selectmember" callback.
		formShowParameter.setFormId("bcm_mulmemberf7base_tem");
		formShowParameter.setCustomParam("dimension", "1");
		formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin", new Object[]{}));

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
		formShowParameter.setCustomParam("sign", "Entity");
		formShowParameter.setCustomParam("isUpDownBtn", true);
		List<Map<String, String>> orgList = getOrgList();
		if (orgList != null) {
			formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(orgList));
		} else {
			formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(new ArrayList<>(10)));
		}
		Object cslscheme = this.getModel().getValue("cslscheme");
		if (cslscheme != null) {
			formShowParameter.setCustomParam("cslscheme", ((DynamicObject) cslscheme).getLong("id"));
		}
		// The custom-property option is passed only for export type "3".
		if (this.isJQ()) {
			formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
		}
		formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * 打开报表选择界面
	 */
	private void showSelectReportView() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_tempatetreef7");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		if (this.isJQ()) {
			formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
		}
		formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "reportnewentry");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	public boolean isJQ() {

		try {
			String excelfiletype = (String) this.getModel().getValue("excelfiletype");
			// Returns true only for export type "3". Any exception while reading the field is
			// logged and gives false.
			return "3".equals(excelfiletype);
		} catch (Exception e) {
			log.error("isSBJQ" + e);
			return false;
		}
	}

	/**
	 * 打开f7选择成员界面之前，要先拼装取出值
	 *
	 */
	private List<Map<String, String>> getOrgList() {
		try {
			// Returns null when the grid is empty or an error occurs. Otherwise the first row
			// decides whether all rows are read as organizations or as defined-property values.
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("orgentry");
			if (entryEntity.isEmpty()) {
				return null;
			}
			List<Map<String, String>> maps = new ArrayList<>(entryEntity.size());
			if (entryEntity.get(0).get("org_number") != null) {
				for (DynamicObject object : entryEntity) {
					Map<String, String> m = new HashMap<>(10);
					m.put("id", Long.toString(object.getLong("org_number_id")));
					m.put("scope", object.getString("membrange"));
					m.put("number", object.getString("org_number.number"));
					m.put("name", object.getString("org_number.name"));
					maps.add(m);
				}
			} else {
				for (DynamicObject object : entryEntity) {
					Map<String, String> m = new HashMap<>(10);
					// Defined-property rows also pass their property id as pid, so the selector
					// can place the value under its property.
					m.put("id", Long.toString(object.getLong("definedprop_number_id")));
					m.put("scope", object.getString("membrange"));
					m.put("number", object.getString("number"));
					m.put("name", object.getString("name"));
					m.put("pid", object.getDynamicObject("definedprop_number").getString("propertyid.id"));
					maps.add(m);
				}
			}
			return maps;
		} catch (Exception e) {
			log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			return null;
		}

	}

	/**
	 * 打开多选list界面
	 * @param entityForm
	 * @param closeCallbackkey
	 */
	private void showMultiF7(String entityForm, String closeCallbackkey) {
		ListShowParameter param = new ListShowParameter();
		// Opens a multi-select list F7 on templates or entity members of this model. Rows already
		// in the grid are preselected.
		param.setFormId("bos_listf7");
		param.setBillFormId(entityForm);
		ListFilterParameter listFilter = new ListFilterParameter();
		// 按当前模型过滤
		List<QFilter> filters = new ArrayList<QFilter>(10);
		filters.add(new QFilter("model", "=", this.getModelId()));
		List<Long> ids = new ArrayList<Long>(16);
		DynamicObjectCollection entryEntity;
		String key = "";
		if ("bcm_entitymembertree".equals(entityForm)) {
			// Entity members exclude system and exchange-rate members and keep only stored
			// members.
			filters.add(new QFilter("IsSysMember", "!=", 1));
			filters.add(new QFilter("IsExchangeRate", "!=", "1"));
			filters.add(new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.index));
			entryEntity = this.getModel().getEntryEntity("orgentry");
			key = "org_number_id";
		} else {
			// From the work paper only MSN templates are listed. Otherwise the common template
			// types are listed.
			filters.add((isFromWorkPaper()? new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType() + "")
				 : new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType())));
			entryEntity = this.getModel().getEntryEntity("reportentry");
			key = "report_number_id";
			if (isFromWorkPaper()) {
				param.setCustomParam("fromworkpaper", true);
			}
		}
		// 已添加的数据作为选中行
		for (DynamicObject object : entryEntity) {
			ids.add(object.getLong(key));
		}

		param.setSelectedRows(ids.toArray());

		boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());
		// Users who are not model managers do not see records that the permission map lists under
		// key "1".
		if (!modelManager) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityForm, String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds)) {
				filters.add(new QFilter("id", "not in", noPermIds));
			}
		}

		listFilter.setQFilters(filters);
		param.setListFilterParameter(listFilter);
		param.setShowApproved(true);
		param.setShowUsed(true);
		param.setLookUp(true);
		param.setShowFilter(false);
		param.setShowQuickFilter(false);
		param.setShowTitle(false);
		param.setMultiSelect(true);
		param.setCaption(ResManager.loadKDString("", "ReportMultiExportPlugin_5", "fi-bcm-formplugin", new Object[]{}));
		param.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		param.getOpenStyle().setInlineStyleCss(css);
		param.setCloseCallBack(new CloseCallBack(this, closeCallbackkey));
		getView().showForm(param);

	}

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Routes each dialog result by the action id given when the dialog was opened.
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        if ("reportnewentry".equals(actionKey)) {
            fillBackReportEntrys(e);
        } else if ("orgnewentry".equals(actionKey)) {
            //添加维度到分录
            this.setEntryGrid(e, "orgentry", "org_number", "bcm_entitymembertree", "number,name,isleaf,currency.number");
        } else if ("selectmember".equals(actionKey)) {
            fillBackOrgEntrys(e);
        } else if ("sheetclick".equals(actionKey)) {
            this.setClickLable(e,"sheetclick","sheetrule");
        } else if ("fileclick".equals(actionKey)) {
            this.setClickLable(e,"fileclick","filerule");
        } else if ("iniclick".equals(actionKey)) {
            this.setClickLable(e,"iniclick","inirule");
        } else if ("bar_plansave".equals(actionKey) || "bar_plansaveas".equals(actionKey)) {
            // After a plan save or save-as, caches the returned plan id and shows the detail's
            // name as the current plan. It returns silently when the dialog was closed without
            // data.
            String planDetailId = getPageCache().get("planDetailId");
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData == null) {
                return ;
            }
            String planId = String.valueOf(returnData.get("planId"));
            if (planId != null) {
                getPageCache().put("planId", planId);
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
            this.getModel().setValue("currentplan", dynamicObject.getString("name"));
            // 保存“方案选择”界面
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportMultiExportPlugin_6", "fi-bcm-formplugin", new Object[0]));
        } else if ("bar_planlist".equals(actionKey)) {
            // 选择“方案选择”界面
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                Object planDetailId = returnData.get("planDetailId");
                Object planId = returnData.get("planId");
                this.getPageCache().put("planId", String.valueOf(planId));
                // 根据方案查询对应的导出文件命名规则
                if (planId != null) {
                    DynamicObject planFileNameDy = QueryServiceHelper.queryOne("bcm_exportfilenamerule",
                            "id",
                            new QFilter[]{new QFilter("plan", "=", planDetailId)});
                    if (planFileNameDy != null) {
                        this.getPageCache().put("ruleId", planFileNameDy.getString("id"));
                    }
                }
                // The chosen plan is loaded in the model's init mode and then the whole view is
                // refreshed.
                this.getModel().beginInit();
                this.initData(String.valueOf(planDetailId));
                this.getModel().endInit();
                this.getView().updateView();
            }
        } else if("taskcloseback".equals(actionKey)) {
            taskCompleteCallback(e);
        } else if ("filterdim".equals(actionKey)) {
            Object returnData = e.getReturnData();
            // Converts the dimension filter JSON into display text such as "A:x,y;" and stores the
            // text and the JSON on the first selected report row.
            if(returnData == null){return;}
            JSONArray dims = (JSONArray)JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if(dims != null){
                for (Object dim : dims) {
                    JSONObject dimObj = (JSONObject)dim;
                    sb.append(dimObj.getString("name"));
                    sb.append(":");
                    JSONArray membs = dimObj.getJSONArray("members");
                    if(membs!=null){
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject)memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                    sb.setCharAt(sb.length()-1,';');
                }
            }
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            this.getModel().setValue("filterdim",sb.toString(),selectIndexs[0]);
            this.getModel().setValue("filterdimdata",JSONObject.toJSONString(dims),selectIndexs[0]);
        }else if("filtercommdim".equals(actionKey)){
            Object returnData = e.getReturnData();
            // Same conversion as the filterdim branch, written into the filtercommdim text and
            // filtercommdimdata JSON of the first selected report row.
            if(returnData==null){
                return;
            }
            JSONArray dims = (JSONArray)JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if(dims != null){
                for (Object dim : dims) {
                    JSONObject dimObj = (JSONObject)dim;
                    sb.append(dimObj.getString("name"));
                    sb.append(":");
                    JSONArray membs = dimObj.getJSONArray("members");
                    if(membs!=null){
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject)memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                    sb.setCharAt(sb.length()-1,';');
                }
            }
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            this.getModel().setValue("filtercommdim",sb.toString(),selectIndexs[0]);
            this.getModel().setValue("filtercommdimdata",JSONObject.toJSONString(dims),selectIndexs[0]);
        }
    }

    /**
     * 处理任务执行完成后的回调
     */
    public void taskCompleteCallback(ClosedCallBackEvent e){
        // The job returns a map. Without a "taskinfo" entry the user is told to download manually
        // from the download list.
        if(e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            Map<String,Object> result = (Map<String, Object>)returnData;
            log.error("taskCompleteCallback" + result.toString());
            if(!result.containsKey("taskinfo")){
                this.getView().showTipNotification(ResManager.loadKDString("执行完毕，环境异常无法自动下载文件，请在批量导出-下载列表界面选择对应文件手动下载。","ReportMultiExportPlugin_54", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String taskInfoStr = (String)result.get("taskinfo");
            if(StringUtils.isNotEmpty(taskInfoStr)){
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if(taskInfo.isTaskEnd()){
                    // The task id is cached as handled, so a repeated callback for the same task
                    // does not download or log twice.
                    if(getPageCache().get(taskInfo.getId()) == null){
                        String data = taskInfo.getData();
                        JSONObject dataObj = (JSONObject)JSONObject.parse(data);
                        JSONArray urls = dataObj.getJSONArray("data");
                        String message = (String)dataObj.get("message");
                        getPageCache().put(taskInfo.getId(),"1");

                        // A non-empty message in the task data counts as a failure. The failure is
                        // logged for the work-paper or normal export and the message is shown.
                        if(StringUtils.isNotEmpty(message)) {
                            // 写日志
                            if (isFromWorkPaper()) {
                                writeMultiLangLog(
                                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT_FROM_WORKPAPER.getMultiLangEnumBridge(), OpItemEnum.EXPORT_FROM_WORKPAPER.getCode()),
                                        new OPDescMultiLangEnumBridge("工作底稿批量导出失败", "ReportListPlugin_178", "fi-bcm-formplugin", new String[]{}));
                            }else {
                                writeMultiLangLog(
                                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(), OpItemEnum.EXPORT.getCode()),
                                        new OPDescMultiLangEnumBridge("导出失败", "ReportListPlugin_176", "fi-bcm-formplugin", new String[]{}));
                            }
                            this.getView().showTipNotification(message);
                        } else {
                            //写日志，导出成功
                            if (isFromWorkPaper()) {
                                writeMultiLangLog(
                                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT_FROM_WORKPAPER.getMultiLangEnumBridge(), OpItemEnum.EXPORT_FROM_WORKPAPER.getCode()),
                                        new OPDescMultiLangEnumBridge("工作底稿批量导出成功", "ReportListPlugin_177", "fi-bcm-formplugin", new String[]{}));
                            }else {
                                writeMultiLangLog(
                                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(), OpItemEnum.EXPORT.getCode()),
                                        new OPDescMultiLangEnumBridge("导出成功", "ReportListPlugin_175", "fi-bcm-formplugin", new String[]{}));
                            }
                        }

                        // An empty URL list means nothing was exported, so only a tip is shown.
                        if(urls == null || urls.isEmpty()){
                            this.getView().showTipNotification(ResManager.loadKDString("无可导出的内容。","ReportMultiExportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                        // fileList is a comma-separated list of names parallel to the URL array.
                        // urls.indexOf(url) picks the name at the same position.
                        String[] spreadNames = String.valueOf(dataObj.get("fileList")).split(",");
                        for (Object url : urls.toArray()) {
                            if (this instanceof ReportMultiPrintPlugin) {
                                // 打印：任务返回各文件的表格 JSON，由 refreshSpread 转为 PDF 下载
                                InputStream spread = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.toString());
                                refreshSpread(spreadNames[urls.indexOf(url)],
                                        SpreadUtils.getStrFromInsByCode(spread, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
                            } else if(getModel().getDataEntityType().getProperties().containsKey("ispreview")
                                    && (Boolean)getModel().getValue("ispreview")){
                                previewPDF(url);
                            }else {
                                downloadFile(url.toString(),"bcm_report_list","47150e89000000ac");
                            }
                        }

                        // noEffOrgs lists organizations skipped for missing scheme assignment or
                        // mapping. They are shown as a message with details.
                        String orgs = (String)dataObj.get("noEffOrgs");
                        if (StringUtils.isNotEmpty(orgs)){
                            String detail = IsRpaSchemeUtil.getMessageDetail(orgs);
                            this.getView().showMessage(ResManager.loadKDString("执行完毕。部分组织未分配集成方案或未在集成方案维度组合映射中维护，导致未导出。","ReportMultiExportPlugin_38", "fi-bcm-formplugin", new Object[0]),detail,MessageTypes.Default);
                        }
                        return;
                    }
                }
            }

            // Reached when the task has not ended, has already been handled or has no task info
            // string.
            this.getView().showTipNotification(ResManager.loadKDString("执行完毕，环境异常无法自动下载文件，请在批量导出-下载列表界面选择对应文件手动下载。","ReportMultiExportPlugin_54", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void previewPDF(Object o) {
        // Uploads the temporary file as a PDF attachment under a unique name built from the form
        // id and a random UUID, then opens the preview form in a new tab.
        RequestContext rc = RequestContext.getOrCreate();
        String path = FileNameUtils.getExportFileName(rc.getTenantId(),rc.getAccountId(),
                this.getView().getFormShowParameter().getAppId(),this.getView().getFormShowParameter().getFormId() + UUID.randomUUID().toString(),
                "preview");
        // 将临时文件上传为PDF附件
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = cache.getInputStream(o.toString());
        String pdfURL = service.upload(new FileItem("preview", path + ".pdf", inputStream));

        // 调用PDF预览控件显示
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_printpreview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(false);
        showParameter.getCustomParams().put("src", UrlService.getAttachmentPreviewUrl(pdfURL));
        this.getView().showForm(showParameter);
    }

    public void fillBackReportEntrys(ClosedCallBackEvent e) {
        // Replaces the report grid with the chosen templates in selection order. Templates already
        // in the grid, matched by number, keep their filter settings.
        if (e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
            List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
            //缓存已有的 报表模板 追加操作
            this.cacheTempidList(ids);
            QFBuilder qf = new QFBuilder("id", "in", ids);
            Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "name,templatecatalog.name", qf.toArray());
            int newSize = ids.size();
            //旧值Map
            DynamicObjectCollection  doc = getModel().getEntryEntity("reportentry");
            Map<String, DynamicObject> oldEntry = doc.stream().collect(Collectors.toMap(k -> k.getDynamicObject("report_number").getString("number"), v -> v));
            this.getModel().deleteEntryData("reportentry");
            if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
                int[] rows = this.getModel().batchCreateNewEntryRow("reportentry", newSize);
                int i = 0;
                for (Long id : ids) {
                    DynamicObject object = id2newDys.get(id);
                    DynamicObject oldObj = object != null ? oldEntry.get(object.getString("number")) : null;
                    if (object != null) {
                        this.getModel().setValue("report_number", object, rows[i]);
                        if (oldObj != null) {
                            this.getModel().setValue("filterdim",oldObj.getString("filterdim"),rows[i]);
                            this.getModel().setValue("filterdimdata",oldObj.getString("filterdimdata"), rows[i]);
                        }
                        // The row index advances only for templates that loaded, so rows stay
                        // contiguous. Rows for ids that did not load remain blank at the end.
                        ++i;
                    }
                }
                this.getView().updateView("reportentry");
            }
        }
    }

    private void cacheTempidList( List<Long> ids) {
        // Merges the new ids into the cached list, keeping the existing order and appending only
        // ids not already present.
        List<Object> cacheTempIdList = SerializationUtils.fromJsonString(getPageCache().get("templateIdList"), List.class);
        if(CollectionUtils.isEmpty(cacheTempIdList)){
            getPageCache().put("templateIdList", SerializationUtils.toJsonString(ids));
        }else {
            int len = ids.size();
            for (int i = 0; i < len; i++) {
                if (!cacheTempIdList.contains(ids.get(i))) {
                    cacheTempIdList.add(ids.get(i));
                }
            }
            getPageCache().put("templateIdList", SerializationUtils.toJsonString(cacheTempIdList));
        }

    }



    public void fillBackOrgEntrys(ClosedCallBackEvent e) {
        // An empty pid1 in the first returned row marks organization members. Otherwise the rows
        // are read as defined-property values.
        if (e.getReturnData() != null) {
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            if (newdoc != null && !newdoc.isEmpty()) {
                Object pid1 = newdoc.get(0).get("pid1");
                if (org.apache.commons.lang3.StringUtils.isEmpty((pid1==null?null:pid1.toString()))) {
                     fillBackOrgProp(newdoc);
                } else {
                    fillBackDefinedProp(newdoc);
                }
                this.initShowFiledControl();

            }
        }
    }

    private void initShowFiledControl() {
        // Fills the display columns of every organization row. For defined-property rows the
        // property headers are loaded in one query, keyed by id.
        DynamicObjectCollection doc = getModel().getEntryEntity("orgentry");
        int count = getModel().getEntryRowCount("orgentry");
        this.getModel().beginInit();
        Map<Long, DynamicObject> id2PropDys = new HashMap<>(16);
        if(count > 0){
            // The first row decides whether property headers are needed.
            Object pid1 = doc.get(0).getDynamicObject("definedprop_number");
            if(pid1 != null){
                List<Long> pids = doc.stream().filter(d->d.getDynamicObject("definedprop_number")!=null).map(d->d.getDynamicObject("definedprop_number").getLong("propertyid_id")).collect(Collectors.toList());
                QFBuilder qfBuilder = new QFBuilder("id","in",pids);
                DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty", "id,number,name",qfBuilder.toArray());
                for (DynamicObject custom : customs) {
                    id2PropDys.put(custom.getLong("id"),custom);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            if (doc.get(i).get("org_number") != null) {
                //组织维度 设置number  名称  基类型标识  币种
                Object org_number = this.getModel().getValue("org_number", i);
                if (org_number != null) {
                    this.getModel().setValue("number", ((DynamicObject) org_number).getString("number"), i);
                    this.getModel().setValue("name", ((DynamicObject) org_number).getString("name"), i);
                    // basetype "0" marks an organization row whose effective member range stays
                    // editable.
                    this.getModel().setValue("basetype", "0", i);
                    this.getModel().setValue("cynumber", ((DynamicObject) org_number).getString("currency.number"), i);
                    // 生效成员范围可编辑
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"membrange"});
                }
            } else {

                Object definedprop_number = this.getModel().getValue("definedprop_number", i);
                if (definedprop_number != null) {
                    DynamicObject definedpropDy = (DynamicObject)definedprop_number;
                    DynamicObject propertyidId = id2PropDys.get(definedpropDy.getLong("propertyid_id"));
                    String propNumber = propertyidId!=null ? propertyidId.getString("number") :"";
                    String propName = propertyidId!=null ? propertyidId.getString("name") : "";
                    // Shows the property and value together. For example, property number "P" and
                    // value "V" give "P:V", and a missing header gives ":V".
                    this.getModel().setValue("number", propNumber + ":" + definedpropDy.getString("number"), i);
                    this.getModel().setValue("name", propName + ":" + definedpropDy.getString("name"), i);
                    // basetype "1" marks a defined-property row. It has no currency ("-") and its
                    // range is locked.
                    this.getModel().setValue("basetype", "1", i);
                    this.getModel().setValue("cynumber", "-", i);
                    // 生效成员范围不可编辑
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"membrange"});
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("orgentry");
    }

    private void fillBackOrgProp(DynamicObjectCollection newdoc) {
        // mid1 is the member id and filltypevalue1 its range. The grid is cleared and refilled in
        // the returned order.
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id", "in", ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number,name,isleaf,currency.number", qf.toArray());
        int newSize = ids.size();
        this.getModel().deleteEntryData("orgentry");
        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = this.getModel().batchCreateNewEntryRow("orgentry", newSize);
            this.getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    this.getModel().setValue("org_number", object, rows[i]);
                    this.getModel().setValue("org_number_id", Long.valueOf(object.getLong("id")), rows[i]);
                    this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    this.getModel().setValue("cynumber", object.getString("currency.number"), rows[i]);
                    // Advances only for members that loaded, so rows stay contiguous.
                    ++i;
                }
            }
            this.getModel().endInit();
            this.getView().updateView("orgentry");
        }

    }

    /**
     * Report-data combo value, defaulting to "ERpt#ATTotal". initAndRefreshSpeadReport overwrites
     * it from the form at each export.
     */
    protected String reportDataType = "ERpt#ATTotal";

    private void fillBackDefinedProp(DynamicObjectCollection newdoc) {
        // Same flow as fillBackOrgProp, but the rows come from bcm_definedpropertyvalue and fill
        // definedprop_number.
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"), v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id", "in", ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "id,number,name,propertyid.number,propertyid.name", qf.toArray());
        int newSize = ids.size();
        getModel().deleteEntryData("orgentry");
        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int rows[] = getModel().batchCreateNewEntryRow("orgentry", newSize);
            getModel().beginInit();
            int i = 0; // 循环上一次取得的ids, 在新的集合中不一定都存在
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    getModel().setValue("definedprop_number", object, rows[i]);
                    getModel().setValue("definedprop_number_id", object.getLong("id"), rows[i]);
                    getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    i++;
                }
            }
            getModel().endInit();
            getView().updateView("orgentry");
        }
    }


    /**
     * Joins INI rule codes and names. For example, codes a and b give "a&b".
     */
    private final static String JOIN_STR = "&";

    private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
        // For file or sheet rules, caches the joined rule codes, the serialized list, the joiner,
        // the fixed text and the display caption, then saves them with saveFileNameRule.
        if (e.getReturnData() == null) {
            return;
        }
        if ("sheetclick".equals(ctrlKey) || "fileclick".equals(ctrlKey)) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            String joiner = (String) returnData.get("joiner");
            List<String> ruleNumbers = (List<String>) returnData.get("ruleNumbers");
            List<String> ruleNames = (List<String>) returnData.get("ruleNames");
            String fixvalue = (String) returnData.get("txt");
            // The cached rule is the codes joined by the chosen joiner. For example,
            // ["yearname","orgnumber"] with "_" gives "yearname_orgnumber".
            getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));
            if ("sheetclick".equals(ctrlKey)) {
                getPageCache().put("sheetruleselect", toByteSerialized(ruleNumbers));
                getPageCache().put("sheetconectstr", joiner);
            } else if ("fileclick".equals(ctrlKey)) {
                getPageCache().put("fileruleselect", toByteSerialized(ruleNumbers));
                getPageCache().put("connectstr", joiner);
            }
            getPageCache().put(cacheKey + "txt", fixvalue);
            Label label = getView().getControl(ctrlKey);
            label.setText(String.join(joiner, ruleNames));
            getPageCache().put(ctrlKey, String.join(joiner, ruleNames));
            saveFileNameRule(cacheKey, joiner, ruleNumbers, fixvalue, String.join(joiner, ruleNames));
        } else if ("iniclick".equals(ctrlKey)) {
            List<String> returnData = (List<String>) e.getReturnData();
            // For INI rules, the returned code list is saved against the scheme id cached by the
            // schemename handler, and the label and cache are refreshed.
            IntegrationUtil.saveIniRule(returnData, getIsSchemeId());
            if (returnData != null) {
                String ruleNames = returnData.stream().map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining(ReportMultiExportPlugin.JOIN_STR));
                String ruleNumbers = returnData.stream().collect(Collectors.joining(ReportMultiExportPlugin.JOIN_STR));
                Label iniclickLabel = getView().getControl("iniclick");
                iniclickLabel.setText(StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("INI组织编码规则", "ISDimMemberAndComSettingPlugin_29", "fi-bcm-formplugin") : ruleNames);
                getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));
            }
        }
    }

    /**
     * 保存文件导出命名规则
     */
    private void saveFileNameRule(String cacheKey, String joiner, List<String> ruleNumbers, String fixvalue, String clickName) {
        // Finds the user's rule for the cached plan (or -1), or loads the cached ruleId, and
        // updates only the file or the sheet half, as chosen by cacheKey.
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        QFilter filter = new QFilter("user.id", "=", userId);
        String planDetailId = getPageCache().get("planDetailId");
        String ruleId = getPageCache().get("ruleId");
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject ruleDy = null;
        if (ruleId == null) {
            ruleDy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule", "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue," +
                    "connectstr,sheetconnectstr,plan,plan.id", new QFilter[]{filter});
        } else {
            ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        // A new rule record is created when none exists or when the loaded rule belongs to a
        // different plan than the cached detail.
        if (ruleDy == null || (planDetailId != null && ruleDy.get("plan") != null && !planDetailId.equals(ruleDy.getString("plan.id")))) {
            ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
            ruleDy.set("user", userId);
            ruleDy.set("plan", LongUtil.toLong(planDetailId));
        }
        ruleDy.set("excelfiletype", getModel().getValue("excelfiletype"));
        // Each field is replaced only for the rule kind being edited. The other kind keeps its
        // stored value.
        ruleDy.set("filerule", "filerule".equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get("filerule"));
        ruleDy.set("sheetrule", "sheetrule".equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get("sheetrule"));
        ruleDy.set("filename", "filerule".equals(cacheKey) ? clickName : ruleDy.get("filename"));
        ruleDy.set("sheetname", "sheetrule".equals(cacheKey) ? clickName : ruleDy.get("sheetname"));
        ruleDy.set("fixvalue", "filerule".equals(cacheKey) ? fixvalue : ruleDy.get("fixvalue"));
        ruleDy.set("sheetfixvalue", "sheetrule".equals(cacheKey) ? fixvalue : ruleDy.get("sheetfixvalue"));
        ruleDy.set("connectstr", "filerule".equals(cacheKey) ? joiner : ruleDy.get("connectstr"));
        ruleDy.set("sheetconnectstr", "sheetrule".equals(cacheKey) ? joiner : ruleDy.get("sheetconnectstr"));
        DynamicObject[] save = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{ruleDy});
        // The saved id is cached, so later edits update this record.
        getPageCache().put("ruleId", String.valueOf(save[0].getPkValue()));
    }


    /**
     * 往Grid里添数据
     */
    private void setEntryGrid(ClosedCallBackEvent e, String entryGridKey, String baseDataKey, String entityForm, String entryFiled) {
        if (e.getReturnData() == null)
            return;
        ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
        DynamicObjectCollection selectedDoc = getModel().getEntryEntity(entryGridKey);
        EntryGrid reportentry = getView().getControl(entryGridKey);
        Set<Object> idSet = DynamicObjectCollectionUtil.getFieldSet(selectedDoc, "orgentry".equals(entryGridKey) ? "org_number_id" : "report_number_id");
        // 查询出之前选的数据, 然后去除掉那些重复的
        Predicate<ListSelectedRow> iscontain = listSelectedRow -> idSet.contains(listSelectedRow.getPrimaryKeyValue());
        lsc.removeIf(iscontain);
        int size = lsc.size();
        if (size == 0) {
            return;
        }
        int newRowIndex[] = reportentry.getModel().batchCreateNewEntryRow(entryGridKey, size);
        Map<Object, DynamicObject> tempMap = getSelectedBaseData(lsc, entityForm, entryFiled);
        initEntryModel(baseDataKey, reportentry, size, tempMap, newRowIndex);
        if (entryGridKey.equals("orgentry")) {
            // Shows the org currency column and hides cynumber, then sets cynumber on every row
            // from its member's currency.
            getView().setVisible(false, "cynumber");
            getView().setVisible(true, "org_ec");
            DynamicObjectCollection doc = getModel().getEntryEntity(entryGridKey);
            for (DynamicObject value : doc) {
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber", cyNumber);
            }
        }
    }


    private void initEntryModel(String baseDataKey, EntryGrid reportentry, int size, Map<Object, DynamicObject> tempMap, int newRowIndex[]) {
        // With row indexes, the key and its id field are written into those new rows. Without
        // them, rows 0 to size-1 are filled in map order.
        if (newRowIndex != null) {
            int i = 0;
            for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
                getModel().setValue(baseDataKey, objectEntry.getValue(), newRowIndex[i]);
                getModel().setValue("org_number".equals(baseDataKey) ? "org_number_id" : "report_number_id", objectEntry.getKey(), newRowIndex[i]);
                i++;
            }
        } else {
            int i = 0;
            for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
                if (i < size) {
                    reportentry.getModel().setValue(baseDataKey, objectEntry.getValue(), i);
                    i++;
                }
            }
        }
    }

    private Map<Object, DynamicObject> getSelectedBaseData(ListSelectedRowCollection lsc, String entityForm, String entryFiled) {
        // Loads the selected records by id from cache with the given fields, keyed by id.
        List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
        QFBuilder qf = new QFBuilder("id", "in", ids);
        return BusinessDataServiceHelper.loadFromCache(entityForm, entryFiled, qf.toArray());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("excelfiletype".equals(propertyName)) {
            String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
            // Type "3" makes scheme, flow status and file address required and loads the scheme
            // combo.
            if ("3".equals(getModel().getValue("excelfiletype"))) {
                ComboEdit schemeNm = getControl("schemename");
                ComboEdit entityFlowStatus = getControl("entityflowstatus");
                TextEdit fileAdrs = getControl("fileaddress");
                schemeNm.setMustInput(true);
                entityFlowStatus.setMustInput(true);
                fileAdrs.setMustInput(true);
                setSchemeComboItem();
            } else {
                getModel().setValue("schemename", null);
                Object oldValue = e.getChangeSet()[0].getOldValue();
                // Leaving type "3" restores the organization grid from the caller's org parameter,
                // because choosing a scheme had replaced it with one organization.
                if ("3".equals(oldValue)) {
                    reduction();
                }
            }

            // A type change resets and saves the default naming rules for that type, rebuilds the
            // file-type combo and updates visibility.
            setLabelName(excelfiletype);
            loadFileTypeCombo(excelfiletype);
            setControlVisible();
        } else if ("filetype".equals(propertyName)) {
            setControlVisible();
        } else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName) || "box_complete".equals(propertyName)
                || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {
            // box_all is set in init mode to whether all five status boxes are ticked, since the
            // box_all branch itself writes those five boxes.
            boolean value = (Boolean) getModel().getValue("box_unweave") && (Boolean) getModel().getValue("box_weaving")
                    && (Boolean) getModel().getValue("box_complete") && (Boolean) getModel().getValue("box_commit")
                    && (Boolean) getModel().getValue("box_back");
            getModel().beginInit();
            setCheckbox("box_all", value);
            getModel().endInit();
        } else if ("box_all".equals(propertyName)) {
            boolean value = (Boolean) getModel().getValue("box_all");
            getModel().beginInit();
            setAllCheckbox(value);
            getModel().endInit();
        } else if ("isdealscalegroup".equals(propertyName)) {
            // The value read here is the isdealscalegroup value. "2" disables the scale field and
            // anything else enables it.
            String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
            getView().setEnable(!"2".equals(excelfiletype), "scale");
        } else if ("pack_download".equals(propertyName)) {
            boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
            setCheckbox("pack_download", value);
        } else if ("schemename".equals(propertyName)) {
            String scheme = (String) e.getChangeSet()[0].getNewValue();
            String fileType = (String) getModel().getValue("filetype");
            // Caches the chosen scheme id for getIsSchemeId. File type "4" shows only the INI rule
            // controls, other types also show the create and merge INI options.
            getPageCache().put("isschemeid", scheme);
            if (StringUtils.isNotEmpty(scheme)) {
                if ("4".equals(fileType)) {
                    getView().setVisible(true, "inientitycoderule", "iniclick");
                    getView().setVisible(false, "createinifile", "mergeinifile");
                } else {
                    getView().setVisible(true, "createinifile", "mergeinifile", "inientitycoderule", "iniclick");
                }
                QFilter qf = new QFilter("scheme", "=", LongUtil.toLong(scheme));
                DynamicObjectCollection values = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{qf});
                String ruleNames = values.stream().map(v -> v.getString("value")).map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining(ReportMultiExportPlugin.JOIN_STR));
                String ruleNumbers = values.stream().map(v -> v.getString("value")).collect(Collectors.joining(ReportMultiExportPlugin.JOIN_STR));
                Label iniclickLabel = getView().getControl("iniclick");
                ruleNames = StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("本企业代码&报表类型码", "ISDimMemberAndComSettingPlugin_32", "fi-bcm-formplugin") : ruleNames;
                // With no stored INI rule for the scheme, the default codes
                // enterpriseCode&reportTypeCode are cached and the default caption is shown.
                ruleNumbers = StringUtils.isEmpty(ruleNumbers) ? "enterpriseCode&reportTypeCode" : ruleNumbers;
                iniclickLabel.setText(ruleNames);
                getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));

                //刷新template F7字段数据范围
                //先从sheet方案映射中拿到非重复的template
                DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping", "id,template,template.number",
                        new QFilter[]{new QFilter("scheme", "=", Long.parseLong(scheme)), new QFilter("mappingstatus", "=", "1"),
                                new QFilter("effectstatus", "=", "1")}, "seqnum");
                List<Object> templateIds = new ArrayList<>(sheetMappings.size());
                Set<String> numbers = new HashSet<>(16);
                // Keeps the first mapping per template number in seqnum order and passes those
                // template ids to refreshTempWithJQ.
                sheetMappings.forEach(dyn -> {
                    if (numbers.contains(dyn.getString("template.number"))) {
                        return;
                    }
                    numbers.add(dyn.getString("template.number"));
                    templateIds.add(dyn.get("template"));
                });
                refreshTempWithJQ(templateIds);
            }
        } else if ("reportdata".equals(propertyName)) {
            String reportDataType = (String) e.getChangeSet()[0].getNewValue();
            // Looks up the cached report-data scheme item and applies its currency and scenario
            // members when it defines them.
            ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
            Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
            if (dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()) != null) {
                getModel().setValue("currency", dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()));
            }
            if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
                getModel().setValue("scenario", dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()));
            }
        } else if ("filterdim".equals(propertyName)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            // Clearing the filter text also clears the stored filter JSON of the first selected
            // row.
            if (StringUtils.isEmpty(newValue)) {
                int selectIndexs[] = ((EntryGrid) getView().getControl("reportentry")).getSelectRows();
                getModel().beginInit();
                getModel().setValue("filterdimdata", null, selectIndexs[0]);
                getModel().endInit();
                getView().updateView("filterdimdata", selectIndexs[0]);
            }

        } else if ("createinifile".equals(propertyName)) {
            Boolean createIniFileStatus = (Boolean) getModel().getValue("createinifile");
            // Turning off INI creation also turns off and hides the merge option.
            if (!createIniFileStatus) {
                getModel().setValue("mergeinifile", Boolean.FALSE);
                getView().setVisible(Boolean.FALSE, "mergeinifile");
            } else {
                getView().setVisible(Boolean.TRUE, "mergeinifile");
            }
        } else if ("scenario".equals(propertyName)) {
            // A new scenario clears both periods and refilters the report grid to templates valid
            // for it.
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
            if (e.getChangeSet()[0].getNewValue() != null) {
                refreshEntryOnScenario(((DynamicObject) e.getChangeSet()[0].getNewValue()).getLong("id"));
            }
        }
    }


    /**
     * 按界面传入的 org 参数重新填充组织分录
     */
    private void reduction() {
        // Clears the organization grid and refills it from the caller's org parameter, then fills
        // its display columns.
        EntryGrid orgEntryGrid = getView().getControl("orgentry");
        orgEntryGrid.getModel().deleteEntryData("orgentry");
        Long[] orgIds = ((JSONArray) getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);
        if (orgIds != null && orgIds.length > 0) {
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            initShowFiledControl();
        }
    }



    // 方案ComboItems
    private void setSchemeComboItem() {
        // Fills the scheme combo with enabled schemes of this model whose source product is
        // numbered "JQ", excluding schemes the user has no permission for. It returns when no such
        // product exists.
        DynamicObject JQSource = QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter[] {new QFilter("number", "=", "JQ")});
        if(JQSource==null){
            return;
        }
        long id = JQSource.getLong("id");
        List<ComboItem> comboItems =new ArrayList<>();
        DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_isscheme", "id,number,name,versionnumber",
                new QFilter[] {new QFilter("model", "=", Long.valueOf(getModelId())),
                        new QFilter("issrc", "=", Long.valueOf(id)),
                        new QFilter("status", "=", "1"),
                        new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(Long.valueOf(getModelId())))});
        for (DynamicObject dynObj : schemeList) {
            ComboItem comboItem = new ComboItem();
            // Captions have the form number-name-Vversion. For example, number S1, name N and
            // version 2 give "S1-N-V2".
            comboItem.setCaption(new LocaleString(dynObj.get("number") + "-" + dynObj.get("name") + "-V" + dynObj.get("versionnumber")));
            comboItem.setValue(dynObj.get("id").toString());
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = getControl("schemename");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 根据导出方式加载文件类型下拉框
     */
    private void loadFileTypeCombo(String excelFileType) {
        List<ComboItem> comboItems = new ArrayList<>();
        // For type "3" the items come out as 0, 3, 4: "0" is added first and skipped in the loop.
        // Other types get 3, 0, with "4" skipped.
        if ("3".equals(excelFileType)) { // 上下文时先加上 默认格式
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(fileTypeMap.get("0")));
            comboItem.setValue("0");
            comboItems.add(comboItem);
        }

        fileTypeMap.forEach((k,v)->{
            if(!"3".equals(excelFileType) && "4".equals(k))
                return;

            if("3".equals(excelFileType) && "0".equals(k))
                return;

            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(v));
            comboItem.setValue(k);
            comboItems.add(comboItem);
        });

        ComboEdit comboEdit = (ComboEdit) getControl("filetype");
        if (comboEdit != null) {
            comboEdit.setComboItems(comboItems);
            // For types other than "3", a current file type of "4" or "0" is reset to "3".
            if("4".equals(getModel().getValue("filetype")) || "0".equals(getModel().getValue("filetype"))){
                if(!"3".equals(excelFileType)){
                    getModel().setValue("filetype","3");
                }
            }
        }
    }

    private void setControlVisible() {
        // Sets visibility from excelfiletype and filetype. Type "3" shows the scheme controls, and
        // file type "4" hides the file and sheet naming and file address.
        String excelFileType = (String) getModel().getValue("excelfiletype");
        String fileType = (String) getModel().getValue("filetype");
        if ("3".equals(excelFileType)) {
            getView().setVisible(Boolean.TRUE, "schemename", "entityflowstatus");
            getView().setVisible(Boolean.FALSE, "createinifile", "mergeinifile", "inientitycoderule", "iniclick", "reportdata","pack_download");
            if("4".equals(fileType)){
                getView().setVisible(true,"inientitycoderule", "iniclick");
                getView().setVisible(false,"createinifile", "mergeinifile", "labelap21221","fileclick", "labelap2122","sheetclick","fileaddress");
            }else{
                getView().setVisible(true,"createinifile", "mergeinifile", "inientitycoderule", "iniclick","labelap21221","fileclick","labelap2122", "sheetclick","fileaddress");
            }
        } else {
            if("0".equals(fileType)){
                // Choosing the xls file type outside type "3" shows a three-second warning.
                getView().showTipNotification(ResManager.loadKDString("97-2003格式版本较旧，仅作为导出久其格式报表使用，非必要请勿选择。", "ReportMultiExportPlugin_55", "fi-bcm-formplugin"), 3000);
            }
            // The print form never shows the pack-download option.
            if (getView().getFormShowParameter().getFormId().equals("bcm_reportlistmultiprint")){
                getView().setVisible(Boolean.FALSE, "pack_download");
                getView().setVisible(Boolean.TRUE, "sheetclick", "fileclick","reportdata", "labelap2122","labelap21221");
            }else{
                getView().setVisible(Boolean.TRUE, "sheetclick", "fileclick","reportdata", "labelap2122","labelap21221","pack_download");
            }

            getView().setVisible(Boolean.FALSE, "schemename", "entityflowstatus", "createinifile", "mergeinifile", "inientitycoderule", "iniclick","fileaddress");
        }
    }

    /**
     * 刷新模板数据
     */
    private void refreshTempWithJQ(List<Object> tempList) {
        // Replaces the report grid with the given templates in the given order, and the
        // organization grid with the base member of the first caller organization.
        Long[] orgIds = ((JSONArray)getView().getFormShowParameter().getCustomParam("org")).stream().toArray(Long[]::new);
        Object[] tempIds = tempList.toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        if (map.size() > 0) {
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id : tempIds) {  // 排序
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
            reportEntryGrid.getModel().deleteEntryData("reportentry");

            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            //初始化报表节点明细
            this.initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        // 这里有一个机构就传第一个组织了
        if ((orgIds != null) && orgIds.length > 0) {
            // Only the first org parameter is used. It is converted to its base entity member
            // before loading.
            long entityBaseMemberId = TreeStructureServiceHelper.getEntityBaseMemberId(orgIds[0]);
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(new Object[] {entityBaseMemberId});
            this.getView().setVisible(Boolean.TRUE, "cynumber");
            this.getView().setVisible(Boolean.TRUE, "org_ec");
            EntryGrid orgEntryGrid = this.getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            this.initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            initShowFiledControl();
            DynamicObjectCollection doc = getModel().getEntryEntity("orgentry");
            for (DynamicObject value : doc) {
                if(value.getDynamicObject("org_number").getDynamicObject("currency")==null){
                    continue;
                }
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber", cyNumber);
            }
            this.getView().updateView("orgentry");
        }
    }

    /**
     * 全选
     */
    private void setAllCheckbox(boolean value) {
        // Each report status maps to a checkbox named "box_" plus the status number.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            this.setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    private void setCheckbox(String key, boolean value) {
        // Fields missing from the form's data type are skipped, so forms without a given box do
        // not fail.
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty != null) {
            this.getModel().setValue(key, value);
            this.getView().updateView(key);
        }
    }

    private void setLabelName(String excelfiletype) {
        // Resets both naming rules to the preset of the given type, caches them and saves them for
        // the user and plan. For example, type "1" gives file "yearname_periodname_reportname" and
        // sheet "orgnumber".
        Label sheetclicklabel = (Label) this.getView().getControl("sheetclick");
        Label fileclicklabel = (Label) this.getView().getControl("fileclick");
        if ("0".equals(excelfiletype)) {
            List<String> sheetRuleNumbers = Lists.newArrayList("reportname");
            List<String> fileRuleNumbers = Lists.newArrayList("yearname","periodname","orgnumber");
            Map<String,String> caches = new HashMap<>(16);
            caches.put("fileruleselect",toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect",toByteSerialized(sheetRuleNumbers));
            caches.put("filerule",String.join("_",fileRuleNumbers));
            caches.put("sheetrule",String.join("",sheetRuleNumbers));
            getPageCache().put(caches);

            String fileClick = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0","fi-bcm-formplugin");
            String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1","fi-bcm-formplugin");
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            saveFileNameRule("filerule","_",fileRuleNumbers,"",fileClick);
            saveFileNameRule("sheetrule","",sheetRuleNumbers,"",sheetClick);
        } else if ("1".equals(excelfiletype)) {
            List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");
            List<String> fileRuleNumbers = Lists.newArrayList("yearname","periodname","reportname");
            Map<String,String> caches = new HashMap<>(16);
            caches.put("fileruleselect",toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect",toByteSerialized(sheetRuleNumbers));
            caches.put("filerule",String.join("_",fileRuleNumbers));
            caches.put("sheetrule",String.join("",sheetRuleNumbers));
            getPageCache().put(caches);

            String fileClick = ResManager.loadKDString("财年名称_期间名称_报表名称", "ReportMultiExportPlugin_8","fi-bcm-formplugin");
            String sheetClick = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9","fi-bcm-formplugin");
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            saveFileNameRule("filerule","_",fileRuleNumbers,"",fileClick);
            saveFileNameRule("sheetrule","",sheetRuleNumbers,"",sheetClick);
        } else if ("2".equals(excelfiletype)) {
            List<String> sheetRuleNumbers = Lists.newArrayList("yearname","periodname");
            List<String> fileRuleNumbers = Lists.newArrayList("orgnumber","reportname");
            Map<String,String> caches = new HashMap<>(16);
            caches.put("fileruleselect",toByteSerialized(fileRuleNumbers));
            caches.put("sheetruleselect",toByteSerialized(sheetRuleNumbers));
            caches.put("filerule",String.join("_",fileRuleNumbers));
            caches.put("sheetrule",String.join("",sheetRuleNumbers));
            getPageCache().put(caches);

            String fileClick = ResManager.loadKDString("组织编码_报表名称", "ReportMultiExportPlugin_10","fi-bcm-formplugin");
            String sheetClick = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11","fi-bcm-formplugin");
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            saveFileNameRule("filerule","_",fileRuleNumbers,"",fileClick);
            saveFileNameRule("sheetrule","",sheetRuleNumbers,"",sheetClick);
        } else if ("3".equals(excelfiletype)) { //上下文
            List<String> sheetRuleNumbers = Lists.newArrayList("reportname");
            List<String> fileRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.ORG_NAME.getCode(),ExportFileRuleEnum.REPORTDATATYPE.getCode());
            Map<String,String> caches = new HashMap<>(16);
            caches.put("fileruleselect",toByteSerialized(fileRuleNumbers));
            caches.put("connectstr","_");
            caches.put("sheetruleselect",toByteSerialized(sheetRuleNumbers));
            caches.put("filerule",String.join("_",fileRuleNumbers));
            caches.put("sheetrule",String.join("",sheetRuleNumbers));
            getPageCache().put(caches);

            String fileClick = ResManager.loadKDString("组织名称_报表数据","ReportMultiExportPlugin_41","fi-bcm-formplugin");
            String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1","fi-bcm-formplugin");

            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
            saveFileNameRule("filerule","_",fileRuleNumbers,"",fileClick);
            saveFileNameRule("sheetrule","",sheetRuleNumbers,"",sheetClick);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            // Shows a loading mask while the export is built. Before any exception,
            // initAndRefreshSpeadReport hides the mask itself.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7","fi-bcm-formplugin")));
            if(!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isExportV0")){
                initAndRefreshSpeadReport();
            }
            this.getView().hideLoading();
        } else if ("filterdim".equals(key)) { // 单独过滤维度
            // Needs a selected report row. A template id of 0 means the row's template no longer
            // exists.
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            if (selectIndexs == null || selectIndexs.length == 0) {
                return;
            }
            if (getModel().getEntryEntity("reportentry") == null || getModel().getEntryEntity("reportentry").size() == 0) {
                return;
            }
            long tempId = ((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getLong("report_number.id");
            if (tempId == 0) {
                getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53","fi-bcm-formplugin"));
                return;
            }
            String filterdimdata = ((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getString("filterdimdata");
            FormShowParameter fp = new FormShowParameter();
            fp.setFormId("bcm_rptfilterdimsetting");
            fp.setCustomParam("KEY_MODEL_ID", getModelId());
            fp.setCustomParam("tempid", tempId);
            fp.setCustomParam("filterdimdata", filterdimdata);
            fp.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            fp.setCloseCallBack(closeCallBack);
            getView().showForm(fp);
        } else if ("filtercommdim".equals(key)) { // 多实体 多维为过滤字段设置值
            // Opens the common-dimension filter setting for the first selected template, with the
            // current report-data value and the export combo items.
            int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
            if (selectIndexs == null || selectIndexs.length == 0) {
                return;
            }
            long tempId = ((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getLong("report_number.id");
            if (tempId == 0) {
                getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53","fi-bcm-formplugin"));
                return;
            }
            String number =((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getString("report_number.number");
            String name = ((DynamicObject) getModel().getEntryEntity("reportentry").get(selectIndexs[0])).getString("report_number.name");
            FormShowParameter fp = new FormShowParameter();
            fp.setFormId("bcm_rptfiltercommdimset");
            fp.setCustomParam("KEY_MODEL_ID", getModelId());
            fp.setCustomParam("tempid", tempId);
            fp.setCustomParam("number", number);
            fp.setCustomParam("name", name);
            fp.setCustomParam("defaultCombo", getModel().getValue("reportdata"));
            List<ComboItem> comboItems = getShortcutSelectItems();
            fp.setCustomParam("comboItems", SerializationUtils.toJsonString(comboItems));
            fp.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            fp.setCloseCallBack(closeCallBack);
            getView().showForm(fp);
        }else{
            // Every other click key, such as sheetclick, fileclick or iniclick, opens the
            // naming-rule dialog.
            showFileSheetNameRuleView(key);
        }
    }




    boolean unweave = false;

    boolean isCsl = true;

    /**
     * Values copied from the form at the start of each export and read by the export service
     * through the getters below.
     */
    DynamicObject cyObj_view = null;
    String fileruleStr  = null;
    String sheetruleStr = null;
    String filetxt      = null;
    String sheettxt     = null;
    DynamicObject scene_view;
    DynamicObject cslScheme_view;

    /**
     * 打开文件命名规则、sheet名称命名规则或INI命名规则界面
     */
    public void showFileSheetNameRuleView(String key) {
        // Opens the naming-rule dialog with the current rule, connector and fixed text for the
        // clicked label. The result returns through setClickLable with the same key.
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_filesheetnamerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        final CloseCallBack closeCallBack = new CloseCallBack(this, key);
        fp.setCloseCallBack(closeCallBack);
        Map<String, Object> params = new HashMap<>(16);
        params.put("filestyle", getModel().getValue("excelfiletype"));
        if (isFromWorkPaper()) {
            params.put("isFromWorkPaper", isFromWorkPaper());
        }
        if ("fileclick".equals(key)) {
            params.put("connectstr", getPageCache().get("connectstr"));
            params.put("txt", getPageCache().get("fileruletxt"));
            params.put("defaultruleselect", getPageCache().get("fileruleselect"));
            params.put("issheetclick", Boolean.FALSE);
            if ("3".equals(params.get("filestyle"))) {
                params.put("isRpaSchemeType", "1");
            }
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件名",
                    "ReportMultiExportPlugin_12", "fi-bcm-formplugin", new Object[0]));
        } else if ("sheetclick".equals(key)) {
            params.put("connectstr", getPageCache().get("sheetconectstr"));
            params.put("txt", getPageCache().get("sheetruletxt"));
            params.put("defaultruleselect", getPageCache().get("sheetruleselect"));
            params.put("issheetclick", Boolean.TRUE);
            fp.setCaption(ResManager.loadKDString("文件命名规则-文件内sheet工作表名",
                    "ReportMultiExportPlugin_13", "fi-bcm-formplugin", new Object[0]));
        } else if ("iniclick".equals(key)) {

            // INI rules need a chosen scheme. Otherwise the dialog is not opened and a business
            // exception is thrown.
            Long schemeid = getIsSchemeId();        // 方案ID
            if (schemeid.longValue() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择集成方案。",
                        "ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
            }
            fp.setFormId("bcm_isinienamerule");
            List<String> selectList = new LinkedList<>();
            QFilter pf = new QFilter("scheme", "=", schemeid);
            // Preselects the scheme's stored INI codes in ordernum order, or the enterprise and
            // report-type codes by default.
            DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
            if (!datas.isEmpty()){
                for(DynamicObject data : datas){
                    selectList.add(data.getString("value"));
                }
            }else {
                selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
                selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
            }

            params.put("defaultruleselect", selectList);
            fp.setCaption(ResManager.loadKDString("久其组织编码规则", "ISDimMemberAndComSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }
        fp.setCustomParams(params);
        getView().showForm(fp);
    }

    public void initDataScheme() {
        // Hides currency and defaults it to the model's DC member, or the EC member when DC is
        // missing. It then fills the reportdata combo and selects its first item.
        getView().setVisible(false, new String[]{"currency"});
        QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(getModelId()));
        qfBuilder.add("number", "=", "DC");
        DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
        if (cyDy == null) {
            qfBuilder = new QFBuilder("model", "=", Long.valueOf(getModelId()));
            qfBuilder.add("number", "=", "EC");
            cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
        }
        getModel().setValue("currency", cyDy);
        ComboEdit combo = (ComboEdit) getView().getControl("reportdata");
        List<ComboItem> comboItems = getShortcutSelectItems();
        combo.setComboItems(comboItems);
        getView().updateView("reportdata");
        if (comboItems.isEmpty()) {
            return;
        }
        getModel().setValue("reportdata", comboItems.get(0).getValue());
    }

    private List<ComboItem> getShortcutSelectItems() {
        // Also caches the report-data scheme in the page cache, where
        // ReportDataSelectScheme.getReportDataSelectScheme later reads it. This must run before
        // those reads.
        List<ComboItem> list = new ArrayList<>();
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(
            new SchemeContext(getModelId()), "2");
        list.addAll(rdss.getExportComboItems());
        rdss.cacheReportDataSelectScheme(getPageCache());
        return list;
    }

    public boolean isReport = false;

    List<FYPeriodPair> fyPeriodPairs;
    Map<String, DynamicObject> auditMap = new HashMap<>(16);
    Map<String, DynamicObject> processMap = new HashMap<>(16);
    String rptType = null;
    protected DynamicObject startYear;
    protected DynamicObject endYear;
    protected DynamicObject startPeriod;
    protected DynamicObject endPeriod;
    protected DynamicObjectCollection tempDoc;
    protected DynamicObjectCollection orgDoc;
    protected String sourcestyle = "1"; //数据来源, 模板原始值
    protected String floatdisplay = "0"; //浮点显示
    protected String filetype = "3"; //文件类型
    protected static final String defalutDataType = "ERpt#ATTotal";
    protected String watermark;
    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);

    /**
     * Validates the form, copies its values into fields, checks the integration scheme for type
     * "3", then builds the export service and dispatches it, or asks for confirmation first.
     */
    public void initAndRefreshSpeadReport() {
        // Clears the handled marker of a previous export.
        getPageCache().remove("downloaded");

        orgDoc = checkCommonFilterNullValue();
        filetype = (String) getModel().getValue("filetype");

        // The loading mask is hidden before each exception, so the page does not stay blocked.
        if(getModel().getValue("scenario") == null) {
        	getView().hideLoading();
        	throw new KDBizException(ResManager.loadKDString("请选择情景。","ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));
        }
        // Builds every year|period pair in range. An empty list means no valid period lies in
        // range for the scenario.
        fyPeriodPairs = initAllFYPeriodPair();
        if (fyPeriodPairs == null || fyPeriodPairs.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有有效财年期间范围。",
                    "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        tempDoc = getModel().getEntryEntity("reportentry");
        if (orgDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。",
                    "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        if (tempDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("模板不可为空。",
                    "ReportMultiExportPlugin_32", "fi-bcm-formplugin", new Object[0]));
        }
        startYear = (DynamicObject) getModel().getValue("startyear");
        endYear = (DynamicObject) getModel().getValue("endyear");
        startPeriod = (DynamicObject) getModel().getValue("startperiod");
        endPeriod = (DynamicObject) getModel().getValue("endperiod");
        excelfiletype = (String) getModel().getValue("excelfiletype");
        reportDataType = (String) getModel().getValue("reportdata");
        if(this instanceof ReportMultiPrintPlugin) {
            watermark = (String) getModel().getValue("watermark");
        }
        // Type "3" needs a single year and period, an enabled scheme, a flow status and a start
        // period inside the scheme's effective range.
        if ("3".equals(excelfiletype)) {  // 集成导出文件
            if (!startYear.getString("number").equals(endYear.getString("number"))
                    || !startPeriod.getString("number").equals(endPeriod.getString("number"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("暂不支持跨期间导出。",
                        "ReportMultiExportPlugin_45", "fi-bcm-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty((String) getModel().getValue("schemename"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择集成方案。",
                        "ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject isscheme = BusinessDataServiceHelper.loadSingle(getModel().getValue("schemename"),
                "bcm_isscheme");
            if ("0".equals(isscheme.getString("status"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("选择的集成方案已经禁用，请检查。", 
                        "ReportMultiExportPlugin_46", "fi-bcm-formplugin", new Object[0]));
            }
            entityflowstatus = (String) getModel().getValue("entityflowstatus");
            if (StringUtils.isEmpty(entityflowstatus)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择组织流程状态。", 
                        "ReportMultiExportPlugin_40", "fi-bcm-formplugin", new Object[0]));
            }
            Date[] dates = PeriodUtils.calcStartAndEndDate(getModelId(), startYear.getString("number"),
                startPeriod.getString("number"));
            // 校验开始期间在集成方案KEY开始期间 的最大最小期间之内
            if (!TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), dates[0], dates[1], isscheme, EntityVersioningUtil.getPeriodFilter(startPeriod.getLong("id")), null)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("当前报表导出期间没有有效集成方案，请检查后再导出。", "ReportMultiExportPlugin_51",
                    "fi-bcm-formplugin", new Object[0]));
            }
            isFormatEnum = isscheme.getBoolean("formatenum");

            // Throws when none of the selected organizations is both mapped and assigned to the
            // scheme.
            checkOrgForJQ(orgDoc);
            isPackDownload = true;
            Long isSchemeId = getIsSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");

            // File type "4" exports CSV. Other type "3" exports need a Windows-style path, and the
            // INI flags apply only to schemes whose source is "JQ".
            boolean isExportCsv = getView().getControl("filetype") == null ? false : "4".equals(getModel().getValue("filetype"));
            if (!isExportCsv){
                // 校验文件保存地址必填且格式正确
                fileAddress = (String) getModel().getValue("fileaddress");
                // Matches a drive letter and colon followed by backslash segments without | > < ?
                // * " : or /, not ending in a backslash. "D:\RPA" passes, "D:\RPA\" and "RPA"
                // fail.
                String pattern = "^[A-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";
                if (StringUtils.isEmpty(fileAddress)) {
                    getView().hideLoading();
                    throw new KDBizException(ResManager.loadKDString("请输入文件保存地址。", 
                            "ReportMultiExportPlugin_35", "fi-bcm-formplugin", new Object[0]));
                }
                if (!fileAddress.matches(pattern)) {
                    getView().hideLoading();
                    throw new KDBizException(String.format(ResManager.loadKDString("文件保存地址格式不正确，可以参照例子，例如：%s。",
                                    "ReportMultiExportPlugin_36", "fi-bcm-formplugin", new Object[0]), "D:\\RPA"));
                }
                isExportINI  = "JQ".equals(scheme.get("issrc.number")) && (Boolean)getModel().getValue("createinifile");
                isMergeINI   = "JQ".equals(scheme.get("issrc.number")) && (Boolean)getModel().getValue("mergeinifile");
            }else{
                // 导出CSV
                isExportXml = true;
            }

            IsRpaSchemeUtil.buildJqExportParamMap(isSchemeId, jqOrgMappingsingleMap, reportData2OrgMap);
        }

        // These copies must be set before the init calls below, which read cyObj_view, scene_view
        // and rptType.
        cyObj_view = (DynamicObject) getModel().getValue("currency");
        scene_view = (DynamicObject) getModel().getValue("scenario");
        cslScheme_view = (DynamicObject) getModel().getValue("cslscheme");
        unweave = (boolean) getModel().getValue("box_unweave");
        rptType = String.valueOf(getModel().getValue("reportdata"));
        // Consolidation mode is on when the parent form is bcm_cslreport_list. It makes
        // initProcessMember use the CSTE process.
        isCsl = isCsl("bcm_cslreport_list", getView().getFormShowParameter().getParentFormId());
        initCurrencyDy();
        initAuditMember(auditMap);
        initSceneDy();
        initProcessMember(processMap);

        fileruleStr = getPageCache().get("filerule");
        sheetruleStr = getPageCache().get("sheetrule");
        filetxt = getPageCache().get("fileruletxt");
        sheettxt = getPageCache().get("sheetruletxt");
        if(getPageCache().get("iniruleselect") != null){
            iniRuleCode = (String) deSerializedBytes(getPageCache().get("iniruleselect"));
        }
        // Type "3" always downloads as a pack. Other types follow the pack_download box.
        isPackDownload = "3".equals(excelfiletype) || (boolean) getModel().getValue("pack_download");
        floatdisplay = (String) getModel().getValue("floatdisplay");
        sourcestyle = (String) getModel().getValue("stylesource");

        ReportMultiExportService service = getTaskComsumerService();
        service.setKeepSomeSetting(false);
        // ExportServiceConstructor receives this plugin and reads the copied values through its
        // getters.
        ExportServiceConstructor.buildService(service, this);

        DynamicObjectCollection reportDoc = getModel().getEntryEntity("reportentry");
        service.setrNumbers(reportDoc.stream().map(r -> r.getDynamicObject("report_number").getString("number")).collect(Collectors.toList()));
        boolean canDispatch = true;

        if ("3".equals(excelfiletype)) {
            // 校验当前期间 算表版本对应的方案 是否存在映射
            TempReportInfo tempReportInfo = service.getTempReportInfo(getOrgDoc(), getFyPeriodPairs());
            Map<Object, DynamicObject> templateInfo = tempReportInfo.getAllTemps();
            Set<Long> templateIds = templateInfo.keySet().stream().map(id -> (Long) id).collect(Collectors.toSet());
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), startYear.getLong("id"),
                    startPeriod.getLong("id"), templateIds);
            Set<String> templates = new HashSet<>(16);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                templates.add(number);
            }
            Pair<Map<String, List<String>>, Map<String, Set<String>>> pair = queryMapTemplateVersion(templates);
            Map<String, List<String>> templateVersionMap = pair.p1;
            Map<String, Set<String>> sheetTemplate = pair.p2;
            List<String> templateNums = new ArrayList<>(10);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                String versionNum = template.getString("versionnumber");
                // Templates that are not the valid version are dropped from the sheet sets and not
                // reported.
                if (!id2Right.containsValue(template.getLong("id"))) {
                    // 删除非当前版本模板的映射数据
                    sheetTemplate.values().forEach(set -> set.remove(number + versionNum));
                    continue;
                }
                List<String> versions = templateVersionMap.get(number);
                if (versions != null && versions.contains(versionNum)) {
                    continue;
                }
                templateNums.add(number);
            }
            String message = null;
            if (!templateNums.isEmpty()) {
                message = String.format(ResManager.loadKDString("当前期间报表模板%s对应版本未在集成方案映射，不能导出，是否继续？",
                        "ReportMultiExportPlugin_48", "fi-bcm-formplugin", new Object[0]), String.join("、", templateNums));
            }
            // A sheet mapped to more than one template and version gives a warning that replaces
            // the template message.
            for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
                if (entry.getValue().size() > 1) {
                    message = String.format(ResManager.loadKDString(
                            "当前期间%s sheet页可能映射了不同模板，是否继续？", "ReportMultiExportPlugin_49",
                            "fi-bcm-formplugin", new Object[0]), entry.getKey());
                    break;
                }
            }
            if (StringUtils.isNotEmpty(message)) {
                // The serialized service waits in the page cache until confirmCallBack dispatches
                // it on Yes.
                getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("templateversion_confirm", this));
                canDispatch = false;
                getPageCache().put("service", toByteSerialized(service));
            }
        }
        if(canDispatch) {
            dispatch(service);
        }
    }



    static {
        // Insertion order 3, 0, 4 fixes the order of the file-type combo.
        fileTypeMap.put("3", ResManager.loadKDString("Microsoft Excel 工作表 (.xlsx)","ReportMultiExportPlugin_43","fi-bcm-formplugin"));
        fileTypeMap.put("0",ResManager.loadKDString("Microsoft Excel 97-2003 工作表 (.xls)","ReportMultiExportPlugin_42","fi-bcm-formplugin"));
        fileTypeMap.put("4",ResManager.loadKDString("文件包 (*.zip)","ReportMultiExportPlugin_44","fi-bcm-formplugin"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();

        // Only a Yes on the template-version warning dispatches the waiting service.
        if ("templateversion_confirm".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()){
            dispatchService();
        }
    }

    private void dispatchService(){
        String serviceStr = getPageCache().get("service");
        // Deserializes the service cached by initAndRefreshSpeadReport, dispatches it and removes
        // it from the cache.
        if (StringUtils.isNotEmpty(serviceStr)) {
            ReportMultiExportService service = (ReportMultiExportService) ObjectSerialUtil.deSerializedBytes(serviceStr);
            dispatch(service);
            getPageCache().remove("service");
        }
    }

    public ReportMultiExportService getTaskComsumerService() {
        // Type "3" with file type "4" uses the CSV task service. Everything else uses
        // NewReportMultiExportService.
        NewReportMultiExportService service = new NewReportMultiExportService();
        if("3".equals(excelfiletype)
                && "4".equals(filetype)){
            // .xlsx 选择csv生成
            return new ReportExportCsvFileTaskService();
        }
        return service;
    }

    public String getTaskClassName() {
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTask";
    }

    public String getTaskClassNameV0() {
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTaskV0";
    }

    /**
     * 通用操作名称
     *
     * @return {@link String}
     */
    public String getTaskJobInfoName(){
        return ResManager.loadKDString("任务执行进度","ReportMultiExportPlugin_47", "fi-bcm-formplugin");
    }

    private void dispatch(ReportMultiExportService service) {
        // Packs the serialized service into a realtime job run under the current user and
        // language. Its close callback "taskcloseback" reaches taskCompleteCallback.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassName());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        // 注册监听器
        CloseCallBack closeCallBack  = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        // The progress form may run in the background and be stopped. Its clicks go to
        // ReportExportTaskClickPlugin.
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        clientJobInfo.setTimeout(14400);
        // 设置父页面 ID
        clientJobInfo.setParentPageId(this.getView().getPageId());
        // 设置进度条处理类
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.report.ReportExportTaskClickPlugin");
        JobForm.dispatch(clientJobInfo, view);
    }

    private void checkOrgForJQ(DynamicObjectCollection orgs){
        // Collects selected organizations (expanded by range and converted to base members) that
        // both appear as mapping targets of the scheme and are assigned to it.
        Long isSchemeId = getIsSchemeId();
        Set<Long> mappingOrgs = new HashSet<>(10);
        Set<Long> assignIds = new HashSet<>(10);
        Set<Long> selectOrgs = new HashSet<>(10);
        QueryServiceHelper.query("bcm_issinglemap","targmembid",new QFilter[]{new QFilter("schemeid","=",isSchemeId)}).forEach(dyn -> {
            mappingOrgs.add(dyn.getLong("targmembid"));
        });

        // Assignments are sorted by applytype descending. Rows with "0" remove their members from
        // the assigned set, and all others add them.
        DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range,applytype", new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("scheme", "=", isSchemeId)},"scheme, applytype desc");
        for (DynamicObject dyn: assignOrgs) {
            String applytype = dyn.getString("applytype");
            new MembRangeItem("bcm_entitymembertree",dyn.getLong("entity.id"),dyn.getString("entity.number"),dyn.getInt("range"),false,getModelId()).matchItems(item -> {
                // 这个是实际基础成员的id,存在本身子节点返回的成员id是合并成员，需由基础成员区匹配
                Long orgId = LongUtil.toLong(item.id);
                Set<Long> orgIds = new HashSet<Long>(16);
                orgIds.add(orgId);
                orgIds = getBaseIdSet(orgIds);
                if ("0".equals(applytype)) {
                    assignIds.removeAll(orgIds);
                } else {
                    assignIds.addAll(orgIds);
                }
            });
        }
        for (DynamicObject orgentry : orgs) {
            DynamicObject org= orgentry.getDynamicObject("org_number");
            new MembRangeItem("bcm_entitymembertree",org.getLong("id"),org.getString("number"),orgentry.getInt("membrange"),false,getModelId()).matchItems(item -> {
                selectOrgs.add(LongUtil.toLong(item.id));
            });
        }
        Set<Long> newSelectOrgs = getBaseIdSet(selectOrgs);
        Set<Long> newMappingOrgs =getBaseIdSet(mappingOrgs );
        // Keeps only selections that are both mapped and assigned.
        newSelectOrgs.removeIf(id->!newMappingOrgs.contains(id) || !assignIds.contains(id) );
        if (newSelectOrgs.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("所选组织全部未分配集成方案或者未在集成方案维度组合映射中维护，请检查。","ReportMultiExportPlugin_39", "fi-bcm-formplugin"));
        }
    }

    private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
        //转成基础成员数据
        String modelCube = MemberReader.findModelNumberById(this.getModelId());
        Set<Long> newSet =new HashSet<>(10);
        if (selectOrgs.isEmpty()){
            return newSet;
        }
        for (Long id :selectOrgs){
            //合并数据转成基础数据集合
            IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
            if (entityMemberById.getId() != -1L) {
                newSet.add(entityMemberById.getBaseTreeNode().getId());
            }
        }
        return newSet;
    }

    protected List<String> rNumbers =new ArrayList<>(16);


    public void downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo){
        // Saves the bytes as a temporary .zip file named after the file info and starts its
        // download.
        TempFileCache cache =  CacheFactory.getCommonCacheFactory().getTempFileCache();
        String zipUrl = cache.saveAsUrl(fileInfo.getFileName()+".zip", oo.toByteArray(),100);
        downloadFile(zipUrl,"bcm_report_list","47150e89000000ac");
    }

    public DynamicObjectCollection checkCommonFilterNullValue(){
        // Requires both years, both periods and a currency. It copies the organization rows into a
        // new collection and throws when there are none.
        if (getModel().getValue("startyear") == null || getModel().getValue("endyear") == null || getModel().getValue("startperiod") == null || getModel().getValue("endperiod") == null || getModel().getValue("currency") == null) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("财年期间不可为空。","ReportMultiExportPlugin_15","fi-bcm-formplugin"));
        }

        DynamicObjectCollection orgDoc_entry = getModel().getEntryEntity("orgentry");
        DynamicObjectCollection orgDoc = new DynamicObjectCollection();

        for(DynamicObject org: orgDoc_entry){
            orgDoc.add(org);
        }

        if (orgDoc.isEmpty()){
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。","ReportMultiExportPlugin_16","fi-bcm-formplugin"));
        }

        return orgDoc;
    }
    /**
     * Exposed to the export service through getDataTypeMap.
     */
    private final  HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    public void initAuditMember(Map<String, DynamicObject> map) {
        // 审计比选项
        String reportdata = (String) getModel().getValue("reportdata");
        String number;
        switch (reportdata) {
            case "0":
                number = "EntityInput";
                break;
            case "1":
                number = "ADJE";
                break;
            case "2":
                number = "ATTotal";
                break;
            default:
                number = "ATTotal";
        }
        DynamicObject dy = map.get(number);
        if (dy == null) {

            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(getModelId());
            if (existAuditTrailDimension) {
                QFilter filter1 = new QFilter("model", "=", getModelId());
                QFilter filter2 = new QFilter("number", "=", number);
                DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", new QFilter[]{filter1, filter2});
                audittrial = memDy;
            } else {
                // Models without an audit-trail dimension get an unsaved object holding only the
                // number.
                audittrial = BusinessDataServiceHelper.newDynamicObject("bcm_audittrialmembertree");
                audittrial.set("number",number);
            }
            map.put(number, audittrial);

        } else {
            audittrial = dy;
        }

        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        // The report-data scheme item's audit member, when present, replaces the one found above.
        if (dimNum2Items == null) {
            throw new KDBizException(ResManager.loadKDString("请选择报表数据。","ReportMultiExportPlugin_50","fi-bcm-formplugin"));
        }
        if(dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null) {
            audittrial = dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber());
        }
    }


    public void initProcessMember(Map<String, DynamicObject> map) {
        // Consolidation mode uses process CSTE. Otherwise getRealProcess picks the process. Each
        // member is loaded once per number and kept in the map.
        String number;
        if (isCsl){
            number= "CSTE";
        }else {
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", getModelId());
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper
                    .loadSingleFromCache("bcm_processmembertree", new QFilter[] { filter1, filter2 });
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }

    }
    private String getRealProcess() {
        // 多流程  汇总
        String processNumber = null;
        String cyNum = cyObj_view.getString("number");
        switch (rptType) {
            case "0":
                if ("EC".equals(cyNum)) {
                    processNumber = "EIRpt";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    // LC
                    processNumber = "IRpt";
                }
                break;
            case "1":
                if ("EC".equals(cyNum)) {
                    processNumber = "ERAdj";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "RAdj";
                }
                break;
            case "2":
                if ("EC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "Rpt";
                }
                break;
            default:
                break;
        }
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        if (dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()) != null) {
            return  dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()).getString("number");
        }
        return processNumber;
    }

    public boolean isCsl(String formBcmCslreportList, String parentFormId) {
        return formBcmCslreportList.equals(parentFormId);
    }

    private static final NumberFormat format;
    static {
        format = NumberFormat.getInstance();
        format.setGroupingUsed(true);
    }
    /**
     * Does nothing in this class. taskCompleteCallback calls it with each file's name and bytes
     * only when this is a ReportMultiPrintPlugin.
     */
    public void refreshSpread(String fileName, byte[] bytes) {
    }


    /**
     * 根据选择的年份过滤年份数据
     */
    private List<DynamicObject> getEffectiveYear() {
        // Selects this model's years whose numbers lie between the start and end year numbers
        // inclusive, comparing them as strings.
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject startYear = (DynamicObject) getModel().getValue("startyear");
        DynamicObject endYear = (DynamicObject) getModel().getValue("endyear");
        QFilter filter3 = new QFilter("model", "=", getModelId());
        QFilter filter1 = new QFilter("number", ">=", startYear.getString("number"));
        QFilter filter2 = new QFilter("number", "<=", endYear.getString("number"));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties, new QFilter[]{filter3, filter1, filter2});
        return Lists.newArrayList(map.values());
    }

    /**
     * 根据选择的期间过滤期间数据
     */
    public List<DynamicObject> getEffectivePeriod() {
        // Loads the periods assigned to the chosen scenario, ordered by dseq.
        String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
        DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(getModelId(), scenarioDy.getLong("id"));
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        QFilter filter3 = new QFilter("model", "=", getModelId());
        QFilter filter0 = new QFilter("id", "in", periodIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", selectProperties, new QFilter[]{filter3, filter0}, "dseq");
        return Lists.newArrayList(map.values());
    }

    public List<DynamicObject> getLargeEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        String startPNumber = startPeriod.getString("number");
        List<DynamicObject> speriods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            // Keeps periods whose number compares as a string at or after the start period number.
            if (startPNumber.compareTo(dy.getString("number")) <= 0) {
                speriods.add(dy);
            }
        }
        return speriods;
    }

    public List<DynamicObject> getLessEffectivePeriod(Collection<DynamicObject> dys) {
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        String endPNumber = endPeriod.getString("number");
        List<DynamicObject> endperiods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            // Keeps periods whose number compares as a string at or before the end period number.
            if (endPNumber.compareTo(dy.getString("number")) >= 0) {
                endperiods.add(dy);
            }
        }
        return endperiods;
    }

    private Pair<Map<String, List<String>>,Map<String, Set<String>>> queryMapTemplateVersion(Set<String> exportTemplates){
        // Returns the mapped versions per template number, and for each sheet the set of
        // template-number-plus-version strings of the exported templates. For example, template T
        // version 2 on sheet S gives {T:[2]} and {S:{T2}}.
        QFilter qf = new QFilter("scheme","=", Long.parseLong((getModel().getValue("schemename")).toString()))
                .and("mappingstatus","=","1")//已映射
                .and("effectstatus","=","1");//已生效
        DynamicObject[] sheetMapping = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,sheetname,mappingstatus,effectstatus,template,floatmapping", new QFilter[]{qf});
        // 模版版本map  key:模版 value:版本号
        Map<String,List<String>> sheetMap=new HashMap<>(sheetMapping.length);
        // 工作表模版map  key:工作表 value:模版
        Map<String,Set<String>> sheetTemplate=new HashMap<>(16);
        for (DynamicObject object:sheetMapping){
            String templateNum =object.getString("template.number");
            String sheetNum =object.getString("sheetname");
            sheetMap.computeIfAbsent(templateNum,l-> new ArrayList<>());
            List<String> verions=sheetMap.get(templateNum);
            String versionNum =object.getString("template.versionnumber");
            verions.add(versionNum);

            sheetTemplate.computeIfAbsent(sheetNum,s-> new HashSet<>());
            Set<String> templates=sheetTemplate.get(sheetNum);
            // 这里由于存在下拉选模版的情况，需要对上面的模版再次过滤 仅导出 下拉选的模版以及所在工作表的导出
            if (exportTemplates.contains(templateNum)) {
                templates.add(templateNum+versionNum);
            }
        }
        return Pair.onePair(sheetMap,sheetTemplate);
    }




    // 文件类型
    // 报表类型
    // 水印






    // 报表状态
    public List<String> getReportStatus() {
        // Collects status codes for the weaving, complete, commit and back boxes that are ticked.
        List<String> status = new ArrayList<>(10);
        if ((Boolean) this.getModel().getValue("box_weaving")) {
            status.add(ReportStatusEnum.WEAVING.status());
        }
        if ((Boolean) this.getModel().getValue("box_complete")) {
            status.add(ReportStatusEnum.COMPLETE.status());
        }
        if ((Boolean) this.getModel().getValue("box_commit")) {
            status.add(ReportStatusEnum.COMMIT.status());
        }

        if ((Boolean) this.getModel().getValue("box_back")) {
            status.add(ReportStatusEnum.BACK.status());
        }
        return status;
    }

    public List<FYPeriodPair> initAllFYPeriodPair() {
        // For years Y1 to Y3 with periods from p to q: Y1 takes periods at or after p, Y3 periods
        // at or before q, and Y2 every period. Within one year it takes periods from p to q. Keys
        // are year|period.
        List<DynamicObject> years = this.getEffectiveYear();
        List<DynamicObject> periods = this.getEffectivePeriod();

        DynamicObject startYear = (DynamicObject) this.getModel().getValue("startyear");
        String startYearNumber = startYear.getString("number");
        DynamicObject endYear = (DynamicObject) this.getModel().getValue("endyear");
        String endYearNumber = endYear.getString("number");
        boolean isOneYear = startYearNumber.equals(endYearNumber);

        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        String endPeriodNumber = endPeriod.getString("number");
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        String startPeriodNumber = startPeriod.getString("number");
        List<DynamicObject> lessPs = this.getLessEffectivePeriod(periods);
        List<DynamicObject> largePs = this.getLargeEffectivePeriod(periods);
        List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);
        for (DynamicObject year : years) {
            String yearStr = year.getString("number");
            if (startYearNumber.equals(yearStr)) {
                for (DynamicObject largeP : largePs) {
                    String periodNumber = largeP.getString("number");
                    if (isOneYear
                            && (periodNumber.compareTo(startPeriodNumber) >= 0) &&
                            (periodNumber.compareTo(endPeriodNumber) <= 0)) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"),
                                year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    } else {
                        if (!isOneYear && (periodNumber.compareTo(startPeriodNumber) >= 0)) {
                            FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"),
                                    year, largeP);
                            fyPeriodKeys.add(fyPeriodPair);
                        }
                    }
                }
            } else if (endYearNumber.equals(yearStr)) {

                for (DynamicObject lessP : lessPs) {
                    String periodNumber = lessP.getString("number");
                    if ((periodNumber.compareTo(endPeriodNumber) <= 0)) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(endYearNumber + "|" + lessP.getString("number"),
                                year, lessP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else {

                for (DynamicObject dynamicObject : periods) {
                    FYPeriodPair fyPeriodPair = new FYPeriodPair(yearStr + "|" + dynamicObject.getString("number"),
                            year, dynamicObject);
                    fyPeriodKeys.add(fyPeriodPair);
                }
            }
        }
        return fyPeriodKeys;
    }

    protected void initCurrencyDy() {

        // Indexes every currency member of the model by number.
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter("model", "=", getModelId());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        for (DynamicObject value : map.values()) {
            cyNumber2Dy.put(value.getString("number"), value);
        }
    }

    protected void initSceneDy() {

        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        // The scene is loaded from scene_view only while the field is still null. A scenario in
        // the report-data scheme item overrides it.
        if (scene == null) {
            scene = BusinessDataServiceHelper.loadSingleFromCache(scene_view.getLong("id"), "bcm_scenemembertree", selectProperties);
        }
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
            scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
        }
    }

    @Override
    public void destory() {
        // Hides any loading mask still shown when the form closes.
        getView().hideLoading();
        super.destory();
    }

    public String getPeriodKey() {
        return periodKey;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public DynamicObject getScene() {
        return scene;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public List<String> getSheetDefaultRuleNumbers() {
        return sheetDefaultRuleNumbers;
    }

    public List<String> getFileDefaultRuleNumbers() {
        return fileDefaultRuleNumbers;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public int getScale() {
        return scale;
    }

    public boolean isReport() {
        return isReport;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public boolean isUnweave() {
        return unweave;
    }

    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public DynamicObject getScene_view() {
        return scene_view;
    }

    public DynamicObject getStartYear() {
        return startYear;
    }

    public void setStartYear(DynamicObject startYear) {
        this.startYear = startYear;
    }

    public DynamicObject getEndYear() {
        return endYear;
    }

    public void setEndYear(DynamicObject endYear) {
        this.endYear = endYear;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObjectCollection getTempDoc() {
        return tempDoc;
    }

    public void setTempDoc(DynamicObjectCollection tempDoc) {
        this.tempDoc = tempDoc;
    }

    public DynamicObjectCollection getOrgDoc() {
        return orgDoc;
    }

    public void setOrgDoc(DynamicObjectCollection orgDoc) {
        this.orgDoc = orgDoc;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public boolean isExportINI() {
        return isExportINI;
    }

    public void setExportINI(boolean exportINI) {
        isExportINI = exportINI;
    }

    public boolean isMergeINI() {
        return isMergeINI;
    }

    public void setMergeINI(boolean mergeINI) {
        isMergeINI = mergeINI;
    }

    public boolean isExportXml() {
        return isExportXml;
    }

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    public Map<String, Set<String>> getReportData2OrgMap() {
        return reportData2OrgMap;
    }

    public Map<String, Map<String, String>> getJqOrgMappingsingleMap() {
        return jqOrgMappingsingleMap;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public String getFloatdisplay() {
        return floatdisplay;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getEntityFlowstatus() {
        return entityflowstatus;
    }

    public String getReportDataType() {
        return reportDataType;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    public DynamicObject getCslScheme_view() {
        return cslScheme_view;
    }

    public void setCslScheme_view(DynamicObject cslScheme_view) {
        this.cslScheme_view = cslScheme_view;
    }

    /**
     * Returns the name of the loaded export plan shown in currentplan.
     */
    public String getSchemeName() {
        return (String) this.getModel().getValue("currentplan");
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public String getWatermark() {
        return watermark;
    }

    public Map<String, List<Map<String, DynamicObject>>> getDefDimNum2ItemsMap() {
        return defDimNum2ItemsMap;
    }
}
