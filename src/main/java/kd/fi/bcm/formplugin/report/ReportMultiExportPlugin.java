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

/**
 * 报表批量导出表单插件。
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

	protected static final String SPLITSTR = "|";
	protected static final String SHEETRULE = "sheetrule";// sheet规则
	protected static final String FILERULE = "filerule";// 文件规则
	protected static final String INIRULE = "inirule";// INI文件名规则
	protected static final String SHEETRULESELECT = "sheetruleselect";// sheet规则选择框
	protected static final String FILERULESELECT = "fileruleselect";// 文件规则选择框
	protected static final String INIRULESELECT = "iniruleselect";// INI文件名规则选择框
	protected static final String EXPORTSETTING = "EXPORTSETTING";// 系统参数-导出配置
	protected static final String ISSCHEMEID = "isschemeid";// 是否按合并方案导出
	protected static final String CURRENCY = "currency";
	protected static final String START_YEAR = "startyear";
	protected static final String END_YEAR = "endyear";
    public static final String DEFINEDPROP_NUMBER = "definedprop_number";


    // 期间和期间first/last都对应 该key
	protected String periodKey = "startperiod";
	protected String iniRuleCode = "";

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

	protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");

	protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");

	protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();

	// ini的文件下载地址，前台下载按钮使用
	protected String fileAddress;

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

	Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);

	Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);

	protected static final Map<String, String> fileTypeMap = new LinkedHashMap<>(3);
	private static final String DOWNLOADED = "downloaded";


	/**
	 * 表单事件注册
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These keys must match the control keys on the form, or the clicks are not delivered.
		this.addClickListeners(SHEET_CLICK, FILE_CLICK, INICLICK, "bar_confirm", "filterdim", "filtercommdim", SCHEME_NAME_COMBOITEM);

		this.addItemClickListeners("toolbarap");
	}

	/**
	 * fileSuffix 文件的后缀类型
	 * XLS("xls",0),
	 * XLSX("xlsx",1);
	 */
	public enum FileSuffixEnum {

		XLS("xls", 0), XLSX("xlsx", 1);

		String suffix;

		int index;

		FileSuffixEnum(String suffix, int index) {
			this.suffix = suffix;
			this.index = index;
		}

		// 根据index获取后缀信息，未匹配时返回xls
		public static String getSuffix(int index) {
			// An unknown index falls back to the xls suffix.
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

		getView().addService(ISpreadAction.class, new SpreadDataModel(this));
		// 填充公共资源
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		// Every dimension key in dimKeys uses leaf-only single-member selection.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	/**
	 * 初始化表单
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(Boolean.FALSE, new String[]{SCHEME_NAME_COMBOITEM, ENTITY_FLOWSTATUS,
			MERGEINIFILE, CREATEINIFILE, INI_ENTITYCODERULE, INICLICK});
		this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
		this.getPageCache().put(CONNECT_STR, MultiExportFileRulePlugin.Joiner.getJoiner('1'));
		// 初始化模型数据
		this.getModel().setValue(MODEL, this.getModelId());
		// 获取默认导出方案
		QFilter filter = new QFilter(MODEL, "=", getModelId());
		// Only the current user's default plan for this model and export type is loaded.
		filter.and(new QFilter("user", "=", LongUtil.toLong(RequestContext.get().getUserId())));
		filter.and(new QFilter("isdefaultplan", "=", Boolean.TRUE));
		// Export type "1" is used for work paper exports and "0" for everything else.
		filter.and(new QFilter("exporttype", "=", isFromWorkPaper() ? "1" : "0"));
		DynamicObject defaultPlan = BusinessDataServiceHelper.loadSingle("bcm_batchexportplan", "id,plan", new QFilter[]{filter});

		Object[] tempIds = ((JSONArray) getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
		getPageCache().put("templateIdList", SerializationUtils.toJsonString(Arrays.asList(tempIds)));
		// A first selected template id that is present and not "0" drops the default plan, so the
		// form opens on the chosen templates instead of the saved plan.
		if (tempIds != null && tempIds.length > 0 && tempIds[0] != null && !"0".equals(String.valueOf(tempIds[0]))) {
			defaultPlan = null;
		}
		// 初始化数据方案
		initDataScheme();
		if (defaultPlan != null) {
			getPageCache().put("planId", String.valueOf(defaultPlan.getPkValue()));
			// The plan field holds the detail record that initData loads by id.
			String planDetailId = String.valueOf(defaultPlan.getDynamicObject("plan").getPkValue());
			// 如果有默认导出方案，则加载; 无，则维度、报表设定为空
			initData(planDetailId);
			this.getView().updateView();
		} else {
			initFilterControl();
			// Without a plan, dataunit defaults to '1' and scale stays disabled until scale
			// handling is switched on.
			this.getModel().setValue("dataunit", Character.valueOf('1'));
			this.getView().setEnable(Boolean.FALSE, new String[]{"scale"});
			initEntry();
			bindUserSelectData();
		}

		// The defined number and name columns are shown only on bcm_reportlistmultiexport. The
		// form id is compared ignoring case.
		if(!getView().getFormShowParameter().getFormId().equalsIgnoreCase("bcm_reportlistmultiexport"))
		{
		    getView().setVisible(false, new String[]{"definednumber", "definedname"});
        }
		
		if(isFromWorkPaper() || isRPT()){
		    //底稿、报表过滤掉导出类型3
		    ComboEdit comboEdit = (ComboEdit) getControl("excelfiletype");
		    List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
		    List<ComboItem> items = new ArrayList<ComboItem>(comboItems.size());
		    // Rebuilds the combo without option "3" and keeps the rest in their original order.
		    for (ValueMapItem item:comboItems){
		        if (!"3".equals(item.getValue()))
		            items.add(new ComboItem(item.getName(),item.getValue()));
		    }
		    comboEdit.setComboItems(items);
		    getView().updateView("excelfiletype");
		    
		    //过滤报表名称等过滤条件
		    if(isFromWorkPaper())
		    {
		        getView().setVisible(Boolean.FALSE, new String[]{
		                "flexpanelap4", "flexpanelap6",
		                "stylesource", "flexpanelap711","filterdim", "filtercommdim"
		        });
		    }
		   
		}
	}
	
    public boolean isFromWorkPaper() {
        // True only when the isFromWorkPaper parameter equals "1".
        return getFormCustomParam("isFromWorkPaper") != null
                && "1".equals(getFormCustomParam("isFromWorkPaper")) ? true : false;
    }

    /**
     * 获取合并方案ID
     *
     * @return 合并方案ID
     */
    public Long getSchemeId() {
        // The cslscheme parameter must be a Long or absent, because of the cast.
        return (Long) this.getView().getFormShowParameter().getCustomParam("cslscheme");
    }

    /**
     * 获取视图中是否按合并方案信息
     *
     * @return 是否按合并方案
     */
    public Long getIsSchemeId() {
        // Returns 0 when nothing is cached. Otherwise the cached text must parse as a long.
        return this.getView().getPageCache().get(ISSCHEMEID) == null ? 0 : Long.parseLong(this.getView().getPageCache().get(ISSCHEMEID));
    }

    private void initData(String planDetailId) {
        // Runs first so values from the form parameters are in the model. The plan values set
        // below then override them, for example the scenario.
        this.initDataModel();

        this.getPageCache().put("planDetailId", planDetailId);
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        // Read before the plan values are applied further down. The combo reload at the end
        // depends on comparing against this earlier value.
        String oriExcelfiletype = String.valueOf(model.getValue("excelfiletype"));
        // 当前方案
        model.setValue("currentplan", dynamicObject.get("name"));
        // 根据方案带出维度
        if (dynamicObject.get("scenario") != null && (model.getValue("scenario") == null || !model.getValue("scenario").equals(dynamicObject.get("scenario")))) {
            model.setValue("scenario", dynamicObject.get("scenario"));
        }
        DynamicObject startObj = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject scenarioObj = (DynamicObject) dynamicObject.get("scenario");
        // The start period is checked against the plan's scenario. When it does not belong to that
        // scenario, both start and end periods are cleared.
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


        // Stored reportdata values "0", "1" and "2" all map to "ERpt#ATTotal". Any other value is
        // copied as stored.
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
        // The boolean isdealscale maps to the radio group value "1" (true) or "2" (false).
        // isDealScale reads only "1" as true.
        model.setValue("isdealscalegroup", dynamicObject.getBoolean("isdealscale") ? "1" : "2");
        model.setValue("pack_download", dynamicObject.get("pack_download"));
        model.setValue("stylesource", dynamicObject.get("stylesource"));
        model.setValue("floatdisplay", dynamicObject.get("floatdisplay"));
        // The watermark property may be absent from the form model, so it is set only when it
        // exists.
        if (model.getProperty("watermark") != null) {
            model.setValue("watermark", dynamicObject.get("watermark"));
        }
        
        // Scale is editable only when the plan handles scale. This matches the disabled scale
        // field when no plan is loaded.
        this.getView().setEnable(dynamicObject.getBoolean("isdealscale"), new String[]{"scale"});
        this.bindUserSelectData();

        DynamicObjectCollection reportEntry = dynamicObject.getDynamicObjectCollection(REPORT_ENTRY);
        DynamicObjectCollection orgEntry = dynamicObject.getDynamicObjectCollection(ORG_ENTRY);

        checkData(reportEntry);
        checkData(orgEntry);
        this.bindEntry(dynamicObject, reportEntry, REPORT_ENTRY, "report_number");

        this.bindEntry(dynamicObject, orgEntry, ORG_ENTRY, ORG_NUMBER);

        // The file type controls and combo are rebuilt only when the plan's excelfiletype differs
        // from the value the form held before the plan was loaded.
        if (!oriExcelfiletype.equalsIgnoreCase(dynamicObject.getString("excelfiletype"))) {
            setControlVisible();
            loadFileTypeCombo(dynamicObject.getString("excelfiletype"));
        }
    }

    /**
     * 移除编码为空的分录行
     */
    private static void checkData(DynamicObjectCollection reportEntry) {
        if(reportEntry == null || reportEntry.isEmpty())
        {
            return;
        }
        if(reportEntry.getDynamicObjectType().getProperties().containsKey("report_number"))
        {
            // Rows are removed through the iterator, so removing while looping does not throw
            // ConcurrentModificationException.
            Iterator<DynamicObject> it = reportEntry.iterator();
            while (it.hasNext())
            {
                DynamicObject dy = it.next();
                if(dy.get("report_number") == null)
                {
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
                // An org row is kept when either org_number or definedprop_number is set.
                if(dy.get("org_number") == null && dy.get("definedprop_number") == null )
                {
                    it.remove();
                }
            }
        }
    }

    private void initDataModel() {
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put("startyear", DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("startperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("endyear", DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("endperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("scenario", "scenario");
        f7Key2Dim.put("currency", DimTypesEnum.CURRENCY.getNumber());
        // Maps each F7 field key to its dimension number. The scenario uses the literal
        // "scenario".
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
        String selectProperties = "id,number,name,dimension.membermodel";
        Object cslSchemeId = this.getView().getFormShowParameter().getCustomParam("cslscheme");
        Object sceneId = this.getView().getFormShowParameter().getCustomParam("scenario");
        Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
        Object periodId = this.getView().getFormShowParameter().getCustomParam("period");
        // Each form parameter is applied only when it is a Long; other types are ignored. A year
        // or period fills both the start and end fields.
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
        return "1".equals(key) ? true : false;
    }

    private void bindEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryNews = dynamicObject.getDynamicObjectCollection(entryName);
        // Existing rows are always removed first. An empty plan entry therefore leaves the entry
        // empty and skips the refresh below.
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
                    // Parses filterdim as an array of {name, members:[{name}]}. For example,
                    // [{"name":"A","members":[{"name":"x"},{"name":"y"}]}] shows as "A:x,y;".
                    JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(((DynamicObject) entryNews.get(j)).getString("filterdim")));
                    StringBuilder sb = new StringBuilder();
                    if (dims != null) {
                        for (Object dim : dims) {
                            JSONObject dimObj = (JSONObject) dim;
                            sb.append(dimObj.getString("name"));
                            sb.append(":");
                            JSONArray membs = dimObj.getJSONArray("members");
                            for (Object memb : membs) {
                                JSONObject membObj = (JSONObject) memb;
                                sb.append(membObj.getString("name"));
                                sb.append(",");
                            }
                            // Turns the trailing comma into ';' to end each dimension. With an
                            // empty members array the ':' is replaced instead, so "A:" becomes
                            // "A;".
                            sb.setCharAt(sb.length() - 1, ';');
                        }
                    }
                    this.getModel().setValue("filterdim", sb.toString(), j);
                    // Collected in row order. This overwrites the templateIdList stored when the
                    // form was created with the template ids from the plan.
                    templateIdList.add(entryNews.get(j).getLong("report_number_id"));
                }
            }
            if (REPORT_ENTRY.equals(entryName)) {
                getPageCache().put("templateIdList", SerializationUtils.toJsonString(templateIdList));
            }
            model.endInit();
            initShowFiledControl();
            this.getView().updateView(entryName);
        }
    }

}
