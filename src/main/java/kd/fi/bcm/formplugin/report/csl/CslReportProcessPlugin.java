/*
 * Drives the consolidated-report editing page: it takes a multi-tab report form and adapts it to
 * the "processtype" custom parameter ("rpt", "cste" or "query") and to whether the current entity
 * is a leaf. It decides which toolbar buttons are shown or enabled, routes toolbar clicks to
 * refresh, offset, integration collection, formula views, extended-data merge and
 * merge-by-template work, and saves data, including a JSON-based save for ATTotal data and
 * follow-up audit-trail scripts for CSTE input. It guards each open report with a mutex whose key
 * is an MD5 of entity, template, scenario, year, period, real currency and query flag, and stores
 * that key in the main view's page cache. It also builds the cell and dimension data for quick
 * table adjustment, the analysis helper and several modal dialogs. State moves between requests
 * through page-cache flags such as notSave, readytoselect, tabkey_selected and pageCache_locked,
 * and through ThreadCache flags such as save2refresh, Offset and isTop.
 */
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
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import com.google.common.collect.Sets;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.util.DynamicUtils;
import java.util.Collection;
import java.util.HashSet;
import kd.bos.form.OpenStyle;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.TabSelectEvent;
import kd.fi.bcm.business.convert.util.ConvertStatusHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;
import java.util.Base64;
import java.util.Date;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.spread.model.IDimension;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.ORM;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import org.apache.commons.collections.CollectionUtils;
import com.google.common.collect.HashBasedTable;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import java.sql.Timestamp;
import java.text.ParseException;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.formplugin.report.merge.thread.MergeSumThread;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AnalysisMemberUtil;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

    /**
     * TXT, NUMBER and NUMBER_UNLEAF name the three buckets that getAllData fills and doCleanData
     * reads. Both methods use the same string literals directly, so renaming these constants alone
     * changes nothing.
     */
    private static final String TXT = "txt";
    private static final String NUMBER = "number";
    private static final String NUMBER_UNLEAF = "number_unleaf";
    /**
     * Names the page-cache slot that holds a tab key while the "save changes?" confirmation is
     * open. reportTabSelected writes it and afterSwitchChangeValue consumes it, both with the
     * literal string.
     */
    private static final String READYTOSELECT = "readytoselect";
    /**
     * Both button keys lead to actionSchemeCollect in itemClick. BTN_COLLECT is visible only in
     * CSTE mode (configControl), and BTN_SCHEMECOLLECT is hidden when the CMMI feature is
     * blacklisted or the page is a source page.
     */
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

    /**
     * Custom-parameter names for the table-adjustment dialogs. tableAdjust and getSelectCellDim
     * write the same names as inline literals, so these constants only document the contract with
     * the receiving form.
     */
    private static final String DIMMEM_NUM2NAME = "dimMemNum2Name";
    private static final String EXTROWPKID = "extrowpkid";
    private static final String EXT_MODEL_NUMBER = "extModelNumber";
    private static final String EXT_GROUPR = "extGroupr";
    private static final String SELECT_COLS = "selects";
    private static final String FLOATPAGESIZE = "floatpagesize";
    private static final String FLOAT_DIM_NUMS = "floatDimNums";
    private static final String EXTCOLS = "extcols";
    private static final String PARENT_ORG_NUM = "parentOrgNum";

    /**
     * Page-cache keys for tab switching and mutex bookkeeping. The methods below use the literal
     * strings, so the constants and the literals have to stay in step.
     */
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

    /**
     * Adds a suffix to the form entity id for permission checks: processtype "cste" gives
     * "<entityId>_cste", "query" gives "<entityId>_query", and a null or any other processtype
     * leaves the id unchanged.
     */
    @Override
    public String getPermEntityId() {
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
        // Returns false when processtype is missing, and also for "cste" and "query" whatever the
        // node is. Only "rpt" on a non-leaf entity makes the page a consolidation report.
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            return "rpt".equals(type.toString()) && !isLeafNodeOfEntity();
        }
        return false;
    }
    @Override
    protected void refreshReport() {
        // The cached DataSets are closed unless a save has just put save2refresh into ThreadCache.
        // A pending calExtVFormula flag in the page cache still forces the close, so recalculated
        // extended values are not read from stale cursors.
        if (!ThreadCache.exists("save2refresh") || this.getPageCache().get("calExtVFormula") != null) {
            closeDataSetCache();
        }
        super.refreshReport();
        // Button visibility and the save button are recomputed after every refresh, because the
        // entity, the float paging and the read-only state can change with the refreshed data.
        this.initBtnState();
        this.setSaveBtnEnabe();
        // Rows and columns without data are removed first, then the sequence columns are rebuilt
        // on the client, so the numbering matches the remaining rows.
        AutoFloatLogicImpl.clearNoDataRC(this.getSpreadModel(), this);
	    AutoFloatUtil.reGenerateSeqCol(this.getSpreadModel(),new SpreadEasyInvoker(this.getClientViewProxy(), "report"));//重新生成被删除的序时簿列
        // Pushes formulas evaluated on the front end back into the spread model after the float
        // rows have been adjusted.
        updateFrontFormulaToData();
        //根据参数裁剪表格多余的行列
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isCutTable")) {
            int maxRowCount = getEffectiveSheet().getMaxRowCount() + 10;
            int maxColumnCount = getEffectiveSheet().getMaxColumnCount() + 5;
            SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
            easyInvoker.batchDelCol(maxColumnCount, 52);
            easyInvoker.batchDelRow(maxRowCount, 2000);
        }
        // The sync flag from a previous client-to-model synchronisation is cleared once the
        // refresh has rebuilt the model.
        this.getPageCache().remove("syncSpreadJsData2SpreadModel");
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent's close handling runs first; the DataSet cursors this page opened are
        // released afterwards.
        super.beforeClosed(e);
        closeDataSetCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	try {
    		// Takes the open-report lock for this page id before the parent builds data, so
    		// concurrent events on the same page wait. Any failure is rethrown as a KDBizException
    		// carrying the first cause message limited by the argument 30.
    		BcmDLockUtil.lockOpenReport(getView().getPageId());
    		super.afterCreateNewData(e);
            // Reads the float page size once and caches it, so initBtnState and later requests
            // read the cached value instead of the model setting.
            this.getOrCacheFloatPageSizeByPageCache();
    		//HW应用或从未刷新报表页面打开时隐藏报表页签
    	    String parentFormId = this.getView().getFormShowParameter().getParentFormId();
    	    // In the HW app, and when opened from the bcm_unrefreshreport form (see showNewPage
    	    // with CM055), the report tab strip is hidden.
    	    if( ConfigServiceHelper.isHwApp()  || "bcm_unrefreshreport".equalsIgnoreCase(parentFormId)){
    	    	this.setReportViewVisible(false,"reporttab");
    	    }
    	    // Adds busy-tip metadata to btn_save (timeout 1 for the itemClick method, plus
    	    // controlLoading), so the client shows a loading state while a save request is
    	    // running.
    	    Map<String,Object> btnMetadataMap = Maps.newHashMap();
    		Map<String,Object> timeout = Maps.newHashMap();
    		Map<String,Object> busyTip = Maps.newHashMap();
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
    		// btn_offset is always hidden on creation, whatever the process type; configControl
    		// hides it again for consolidation nodes.
    		hideBtn("btn_offset");
    	}catch(Exception ex) {
    		throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
    	
    	}

    }

    private boolean isATTotal() {
        // True only when the AuditTrail member in the report filter is literally ATTotal;
        // association mappings are not applied here, unlike isATTotal4Save.
        String audi = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        return "ATTotal".equals(audi);
    }

    private boolean isATTotal4Save() {
        String audi = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        // 获取所有关联成员
        Table<String, String, String> table = AssoStorageMemUtil.getAllAssoMembers(this.getModelNumber());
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
        // For consolidation nodes the default Process member is the model's EIRpt member, loaded
        // from the cache by model id and number; other pages use the parent's default.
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
        // For CSTE pages the default AuditTrail member is EntityInput. Only the id, number, name
        // and dimension fields are loaded.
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
        // Save is enabled and modify disabled for consolidation and CSTE nodes. setRPTEnable also
        // updates the notSave page-cache flag that isCanSave reads.
        this.setRPTEnable(true, "btn_save");
        this.setRPTEnable(false, "btn_modify");
        this.hideBtn("btn_offset");
        this.setReportViewVisible(isCSTE(), BTN_COLLECT); //数据采集按钮
    }

    @Override
    protected void afterLoadReport() {
        // Without an entity no report tab is open, so the parent's load hooks, anchoring and float
        // hiding are all skipped.
        if (noEntity()) {// 无实体，没有打开页签的，直接跳过
            return;
        }
        super.afterLoadReport();
        this.anchor();
        // All float bars are handled first; the text-only and null-or-zero bars are then handled
        // only when their model flags are set.
        FloatLogicImpl.hideArea(this.getSpreadModel(), "bar_allfloat", this.getClientViewProxy(), true);
        if (TemplateFloatUtil.isTrue(ISHIDEFLOATTEXT, false, getApplicationType(), String.valueOf(getModelId()))) {
            FloatLogicImpl.hideArea(this.getSpreadModel(), "bar_txtfloat", this.getClientViewProxy(), false);
        }
        if (TemplateFloatUtil.isTrue(ISHIDEFLOATNULLORZERO, false, getApplicationType(),  String.valueOf(getModelId()))) {
            FloatLogicImpl.hideArea(this.getSpreadModel(), "bar_nullzerofloat", this.getClientViewProxy(), false);
        }
        // Runs last so that the unit-based sheet lock (CM059) is applied after all other styling.
        this.lockSheetWithUnit();
    }

    @Override
    protected void initBtnState() {
        // Without an entity the whole toolbar is hidden and nothing else is evaluated. Otherwise
        // it is made visible again, because an earlier call may have hidden it.
        if (noEntity()) {// 无实体，没有打开页签的，直接跳过
            setReportViewVisible(false, "toolbarap");
            return;
        }else {
            setReportViewVisible(true, "toolbarap");
        }

        // Hides every known button and then shows one subset. Later calls in this method only hide
        // or disable, so they always win over the subset chosen here.
        if (this.isCsl() || this.isCSTE()) {// 非leaf节点,显示的按钮
            this.setReportViewVisible(false, all);
            this.setReportViewVisible(true, cs);
            // Consolidation and CSTE nodes get the data-collect button only when either
            // consolidated-input setting (isConInput or isConInputWithOutDim) is on.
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
        // The parent's button logic runs after the subset is chosen but before the read-only,
        // feature, app, template, source, new-tab and float-paging rules below, which can
        // therefore override it.
        super.initBtnState();
        boolean isOnlyRead=this.isOrgRead();
        // For an entity the user may only read, every editing button is disabled. btn_save is in
        // the list, so notSave is also set through the overridden setRPTEnable.
        if (isOnlyRead) {
            this.setRPTEnable(false, "btn_save","btn_batchoprt", "btn_allcomplete", "btn_allweaving", "btn_allcommit",
                    "btn_allback", "btn_allclean", "btn_ybcarried", "allclean", "floatmember", "btn_ybcarried", "btn_schemecollect","bar_formulaview","bar_formulalogview","bar_cvtformulaview","btn_copyhis");
        }
		// Features blacklisted in CM hide their buttons: CMTra the convert button, CMMI the
		// integration-collect button and CMlist the Excel button.
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			setReportViewVisible(false, "btn_convert");
		}
		if (BlackListUtils.hasFeatureInCm("CMMI")) {
			setReportViewVisible(false, "btn_schemecollect");
		}
		if (BlackListUtils.hasFeatureInCm("CMlist")) {
			setReportViewVisible(false, "btn_openexcel");
		}


        // The HW app hides collect, link-query, carry-over, copy-history, convert and batch
        // buttons. Outside HW the integration-link button is hidden instead.
        if (ConfigServiceHelper.isHwApp()) {
            setReportViewVisible(false, "btn_datacollect", "linkquery", "btn_ybcarried", "btn_copyhis","btn_convert");
            setReportViewVisible(false, "btn_batchoprt");
        }else {
            this.setReportViewVisible(false, "btn_link_integration");
        }
        // 未启用新版我的模板，或当前组织已有自己的模板数据时，隐藏公式日志查看按钮
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(),orgId);
        // The formula-log view is shown only when new-style my-templates are on and the org has no
        // own template with non-empty data.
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
        // A page opened through showNewPage hides its own close and new-tab buttons and link
        // query.
        if(isNewTab()) {
            hideBtn("btn_close","btn_newtap");
            hideBtn("linkquery");
        }
        // Float templates with paging (a cached page size of 0 or more; -1 means no paging) hide
        // save, merge, calculate and the other data-changing buttons, because only one page of
        // float rows is loaded.
        if (this.getSpreadModel().hasFloat() && getOrCacheFloatPageSizeByPageCache()>=0){
            hideBtn("btn_mergesum", "btn_showdim","btn_analysishelper","btn_hidedim","btn_more_normal","btn_more","btn_more_float","btn_dataunit","btn_save",
                    "btn_weaving","btn_complete","btn_commit","btn_calculate","btn_datacollect","allclean","btn_allclean","btn_checkupchk","btn_ybcarried",
                    "btn_convert","btn_copyhis","btn_extdata2olap");
        }
    }
    public int getOrCacheFloatPageSizeByPageCache(){
        // The first call reads the model's float page size and stores it as text; later calls
        // parse the stored text. A setting of 200 is stored as "200" and returned as 200 for the
        // rest of the page's life, even if the model setting changes meanwhile.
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
        // The bounding box of the posted cells starts at 1000000 for the minima and 0 for the
        // maxima. Posted cells (r2,c3) and (r5,c1) give columns 1..3 and rows 2..5.
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        /**
         * 用来记录剪贴范围，并存起来
         */
        Recorder<Integer> x_start = new Recorder<>(1000000);
        Recorder<Integer> x_end = new Recorder<>(0);
        Recorder<Integer> y_start = new Recorder<>(1000000);
        Recorder<Integer> y_end = new Recorder<>(0);
        data.getValues().stream().forEach(c -> {
            x_start.setRecord(Math.min(((int) c.get("c")), x_start.getRecord()));
            y_start.setRecord(Math.min(((int) c.get("r")), y_start.getRecord()));
            x_end.setRecord(Math.max(((int) c.get("c")), x_end.getRecord()));
            y_end.setRecord(Math.max(((int) c.get("r")), y_end.getRecord()));
        });
        // 只处理非扩展区
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow(y_start.getRecord(), x_start.getRecord());
        if (ps != null && ps.getExtendInfo() == null) {
            reportStyleHandle.setRangeModel(new RangeModel(x_start.getRecord(), x_end.getRecord(), y_start.getRecord(), y_end.getRecord()));
            // 获取需要去除千百万样式的单元格
            List<Map<String, Object>> cells = reportStyleHandle.statusControlRedirect(false, true);
            if (!cells.isEmpty()) {
                int unitSize = this.getReportUnitInfo();
                // Unit size n means values are shown scaled by 10^n. With a unit of 4, a stored
                // 123450000 becomes 12345; dividing by a power of ten always has an exact decimal
                // result.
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
                if (!clearvalues.isEmpty()) {
                    // All rewritten cells are pushed in one client update, and true tells the
                    // caller the client values were replaced.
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
        // anchor is empty in this class and protected, so this call only has an effect in a
        // subclass that overrides it.
        super.actionRefresh();
        this.anchor();
    }

	@Override
	protected void itemClickFresh() {
		// An isTop page flag is turned into a "0" ThreadCache marker for the refresh, and pending
		// close and convert confirmations are cleared so they do not fire after the refresh.
		if (this.getPageCache().get("isTop") != null) {
			ThreadCache.put("isTop", "0");
		}
		this.getPageCache().remove("isClosePageConfirm");
		this.getPageCache().remove("before_convert_change_confirm");
		this.refresh();
		this.setICMemeberBackgroundColor();
		this.controlSpreadStyle(null);
		// The mutex is requested again after each refresh, because the refreshed dimensions can
		// give a different mutex key.
		this.mutexControl();
	}
    protected boolean isWorkBench() {
    	// Passed to the workbench pre-check. This class always reports false.
    	return false;
    }
	public void doCheckBeforeItemClick(String key) {
		// Runs only on the bcm_report_workbenchback entity. It builds a WorkBenchContext from the
		// current scenario, year, period, entity and currency ids, the filter Process member and
		// the tab's save-by-dimension and read-only state, then runs the button-specific check for
		// the clicked key.
		if("bcm_report_workbenchback".equals(getEntityNumber())) {
			final Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
			ReportTabInfo tabInfo = getCurrentReportTabInfo();
			tabInfo.setSaveDim(getTemplateModel().isSaveByDim());
			tabInfo.setOnlyRead(isOnlyReadTemplate());
			WorkBenchContext context = new WorkBenchContext(getModelId(), LongUtil.toLong(idMap.get(DimTypesEnum.SCENARIO))
					, LongUtil.toLong(idMap.get(DimTypesEnum.YEAR)), LongUtil.toLong(idMap.get(DimTypesEnum.PERIOD)),
					LongUtil.toLong(idMap.get(DimTypesEnum.ENTITY)), LongUtil.toLong(idMap.get(DimTypesEnum.CURRENCY))
					, SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber()),tabInfo);
			new CheckBeforeItemClickService(WorkBenchButtonEnum.getEnumByNumber(key), context, this.getApplicationType()).doInternalCheck(isWorkBench());

		}

	}


    @Override
    public void itemClick(ItemClickEvent evt) {
        // The workbench pre-check runs before the parent's click handling, so whatever it decides
        // applies before any button logic runs.
        doCheckBeforeItemClick(evt.getItemKey());
        super.itemClick(evt);
        switch (evt.getItemKey()){
            case "btn_refresh":
                itemClickFresh();
                break;
            case "btn_showsource":
                showSourcePage();
                break;
            case "btn_newtap":
                showNewPage();
                break;
            case "btn_modify":
                // btn_modify switches back to the tab recorded as selected and reloads it.
                super.switchTab(getPageCache().get("tabkey_selected"));
                super.loadReport();
                break;
            case "btn_offset":
                // Offset needs an AuditTrail dimension with the filter on ATTotal. The cached
                // spread model is dropped from both caches and the tab is rebuilt from the
                // template's rpt JSON and data, keeping the current filter and data unit, so the
                // refresh recalculates with the Offset flag set.
                if (isExistAuditTrailDimension() && isATTotal()) {
                    ThreadCache.put("Offset",true);
                    getPageCache().remove(KEY_SPREAD_MODEL);
                    ThreadCache.remove(KEY_SPREAD_MODEL);
                    getCurrentTabModel().setSpreadJson(getTemplateModel().getRptSpreadJson(),getTemplateModel().getRptData());
                    getCurrentTabModel().cache();
                    SpreadManager newsm = JsonSerializerUtil.toSpreadManager(getTemplateModel().getRptData());
                    newsm.setFilter(getSpreadModel().getFilter());
                    newsm.getBook().getSheet(0).getUserObject().put("dataunit", getEffectiveSheet().getUserObject("dataunit"));
                    spread = newsm;
                    reloadReportSchema();
                    refreshReport();
                    updateClientSpreadValues();
                    // The refresh is expected to leave a "cwp" ThreadCache entry when offset rows
                    // were deleted; without it the user sees the "nothing to delete" tip.
                    if (ThreadCache.get("cwp") != null) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CslReportProcessPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("当前报表没有指定抵销列或不存在可删除的已抵销行。", "CslReportProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    }
                    anchor();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先切换到数据汇总。", "CslReportProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_allclean":
                actionAllClean();
                break;
            case "btn_schemecollect":
            case "btn_collect":
                actionSchemeCollect();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;

            case "bar_formulalogview":
                beforeShowFormulaLogView();
                break;

            case "bar_cvtformulaview":
                beforeShowCvtFormulaView();
                break;
            case "ext_showmore":
                // showMoreData returns true when it only showed a tip; returning here also skips
                // the attachment-panel check at the end.
                if (showMoreData(false)) return;
                break;
            case "b1tn_showall":
                if (showMoreData(true)) return;
                break;
            //执行扩展数据-进OLAP多维规则
            case "btn_extdata2olap":
                // Extended-data-to-OLAP runs only when the period is open and the
                // scenario/year/period is not archived and the EC flow is neither committed nor
                // archived; each failing condition has its own tip.
                if(checkPeriodCanNotSave()){
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive =  checkECSubmitStatus();
                if(orgCommit2Archive.isStageArchive){
                    this.getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不可执行此操作。", "AbstractMultiReportPlugin_851", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if(orgCommit2Archive.isFlowCommit){
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行操作。", "CslReportProcessPlugin_2931", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if(orgCommit2Archive.isFlowArchive){
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行操作。", "CslReportProcessPlugin_2932", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // After the rules run, the report is refreshed the same way as the refresh button,
                // so the synchronised values become visible.
                execExtData2OlapBizRule();
                itemClickFresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("执行完成，可在规则执行情况中查看日志。", "CslReportProcessPlugin_294", "fi-bcm-formplugin", new Object[0]));
                break;
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit7":
            case "btn_unit8":
                // Unit buttons pass isCellSelect=true, which only refreshes an analysis helper
                // that is already open; updateReportStausBar is an empty hook here.
                openAnalysisHelperView(true);
                updateReportStausBar();
                break;
            case "btn_analysishelper":
                openAnalysisHelperView(false);
                break;
            case "btn_openexcel":      //excel op
                this.getView().showTipNotification(ResManager.loadKDString("请确认已安装WPS或Office和最新版本的EPM客户端。如无法打开，请联系系统管理员。", "ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));
                // The EPM object describes only the current template; the user downloads a URL
                // that the EPM client opens.
                JSONObject reportObject = getEPMReportObject(Lists.newArrayList(getTemplateId()));
                String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, this.getModelId(), reportObject);
                this.getView().download(epmUrl);
                break;
            case "btn_mergeext":
                selectExtMergeType();
                break;
            case "btn_saveversion":
                beforeshowReportVersionSaveView();
                break;
            case "btn_viewversioindata": // 版本数据查看
                showReportVersionView();
                break;
            case "query_export":
            case "export":
                // Export from the workbench report entity is mapped to bcm_report_workbenchback;
                // every other entity exports under its own number.
                invokeExportEvent("bcm_workbenchreport".equals(this.getBizEntityNumber()) ? "bcm_report_workbenchback" : this.getBizEntityNumber());
                break;
            case "btn_mergesum":
                // In CM apps the merge-control list permission is checked before the merge
                // parameter dialog opens.
                if(isCM()){
                    doCheckPermission("bcm_mergecontrollist","13X5UC=DY6XF",getModelId(), getBizAppId());
                }
                showMergeParma();
                break;
        }

        // After any handled item, the attachment panel is shown again when the annotate tab is on
        // attachments.
        Tab reporttab = this.getControl("annotatetab");
        if ("attachment".equals(reporttab.getCurrentTab())) {
            showAttachmentPanel();
        }
    }

    @Override
    protected void autoCalculate() {
        // Source-drill pages (issource set by showSourcePage) never auto-calculate.
        if (null != getView().getFormShowParameter().getCustomParam("issource")) {
            return;
        }
        super.autoCalculate();
    }

    protected void updateReportStausBar() {
    }

    //打开新页面钻取来源信息表
    private void showSourcePage(){

        // Drilling to the source needs the source-flag measure on the model's fact table; without
        // it only a tip is shown.
        if (!OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            this.getView().showTipNotification(ResManager.loadKDString("未启用数据来源标记，如需使用请到体系界面修改启用。", "CslReportProcessPlugin_301", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter =  getNewPageParam();
        formShowParameter.setCaption(WorkBenchButtonEnum.BTN_SHOWSOURCE.getText());
        // The new modal page is a copy of this report with issource set; that flag hides editing
        // buttons, skips auto-calculation and makes isModified false.
        formShowParameter.setCustomParam("issource", true);//加一个标记，后续退出不用检查数据
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    public boolean isModified() {
        // A source page always reports unmodified, so closing it never asks to save.
        if(isSource()){
            return false;
        } else {
            return super.isModified();
        }
    }

    private void showNewPage() {       // 显示新的分屏填报
        FormShowParameter formShowParameter = getNewPageParam();
        // With CM055 the split screen opens in the bcm_unrefreshreport form, where
        // afterCreateNewData hides the report tab strip.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM055")) {
            formShowParameter.setFormId("bcm_unrefreshreport");
        }
        formShowParameter.setCustomParam("isewtap", true);
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // Every split window gets a fresh page id from GlobalIdUtil, so several windows on the
        // same report can be open at once.
        formShowParameter.setPageId("newreporttap" + GlobalIdUtil.genGlobalLongId());//每次生成新的pageid
        getView().showForm(formShowParameter);
        this.writeMultiLangLog(
                new OpNameMultiLangEnumBridge(
                        "分屏填报",
                        "CslReportProcessPlugin_35",
                        "fi-bcm-formplugin",
                        "newtap"),
                new OPDescMultiLangEnumBridge(
                        ("%s 打开分屏填报。"),
                        "CslReportProcessPlugin_36",
                        "fi-bcm-formplugin", new String[]{getReportMsgForLog()}));
    }

    private FormShowParameter getNewPageParam() {
        // The caller's custom parameters are copied, but the report postman is deserialized and
        // cut down to a single pair, so the new page opens only the current report.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        AbstractReportPostman postman = (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("reportpostman"));
        postman.getPairs().clear();
        DynamicObject record = queryReportRecord(this.commonFilterMap());
        // The report id is 0 when no report record matches the common filter yet.
        long repid = (record != null) ? record.getLong("id") : 0l;
        // The pair key is the template id when the postman sorts by entity, otherwise the current
        // org id; the value is the report id.
        if (postman.isSortByEntity()) {
            postman.addPair(getTemplateId(), repid);
        } else {
            postman.addPair(getCurrentOrgId(), repid);
        }
        formShowParameter.getCustomParams().put("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        // Passes the current tab's page-view filter so the new page opens on the same page
        // members.
        formShowParameter.setCustomParam("sourcepageselect", getReportTabInfoManager().getCurrSelectReportTabInfo().getPageViewFilterString());
        formShowParameter.setFormId("bcm_cslreportprocess");
        return formShowParameter;
    }

    private boolean showMoreData(boolean isShowAll) {
        // Returns true when only a tip was shown: either no area contains the selected cell, or
        // "show all" was asked for an extended area.
        PositionInfo selPos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());
        if (selPos == null) {
            if (isShowAll)
                getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域的单元格，再点击显示全部数据。", "AbstractMultiReportPlugin_266", "fi-bcm-formplugin", new Object[0]));
            else
                getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域或拓展区域的单元格，再点击显示更多数据。", "AbstractMultiReportPlugin_265", "fi-bcm-formplugin", new Object[0]));
            return true;
        }

        if (selPos.getExtendInfo() != null) {
            if (isShowAll) {
                getView().showTipNotification(ResManager.loadKDString("拓展维区域暂不支持该功能。", "AbstractMultiReportPlugin_263", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
            extDataShowMore();
        } else {
            // "Show all" sets the thread page size to -1 before paging, so the next page call
            // loads every remaining float row.
            if (isShowAll)
                AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), -1);
            floatDataShowMore();
        }
        return false;
    }

    private void floatDataShowMore() {
        // The selected cell's row and column tell the float logic which float area to page.
        int r = getSpreadSelector().getStartRow();
        int c = getSpreadSelector().getStartCol();

        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        // Original float formulas are recorded before new rows are added, so they can be restored
        // on the expanded area.
        ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());  // 记录原浮动数据公式
        AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this, getView(), true);
        impl.setRelaMembSupplier(getOrgRelaMembSupplier());
        impl.setPeriodSupplier((IRelaMembSupplier) getPeriodRelaMembSupplier());
        impl.setSchemeId(getSchemeId());
        impl.nextPageFloat(this.isBase64Model(), r, c);

        boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", this.getTemplateModel());
        PositionInfo selPos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());
        // Data is reloaded only for the range the new page added. A template with an inner
        // viewpoint range on the entity tree uses the viewpoint org supplier instead of the normal
        // org supplier.
        new ReportDataRefleshService().refleshByPosition(getSpreadModel(), selPos, impl.getNextRangeModel(), getModelNumber(), isInner ? (IRelaMembSupplier) getViewpointOrgRelaMembSupplier() : getOrgRelaMembSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier());

        AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);

        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));

        ReportFormulaUtil.copyExcel(getSpreadModel(), getClientViewProxy(), "report");
        updateFrontFormulaToData();
        convertDateTypeCell();
        // needCheckPerm is set only around the client update, so the permission check applies just
        // to the values being pushed.
        ThreadCache.put("needCheckPerm", 1);
        updateClientSpreadValues();
        ThreadCache.remove("needCheckPerm");
        setICMemeberBackgroundColor();
        // The expanded spread model is cached before the loading mask is removed, so the next
        // request sees the new rows.
        cacheSpreadModel();
        getView().hideLoading();
    }

    private void extDataShowMore() {
        int r = getSpreadSelector().getStartRow();
        int c = getSpreadSelector().getStartCol();

        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(), "report", this.getView());
        viewHandle.setPlugin(this);
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, getSpreadModel(),
                getTemplateModel(), viewHandle);
        // Extended data pages by its own page-size setting, not the float page size.
        modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));

        // Old sequence numbers are cleared before the next page is loaded and rebuilt afterwards,
        // so the numbering continues over the new rows.
        AutoFloatUtil.clearOldSeqInfo(getSpreadModel());  // 清理旧的序号信息

        modelHandle.nextPageExtDataFloat(getTemplateModel().getIsOnlyRead(), getSpreadModel(), r, c, getOrgRelaMembSupplier());

        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));

        cacheSpreadModel();
        // 添加按钮置灰
        EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
        handle.statusControl();
        getView().hideLoading();

    }

    @Override
    protected boolean isExtReport() {
        boolean isExtReport = false;
        // True only for save-by-dimension templates with at least one area that has extend info;
        // every area is scanned, there is no early exit.
        if (getTemplateModel().isSaveByDim() && getSpreadModel().getAreaManager() != null) {
            for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null)
                    isExtReport = true;
            }
        }
        return isExtReport;
    }


    /**
     * 当前过程、审计线索成员不可整表清除时提示并返回true
     */
    @Override
    protected boolean isCanClearExtReport() {
        // Returns true (and shows a tip) at the first extended area the current Process and
        // AuditTrail may not clear; false means every extended area may be cleared.
        Set<String> inputATs = Sets.newHashSet("EntityInput", "DataCollection");
        //处理审计线索成员
        DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[]{
                new QFilter("model.id", "=", getModelId())
        });
        // Members of the AuditTrail tree whose data source is table adjustment; ERAdj and RAdj
        // clearing is allowed only for these.
        Set<String> cwpAt = atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex())).map(m -> m.getString("number")).collect(Collectors.toSet());
        Map<DimTypesEnum, Object> commonIdParams = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
        Map<String, String> commonMemberMap = getCommonMemberMap();

        Long orgId = (Long) commonIdParams.get(DimTypesEnum.ENTITY);
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        Long sceneId = (Long) commonIdParams.get(DimTypesEnum.SCENARIO);
        Long yearId = (Long) commonIdParams.get(DimTypesEnum.YEAR);
        Long periodId = (Long) commonIdParams.get(DimTypesEnum.PERIOD);
        String currencyNum = (String) commonNumParams.get(DimTypesEnum.CURRENCY);
        String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
        // EC and DC are translated to the entity's real currency for the current year and period
        // before comparing with the entity's currency.
        if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber, currencyNum, yearId, periodId);
            currencyNum = pair.p2;
        }
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(orgNum, orgId));
        String at = commonMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String entyNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getModelNumber(), entyNum);
        // isEC holds when the real currency equals the entity node's currency; the later pair uses
        // year and period 0 for the RAdj comparison.
        boolean isEC = currencyNum.equals(orgNode.getCurrency());
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber, currencyNum, 0L, 0L);
        boolean isPOrg = this.isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), entyNum);
        boolean isCanClear;
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                String extGroup = positionInfo.getExtendInfo().getExtGroup();
                QFilter modelQF = new QFilter("model.id", "=", getModelId());
                QFilter numQF = new QFilter("number", "=", extGroup);
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge", new QFilter[]{modelQF, numQF});
                boolean isInMerge = dy.getBoolean("isparticipmerge");
                isCanClear = false;
                // A clearable case: isLeafOrLabel false, EIRpt, entity currency, and EntityInput
                // or DataCollection AuditTrail. With isLeafOrLabel true, the same case also needs
                // the extended group not to take part in merging.
                if (!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)) {
                    isCanClear = true;
                }
                //父节点时清空断开了合并关系的存储单位
                if (isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at) && !isInMerge) {
                    isCanClear = true;
                }
                // IRpt in a currency other than the entity's with an input AuditTrail may be
                // cleared; when isLeafOrLabel is true this also needs auto-convert off and the
                // group outside merging.
                if (!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at)) {
                    isCanClear = true;
                }
                if (isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert && !isInMerge) {
                    isCanClear = true;
                }
                if ("ERAdj".equals(processNumber) && (cwpAt.contains(at))) {
                    isCanClear = true;
                }

                //合并数据源为CSTE且参与合并的父单位，EIRpt过程下可清除
                Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(getModelId(), sceneId, yearId, periodId);
                String mdSource = mdsMap.get(orgNode.getId());
                if (isPOrg && MergeDataSourceEnum.CSTE.getIndex().equals(mdSource) && isInMerge
                        && "EIRpt".equals(processNumber) && "EntityInput".equals(at) && isEC) {
                    isCanClear = true;
                }
                if (!orgNode.getCurrency().equals(pair.p2) && "RAdj".equals(processNumber) && (cwpAt.contains(at))) {
                    isCanClear = true;
                }
                // A group failing every rule stops the check at once; later areas are not
                // examined.
                if (!isCanClear) {
                    getView().showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。", "AbstractMultiReportPlugin_92", "fi-bcm-formplugin", new Object[0]));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void closeDataSetCache() {
        try {
            // The page cache holds JSON shaped as org-template key → data-model number → DataSet
            // cache id; every id is closed before the keys are removed from both page and thread
            // cache.
            String seriaStr = this.getPageCache().get("datamodel2datasetcacheid");
            if (StringUtils.isNotEmpty(seriaStr)) {
                Map<String, Map<String, String>> orgtemp2ModelNum2CacheId = (Map) SerializationUtils.fromJsonString(seriaStr, Map.class);
                for (Map<String, String> dataModelNum2CacheId : orgtemp2ModelNum2CacheId.values()) {
                    for (String value : dataModelNum2CacheId.values()) {
                        DataSetUtil.close(value);
                    }
                }
            }

            this.getPageCache().remove("datamodel2datasetcacheid");
            this.getPageCache().remove("originRange2Cursors");
            ThreadCache.remove("datamodel2datasetcacheid");
            ThreadCache.remove("originRange2Cursors");
        } catch (Exception e) {
            log.error(e);
        }

    }

    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();

        // The ids of the five common dimensions come from the current report parameters and go
        // into the EPM payload unchanged.
        Long orgId = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p1;
        Long sceneId = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long yearId = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber()).p1;
        Long periodId = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber()).p1;
        Long currencyId = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber()).p1;

        //"true"时为查询态(0)，否则为1
        String isOnlyQuery = (String) this.getView()
                .getFormShowParameter()
                .getCustomParam("isonlyquery");


        Map<String, Long> pageDimensions = new HashMap<>(16);
        // Page and filter members are converted to member ids per dimension number; members the
        // model cannot resolve are left out, and a later member of the same dimension replaces an
        // earlier one.
        this.getSpreadModel()
                .getFilter()
                .getPageDomain()
                .getAllMembers()
                .forEach(e -> {
                    String dimNum = e.getDimension().getNumber();
                    String number = e.getNumber();
                    IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
                    if (numberTreeNode != null) {
                        pageDimensions.put(dimNum, numberTreeNode.getId());
                    }
                });

        Map<String, Long> filterDimensions = new HashMap<>(16);
        this.getSpreadModel()
                .getFilter()
                .getFilterDomain()
                .getAllMembers()
                .forEach(e -> {
                    String dimNum = e.getDimension().getNumber();
                    String number = e.getNumber();
                    IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
                    if (numberTreeNode != null) {
                        filterDimensions.put(dimNum, numberTreeNode.getId());
                    }
                });


        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        reportObject.put("YearId", yearId);
        reportObject.put("PeriodId", periodId);
        reportObject.put("CurrencyId", currencyId);
        reportObject.put("ScenarioId", sceneId);
        reportObject.put("ReportFormType", "true".equals(isOnlyQuery) ? 0 : 1);
        reportObject.put("PageDimensions", pageDimensions);
        reportObject.put("FilterDimensions", filterDimensions);
        return reportObject;
    }


    protected void execExtData2OlapBizRule() {
        //业务规则是否要执行
        if (!willExecuteBizRule()) {
            return;
        }
        //提交不触发业务规则
        if (isCommitNotExcuteRule()) {
            return;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param == null) {
            return;
        }

        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        if (processMemberPair == null) {
            return;
        }

        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        if (currencyMemberPair == null) {
            return;
        }


        String processNumber = processMemberPair.p2;
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // 单位本位币
        DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
                Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        if (currencyDynaObj == null) {
            log.warn(idMap.toString());
            return;
        }
        // EC
        if ((processNumber.equals("EIRpt")
                || processNumber.equals("ERAdj")
                || processNumber.equals("ERpt"))
                && !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            param = getBizRuleExecParam("EIRpt");
            log.info("Report_ExtData2OlapBizRule, EIRpt exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, EIRpt exec end");

            param = getBizRuleExecParam("ERAdj");
            log.info("Report_ExtData2OlapBizRule, ERAdj exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, ERAdj exec end");
            // IC
        } else if ((processNumber.equals("IRpt")
                || processNumber.equals("RAdj")
                || processNumber.equals("Rpt"))
                && !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            param = getBizRuleExecParam("IRpt");
            log.info("Report_ExtData2OlapBizRule, IRpt exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, IRpt exec end");

            param = getBizRuleExecParam("RAdj");
            log.info("Report_ExtData2OlapBizRule, RAdj exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, RAdj exec end");
        } else {
            // Any other process, or a report already in the entity's currency, runs the rules once
            // with the unchanged parameter.
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
        }
        //添加操作日志
        try {
            // A failure while writing the operation log is only logged, so the rule results stand.
            writeMultiLangLog(new OpNameMultiLangEnumBridge("拓展数据同步多维", "CslReportProcessPlugin_291", "fi-bcm-formplugin", "extData2Olap"),
                    new OPDescMultiLangEnumBridge("%s :操作成功。", "CslReportProcessPlugin_28", "fi-bcm-formplugin", new String[]{getTemplateModel().getName()}));
        } catch (Exception e) {
            log.error(e);
        }


    }

    /**
     * 打开公式视图之前
     */
    private void beforeShowFormulaView() {
        // Asks the client for the current spread JSON. The client answers through invokeAction,
        // whose invokemethod value matches the public method showFormulaView that takes the JSON.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * 保存版本之前
     */
    private void beforeshowReportVersionSaveView() {
        // Same round trip as for the formula view; the JSON comes back into
        // showReportVersionSaveView.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showReportVersionSaveView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * 保存版本
     */
    public void showReportVersionSaveView(String json) {
        // The version-save form gets the full common parameter set plus the client JSON; its close
        // callback id is shared with the version viewer.
        FormShowParameter formShowParameter = this.buildCommonFormShowParameter(json, ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本", "CslReportProcessPlugin_297", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setFormId("bcm_reportversion");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * 查看保存的版本
     */
    public void showReportVersionView() {
        // No JSON is needed for viewing; the common parameters are enough for
        // ReportVersionDataHandle to find the report's version record.
        FormShowParameter formShowParameter = this.buildCommonFormShowParameter("", ShowType.Modal);
        formShowParameter.setFormId("bcm_reportversionview");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
        DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
        // Without a saved version only a tip appears and no form opens.
        if (verrpt == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表无版本数据。", "CslReportProcessPlugin_296", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
        formShowParameter.setCustomParam("sheetname", getEffectiveSheet().getSheetName());
        this.getView().showForm(formShowParameter);
    }

    public void showFormulaView(String json) {
        FormShowParameter formShowParameter = this.buildCommonFormShowParameter(json, ShowType.Modal);
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setCustomParam("isreport", true);
        // Tells the formula view whether the report contains float or extended areas.
        formShowParameter.setCustomParam("isfloat", DynamicUtils.isExtOrFloatReport(getSpreadModel()));//是否是浮动报表、拓展报表

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tempformula_view"));
        this.getView().showForm(formShowParameter);
    }

    public FormShowParameter buildCommonFormShowParameter(String json, ShowType showType) {
        // Collects the parameters every version and formula dialog needs: serialized spread and
        // template models, client JSON, number and id forms of the common dimensions, and report
        // status.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(showType);

        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
        formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("orgNum", this.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
        // orgid is the entity's base member id as text, while reportOrgId below keeps the report's
        // own entity id.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        formShowParameter.setCustomParam("orgid", Long.toString(orgId));
        formShowParameter.setCustomParam("tmpid", String.valueOf(this.getTemplateId()));
        formShowParameter.setCustomParam("modelNumber", this.getModelNumber());
        formShowParameter.setCustomParam("period", this.getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("year", this.getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR));

        formShowParameter.setCustomParam("reportStatus", this.getCurrentReportStatus());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());

        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
        long sceneId = (Long) idparam.get(DimTypesEnum.SCENARIO);
        long reportOrgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        //get cyId
        long cyId = (Long) idparam.get(DimTypesEnum.CURRENCY);

        formShowParameter.setCustomParam("yearId", yearId);
        formShowParameter.setCustomParam("periodId", periodId);
        formShowParameter.setCustomParam("sceneId", sceneId);
        formShowParameter.setCustomParam("reportOrgId", reportOrgId);
        formShowParameter.setCustomParam("cyId", cyId);
        return formShowParameter;
    }

    /**
     * 数据比较
     */
    public void compareverdata() {
        // The version comparison form gets the selected cell twice: as row/col with the common
        // parameters, and as selrow/selcol with its value and info text.
        FormShowParameter formShowParameter = this.buildCommonFormShowParameter("", ShowType.Modal);
        formShowParameter.setFormId("bcm_versiondatacompare");
        formShowParameter.setCustomParam("row", getSpreadSelector().getStartRow());
        formShowParameter.setCustomParam("col", getSpreadSelector().getStartCol());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_versiondatacompare"));
        DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
        // Comparison needs a saved version; without one only a tip appears.
        if (verrpt == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表无版本数据。", "CslReportProcessPlugin_296", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            Integer row = selector.getStartRow();
            Integer col = selector.getStartCol();
            formShowParameter.setCustomParam("selrow", row);
            formShowParameter.setCustomParam("selcol", col);
            formShowParameter.setCustomParam("value", getEffectiveSheet().getCell(row, col).getValue());

            Map<String, Object> cellInfo = getCellInfo(true, true);
            if (cellInfo != null) {
                formShowParameter.setCustomParam("showMessage", cellInfo.get("infoText").toString());

            }
        }

        formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开公式日志视图之前
     */
    private void beforeShowFormulaLogView() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaLogView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }


	/**
	 * 展示公式日志报表
	 * @param json 传入值会被当前模板的报表spread数据替换
	 */
	public void showFormulaLogView(String json) {
		// The json argument is discarded: the JSON is rebuilt from the template's rpt spread JSON,
		// with the org's my-template formulas and locks merged into the first sheet.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_formula_log_view");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		String orgNumber = getCurrentReportCommonParam4StringKey("number").get(DimTypesEnum.ENTITY.getNumber()).toString();
		// The rpt data is used when present, otherwise the plain template data.
		String spreadSerial = StringUtils.isNotEmpty(getTemplateModel().getRptData()) ? getTemplateModel().getRptData() : getTemplateModel().getData();
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
		List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, getTemplateModel().getModelId(), getTemplateModel().getId(), orgId, true);
		json = getTemplateModel().getRptSpreadJson();
		json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json);
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(sm));
		formShowParameter.setCustomParam("json", json);
		formShowParameter.setCustomParam("reportStatus", this.getCurrentReportStatus());
		formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
		formShowParameter.setCustomParam("orgId", Long.toString(orgId));
		formShowParameter.setCustomParam("orgNumber", orgNumber);
		formShowParameter.setCustomParam("periodId", getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
		formShowParameter.setCustomParam("yearId", getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
		formShowParameter.setCustomParam("scenarioId", getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		this.getView().showForm(formShowParameter);
	}

	@Override
	protected void lockToolbar(boolean success) {
			// Enables or disables all toolbar actions at once. btn_save is included, so the
			// overridden setRPTEnable also toggles notSave.
			setRPTEnable(success, "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check",
				"btn_datacollect", "btn_modify", "btn_checkupchk",  "btn_selectdynaitem", "btn_postil", "btn_convert","btn_mergesum",
				"btn_dataunit", "linkquery", "query_export", "btn_datatrace", "btn_more", "btn_more_normal", "btn_calculate",
				"btn_refresh", "ebexport", "ebimport");
	}

	/***
	 * 打开转换公式编辑界面
	 */
	private void beforeShowCvtFormulaView() {
		// Same client round trip; the JSON comes back into showCvtFormulaView.
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showCvtFormulaView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
	}

	@Override
	public void setRPTEnable(Boolean value, String... ctlKeys) {
		// Disabling btn_save writes notSave="0" and enabling removes it. isCanSave checks only
		// whether the flag is present, so any disable of save through this method also blocks
		// isCanSave.
		super.setRPTEnable(value, ctlKeys);
		if(Lists.newArrayList(ctlKeys).contains("btn_save")) {
			if(value) {
				getPageCache().remove("notSave");
			}else {
				getPageCache().put("notSave", "0");
			}
		}
	}

	/***
	 * 展示报表转换公式编辑界面
	 * @param json 前端表格对象json
	 */
	public void showCvtFormulaView(String json) {
		// The convert-formula editor gets the serialized template and spread models and the client
		// JSON.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_tempcvtformula_view");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
		formShowParameter.setCustomParam(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(getSpreadModel()));
		// The target scenario is passed only when the page's data model has a bcm_scenemembertree
		// property.
		if(getModel().getDataEntityType().getProperties().containsKey("bcm_scenemembertree")){
			DynamicObject scenario = (DynamicObject)getModel().getValue("bcm_scenemembertree");
				formShowParameter.setCustomParam("convert2scenarioid",scenario.getString("id"));
				formShowParameter.setCustomParam("convert2scenarionumber",scenario.getString("number"));
		}
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("json", json);
		this.getView().showForm(formShowParameter);
	}

	private List<Long> getSchemeIds() {
		// Starts from the schemes bound to any version of the current template, plus EAS-to-NG
		// schemes, and removes those the user has no permission for.
		Long modelid = this.getModelId();
		Collection<Long> versionId =
				TemplateUtils.getAllVersionTemplateIds(Sets.newHashSet(new Long[]{Long.valueOf(this.getTemplateId())}));
		List<Long> schmeIds =
				IntegrationUtil.querySchemeIdsByTemplateIds(modelid, Sets.newHashSet(versionId));
		schmeIds.addAll(IntegrationUtil.querySchemeIdsByEAS2NG(modelid));

		// 过滤掉当前用户无权限的集成方案
		List<Long> noPermIds = DIIntegrationUtil.getCurrentUserNoPermDIScheme(Long.valueOf(this.getModelId()));
		schmeIds.removeAll(noPermIds);

		// 按组织过滤集成方案
		this.filterSchemeAssignOrg(schmeIds);

		// 按场景、年、期间、组织过滤集成方案
		this.filterSchemeByScenarioAndDate(schmeIds);

		// 保留支持单表采集的集成方案
		this.filterSchemeSupportSingleRptCollect(schmeIds);
		return schmeIds;
	}

	private void actionSchemeCollect() {
		// Every precondition check throws KDBizException to stop the collect: open period, write
		// permission on the org, CSTE process for non-leaf orgs, EC flow not locked or archived,
		// and the org versioned.
		Long modelid = this.getModelId();
		handlePeriodManager(modelid);
		this.checkOrgMemberPerm(modelid);
		this.checkProcess();
		this.checkMergeECFlowstatusOfOrg(modelid);
		this.handleEntVersion(modelid);
		List<Long> schmeIds = getSchemeIds();
		if (!schmeIds.isEmpty()) {
			// The scheme picker is a modal single-select F7 list (960x580) limited to the allowed
			// ids. Its result arrives in closedCallBack under "btn_schemecollect".
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setMultiSelect(false);
			OpenStyle openStyle = showParameter.getOpenStyle();
			openStyle.setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("960");
			css.setHeight("580");
			openStyle.setInlineStyleCss(css);
			showParameter.setBillFormId("bcm_isscheme");
			showParameter.setShowTitle(false);
			showParameter.setMultiSelect(false);
			showParameter.setLookUp(true);
			showParameter.setCustomParam("modelid", modelid);
			showParameter.setFormId("bcm_inte_listf7");
			ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("id", "in", schmeIds));
			showParameter.getListFilterParameter().setQFilters(filters);
			showParameter.setCloseCallBack(new CloseCallBack(this, "btn_schemecollect"));
			this.getView().showForm(showParameter);
		} else {
			this.getView().showTipNotification(ResManager
					.loadKDString("没有支持单表采集的集成方案需要执行。", "CslReportProcessPlugin_12", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void handleEntVersion(Long modelid) {
		// MergeControlHelper.isQuoteLocked for the current scenario, year, period and entity
		// decides it; when that returns true, collecting stops with "not versioned".
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
		Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
		Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
		boolean isEnver = MergeControlHelper.isQuoteLocked(modelid, scene.p1, yearPair.p1, periodPair.p1, entityPair.p1);
		if(isEnver) {
			throw new KDBizException(ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business", new Object[0]));
		}

	}

	private void filterSchemeSupportSingleRptCollect(List<Long> schmeIds) {
		// Keeps only schemes whose source product is the EAS report product; the list is cleared
		// and refilled in the order the load returns.
		if (schmeIds.isEmpty()) {
			return;
		}

		// 取抽取集成产品是EAS报表的
		QFBuilder qf = new QFBuilder("id", "in", schmeIds);
		qf.add("issrc.number", "in", new String[]{IntegrateProductEnum.EASREPProduct.getNumber()});
		DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isscheme", "id", qf.toArray());
		schmeIds.clear();
		for (DynamicObject dyn : dyns) {
			schmeIds.add(dyn.getLong("id"));
		}
	}

	private void handlePeriodManager(Long modelid) {
		// Period status is checked only when CM012 is on. A null or false data status then blocks
		// the operation.
		boolean periodManage = ConfigServiceHelper.getBoolParam(modelid, "CM012");
		if (periodManage) {
			Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
			Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
			Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
			Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
			Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
			Boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelid, entityPair.p2, scene.p1, yearPair.p1, periodPair.p1,
					"datastatus");
			if (dataStatus == null || !dataStatus) {
				throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。",
						"CslReportProcessPlugin_21", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 说明：判断当前操作的组织是否锁定或归档
	 *
	 * @param modelid 模型
	 */
	private void checkMergeECFlowstatusOfOrg(Long modelid) {
		// Throws when the entity's EC merge flow is locked or archived, or when any archive exists
		// for the scenario, year and period.
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
	    Pair<Long,String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
		Pair<Long,String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
		Pair<Long,String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
		Pair<Long,String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
		Pair<Long, String> currencyRealPair = currencyPair;
		// For currencies other than EC, the entity's own report currency is looked up. The lock
		// applies only to EC, DC or that real currency, so a USD view of a CNY entity is not
		// blocked by the flow lock.
		if (!"EC".equals(currencyPair.p2)) {
			// 通过组织和公司维度查询 对报币。这里只查当前组织
			Map<Long, Pair<Long, String>> currencyDynaByOrgId = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelid,new Long[]{entityPair.p1});
			currencyRealPair = Pair.onePair(currencyDynaByOrgId.get(entityPair.p1).p1,currencyDynaByOrgId.get(entityPair.p1).p2);
		}
		//当前币种不为EC、DC以及不为当前组织的对报币时，不锁定
		Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
		if (!orgSet.isEmpty() && ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
			throw new KDBizException(
					ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行采集。", "CslReportProcessPlugin_132", "fi-bcm-formplugin", new Object[0]));
		}
		Set<Long> archiveOrgSet =IntegrationUtil.getMergeECFlowArchiveStatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
			if (!archiveOrgSet.isEmpty() && ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2))) {
				throw new KDBizException(
						ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行采集。", "CslReportProcessPlugin_131", "fi-bcm-formplugin", new Object[0]));
			}
		// 判断当前场景、年、期间是否存在归档
		boolean isArchive = false;
		// Failures while resolving member numbers or checking archives are logged and count as
		// "not archived".
		try {
			String sceneNum = MemberReader.findScenaMemberById(modelid, scene.p1).getNumber();
			String yearNum = MemberReader.findFyMemberById(modelid, yearPair.p1).getNumber();
			String periodNum = MemberReader.findPeriodMemberById(modelid, periodPair.p1).getNumber();
		isArchive = LockScopeServiceHelper.isExistArchiving(modelid, sceneNum, yearNum, periodNum);
		}catch (Exception e){
			log.error(e);
		}
		if (isArchive){
			throw new KDBizException(
					ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行采集。", "CslReportProcessPlugin_131", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void checkOrgMemberPerm(Long modelid) {
		// When the user's restricted model list contains this model the write-permission check is
		// skipped; otherwise the user needs write permission on the current entity.
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(modelid)) {
			return;
		}
		Pair<Long, String> entityPair = this.getCurrentReportCommonParam4Pair()
			.get(SysDimensionEnum.Entity.getNumber());
		Long orgDimId =DimensionServiceHelper.getIdByNum("bcm_dimension", modelid,DimEntityNumEnum.ENTITY.getNumber());
		Set<Long> orgIds = new HashSet<>(2);
		orgIds.add(entityPair.p1);
		if (!PermissionServiceImpl.getInstance(modelid).isAllWritePerm(orgDimId, "bcm_entitymembertree", orgIds)) {
			throw new KDBizException(
				ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。", "CslReportProcessPlugin_14", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void checkProcess() {
		// Collecting into a non-leaf org is allowed only with Process CSTE; leaf orgs may use any
		// process.
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
		IDNumberTreeNode org = MemberReader.findEntityMemberById(this.getModelNumber(), entityPair.p1);
		if (!org.isLeaf()) {
			Map<String, String> commonMap = this.getCommonMemberMap();
			String process = commonMap.get("Process");
			if (!"CSTE".equals(process)) {
				throw new KDBizException(
					ResManager.loadKDString("合并节点集成取数，过程维需切换至CSTE。", "CslReportProcessPlugin_27", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}
	private void filterSchemeByScenarioAndDate(List<Long> schemeIds) {
		// Schemes are filtered by scenario validity and then by single mapped members for the
		// year, entity and period dimensions.
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String entity = map.get(DimTypesEnum.ENTITY).toString();
		
		// 有效期过滤场景
		IntegrationUtil.filterSchemeByScenarioAndDate(this.getModelId(), scenario, period, year, schemeIds);
		
		// 按年、组织、期间的映射成员过滤
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(),
			DimTypesEnum.YEAR.getNumber()), schemeIds, year);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(),
			DimTypesEnum.ENTITY.getNumber()), schemeIds, entity);
		IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(),
			DimTypesEnum.PERIOD.getNumber()), schemeIds, period);
	}


    public void filterSchemeAssignOrg(List<Long> schmeIds) {
        // Each assignment row names a member (the entity, or the propertyvalue for custom rows)
        // and a range. When the range contains the current org, applytype "0" removes the scheme
        // and any other value adds it.
        if(schmeIds.isEmpty()) return;
        String selectProperties = "scheme,entity,entity.id,entity.number,property,propertyvalue,range,applytype";
        // Rows are sorted by scheme and applytype descending, so for one scheme a "0" row is
        // processed after a "1" row. A scheme included and excluded for the same org ends up
        // excluded.
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties,
                new QFilter("scheme", "in", schmeIds).toArray(), "scheme, applytype desc");
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Set<Long> temp = new HashSet<>();
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn != null) {
                Long mId = 0L; String mnumber = null;
                boolean isCustom = false;
                if(entity == null){
                    isCustom = true;
                    DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                    if(ObjectUtils.isEmpty(propertyvalue)){
                        continue;
                    }
                    mId = propertyvalue.getLong("id");
                    mnumber = propertyvalue.getString("number");
                }else {
                    mId = entity.getLong("id");
                    mnumber = entity.getString("number");
                }
                final MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                        RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, Long.valueOf(getModelId()));
                final String applytype = schemeAssign.getString("applytype");
                rangItem.matchItems(c -> {
                    if(kd.bos.dataentity.utils.StringUtils.equals(entityPair.p2, c.number)) {
                        if("0".equals(applytype)) {
                            temp.remove(schemeDyn.getLong("id"));
                        } else {
                            temp.add(schemeDyn.getLong("id"));
                        }
                    }
                });
            }
        }
        // Schemes without a matching assignment are dropped: the result holds only schemes that
        // were added and not removed again.
        schmeIds.clear();
        schmeIds.addAll(temp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //加报表锁
        BcmDLockUtil.lockOpenReport(getView().getPageId());

        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[]{})));
        // shortcut_select and any property named bcm* change the report data. The selected cell is
        // remembered before the parent reloads and selected again afterwards, unless it was
        // recorded as -1.
        boolean isChangeData = "shortcut_select".equals(e.getProperty().getName()) ||e.getProperty().getName().startsWith("bcm");
        if(isChangeData && getSpreadSelector(false) != null) getCurrentReportTabInfo().setSelectCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        super.propertyChanged(e);
        if(isChangeData && (getCurrentReportTabInfo().getSelRow() != -1 && getCurrentReportTabInfo().getSelCol() != -1))
            selectCell(getCurrentReportTabInfo().getSelRow(), getCurrentReportTabInfo().getSelCol());

        //解除报表锁
        BcmDLockUtil.canUnlockOpenReport(getView().getPageId());

        // forcePushCache also releases the open-report lock (see its override).
        forcePushCache();
        showTipsUpdateTemplate();
        mutexControl();
        getView().hideLoading();
    }

    /**
     * 刷新后值更新到前端
     */
    @Override
    public void updateClientSpreadValues() {
        // Consolidation reports re-anchor after values reach the client; anchor is an empty hook
        // here.
        super.updateClientSpreadValues();
        if (isCsl()) {
            anchor();
        }
    }

    @Override
    public void actionSave() {
        // checkmodelWhenSave returning true ends the save at once, but endSave still runs so the
        // client leaves its saving state.
        checkPerm("btn_save");
        if (checkmodelWhenSave()) {
            endSave();
            return;
        }
        // A consolidation report whose AuditTrail maps to ATTotal is saved through the spread JSON
        // round trip ending in actionSaveSpreadJson. Failures set isSaveFail and skip the parent
        // save.
        if (isCsl()) {
            if (isATTotal4Save()) {
                log.startWatch();
                try {
                    invokeSaveSpreadJsonEvent();
                } catch (Throwable t) {
                    getPageCache().put("isSaveFail", "true");
                    getView().showErrorNotification(t.getMessage());
                    log.error("actionSave------------" + ThrowableHelper.toString(t));
                }
                return;
            }
        }
        super.actionSave();
        // After a CSTE/EntityInput save for an entity whose merge data source is CSTE, ATTotal
        // data is copied forward. When CT is dynamically stored the script goes straight from CSTE
        // to IRpt, otherwise through CT, and the Rpt convert status is reset.
        if (isCSTE_EntityInput() && checkMergeDataSource()) {
            if (MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
                runAuditTrailProcess("CSTE", "IRpt");
            } else {
                //CSTE转CT
                runAuditTrailProcess("CSTE","CT");
                //CT转IRpt
                runAuditTrailProcess("CT","IRpt");
            }
            Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
            ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(), Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()), "Rpt");
        }
    }

    @Override
    public void checkAndInitExtFixValue(Cell cell, PositionInfo positionInfo, boolean isExtArea) {
        try {
            if (isExtArea && positionInfo != null && positionInfo.getExtendInfo()!=null) {
                String extCol = getSpreadModel().getExtHeadCol2(cell.getRow(), cell.getCol());
                Map<String, Integer> dimNum2Indexs = getSpreadModel().getExtHeadInfoColNum2Indexs(positionInfo);
                List<Map<String, Object>> cellValues = new ArrayList<>();
                List<String> cols = positionInfo.getExtendInfo().getFixValueMap().keySet().stream().collect(Collectors.toList());
                Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, getModelId());
                // Only other columns of the same row that are new (EXTROWPKID 0), unchanged and
                // empty get their fixed value.
                for (Map.Entry<String, String> col2FixValue : positionInfo.getExtendInfo().getFixValueMap().entrySet()) {
                    if (!col2FixValue.getKey().equals(extCol) && dimNum2Indexs.containsKey(col2FixValue.getKey())) {
                        String fixValue = col2FixValue.getValue();
						Cell fixCell = getEffectiveSheet().getCell(cell.getRow(), dimNum2Indexs.get(col2FixValue.getKey()));
						if (fixCell!=null && !fixCell.isChangeVal() && fixCell.getValue() == null && fixCell.getEXTROWPKID()!=null && fixCell.getEXTROWPKID()==0) {
							Variant var = new Variant(fixValue);
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(fixValue)) {
                                DataTypeEnum cellDataType = getCellDataType(fixCell);
                                // A fixed value is skipped when it is invalid for the cell type
                                // (non-numeric for numeric types, any value for enum types, a
                                // non-date for date types), or when the column has multi-select F7
                                // values.
                                boolean isInvalid = numExtFields.contains(cellDataType) ? !var.isNumeric() : DataTypeEnum.ENUMTP == cellDataType || (DataTypeEnum.DATETP == cellDataType && !var.isDate());
                                if (isInvalid || multiF7ValueByExtMems.get(col2FixValue.getKey()) != null) {
                                    continue;
                                }
                            }
                            fixCell.setValue(fixValue);
                            cellValues.add(packedUpdateCellMap(fixCell.getRow(), fixCell.getCol(), fixCell.getValue()));
                        }
                    }
                }
                // All filled cells go to the client in one merged update command.
                if (!cellValues.isEmpty()) {
                    mergeInvokeUpdateValueCommands(cellValues);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 当前过程是否为CSTE且审计线索为EntityInput
     *
     * @return 是否为CSTE且审计线索为EntityInput
     */
    protected boolean isCSTE_EntityInput() {
        // Reads the merged page/viewpoint member map, so the check fails when Process or
        // AuditTrail sits on rows or columns.
        Map<String, String> commonMap = getCommonMemberMap();
        if ("CSTE".equals(commonMap.get("Process")) && "EntityInput".equals(commonMap.get("AuditTrail"))) {
            return true;
        }
        return false;
    }

    @Override
    public void actionSaveSpreadJson(String spreadJson) {
        boolean isSuccess;
        try {
            // The success notice appears only for the ATTotal JSON save; the lock notice appears
            // whenever the model has the lock measure.
            saveRecord(spreadJson);
            if (isCsl() && isATTotal4Save())
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CslReportProcessPlugin_30", "fi-bcm-formplugin", new Object[] {}));
            if (OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被保存。",
                                "CslReportProcessPlugin_034_301", "fi-bcm-formplugin", new Object[] {}));
            }
            anchor();
            setModified(false);
            isSuccess = true;
            // save2refresh tells the following refreshReport to keep the cached DataSets.
            ThreadCache.put("save2refresh", 1);
        } catch (Throwable t) {
            getPageCache().put("isSaveFail", "true");
            if (!StringUtils.isEmpty(t.getMessage()))
                getView().showErrorNotification(t.getMessage());
            log.error("actionSave------------" + ThrowableHelper.toString(t));
            isSuccess = false;
        }
        // A differing selected-tab key means the save came from switching tabs: success refreshes
        // into the new tab, failure re-activates the last tab with isNotFireTabSelectListener, so
        // reportTabSelected ignores that activation.
        final String selectKey = getPageCache().get("tabkey_selected");
        ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tabInfo != null && selectKey != null && !selectKey.equals(tabInfo.getTabKey())) {
            if (isSuccess) {
                actionRefresh();
            } else {
                String tabkey = getPageCache().get("tabkey_lastselected");
                getPageCache().put("tabkey_selected", tabkey);
                getPageCache().remove("tabkey_lastselected");
                final Tab tab = this.getControl("reporttab");
                getPageCache().put("isNotFireTabSelectListener", "true");
                tab.activeTab(tabkey);
            }
        } else if (isSuccess && !"true".equals(getPageCache().get("is_confirmsave_closetab"))) {
            if (getPageCache().get("notrefresh") == null) {
                actionRefresh();
                controlSpreadStyle(null);
            } else {
                getPageCache().remove("notrefresh");
            }
        }
        endSave();
        afterSaveReportData();
        if (isTrueFlagInCache("isClosePageConfirm")) {
            getView().close();
            getPageCache().remove("isClosePageConfirm");
        }

        // Selects a tab parked in readytoselect before the save, without adding another listener.
        afterSwitchChangeValue(false);

        // A pending shortcut change is stored as ";"-separated text; only its first part is
        // reloaded.
        String shortcutchangevalues = this.getPageCache().get("shortcutchangevalue");
        if (shortcutchangevalues != null) {
            String[] value = shortcutchangevalues.split(";");
            loadReportDataSelectScheme(value[0], true);
            this.getPageCache().remove("shortcutchangevalue");
        }
        if (getPageCache().get("afsa_cmp") != null) {
            complete();
            getPageCache().remove("afsa_cmp");
        }
        if (getPageCache().get("isTop") != null) {
            getPageCache().remove("isTop");
        }
    }
    private void saveRecord(String spreadJson) {
        // Saves the report record with no extra parameters.
        saveReportRecord(spreadJson, null, false);
    }

    /**
     * 我方公司转换重定位 尤其是我方公司有表标志时候 要同时修改表标志 否则表标志作用到默认展示了
     *
     * @param ps        定位点对象
     * @param cell      当前单元格
     * @param sm        报表管理对象
     * @param newmems   重定位后的维度数组
     * @param isDelRC   是否滑动场景删除RC
     * @return 重定位后的维度数组
     */
    @Override
    protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems, boolean isDelRC) {

        // Rebuilds a cell's member numbers for saving when MyCompany is moved from page/viewpoint
        // to rows/columns. Otherwise, and for unchanged cells or cells with temporary members,
        // newmems is returned as given.
        final List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(sm.getFilter().getViewPointDomain());
        final List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(sm.getFilter().getPageDomain());
        String cubecatalog = getModelNumber();
        boolean isMoveMC = MDDataHandleService.moveMC2RCFromPV(cubecatalog, viewTuples, pageTuples);
        if (isMoveMC) {
            //维度映射表
            Table<String, String, String> assoMembs = MDDataHandleService.getAssoMembs(cubecatalog);
            Recorder<String> orgNum = new Recorder<String>(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
            //定位默认默认值
            String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
            //我方公司是否是表标志
            boolean isMCInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
            //组织是否是表标志
            boolean isOrgInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
            //是否启用根据定位点维度转换我方公司设置
            final boolean isOpen = (Boolean) ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(), () -> ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
            //所有浮动区
            List<RangeModel> rangeModels = ps.getFloatDataArea();
            if (cell.isMdDataDomain() && (cell.isChangeVal() || isDelRC) && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
                boolean hasTempMember = false;
                if (cell.getMemberFromUserObject() != null) {
                    hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
                }
                if (!hasTempMember) {
                    // arrs replaces newmems whenever the cell has a reaction member or CM043 is
                    // on, even when CM043 is off and only association mapping was applied.
                    if (cell.hasReactMember() || isOpen) {
                        List<String> arrs = new ArrayList<>();
                        //我方公司维度 下标
                        int mcIndex = -1;
                        if (cell.getMemberFromUserObject() != null) {
                            for (IDimMember m : cell.getMemberFromUserObject()) {
                                if (m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())) {
                                    mcIndex = arrs.size();
                                }
                                if (!isOrgInPV && m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber()))
                                    orgNum.setRecord(m.getNumber());
                                // Every member except MyCompany is replaced by its non-empty
                                // associated member. The MyCompany position is remembered in
                                // mcIndex, and the entity is taken from the cell when Entity is
                                // not a common dimension.
                                if (!m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber()) && assoMembs.contains(m.getDimension().getNumber(), m.getNumber())
                                        && org.apache.commons.lang3.StringUtils.isNotEmpty(assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
                                    arrs.add(assoMembs.get(m.getDimension().getNumber(), m.getNumber()));
                                } else {
                                    arrs.add(m.getNumber());
                                }
                            }
                        }
                        if (isOpen) {
                            //整个单元格来源我方公司维度
                            if (PositionInfo.isInArea(rangeModels, cell)) {
                                //如果表标志存在我方公司
                                if (isMCInPV) {
                                    //如果我方公司的维度映射是我方公司，没维度映射，取basepoin更新设置
                                    if ("MyCompany".equals(mcNum)) {
                                        BasePointInfo basePoint = ps.getBasePoint(cell);
                                        String bpCovertNum = MDDataHandleService.getMCConvertNum(basePoint.getMyCompanyAutoConvent(), cubecatalog);
                                        if (bpCovertNum.equals("MCNone")) {
                                            //行列取我方公司
                                            arrs.add(bpCovertNum);
                                        } else if (bpCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                            //关联组织，取工作组织
                                            arrs.add(orgNum.getRecord());
                                        } else {
                                            //取表标志上的我方公司
                                            arrs.add(mcNum);
                                        }
                                    } else {
                                        //取表标志上的我方公司
                                        arrs.add(mcNum);
                                    }

                                } else {
                                    //还原浮动区定位上MyCompany的值 到 Entity的值
                                    BasePointInfo basePoint = ps.getBasePoint(cell);
                                    if (basePoint != null) {
                                        BasePointInnerLineInfo mcLine = basePoint.getBasePointInnerLineInfo().stream()
                                                .filter(l -> "MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
                                        // Without MyCompany in the filter, a float cell whose base
                                        // point has a floated, hidden MyCompany line sourced from
                                        // Entity gets the entity written back over its MyCompany
                                        // slot.
                                        if (mcIndex != -1  && mcLine != null && mcLine.isFloated() && mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())) {
                                            arrs.set(mcIndex, orgNum.getRecord());
                                        }
                                    }
                                }
                            } else {
                                if (isMCInPV) {
                                    if ("MyCompany".equals(mcNum)) {
                                        //从维度映射取转换值
                                        String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
                                        if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                            //行列取关联组织
                                            arrs.add(orgNum.getRecord());
                                        } else if (dimCovertNum.equals(SystemVarsEnum.CURRENT.getNumber())) {
                                            //取表标志上的我方公司
                                            arrs.add(mcNum);
                                        } else {
                                            //行列取我方公司
                                            arrs.add(dimCovertNum);
                                        }
                                    } else {
                                        //取表标志上的我方公司
                                        arrs.add(mcNum);
                                    }
                                } else {
                                    if (mcIndex != -1  && "MyCompany".equals(arrs.get(mcIndex))) {
                                        //还原行列
                                        //从维度映射取转换值
                                        String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
                                        if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                            //行列取关联组织
                                            arrs.set(mcIndex, orgNum.getRecord());
                                        }
                                    }
                                }
                            }
                        }
                        newmems = arrs;
                    }
                }
            }
        }
        return newmems;
    }

    @Override
    protected BizRuleExecParam getBizRuleExecParam() {
        // Returns null (no rules run) when the period is closed, the flow is archived, committed
        // or stage-archived, or the report is committed or complete; a page without an entity also
        // returns null.
        AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        if (checkPeriodCanNotSave() || orgCommit2Archive.isStageArchive || orgCommit2Archive.isFlowArchive ||orgCommit2Archive.isFlowCommit
                ||(getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status()) || getCurrentReportStatus().equals(ReportStatusEnum.COMPLETE.status()))) {
            return null;
        }
        //左树无主体数据填报重写
        if (noEntity()) return null;
        BizRuleExecParam p = super.getBizRuleExecParam();
        // Consolidation reports on ATTotal also run the rules for the CWP AuditTrail.
        if (isCsl() && isATTotal() && p != null) {
            p.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"CWP"});
        }
        return p;
    }

    public void selectCurAgain(){
        // Re-runs tab selection for the current tab, the same path a user click takes.
        final Tab tab = this.getControl("reporttab");
        TabSelectEvent evt = new TabSelectEvent(tab, getCurrentReportTabInfo().getTabKey());
        reportTabSelected(evt);
    }

    /**
     * 页签选中事件
     *
     * @param evt 页签选中事件参数
     */
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        try {
            // The report lock is held for the whole selection and released in finally, even when
            // an error is rethrown as a KDBizException.
            BcmDLockUtil.lockOpenReport(getView().getPageId());

            // A one-shot flag set by actionSaveSpreadJson after a failed save; it suppresses
            // exactly one selection event.
            if (isTrueFlagInCache("isNotFireTabSelectListener")) {
                getPageCache().remove("isNotFireTabSelectListener");
                return;
            }
            // Unsaved changes on a savable, non-view, non-MSN template with permission park the
            // target tab in readytoselect and ask to save; the tab switch finishes after the
            // confirmation.
            if (isCanSave() && isModified() && !isView() && getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType() && isHasPerm()) {
                getPageCache().put("readytoselect", evt.getTabKey());
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[]{}), "change_confirm");
            } else {
                checkRep = true;
                super.reportTabSelected(evt);
                if (isCsl()) {
                    // For consolidation reports the newly selected tab is remembered as the last
                    // one, so a later failed save can return to it.
                    getPageCache().put("tabkey_lastselected", getPageCache().get("tabkey_selected"));
                }
                mutexControl();
            }
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
        } finally {
            BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
        }
    }


	
	@Override
	public boolean isCanSave() {
		// With float paging active (page size not -1), a DYNA float template can never be saved
		// from this page. Otherwise saving is allowed unless notSave has been set through
		// setRPTEnable.
		int pageSize = AutoFloatLogicImpl.getPageSizeSetting(getModelId());
		if (pageSize != -1) {
			TemplateModel templateModel = ModelDataProvider.getTemplateModel(getCurrentReportTabInfo().getTemplateId());
			boolean isFloat = TemplateTypeEnum.DYNA.getType() == templateModel.getTemplateType();
			if (isFloat) {
				return !isFloat;
			}
		}
		return getPageCache().get("notSave") == null;
	}

	@Override
	protected void forcePushCache() {
		super.forcePushCache();
		// Every cache push also releases the open-report lock.
		BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
	}

	@Override
	protected void showTipsUpdateTemplate() {
		Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
		// Only "rpt" pages compare dates; a report without a record id (null, 0 or empty) gets no
		// tip.
		if(type != null && "rpt".equals(type.toString())){
			Date modifyTime = this.getTemplateModel().getModifyTime();
			ReportTabInfo reportTabInfo = this.getCurrentReportTabInfo();
			Object reportId = reportTabInfo.getReportId();
			if(reportId == null || LongUtil.toLong(reportId) == 0 || StringUtils.isEmpty(reportId.toString())){
				return;
			}
			DynamicObject object = null;
			try {
				// Query errors are swallowed and leave the record null, which only suppresses the
				// tip.
				object = QueryServiceHelper.queryOne("bcm_reportentity","modifytime,reportstatus", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(reportId))});
			} catch (Exception e){
			}

			if (object != null){
				Date date = object.getDate("modifytime");
				//if not commit
				if (!ReportStatusEnum.COMMIT.status().equals(object.getString("reportstatus")) &&
						!ReportStatusEnum.COMPLETE.status().equals(object.getString("reportstatus"))) {
					// For reports not committed or completed, a template modified after the
					// report's last change gives a tip shown for 3000 ms suggesting a status
					// reset.
					if(modifyTime.after(date)){
						this.getView().showTipNotification(ResManager.loadKDString("报表模板已更新，建议退出编制页面，在编制列表界面对报表进行状态重置，获取最新的模板。", "CslReportProcessPlugin_23", "fi-bcm-formplugin", new Object[0]), Integer.valueOf(3000));
					}
				}
			}

		}
	}

	/**
	 * 处理cellstyle
	 */
	@Override
	public void setSpreadManagerCellFormat(String spreadJson) {
		// After the parent has applied the formats, cells whose client style has a formatter keep
		// it as the cellstyle user object; errors are logged and the parent's result stays.
		try {
			super.setSpreadManagerCellFormat(spreadJson);

			// The first six characters of the payload are dropped, the rest is Base64-decoded and
			// gunzipped, and the JSON is parsed keeping field order.
			String ssjson = new String(
					GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson.substring(6))));

			JSONObject bookObj = JSONObject.parseObject(ssjson, Feature.OrderedField);

			JSONObject sheets = (JSONObject) bookObj.get("sheets");

			for (Map.Entry<String, Object> k : sheets.entrySet()) {
				// 只标记单元格 style中有formatter的
				JSONObject sheet = (JSONObject) k.getValue();
				if (!sheet.containsKey("data")) continue;
				JSONObject data = sheet.getJSONObject("data");
				if (!data.containsKey("dataTable")) continue;
				JSONObject dataTable = data.getJSONObject("dataTable");
				// Each sheet's dataTable is matched against the effective sheet's cells by row and
				// column keys; cells without an entry or without a style formatter are left
				// untouched.
				getEffectiveSheet().iteratorCells(c -> {
					if (!dataTable.containsKey(String.valueOf(c.getRow()))) return;
					if (!dataTable.getJSONObject(String.valueOf(c.getRow())).containsKey(String.valueOf(c.getCol())))
						return;

					JSONObject cellObj = dataTable.getJSONObject(String.valueOf(c.getRow())).getJSONObject(String.valueOf(c.getCol()));
					if (!cellObj.containsKey("style")) return;
					if (!cellObj.getJSONObject("style").containsKey("formatter")) return;

					String formatter = cellObj.getJSONObject("style").getString("formatter");
					c.setUserObject("cellstyle", formatter); // 非空格式化的cell 保留原格式
				});
			}
		}catch (Exception e){
			log.error(e);
		}
	}

	/**
	 * 将压缩的区域数据写回当前sheet的单元格
	 */
	public void rangeValues(String data) {
		try {
			// The first array element is the value list. Its last element is a JSON object with
			// rc, cc, r and c describing the range the values cover.
			JSONArray array = JSONObject.parseArray(JsonSerializerUtil.uncompress(String.valueOf(data)));
			if (array == null || array.size() == 0)
				return;
			JSONArray valueArray = (JSONArray) array.get(0);
			for (int i = 0; i < valueArray.size(); i++) {
				Object val = valueArray.get(i);
				// Text values are trimmed and every scalar value is normalised by
				// SpreadDataModelUtil.dealValue; the trailing range object stays as it is.
				if (val instanceof String) {
					val = BCMStringUtil.trim(val.toString());
				}
				if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
					valueArray.set(i, SpreadDataModelUtil.dealValue(val));
				}
			}

			JSONObject range = (JSONObject) valueArray.get(valueArray.size() - 1);
			int rc = range.getInteger("rc");
			int cc = range.getInteger("cc");
			int r = range.getInteger("r");
			int c = range.getInteger("c");

			Sheet sheet = getEffectiveSheet();
			int maxRowCount = sheet.getMaxRowCount();
			int maxColumnCount = sheet.getMaxColumnCount();

			// A range that is not the whole sheet from 0,0 is logged for diagnosis, but the values
			// are still applied.
			if (maxColumnCount != cc || maxRowCount != rc || r != 0 || c != 0) {
				log.error(getCurrentReportTabInfo().getTabKey() + getCurrentReportTabInfo().getReportId() + " rangeValues-data:" + data);
				log.error(getCurrentReportTabInfo().getTabKey() + getCurrentReportTabInfo().getReportId() + " rangeValues-sheetmaxRowCount:" + maxRowCount + "sheetmaxColumnCount" + maxColumnCount);
				log.error("syncDataAndSave_rc:" + getPageCache().get("syncDataAndSave_rc"));
			}

			currencyScale = getCurrencyScale();
			Recorder<Integer> index = new Recorder<>(0);
			// Values are used one per visited cell in iteration order. With rc=2 and cc=3, six
			// values are read and the range object at index 6 is never read. A null cell still
			// uses up its value.
			sheet.iteratorRangeCells(r, r + rc - 1, c, c + cc - 1, true, true, cell -> {
				Object val = valueArray.get(index.getRecord());
				index.setRecord(index.getRecord() + 1);
				if (val instanceof Number
						|| val instanceof String
						|| val instanceof Character
						|| val == null) {
					if (cell == null) {
						return;
					}
					if (val != null) {
						Variant paramData = new Variant(val);
						Variant cellData = new Variant(cell.getValue());
						// get0UnitValue may replace the posted value with a unit-adjusted one;
						// numeric replacements are stored as BigDecimal, and a null result keeps
						// the posted value.
						Variant checkParam = get0UnitValue(paramData, cellData, cell);
						if (checkParam == null) {
							cell.setValue(paramData.getValue());
						} else {
							cell.setValue(checkParam.isNumeric() ? checkParam.toBigDecimal() : checkParam.getValue());
						}
					} else {
						cell.setValue(val);
					}

					// Multidimensional cells of numeric types lose any non-numeric value; text,
					// enum and date cells keep whatever was posted.
					if (cell.isMdDataDomain()) {
						Variant var = new Variant(cell.getValue());
						DataTypeEnum celldt = getCellDataType(cell);
						if (DataTypeEnum.TXT == celldt
								|| DataTypeEnum.ENUMTP == celldt
								|| DataTypeEnum.DATETP == celldt
								) {
							return;
						} else {
							if (!var.isNull() && !var.isNumeric()) {
								cell.setValue(null);
							}
						}
					}

					DataTypeEnum datatype = getCellDataType(cell);
					afterUpdateValueByDataType(cell, datatype, true);
				}
			});

			// The updated model is cached once after all cells are written.
			cacheSpreadModel();
		} catch (Exception e) {
			log.error(e);
		}
	}

	@Override
	protected void afterDealFloatData() {
		super.afterDealFloatData();
		if (isCsl()) {
			// Consolidation reports run the save rules for AutoCWP after float data is processed.
			// The parent's parameters are used directly, so this override's status checks do not
			// apply here.
			BizRuleExecParam param = super.getBizRuleExecParam();
			param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AutoCWP"});
			BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
		}
	}

	/**
	 * 还原文本数据
	 */
	public void rollbacktxtdata() {
		// Deletes data-recovery records for the selected text cells, so the next smart merge no
		// longer restores the old text values.
		SpreadSelector selector = getSpreadSelector();
		try {
			Map<String, String> commonMemberMap = getCommonMemberMap();
			String cube = getModelNumber();
			//将涉及的所有去重维度成员都添加到对应的set下
			Set<String> scenes = new HashSet<>(16);
			Set<String> orgs = new HashSet<>(16);
			Set<String> years = new HashSet<>(16);
			Set<String> periods = new HashSet<>(16);
			Set<String> cys = new HashSet<>(16);

			List<LinkedHashMap<String, String>> mdMembMaps = new ArrayList<>(16);
			List<String> seq_dims = DimensionServiceHelper.getAllDim(getModelId());
			seq_dims.remove("Extends");
			Sheet sheet = getEffectiveSheet();
			sheet.iteratorRangeCells(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol(), cell -> {
				// Only multidimensional text cells without a "p" or "r" user object are handled.
				if (cell.isMdDataDomain() && cell.getUserObject("p") == null && cell.getUserObject("r") == null) {
					if (DataTypeEnum.TXT == CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel())) {
						Map<String, String> cMemberMap = Maps.newHashMap(commonMemberMap);
						for (IDimMember member : cell.getNotNullMemberUserObject()) {
							cMemberMap.put(member.getDimension().getNumber(), member.getNumber());
						}
						String orgNum = cMemberMap.get(DimTypesEnum.ENTITY.getNumber());
						long orgId = MemberReader.findEntityMemberByNum(cube, orgNum).getId();
						String cyNum = cMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
						String bpNum = cMemberMap.get(DimTypesEnum.PROCESS.getNumber());
						// The currency is translated through the entity and Process (year and
						// period 0) before the member map becomes an ordered map over every model
						// dimension except Extends.
						cyNum = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),orgId,bpNum,cyNum,0L,0L).p2;
						cMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), cyNum);
						LinkedHashMap<String, String> linkMap = MDDataHandleService.trans2LinkMap(cMemberMap, seq_dims);

						// Each cell matches three record keys: the map itself, a copy with the
						// process converted by DCQueryHelper.toNEProcess, and, for CWP, a copy
						// with EntityInput and EIRpt.
						LinkedHashMap<String, String> linkMap_copy = Maps.newLinkedHashMap(linkMap);
						String membNum = DCQueryHelper.toNEProcess(cMemberMap.get(DimTypesEnum.PROCESS.getNumber()));
						linkMap_copy.put(DimTypesEnum.PROCESS.getNumber(), membNum);

						mdMembMaps.add(linkMap);
						mdMembMaps.add(linkMap_copy);

						if ("CWP".equals(linkMap.get(DimTypesEnum.AUDITTRIAL.getNumber()))) {
							LinkedHashMap<String, String> linkMap_at = Maps.newLinkedHashMap(linkMap);
							linkMap_at.put(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
							linkMap_at.put(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
							mdMembMaps.add(linkMap_at);
						}
						String sceneNum = cMemberMap.get(DimTypesEnum.SCENARIO.getNumber());
						String yearNum = cMemberMap.get(DimTypesEnum.YEAR.getNumber());
						String periodNum = cMemberMap.get(DimTypesEnum.PERIOD.getNumber());

						scenes.add(sceneNum);
						orgs.add(orgNum);
						years.add(yearNum);
						periods.add(periodNum);
						cys.add(cyNum);
					}
				}
			});

			// Records are fetched for the collected scenarios, entities, years, periods and
			// currencies; a record is deleted only when its stored JSON equals one of the
			// serialized maps exactly, key order included.
			DynamicObjectCollection doc = MDDataHandleService.getDataRecoverRecords(getModelNumber(), scenes, orgs, years, periods, cys);
			Set<String> membKeys = new HashSet<>(16);
			for (LinkedHashMap<String, String> membMap : mdMembMaps) {
				membKeys.add(JSONObject.toJSONString(membMap));
			}
			List<Long> delIds = new ArrayList<>(16);
			for (DynamicObject dy : doc) {
				if (membKeys.contains(dy.getString("json"))) {
					delIds.add(dy.getLong("id"));
				}
			}
			DeleteServiceHelper.delete("bcm_datacoverrecord", new QFilter[]{new QFilter("id", "in", delIds)});
		}catch (Exception e){
			log.error(e);
			throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
		}

		// This runs after the try, so it appears only when the deletion completed.
		this.getView().showSuccessNotification(ResManager.loadKDString("还原文本数据成功，请重新执行智能合并获取最新数据。", "AbstractMultiReportPlugin_387", "fi-bcm-formplugin", new Object[0]));

		saveOpLog(new OpNameMultiLangEnumBridge("还原文本数据", "AbstractMultiReportPlugin_384", "fi-bcm-formplugin", "rollbacktxtdata"),
				new MultiLangEnumBridge("%1$s,%2$s,%3$s,%4$s 还原文本数据:%5$s。", "AbstractMultiReportPlugin_385", "fi-bcm-formplugin"), selector.toString());

	}

	/**
	 * 过程为IRpt或CS时，将报表单元格对应的数据清空
	 */
	@Override
	protected void saveCvtData2Null() {
		// Clears translated data only on editable pages whose filter Process is IRpt or CS.
		if (!isView()) {
			String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			if (StringUtils.isNotEmpty(process)) {
				if ("IRpt".equals(process) || "CS".equals(process)) {
					Map<String, Map<String, ? extends Object>> allData = getAllData();
					Map<String, String> commonMemberMap = getCommonMemberMap();
					List<String> dimAll = getAllDim();
					// EC and DC are translated to the entity's real currency before the cells are
					// written.
					if (CurrencyEnum.EC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))
						|| CurrencyEnum.DC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
						String currencyNumber = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
						String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
						Pair<String,String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),(long)getRealOrgInfo().p1,processNumber,currencyNumber,0L,0L);
						commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(),pair.p2);
					}
					doCleanData(allData, commonMemberMap, dimAll);
				}
			}
		}
	}

	/**
	 * 将源过程的审计轨迹合计数运行到目标过程的录入实体上
	 */
	private void runAuditTrailProcess(String sourceBPNum, String targetBPNum) {
		// Builds a run script that writes the source process's ATTotal value into the target
		// process's EntityInput member, scoped to the current common members. For CSTE→CT:
		// [EntityInput, CT] = [ATTotal, CSTE].
		RunScriptBuilder run = new RunScriptBuilder(getModelNumber());
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput")
				.addPair(PresetConstant.PROCESS_DIM, targetBPNum));
		run.appendEqualSign();
		run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal")
				.addPair(PresetConstant.PROCESS_DIM, sourceBPNum));
		run.endRunExpress();
		// Page and viewpoint members form the scope first; filter dimensions not already among
		// them are added by resolving their member ids to numbers.
		getCommonMemberMap().forEach((d, m) -> addRunScope(sourceBPNum, run, d, m));
		commonFilterMap().forEach((d, mid) -> {
			String dimnum = DimEntityNumEnum.getNumberByEntieyNum(d);
			if (!getCommonMemberMap().containsKey(dimnum)) {
				String m = MemberReader.findMemberById(getModelId(), d, mid).getNumber();
				addRunScope(sourceBPNum, run, dimnum, m);
			}
		});
		run.runScript();
	}

	private void addRunScope(String sourceBPNum, RunScriptBuilder run, String dimnum, String memnum) {
		// Translated currencies are scoped to the entity's real currency for the source process;
		// AuditTrail and Process are never scoped, because the script sets them itself.
		if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && CurrencyTool.isTransCurrency(memnum)) {
			String cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long)getRealOrgInfo().p1, sourceBPNum, memnum, 0L, 0L).p2;
			run.addDimensionScope(DimTypesEnum.CURRENCY.getNumber(), new String[]{cur});
		} else if (!PresetConstant.AUDITTRIAL_DIM.equals(dimnum) && !PresetConstant.PROCESS_DIM.equals(dimnum)) {
			run.addDimensionScope(dimnum, new String[]{memnum});
		}
	}

	/**
	 * Empty here; protected so a subclass can move the view after refreshes and saves.
	 */
	protected void anchor(){
	}

	/**
	 * 将数值、非末级数值和文本单元格在折算差异审计轨迹上的数据保存为空
	 */
	private void doCleanData(Map<String, Map<String, ? extends Object>> allData, Map<String, String> commonMemberMap,
			List<String> dimAll) {
		// Writes null into the convert-difference AuditTrail for every numeric, non-leaf numeric
		// and text cell of the report; nothing is saved when all three buckets are empty.
		Set<String> cells = new HashSet<>(16);
		cells.addAll(allData.get("number").keySet());
		cells.addAll(allData.get("number_unleaf").keySet());
		cells.addAll(allData.get("txt").keySet());
		if (cells.isEmpty()) {
			return;
		}
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[]{measure});
		OlapCommandUtil.addSourceMeasure(getModelNumber(), info, OlapSourceEnum.M1);
		info.setDimensions(dimAll.toArray(new String[0]));
		CellSet cellSets = new CellSet(dimAll.toArray(new String[0]), new String[]{measure});
		// The convert-difference AuditTrail member comes from the model's base convert formula
		// (scheme 0) and replaces the AuditTrail in every written tuple.
		String cvtAt = ConvertSchemeServiceHelper.getBaseConvertFormula(getModelId(), 0L).getCvtDiffAudittrial();
		cells.forEach(k -> {
			List<String> difMembers = new ArrayList<>(10);
			Map<String, String> memberMap = new HashMap<>(16);
			memberMap.putAll(commonMemberMap);
			// 单元格键形如 维度:成员,维度:成员
			String[] ds = k.split(",");
			for (String dim : ds) {
				String[] pair = dim.split(":");
				memberMap.put(pair[0], pair[1]);
			}
			// The tuple follows the order of dimAll. The key "Account:A1,Entity:E1" over common
			// members gives A1 and E1 in their dimension positions and the convert-difference
			// member for AuditTrail.
			dimAll.forEach(d -> {
				if (d.equals(PresetConstant.AUDITTRIAL_DIM)) {
					difMembers.add(cvtAt);
				} else {
					difMembers.add(memberMap.get(d));
				}
			});
			cellSets.set(difMembers.toArray(new String[0]), measure, null);
		});
		OlapServiceHelper.saveData(info, cellSets, getModelNumber(), true, false);
	}



    public void setItemByNumber(Object args){
        // Only a LinkedHashMap with r, c and v is handled; anything else is ignored and failures
        // are logged.
        if(args instanceof LinkedHashMap) {
            try {
            LinkedHashMap<String, Object> values = (LinkedHashMap)args;
            int row = (int)((LinkedHashMap<?, ?>) args).get("r");
            int col = (int)((LinkedHashMap<?, ?>) args).get("c");
            String val = (String)((LinkedHashMap<?, ?>) args).get("v");

            PositionInfo ps = TemplateFloatUtil.getPositionInfoByRowAndCol(getSpreadModel(), row, col);
            BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), row, col);
            RangeModel rangeModel = new RangeModel(col, col, row, row);
            List<LinkedHashMap<String, Object>> dataValues = Lists.newArrayList(values);
            // The cell's dynamic members and the base point's in-scope members are stored in
            // inherited fields for the float member dialogs.
            result =  FloatLogicImpl.getMemObjMapByCells(
                    FloatLogicImpl.getCellDynaDimValues(dataValues, refBasePointInfo, ps), getTemplateModel());
            inScopeMember = FloatLogicImpl.getInScopeMember(this.getSpreadModel(), refBasePointInfo, this.getModelId());
            // Nothing more happens when silent members are on globally. Otherwise isNoTipFloatMem
            // chooses between checking and saving the member directly and pasting through the
            // float dialog.
            if (!ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
                if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                    FloatLogicImpl.checkAndsaveMember(this, rangeModel.getAreaRangeStr(),this.getSpreadModel(), dataValues
                            , this.getPageCache(), result, inScopeMember);
                } else {
                    FloatLogicImpl.pasteFloat(this, rangeModel.getAreaRangeStr(), this.getSpreadModel(), dataValues
                            , this.getPageCache(), result, inScopeMember);
                }
            }

        } catch (Exception e) {
            log.error(e);
        }
      }
    }

    protected Map<String, String> getCommonMemberMap(){
        // Page members are added first and viewpoint members second, so a viewpoint member
        // replaces a page member of the same dimension. Each call returns a new map that callers
        // may change.
        Map<String, String> commonMemberMap = new HashMap<>();
        getSpreadModel().getFilter().getPageDomain().getAllMembers()
                .forEach(m->commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));

        getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
                .forEach(m->commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
        return commonMemberMap;
    }

    private List<String> getAllDim(){
        List<String> allDim = new ArrayList<>();
        // Dimension numbers are returned in the model's dseq order, which fixes the tuple order in
        // doCleanData.
        QueryServiceHelper.query("bcm_dimension", "number",
                        new QFilter[]{ new QFilter("model", "=", getModelId()) }, "dseq")
                .forEach(e -> allDim.add(e.getString("number")));
        return allDim;
    }

    private Map<String, Map<String, ? extends Object>> getAllData(){
        Map<String, Map<String, ? extends Object>> data = new HashMap<>();
        Map<String, BigDecimal> numberData = new HashMap<>();
        Map<String, BigDecimal> unleafNumberData =new HashMap<>();
        Map<String, Object> txtData = new HashMap<>();
        StringBuilder sb =new StringBuilder();
        for(PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()){
            // Area ranges such as "B3:D10" are turned into points with x as column and y as row,
            // and every cell in the rectangle is visited.
            String[] range = p.getAreaRange().split(":");
            int[] startXY= ExcelUtils.pos2Point(range[0]).toArray();
            int[] endXY= ExcelUtils.pos2Point(range[1]).toArray();
            for(int r = startXY[1]; r <= endXY[1]; r++){
                for(int c = startXY[0]; c <= endXY[0]; c++){
                    Cell  cell = getEffectiveSheet().getCell(r,c);
                    if(isDiffableCell(cell)){
                        sb.setLength(0);
                        // The key lists the cell's members sorted by dimension number as
                        // "Dim:Member," and the trailing comma is removed: Entity E1 and Account
                        // A1 give "Account:A1,Entity:E1".
                        cell.getMemberFromUserObject().stream()
                                .sorted((a, b) -> a.getDimension().getNumber().compareTo(b.getDimension().getNumber()))
                                .forEach(m ->sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber()).append(','));
                        // A numeric cell counts as leaf unless any of its members is non-leaf or a
                        // label; non-numeric values go to the text bucket as strings or null.
                        boolean isLeaf = !cell.getMemberFromUserObject().stream().anyMatch(m-> isNoneLeafOrLableMember(m));
                        if(sb.length()>0){
                            if(!cell.getVariant().isNumber()) {
                                txtData.put(sb.deleteCharAt(sb.length() - 1).toString()
                                        , cell.getValue() != null ? cell.getValue().toString() : null);
                            }else{
                                if(isLeaf) {
                                    numberData.put(sb.deleteCharAt(sb.length() - 1).toString()
                                            , cell.getVariant().toBigDecimal());
                                }else{
                                    unleafNumberData.put(sb.deleteCharAt(sb.length() - 1).toString()
                                            , cell.getVariant().toBigDecimal());
                                }
                            }
                        }
                    }
                }
            }
        }
        data.put("number", numberData);
        data.put("number_unleaf", unleafNumberData);
        data.put("txt", txtData);
        return data;
    }

    private boolean isDiffableCell(Cell cell) {
        // A cell counts only when it is multidimensional and has at least one member.
        return cell.isMdDataDomain()
                && cell.getMemberFromUserObject() != null
                && ! cell.getMemberFromUserObject().isEmpty();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Each branch is selected by the callback action id set when the dialog was opened.
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if("btn_schemecollect".equals(actionId) && evt.getReturnData() != null){
            // 集成采集之前 先将原模版数据清空
            ThreadCache.put("mdsave.ose", OlapSourceEnum.I1);
            callBackAllClean();
            ThreadCache.remove("mdsave.ose");
            Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
            IDataModel model = this.getModel();
            Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
            Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
            Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
            Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
            Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
            DynamicObject currencyDim = model.getDataEntity().getDynamicObject(SysDimensionEnum.Currency.getMemberTreefrom());
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) evt.getReturnData();
            DynamicObjectCollection col = new DynamicObjectCollection();
            for (DynamicObject schemeDyn : BusinessDataServiceHelper.load(selectRows.stream().map(row -> row.getPrimaryKeyValue()).toArray(),  MetadataServiceHelper.getDataEntityType("bcm_isscheme"))) {
                col.add(schemeDyn);
            }

            // When entity, period, year or the currency field is missing, only a tip appears, but
            // the operation log below is still written.
            if (entityPair == null || periodPair == null || yearPair == null || currencyDim == null) {
                this.getView().showTipNotification(ResManager.loadKDString("视点页面维中不存在组织/期间/财年/币种。", "CslReportProcessPlugin_18", "fi-bcm-formplugin"));
            } else {
                try {
                    Pair<Long, String> _currencyPair = Pair.onePair(currencyDim.getLong("id"), currencyDim.getString("number"));
                    // A false result means the collect went to the background, so the page only
                    // shows a tip; any exception shows its first cause and returns before the
                    // refresh.
                    boolean asyn = IntegrateDispatcher2.submitTask(true, (Long) entityPair.p1, col, _currencyPair, Pair.onePair(this.getModelId(), this.getModelNumber()), scene, currencyPair, yearPair, periodPair, Sets.newHashSet(getTemplateId()), ctx -> {
                        ctx.putCustomParam("isFromProcess", true);
                        ctx.putCustomParam("pageDomain", this.getSpreadModel().getFilter().getPageDomain());
                        ISSchemeDataCollectHelper.collectRpt(ctx, this);
                    });
                    if (!asyn) {
                        this.getView().showTipNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "CslReportProcessPlugin_16", "fi-bcm-formplugin"), 3000);
                        return;
                    }
                } catch (Exception e) {
                    this.getView().showTipNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                    return;
                }

                // A synchronous collect refreshes the report and then saves after recalculation,
                // so the collected values are stored.
                this.refresh();
                this.invokeSaveSpreadJsonAfterCalculate();

                this.getView().showSuccessNotification(ResManager.loadKDString("采集完成，相关结果可到集成日志中进行查看。", "CslReportProcessPlugin_17", "fi-bcm-formplugin"), 3000);
            }
            Set<String> numbers = col.stream().map(c -> c.getString("number")).collect(Collectors.toSet());
            this.writeMultiLangLog(new OpNameMultiLangEnumBridge("集成取数", "CslReportProcessPlugin_25", "fi-bcm-formplugin", "schemecollect"), new OPDescMultiLangEnumBridge("体系，方案编码：%s，执行成功", "CslReportProcessPlugin_26", "fi-bcm-formplugin", new String[]{String.join(",", numbers)}));
        }if ("import".equals(actionId) && evt.getReturnData() != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "CslReportProcessPlugin_19", "fi-bcm-formplugin"));
            this.refresh();
        } else if ("extty_callback".equals(actionId)) {
            extTYCallback();
        } else if("mergeByTemplate".equals(actionId)) {
            Object data = evt.getReturnData();
            if (data != null) {
                execMergeSumBYTemplate((Boolean) data);
            }
        } else if("mergesum_callback".equals(actionId)) {
            execMergeSumByTplCallBack();
        }

        if("bcm_tableadjustment_exten".equals(actionId) && evt.getReturnData() != null){
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7", "fi-bcm-formplugin"));
            this.refresh();
        }

        if("bcm_tableadjustment".equals(actionId) && evt.getReturnData() != null){
            this.execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
            //调整后自动生成期初
            this.generateDataOfCurrPeriodOrYDT();
            this.generateBeginPeriodCarry();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7", "fi-bcm-formplugin"));
            this.refresh();
            //保存完之后重新设置背景色
            setICMemeberBackgroundColor();
        }

        // The chosen merge type is compared with the KEEPENTITY type to decide whether source
        // entities are kept.
        if ("bcm_extmergetype".equals(actionId) && evt.getReturnData() != null) {
            this.extTY(ExtMergeEnum.KEEPENTITY.getType().equals(evt.getReturnData().toString()));
        }
        // Selected enum values are joined with the separator of the first value's enum item and
        // written into the selected cell, then pushed to the client and cached.
        if ("enumTreeF7Param".equals(actionId) && evt.getReturnData() != null) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) evt.getReturnData();
            List<Object> ids = listSelectedRows.stream().map(m -> m.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObjectCollection enumvalueDoc = QueryServiceHelper.query("bcm_enumvalue_new", "enumvalue,enumitemid",
                    new QFilter("id", "in",ids).toArray());
            if (!enumvalueDoc.isEmpty()) {
                List<String> enumNames = enumvalueDoc.stream().map(e -> e.getString("enumvalue")).collect(Collectors.toList());
                Long enumitemId = enumvalueDoc.stream().findFirst().get().getLong("enumitemid");
                DynamicObject enumitemDy = QueryServiceHelper.queryOne("bcm_enumitem_new","multiseparator",new QFilter("id", "=",enumitemId).toArray());
                String multiseparator = enumitemDy.getString("multiseparator");
                String value = String.join(multiseparator, enumNames);
                if (getSpreadSelector()!= null) {
                    Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
                    cell.setValue(value);
                    this.invokeJsupdateCellValues(cell.getRow(), cell.getCol(), cell.getValue());
                    this.cacheSpreadModel();
                }
            }
        }
    }

    private boolean checkMergeDataSource() {
        // For a copied entity the merge setting is read from the entity it was copied from
        // (copyfromId not 0).
        Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
        QFBuilder builder = new QFBuilder();
        Long orgid = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        IDNumberTreeNode entity = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", orgid);
        Long baseId = entity.getCopyfromId() != 0L ? entity.getCopyfromId() : entity.getId();
        builder.add("org", "=", baseId);
        builder.add("scenario", "=", ids.get(DimTypesEnum.SCENARIO));
        builder.add("year", "=", ids.get(DimTypesEnum.YEAR));
        builder.add("period", "=", ids.get(DimTypesEnum.PERIOD));
        builder.add("model", "=", this.getModelId());
        DynamicObject dot = QueryServiceHelper.queryOne("bcm_mergesetentity", "mergedatasource", builder.toArray());
        // True only when a merge setting exists for the scenario, year and period and its data
        // source is CSTE.
        return dot != null && MergeDataSourceEnum.CSTE.getIndex().equals(dot.getString("mergedatasource"));
    }

    @Override
    protected void setPageComponentEnable(){
        // Page dimensions are enabled only when an entity exists; the Entity page field is enabled
        // only in the HW app, and only when Entity is not also a filter dimension.
        for(IDimension page : getSpreadModel().getFilter().getPageDomain().getDimensions()){
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
            if(!DimTypesEnum.ENTITY.getNumber().equals(page.getNumber())){
                setRPTEnable(!noEntity(), f7key);
            }else {
                Set<String> nums = getSpreadModel().getFilter().getFilterDomain()
                        .getDimensions().stream().map(d->d.getNumber()).collect(Collectors.toSet());
                if(!nums.contains(page.getNumber())) {
                    setRPTEnable(ConfigServiceHelper.isHwApp(), f7key);
                }
            }
        }

        // Filter dimensions are always enabled, and this runs after the page loop, so it wins for
        // any dimension that appears in both.
        for(IDimension page : getSpreadModel().getFilter().getFilterDomain().getDimensions()){
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
           setRPTEnable(true, f7key);
        }

        setRPTEnable(!noEntity(), "shortcut_select");
    }

    @Override
    protected void afterSwitchChangeValue(boolean addTabListener){
        // Consumes the tab parked during the save confirmation; clearing the modified flag first
        // stops the selection from asking again.
        String tapkey = getPageCache().get("readytoselect");
        if(StringUtils.isNotEmpty(tapkey)){
            this.setModified(false);
            getPageCache().remove("readytoselect");
            forcePushCache();
            Tab reporttab = this.getControl("reporttab");
            if(reporttab != null){
                if(addTabListener) {
                    reporttab.addTabSelectListener(this::reportTabSelected);
                }
                reporttab.selectTab(tapkey);
            }
        }
    }

    @Override
    protected void mutexControl() {
        // A denied mutex locks the toolbar and sheet only when the same user is also logged in
        // from more than one IP; requestMutex has already set pageCache_locked either way.
        if (!isNeedMutexLock()) {
            return;
        }
        String mutexKey = getMutexKey();
        boolean success = this.requestMutex(mutexKey);
        if (!success && isCurUserMultiIPLogin()) {
            lockToolbar(success);
            lockSheet(!success);
        }
    }

    private boolean isCurUserMultiIPLogin() {
        // Counts the distinct login IPs among the user's open sessions (no logout time), at most
        // 10000 newest; more than one IP means true.
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        QFilter logouttimeFilter = new QFilter("logouttime", "=", null);
        QFilter userFilter = new QFilter("userid", "=", currUserId);
        DynamicObjectCollection onlineRecords = QueryServiceHelper.query("bos_smc_onlinesession_his",
                "userid,username,loginip,client,logintime", new QFilter[]{logouttimeFilter, userFilter}, "logintime desc", 10000);
        Set<String> ips = onlineRecords.stream().map(m -> m.getString("loginip")).collect(Collectors.toSet());
        log.info(String.join(",", ips));
        if (ips.size() > 1) {
            return true;
        }
        return false;
    }

    private String getMutexKey() {
        // EC and DC are replaced by the entity's actual currency number for the year and period,
        // so EC and DC views of the same data share a key.
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(this.getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        if ("EC".equals(currency) || "DC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year, Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }
        String isOnlyQuery = (String) this.getView().getFormShowParameter().getCustomParam("isonlyquery");
        // The key is an MD5 of "org,template,scenario,year,period,currency,isonlyquery", e.g.
        // "E01,1001,S01,FY01,M01,CNY,true"; a missing query flag shows up as "null" in the string.
        return kd.fi.bcm.fel.common.StringUtils.stringToMD5(String.format("%s,%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency,isOnlyQuery));
    }


    private boolean requestMutex(String mutexKey) {
        String oldkey = getLocalMutexKey();
        String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin");
        // The mutex counts as held when the service grants it or when the key equals the one this
        // tab already holds.
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_reportentity", opDesc) || mutexKey.equals(oldkey);
        if (!mutex) {
            // On denial the old key is released before pageCache_locked is set; once that flag
            // exists, releaseOldMutexLock and releaseAllMutex release nothing for this page.
            releaseOldMutexLock(oldkey);
            // 解锁后，进入页面，提示已锁定，只能查看
            getPageCache().put("pageCache_locked", "true");
            // 判断是否同用户多IP，则需提示
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_reportentity", opDesc);
            if (lockInfo != null && isCurUserMultiIPLogin()) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }
        } else{
            // On success the new key is stored for this tab and a different previous key is
            // released, so a tab holds at most one key.
            setLocalMutexKey(mutexKey);
            if(!mutexKey.equals(oldkey)){
                releaseOldMutexLock(oldkey);
            }
        }
        return mutex;
    }

    @Override
    protected void closeTab(String key) {
        BcmDLockUtil.lockOpenReport(getView().getPageId());
        // Closing a tab releases the stored key twice, through releaseOldMutexLock and directly;
        // the open-report lock covers the whole close.
        if (key != null && !key.isEmpty()) {
            String mutexHolder = this.getLocalMutexKey();
            if (mutexHolder != null) {
                this.releaseOldMutexLock();
                String opDesc = ResManager.loadKDString("修改",
                        "MultiViewTemplateProcess_62",
                                "fi-bcm-formplugin");
                MutexServiceHelper.release(mutexHolder, "bcm_reportentity", opDesc);
            }
        }
        super.closeTab(key);
        BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
    }

    @Override
    protected void setLocalMutexKey(String mutexKey) {
        String number;
        if(isSortByEntity()) {
            number = getTemplateModel().getNumber();
        }else{
            Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
            String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
            number = orgNumber;
        }
        getView().getMainView().getPageCache().put(getView().getPageId() + number + "pageCache_oldMutexKey", mutexKey);
    }

    @Override
    protected String getLocalMutexKey() {
        String number = getMutexLockNumber();
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    protected String getLocalMutexKey(String tmpNumber,String orgNumber) {
        // Same lookup for a given template and org number, used when the tab is not the current
        // one.
        String number = getMutexLockNumber(tmpNumber,orgNumber);
        return getView().getMainView().getPageCache().get(getView().getPageId() + number + "pageCache_oldMutexKey");
    }

    private String getMutexLockNumber(){
        String number;
        if(isSortByEntity()) {
            number = getTemplateModel().getNumber();
        }else{
            Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
            String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
            number = orgNumber;
        }
        return number;
    }

    private String getMutexLockNumber(String tmpNumber,String orgNumber){
        // Chooses the template number when sorted by entity and the org number otherwise, matching
        // setLocalMutexKey.
        String number;
        if (isSortByEntity()) {
            number = tmpNumber;
        } else {
            number = orgNumber;
        }
        return number;
    }

    @Override
    protected boolean isSortByEntity(){
        // Only a true result is cached; a false result deserializes the postman again on every
        // call, and a missing postman throws.
        if(this.getPageCache().get("isSortByEntity") != null){
            return true;
        }
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }
        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
        if(postman.isSortByEntity()){
            getPageCache().put("isSortByEntity", "1");
        }
        return postman.isSortByEntity();
    }

    @Override
    protected boolean isNeedMutexLock() {
        // Mutex locking applies only outside source pages, with global P001 on, a mutexisolation
        // parameter present and a main view available.
        if (isSource()) {
            return false;
        }
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            return false;
        }
        if (StringUtils.isEmpty(getMutexCacheKey())) {
            return false;
        }
        return !ObjectUtils.isEmpty(getView().getMainView());
    }

    /**
     * 释放上一次的互斥锁
     *
     * @param key 表单的互斥缓存key
     */
    protected void releaseOldMutexLock(String key) {
        String locked = getPageCache().get("pageCache_locked");
        // Releases the key only when one is given and this page never recorded pageCache_locked,
        // and clears the stored key when it is the tab's current one.
        if (StringUtils.isNotEmpty(key) && StringUtils.isEmpty(locked)) {
            if (!isNeedMutexLock()) {
                return;
            }
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin");
            MutexServiceHelper.release(key, "bcm_reportentity", opDesc);
            if (key.equals(getLocalMutexKey())) {
                setLocalMutexKey(null);
            }
        }
    }

    @Override
    public void forceReleaseMutex() {
        if (!isNeedMutexLock()) {
            return;
        }
        // The confirmation appears only when the shared mutex cache lists the current key; the
        // answer arrives in confirmCallBack.
        Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
        if (mutexCache != null && mutexCache.containsKey(getMutexKey())) {
            getView().showConfirm(
                ResManager.loadKDString("请确认是否强制解锁。", "AbstractMultiReportPlugin_0",
                    "fi-bcm-formplugin", new Object[0]), "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("forceReleaseMutex", this));
        }
    }

    @Override
    protected String getMutexCacheKey() {
        // The mutexisolation parameter; an empty value turns mutex locking off.
        return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases every tab's key when the page is released.
        releaseAllMutex();
    }

    private void releaseAllMutex(){
        // For each tab the stored key is located by template and org number, released and
        // overwritten with null. The whole loop stops when isNeedMutexLock is false.
        for(ReportTabInfo tab : getReportTabInfoManager().getTabs()){
            TemplateModel templateModel = ModelDataProvider.getTemplateModel(tab.getTemplateId());
            String tmpNumber = templateModel.getNumber();
            String orgNum = MemberReader.findMemberById(getModelId(),"bcm_entitymembertree", Long.valueOf(tab.getOrg())).getNumber();
            String mutexHolder= getView().getMainView().getPageCache().get(getView().getPageId() + getMutexLockNumber(tmpNumber,orgNum) + "pageCache_oldMutexKey");
            if(mutexHolder != null){
                String locked = getPageCache().get("pageCache_locked");
                if (StringUtils.isNotEmpty(mutexHolder) && StringUtils.isEmpty(locked)) {
                    if (!isNeedMutexLock()) {
                        return;
                    }
                    String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin");
                    MutexServiceHelper.release(mutexHolder, "bcm_reportentity", opDesc);
                    getView().getMainView().getPageCache().put(getView().getPageId() + getMutexLockNumber(tmpNumber,orgNum)+"pageCache_oldMutexKey",null);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // On a confirmed force release the toolbar and sheet are unlocked and the key is requested
        // and stored again for this page.
        if ("forceReleaseMutex".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            String mutexCacheKey = getMutexKey();
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin");
            boolean success = MutexServiceHelper.release(this.getMutexKey(), "bcm_reportentity", opDesc);
            if (success) {
                lockToolbar(true);
                lockSheet(false);
                requestMutex(mutexCacheKey);
                setLocalMutexKey(mutexCacheKey);
                getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。",
                    "AbstractMultiReportPlugin_120", "fi-bcm-formplugin",
                    new Object[0]));
            }
        }
    }

    private void lockSheet(boolean islock) {
        // Locks or unlocks the whole used sheet area from 0,0 on the client.
        Sheet sheet = getEffectiveSheet();
        if (islock) {
            new SpreadEasyInvoker(this.getClientViewProxy(), "report").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        } else {
            new SpreadEasyInvoker(this.getClientViewProxy(), "report").unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        }
    }

    @Override
    protected boolean isPC() {
        // Falls back to the parent when the page has no currency or process field, no common ids
        // or no entity id.
        DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ?
            getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        DynamicObject process = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_processmembertree") ?
            getModel().getDataEntity().getDynamicObject("bcm_processmembertree") : null;
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        if (currency == null || process == null || ids == null) {
            return super.isPC();
        }
        String queryCurrency = null;
        Object entity = ids.get(DimTypesEnum.ENTITY);
        if(entity!=null){
            DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(
                Long.parseLong(entity.toString()),
                Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
            if (orgCurrency!=null) {
                queryCurrency = orgCurrency.getString("number");
            }
            // Translates the selected currency through the entity and process and returns true
            // when it differs from the entity's currency: IRpt with EC translating to CNY for a
            // CNY entity gives false.
            Pair<String, String> OrgAndCurbyOrgId=TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) entity,process.getString("number"), currency.getString("number"), 0L, 0L);
            return !OrgAndCurbyOrgId.p2.equals(queryCurrency);
        }else{
            return super.isPC();
        }
    }

    @Override
    protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
        // Source pages hide the context menu entirely and skip the parent's styling.
        if (isSource()) {
            SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), this.getSpreadKey(),
                    MapInitHelper.ofMap("isHide", true));
            return;
        }
        super.setSpreadCommonStyle(invoker);
        // 关键此处需要控制快捷表式调整菜单在查询主页面此处不显示
        if (getTemplateModel().isSaveByDim() && !isFromQuery()) {
            invoker.addContextMenuItem("tableAdjust",
                ResManager.loadKDString("快捷表式调整", "AbstractMultiReportPlugin_238",
                    "fi-bcm-formplugin", new Object[0]),
                new String[] {"viewport"});
        }
    }

    @Override
    protected void addSpecialMeniItems1(SpreadEasyInvoker invoker) {
        if (getTemplateModel().isSaveByDim() && !isFromQuery()) {
            invoker.addContextMenuItem("tableAdjust",
                ResManager.loadKDString("快捷表式调整", "AbstractMultiReportPlugin_238",
                    "fi-bcm-formplugin", new Object[0]),
                new String[] {"viewport"});
        }
    }

    @Override
    protected void addSpecialMeniItems2(SpreadEasyInvoker invoker) {
    }

    public void queryOlapOp() {
        // A cell carrying a "p" user object counts as lacking permission, so no audit log opens.
        checkPerm("queryOlapOp");
        Map<String, Object> cellInfo = this.getCellInfo();
        if (cellInfo == null) {
            return;
        }
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        if (cell.getUserObject("p") != null) {
            getView().showTipNotification(ResManager.loadKDString("无可查看的数据：用户无权限。", "AbstractMultiReportPlugin_856", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();
        logPageParam.setVisibleFalse(Lists.newArrayList(new String[] {"model"}));
        // The audit log page opens for the selected cell's dimension-to-member map with the model
        // field hidden.
        OlapAuditServiceHelper.openOpLogPage(this.getView(), this.getModelId(), (Map)cellInfo.get("dimNumber2MembNumber"), logPageParam);

    }

    @Override
    protected void initDefaultFirstFilterDomain(ORM orm) {
        super.initDefaultFirstFilterDomain(orm);
    }

    private void openAnalysisHelperView(boolean isCellSelect) {
        // With isCellSelect true the helper is only refreshed: a missing cached page id or a
        // closed helper view ends the call, and a stale id is removed.
        String pageId = getPageCache().get("AnalysisHelperPageId");
        if(pageId==null && isCellSelect){
            return;
        }
        IFormView helperView = getView().getMainView().getView(pageId);
        if(helperView == null && isCellSelect){
            getPageCache().remove("AnalysisHelperPageId");
            return ;
        }
        boolean isOpenForm = helperView == null;
        Map<String, String> commonMemberMap = getCommonMemberMap();
        //货币
        dealCurrency(commonMemberMap);
        SpreadSelector selector = getSpreadSelector();
        Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
        List<Map<String, Integer>> selections = selector.getSelections();
        // When opening, any invalid cell throws at once; when refreshing, the message is handed to
        // the helper instead.
        String errorMsg = checkAndBuildCells(isOpenForm, commonMemberMap, selector, selectedCellsInfoMap, selections);
        // Cells with identical member maps are merged before the permission check.
        selectedCellsInfoMap = getDuplicateRemovalSelectCellsInfoMap(selectedCellsInfoMap);
        if (StringUtils.isEmpty(errorMsg)) {
            QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(
                MemberReader.findModelNumberById(this.getModelId()));
            new ReportStyleHandle(this).addCommonDimensions(queryStatusCommandInfo);
            errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(queryStatusCommandInfo,
                commonMemberMap, selectedCellsInfoMap, false);
            if (StringUtils.isNotEmpty(errorMsg)) {
                buildExceptionMsg(isOpenForm, errorMsg);
            }
        }
        Sheet effectiveSheet = this.getEffectiveSheet();
        // The sheet's data unit is read as an Integer and passed on as text.
        int unit = (Integer) effectiveSheet.getUserObject("dataunit");
        Pair<Boolean, List<String>> checkResult =
            AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap, getModelId());
        if (isOpenForm) {
            // Opening needs at most one changing dimension among the selected cells; otherwise
            // only a tip appears.
            if (!checkResult.p1) {
                    getView().showTipNotification(ResManager.loadKDString(
                        "所选单元格中的变动维度多于两个，请重新选择。", "AbstractMultiReportPlugin_251",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter("model", "=", getModelId()).toArray());
            Map<Object, DynamicObject> dimMap = doc.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v));
            // Row/column dimensions are all model dimensions minus those fixed by page or
            // viewpoint.
            List<String> dimNums = dimMap.values().stream().map(o-> o.getString("number")).collect(Collectors.toList());
            dimNums.removeAll(commonMemberMap.keySet());
            FormShowParameter param = new FormShowParameter();
            OpenStyle openStyle = param.getOpenStyle();
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.BottomRight);
            param.setFormId("bcm_analysis_helper");
            // A page id is cached so later cell selections can find and refresh this helper.
            String newPageId = this.getPageIdAndCache(this.getPageCache(), "bcm_analysis_helper");
            this.getPageCache().put("AnalysisHelperPageId", newPageId);
            param.setPageId(newPageId);
            param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            param.setCustomParam("changeDim", checkResult.p2);
            param.setCustomParam("isMutilchangeDim", !checkResult.p1);
            param.setCustomParam("rowColDims", ObjectSerialUtil.toByteSerialized(dimNums));
            param.setCustomParam("unit", String.valueOf(unit));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            getView().showForm(param);
        } else {
            // An open helper gets its new parameters through its form parameters and a refresh
            // command sent as the main page.
            CommandParam com1 = new CommandParam("bcm_cslreportprocess", "bcm_analysis_helper", "refresh", isCellSelect);
            helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
            helperView.getFormShowParameter().setCustomParam("isMutilchangeDim", checkResult.p1==false);
            helperView.getFormShowParameter().setCustomParam("unit", String.valueOf(unit));
            helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
            com1.setAsMainPage(true);
            this.sendMsg(getView(), com1);
        }

    }

    private String checkAndBuildCells(boolean isOpenForm, Map<String, String> commonMemberMap,
        SpreadSelector selector, Map<String, Map<String, String>> selectedCellsInfoMap,
        List<Map<String, Integer>> selections) {
        String errorMsg= "";
        // Multi-range selections are checked cell by cell; otherwise the rectangle is walked row
        // by row. The first error stops both walks.
        if (!CollectionUtils.isEmpty(selections)) {
            for (Map<String, Integer> selection : selections) {
                errorMsg = processCell(selection.get("row"), selection.get("col"), isOpenForm,
                        selectedCellsInfoMap, commonMemberMap);
                if(StringUtils.isNotEmpty(errorMsg)){
                    break;
                }
            }
        } else {
            boolean isEnd=false;
            for(int i=selector.getStartRow();i<selector.getEndRow()+1&&!isEnd;i++){
                for(int j=selector.getStartCol();j<selector.getEndCol()+1;j++){
                    errorMsg = processCell(i, j, isOpenForm, selectedCellsInfoMap, commonMemberMap);
                    if(StringUtils.isNotEmpty(errorMsg)){
                        isEnd=true;
                        break;
                    }
                }
            }
        }
        return errorMsg;
    }


    private String processCell(int row, int col, boolean isOpenForm, Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap) {
        // A cell is accepted only when it is multidimensional and of default, currency or
        // uncurrency type, and is stored under its position string.
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        if(!cell.isMdDataDomain()){
            return buildExceptionMsg(isOpenForm,ResManager.loadKDString("所选单元格无有效维度组合。", "AbstractMultiReportPlugin_189", "fi-bcm-formplugin"));
        }
        DataTypeEnum cellDataType = this.getCellDataType(cell, true);
        if(cellDataType != DataTypeEnum.DEFAULT && cellDataType != DataTypeEnum.CURRENCY && cellDataType != DataTypeEnum.UNCURRENCY){
            return buildExceptionMsg(isOpenForm,ResManager.loadKDString("所选单元格无有效数据分析。", "AbstractMultiReportPlugin_3145", "fi-bcm-formplugin"));
        }

        selectedCellsInfoMap.put(ExcelUtils.xy2Pos(col, row), getCellDimMemberMap(cell,false));
        return "";
    }

    private String buildExceptionMsg(boolean isOpenForm, String exceptionMsg) {
        // Throws when a form is being opened, and only returns the message during a refresh.
        if (isOpenForm) {
            throw new KDBizException(exceptionMsg);
        } else {
            return exceptionMsg;
        }
    }

    private Map<String, Map<String, String>> getDuplicateRemovalSelectCellsInfoMap(Map<String, Map<String, String>> selectedCellsInfoMap) {
        // Keeps the first cell for each distinct member map in selection order; containsValue
        // compares whole maps.
        Map<String, Map<String, String>> selectedCellsInfoMapDuplicate = Maps.newLinkedHashMapWithExpectedSize(3);
        for (Map.Entry<String, Map<String, String>> mapE : selectedCellsInfoMap.entrySet()) {
            if (!selectedCellsInfoMapDuplicate.containsValue(mapE.getValue())) {
                selectedCellsInfoMapDuplicate.put(mapE.getKey(), mapE.getValue());
            }
        }
        return selectedCellsInfoMapDuplicate;
    }

    private void generateCellAllDimInfo(Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap, Cell cell) {
        // Common members overlaid by the cell's members, stored under the cell's position; cells
        // without members are skipped.
        List<IDimMember> memberList = cell.getMemberFromUserObject();
        if (memberList != null) {
            Map<String, String> dimValueMap = Maps.newLinkedHashMapWithExpectedSize(16);
            dimValueMap.putAll(commonMemberMap);
            for (IDimMember dimMember : memberList) {
                String dimNumber = dimMember.getDimension().getNumber();
                String number = dimMember.getNumber();
                dimValueMap.put(dimNumber, number);
            }
            selectedCellsInfoMap.put(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), dimValueMap);
        }
    }

    @Override
    protected void checkAndSendMsgToAnalysisHelper() {
        // Cell selection changes only refresh an analysis helper that is already open.
        this.openAnalysisHelperView(true);
    }

    public void lockCalculate() {
        this.checkPerm("lockcalculate");
        SelectCell selectCell = this.getSelectCell();
        List<Cell> selectCellWithFormulaWithoutLock = selectCell.getSelectCellWithFormulaWithoutLock();
        // A selection holding only extended cells gets its own tip; otherwise a selection without
        // unlocked formula cells gets the "nothing to lock" tip.
        if (selectCell.getExtSelectCell() != null && selectCellWithFormulaWithoutLock == null && selectCell.getSelectOtherCell() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("拓展数据区域不支持该操作。", "AbstractMultiReportPlugin_240", "fi-bcm-formplugin"));
        } else if(selectCellWithFormulaWithoutLock == null){
            this.getView().showTipNotification(ResManager.loadKDString("无可锁定公式取数的单元格。", "AbstractMultiReportPlugin_241", "fi-bcm-formplugin"));
        } else {
            StringBuilder sb = new StringBuilder();
            int size = selectCellWithFormulaWithoutLock.size();
            int flag = size - 1;
            for (int i = 0; i < size; i++) {
                Cell cell = selectCellWithFormulaWithoutLock.get(i);
                // Locked cells are marked with lockFormula and listed as "A1|B2" for the operation
                // log; the model is cached so the mark lasts.
                cell.setUserObject("lockFormula", true);
                sb.append(cell.getExcelAxis());
                if(i != flag){
                    sb.append("|");
                }
            }

            this.cacheSpreadModel();
            this.setReportStausBar(null);
            this.getView().showSuccessNotification(ResManager.loadKDString("锁定成功。", "AbstractMultiReportPlugin_243", "fi-bcm-formplugin"));

            this.saveOpLog(
                    new OpNameMultiLangEnumBridge("公式取数锁定", "AbstractMultiReportPlugin_245", "fi-bcm-formplugin", "dataCollectLock"),
                    new MultiLangEnumBridge("%1$s,%2$s,%3$s,%4$s 锁定单元格:%5$s", "CslReportProcessPlugin_31", "fi-bcm-formplugin"),
                    sb.toString());
        }
    }

    public void unLockCalculate() {
        this.checkPerm("unlockcalculate");
        SelectCell lockFormulaCell = this.getLockFormulaCell();
        List<Cell> lockFormulaCells = lockFormulaCell.getLockFormulaCell();
        // Only cells with lockFormula and no other lock message can be unlocked.
        if (lockFormulaCells == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无可解锁公式取数的单元格。", "AbstractMultiReportPlugin_242", "fi-bcm-formplugin"));
        } else {
            StringBuilder sb = new StringBuilder();
            int size = lockFormulaCells.size();
            int flag = size - 1;
            for (int i = 0; i < size; i++) {
                Cell cell = lockFormulaCells.get(i);
                cell.removeUserObject("lockFormula");
                sb.append(cell.getExcelAxis());
                if(i != flag){
                    sb.append("|");
                }
            }

            this.cacheSpreadModel();
            this.setReportStausBar(null);
            this.getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "AbstractMultiReportPlugin_244", "fi-bcm-formplugin"));

            this.saveOpLog(
                    new OpNameMultiLangEnumBridge("公式取数解锁", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin", "dataCollectUnLock"),
                    new MultiLangEnumBridge("%1$s,%2$s,%3$s,%4$s 解锁单元格:%5$s", "CslReportProcessPlugin_32", "fi-bcm-formplugin"),
                    sb.toString());
        }
    }

    private void saveOpLog(OpNameMultiLangEnumBridge opBridge, MultiLangEnumBridge opDescBridge, String sb) {
        Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
        String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR);
        String periodNum = (String) commonNumParams.get(DimTypesEnum.PERIOD);
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        // The log arguments fill %1..%5 in order: year, period, org, template name and the cell
        // list.
        this.writeMultiLangLog(opBridge, new OPDescMultiLangEnumBridge(opDescBridge, new String[]{yearNum, periodNum, orgNum, this.template.getName(), sb}));
    }

    public void tableAdjust() {
        Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(8);
        SpreadSelector selector = getSpreadSelector();
        int startCol = selector.getStartCol();
        int endCol = selector.getEndCol();
        int startRow = selector.getStartRow();
        int endRow = selector.getEndRow();
        // isOne changes error handling: one cell throws or returns at the first problem, while
        // larger selections silently drop bad cells.
        boolean isOne = startCol == endCol && startRow == endRow;

        for (int i = startRow; i < endRow + 1; ++i) {
            for (int j = startCol; j < endCol + 1; ++j) {
                Cell cell = getEffectiveSheet().getCell(i, j);
                // Cells for which checkAndTipCellLock returns true get canTableAdjust, which
                // getSelectCellDim then consumes and skips; with a single cell the method ends
                // here.
                if (checkAndTipCellLock(cell, isOne, true)){
                    if(isOne){
                        return;
                    }
                    cell.setUserObject("canTableAdjust", "1");
                }
            }
        }
        List<String> sortPVDim = new ArrayList<>(16);
        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain().getAllMembers();
        // Viewpoint members are added after page members, so they replace page members of the same
        // dimension, and sortPVDim keeps the order for the dialog.
        commonMemberList.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem : commonMemberList) {
            String dimNum = mem.getDimension().getNumber();
            sortPVDim.add(dimNum);
            commonMemberMap.put(dimNum, mem.getNumber());
        }
        boolean isMyCompany = commonMemberMap.containsKey("MyCompany") && "MyCompany".equals(commonMemberMap.get("MyCompany"));
        // The pair holds float cells with a MyCompany conversion first and the other cells second;
        // both non-empty is rejected.
        Pair<List<Map<String, String>>, List<Map<String, String>>> result = getSelectCellDim(selectColNumAndExtModelNum, isMyCompany);
        if(!result.p1.isEmpty() && !result.p2.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("目前我方组织成员在页面维不支持固定区域和浮动区域同时执行快捷表式调整。", "AbstractMultiReportPlugin_253", "fi-bcm-formplugin"));
            return;
        }
        List<Map<String, String>> selectDimCell = result.p2;
        boolean isExtCell = !selectColNumAndExtModelNum.isEmpty();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", getModelId());
        // 获取调整项
        Long adjeId = MemberReader.findMemberByNumber(getModelNumber(), "AuditTrail", "ADJE").getId();
        qfBuilder.add("parent","=", adjeId);
        qfBuilder.add("datasource","=", DataSourceEnum.TABLEADJUSTMENT.index);
        if(!QueryServiceHelper.exists("bcm_audittrialmembertree", qfBuilder.toArray())){
            this.getView().showErrorNotification(ResManager.loadKDString("缺失数据来源为表式调整的审计线索成员，不可表式调整。", "AbstractMultiReportPlugin_260", "fi-bcm-formplugin"));
            return;
        }
        // Float cells carry their own MyCompany, so the common MyCompany is removed before the
        // lists are merged.
        if(!result.p1.isEmpty()){ // 处理行或列存在我方组织成员的情况；;情况：处理公共维中我方组织维有值的情况
            commonMemberMap.remove("MyCompany");
            selectDimCell.addAll(result.p1);
        }
        // 处理行、列、页面、视点、拓展维中我方组织维成员与关联成员替换的情况
        HashMap<String, String> originCommonMemberMap = new HashMap<>(16);
        originCommonMemberMap.putAll(commonMemberMap);
        String cube = getModelNumber();
        Table<String, String, String> allAssoMembers = (Table<String, String, String>) ThreadCache.get("assoMembInModel" + cube, () -> AssoStorageMemUtil.getAllAssoMembers(cube));
        //  有数据进行成员替换
        if(!selectDimCell.isEmpty()){
            for(Map.Entry<String,String> entry : commonMemberMap.entrySet()){
                String dim = entry.getKey();
                String member = entry.getValue();
                if(allAssoMembers.contains(entry.getKey(), member)){
                    String assoMember = allAssoMembers.get(dim, member);
                    if(DimTypesEnum.MYCOMPANY.getNumber().equals(dim) && "MyCompany".equals(member)){
                        if("$Cur".equals(assoMember)){
                            assoMember = member;
                        } else if("$ECur".equals(assoMember) && commonMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())){
                            assoMember = commonMemberMap.get(DimTypesEnum.ENTITY.getNumber());
                        }
                    }
                    entry.setValue(assoMember);
                }
            }
        }
        // Year, Period and Process missing from the common map are read from each cell.
        boolean yearOnRowCol = !commonMemberMap.containsKey("Year");
        boolean periodOnRowCol = !commonMemberMap.containsKey("Period");
        boolean prossOnRowCol = !commonMemberMap.containsKey("Process");
        if(!prossOnRowCol && !CAN_ADJUST_PROCESS.contains(commonMemberMap.get("Process"))){
            this.getView().showErrorNotification(ResManager.loadKDString("过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_261", "fi-bcm-formplugin"));
            return;
        }
        if(CANNOT_ADJUST_CHANGETYPE.contains(commonMemberMap.get("ChangeType"))){
           this.getView().showErrorNotification(ResManager.loadKDString("变动类型是“BFLY”，不可“表式调整”。", "AbstractMultiReportPlugin_232", "fi-bcm-formplugin"));
            return;
        }
        Table<String, String, String> dimMemNum2Name = HashBasedTable.create();
        Map<DimTypesEnum, Object> commonParamNumber = getCurrentReportCommonParam("number");
        Set<String> processMems = new HashSet<>(16);
        // A cell stays only when its year, period and process match and, for dimensional cells,
        // every member is storable and the type is numeric.
        selectDimCell = selectDimCell.stream()// 校验年、期间、过程及维度组合的可存储性
                .filter(e -> yearAndPeriodAndProcessCheck(yearOnRowCol, periodOnRowCol, prossOnRowCol, commonParamNumber, e, isOne, processMems)
                        &&(isExtCell || checkRolColMemCanSave(cube, allAssoMembers, e, dimMemNum2Name, commonMemberMap, isOne))
                        && (isExtCell || dateTypeCheck(e, commonMemberMap, isOne))) // 拓展数据不做日期类型校验
                .collect(Collectors.toList());

        // 深度复制,避免成员替换后影响另一个参数传递
        List<Map<String, String>> originSelectDimCell = (List<Map<String, String>>)
                ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(selectDimCell));
        for (Map<String, String> dimCell : selectDimCell) {
            for (Map.Entry<String, String> dim2mem : dimCell.entrySet()) {
                String dimNum = dim2mem.getKey();
                if("cellvalue".equals(dimNum)){
                    continue;
                }
                String memNum = dim2mem.getValue();
                // Each cell member is replaced by its association with the same MyCompany rules;
                // cellvalue is left as it is.
                String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
                if ("MyCompany".equals(dimNum)) {
                    if ("$Cur".equals(assoMember)) {// 关联为$Cur时沿用原成员
                        assoMember = memNum;
                    } else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {// 关联为$ECur时沿用公共组织
                        assoMember = commonMemberMap.get("Entity");
                    }
                }
                dim2mem.setValue(assoMember);
            }
        }

        if (selectDimCell.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有可执行表式调整的数据记录，请重新选择单元格。", "AbstractMultiReportPlugin_233", "fi-bcm-formplugin"));
        } else {
            // Both common maps get real currencies before being passed to the dialog.
            dealCurrencyByProcess(commonMemberMap);
            dealCurrencyByProcess(originCommonMemberMap);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("cube", cube);
            showParameter.setCustomParam("selectDimCell", selectDimCell);
            showParameter.setCustomParam("oriSelectDimCell", originSelectDimCell);
            showParameter.setCustomParam("commonMember", commonMemberMap);
            showParameter.setCustomParam("oriCommonMember", originCommonMemberMap);
            showParameter.setCustomParam("dimMemNum2Name", ObjectSerialUtil.toByteSerialized(dimMemNum2Name));
            showParameter.setCustomParam("orgId", getCurrentOrgInfo().p1);
            showParameter.setCustomParam("sortPVDim", ObjectSerialUtil.toByteSerialized(sortPVDim));
            String yearNum = (String) commonParamNumber.get(DimTypesEnum.YEAR);
            String periodNum = (String) commonParamNumber.get(DimTypesEnum.PERIOD);
            String orgNum = (String) commonParamNumber.get(DimTypesEnum.ENTITY);
            String templateNumber = this.template.getNumber();
            showParameter.setCustomParam("year", yearNum);
            showParameter.setCustomParam("period", periodNum);
            showParameter.setCustomParam("entity", orgNum);
            showParameter.setCustomParam("template", templateNumber);
            // 区分不同的数据模型进行表式调整
            if (!isExtCell) {
                showParameter.setFormId("bcm_tableadjustment");
                showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment"));
            } else {
                showParameter.setFormId("bcm_tableadjustment_exten");
                showParameter.setCustomParam("extModelNumber", selectColNumAndExtModelNum.get("extModelNumber"));
                showParameter.setCustomParam("selects", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("selects")));
                showParameter.setCustomParam("extGroupr", selectColNumAndExtModelNum.get("extGroupr"));
                // Column order comes from the first selected row's keys, which are in insertion
                // order for extended rows.
                List<String> sortExtCols = selectDimCell.get(0).entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
                showParameter.setCustomParam("sortCol", ObjectSerialUtil.toByteSerialized(sortExtCols));
                showParameter.setCustomParam("floatDimNums", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("floatDimNums")));
                showParameter.setCustomParam("extcols", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("extcols")));
                IDNumberTreeNode treeNode = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", (Long)getRealOrgInfo().p1);
                String parentOrgNum = "";
                if (treeNode.getParent() != null) {
                    parentOrgNum = treeNode.getParent().getNumber();
                }
                showParameter.setCustomParam("parentOrgNum", parentOrgNum);
                showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment_exten"));
            }

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    // 表式调整行列维度组合校验：任一成员不可存储则返回false，只选一个单元格时直接提示异常
    private static Boolean checkRolColMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map<String, String> e, Table<String, String, String> dimMemNum2Name, Map<String, String> commonMemberMap, boolean isOne) {
        // Checks each dimension of one cell; with a single cell the first non-storable member
        // throws, otherwise the first failure returns false.
        Boolean canSave = true;
        for (Map.Entry<String, String> dim2mem : e.entrySet()){
            canSave = checkDimMemCanSave(cube, allAssoMembers, dim2mem, dimMemNum2Name, commonMemberMap);
            if (isOne && !canSave) {
                throw new KDBizException(ResManager.loadKDString("所选单元格的维度组合不是可存储的，不可表式调整。", "AbstractMultiReportPlugin_256", "fi-bcm-formplugin"));
            }
            if(!canSave){
                break;
            }
        }
        return canSave;
    }


    private static Boolean checkDimMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map.Entry<String, String> dim2mem,
        Table<String, String, String> dimMemNum2Name,Map<String, String> commonMemberMap) {
        // cellvalue is not a dimension and always passes.
        String dimNum = dim2mem.getKey();
        if ("cellvalue".equals(dimNum)) {
            return true;
        }
        String memNum = dim2mem.getValue();
        String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
        if ("MyCompany".equals(dimNum)) {
        	if ("$Cur".equals(assoMember)) {
        		assoMember = memNum;
        	}else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {
        		assoMember = commonMemberMap.get("Entity");
        	}
        }
        // A MyCompany member still "$ECur" after resolution (no common Entity) counts as storable.
        if ("$ECur".equals(assoMember) && "MyCompany".equals(dimNum)) {
            return true;
        } else {
            if ("Entity".equals(dimNum)) {
                // Entity values have the form "number|id", and only the number part is looked up.
                memNum = memNum.split("\\|")[0];
            }
            IDNumberTreeNode assoMemberNode;
            if (!org.apache.commons.lang.ObjectUtils.notEqual(assoMember, memNum)) {
                assoMemberNode = MemberReader.findMemberByNumber(cube, dimNum, memNum);
                dimMemNum2Name.put(dimNum, memNum, assoMemberNode.getName());
            } else {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, dimNum, memNum);
                assoMemberNode = MemberReader.findMemberByNumber(cube, dimNum, assoMember);
                dimMemNum2Name.put(dimNum, memNum, member.getName());
            }

            // Process and AuditTrail always pass; other members fail when their resolved member is
            // stored as label or dynamic.
            return !"Process".equals(dimNum) && !"AuditTrail".equals(dimNum) ? StorageTypeEnum.LABEL != assoMemberNode.getStorageType() && StorageTypeEnum.DYNAMIC != assoMemberNode.getStorageType() : true;
        }
    }

	private boolean dateTypeCheck(Map<String, String> e, Map<String, String> commonMap, boolean isOne) {
		// Cell members replace common ones; "$ECur" MyCompany takes the Entity value so the data
		// type can be resolved, and cellvalue is dropped.
		HashMap<String, String> dim2mems = new HashMap<>();
		dim2mems.putAll(commonMap);
		dim2mems.putAll(e);
		if ("$ECur".equals(dim2mems.get(DimTypesEnum.MYCOMPANY.getNumber()))) {
			//获取主体$ECur,直接取行列值会出错.只能用行列值头跟着值走的方式查询动态货币类型
			dim2mems.put(DimTypesEnum.MYCOMPANY.getNumber(), dim2mems.get(DimTypesEnum.ENTITY.getNumber()));
		}
		dim2mems.remove("cellvalue");
		DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(Long.valueOf(getModelId()), dim2mems, dataTypeMap);
		// Only default, uncurrency, currency and proportion types may be adjusted; a single text
		// or date cell throws.
		boolean result = DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum
				|| DataTypeEnum.CURRENCY == typeEnum || DataTypeEnum.PROPORTION == typeEnum;
		if (isOne && !result) {
			throw new KDBizException(
					ResManager.loadKDString("单元格数据类型是文本或日期时，不可表式调整。",
							"AbstractMultiReportPlugin_257", "fi-bcm-formplugin", new Object[0]));
		}
		return result;
	}
     private static boolean yearAndPeriodAndProcessCheck(boolean yearOnRowCol, boolean periodOnRowCol, boolean processOnRowCol,
         Map<DimTypesEnum, Object> commonParamNumber, Map<String, String> e, boolean isOne, Set<String> processMems) {
        boolean yearResult = true;
        boolean periodResult = true;
        boolean processResult = true;
        String processNum;
        if (yearOnRowCol) {
            Object yearNum = e.get(DimTypesEnum.YEAR.getNumber());
            if ("CurrentYear".equals(yearNum)) {
                e.put(DimTypesEnum.YEAR.getNumber(), commonParamNumber.get(DimTypesEnum.YEAR).toString());
            } else {
                yearResult = commonParamNumber.get(DimTypesEnum.YEAR).equals(yearNum);
            }
        }

        if (periodOnRowCol) {
            Object periodNum = e.get("Period");
            if ("CurrentPeriod".equals(periodNum)) {
                e.put("Period", commonParamNumber.get(DimTypesEnum.PERIOD).toString());
            } else {
                periodResult = commonParamNumber.get(DimTypesEnum.PERIOD).equals(periodNum);
            }
        }

        // The Process from the cell is collected in a set shared by every call. A missing Process
        // fails, because contains(null) is false.
        if (processOnRowCol) {
            processNum = e.get("Process");
            if (StringUtils.isNotEmpty(processNum)) {
                processMems.add(processNum);
            }

            processResult = CAN_ADJUST_PROCESS.contains(processNum);
        }

        if (isOne && (!yearResult || !periodResult)) {
            throw new KDBizException(ResManager.loadKDString("所选单元格的财年、期间与报表打开时的财年、期间不匹配时，不可表式调整。", "AbstractMultiReportPlugin_255", "fi-bcm-formplugin", new Object[0]));
        } else if (isOne && !processResult) {
            throw new KDBizException(ResManager.loadKDString("所选单元格的过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_258", "fi-bcm-formplugin", new Object[0]));
        } else {
            // A second distinct Process throws even for multi-cell selections: cells with IRpt and
            // EIRpt stop at the second check.
            boolean moreThanOneProcess = processMems.size() > 1;
            if (moreThanOneProcess) {
                throw new KDBizException(ResManager.loadKDString("所选单元格包含多个不同的过程，因不同过程逻辑不同无法在同一界面进行快捷表式调整，请重新选择单元格。", "AbstractMultiReportPlugin_279", "fi-bcm-formplugin", (Object[])(new Object[0])));
            } else {
                return yearResult && periodResult && processResult && !moreThanOneProcess;
            }
        }
    }
     
	private void dealCurrencyByProcess(Map<String, String> commonMemberMap) {
		// Needs Currency, Entity and Process in the map; only PC, EC and DC are translated through
		// the current org and process.
		if (!commonMemberMap.containsKey("Currency") || !commonMemberMap.containsKey("Entity") || !commonMemberMap.containsKey("Process"))
			return;
		String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
		if (!SYSCURRENCY.contains(curNum))
			return;
		long orgId = (Long) getCurrentOrgInfo().p1;
		long modelId = getModelId();
		String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
		Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L); 
		commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
	} 
	
	public SelectCell getSelectCell() {
		SelectCell selectCell = new SelectCell();
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		// Extended cells come first, then formula cells without a lock message; everything else is
		// "other".
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				if (cell == null) {
					continue;
				}
				if (cell.getUserObject("extrowpkid") != null) {
					selectCell.addExtCell(cell);
				} else if (cell.hasFormula() && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null))) {
					selectCell.addCellWithFormulaWithoutLock(cell);
				} else {
					selectCell.addOtherCell(cell);
				}
			}
		}
		return selectCell;
	}
	
	public SelectCell getLockFormulaCell() {
		// Collects selected cells marked lockFormula and without another lock message.
		SelectCell selectCell = new SelectCell();
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				if (cell == null) {
					continue;
				}
				if (cell.getUserObject("lockFormula") != null && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null))) {
					selectCell.addLockFormulaCell(cell);
				}
			}
		}
		return selectCell;
	}
	
	private Pair<List<Map<String, String>>, List<Map<String, String>>> getSelectCellDim(Map<String, Object> selectColNumAndExtModelNum,
			boolean isMycompany) {
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = getSpreadSelector();
		List<Map<String, String>> selectDimCell = new ArrayList<>(16);
		List<Map<String, String>> floatSelectDimCell = new ArrayList<>(16);
		String cube = getModelNumber();
		// 标识只能选一个数据区域,即维度表单元格/扩展表行
		boolean isSelectDimCell = false;
		boolean isSelectExtCell = false;
		SpreadManager sm = getSpreadModel();
		int firstExtRowIndex = -1;

		long modelId = getModelId();

		// 浮动区域单元到 我的主体公式转换码，用处：把浮动区域行的我的主体表达式转为到 公式转换码
		Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent = new HashMap<>(10);
		// For MyCompany pages each area's float ranges are mapped to the MyCompany conversion of
		// its first base point; areas without base points are skipped.
		if (isMycompany) {
			for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
				List<RangeModel> rangeModels = p.getFloatDataArea();
				List<BasePointInfo> basePoints = p.getBasePoints();
				// 区域没有基准点时跳过
				if (!basePoints.isEmpty()) {
					String covertNum = MDDataHandleService.getMCConvertNum(basePoints.get(0).getMyCompanyAutoConvent(p),
							cube);
					floatRanges2MyCompanyAutoConvent.put(rangeModels, covertNum);
				}
			}
		}

		PositionInfo position = null;
		List<String> selects = new ArrayList<>(16);
		Map<String, String> colsFieldMapped = new HashMap<>(16);
		//遍历选择单元，收集明细维度信息，浮动收集信息，扩展行信息
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			boolean firstExtRowCell = true;
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				if (isSelectDimCell && isSelectExtCell) {
					// 选择了多数据区域,直接退出不可表式调整
					return new Pair<>(new ArrayList<>(1), new ArrayList<>(1));
				}
				Cell cell = sheet.getCell(i, j);
				// The canTableAdjust mark from tableAdjust is removed and the cell is skipped.
				if (cell.getUserObject("canTableAdjust") != null) {
					cell.removeUserObject("canTableAdjust");
				} else if (cell.getUserObject("extrowpkid") != null) {
					isSelectExtCell = true;
					DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(modelId, cell, getPageCache(), sm,
							dataTypeMap);
					// Extended cells count only when numeric, i.e. default, uncurrency or currency
					// type.
					if (DataTypeEnum.DEFAULT != cellDataType && DataTypeEnum.UNCURRENCY != cellDataType
							&& DataTypeEnum.CURRENCY != cellDataType) {
						continue;
					}
					// The first qualifying cell of each row adds the whole extended row and checks
					// that the area is the same as before.
					if (firstExtRowCell) {
						position = getPositionInfo(sm, position, i, j);

						if (position == null) {
							continue;
						}

						String extGroup = position.getExtendInfo().getExtGroup();
						ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extGroup);
						List<String> cols = position.getExtendInfo().getCols();

						// Column field mappings are loaded once, from the first extended row's
						// area.
						if (colsFieldMapped.isEmpty()) {
							colsFieldMapped = fieldMappedService.getColsFieldMapped(cols.toArray(new String[0]));
						}

						Map<Integer, String> extHeadInfo = sm.getExtHeadInfo(position);
						LinkedHashMap<String, String> extDimMemMap = collectExtRowMemMap(sheet, extHeadInfo, position, i,
								colsFieldMapped);

						selectDimCell.add(extDimMemMap);

						firstExtRowCell = false;
					}
					// Selected columns are collected only from the first extended row, so later
					// rows do not repeat them.
					if (firstExtRowIndex == -1 || firstExtRowIndex == i) {
						// 只收集第一个扩展行的选中列
						selects.add(sm.getExtHeadCol2(i, j));
						selectColNumAndExtModelNum.put("selects", selects);
						selectColNumAndExtModelNum.putAll(collectExtParams(position));
						firstExtRowIndex = i;
					}
				} else if (cell.isMdDataDomain()) {
					if (cell.getMemberFromUserObject() == null) {
						continue;
					}
					isSelectDimCell = true;
					Map<String, String> dimmemMap = new HashMap<>(16);
					Object value = cell.getValue();
					dimmemMap.put("cellvalue", value == null ? "" : value.toString());
					List<IDimMember> dims = cell.getMemberFromUserObject();
					dims.forEach(mem -> {
						// Entity members are stored as "number|id", with the id of the member
						// found by its Par_SonNum.
						if ("Entity".equals(mem.getDimension().getNumber())) {
							IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(cube, mem.getPar_SonNum());
							dimmemMap.put(mem.getDimension().getNumber(), mem.getNumber() + "|" + entity.getId());
						} else {
							dimmemMap.put(mem.getDimension().getNumber(), mem.getNumber());
						}
					});

					// On MyCompany pages a cell inside a mapped float range gets that conversion
					// as MyCompany and goes to the float list.
					if (isMycompany) {
						// 如果是我的主体公式，收集到我的主体自动转换码到 加载到选择单元格信息中
						boolean isInFloat = false;
						for (Map.Entry<List<RangeModel>, String> floatRange2num : floatRanges2MyCompanyAutoConvent.entrySet()) {
							List<RangeModel> key = floatRange2num.getKey();
							if (PositionInfo.isInArea(key, cell)) {
								dimmemMap.put("MyCompany", floatRange2num.getValue());
								floatSelectDimCell.add(dimmemMap);
								isInFloat = true;
								break;
							}
						}
						// 经过上面循环如还没有卡到自动转换码，则默认为我的某组织的值，加到选择单元格集合中
						if (!isInFloat) {
							selectDimCell.add(dimmemMap);
						}
					} else {
						selectDimCell.add(dimmemMap);
					}
				}
			}
		}
		Pair<List<Map<String, String>>, List<Map<String, String>>> result = new Pair<>(floatSelectDimCell, selectDimCell);
		return result;
	}

	private static Map<String, Object> collectExtParams(PositionInfo position) {
		//收集扩展模型编码、扩展分组、浮动维度和扩展列
		Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(16);
		// Extended columns exclude float dimensions and are passed as an array.
		ExtendInfo extendInfo = position.getExtendInfo();
		String cellExtModelNumber = extendInfo.getExtModelNumber();
		String extGroup = extendInfo.getExtGroup();
		selectColNumAndExtModelNum.put("extModelNumber", cellExtModelNumber);
		selectColNumAndExtModelNum.put("extGroupr", extGroup);
		List<String> floatDimNums = extendInfo.getFloatDimNums();
		selectColNumAndExtModelNum.put("floatDimNums", floatDimNums);
		List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
		selectColNumAndExtModelNum.put("extcols", extcols.toArray(new String[0]));
		return selectColNumAndExtModelNum;
	}

	private static LinkedHashMap<String, String> collectExtRowMemMap(Sheet sheet, Map<Integer, String> extHeadInfo,
			PositionInfo position, int rowIndex, Map<String, String> colsFieldMapped) {
		LinkedHashMap<String, String> extDimMemMap = new LinkedHashMap<>(16);
		// Walks the area's columns on one row and builds column-or-dimension keys with text
		// values.
		String[] range = position.getAreaRange().split(":");
		int startX = ExcelUtils.pos2Point(range[0]).x;
		int endX = ExcelUtils.pos2Point(range[1]).x;

		List<Cell> row = sheet.getRow(rowIndex);
		for (int i = startX; i <= endX; i++) {
			Cell c = row.get(i);
			Object v = c.getValue();
			String extCol = extHeadInfo.get(i);

			// Dimension cells whose column has no mapped field contribute their members as
			// dimension to member.
			if (c.getUserObject("KEY_DIM_FLAG") != null && (!colsFieldMapped.containsKey(extCol) || colsFieldMapped.get(extCol) == null)) {
				List<DimMember> dims = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
				for (DimMember mem : dims) {
					String dimNum = mem.getDimension().getNumber();
					String memNum = mem.getNumber();
					extDimMemMap.put(dimNum, memNum);
				}
			} else if (v != null && DateTimeUtils.isOADate(v.toString())) {
				try {
					Date date = DateTimeUtils.parseStrDate(v.toString());
					extDimMemMap.put(extHeadInfo.get(i), new Timestamp(date.getTime()).toString());
				} catch (ParseException e) {
					String msg = String.format(ResManager.loadKDString("日期格式不正确不可表式调整 %s", "ExtTableAdjustPlugin_3",
							"fi-bcm-formplugin", new Object[0]), v);
					throw new KDBizException(msg);
				}
			} else if (v instanceof BigDecimal) {
				extDimMemMap.put(extHeadInfo.get(i), ((BigDecimal) c.getValue()).stripTrailingZeros().toPlainString());
			} else {
				// 数字扩展字段未输入时值为空，按0处理
				String colExt = extHeadInfo.get(i);
				// An empty numeric extended field (mapped to "numext…") is recorded as "0"; other
				// empty cells are recorded as "".
				if (v == null && colsFieldMapped.get(colExt) != null && colsFieldMapped.get(colExt).startsWith("numext")) {
					extDimMemMap.put(colExt, "0");
				} else {
					extDimMemMap.put(colExt, v != null ? v.toString() : "");
				}
			}

		}
		return extDimMemMap;
	}


	private static PositionInfo getPositionInfo(SpreadManager sm, PositionInfo position, int i, int j) {
		// Throws when the cell belongs to a different area than the previous row, because
		// adjustment covers one area only.
		PositionInfo positionByCell = sm.getInAreaPositionByRow(i, j);
		if (position != null && position != positionByCell) {
			throw new KDBizException(ResManager.loadKDString("选择多个数据区域,不可表式调整", "CslReportProcessPlugin_303", "fi-bcm-formplugin", new Object[0]));
		}
		position = positionByCell;
		return position;
	}

	@Override
	protected void checkAndFixHideMember(Cell cell, boolean addMem) {
		// The period supplier is cached on the model first, so hidden-member checks resolve period
		// variables.
		SpreadManager sm = getSpreadModel();
		ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier) getPeriodRelaMembSupplier());
		HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, addMem);
	}

	@Override
	public Cell getCHKReportFixCell() {
		// The cached cell is "row@col", e.g. "5@3"; it is consumed and stored as a 1x1 selector.
		String chk_selectcell = this.getPageCache().get("chk_SelectCell");
		if (org.apache.commons.lang3.StringUtils.isEmpty(chk_selectcell))
			return null;
		// 载入单元格
		int row = Integer.parseInt(chk_selectcell.split("@")[0]);
		int col = Integer.parseInt(chk_selectcell.split("@")[1]);

		this.getPageCache().remove("chk_SelectCell");
		SpreadSelector selector = new SpreadSelector(row, col, 1, 1);
		String sj = ObjectSerialUtil.toByteSerialized(selector);
		this.getPageCache().put("spread_selector", sj);
		return this.getEffectiveSheet().getCell(row, col);
	}


	@Override
	protected boolean setMsgBack2Cell(int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {
		// Same period-supplier caching before member messages are written back.
		SpreadManager sm = getSpreadModel();
		ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier)getPeriodRelaMembSupplier());
		return TemplateFloatUtil.setMsgBack2Cell(getModelId(), sm, r, c, entitynumber, noUpdateSeq, isnewMem, null, null);
	}

	@Override
	protected void registSpreadShortcutKey() {
		// Registers the "A" shortcut that calls showDetailMsg.
		super.registSpreadShortcutKey();
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "showDetailMsg", "A", true,
				true, true);
	}

	public void showDetailMsg() {
		// Shows the analysed members of the selected cell in a modal; cells without a member map
		// do nothing.
		Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		Map<String, String> cellInfo = getCellDimMemberMap(cell, false);
		if (cellInfo == null) {
			return;
		}
		String msg = AnalysisMemberUtil.analyMember(getModelId(), cell, getSpreadModel(), cellInfo);
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_crossdiminfo");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showMessage", msg);
		this.getView().showForm(formparam);
	}


	/**
	 * 拓展整体汇总 选择来源组织
	 */
	private void selectExtMergeType() {
		// Extended merging needs an open period; the chosen type returns under "bcm_extmergetype".
		if( checkPeriodCanNotSave())
		{
			getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。","AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_extmergetype");			
		CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_extmergetype");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}



	private void extTY(boolean keepEntity) {
		// 展示进度条，通过后台线程执行操作
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCaption(ResManager.loadKDString("数据汇总", "CslReportProcessPlugin_295", "fi-bcm-formplugin", new Object[0]));
		String pageId = getView().getPageId();
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "extty_callback");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
		// 启动后台执行汇总
		ExtMergeThread dt = new ExtMergeThread(getSpreadModel(), MemberReader.findModelSNumberById(getModelId()),
				getOrgRelaMembSupplier(), pageId, keepEntity);
		ThreadPoolService.runExtMergeThread(() -> dt.run());
		// The log text records whether source entities were kept.
		OPDescMultiLangEnumBridge msg = keepEntity ? new OPDescMultiLangEnumBridge("%s 汇总拓展数据-保留来源组织", "CslReportProcessPlugin_38", "fi-bcm-formplugin", new String[]{getReportMsgForLog()})
		        : new OPDescMultiLangEnumBridge("%s 汇总拓展数据-不保留来源组织", "CslReportProcessPlugin_39", "fi-bcm-formplugin", new String[]{getReportMsgForLog()});
		writeMultiLangLog(new OpNameMultiLangEnumBridge("汇总拓展数据", "CslReportProcessPlugin_37", "fi-bcm-formplugin", "mergeExtData"), msg);
	}

	private void extTYCallback() {
		// An error stored under exterror is shown for 5000 ms and removed; otherwise the report
		// refreshes like the refresh button.
		Object error = getPageCache().get("exterror");
		if (error != null) {
			getView().showTipNotification(error.toString(), 5000);
			getPageCache().remove("exterror");
		} else {
			if (getPageCache().get("isTop") != null) {
				ThreadCache.put("isTop", "0");
			}

			getPageCache().remove("isClosePageConfirm");
			getPageCache().remove("before_convert_change_confirm");
			// 刷新单元格信息
			refresh();
			setICMemeberBackgroundColor();
			controlSpreadStyle(null);
		}
	}

	private void showMergeParma() {
		// Merge-by-template also needs an open period; the dialog result arrives as
		// "mergeByTemplate".
		if( checkPeriodCanNotSave())
		{
			getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。","AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_choosemergepparam");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
		this.getView().showForm(showParameter);

	}

	/**
	 * 按表合并汇总
	 */
	private void execMergeSumBYTemplate(boolean isContainNotMergeMember) {
		// Leaf entities return silently; other entities get a progress dialog and a background
		// MergeSumThread for the current template.
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
		Pair<Long, String> orgPair = currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(getModelId(), orgPair.p1);
		if (orgTreeNode.isLeaf()) {
			return;
		}
		// 展示进度条，通过后台线程执行操作
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCaption(ResManager.loadKDString("按表合并汇总", "CslReportProcessPlugin_298", "fi-bcm-formplugin", new Object[0]));
		String pageId = getView().getPageId();
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "mergesum_callback");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
		Pair<Long, String> modelPair = Pair.onePair(getModelId(), getModelNumber());
		Long currentTplId = (Long) getCurrentReportTabInfo().getTemplateId();
		MergeSumThread mergeSumThread = new MergeSumThread(modelPair, currentTplId, currentReportCommonParam4Pair,
				pageId);
		mergeSumThread.setContainNotMergeMember(isContainNotMergeMember);
		// 启动后台执行汇总
		ThreadPoolService.runExtMergeThread(mergeSumThread::run);

	}

	/**
	 * Merge-by-template shares the extended merge completion handling.
	 */
	private void execMergeSumByTplCallBack()
	{
		extTYCallback();
	}

	@Override
	public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo) {
		// Only inserts are handled. New rows or columns inside the dynamic range copy the members
		// of the row or column at the insert index.
		if (excuteInfo.getMethod() == RowColExcuteEnum.DELETEROW
				|| excuteInfo.getMethod() == RowColExcuteEnum.DELETECOL) {
			return;
		}
		List<Integer> opDatas = excuteInfo.getOperationdata();
		if (opDatas.isEmpty())
			return;
		int insertIndex = opDatas.get(0);
		int opSize = excuteInfo.getOperationdata().size();
		List<Integer> rcIndex = getSpreadModel().getAreaShowOnceRCIndex(insertIndex);
		if (rcIndex.isEmpty())
			return;
		BasePointInfo basePointInfo = getSpreadModel().getInAreaBasePosInfo(insertIndex);
		if (basePointInfo == null)
			return;
		RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
		int startIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_start() : rangeModel.getY_start();
		int endIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
		Sheet sheet = getEffectiveSheet();
		// With insert index 10, two new rows and range rows 8..11, only row 11 is filled; row 12
		// falls outside and ends the loop.
		for (int i = 1; i <= opSize; i++) {
			int currentLoopIndex = insertIndex + i;
			if (startIndex > currentLoopIndex || endIndex < currentLoopIndex)
				break;
			for (Integer index : rcIndex) {
				Cell cell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, currentLoopIndex)
						: sheet.getCell(currentLoopIndex, index);
				Cell extendedCell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, insertIndex)
						: sheet.getCell(insertIndex, index);
				for (IDimMember e : extendedCell.getNotNullMemberUserObject()) {
					IDimMember copyDim = ObjectSerialUtil.deepCopy((DimMember) e);
					cell.addDim2UserObject(copyDim);
				}
			}
			int r = basePointInfo.isDirectHoriz() ? rcIndex.get(0) : currentLoopIndex;
			int c = basePointInfo.isDirectHoriz() ? currentLoopIndex : rcIndex.get(0);
			TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), r, c);
		}
		cacheSpreadModel();
	}
	/**
	 * 锁定单元格
	 */
	@Override
	protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
		// Locks each area as rowSize by colSize cells starting at its top-left cell.
		getSpreadModel().getAreaManager().getPostionInfoSet().forEach(e -> {
			RangeModel rangeModel = new RangeModel(e.getAreaRange());
			invoker.lockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getRowSize().intValue(),
					rangeModel.getColSize().intValue());
		});
	}

	@Override
	protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
		// The unit-based sheet lock is applied again after the styles.
		super.controlSpreadStyle(spreadStyle);
		lockSheetWithUnit();
	}

	/**
	 * 监听转换单位切换
	 */
	@Override
	public void invokeUnitChangeClickEvent(String itemKey) {
		// Item keys look like "btn_unitN", so substring(8) gives N; the old unit is read before
		// the parent switches it.
		int newUnitSize = Integer.parseInt(itemKey.substring(8));
		int oldUnitSize = getReportUnitInfo();
		super.invokeUnitChangeClickEvent(itemKey);
		lockSheetWhenUnitChange(newUnitSize, oldUnitSize);
	}

	/**
	 * CM059
	 * 当转换单位从无到有时,锁定sheet
	 * 当转换单位从有到无时,解锁sheet
	 */
	private void lockSheetWhenUnitChange(int newUnitSize, int oldUnitSize) {
		// Only with CM059 on: switching from no unit to a unit locks the sheet, and switching back
		// unlocks it and restyles, unless NOT_UNIT_SHEET_LOCK is "true".
		if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM059")) {
			return;
		}
		if (oldUnitSize == 0 && newUnitSize != 0) {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
		} else if (oldUnitSize != 0 && newUnitSize == 0 && !"true".equals(getPageCache().get(NOT_UNIT_SHEET_LOCK))) {
			SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
			// 解锁后重新应用基础样式
			super.controlSpreadStyle(null);
		}
	}

	/**
	 * 如果当前有单位,则锁定sheet
	 */
	private void lockSheetWithUnit() {
		// With CM059 on and a unit set, the sheet is locked on load and after restyling.
		int unit = getReportUnitInfo();
		if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM059") || unit == 0) {
			return;
		}
		SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
				Collections.singletonList(getEffectiveSheet().getSheetName()));
	}
}
