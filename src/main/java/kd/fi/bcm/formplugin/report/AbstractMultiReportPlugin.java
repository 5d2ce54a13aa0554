package kd.fi.bcm.formplugin.report;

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
public abstract class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab {

    protected static final String SPREAD_KEY = "report";
    protected static final String REPORT_TAB = "reporttab";
    protected static final String REPORT_ENTITY = "bcm_reportentity";
    private static final String REFRESH_LIST_FLAG = "refreshListFlag";

    /** 页面维度：维度 -> 成员实体（页面字段键） */
    protected static final Map<DimTypesEnum, String> COMMON_DIMS = new LinkedHashMap<>();
    static {
        COMMON_DIMS.put(DimTypesEnum.ENTITY, "bcm_entitymembertree");
        COMMON_DIMS.put(DimTypesEnum.SCENARIO, "bcm_scenemembertree");
        COMMON_DIMS.put(DimTypesEnum.YEAR, "bcm_fymembertree");
        COMMON_DIMS.put(DimTypesEnum.PERIOD, "bcm_periodmembertree");
        COMMON_DIMS.put(DimTypesEnum.CURRENCY, "bcm_currencymembertree");
    }
    /** 其余可在页面上选的维度 */
    private static final Map<String, String> OTHER_PAGE_DIMS = new LinkedHashMap<>();
    static {
        OTHER_PAGE_DIMS.put(DimTypesEnum.PROCESS.getNumber(), "bcm_processmembertree");
        OTHER_PAGE_DIMS.put(DimTypesEnum.AUDITTRIAL.getNumber(), "bcm_audittrialmembertree");
    }

    /** 组织上报/归档状态 */
    public static class OrgFlowArchiveStatus {
        public boolean isFlowCommit;
        public boolean isFlowArchive;
        public boolean isStageArchive;
    }

    protected ReportCacheService cacheService;
    private ReportTabManager manager;

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /** 合并报表（合并录入）为 true */
    protected abstract boolean isCsl();

    @Override
    public void initialize() {
        super.initialize();
        cacheService = new ReportCacheService(getPageCache());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Tab reporttab = getControl(REPORT_TAB);
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
    }

    /** 视图是后台模拟创建的（导出等，无报表信息），不初始化页签 */
    protected boolean isMockCreateNewData() {
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("mockcreatenewdata"));
    }

    // ---------------------------------------------------------------- 页签

    /** 按报表信息建页签（一对一个页签），选中第一个并加载 */
    protected void initReportTabEnv(AbstractReportPostman postman) {
        long modelId = LongUtil.toLong(postman.getModelPK());
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        if (model != null) {
            getPageCache().put("KEY_MODEL_NUMBER", model.getString("number"));
        }
        ReportTabManager tm = getReportTabInfoManager();
        tm.releaseAll();
        for (Pair<Object, Object> pair : postman.getPairs()) {
            tm.addReportTabInfo4List(buildTabInfo(postman, pair));
        }
        ReportTabInfo first = tm.getFirstReportTabInfo();
        if (first == null) {
            return;
        }
        tm.setSelectReportTabInfo(first.getTabKey());
        cacherReportTabManager();
        Tab reporttab = getControl(REPORT_TAB);
        if (reporttab != null) {
            reporttab.activeTab(first.getTabKey());
        }
        loadReport();
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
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
        Object tabKey = pair.p1;
        Object templateId = postman.getTemplatePK(tabKey);
        Object entityId = postman.getEntityPK(tabKey);
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "number,name",
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(templateId))});
        DynamicObject entity = loadMember("bcm_entitymembertree", entityId);
        String name = postman.isSortByEntity() ? (template == null ? "" : template.getString("name"))
                : (entity == null ? "" : entity.getString("name"));
        ReportTabInfo tab = new ReportTabInfo(templateId + "|" + entityId, name, pair.p2, LongUtil.toLong(templateId));
        putFilter(tab, "bcm_entitymembertree", entity);
        putFilter(tab, "bcm_scenemembertree", loadMember("bcm_scenemembertree", postman.getScenarioPK()));
        putFilter(tab, "bcm_fymembertree", loadMember("bcm_fymembertree", postman.getYearPK()));
        putFilter(tab, "bcm_periodmembertree", loadMember("bcm_periodmembertree", postman.getPeriodPK()));
        putFilter(tab, "bcm_currencymembertree", loadMember("bcm_currencymembertree", postman.getCurrencyPK()));
        return tab;
    }

    private static DynamicObject loadMember(String entity, Object id) {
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
        getReportTabInfoManager().setSelectReportTabInfo(evt.getTabKey());
        cacherReportTabManager();
        loadReport();
    }

    protected ReportTabManager getReportTabInfoManager() {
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
            getClass().getMethod(methodName).invoke(this);
        } catch (ReflectiveOperationException e) {
            log.error(e);
        }
    }

    // ---------------------------------------------------------------- 加载报表

    /** 当前页签的页面维度写到页面字段，建表格模型，再刷新按钮状态 */
    protected void loadReport() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        if (tab == null) {
            return;
        }
        getModel().beginInit();
        for (String entity : COMMON_DIMS.values()) {
            Map<String, Object> f = tab.getFilterVal(entity);
            if (f != null && getModel().getDataEntityType().getProperties().containsKey(entity)) {
                getModel().setValue(entity, f.get("id"));
            }
        }
        TemplateModel template = getTemplateModel();
        SpreadManager sm = new SpreadManager(template == null ? "" : template.getNumber(), new Book());
        if (template != null) {
            buildPageDomain(sm, template, tab);
        }
        getModel().endInit();
        getView().updateView();
        cacheSpreadModel(sm);
        afterInitShortCut();
        afterInitPage();
        afterLoadReport();
    }

    /** 模板的页面维度放进表格筛选：成员取页签上记住的，没有时取模板设的默认成员，并写到页面字段 */
    private void buildPageDomain(SpreadManager sm, TemplateModel template, ReportTabInfo tab) {
        for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel",
                    new QFilter[]{new QFilter("id", "=", entry.getDimension().getId())});
            if (dim == null) {
                continue;
            }
            String entity = dim.getString("membermodel");
            Map<String, Object> f = tab.getFilterVal(entity);
            Object memberId = f != null ? f.get("id") : entry.getMember() == null ? null : entry.getMember().getId();
            DynamicObject member = loadMember(entity, memberId);
            IDimension d = ObjectConvertUtils.toIDimension(dim);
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
    }

    protected void afterLoadReport() {
        setPageComponentEnable();
        initBtnState();
    }

    /** 表格模型写回页面缓存 */
    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    // ---------------------------------------------------------------- 页面维度

    /** 当前报表的组织、情景、财年、期间、币种：type 为 "id" 或 "number" */
    protected Map<DimTypesEnum, Object> getCurrentReportCommonParam(String type) {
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
        Map<DimTypesEnum, Object> num = getCurrentReportCommonParam("number");
        Object cy = num.get(DimTypesEnum.CURRENCY);
        if (transCurrency && (CurrencyEnum.EC.getNumber().equals(cy) || CurrencyEnum.DC.getNumber().equals(cy))) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(LongUtil.toLong(ids.get(DimTypesEnum.ENTITY)),
                    LongUtil.toLong(ids.get(DimTypesEnum.YEAR)), LongUtil.toLong(ids.get(DimTypesEnum.PERIOD)));
            map.put(DimTypesEnum.CURRENCY, cur.get(type));
        }
        return map;
    }

    /** 页面上各维度（编码 -> (成员id, 成员编码)）：页签维度加上页面上已选的工序、审计线索 */
    public Map<String, Pair<Long, String>> getPageViewMember() {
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
        return tab == null ? 0L : LongUtil.toLong(tab.getOrg());
    }

    /** 报表的转换单位（10 的幂次，表页 userObject "dataunit"），没有时为 0 */
    public int getReportUnitInfo() {
        Object unit = getEffectiveSheet().getUserObject("dataunit");
        return unit == null ? 0 : (Integer) unit;
    }

    /** 是否调整（调整数录入）页面；报表填报为 false，调整页面的插件覆盖 */
    public boolean isAdjust() {
        return false;
    }

    /** 页签的公共维度：成员实体 -> {id, number} 的 json */
    public String getCommonFilterDimensionInfo() {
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
        getCurrentReportTabInfo().putFilter(entity, member);
        cacherReportTabManager();
    }

    protected Map<String, Object> convertDyna2Map(DynamicObject member) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("id", member.getLong("id"));
        map.put("number", member.getString("number"));
        map.put("name", String.valueOf(member.get("name")));
        return map;
    }

    /** 报表记录的过滤：成员实体 -> 成员 id */
    protected Map<String, Long> commonFilterMap() {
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
        Map<String, Object> f = getCurrentReportTabInfo().getFilterVal("bcm_entitymembertree");
        return Pair.onePair(LongUtil.toLong(f.get("id")), (String) f.get("number"));
    }

    protected boolean noEntity() {
        ReportTabInfo tab = getCurrentReportTabInfo();
        return tab == null || tab.getFilterVal("bcm_entitymembertree") == null;
    }

    /** 维度是模板的页面维度（页面上可切换成员） */
    protected boolean isVarDimension(String memberEntity) {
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
        QFilter qf = new QFilter("model", "=", getModelId()).and("template", "=", getTemplateId())
                .and("entity", "=", filter.get("bcm_entitymembertree")).and("scene", "=", filter.get("bcm_scenemembertree"))
                .and("fyear", "=", filter.get("bcm_fymembertree")).and("period", "=", filter.get("bcm_periodmembertree"))
                .and("currency", "=", filter.get("bcm_currencymembertree"));
        return BusinessDataServiceHelper.loadSingle(REPORT_ENTITY, "id,reportstatus", new QFilter[]{qf});
    }

    protected String getCurrentReportStatus() {
        DynamicObject report = queryReportRecord(commonFilterMap());
        return report == null ? ReportStatusEnum.UNWEAVE.status() : report.getString("reportstatus");
    }

    /** 组织的上报/归档状态（合并控制状态） */
    protected OrgFlowArchiveStatus checkECSubmitStatus() {
        OrgFlowArchiveStatus status = new OrgFlowArchiveStatus();
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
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
        String status = getCurrentReportStatus();
        boolean editable = isEditableStatus(status) && !isOnlyReadTemplate() && !isUsageQueryTemplate();
        getView().setVisible(editable, "btn_save", "btn_calculate", "btn_copyhis", "btn_batchoprt", "btn_datacollect", "btn_complete");
        getView().setVisible(ReportStatusEnum.COMPLETE.status().equals(status), "btn_weaving", "btn_commit");
        getView().setVisible(ReportStatusEnum.COMMIT.status().equals(status), "btn_back");
    }

    private static boolean isEditableStatus(String status) {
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
        return isEditableStatus(getCurrentReportStatus()) && !isOnlyReadTemplate();
    }

    /** 改色：往来组织成员的单元格（表格控件的渲染，由客户端完成） */
    protected void setICMemeberBackgroundColor() {
    }

    /** 关闭时刷新报表列表 */
    protected void setRefreshListFlag() {
        getPageCache().put(REFRESH_LIST_FLAG, "true");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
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
                actionDelete();
                break;
            default:
                break;
        }
    }

    /** 保存：没有报表记录时建立（编制中），已有时记修改人与时间 */
    public void actionSave() {
        String status = getCurrentReportStatus();
        if (!isEditableStatus(status)) {
            getView().showTipNotification(ResManager.loadKDString("报表当前状态不可修改数据。", "AbstractMultiReportPlugin_1", "fi-bcm-formplugin"));
            return;
        }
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
        DynamicObject report = record == null ? BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY)
                : BusinessDataServiceHelper.loadSingle(record.getPkValue(), REPORT_ENTITY);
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
        report.set("modifier_id", getUserId());
        report.set("modifytime", getCurrentSysTime());
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report;
    }

    /** 状态变更：按当前状态校验后写报表记录 */
    protected void changeStatus(ReportStatusEnum target) {
        String status = getCurrentReportStatus();
        boolean allowed;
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
        DynamicObject report = saveReportRecord(ReportStatusEnum.WEAVING);
        ReportServiceHelper.updateReportStatus(target, new Object[]{report.getPkValue()});
        setRefreshListFlag();
        getView().showSuccessNotification(String.format(ResManager.loadKDString("报表状态已变为“%s”。", "AbstractMultiReportPlugin_4", "fi-bcm-formplugin"), target.text()));
        afterLoadReport();
    }

    /** 删除报表记录（状态重置为未编制） */
    protected void actionDelete() {
        DynamicObject record = queryReportRecord(commonFilterMap());
        if (record == null) {
            return;
        }
        if (!isEditableStatus(record.getString("reportstatus"))) {
            getView().showTipNotification(ResManager.loadKDString("报表当前状态不可修改数据。", "AbstractMultiReportPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        beforeDelReport(record);
        DeleteServiceHelper.delete(REPORT_ENTITY, new QFilter[]{new QFilter("id", "=", record.getPkValue())});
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
        Object value = getModel().getValue(key);
        boolean pageDim = COMMON_DIMS.containsValue(key) || OTHER_PAGE_DIMS.containsValue(key);
        if (pageDim && value instanceof DynamicObject && getCurrentReportTabInfo() != null) {
            rememberPageViewDimFilter(key, convertDyna2Map((DynamicObject) value));
            if (COMMON_DIMS.containsValue(key)) {
                afterLoadReport();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object listPageId = getView().getFormShowParameter().getCustomParam("listPageID");
        if (getPageCache().get(REFRESH_LIST_FLAG) != null && listPageId != null) {
            IFormView listView = getView().getView(listPageId.toString());
            if (listView != null) {
                listView.invokeOperation("refresh");
                getView().sendFormAction(listView);
            }
        }
    }
}
