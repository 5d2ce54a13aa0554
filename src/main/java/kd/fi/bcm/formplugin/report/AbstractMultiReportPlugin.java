/*
 * Base class for report entry forms that hold several reports in tabs, one per template and
 * organization. Each tab's page-dimension members live on a ReportTabInfo, and the
 * ReportTabManager holding all tabs is written back to the page cache after every change.
 * initReportTabEnv builds the tabs from the postman and loads the first one. Tab selection,
 * refresh and dimension changes all go through loadReport, which rebuilds the spread model from
 * the template, reads cell data, caches the model and resets the buttons. Saving writes changed
 * data cells to the OLAP store and creates or updates the bcm_reportentity record, whose
 * reportstatus decides which buttons show and which status changes are allowed. Many protected
 * methods are empty hooks for subclasses.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.ConfirmCallBackListener;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.common.CellSet;
import kd.bos.orm.ORM;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 报表填报多页签基类：一个页签一张报表（模板 + 组织），页面维度（组织、情景、财年、期间、币种）记在页签上，
 * 报表状态（编制中、编制完成、上报、打回）写入报表记录 bcm_reportentity。
 */
public abstract class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab,
        kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier {

    /**
     * Control key of the spread on the form; getSpreadKey returns it for every client call.
     */
    protected static final String SPREAD_KEY = "report";
    protected static final String REPORT_TAB = "reporttab";
    /**
     * Report record entity whose reportstatus drives initBtnState, changeStatus, actionDelete and
     * isView.
     */
    protected static final String REPORT_ENTITY = "bcm_reportentity";
    /**
     * Page-cache flag set by save, status change and delete. beforeClosed refreshes the opening
     * list page only when this flag is present.
     */
    private static final String REFRESH_LIST_FLAG = "refreshListFlag";

    /** 页面维度：维度 -> 成员实体（页面字段键） */
    protected static final Map<DimTypesEnum, String> COMMON_DIMS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps the order entity, scenario, year, period, currency, and loops over
        // the page fields follow that order. Several checks compare a map's size with these five
        // entries to be sure all five members are known.
        COMMON_DIMS.put(DimTypesEnum.ENTITY, "bcm_entitymembertree");
        COMMON_DIMS.put(DimTypesEnum.SCENARIO, "bcm_scenemembertree");
        COMMON_DIMS.put(DimTypesEnum.YEAR, "bcm_fymembertree");
        COMMON_DIMS.put(DimTypesEnum.PERIOD, "bcm_periodmembertree");
        COMMON_DIMS.put(DimTypesEnum.CURRENCY, "bcm_currencymembertree");
    }
    /** 其余可在页面上选的维度 */
    private static final Map<String, String> OTHER_PAGE_DIMS = new LinkedHashMap<>();
    static {
        // Keyed by dimension number rather than enum value, because getPageViewMember copies these
        // keys straight into its number-keyed result.
        OTHER_PAGE_DIMS.put(DimTypesEnum.PROCESS.getNumber(), "bcm_processmembertree");
        OTHER_PAGE_DIMS.put(DimTypesEnum.AUDITTRIAL.getNumber(), "bcm_audittrialmembertree");
    }

    /** 组织上报/归档状态 */
    public static class OrgFlowArchiveStatus {
        /**
         * Plain mutable holder returned by checkECSubmitStatus. All flags default to false and
         * stay false when the five page members are not all known.
         */
        public boolean isFlowCommit;
        public boolean isFlowArchive;
        public boolean isStageArchive;
    }

    /**
     * Wraps the page cache. It is created in initialize and must exist before
     * getReportTabInfoManager reads the cached tab manager through it.
     */
    protected ReportCacheService cacheService;
    /**
     * Filled on first use by getReportTabInfoManager. Changes made to it reach later requests only
     * after cacherReportTabManager stores it again.
     */
    private ReportTabManager manager;

    /**
     * 行列操作落在的区域：区域、其中的浮动基点、落在区域中的行（列）号；区域只有一行（列）时 onlyOneRowCol 为 true
     */
    public static class MatchBaseInfo implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private final kd.fi.bcm.spread.domain.view.builder.PositionInfo positioninfo;
        private final kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo basePointInfo;
        private final java.util.List<Integer> rowOrcols;
        private boolean onlyOneRowCol;

        /**
         * The three values are stored as given, and the list is not copied. onlyOneRowCol starts
         * false and is set afterwards through its setter.
         */
        public MatchBaseInfo(kd.fi.bcm.spread.domain.view.builder.PositionInfo positioninfo,
                kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo basePointInfo, java.util.List<Integer> rowOrcols) {
            this.positioninfo = positioninfo;
            this.basePointInfo = basePointInfo;
            this.rowOrcols = rowOrcols;
        }

        public kd.fi.bcm.spread.domain.view.builder.PositionInfo getPositioninfo() {
            return positioninfo;
        }

        public kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo getBasePointInfo() {
            return basePointInfo;
        }

        public java.util.List<Integer> getRowOrcols() {
            return rowOrcols;
        }

        public boolean isOnlyOneRowCol() {
            return onlyOneRowCol;
        }

        public void setOnlyOneRowCol(boolean onlyOneRowCol) {
            this.onlyOneRowCol = onlyOneRowCol;
        }
    }

    /** 表格模型中有值的单元格全部发给前端表格 */
    public void updateClientSpreadValues() {
        // Sends every cell of the first sheet that has a non-null value, changed or not, in one
        // client call. Nothing is sent when no spread model is cached.
        kd.fi.bcm.spread.domain.view.SpreadManager sm = getSpreadModel();
        if (sm == null) {
            return;
        }
        java.util.List<Map<String, Object>> values = new java.util.ArrayList<>(16);
        // Cells whose value is null are not sent, so a cleared cell keeps its old client value
        // unless it is sent separately, as callBackAllClean does.
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.getValue() != null) {
                values.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }
        });
        kd.fi.bcm.formplugin.spread.SpreadClientInvoker.invokeUpdataValueMethod(
                getView().getService(kd.bos.form.IClientViewProxy.class), getSpreadKey(), values);
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /** 合并报表（合并录入）为 true；报表填报、工作底稿为 false */
    protected boolean isCsl() {
        return false;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs before the listeners and loading that read the tab manager, since they reach the
        // page cache through cacheService.
        cacheService = new ReportCacheService(getPageCache());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // The tab control may be missing on forms built on this base, so the selection listener is
        // added only when the control is found.
        Tab reporttab = getControl(REPORT_TAB);
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        // Hooks the spread's value, selection and row or column events to the handler methods near
        // the end of the class.
        registerSpreadEventHooks();
    }

    /** 视图是后台模拟创建的（导出等，无报表信息），不初始化页签 */
    protected boolean isMockCreateNewData() {
        // Only a Boolean TRUE counts; a parameter holding the string "true" gives false.
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("mockcreatenewdata"));
    }

    // ---------------------------------------------------------------- 页签

    /** 按报表信息建页签（一对一个页签），选中第一个并加载 */
    protected void initReportTabEnv(AbstractReportPostman postman) {
        // The model id and number are cached under KEY_MODEL_ID and KEY_MODEL_NUMBER. The number
        // is left unset when the model record is missing.
        long modelId = LongUtil.toLong(postman.getModelPK());
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        if (model != null) {
            getPageCache().put("KEY_MODEL_NUMBER", model.getString("number"));
        }
        // All existing tabs are released and rebuilt from the postman's pairs before one is
        // chosen. With no pairs there is no first tab, so nothing is selected or loaded.
        initReportTabInfoByPostman(postman);
        ReportTabManager tm = getReportTabInfoManager();
        ReportTabInfo first = tm.getFirstReportTabInfo();
        if (first == null) {
            return;
        }
        tm.setSelectReportTabInfo(first.getTabKey());
        // The manager is cached before the tab is activated and loaded, so later requests see the
        // same selected tab.
        cacherReportTabManager();
        Tab reporttab = getControl(REPORT_TAB);
        if (reporttab != null) {
            reporttab.activeTab(first.getTabKey());
        }
        loadReport();
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        // Only the postman's first pair becomes a new tab. It is added to the existing tabs and is
        // selected, activated and loaded at once.
        ReportTabInfo tab = buildTabInfo(postman, postman.getPairs().get(0));
        getReportTabInfoManager().addReportTabInfo4List(tab);
        getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
        cacherReportTabManager();
        Tab reporttab = getControl(REPORT_TAB);
        if (reporttab != null) {
            reporttab.activeTab(tab.getTabKey());
        }
        loadReport();
    }

    /** 页签键为 模板id|组织id（ReportTabInfo.getOrg 取第二段） */
    private ReportTabInfo buildTabInfo(AbstractReportPostman postman, Pair<Object, Object> pair) {
        // Example: template 101 and organization 7 give tab key "101|7". The title is the template
        // name when the postman sorts by entity, otherwise the organization name, and empty when
        // that record is missing.
        Object tabKey = pair.p1;
        Object templateId = postman.getTemplatePK(tabKey);
        Object entityId = postman.getEntityPK(tabKey);
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "number,name",
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(templateId))});
        DynamicObject entity = loadMember("bcm_entitymembertree", entityId);
        String name = postman.isSortByEntity() ? (template == null ? "" : template.getString("name"))
                : (entity == null ? "" : entity.getString("name"));
        // pair.p2 is passed as null when it converts to 0, and as the original object otherwise.
        // The template id is stored as a long.
        ReportTabInfo tab = new ReportTabInfo(templateId + "|" + entityId, name, LongUtil.toLong(pair.p2) == 0L ? null : pair.p2,
                LongUtil.toLong(templateId));
        // Each page member that is found is stored under its member-entity key as id, number and
        // name. Missing members leave no filter, and later code reads that as not selected.
        putFilter(tab, "bcm_entitymembertree", entity);
        putFilter(tab, "bcm_scenemembertree", loadMember("bcm_scenemembertree", postman.getScenarioPK()));
        putFilter(tab, "bcm_fymembertree", loadMember("bcm_fymembertree", postman.getYearPK()));
        putFilter(tab, "bcm_periodmembertree", loadMember("bcm_periodmembertree", postman.getPeriodPK()));
        putFilter(tab, "bcm_currencymembertree", loadMember("bcm_currencymembertree", postman.getCurrencyPK()));
        return tab;
    }

    private static DynamicObject loadMember(String entity, Object id) {
        // A null id or an id that converts to 0 means no member, so no query is made.
        if (id == null || LongUtil.toLong(id) == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(id))});
    }

    private void putFilter(ReportTabInfo tab, String entity, DynamicObject member) {
        if (member != null) {
            tab.putFilter(entity, convertDyna2Map(member));
        }
    }

    protected void reportTabSelected(TabSelectEvent evt) {
        // Selects the tab, caches the manager and reloads, so each tab switch rebuilds the spread
        // from the template and the tab's remembered members.
        getReportTabInfoManager().setSelectReportTabInfo(evt.getTabKey());
        cacherReportTabManager();
        loadReport();
    }

    protected ReportTabManager getReportTabInfoManager() {
        // The cached manager is used when present. A new empty manager is made only when the page
        // cache holds none; it is not cached until cacherReportTabManager runs.
        if (manager == null) {
            manager = cacheService.getReportTabInfoManager();
            if (manager == null) {
                manager = new ReportTabManager();
            }
        }
        return manager;
    }

    protected void cacherReportTabManager() {
        cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
    }

    public ReportTabInfo getCurrentReportTabInfo() {
        return getReportTabInfoManager().getCurrSelectReportTabInfo();
    }

    /** 在回调中调用本插件的方法（如恢复选中单元格） */
    protected void invokeCallBack(String methodName) {
        try {
            // getMethod finds only public methods without parameters. A missing or failing method
            // is logged, and the error does not reach the caller.
            getClass().getMethod(methodName).invoke(this);
        } catch (ReflectiveOperationException e) {
            log.error(e);
        }
    }

    // ---------------------------------------------------------------- 加载报表

    /** 当前页签的页面维度写到页面字段，建表格模型，再刷新按钮状态 */
    protected void loadReport() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        // With no selected tab the form is left as it is.
        if (tab == null) {
            return;
        }
        // The page fields are written between beginInit and endInit, so the data model treats
        // these writes as initialization.
        getModel().beginInit();
        for (String entity : COMMON_DIMS.values()) {
            Map<String, Object> f = tab.getFilterVal(entity);
            // A field is written only when the form has a property of that name, so forms without
            // some of the dimension fields still load.
            if (f != null && getModel().getDataEntityType().getProperties().containsKey(entity)) {
                getModel().setValue(entity, f.get("id"));
            }
        }
        TemplateModel template = getTemplateModel();
        // The template and modelId fields are refreshed on every load, and other methods read them
        // for the current tab.
        this.template = template;
        this.modelId = getModelId();
        // 模板带表格（rptdata）时按它建表格，数据单元格按页面维度从多维库取数
        boolean hasSpread = template != null && template.getRptData() != null;
        // Without rptdata, an empty book named after the template number is used, or an empty name
        // when there is no template.
        SpreadManager sm = hasSpread ? kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(template.getRptData())
                : new SpreadManager(template == null ? "" : template.getNumber(), new Book());
        if (template != null) {
            buildPageDomain(sm, template, tab);
        }
        getModel().endInit();
        getView().updateView();
        // Only a spread built from the template is filtered and filled from the OLAP store.
        // Afterwards every cell's changed flag is cleared, so freshly read values are not picked
        // up as edits by saveCellData.
        if (hasSpread) {
            cacheSpreadModel(sm);
            kd.fi.bcm.spread.common.util.CellDimFilterUtil.cellDimFilterBuild(sm);
            new kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService().reflesh(sm, getModelNumber(),
                    getOrgRelaMembSupplier(), (IRelaMembSupplier<String, String>) getPeriodRelaMembSupplier());
            sm.getBook().getSheet(0).iteratorCells(c -> c.setChangeVal(false));
        }
        // This caching covers both paths. For template spreads it stores the model with the values
        // just read and the flags just cleared.
        cacheSpreadModel(sm);
        // The hooks run in a fixed order: page-member corrections, then the page panel, then
        // buttons and work-paper handling.
        afterInitShortCut();
        afterInitPage();
        afterLoadReport();
    }

    /** 模板的页面维度放进表格筛选：成员取页签上记住的，没有时取模板设的默认成员，并写到页面字段 */
    private void buildPageDomain(SpreadManager sm, TemplateModel template, ReportTabInfo tab) {
        // Each template page dimension takes the member remembered on the tab first, otherwise the
        // template's default member. Dimensions whose bcm_dimension record is missing are skipped.
        for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel",
                    new QFilter[]{new QFilter("id", "=", entry.getDimension().getId())});
            if (dim == null) {
                continue;
            }
            String entity = dim.getString("membermodel");
            Map<String, Object> f = tab.getFilterVal(entity);
            // Example: the tab holds scenario 12 and the template default is 5, so 12 is used.
            // With no tab value and no default member, the id is null and loadMember returns null.
            Object memberId = f != null ? f.get("id") : entry.getMember() == null ? null : entry.getMember().getId();
            DynamicObject member = loadMember(entity, memberId);
            IDimension d = ObjectConvertUtils.toIDimension(dim);
            // When no member is found, the dimension is still put into the page filter, but with
            // no member and without touching the form field.
            if (member != null) {
                d.addMember(ObjectConvertUtils.toDimMember(member, d));
                if (getModel().getDataEntityType().getProperties().containsKey(entity)) {
                    getModel().setValue(entity, member.getLong("id"));
                }
            }
            sm.getFilter().changePageDim(d);
        }
    }

    /** 页面维度设定之后（子类可按外部传入的成员修正） */
    protected void afterInitShortCut() {
    }

    protected void afterInitPage() {
        initNewStylePageViewPanel();
    }

    protected void afterLoadReport() {
        // These run after every load, save, status change and delete, so button visibility always
        // follows the current record.
        setPageComponentEnable();
        initBtnState();
        dealSpreadManagerForWp();
        afterLoadReport4WorkPaper();
    }

    /** 表格模型写回页面缓存 */
    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    // ---------------------------------------------------------------- 页面维度

    /** 当前报表的组织、情景、财年、期间、币种：type 为 "id" 或 "number" */
    protected Map<DimTypesEnum, Object> getCurrentReportCommonParam(String type) {
        // Only dimensions that have a remembered member appear, so with no tab the map is empty.
        // type picks the stored value: "id" gives the Long and "number" gives the String that
        // convertDyna2Map stored.
        Map<DimTypesEnum, Object> map = new EnumMap<>(DimTypesEnum.class);
        ReportTabInfo tab = getCurrentReportTabInfo();
        for (Map.Entry<DimTypesEnum, String> e : COMMON_DIMS.entrySet()) {
            Map<String, Object> f = tab == null ? null : tab.getFilterVal(e.getValue());
            if (f != null) {
                map.put(e.getKey(), f.get(type));
            }
        }
        return map;
    }

    /** transCurrency 为 true 时把 EC/DC 换成组织在该期间的本位币 */
    protected Map<DimTypesEnum, Object> getCurrentReportCommonParam(String type, boolean transCurrency) {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam(type);
        // The currency is tested by number whatever type is asked for. Example: with type "id" and
        // currency EC, the EC id is replaced by the id of the organization's currency for the
        // tab's year and period.
        Map<DimTypesEnum, Object> num = getCurrentReportCommonParam("number");
        Object cy = num.get(DimTypesEnum.CURRENCY);
        if (transCurrency && (CurrencyEnum.EC.getNumber().equals(cy) || CurrencyEnum.DC.getNumber().equals(cy))) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(LongUtil.toLong(ids.get(DimTypesEnum.ENTITY)),
                    LongUtil.toLong(ids.get(DimTypesEnum.YEAR)), LongUtil.toLong(ids.get(DimTypesEnum.PERIOD)));
            // The replacement takes the field named by type from the currency record, so the map
            // holds the same kind of value as for the other dimensions.
            map.put(DimTypesEnum.CURRENCY, cur.get(type));
        }
        return map;
    }

    /** 页面上各维度（编码 -> (成员id, 成员编码)）：页签维度加上页面上已选的工序、审计线索 */
    public Map<String, Pair<Long, String>> getPageViewMember() {
        // Common dimensions come from the tab, keyed by dimension number. For process and audit
        // trail the tab value wins; otherwise the form field is used when it holds a member.
        // Dimensions with no member are left out.
        Map<String, Pair<Long, String>> result = new HashMap<>(16);
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> nums = getCurrentReportCommonParam("number");
        ids.forEach((d, id) -> result.put(d.getNumber(), Pair.onePair(LongUtil.toLong(id), (String) nums.get(d))));
        ReportTabInfo tab = getCurrentReportTabInfo();
        OTHER_PAGE_DIMS.forEach((dim, entity) -> {
            Map<String, Object> f = tab == null ? null : tab.getFilterVal(entity);
            if (f == null && getModel().getDataEntityType().getProperties().containsKey(entity)
                    && getModel().getValue(entity) instanceof DynamicObject) {
                f = convertDyna2Map((DynamicObject) getModel().getValue(entity));
            }
            if (f != null) {
                result.put(dim, Pair.onePair(LongUtil.toLong(f.get("id")), (String) f.get("number")));
            }
        });
        return result;
    }

    /** 当前页签的组织 id，没有页签时为 0 */
    public long getCurrentOrgId() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        // The organization part of the tab key is converted with LongUtil. The result is 0 when no
        // tab is selected.
        return tab == null ? 0L : LongUtil.toLong(tab.getOrg());
    }

    /** 报表的转换单位（10 的幂次，表页 userObject "dataunit"），没有时为 0 */
    public int getReportUnitInfo() {
        // The user object must hold an Integer, because it is cast directly. Example: 3 means
        // values are shown in thousands, as changeCellValueDisplayByUnit divides them by 1000.
        Object unit = getEffectiveSheet().getUserObject("dataunit");
        return unit == null ? 0 : (Integer) unit;
    }

    /** 是否调整（调整数录入）页面；报表填报为 false，调整页面的插件覆盖 */
    public boolean isAdjust() {
        return false;
    }

    /** 页签的公共维度：成员实体 -> {id, number} 的 json */
    public String getCommonFilterDimensionInfo() {
        // Example output: {"bcm_entitymembertree":{"id":7,"number":"A01"}}. Entities with no
        // remembered member are omitted.
        com.alibaba.fastjson.JSONObject dims = new com.alibaba.fastjson.JSONObject();
        ReportTabInfo tab = getCurrentReportTabInfo();
        for (String entity : COMMON_DIMS.values()) {
            Map<String, Object> f = tab == null ? null : tab.getFilterVal(entity);
            if (f != null) {
                com.alibaba.fastjson.JSONObject item = new com.alibaba.fastjson.JSONObject();
                item.put("id", f.get("id"));
                item.put("number", f.get("number"));
                dims.put(entity, item);
            }
        }
        return dims.toJSONString();
    }

    /** 页面维度选择记到当前页签（切换页签后恢复） */
    protected void rememberPageViewDimFilter(String entity, Map<String, Object> member) {
        // Throws a NullPointerException when no tab is selected. propertyChanged and
        // changeSceneAndPeriod check for a tab before calling.
        getCurrentReportTabInfo().putFilter(entity, member);
        cacherReportTabManager();
    }

    protected Map<String, Object> convertDyna2Map(DynamicObject member) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("id", member.getLong("id"));
        map.put("number", member.getString("number"));
        // The name goes through String.valueOf, so a non-string value still becomes text and a
        // missing name becomes "null".
        map.put("name", String.valueOf(member.get("name")));
        return map;
    }

    /** 报表记录的过滤：成员实体 -> 成员 id */
    protected Map<String, Long> commonFilterMap() {
        // All five entities are always present. Missing members become 0L, so record queries
        // filter on 0 instead of on null.
        Map<String, Long> map = new LinkedHashMap<>(8);
        ReportTabInfo tab = getCurrentReportTabInfo();
        for (String entity : COMMON_DIMS.values()) {
            Map<String, Object> f = tab == null ? null : tab.getFilterVal(entity);
            map.put(entity, f == null ? 0L : LongUtil.toLong(f.get("id")));
        }
        return map;
    }

    protected Object getFilterVal(String key, Map<String, Long> filterMap) {
        return filterMap.get(key);
    }

    /** 组织 (id, 编码) */
    protected Pair<Long, String> getRealOrgInfo() {
        // Throws when there is no tab or no organization on it; noEntity tells whether an
        // organization is set.
        Map<String, Object> f = getCurrentReportTabInfo().getFilterVal("bcm_entitymembertree");
        return Pair.onePair(LongUtil.toLong(f.get("id")), (String) f.get("number"));
    }

    protected boolean noEntity() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        return tab == null || tab.getFilterVal("bcm_entitymembertree") == null;
    }

    /** 维度是模板的页面维度（页面上可切换成员） */
    protected boolean isVarDimension(String memberEntity) {
        // True when a template page dimension either uses this member entity or has the number of
        // this model's dimension that uses it. Without a template the result is false.
        TemplateModel template = getTemplateModel();
        if (template == null) {
            return false;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", getModelId()).and("membermodel", "=", memberEntity)});
        for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
            if (entry.getDimension() != null && (memberEntity.equals(entry.getDimension().getMemberEntityNumber())
                    || dim != null && dim.getString("number").equals(entry.getDimension().getNumber()))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- 模板、报表记录

    protected long getTemplateId() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        return tab == null ? 0L : LongUtil.toLong(tab.getTemplateId());
    }

    public TemplateModel getTemplateModel() {
        long id = getTemplateId();
        return id == 0L ? null : ModelDataProvider.getTemplateModel(id);
    }

    protected boolean isOnlyReadTemplate() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        return tab != null && tab.isOnlyRead();
    }

    protected boolean isUsageQueryTemplate() {
        TemplateModel template = getTemplateModel();
        return template != null && TemplateUsageEnum.FORQUERY.getValue().equals(template.getUsage());
    }

    /** 当前页签的报表记录（尚未编制时为 null） */
    protected DynamicObject queryReportRecord(Map<String, Long> filter) {
        return queryReportRecord(filter, "id,reportstatus");
    }

    /** 同上，取 select 中的字段 */
    protected DynamicObject queryReportRecord(Map<String, Long> filter, String select) {
        // The record is matched on model, template and all five page members. An unset member
        // becomes 0 in commonFilterMap and only matches records stored with 0.
        QFilter qf = new QFilter("model", "=", getModelId()).and("template", "=", getTemplateId())
                .and("entity", "=", filter.get("bcm_entitymembertree")).and("scene", "=", filter.get("bcm_scenemembertree"))
                .and("fyear", "=", filter.get("bcm_fymembertree")).and("period", "=", filter.get("bcm_periodmembertree"))
                .and("currency", "=", filter.get("bcm_currencymembertree"));
        return BusinessDataServiceHelper.loadSingle(REPORT_ENTITY, select, new QFilter[]{qf});
    }

    protected String getCurrentReportStatus() {
        DynamicObject report = queryReportRecord(commonFilterMap());
        // No record means the report is not yet compiled, so unweaved is reported.
        return report == null ? ReportStatusEnum.UNWEAVE.status() : report.getString("reportstatus");
    }

    /** 组织的上报/归档状态（合并控制状态） */
    protected OrgFlowArchiveStatus checkECSubmitStatus() {
        OrgFlowArchiveStatus status = new OrgFlowArchiveStatus();
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        // With fewer than five known members, the McStatus lookup is skipped and all flags stay
        // false.
        if (ids.size() < COMMON_DIMS.size()) {
            return status;
        }
        McStatus mc = McStatus.getMcStatus(getModelId(), LongUtil.toLong(ids.get(DimTypesEnum.ENTITY)),
                LongUtil.toLong(ids.get(DimTypesEnum.SCENARIO)), LongUtil.toLong(ids.get(DimTypesEnum.YEAR)),
                LongUtil.toLong(ids.get(DimTypesEnum.PERIOD)));
        status.isFlowCommit = mc.getFlow().isSubmitOrApproval();
        status.isFlowArchive = mc.getArchive().isArchive();
        return status;
    }

    /** 组织在版本化情景下已版本化时只读 */
    protected boolean isReadOnlyByOrgVersioning() {
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        // Without all five members the organization is not treated as versioned, so the report
        // stays writable by this check.
        if (ids.size() < COMMON_DIMS.size()) {
            return false;
        }
        return MergeControlHelper.isVersionedOrg(getModelId(), LongUtil.toLong(ids.get(DimTypesEnum.SCENARIO)),
                LongUtil.toLong(ids.get(DimTypesEnum.YEAR)), LongUtil.toLong(ids.get(DimTypesEnum.PERIOD)),
                LongUtil.toLong(ids.get(DimTypesEnum.ENTITY)));
    }

    // ---------------------------------------------------------------- 按钮

    /** 页面上的控件可用性（子类按可变维度设定） */
    protected void setPageComponentEnable() {
    }

    /** 按报表状态显示按钮：未编制/编制中/打回可编辑与编制完成，编制完成可取消与上报，已上报可打回 */
    protected void initBtnState() {
        // Example: status COMPLETE shows btn_weaving and btn_commit and hides the editing buttons.
        // A read-only or query-use template hides the editing buttons even when the status is
        // editable.
        String status = getCurrentReportStatus();
        boolean editable = isEditableStatus(status) && !isOnlyReadTemplate() && !isUsageQueryTemplate();
        getView().setVisible(editable, "btn_save", "btn_calculate", "btn_copyhis", "btn_batchoprt", "btn_datacollect", "btn_complete");
        getView().setVisible(ReportStatusEnum.COMPLETE.status().equals(status), "btn_weaving", "btn_commit");
        getView().setVisible(ReportStatusEnum.COMMIT.status().equals(status), "btn_back");
    }

    private static boolean isEditableStatus(String status) {
        // Unweaved, weaving and back are the only statuses in which data may be edited, saved or
        // deleted.
        return ReportStatusEnum.UNWEAVE.status().equals(status) || ReportStatusEnum.WEAVING.status().equals(status)
                || ReportStatusEnum.BACK.status().equals(status);
    }

    /** 未编制（无报表记录）时隐藏联查按钮：没有可联查的数据 */
    protected void hideLinkQueryBtn() {
        if (ReportStatusEnum.UNWEAVE.status().equals(getCurrentReportStatus())) {
            hideBtn("linkquery", "linkgl", "linkdetailaccount", "linkvoucher");
        }
    }

    protected void hideBtn(String... keys) {
        getView().setVisible(Boolean.FALSE, keys);
    }

    protected void setReportViewVisible(boolean visible, String... keys) {
        getView().setVisible(visible, keys);
    }

    /** 打开时执行业务规则：报表可编辑时 */
    protected boolean willExecuteBizRule() {
        // Other methods use this as the test for whether the report is editable: saving, read-only
        // locking and running business rules.
        return isEditableStatus(getCurrentReportStatus()) && !isOnlyReadTemplate();
    }

    /** 改色：往来组织成员的单元格（表格控件的渲染，由客户端完成） */
    protected void setICMemeberBackgroundColor() {
    }

    /** 关闭时刷新报表列表 */
    protected void setRefreshListFlag() {
        // Only the presence of the key is checked later, in beforeClosed.
        getPageCache().put(REFRESH_LIST_FLAG, "true");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The status buttons only name a target status, and changeStatus checks whether the
        // current status allows it.
        switch (evt.getItemKey()) {
            case "btn_save":
                actionSave();
                break;
            case "btn_complete":
                changeStatus(ReportStatusEnum.COMPLETE);
                break;
            case "btn_weaving":
                changeStatus(ReportStatusEnum.WEAVING);
                break;
            case "btn_commit":
                changeStatus(ReportStatusEnum.COMMIT);
                break;
            case "btn_back":
                changeStatus(ReportStatusEnum.BACK);
                break;
            case "btn_refresh":
                loadReport();
                break;
            case "btn_delete":
                // 工作台内的报表页（子页面）先询问，确认后自己重置
                if (!(this instanceof SubPage)) {
                    actionDelete();
                }
                break;
            default:
                break;
        }
    }

    /** 保存：没有报表记录时建立（编制中），已有时记修改人与时间 */
    public void actionSave() {
        // The order matters. Cell data is written to the OLAP store first, then the record is
        // created or updated. Its id is set on the tab and the manager cached, so later loads find
        // the record. An uneditable status stops before any write.
        String status = getCurrentReportStatus();
        if (!isEditableStatus(status)) {
            getView().showTipNotification(ResManager.loadKDString("报表当前状态不可修改数据。", "AbstractMultiReportPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        saveCellData(null);
        DynamicObject report = saveReportRecord(ReportStatusEnum.WEAVING);
        getCurrentReportTabInfo().setReportId(report.getPkValue());
        cacherReportTabManager();
        setRefreshListFlag();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_2", "fi-bcm-formplugin"));
        afterLoadReport();
    }

    private DynamicObject saveReportRecord(ReportStatusEnum status) {
        Map<String, Long> filter = commonFilterMap();
        DynamicObject record = queryReportRecord(filter);
        // An existing record is loaded again in full by its id before it is changed, because the
        // query only selected id and reportstatus.
        DynamicObject report = record == null ? BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY)
                : BusinessDataServiceHelper.loadSingle(record.getPkValue(), REPORT_ENTITY);
        // A new record gets all key fields, report type 2 for consolidation or 1 otherwise, the
        // creator and the given status.
        if (record == null) {
            report.set("model_id", getModelId());
            report.set("template_id", getTemplateId());
            report.set("entity_id", filter.get("bcm_entitymembertree"));
            report.set("scene_id", filter.get("bcm_scenemembertree"));
            report.set("fyear_id", filter.get("bcm_fymembertree"));
            report.set("period_id", filter.get("bcm_periodmembertree"));
            report.set("currency_id", filter.get("bcm_currencymembertree"));
            report.set("reporttype", isCsl() ? "2" : "1");
            report.set("creator_id", getUserId());
            report.set("createtime", getCurrentSysTime());
            report.set("reportstatus", status.status());
        } else if (ReportStatusEnum.UNWEAVE.status().equals(report.getString("reportstatus"))) {
            report.set("reportstatus", status.status());
        }
        // The modifier and modify time are written on both paths.
        report.set("modifier_id", getUserId());
        report.set("modifytime", getCurrentSysTime());
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report;
    }

    /** 状态变更：按当前状态校验后写报表记录 */
    protected void changeStatus(ReportStatusEnum target) {
        String status = getCurrentReportStatus();
        boolean allowed;
        // Allowed moves: to COMPLETE from unweaved, weaving or back; to WEAVING or COMMIT from
        // COMPLETE; to BACK from COMMIT. Any other target is refused.
        switch (target) {
            case COMPLETE:
                allowed = isEditableStatus(status);
                break;
            case WEAVING:
            case COMMIT:
                allowed = ReportStatusEnum.COMPLETE.status().equals(status);
                break;
            case BACK:
                allowed = ReportStatusEnum.COMMIT.status().equals(status);
                break;
            default:
                allowed = false;
        }
        if (!allowed) {
            getView().showTipNotification(String.format(ResManager.loadKDString("报表状态为“%s”，不可执行该操作。", "AbstractMultiReportPlugin_3", "fi-bcm-formplugin"),
                    ReportStatusEnum.getStatusEnumBy(status).text()));
            return;
        }
        // The record is created as weaving first when it does not exist, and then set to the
        // target. Example: completing an unweaved report creates a weaving record and then marks
        // it complete.
        DynamicObject report = saveReportRecord(ReportStatusEnum.WEAVING);
        ReportServiceHelper.updateReportStatus(target, new Object[]{report.getPkValue()});
        setRefreshListFlag();
        getView().showSuccessNotification(String.format(ResManager.loadKDString("报表状态已变为“%s”。", "AbstractMultiReportPlugin_4", "fi-bcm-formplugin"), target.text()));
        updateReportStatusToMainPage();
        afterLoadReport();
    }

    /** 删除报表记录（状态重置为未编制） */
    private void actionDelete() {
        // With no record there is nothing to delete, and no message is shown.
        DynamicObject record = queryReportRecord(commonFilterMap());
        if (record == null) {
            return;
        }
        if (!isEditableStatus(record.getString("reportstatus"))) {
            getView().showTipNotification(ResManager.loadKDString("报表当前状态不可修改数据。", "AbstractMultiReportPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        // beforeDelReport, which is empty here, runs while the record still exists.
        beforeDelReport(record);
        DeleteServiceHelper.delete(REPORT_ENTITY, new QFilter[]{new QFilter("id", "=", record.getPkValue())});
        // Clearing the tab's report id keeps the tab in line with the now unweaved report.
        getCurrentReportTabInfo().setReportId(null);
        cacherReportTabManager();
        setRefreshListFlag();
        afterLoadReport();
    }

    protected void beforeDelReport(DynamicObject report) {
    }

    /** 单元格批注变化（表格事件） */
    protected void chkNote(NotifyEvent e) {
    }

    /** 重新定位到外部传入的成员组合所在单元格 */
    public void fixCellPosition() {
    }

    /** 外部（校验报告等）传入的 维度 -> 成员编码 */
    protected Map<String, String> getNumToMems() {
        // The custom parameter is used as a map without checks. When it is missing, an empty map
        // is returned instead of null.
        Map<String, String> map = getFormCustomParam("numtomems");
        return map == null ? new HashMap<>(0) : map;
    }

    protected boolean hasNumtoMems() {
        return !getNumToMems().isEmpty();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The value is read back from the model instead of the change event, so for page fields it
        // is the member data object now set.
        Object value = getModel().getValue(key);
        boolean pageDim = COMMON_DIMS.containsValue(key) || OTHER_PAGE_DIMS.containsValue(key);
        // Only page-dimension fields that hold a member are remembered on the current tab;
        // clearing a field is not remembered. A common-dimension change reloads the report through
        // refresh, while process and audit trail are only remembered.
        if (pageDim && value instanceof DynamicObject && getCurrentReportTabInfo() != null) {
            rememberPageViewDimFilter(key, convertDyna2Map((DynamicObject) value));
            if (COMMON_DIMS.containsValue(key)) {
                refresh();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When there are unsaved edits, the first close is cancelled and a save question is shown.
        // isClosePageConfirm then marks that the question was asked, so the close that follows the
        // answer is not stopped again.
        if (!"true".equals(getPageCache().get("isClosePageConfirm")) && needAutoSave()) {
            showMessageBeoforeColose(e);
            return;
        }
        // The list page is refreshed only when something was saved, changed or deleted, and the
        // opener passed its page id as listPageID.
        Object listPageId = getView().getFormShowParameter().getCustomParam("listPageID");
        if (getPageCache().get(REFRESH_LIST_FLAG) != null && listPageId != null) {
            IFormView listView = getView().getView(listPageId.toString());
            if (listView != null) {
                listView.invokeOperation("refresh");
                getView().sendFormAction(listView);
            }
        }
    }

    // ---------------------------------------------------------------- 报表填报（合并录入）页面的公共能力

    /** 模板模型在子页面参数中的键 */
    protected static final String KEY_TEMPLATE_MODEL = "KEY_TEMPLATE_MODEL";
    /** 页面缓存：转换单位切回无单位时不解锁表页 */
    protected static final String NOT_UNIT_SHEET_LOCK = "notUnitSheetLock";
    /**
     * Page-cache key for the modified flag; only the value "true" counts as modified.
     */
    private static final String KEY_MODIFIED = "is_modify";
    /** 拓展区的数值类数据类型 */
    protected static final Set<DataTypeEnum> numExtFields = EnumSet.of(DataTypeEnum.DEFAULT, DataTypeEnum.CURRENCY,
            DataTypeEnum.UNCURRENCY, DataTypeEnum.PROPORTION);

    /** 页签切换时是否已确认（不再提示保存） */
    protected boolean checkRep;
    /** 当前币种的精度 */
    protected int currencyScale;
    /** 粘贴浮动成员时解析出的 维度 -> 成员编码 -> 成员属性 */
    protected Map<String, Map<String, Map<String, String>>> result;
    /** 浮动区定位点范围内的成员：维度 -> 成员编码 */
    protected Map<String, Set<String>> inScopeMember;
    /** 当前页签的模板（加载报表时设定） */
    protected TemplateModel template;
    /** 单元格数据类型的科目缓存 */
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>();

    /** 表格数据有未保存的修改 */
    public boolean isModified() {
        return "true".equals(getPageCache().get(KEY_MODIFIED));
    }

    public void setModified(boolean modified) {
        // false removes the key rather than storing "false", so isModified depends only on whether
        // "true" is present.
        if (modified) {
            getPageCache().put(KEY_MODIFIED, "true");
        } else {
            getPageCache().remove(KEY_MODIFIED);
        }
    }

    @Override
    protected void onUpdateValue(int row, int col, Object value) {
        super.onUpdateValue(row, col, value);
        // Any value written through the spread marks the page as modified, so closing or switching
        // tabs asks whether to save.
        setModified(true);
    }

    /** 只读查看：页面参数 isview，或报表已编制完成/上报 */
    protected boolean isView() {
        // Only a Boolean TRUE parameter forces view mode. Otherwise completed or committed reports
        // are read-only.
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isview"))) {
            return true;
        }
        String status = getCurrentReportStatus();
        return ReportStatusEnum.COMPLETE.status().equals(status) || ReportStatusEnum.COMMIT.status().equals(status);
    }

    /** 有报表的编制权限（模板非只读、非查询用途） */
    protected boolean isHasPerm() {
        return !isOnlyReadTemplate() && !isUsageQueryTemplate();
    }

    /** 是/否确认，回答由 confirmCallBack 按 callBackId 处理 */
    protected void showConfirm(String msg, String callBackId) {
        // The answer comes back to confirmCallBack on this plugin, which acts on change_confirm
        // and allclean_confirm.
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    /** 页面参数中的布尔开关，没有时为 defaultValue */
    protected boolean isVisible(String key, boolean defaultValue) {
        Object v = getView().getFormShowParameter().getCustomParam(key);
        // Any non-null value is read through its string form, so "TRUE" gives true and "yes" gives
        // false.
        return v == null ? defaultValue : Boolean.parseBoolean(v.toString());
    }

    /** 多语言名称：name 为空时取当前语言（没有时取第一个）的名称 */
    protected String getCommonLocaleName(String name, Map<?, ?> localeNames) {
        // A non-null name is returned unchanged, and a null name with no locale map stays null.
        // Example: name null with map {en_US: "Balance"} under another language falls back to the
        // first value, "Balance".
        if (name != null || localeNames == null || localeNames.isEmpty()) {
            return name;
        }
        Object local = localeNames.get(kd.bos.context.RequestContext.get().getLang().name());
        return String.valueOf(local != null ? local : localeNames.values().iterator().next());
    }

    /** 报表状态变化后通知主页面（工作台等打开本页面的页面覆盖） */
    protected void updateReportStatusToMainPage() {
    }

    /** 页面维度面板（新样式，子类按模板的维度动态建） */
    protected void initNewStylePageViewPanel() {
    }

    /** 页面维度 F7 字段的样式：标签横排 */
    protected void initEntryFieldStyle(kd.bos.metadata.form.control.FieldAp f7Field) {
        f7Field.setLabelDirection("h");
    }

    /** 页面上各页面维度字段当前的成员记到当前页签 */
    protected void rememberPageViewDimFilter() {
        // Copies every page field that holds a member onto the tab, including process and audit
        // trail. Fields that are missing or empty keep the tab's earlier value.
        ReportTabInfo tab = getCurrentReportTabInfo();
        if (tab == null) {
            return;
        }
        List<String> keys = new ArrayList<>(COMMON_DIMS.values());
        keys.addAll(OTHER_PAGE_DIMS.values());
        for (String key : keys) {
            if (getModel().getDataEntityType().getProperties().containsKey(key) && getModel().getValue(key) instanceof DynamicObject) {
                tab.putFilter(key, convertDyna2Map((DynamicObject) getModel().getValue(key)));
            }
        }
        cacherReportTabManager();
    }

    /** 页签的模板换成该财年期间生效的版本；没有生效版本时提示并返回 false */
    protected boolean setRightTempalteId(ReportTabInfo tabInfo) {
        // Year and period come from the current tab, not from tabInfo. The lookup is asked about
        // this one template id and maps it to its effective version id.
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        long templateId = LongUtil.toLong(tabInfo.getTemplateId());
        Map<Long, Long> right = kd.fi.bcm.business.util.TemplateUtils.getRightTplIdByVersioned(getModelId(),
                LongUtil.toLong(ids.get(DimTypesEnum.YEAR)), LongUtil.toLong(ids.get(DimTypesEnum.PERIOD)),
                Collections.singleton(templateId));
        Long rightId = right.get(templateId);
        // A null or 0 result means no version is effective. tabInfo is then left unchanged and the
        // caller receives false.
        if (rightId == null || rightId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("当前财年期间没有生效的模板版本。", "AbstractMultiReportPlugin_9", "fi-bcm-formplugin"));
            return false;
        }
        tabInfo.setTemplateId(rightId);
        return true;
    }

    /** 工作台批量保存：按页面上的数据保存本报表 */
    public void syncDataAndSave() {
        actionSave();
    }

    /** 按当前页签重新建表格（未保存的报表） */
    protected void loadSpread() {
        loadReport();
    }

    /** 记录选区 */
    protected void setSelector(kd.fi.bcm.spread.domain.view.SpreadSelector selector) {
        cacheSpreadSelector(selector);
    }

    /** 页面维度字段（组织、情景、财年、期间、币种、过程、审计线索）的显隐 */
    protected void setDimVisible(boolean visible) {
        List<String> keys = new ArrayList<>(COMMON_DIMS.values());
        keys.addAll(OTHER_PAGE_DIMS.values());
        getView().setVisible(visible, keys.toArray(new String[0]));
    }

    /** 页面的表单编码 */
    protected String getEntityNumber() {
        return getView().getEntityId();
    }

    /** 单据源（数据来源钻取）页面 */
    protected boolean isSource() {
        return getView().getFormShowParameter().getCustomParam("issource") != null;
    }

    /** 分屏填报打开的新页面 */
    protected boolean isNewTab() {
        return getView().getFormShowParameter().getCustomParam("isewtap") != null;
    }

    /** 从查询（只读查询报表）打开 */
    protected boolean isFromQuery() {
        Object onlyQuery = getView().getFormShowParameter().getCustomParam("isonlyquery");
        return "true".equals(String.valueOf(onlyQuery));
    }

    /** 页面上的过程成员编码 */
    private String getPageProcessNumber() {
        Pair<Long, String> process = getPageViewMember().get(DimTypesEnum.PROCESS.getNumber());
        // The page member is used when present. Otherwise the process member is read from the
        // spread model's filter.
        return process == null ? SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber()) : process.p2;
    }

    /** 过程为 CSTE（合并抵销分录录入） */
    protected boolean isCSTE() {
        return "CSTE".equals(getPageProcessNumber());
    }

    /** 当前组织只读：组织已版本化，或报表不可编辑 */
    protected boolean isOrgRead() {
        // The report counts as read-only when the organization is versioned or the report is not
        // in an editable status.
        return isReadOnlyByOrgVersioning() || !willExecuteBizRule();
    }

    /** 当前组织是组织树的叶子节点 */
    protected boolean isLeafNodeOfEntity() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        // No tab or no organization counts as a leaf.
        if (tab == null || tab.getFilterVal("bcm_entitymembertree") == null) {
            return true;
        }
        Object number = tab.getFilterVal("bcm_entitymembertree").get("number");
        return isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), number == null ? null : number.toString());
    }

    /** 成员是叶子或标签成员（没有下级） */
    protected boolean isLeafOrLabel(String dimNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), dimNumber, memberNumber);
        // A member that cannot be found counts as a leaf, so unknown numbers are treated as having
        // no children.
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode || node.isLeaf();
    }

    /** 成员是非叶子成员（有下级） */
    protected boolean isNoneLeafOrLableMember(IDimMember member) {
        return member != null && !isLeafOrLabel(member.getDimension().getNumber(), member.getNumber());
    }

    /** 当前报表的公共维度：维度编码 -> 成员 id 或编码（type 为 "id" / "number"） */
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String type) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        // The keys become dimension numbers, in the order of the enum map.
        getCurrentReportCommonParam(type).forEach((d, v) -> map.put(d.getNumber(), v));
        return map;
    }

    /** 当前报表的公共维度：维度编码 -> (成员 id, 成员编码) */
    protected Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
        return getPageViewMember();
    }

    /** 当前组织 (id, 编码) */
    protected Pair<Long, String> getCurrentOrgInfo() {
        return getRealOrgInfo();
    }

    /** 组织在财年、期间的本位币，没有时为 null */
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, long yearId, long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
    }

    /** 当前币种的精度（币种成员的 scale），没有时为 2 */
    protected int getCurrencyScale() {
        Pair<Long, String> cy = getPageViewMember().get(DimTypesEnum.CURRENCY.getNumber());
        // The scale is taken from the currency member when its record has that property. No
        // member, id 0 or no scale property gives 2.
        if (cy != null && cy.p1 != null && cy.p1 != 0L) {
            DynamicObject member = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,scale",
                    new QFilter[]{new QFilter("id", "=", cy.p1)});
            if (member != null && member.getDataEntityType().getProperties().containsKey("scale")) {
                return member.getInt("scale");
            }
        }
        return 2;
    }

    /**
     * 报表有转换单位（如千元）时录入的数值按单位还原为存储值（乘 10 的单位次幂，按币种精度舍入）；
     * 没有单位、不是数值或不是数据单元格时为 null（按录入值保存）
     */
    protected kd.fi.bcm.spread.common.variant.Variant get0UnitValue(kd.fi.bcm.spread.common.variant.Variant paramData,
            kd.fi.bcm.spread.common.variant.Variant cellData, Cell cell) {
        // Example: unit 3, entered 12.5 and scale 2 give 12.5 × 1000 = 12500.00. Rounding is
        // HALF_UP at currencyScale, and an int field is 0 until assigned.
        int unit = getReportUnitInfo();
        if (unit == 0 || !cell.isMdDataDomain() || !paramData.isNumeric()) {
            return null;
        }
        return new kd.fi.bcm.spread.common.variant.Variant(paramData.toBigDecimal().multiply(java.math.BigDecimal.TEN.pow(unit))
                .setScale(currencyScale, java.math.RoundingMode.HALF_UP));
    }

    /** 单元格值更新后按数据类型整理：金额类数值按币种精度舍入，文本类存文本；changed 为 true 时记为已修改 */
    protected void afterUpdateValueByDataType(Cell cell, DataTypeEnum dataType, boolean changed) {
        // The changed flag is set before the null check, so clearing a cell still counts as a
        // modification.
        if (changed) {
            cell.setChangeVal(true);
            setModified(true);
        }
        Object value = cell.getValue();
        if (value == null) {
            return;
        }
        kd.fi.bcm.spread.common.variant.Variant var = new kd.fi.bcm.spread.common.variant.Variant(value);
        // Example: with scale 2, a CURRENCY value of 3.456 becomes 3.46 and a TXT value of 12
        // becomes "12". Other data types, and amounts that are not numeric, keep their value.
        if ((DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) && var.isNumeric()) {
            cell.setValue(var.toBigDecimal().setScale(currencyScale, java.math.RoundingMode.HALF_UP));
        } else if (DataTypeEnum.TXT == dataType) {
            cell.setValue(value.toString());
        }
    }

    /** 单元格的数据类型 */
    protected DataTypeEnum getCellDataType(Cell cell) {
        return getCellDataType(cell, false);
    }

    /** 单元格的数据类型；useThreadCache 为 true 时同一次请求内按维度组合缓存 */
    protected DataTypeEnum getCellDataType(Cell cell, boolean useThreadCache) {
        // The thread-cache path skips the page cache. Both paths share dataTypeMap as the account
        // cache.
        if (useThreadCache) {
            return CellDataTypeUtil.getCellDataTypeThreadCache(getModelId(), cell, getSpreadModel(), dataTypeMap);
        }
        return CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap);
    }

    /** 单元格的维度成员：维度编码 -> 成员编码（表格筛选维度加单元格上的成员），不是数据单元格时为 null */
    protected Map<String, String> getCellDimMemberMap(Cell cell, boolean withValue) {
        if (cell == null || !cell.isMdDataDomain()) {
            return null;
        }
        // Filter dimensions give their first member, then the cell's own members replace entries
        // of the same dimension. Example: filter Entity=A01 and cell Account=1001 give {Entity:
        // A01, Account: 1001}.
        Map<String, String> map = new LinkedHashMap<>(16);
        for (IDimension dim : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
            if (!dim.getMembers().isEmpty()) {
                map.put(dim.getNumber(), dim.getMembers().get(0).getNumber());
            }
        }
        for (IDimMember m : cell.getMemberFromUserObject()) {
            map.put(m.getDimension().getNumber(), m.getNumber());
        }
        if (withValue) {
            // The key cellvalue holds the value as text, or an empty string for null.
            map.put("cellvalue", cell.getValue() == null ? "" : cell.getValue().toString());
        }
        return map;
    }

    /** 选中单元格的信息：dimNumber2MembNumber（维度 -> 成员）与 infoText，没有选中数据单元格时为 null */
    protected Map<String, Object> getCellInfo() {
        return getCellInfo(false, false);
    }

    protected Map<String, Object> getCellInfo(boolean withName, boolean withValue) {
        // The start cell of the current selection is read, so with several cells selected only the
        // first one is described.
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        Map<String, String> dims = getCellDimMemberMap(cell, false);
        if (dims == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(4);
        info.put("dimNumber2MembNumber", dims);
        StringBuilder text = new StringBuilder();
        // infoText gets one "Dim: member" line per dimension. With withName, the member's name
        // follows its number when the member is found.
        dims.forEach((d, m) -> {
            String name = m;
            if (withName) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), d, m);
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    name = m + " " + node.getName();
                }
            }
            text.append(d).append(": ").append(name).append('\n');
        });
        if (withValue) {
            text.append(cell.getValue() == null ? "" : cell.getValue());
        }
        info.put("infoText", text.toString());
        return info;
    }

    /** 单元格被锁定时提示（tip 为 true）并返回 true */
    protected boolean checkAndTipCellLock(Cell cell, boolean isOne, boolean tip) {
        // A cell is locked when it carries a lockFormula user object. The tip is shown only when
        // tip is on and isOne marks a single-cell operation.
        boolean locked = cell != null && cell.getUserObject("lockFormula") != null;
        if (locked && tip && isOne) {
            getView().showTipNotification(ResManager.loadKDString("单元格已锁定，不可操作。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin"));
        }
        return locked;
    }

    /** EC/DC 换成组织本位币编码 */
    protected void dealCurrency(Map<String, String> commonMemberMap) {
        // Changes the given map in place. When no currency record is returned, EC or DC stays in
        // the map.
        String cy = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
        if (CurrencyEnum.EC.getNumber().equals(cy) || CurrencyEnum.DC.getNumber().equals(cy)) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            DynamicObject currency = getCurrencyDynaObjByOrgId(LongUtil.toLong(ids.get(DimTypesEnum.ENTITY)),
                    LongUtil.toLong(ids.get(DimTypesEnum.YEAR)), LongUtil.toLong(ids.get(DimTypesEnum.PERIOD)));
            if (currency != null) {
                commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), currency.getString("number"));
            }
        }
    }

    /** 数据期间已关闭或未开启（不可保存） */
    protected boolean checkPeriodCanNotSave() {
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> nums = getCurrentReportCommonParam("number");
        // Without an organization or a period, saving counts as allowed.
        if (ids.get(DimTypesEnum.ENTITY) == null || ids.get(DimTypesEnum.PERIOD) == null) {
            return false;
        }
        // The entity is passed by number and the other dimensions by id. The first value of the
        // returned pair is read as whether the period is open, and negated.
        return !PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(getModelId(), (String) nums.get(DimTypesEnum.ENTITY),
                LongUtil.toLong(ids.get(DimTypesEnum.SCENARIO)), LongUtil.toLong(ids.get(DimTypesEnum.YEAR)),
                LongUtil.toLong(ids.get(DimTypesEnum.PERIOD))).p1;
    }

    /** 提交时不执行业务规则：报表已上报 */
    protected boolean isCommitNotExcuteRule() {
        return ReportStatusEnum.COMMIT.status().equals(getCurrentReportStatus());
    }

    /** 日志中的报表描述：组织 模板 */
    protected String getReportMsgForLog() {
        // Four parts separated by spaces: entity, year and period numbers, then the template
        // number. A missing member prints as "null" through String.format.
        Map<DimTypesEnum, Object> nums = getCurrentReportCommonParam("number");
        TemplateModel tm = getTemplateModel();
        return String.format("%s %s %s %s", nums.get(DimTypesEnum.ENTITY), nums.get(DimTypesEnum.YEAR),
                nums.get(DimTypesEnum.PERIOD), tm == null ? "" : tm.getNumber());
    }

    /** 当前页签的报表模型 */
    protected ReportTabModel getCurrentTabModel() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        // An empty tab key is used when no tab is selected.
        return new ReportTabModel(getPageCache(), tab == null ? "" : tab.getTabKey(), getTemplateModel(), getSpreadModel());
    }

    /** 模板模型的序列化串（子页面参数） */
    protected String getTemplateModelSerial() {
        return ObjectSerialUtil.toByteSerialized(getTemplateModel());
    }

    /** 表格模型是否按压缩串缓存 */
    protected boolean isBase64Model() {
        // True when the spread model is stored in the page cache as a big object under
        // KEY_SPREAD_MODEL.
        return getPageCache().getBigObject(KEY_SPREAD_MODEL) != null;
    }

    /** 组织的关联成员（按过程取组织在该过程下的实际组织） */
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
        // Without a tab, organization 0 with an empty number is used instead of calling
        // getRealOrgInfo, which would throw.
        Pair<Long, String> org = getCurrentReportTabInfo() == null ? Pair.onePair(0L, "") : getRealOrgInfo();
        return new OrgRelaMembSupplier(org.p1, org.p2, getModelId());
    }

    /** 视点维度上的组织（模板视点有组织范围时）的关联成员 */
    protected Object getViewpointOrgRelaMembSupplier() {
        return getOrgRelaMembSupplier();
    }

    /** 期间的关联成员（上期、去年同期等相对期间） */
    protected Object getPeriodRelaMembSupplier() {
        Map<DimTypesEnum, Object> nums = getCurrentReportCommonParam("number");
        // Relative periods are worked out from the current year, period and scenario numbers of
        // the tab.
        return new PeriodRelaMembSupplier(getModelNumber(), (String) nums.get(DimTypesEnum.YEAR),
                (String) nums.get(DimTypesEnum.PERIOD), (String) nums.get(DimTypesEnum.SCENARIO));
    }

    /** 合并方案 id（页面参数 cslscheme），没有时为 0 */
    protected Long getSchemeId() {
        Object scheme = getView().getFormShowParameter().getCustomParam("cslscheme");
        // A missing parameter gives 0; any other value is converted with LongUtil.
        return scheme == null ? 0L : LongUtil.toLong(scheme);
    }

    /** 业务规则参数：体系、页面各维度成员；无组织时为 null */
    protected BizRuleExecParam getBizRuleExecParam() {
        if (noEntity()) {
            return null;
        }
        BizRuleExecParam param = new BizRuleExecParam(getModelNumber());
        // Every page member goes in as id and number, both the five common dimensions and process
        // or audit trail when set.
        getPageViewMember().forEach((dim, pair) -> param.addCommonParamPair(dim, pair.p1, pair.p2));
        return param;
    }

    /** 以指定过程成员执行的业务规则参数 */
    protected BizRuleExecParam getBizRuleExecParam(String processNumber) {
        BizRuleExecParam param = getBizRuleExecParam();
        if (param != null) {
            // Sets the process to processNumber. A null lookup result adds the pair with a null
            // id.
            IDNumberTreeNode process = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.PROCESS.getNumber(), processNumber);
            param.addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), process == null ? null : process.getId(), processNumber);
        }
        return param;
    }

    /** 执行业务规则：action 为触发时点（保存、打开），showTip 为 true 时提示执行结果 */
    protected void execBizRule(String action, boolean showTip) {
        BizRuleExecParam param = getBizRuleExecParam();
        // Rules are skipped when there is no organization or the report is not editable.
        if (param == null || !willExecuteBizRule()) {
            return;
        }
        // action "open" runs the open-time rules and any other value runs the save-time rules.
        // count is the number of rules run, shown only when showTip is on.
        int count = "open".equals(action) ? BizRuleExecStarter.execBizRuleWhenOpen(getTemplateId(), param, getApplicationType())
                : BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, getApplicationType());
        if (showTip) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("已执行 %s 条业务规则。", "AbstractMultiReportPlugin_6", "fi-bcm-formplugin"), count));
        }
    }

    /** 本期数据生成本年累计（期间类型的派生数据）：由业务规则完成 */
    protected void generateDataOfCurrPeriodOrYDT() {
        // Runs the save-time business rules without a tip; no calculation is done here.
        execBizRule("save", false);
    }

    /** 期初结转：上年末数写入本年期初，由业务规则完成 */
    protected void generateBeginPeriodCarry() {
        execBizRule("save", false);
    }

    // ------------------------------------------------ 刷新、保存

    /** 重新加载当前页签的报表 */
    protected void refreshReport() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        if (tab != null) {
            loadReport();
        }
    }

    protected void actionRefresh() {
        // The report is reloaded first so the model holds fresh values, then all non-null cells
        // are pushed to the client.
        refreshReport();
        updateClientSpreadValues();
    }

    public void refresh() {
        actionRefresh();
    }

    protected void itemClickFresh() {
        refresh();
    }

    /** 页面上的表格模型按模板重新建（页签的表格样式已换） */
    protected void reloadReportSchema() {
        cacheSpreadModel();
    }

    /** 报表的加载类型：填报页面为报表 */
    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.TEMPLATE;
    }

    /** 打开报表后自动计算：表格上的公式由前端计算 */
    protected void autoCalculate() {
        invokeSaveSpreadJsonAfterCalculate();
    }

    /** 计算后取前端表格 json 回调保存 */
    protected void invokeSaveSpreadJsonAfterCalculate() {
        // Asks the client spread for its JSON. The client then calls invokeAction with method
        // actionSaveSpreadJson, which does the save.
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSaveSpreadJson");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), params);
    }

    /** 保存：取前端表格 json，回调 actionSaveSpreadJson */
    protected void invokeSaveSpreadJsonEvent() {
        invokeSaveSpreadJsonAfterCalculate();
    }

    /** 前端回传表格 json 后保存 */
    public void actionSaveSpreadJson(String spreadJson) {
        // Runs a full save with a message, then clears the modified flag, ends the busy state and
        // runs the save-time rules and button refresh.
        saveReportRecord(spreadJson, null, false);
        setModified(false);
        endSave();
        afterSaveReportData();
    }

    /**
     * 保存报表：单元格数据写入多维库，建立或更新报表记录（编制中）；spreadJson 为前端表格 json（记在页签模型上），
     * changedCells 为只保存的单元格（null 为全部改过的单元格），isSilent 为 true 时不提示
     */
    protected void saveReportRecord(String spreadJson, List<Cell> changedCells, boolean isSilent) {
        // Same order as actionSave but without the status check. Callers such as callBackAllClean
        // pass isSilent true to hide the success message.
        saveCellData(changedCells);
        DynamicObject report = saveReportRecord(ReportStatusEnum.WEAVING);
        getCurrentReportTabInfo().setReportId(report.getPkValue());
        cacherReportTabManager();
        if (spreadJson != null) {
            ReportTabModel tabModel = getCurrentTabModel();
            // The JSON replaces the tab model's spread JSON while keeping its data, and the tab
            // model is then cached.
            tabModel.setSpreadJson(spreadJson, tabModel.getData());
            tabModel.cache();
        }
        setRefreshListFlag();
        if (!isSilent) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_2", "fi-bcm-formplugin"));
        }
    }

    /**
     * 数据单元格的值写入多维库，写入后记为未修改；cells 为 null 时取表格中改过的数据单元格。
     * 单元格按页面取数的维度成员写入（币种为页面上的成员），表格上没有的维度取模板视点上的成员，同按表合并的成员范围；
     * 度量维（Metric）的成员即度量
     */
    protected void saveCellData(List<Cell> changedCells) {
        SpreadManager sm = getSpreadModel();
        if (sm == null) {
            return;
        }
        List<Cell> cells = changedCells;
        // When null is passed, the changed data cells of the effective sheet are collected. An
        // empty list saves nothing and does not cache the model again.
        if (cells == null) {
            cells = new ArrayList<>();
            List<Cell> all = cells;
            getEffectiveSheet().iteratorCells(c -> {
                if (c.isMdDataDomain() && c.isChangeVal()) {
                    all.add(c);
                }
            });
        }
        if (!cells.isEmpty()) {
            ReportDataRefleshService reader = new ReportDataRefleshService();
            IRelaMembSupplier<String, String> orgSupplier = getOrgRelaMembSupplier();
            @SuppressWarnings("unchecked")
            IRelaMembSupplier<String, String> periodSupplier = (IRelaMembSupplier<String, String>) getPeriodRelaMembSupplier();
            // Every model dimension except Metric forms the scope list used to fill the dimensions
            // a cell does not carry.
            List<String> modelDims = new ArrayList<>(16);
            DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", getModelId()).keySet()
                    .forEach(d -> modelDims.add(d.toString()));
            modelDims.remove("Metric");
            String[] scopeDims = modelDims.toArray(new String[0]);
            TemplateModel template = getTemplateModel();
            for (Cell c : cells) {
                Map<String, String> dims = reader.getCellMembers(sm, orgSupplier, periodSupplier, c);
                // Cells whose members cannot be resolved are skipped and keep their changed flag.
                if (dims == null) {
                    continue;
                }
                Map<String, Set<String>> cellScope = new LinkedHashMap<>(16);
                // Each cell's members become a one-member scope. The template fills the missing
                // scope dimensions, and putIfAbsent keeps the cell's own member when both give
                // one. Example: {Entity: A01, Account: 1001} plus a template Process member P
                // gives all three.
                dims.forEach((d, m) -> cellScope.put(d, Collections.singleton(m)));
                SpreadMemUtil.analysisMemberFromSheet(Collections.singletonList(cellScope), template, scopeDims).get(0)
                        .forEach((d, m) -> dims.putIfAbsent(d, m.iterator().next()));
                // The dimension names and the member values come from the same map, so their
                // orders match in the CellSet.
                String[] dimNums = dims.keySet().toArray(new String[0]);
                SaveCommandInfo info = new SaveCommandInfo();
                info.setMeasures(new String[]{"FMONEY"});
                info.setDimensions(dimNums);
                CellSet cellSet = new CellSet(dimNums, new String[]{"FMONEY"});
                cellSet.set(dims.values().toArray(new String[0]), "FMONEY", c.getValue());
                // One save call per cell writes the value to the FMONEY measure of the model named
                // by getModelNumber.
                OlapServiceHelper.saveData(info, cellSet, getModelNumber());
                // The flag is cleared only after that cell's save returns, so if a save throws,
                // that cell and the later ones stay marked as changed.
                c.setChangeVal(false);
            }
            // Cached again so the cleared flags carry over to the next request.
            cacheSpreadModel(sm);
        }
    }

    /** 保存前的校验：体系已被删除或禁用时提示并返回 true */
    protected boolean checkmodelWhenSave() {
        // Checks only whether a bcm_model record with this id exists.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{new QFilter("id", "=", getModelId())});
        if (model == null) {
            getView().showTipNotification(ResManager.loadKDString("体系不存在，无法保存。", "AbstractMultiReportPlugin_7", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    /** 保存结束：解除保存按钮的忙碌状态 */
    protected void endSave() {
        // The isSaveFail key is removed and the loading mask hidden.
        getPageCache().remove("isSaveFail");
        getView().hideLoading();
    }

    /** 保存后：执行保存时点的业务规则，刷新按钮 */
    protected void afterSaveReportData() {
        execBizRule("save", false);
        initBtnState();
    }

    /** 编制完成 */
    protected void complete() {
        changeStatus(ReportStatusEnum.COMPLETE);
    }

    /** 能否保存：页面未禁止保存 */
    public boolean isCanSave() {
        // The presence of the notSave key blocks saving; its value is not checked.
        return getPageCache().get("notSave") == null;
    }

    /** 保存按钮可用性随报表可编辑状态 */
    protected void setSaveBtnEnabe() {
        // The save button is enabled only when saving is allowed and the report is editable.
        getView().setEnable(isCanSave() && willExecuteBizRule(), "btn_save");
    }

    /** 加载数据选择方案（快捷切换页面维度后重新加载） */
    protected void loadReportDataSelectScheme(String schemeId, boolean refresh) {
        // The scheme id is cached whether or not a refresh follows.
        getPageCache().put("reportdataselectscheme", schemeId);
        if (refresh) {
            refreshReport();
        }
    }

    /** 整表清除：清空表格数据单元格的值（保存后生效） */
    protected void actionAllClean() {
        // The period check runs before the question. The clear itself happens in callBackAllClean
        // after a Yes to allclean_confirm.
        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return;
        }
        showConfirm(ResManager.loadKDString("确定清除整张报表的数据吗？", "AbstractMultiReportPlugin_8", "fi-bcm-formplugin"), "allclean_confirm");
    }

    /** 整表清除确认后：数据单元格的值置空并保存 */
    protected void callBackAllClean() {
        List<Cell> cleared = new ArrayList<>();
        // Only data cells that have a value are cleared and marked changed. They are then saved
        // silently and sent to the client, and empty cells are left alone.
        getEffectiveSheet().iteratorCells(c -> {
            if (c.isMdDataDomain() && c.getValue() != null) {
                c.setValue(null);
                c.setChangeVal(true);
                cleared.add(c);
            }
        });
        saveReportRecord(null, cleared, true);
        updateClientSpreadValues();
    }

    /** 引出：打开引出参数页面 */
    protected void invokeExportEvent(String entityNumber) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_reportexport");
        param.setCustomParam("entitynumber", entityNumber);
        param.setCustomParam("templateId", getTemplateId());
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        // The export parameter page opens as a modal dialog with the page entity, template and
        // model ids.
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    // ------------------------------------------------ 表格前端

    /** 一批单元格的值一次发给前端 */
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> cellValues) {
        // An empty list sends nothing to the client.
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
        }
    }

    protected void invokeJsupdateCellValues(int row, int col, Object value) {
        mergeInvokeUpdateValueCommands(Collections.singletonList(packedUpdateCellMap(row, col, value)));
    }

    /** 带公式的单元格：前端算出的值写回表格模型 */
    protected void updateFrontFormulaToData() {
        // The client sends back its JSON through invokeAction to setSpreadManagerCellFormat, which
        // is empty here.
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "setSpreadManagerCellFormat");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), params);
    }

    /** 日期类型单元格的值转成日期文本 */
    protected void convertDateTypeCell() {
        getEffectiveSheet().iteratorCells(c -> {
            // Only data cells that hold a Date and have data type DATETP are converted, to text in
            // the yyyy-MM-dd pattern.
            if (c.isMdDataDomain() && c.getValue() instanceof Date && DataTypeEnum.DATETP == getCellDataType(c)) {
                c.setValue(new java.text.SimpleDateFormat("yyyy-MM-dd").format((Date) c.getValue()));
            }
        });
    }

    /** 前端回传的表格 json 中的单元格格式记到表格模型（由子类解析） */
    public void setSpreadManagerCellFormat(String spreadJson) {
    }

    /** 表格的公共样式：右键菜单 */
    protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
        addSpecialMeniItems1(invoker);
        addSpecialMeniItems2(invoker);
    }

    protected void addSpecialMeniItems1(SpreadEasyInvoker invoker) {
    }

    protected void addSpecialMeniItems2(SpreadEasyInvoker invoker) {
    }

    /** 锁定数据区域 */
    protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
    }

    /** 表格样式控制：只读报表锁定数据区域 */
    protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
        // Locks the data area only when the report is not editable and a spread with an area
        // manager exists; spreadStyle is not read.
        if (!willExecuteBizRule() && getSpreadModel() != null && getSpreadModel().getAreaManager() != null) {
            lockDataAreaRange(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()));
        }
    }

    /** 注册表格快捷键 */
    protected void registSpreadShortcutKey() {
    }

    /** 状态栏显示单元格信息 */
    protected void setReportStausBar(NotifyEvent e) {
        // The event's source cell is used first. Otherwise, when a selection is cached, the start
        // cell of the selection is used.
        Cell c = e != null && e.getSource() instanceof Cell ? (Cell) e.getSource() : null;
        if (c == null && getPageCache().get(KEY_SPREAD_SELECTOR) != null) {
            c = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        }
        Map<String, String> dims = getCellDimMemberMap(c, false);
        // The status text is the map's toString form, or empty when the cell is not a data cell.
        getPageCache().put("reportstatusbar", dims == null ? "" : dims.toString());
    }

    /** 转换单位切换：单位写到表页，值按单位重新显示 */
    public void invokeUnitChangeClickEvent(String itemKey) {
        // The characters from index 8 onward must parse as an int, or a NumberFormatException is
        // thrown before anything changes.
        int unit = Integer.parseInt(itemKey.substring(8));
        // The sheet's user-object map is changed directly and the model cached again so the unit
        // is kept. Values are then sent again, divided by the new unit.
        getEffectiveSheet().getUserObject().put("dataunit", unit);
        cacheSpreadModel();
        updateClientValuesWhenUnitChange();
    }

    /** 工具栏按钮可用性 */
    public void setRPTEnable(Boolean value, String... ctlKeys) {
        getView().setEnable(value, ctlKeys);
    }

    /** 互斥锁失败时锁工具栏 */
    protected void lockToolbar(boolean success) {
        // Only the save button follows the lock result.
        setRPTEnable(success, "btn_save");
    }

    /** 页面维度的默认成员：过程 */
    protected DynamicObject getProcessDefaultMember() {
        // The default process member is the one numbered IRpt in the current model.
        return getDefaultMember("bcm_processmembertree", "IRpt");
    }

    /** 页面维度的默认成员：审计线索 */
    protected DynamicObject getAuditTrialDefaultMember() {
        return getDefaultMember("bcm_audittrialmembertree", "EntityInput");
    }

    private DynamicObject getDefaultMember(String entity, String number) {
        // Looked up by number within the current model; null when the model has no such member.
        return QueryServiceHelper.queryOne(entity, "id,number,name,dimension",
                new QFilter[]{new QFilter("model", "=", getModelId()).and("number", "=", number)});
    }

    /** 表格首个筛选维度的默认成员 */
    protected void initDefaultFirstFilterDomain(ORM orm) {
    }

    // ------------------------------------------------ 浮动、拓展、重定位

    /** 重定位成员回写：有单元格被回写时返回 true */
    protected boolean checkbyRedirectMembers(NotifyEvent e) {
        return false;
    }

    /** 我方公司重定位：返回重定位后的维度数组 */
    protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems, boolean isDelRC) {
        return newmems;
    }

    /** 是拓展报表 */
    protected boolean isExtReport() {
        return false;
    }

    /** 拓展报表不可整表清除时提示并返回 true */
    protected boolean isCanClearExtReport() {
        return false;
    }

    /** 关闭报表数据集缓存 */
    public void closeDataSetCache() {
    }

    /** 拓展区新行填入固定值 */
    public void checkAndInitExtFixValue(Cell cell, PositionInfo positionInfo, boolean isExtArea) {
    }

    /** 浮动数据处理之后 */
    protected void afterDealFloatData() {
    }

    /** 折算数据清空 */
    protected void saveCvtData2Null() {
    }

    /** 隐藏成员的修正 */
    protected void checkAndFixHideMember(Cell cell, boolean addMem) {
    }

    /** 浮动成员回写单元格 */
    protected boolean setMsgBack2Cell(int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {
        return false;
    }

    /** 只展示一次的维度成员在插入的行列上延续 */
    public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo) {
    }

    @Override
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        // The parent handles the row and column update first, then the show-once dimension members
        // are extended.
        super.updateRowAndCol(excuteinfo);
        dealShowOnceDimMembSetExtends(excuteinfo);
    }

    /** 校验报告定位的单元格，没有时为 null */
    public Cell getCHKReportFixCell() {
        return null;
    }

    /** 选中单元格后通知智能分析助手 */
    protected void checkAndSendMsgToAnalysisHelper() {
    }

    /** 提示模板已更新 */
    protected void showTipsUpdateTemplate() {
    }

    /** 本位币与折算币不同（折算币报表） */
    protected boolean isPC() {
        return false;
    }

    // ------------------------------------------------ 页签、互斥

    /** 切换到页签 */
    protected void switchTab(String tabKey) {
        // A null key is ignored. The report is not reloaded here.
        if (tabKey != null) {
            getReportTabInfoManager().setSelectReportTabInfo(tabKey);
            cacherReportTabManager();
        }
    }

    /** 关闭页签 */
    protected void closeTab(String key) {
        // The manager is cached after the tab is removed, so the removal lasts into later
        // requests.
        getReportTabInfoManager().removeTab(key);
        cacherReportTabManager();
    }

    /** 保存确认后继续切换页签 */
    protected void afterSwitchChangeValue(boolean addTabListener) {
    }

    /** 报表的编辑互斥 */
    protected void mutexControl() {
    }

    protected boolean isNeedMutexLock() {
        return false;
    }

    protected String getMutexCacheKey() {
        return null;
    }

    protected void setLocalMutexKey(String mutexKey) {
        getPageCache().put("pageCache_oldMutexKey", mutexKey);
    }

    protected String getLocalMutexKey() {
        return getPageCache().get("pageCache_oldMutexKey");
    }

    /** 释放本页面记住的互斥锁 */
    protected void releaseOldMutexLock() {
        // The stored key is released on REPORT_ENTITY with the modify operation label. The stored
        // key is then overwritten with null so it is not released twice.
        String key = getLocalMutexKey();
        if (key != null) {
            MutexServiceHelper.release(key, REPORT_ENTITY, ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin"));
            setLocalMutexKey(null);
        }
    }

    public void forceReleaseMutex() {
    }

    /** 报表按组织排（一个模板多个组织的页签） */
    protected boolean isSortByEntity() {
        return false;
    }

    // ---------------------------------------------------------------- 工作底稿用到的报表基类方法

    /** 体系 id（子类按页面参数取到后记下） */
    protected long modelId;

    /** 报表上的报表信息公式（newrptinfo）按当前页签的组织、财年、期间、情景、币种计算，并把算出的值发给前端 */
    protected void calculateNewrptinfoFormulas() {
        // Uses numbers with EC or DC already converted to the organization's currency. All five
        // members and a spread model are needed.
        Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number", true);
        if (numbers.size() < COMMON_DIMS.size() || getSpreadModel() == null) {
            return;
        }
        kd.fi.bcm.business.formula.calculate.ctx.CalContext ctx = new kd.fi.bcm.business.formula.calculate.ctx.CalContext(
                getModelNumber(), String.valueOf(numbers.get(DimTypesEnum.ENTITY)), String.valueOf(numbers.get(DimTypesEnum.YEAR)),
                String.valueOf(numbers.get(DimTypesEnum.PERIOD)), String.valueOf(numbers.get(DimTypesEnum.SCENARIO)),
                String.valueOf(numbers.get(DimTypesEnum.CURRENCY)));
        List<Map<String, Object>> values = new ArrayList<>(4);
        // Cell::hasFormula selects the cells to calculate. Each calculated cell's new value is
        // queued, and the values are sent in one client call.
        kd.fi.bcm.spread.datacollect.ReportCalculateHelper.calculateSheet(getEffectiveSheet(), ctx, Cell::hasFormula,
                cell -> values.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
        if (!values.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), values);
        }
    }

    /** 把表格模型上的值发给前端 */
    protected void refreshClientRptValue() {
        updateClientSpreadValues();
    }

    /** 按报表的转换单位重新显示表格的值 */
    protected void changeDataUnitDisplay() {
        updateClientValuesWhenUnitChange();
    }

    /** 报表加载后的工作底稿处理（底稿页面覆盖；报表填报页面没有） */
    protected void afterLoadReport4WorkPaper() {
    }

    /** 当前页签的表格模型按工作底稿处理（底稿页面覆盖；报表填报页面没有） */
    public void dealSpreadManagerForWp() {
    }

    /** 按报表信息建页签（一张报表一个页签） */
    protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
        ReportTabManager tm = getReportTabInfoManager();
        // Existing tabs are released before the postman's pairs are added, one tab per pair in the
        // postman's order.
        tm.releaseAll();
        for (Pair<Object, Object> pair : postman.getPairs()) {
            tm.addReportTabInfo4List(buildTabInfo(postman, pair));
        }
    }

    /** 页面维度改回成员 member：记到当前页签并刷新该字段 */
    protected void changeSceneAndPeriod(DynamicObject member, String propertyName) {
        // Remembers the member only when it is not null and a tab is selected. The field is
        // redrawn in every case.
        if (member != null && getCurrentReportTabInfo() != null) {
            rememberPageViewDimFilter(propertyName, convertDyna2Map(member));
        }
        getView().updateView(propertyName);
    }

    /** 页面上的组织在所选情景、财年、期间是否生效（组织版本化） */
    protected boolean checkEffivePeriod() {
        // Reads the members now on the form, not on the tab. A missing organization, year or
        // period counts as effective.
        Object org = getModel().getValue("bcm_entitymembertree");
        Object year = getModel().getValue("bcm_fymembertree");
        Object period = getModel().getValue("bcm_periodmembertree");
        Object scene = getModel().getValue("bcm_scenemembertree");
        if (!(org instanceof DynamicObject) || !(year instanceof DynamicObject) || !(period instanceof DynamicObject)) {
            return true;
        }
        long orgId = ((DynamicObject) org).getLong("id");
        Map<Long, IDNumberTreeNode> nodes = new HashMap<>(2);
        nodes.put(orgId, MemberReader.findEntityMemberById(getModelNumber(), orgId));
        // The scenario falls back to 0 when it is not set. The organization is effective unless
        // the versioning filter returns its id.
        List<Long> invalid = kd.fi.bcm.business.dimension.util.EntityVersioningUtil.filterVersionOrgTreeNodes(nodes, getModelId(),
                scene instanceof DynamicObject ? ((DynamicObject) scene).getLong("id") : 0L, ((DynamicObject) year).getString("number"),
                ((DynamicObject) period).getLong("id"));
        return !invalid.contains(orgId);
    }

    /** 币种编码：EC、DC 换成组织在当前财年期间的本位币，其他原样 */
    protected String getConcreteCY(String currency) {
        if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
            // The converted currency number is returned, or the original code when the page has no
            // currency.
            Object cy = getCurrentReportCommonParam("number", true).get(DimTypesEnum.CURRENCY);
            return cy == null ? currency : cy.toString();
        }
        return currency;
    }

    /** 已修改是否需要在切换、关闭前提示保存 */
    protected boolean needAutoSave() {
        // Asks about saving only when there are edits and saving is not blocked.
        return isModified() && isCanSave();
    }

    /** 关闭前有未保存的修改：取消关闭，提示保存（回答见 confirmCallBack 的 change_confirm） */
    protected void showMessageBeoforeColose(BeforeClosedEvent e) {
        // Cancelling the close and setting isClosePageConfirm lets continueAfterChangeConfirm
        // close the page after the answer.
        e.setCancel(true);
        cacheTrueOrFalseFlag("isClosePageConfirm", true);
        showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin"), "change_confirm");
    }

    /** 保存提示回答“是”：期间可保存时保存，然后继续切换页签或关闭页面 */
    protected void callBackChangeConfrim(boolean periodCanNotSave) {
        // When the period cannot be saved, a tip is shown and nothing is saved. The flow still
        // continues to the tab switch or close.
        if (periodCanNotSave) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
        } else {
            actionSave();
        }
        continueAfterChangeConfirm();
    }

    /** 保存提示之后：不再算作已修改，切到待选的页签，或关闭页面 */
    private void continueAfterChangeConfirm() {
        // The modified flag is cleared whatever the answer, so the question is not asked again.
        setModified(false);
        String tabKey = getPageCache().get("readytoselect");
        // A pending tab in readytoselect is consumed, activated and loaded with checkRep set to
        // true.
        if (tabKey != null) {
            getPageCache().remove("readytoselect");
            checkRep = true;
            getReportTabInfoManager().setSelectReportTabInfo(tabKey);
            cacherReportTabManager();
            Tab reporttab = getControl(REPORT_TAB);
            if (reporttab != null) {
                reporttab.activeTab(tabKey);
            }
            loadReport();
        }
        // This runs after any pending tab load, so one answer can both switch tabs and close the
        // page.
        if ("true".equals(getPageCache().get("isClosePageConfirm"))) {
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // A No on change_confirm skips saving but still continues the switch or close.
        if ("change_confirm".equals(e.getCallBackId())) {
            if (e.getResult() == kd.bos.form.MessageBoxResult.Yes) {
                callBackChangeConfrim(checkPeriodCanNotSave());
            } else {
                continueAfterChangeConfirm();
            }
        }
        // The full clear runs only on Yes.
        if ("allclean_confirm".equals(e.getCallBackId()) && e.getResult() == kd.bos.form.MessageBoxResult.Yes) {
            callBackAllClean();
        }
    }

    /** 页面上的组织、情景、财年、期间、币种是否都已选 */
    protected boolean checkFilterConditionIsAllFilled() {
        for (String entity : COMMON_DIMS.values()) {
            // Fields missing from the form are not required. Any present field with a null value
            // gives false.
            if (getModel().getDataEntityType().getProperties().containsKey(entity) && getModel().getValue(entity) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onLockedCellDoubleClick(int row, int col) {
        // Double clicks on locked cells are passed on to the public hook, which is empty here.
        doubleClickLockedCell(row, col);
    }

    /** 双击锁定的单元格，由子类处理 */
    public void doubleClickLockedCell(int row, int col) {
    }

    /** 是否按报表样式显示（状态栏带报表状态等）：查询打开的页面不是 */
    protected boolean isReportStyleShow() {
        return !isFromQuery();
    }

    /** 发给前端的值按转换单位显示：数值类单元格除以 10 的单位次幂 */
    public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
        // Example: unit 3 and value 12500 in a CURRENCY cell are sent as 12.5. Text, null values
        // and other data types are sent unchanged.
        int unitSize = getReportUnitInfo();
        if (unitSize == 0 || cellsUpdate == null) {
            return;
        }
        java.math.BigDecimal unit = java.math.BigDecimal.TEN.pow(unitSize);
        for (Map<String, Object> cellData : cellsUpdate) {
            Object value = cellData.get("v");
            if (value == null || !new kd.fi.bcm.spread.common.variant.Variant(value).isNumeric()) {
                continue;
            }
            // r, c and v are the row, column and value keys packed by packedUpdateCellMap; the
            // cell is read from the effective sheet.
            Cell cell = getEffectiveSheet().getCell((int) cellData.get("r"), (int) cellData.get("c"));
            if (isChangeUnitType(cell)) {
                // Dividing by a power of ten always gives a terminating decimal, so this division
                // without a MathContext does not throw.
                cellData.put("v", new java.math.BigDecimal(value.toString()).divide(unit));
            }
        }
    }

    /** 单元格的值是否随转换单位换算：默认与货币类型 */
    public boolean isChangeUnitType(Cell cell) {
        DataTypeEnum type = getCellDataType(cell);
        return type == DataTypeEnum.DEFAULT || type == DataTypeEnum.CURRENCY;
    }

    /** 转换单位变化后把表格的值按新单位发给前端 */
    public void updateClientValuesWhenUnitChange() {
        // Unlike updateClientSpreadValues, this reads the effective sheet and applies the unit
        // division before sending.
        List<Map<String, Object>> values = new ArrayList<>(16);
        getEffectiveSheet().iteratorCells(cell -> {
            if (cell.getValue() != null) {
                values.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }
        });
        changeCellValueDisplayByUnit(values);
        if (!values.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), values);
        }
    }

    /** 刷新数据之后（子类可补充处理） */
    protected void afterRefreshData() {
    }

    /** 组织成员在财年期间生效的名称 */
    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {
        // The organization is looked up by number within the current model. The versioning helper
        // then picks the name in effect for the year and period.
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,name",
                new QFilter[]{new QFilter("model", "=", getModelId()).and("number", "=", dimMember.getNumber())});
        return kd.fi.bcm.business.dimension.util.EntityVersioningUtil.getEffOrgName(org, getModelId(), yearId, periodId);
    }

    /** 页面维度控件是否在页面上（模板的页面维度） */
    protected boolean isCommonFilterInPV(String ctrlKey) {
        return isVarDimension(ctrlKey);
    }

    /** 借贷方向列的处理（底稿页面覆盖） */
    protected void handleDebitCreditColum() {
    }

    /** 表头上的相对财年成员：CurrentYear、LastYear -> (财年编码, 名称) */
    protected Map<String, Pair<String, String>> getSpecialYear() {
        Map<String, Pair<String, String>> special = new HashMap<>(4);
        // The map is empty when there is no year. LastYear is added only when PeriodUtils returns
        // a previous year.
        Object year = getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR);
        if (year == null) {
            return special;
        }
        String yearNum = year.toString();
        special.put("CurrentYear", Pair.onePair(yearNum, MemberReader.findFyMemberByNum(getModelNumber(), yearNum).getName()));
        String lastYear = kd.fi.bcm.common.util.PeriodUtils.lastYear(getModelNumber(), yearNum);
        if (lastYear != null) {
            special.put("LastYear", Pair.onePair(lastYear, MemberReader.findFyMemberByNum(getModelNumber(), lastYear).getName()));
        }
        return special;
    }

    /** 联查：报表单元格联查其明细来源（底稿页面覆盖为按表头追溯） */
    public void linkData() {
        linkDataSource();
    }

    /** 联查明细来源：选中数据单元格的各维度成员（id, 编码）与值，打开来源明细 */
    public void linkDataSource() {
        // Nothing opens when the selected cell is not a data cell.
        Map<String, Object> cellInfo = getCellInfo(false, false);
        if (cellInfo == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> dim2mem = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", getModelId());
        // redata is the raw value of the selection's start cell, before any unit division.
        params.put("redata", getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getValue());
        dim2mem.forEach((dim, number) -> {
            // Each dimension's member is looked up by number to get its id, and the id is passed
            // with the number.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), dim, number);
            params.put(dim, Pair.onePair(node.getId(), number));
        });
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_sourcedetail");
        param.setCustomParams(params);
        // The source detail page opens in a new main tab.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    /** 状态栏内容发给前端 */
    protected void invokeSetDisplayContentMethod(kd.fi.bcm.spread.model.StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBarModel);
    }

    /** 单元格录入后（UPDATE_VALUE 事后）：记为已修改 */
    protected void invokeUpdateFormula(NotifyEvent e) {
        // Every value written through the spread marks the page as modified.
        setModified(true);
    }

    /** 增删行列后：记为已修改 */
    protected void invokeAddOrRemove(NotifyEvent e) {
        setModified(true);
    }

    /** 选中单元格后：刷新状态栏 */
    protected void invokeCellSelect(NotifyEvent e) {
        setReportStausBar(e);
    }

    /** 批量录入前（子类可校验、取消） */
    protected void beforeUpdateMultiValue(NotifyEvent e) {
    }

    /** 单元格录入前（子类可校验、取消） */
    protected void beforeUpdateValue(NotifyEvent e) {
    }

    /** 单元格录入后（子类可补充处理） */
    protected void afterUpdateValue(NotifyEvent e) {
    }

    /** 批量录入后（子类可补充处理） */
    protected void afterUpdateMultiValue(NotifyEvent e) {
    }

    /** 表格事件交给上面的各处理方法 */
    private void registerSpreadEventHooks() {
        // The before hooks are empty here, so they have no effect unless a subclass overrides
        // them.
        registerBeforeEvent(kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.UPDATE_MULVALUE, this::beforeUpdateMultiValue);
        registerAfterEvent(kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.UPDATE_MULVALUE, this::afterUpdateMultiValue);
        registerBeforeEvent(kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.UPDATE_VALUE, this::beforeUpdateValue);
        // afterUpdateValue runs before the page is marked as modified.
        registerAfterEvent(kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.UPDATE_VALUE, e -> {
            afterUpdateValue(e);
            invokeUpdateFormula(e);
        });
        registerAfterEvent(kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.CELL_SELECT, this::invokeCellSelect);
        for (kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName action : new kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName[]{
                kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.ADD_ROW, kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.ADD_COL,
                kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.REMOVE_ROW, kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName.REMOVE_COL}) {
            // Adding or removing a row or column marks the page as modified in the same way as a
            // value edit.
            registerAfterEvent(action, this::invokeAddOrRemove);
        }
    }
}
