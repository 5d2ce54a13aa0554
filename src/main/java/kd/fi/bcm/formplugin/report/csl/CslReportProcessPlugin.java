package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.report.workBench.CheckBeforeItemClickService;
import kd.fi.bcm.formplugin.report.workBench.WorkBenchContext;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

    private static final String TXT = "txt";
    private static final String NUMBER = "number";
    private static final String NUMBER_UNLEAF = "number_unleaf";
    private static final String READYTOSELECT = "readytoselect";
    private static final String BTN_SCHEMECOLLECT = "btn_schemecollect";
    private static final String BTN_COLLECT = "btn_collect";
    // 隐藏浮动区参数
    private static final String ISHIDEFLOATTEXT = "isHideText";
    private static final String ISHIDEFLOATNULLORZERO = "isHideNullOrZero";

    // 系统币值常量
    private static final List<String> SYSCURRENCY = Arrays.asList(new String[] { "PC", "EC", "DC" });
    // 可调整的过程成员
    private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList(new String[] { "EIRpt",
            "ERpt", "IRpt", "Rpt" });
    // 不可调整的变动类型
    private static final List<String> CANNOT_ADJUST_CHANGETYPE = Collections.singletonList("BFLY");

    private static final String DIMMEM_NUM2NAME = "dimMemNum2Name";
    private static final String EXTROWPKID = "extrowpkid";
    private static final String EXT_MODEL_NUMBER = "extModelNumber";
    private static final String EXT_GROUPR = "extGroupr";
    private static final String SELECT_COLS = "selects";
    private static final String FLOATPAGESIZE = "floatpagesize";
    private static final String FLOAT_DIM_NUMS = "floatDimNums";
    private static final String EXTCOLS = "extcols";
    private static final String PARENT_ORG_NUM = "parentOrgNum";

    private static final String TABKEY_LASTSELECTED = "tabkey_lastselected";
    private static final String FIRE_TAB_SELECT_LISTENER = "isNotFireTabSelectListener";
    private static final String PAGECACHE_LOCKED = "pageCache_locked";
    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

    // btn_tab_report页签下按钮
    private static final String[] all = {
            "btn_mergesum","btn_mergeext","btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back","btn_batchoprt",
            "btn_check","btn_datacollect", "btn_selectdynaitem", "btn_postil", "btn_dataunit","query_export",
            "btn_more_normal", "btn_calculate","btn_modify","btn_offset", "btn_refresh","btn_more"};
    // rpt btn_tab_report页签下按钮
    private static final String[] rpt = {
            "btn_mergesum", "btn_save",
            "btn_complete", "btn_weaving", "btn_commit", "btn_back",
            "btn_check", "btn_datacollect", "btn_selectdynaitem", "btn_postil",
            "btn_dataunit", "btn_more_normal", "btn_refresh","btn_viewversioindata" };
    // cs btn_tab_report页签下按钮
    private static final String[] cs = {"btn_mergesum", "btn_mergeext", "btn_save", "btn_offset",
            "btn_refresh", "btn_more", "btn_complete",
            "btn_weaving", "btn_commit", "btn_back", "btn_check",
            "btn_selectdynaitem", "btn_postil", "btn_dataunit","btn_viewversioindata"};

    @Override
    public String getPermEntityId() {
        // The cste and query process types check permissions against a suffixed entity id. Any
        // other or missing type uses the plain entity id.
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        String entityId = this.getView().getEntityId();
        if (type != null) {
            if ("cste".equals(type.toString())) {
                entityId += "_" + "cste";
            } else if ("query".equals(type.toString())) {
                entityId += "_" + "query";
            }
        }
        return entityId;
    }

    /**
     * processtype 为 rpt 且当前实体不是叶子节点时返回 true
     *
     */
    @Override
    protected boolean isCsl() {
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            return "rpt".equals(type.toString()) && !isLeafNodeOfEntity();
        }
        return false;
    }
    @Override
    protected void refreshReport() {
        // The dataset cache is kept only for a refresh triggered by a save within the same thread,
        // and only when no calExtVFormula is pending. Every other refresh rebuilds it.
        if (!ThreadCache.exists("save2refresh") || this.getPageCache().get("calExtVFormula") != null) {
            closeDataSetCache();
        }
        // The button state, float cleanup and sequence columns are redone after the base refresh,
        // because that refresh redraws the sheet.
        super.refreshReport();
        this.initBtnState();
        this.setSaveBtnEnabe();
        AutoFloatLogicImpl.clearNoDataRC(this.getSpreadModel(), this);
	    AutoFloatUtil.reGenerateSeqCol(this.getSpreadModel(),new SpreadEasyInvoker(this.getClientViewProxy(), "report"));//重新生成被删除的序时簿列
        updateFrontFormulaToData();
        //根据参数裁剪表格多余的行列
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isCutTable")) {
            // Keeps 10 spare rows and 5 spare columns beyond the used area. With a max row count
            // of 40, rows are deleted starting at 50.
            int maxRowCount = getEffectiveSheet().getMaxRowCount() + 10;
            int maxColumnCount = getEffectiveSheet().getMaxColumnCount() + 5;
            SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
            easyInvoker.batchDelCol(maxColumnCount, 52);
            easyInvoker.batchDelRow(maxRowCount, 2000);
        }
        this.getPageCache().remove("syncSpreadJsData2SpreadModel");
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        closeDataSetCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	try {
    		// The open-report lock is taken before the base initialisation. Any failure in this
    		// method is rethrown as a KDBizException carrying the first cause message.
    		BcmDLockUtil.lockOpenReport(getView().getPageId());
    		super.afterCreateNewData(e);
            // Warms the float page size cache so that later calls in initBtnState read it from the
            // page cache.
            this.getOrCacheFloatPageSizeByPageCache();
    		//HW应用或从未刷新报表页面打开时隐藏报表页签
    	    String parentFormId = this.getView().getFormShowParameter().getParentFormId();
    	    if( ConfigServiceHelper.isHwApp()  || "bcm_unrefreshreport".equalsIgnoreCase(parentFormId)){
    	    	this.setReportViewVisible(false,"reporttab");
    	    }
    	    Map<String,Object> btnMetadataMap = Maps.newHashMap();
    		Map<String,Object> timeout = Maps.newHashMap();
    		Map<String,Object> busyTip = Maps.newHashMap();
    		// Shows a busy tip on btn_save when its itemClick runs longer than the given time, and
    		// lets the control show loading.
    		timeout.put("time", 1);
    		List<String> methods = Lists.newArrayList();
    		methods.add("itemClick");
    		timeout.put("methods", methods);
    		busyTip.put("timeout", timeout);
    		btnMetadataMap.put("busyTip", busyTip);
    		btnMetadataMap.put("controlLoading", true);
    		this.getView().updateControlMetadata("btn_save", btnMetadataMap);
    		//维度显隐根据每个报表设置来管理
    		setDimVisible(isVisible("isShowDim", true));
    		if(isRPT()) {
    			hideBtn("btn_extdata2olap","ext_showmore");
    		}
    		hideBtn("btn_offset");
    	}catch(Exception ex) {
    		throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
    	
    	}

    }

    private boolean isATTotal() {
        // Compares the filter member as it is, without resolving associations.
        String audi = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        return "ATTotal".equals(audi);
    }

    private boolean isATTotal4Save() {
        String audi = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        // 获取所有关联成员
        Table<String, String, String> table = AssoStorageMemUtil.getAllAssoMembers(this.getModelNumber());
        // An audit trial member that is associated with another member is compared by its
        // associated value. A member stored under a link still counts as ATTotal when saving.
        if(table.get(DimTypesEnum.AUDITTRIAL.getNumber(), audi) != null){
            audi = table.get(DimTypesEnum.AUDITTRIAL.getNumber(), audi);
        }
        return "ATTotal".equals(audi);
    }

    /**
     * 合并节点默认取 EIRpt 过程成员，否则执行默认值
     */
    @Override
    protected DynamicObject getProcessDefaultMember() {
        // Consolidation nodes default to the EIRpt process member of the current model.
        if(isCsl()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", this.getModelId());
            qf.add("number", "=", "EIRpt");
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", qf.toArray());
            return dyna;
        }else {
           return super.getProcessDefaultMember();
        }
    }

    /**
     * CSTE 时默认取 EntityInput 审计线索成员，否则执行默认值
     */
    @Override
    protected DynamicObject getAuditTrialDefaultMember() {
        // In CSTE mode the audit trial defaults to EntityInput, loading only the id, number, name
        // and dimension fields.
        if(isCSTE()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", this.getModelId());
            qf.add("number", "=", "EntityInput");
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree","id,number,name,dimension", qf.toArray());
            return dyna;
        }else {
            return super.getAuditTrialDefaultMember();
        }
    }

    /**
     * 控制按钮权限
     *
     */
    private void configControl() {
        this.setRPTEnable(true, "btn_save");
        this.setRPTEnable(false, "btn_modify");
        this.hideBtn("btn_offset");
        // The data collection button is visible only in CSTE mode.
        this.setReportViewVisible(isCSTE(), BTN_COLLECT); //数据采集按钮
    }

    @Override
    protected void afterLoadReport() {
        // Without an entity no report tab is open, so the float hiding and sheet locking are
        // skipped.
        if (noEntity()) {// 无实体，没有打开页签的，直接跳过
            return;
        }
        super.afterLoadReport();
        this.anchor();
        // All float areas are hidden first. Text floats and null-or-zero floats are then hidden
        // again according to the model's template float settings.
        FloatLogicImpl.hideArea(this.getSpreadModel(), "bar_allfloat", this.getClientViewProxy(), true);
        if (TemplateFloatUtil.isTrue(ISHIDEFLOATTEXT, false, getApplicationType(), String.valueOf(getModelId()))) {
            FloatLogicImpl.hideArea(this.getSpreadModel(), "bar_txtfloat", this.getClientViewProxy(), false);
        }
        if (TemplateFloatUtil.isTrue(ISHIDEFLOATNULLORZERO, false, getApplicationType(),  String.valueOf(getModelId()))) {
            FloatLogicImpl.hideArea(this.getSpreadModel(), "bar_nullzerofloat", this.getClientViewProxy(), false);
        }
        this.lockSheetWithUnit();
    }

    @Override
    protected void initBtnState() {
        if (noEntity()) {// 无实体，没有打开页签的，直接跳过
            setReportViewVisible(false, "toolbarap");
            return;
        }else {
            setReportViewVisible(true, "toolbarap");
        }

        if (this.isCsl() || this.isCSTE()) {// 非leaf节点,显示的按钮
            // Everything in the all set is hidden first, and then only the set for this node type
            // is shown. Buttons not in either list keep their state.
            this.setReportViewVisible(false, all);
            this.setReportViewVisible(true, cs);
            if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isConInput") ||
                    ConfigServiceHelper.getBoolParam(this.getModelId(), "isConInputWithOutDim")) {
                this.setReportViewVisible(true, "btn_datacollect");
            }
            this.configControl();
        } else {
            this.setReportViewVisible(false, all);
            this.setReportViewVisible(true, rpt);
        }
        this.setReportViewVisible(false, "ebimport", "ebexport", "btn_datatrace");
        // The read-only, blacklist, HW, template, source and new-tab rules run after the base
        // state. Their hides override whatever the base class showed.
        super.initBtnState();
        boolean isOnlyRead=this.isOrgRead();
        if (isOnlyRead) {
            this.setRPTEnable(false, "btn_save","btn_batchoprt", "btn_allcomplete", "btn_allweaving", "btn_allcommit",
                    "btn_allback", "btn_allclean", "btn_ybcarried", "allclean", "floatmember", "btn_ybcarried", "btn_schemecollect","bar_formulaview","bar_formulalogview","bar_cvtformulaview","btn_copyhis");
        }
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			setReportViewVisible(false, "btn_convert");
		}
		if (BlackListUtils.hasFeatureInCm("CMMI")) {
			setReportViewVisible(false, "btn_schemecollect");
		}
		if (BlackListUtils.hasFeatureInCm("CMlist")) {
			setReportViewVisible(false, "btn_openexcel");
		}


        if (ConfigServiceHelper.isHwApp()) {
            setReportViewVisible(false, "btn_datacollect", "linkquery", "btn_ybcarried", "btn_copyhis","btn_convert");
            setReportViewVisible(false, "btn_batchoprt");
        }else {
            this.setReportViewVisible(false, "btn_link_integration");
        }
        // 未启用新版我的模板，或当前组织已有自己的模板数据时，隐藏公式日志查看按钮
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(),orgId);
        // The formula log button stays only when the new my-template is enabled and the org has no
        // template data of its own.
        if(!ConfigServiceHelper.getBoolParam(this.getModelId(), "isSupportNewMytemplate") || (orgTemplate !=null && !StringUtils.isEmpty(orgTemplate.getString("data")))) {
            this.setReportViewVisible(false, "bar_formulalogview");
        }
        //RPT应用中隐藏智能分析助手按钮
        String bizAppId = getBizAppId();
        if(StringUtil.equals(bizAppId, ApplicationTypeEnum.RPT.getAppnum())) {
            setReportViewVisible(false, "btn_analysishelper");
        }
        //单据源隐藏编辑类按钮
        if(this.isSource()) {
            hideBtn("btn_save", "btn_mergesum", "btn_datacollect", "btn_convert",
                    "btn_complete", "btn_checkupchk" ,"linkquery","btn_analysishelper" ,"btn_newtap");
            hideBtn("btn_viewversioindata","btn_copyhis", "btn_ybcarried", "btn_allclean","btn_collect","btn_offset","btn_extdata2olap","btn_openexcel","btn_mergeext","btn_batchnote");
            hideBtn("btn_showsource","print","import","history","showdescription","bar_formulaview","bar_formulalogview",BTN_SCHEMECOLLECT,"bar_cvtformulaview","floatmember","reportinfomemory","allclean");
        }
        if(isNewTab()) {
            hideBtn("btn_close","btn_newtap");
            hideBtn("linkquery");
        }
        // Reports with floats and a page size of 0 or more hide the editing and calculation
        // buttons. A negative setting leaves them visible.
        if (this.getSpreadModel().hasFloat() && getOrCacheFloatPageSizeByPageCache()>=0){
            hideBtn("btn_mergesum", "btn_showdim","btn_analysishelper","btn_hidedim","btn_more_normal","btn_more","btn_more_float","btn_dataunit","btn_save",
                    "btn_weaving","btn_complete","btn_commit","btn_calculate","btn_datacollect","allclean","btn_allclean","btn_checkupchk","btn_ybcarried",
                    "btn_convert","btn_copyhis","btn_extdata2olap");
        }
    }
    public int getOrCacheFloatPageSizeByPageCache(){
        // The size is cached per page as a string. The first call reads the model setting and
        // stores it, and later calls parse the cached text.
        String str = this.getPageCache().get(FLOATPAGESIZE);
        int size;
        if (org.apache.commons.lang3.StringUtils.isEmpty(str)) {
            size = AutoFloatLogicImpl.getPageSizeSetting(this.getModelId());
            this.getPageCache().put(FLOATPAGESIZE, String.valueOf(size));
        } else {
            size = Integer.parseInt(str);
        }
        return size;
    }

    /**
     * 对包含反写成员的单元格去除单位换算，并回写前端
     *
     * @return 有单元格被回写时返回 true
     */

    @Override
    protected boolean checkbyRedirectMembers(NotifyEvent e) {
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        /**
         * 用来记录剪贴范围，并存起来
         */
        Recorder<Integer> x_start = new Recorder<>(1000000);
        Recorder<Integer> x_end = new Recorder<>(0);
        Recorder<Integer> y_start = new Recorder<>(1000000);
        Recorder<Integer> y_end = new Recorder<>(0);
        // Builds the bounding rectangle of the posted cells. The starts begin high and the ends
        // begin at 0, so the first cell replaces them. Cells at (r2,c3) and (r5,c1) give rows 2..5
        // and columns 1..3.
        data.getValues().stream().forEach(c -> {
            x_start.setRecord(Math.min(((int) c.get("c")), x_start.getRecord()));
            y_start.setRecord(Math.min(((int) c.get("r")), y_start.getRecord()));
            x_end.setRecord(Math.max(((int) c.get("c")), x_end.getRecord()));
            y_end.setRecord(Math.max(((int) c.get("r")), y_end.getRecord()));
        });
        // 只处理非扩展区
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow(y_start.getRecord(), x_start.getRecord());
        if (ps != null && ps.getExtendInfo() == null) {
            // RangeModel takes the column bounds first and the row bounds second.
            reportStyleHandle.setRangeModel(new RangeModel(x_start.getRecord(), x_end.getRecord(), y_start.getRecord(), y_end.getRecord()));
            // 获取需要去除千百万样式的单元格
            List<Map<String, Object>> cells = reportStyleHandle.statusControlRedirect(false, true);
            if (!cells.isEmpty()) {
                int unitSize = this.getReportUnitInfo();
                // The unit is ten to the report's unit exponent. With unitSize 3 the unit is 1000
                // and a stored value of 12345 is sent back as 12.345. Dividing by a power of ten
                // always has an exact decimal result, so divide without a rounding mode does not
                // throw here.
                BigDecimal unit = BigDecimal.TEN.pow(unitSize);
                List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
                for (Map<String, Object> cell : cells) {
                    Integer r = (Integer) cell.get("r");
                    Integer c = (Integer) cell.get("c");
                    Cell sCell = getEffectiveSheet().getCell(r, c);
                    // 仅含excel公式的单元格跳过
                    if (sCell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(sCell.getFormula())) {
                        continue;
                    }
                    // 元素包含反写成员就去除千百万
                    if (sCell.hasReactMember() || getSpreadModel().getFilter().isHasReactFixMember()) {
                        Object value = sCell.getValue();
                        LinkedHashMap<String, Object> cellMap = new LinkedHashMap<>(4);
                        cellMap.put("r", r);
                        cellMap.put("c", c);
                        // Values are rescaled only when a unit applies, the value is non-null, the
                        // data type is default or currency and the text parses as a number.
                        // Anything else is written back unchanged, which still clears its unit
                        // display.
                        if (unitSize != 0 && value != null && (getCellDataType(sCell) == DataTypeEnum.DEFAULT || getCellDataType(sCell) == DataTypeEnum.CURRENCY) && StringUtil.checkNumber(value.toString())) {
                            if (value instanceof String) {
                                cellMap.put("v", new BigDecimal(value.toString()).divide(unit));
                            } else {
                                cellMap.put("v", ((BigDecimal) value).divide(unit));
                            }
                        } else {
                            cellMap.put("v", value);
                        }
                        clearvalues.add(cellMap);
                    }
                }
                // Returns true only if at least one value was pushed to the client. An empty
                // result leaves the front end untouched.
                if (!clearvalues.isEmpty()) {
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", clearvalues);
                    return true;
                }

            }
        }
        return false;
    }

    @Override
    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

    @Override
    protected void actionRefresh() {
        super.actionRefresh();
        this.anchor();
    }

	@Override
	protected void itemClickFresh() {
		// Marks the top flag in the thread cache for the refresh that follows, but only when the
		// page has recorded isTop.
		if (this.getPageCache().get("isTop") != null) {
			ThreadCache.put("isTop", "0");
		}
		// Clears the remembered confirmations so the next close or convert asks the user again.
		this.getPageCache().remove("isClosePageConfirm");
		this.getPageCache().remove("before_convert_change_confirm");
		// Styling and mutex control run after the refresh because the refresh redraws the sheet.
		this.refresh();
		this.setICMemeberBackgroundColor();
		this.controlSpreadStyle(null);
		this.mutexControl();
	}
    /**
     * Returns false here. The value is passed to the item click check.
     */
    protected boolean isWorkBench() {
    	return false;
    }
	public void doCheckBeforeItemClick(String key) {
		// The check runs only on the bcm_report_workbenchback form. Clicks elsewhere do nothing
		// here.
		if("bcm_report_workbenchback".equals(getEntityNumber())) {
			final Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
			ReportTabInfo tabInfo = getCurrentReportTabInfo();
			tabInfo.setSaveDim(getTemplateModel().isSaveByDim());
			tabInfo.setOnlyRead(isOnlyReadTemplate());
			// The context uses the ids of the current report's scenario, year, period, entity and
			// currency, along with the process member taken from the filter.
			WorkBenchContext context = new WorkBenchContext(getModelId(), LongUtil.toLong(idMap.get(DimTypesEnum.SCENARIO))
					, LongUtil.toLong(idMap.get(DimTypesEnum.YEAR)), LongUtil.toLong(idMap.get(DimTypesEnum.PERIOD)),
					LongUtil.toLong(idMap.get(DimTypesEnum.ENTITY)), LongUtil.toLong(idMap.get(DimTypesEnum.CURRENCY))
					, SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber()),tabInfo);
			new CheckBeforeItemClickService(WorkBenchButtonEnum.getEnumByNumber(key), context, this.getApplicationType()).doInternalCheck(isWorkBench());

		}

	}
}
