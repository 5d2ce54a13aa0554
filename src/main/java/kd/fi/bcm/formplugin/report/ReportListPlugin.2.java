package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateUtil;

/**
 * 报表列表插件
 */
@SuppressWarnings("unchecked")
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
    private static final String entity = "entity";
    private boolean isCTRoot = false; //构建循环表树缓存期间置为true



    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // The keys with no suffix, suffix 1 and suffix 2 step through search hits in the entity,
        // template and cycle-table tabs.
        if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key) || "searchnext1".equals(key)
        || "searchbefore2".equals(key) || "searchnext2".equals(key)){
            int rowCount = 0;
            String currentTab = null;
            if ("searchbefore".equals(key) || "searchnext".equals(key)){
                currentTab = "tabpageap_entity";
            } else if ("searchbefore1".equals(key) || "searchnext1".equals(key)){
                currentTab = "tabpageap_template";
            }else{
                currentTab = "tabpageap_cycletables";
            }

            Map<String, String> tabMap = getTabMap(currentTab);
            if (tabMap == null || tabMap.isEmpty()) {
                return;
            }
            TreeView treeView = this.getControl(tabMap.get("tree_key"));
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
            String rowcache = getPageCache().get(tabMap.get("rowcache_key"));
            String count = getPageCache().get(tabMap.get("focus_key"));

            //聚焦的行
            if (count != null) {
                // The focused position defaults to 0 when nothing is cached yet. So "before" on a
                // fresh search reports the first item.
                rowCount = Integer.parseInt(count);
            }

            if (rowcache == null) {
                getView().showTipNotification(MessageConstant.getNO_DATA());
                return;
            }

            if (getPageCache().get("searchValue") == null || "".equals(getPageCache().get("searchValue"))){
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。","ReportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            //对结果集进行边界校验
            List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);

            if ("searchbefore".equals(key) || "searchbefore1".equals(key) || "searchbefore2".equals(key)) {
                if (0 == rowCount){
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。","ReportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            } else if ("searchnext".equals(key) || "searchnext1".equals(key) || "searchnext2".equals(key)) {
                // The bounds are checked before the move, so rowCount always stays within
                // 0..size-1 of the cached hit list.
                if (rowList.size()-1==rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。","ReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }
            //集合不为空才执行 否则报错
            if (!ObjectUtils.isEmpty(rowList.get(rowCount))) {
                String focusnode = String.valueOf(rowList.get(rowCount));
                getPageCache().put(tabMap.get("focus_key"), String.valueOf(rowCount));
                ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
                String parentId = parent == null ? null : parent.getId();
                // The hit is focused and clicked first. Its ancestors are then expanded upward
                // until a node without a parent is reached.
                treeView.focusNode(new TreeNode(parentId, focusnode,""));
                treeView.treeNodeClick(parentId, focusnode);
                while (parentId != null){
                    String temp = parentId;
                    treeView.expand(temp);
                    ITreeNode<Object> focusNodeFind = treeModel.searchByNodeId(temp).getParent();
                    if (focusNodeFind == null) {
                        return;
                    }
                    parentId = focusNodeFind.getId();
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        changeFilterEvent(e);

        // 默认查询条件：按分组和报表状态过滤
        QFilter qFilter = new QFilter("groupid", "=", this.gainGroupId());
        qFilter.and(new QFilter("reportstatus", "in", getCheckboxStatus()));
        if (this.isCycleTablesView() && this.isShowCTStatus()) {
            qFilter.and("cycletable", "!=", 0);
        }
        // 全局维度为空时返回空页面
        if (this.getModel().getValue("scenario") == null || this.getModel().getValue("year") == null
                || this.getModel().getValue("period") == null || this.getModel().getValue("currency") == null
        ) {
            // When any of scenario, year, period or currency is empty, this always-false condition
            // makes the list show no rows. The group and status filter below is still added, but
            // it cannot bring rows back.
            e.getQFilters().add(new QFilter("1", "=", 0));
        }

        e.getQFilters().add(qFilter);
        e.setOrderBy(this.getListEntryOrderBy());
    }

    public void changeFilterEvent(SetFilterEvent e) {
        // The loop walks a copy, while matching entries in e.getQFilters() are replaced in place
        // at the same position. Index must therefore rise once per filter so each replacement
        // lands where its source was.
        List<QFilter> qFilters = new ArrayList<>(e.getQFilters());
        String tempKey = "template.id";
        String orgKey = "entity.id";
        int index = 0;
        //从页面缓存或线程缓存获取过滤字段名称
        List<String> fieldNames;
        // The field names must run parallel to the filters: fieldNames.get(index) describes the
        // filter at the same index. When neither the page cache nor the thread cache holds them,
        // no filter is translated.
        if (this.getPageCache().get("schemeFilter-fieldNames") != null) {
            String fieldJson = this.getPageCache().get("schemeFilter-fieldNames");
            fieldNames = (List<String>) ObjectSerialUtil.deSerializedBytes(fieldJson);
        } else {
            if (ThreadCache.get("schemeFilter-fieldNames") == null) {
                return;
            }
            fieldNames = (List<String>) ThreadCache.get("schemeFilter-fieldNames");
        }
        try {
            for (QFilter filter : qFilters) {
                //方案列表字段的过滤
                if (tempKey.equals(filter.getProperty())) {
                    Recorder<String> propertyName = new Recorder<>("number");
                    Recorder<String> listPropertyName = new Recorder<>("template.number");
                    // The default match is by number. Only a template field at this position other
                    // than "template.number" switches the match to name.
                    if (index < fieldNames.size() && fieldNames.get(index).startsWith("template")) {
                        if (!listPropertyName.getRecord().equals(fieldNames.get(index))) {
                            propertyName.setRecord("name");
                            listPropertyName.setRecord("template.name");
                        }
                    }
                    //过滤方案列表模板维度字段
                    QFilter tmpFilter = new QFilter("id", "in", filter.getValue());
                    // The filter's template ids are turned into numbers or names, and the list is
                    // then filtered on those. An id list that matches nothing gives an empty set.
                    DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", propertyName.getRecord(), new QFilter[]{tmpFilter});
                    Set<String> nums = doc.stream().map(m -> m.getString(propertyName.getRecord())).collect(Collectors.toSet());
                    String cp = transCP(filter);
                    QFilter newFilter = new QFilter(listPropertyName.getRecord(), cp, nums);
                    e.getQFilters().set(index, newFilter);
                }
                //过滤方案列表组织维度字段
                else if (orgKey.equals(filter.getProperty())) {
                    Recorder<String> propertyName = new Recorder<>("entity.number");
                    if (index < fieldNames.size() && fieldNames.get(index).startsWith("entity")) {
                        if (!propertyName.getRecord().equals(fieldNames.get(index))) {
                            propertyName.setRecord("entity.name");
                        }
                    }
                    //按组织编码或名称转换过滤条件
                    QFilter orgFilter = new QFilter("id", filter.getCP(), filter.getValue());
                    DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "name,number", new QFilter[]{orgFilter});
                    Set<String> nums = doc.stream().map(m -> m.getString(propertyName.getRecord().contains("number") ? "number" : "name")).collect(Collectors.toSet());
                    String cp = transCP(filter);
                    QFilter newFilter = new QFilter(propertyName.getRecord(), cp, nums);
                    e.getQFilters().set(index, newFilter);
                } else if ("entity.name".equals(filter.getProperty())) {
                    String cp = filter.getCP();
                    if (!"=".equalsIgnoreCase(cp) && !"!=".equalsIgnoreCase(cp) && !"in".equalsIgnoreCase(cp) && !"not in".equalsIgnoreCase(cp)) {
                        // Only equality and membership operators can be mapped to organisation
                        // numbers. Any other operator ends the whole translation, so later filters
                        // stay as they were.
                        return;
                    }
                    String orgCache = getPageCache().get("treeCacheMap");
                    Object value = filter.getValue();
                    if (StringUtils.isNotEmpty(orgCache) && (value instanceof List && !CollectionUtils.isEmpty((List) value)
                    || value instanceof String && StringUtils.isNotEmpty((String) value))) {
                        Map<String, String> entity = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(orgCache);
                        List<String> names = new ArrayList<>(16);

                        if (value instanceof List) {
                            names.addAll((List)value);
                        } else if (value instanceof String) {
                            names.add((String) value);
                        }
                        List<String> orgNumByValue = findOrgNumByValue(entity, names);
                        if (!CollectionUtils.isEmpty(orgNumByValue)) {
                            // The filter is replaced only when at least one name resolved to a
                            // number. Otherwise the original name filter stays.
                            e.getQFilters().set(index, new QFilter("entity.number", transCP(filter), orgNumByValue));
                        }
                    }
                }
                index++;
            }
        } catch (Exception exp) {
            logger.error(exp);
        }
    }

    /**
     * The map holds number → name, so this is a reverse lookup. Every number whose name is in
     * values is returned. For example, two organisations both named "A" give both numbers. Empty
     * or null values give an empty list.
     */
    private List<String> findOrgNumByValue(Map<String, String> map, List<String> values) {
        List<String> keys = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(values)) {
            return keys;
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (values.contains(entry.getValue())) {
                Object orgNum = entry.getKey();
                if (orgNum instanceof String) {
                    keys.add((String) orgNum);
                }
            }
        }
        return keys;
    }


    /**
     * The translated filters compare against a set of numbers or names, so "=" becomes "in" and
     * "!=" becomes "not in". Other operators pass through unchanged.
     */
    private static String transCP(QFilter filter) {
        String cp = filter.getCP();
        if ("=".equals(cp)) {
            cp = "in";
        }
        if ("!=".equals(cp)) {
            cp = "not in";
        }
        return cp;
    }


    private String getListEntryOrderBy() {
        return TemplateUtil.getListEntryOrderBy(false);
    }

    @Override
    public void tabSelected(TabSelectEvent arg0) {
        // The user-task state is read before checkmodel and before the selected tab is cached.
        boolean fromTabUsertask = this.isTabUserTask();
        checkmodel(false);
        String currentTab = arg0.getTabKey();
        getPageCache().put("tabSelected", currentTab);
        this.refreshTabInfo(currentTab);
        if (!fromTabUsertask) {
            this.refreshTree(null);
            this.refreshLeftTreeOnList();
        } else {
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (this.isCycleTablesView()) {
                // isCTRoot is true only while the cycle-table tree cache is built and the report
                // list is prepared from it.
                this.isCTRoot = true;
                this.buildTreeCache(this.getTabPageAp());
                this.doPrepareReportListByCt(f7IdMap);
                this.isCTRoot = false;
            }
            this.refreshTree(null);
            this.refreshTreeAndBillList(f7IdMap);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        boolean isqueryreport = this.isFromReportQuery();
        // Every column is first made visible, with template.usage shown only for report query. The
        // hiding passes that follow can only turn columns off, so their order does not matter.
        for (IListColumn listColumn : columns) {
            if (listColumn.toString().equals("template.usage")) {
                if (!isqueryreport) {
                    listColumn.setVisible(0);
                } else {
                    listColumn.setVisible(1);
                }
            } else {
                listColumn.setVisible(1);
            }
        }
        String values = getPageCache().get("reportstatus");
        if (values != null) {
            // values is the cached status string, and each check is a substring test against a
            // status code.
            if (!values.contains(ReportStatusEnum.UNWEAVE.status()) && !values.contains(ReportStatusEnum.WEAVING.status())
                    && !values.contains(ReportStatusEnum.COMPLETE.status()))
                this.cloumnsVisible(columns, "modifier", "modifytime");
            if (!values.contains(ReportStatusEnum.COMMIT.status()))
                this.cloumnsVisible(columns, "commitor", "committime", "firstcommittime");
            if (!values.contains(ReportStatusEnum.BACK.status()))
                this.cloumnsVisible(columns, "sendbacktimes", "sendbacker", "sendbacktime");
            if (!values.contains(ReportStatusEnum.COMMIT.status()) && !values.contains(ReportStatusEnum.BACK.status()))
                this.cloumnsVisible(columns, "committimes");
        }

        if (isFromReportQuery()) {
            this.cloumnsVisible(columns, "process", "report.sendbacker.name", "report.sendbacktime", "report.commitor.name", "report.committime");
        }

        if (this.isCsl()) {
            this.cloumnsVisible(columns, "process");
        }

        if (this.isCWPReport()) {
            this.cloumnsVisible(columns, "process", "reportstatus", "modifier.name", "modifytime", "sendbacktimes", "sendbacker.name", "sendbacktime", "commitor.name", "committime", "firstcommittime", "committimes", "template.usage", "checkresult", "modifier.name", "modifytime");
        }

        if (this.isShowCTStatus() && this.isCycleTablesView()) {
            this.cloumnsVisible(columns, "template.name", "template.number", "template.usage", "template.templatecatalog.name", "template.versionnumber", "checkresult");
            this.cloumnsVisible(columns, "stage.name");
        } else if (this.isStageView()) {
            this.cloumnsVisible(columns, "cycletable.number", "cycletable.name", "cycletable.belongtask");
        } else {
            this.cloumnsVisible(columns, "stage.name");
            this.cloumnsVisible(columns, "cycletable.number", "cycletable.name", "cycletable.belongtask");
        }

        //如果参数CM037关闭 隐藏描述字段
        if(!ConfigServiceHelper.getBoolParam(getModelId(), "CM037")){
            this.cloumnsVisible(columns, "description");
        }

        //隐藏每个表具体的异常明细
        this.cloumnsVisible(columns, "chkresult");

        args.setListColumns(columns);
    }

    /**
     * The match is by substring on the column's string form, not by equality. For example,
     * "committime" also hides "firstcommittime" and "committimes".
     */
    private void cloumnsVisible(List<IListColumn> columns, String... column) {
        for (IListColumn listColumn : columns) {
            for (String col : column) {
                if (listColumn.toString().contains(col)) {
                    listColumn.setVisible(0);
                    break;
                }
            }
        }
    }

    private boolean isCycleTablesView() {
        return this.getPageCache().get("is_cycletables_view_key") != null && Boolean.parseBoolean(this.getPageCache().get("is_cycletables_view_key"));
    }

    private boolean isTemplateView() {
        return this.getPageCache().get("is_template_view_key") != null && Boolean.parseBoolean(this.getPageCache().get("is_template_view_key"));
    }

    private boolean isStageView() {
        return this.getPageCache().get("is_stage_view_key") != null && Boolean.parseBoolean(this.getPageCache().get("is_stage_view_key"));
    }

    /**
     * This is true for every value other than "templatestatus", including when nothing is cached.
     */
    private boolean isShowCTStatus() {
        return !"templatestatus".equals(this.getPageCache().get("showcttype"));
    }

    private void initF7FromExternalPage() {
        FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = params.getCustomParams();
        // The values are set inside beginInit/endInit, so they are applied as initialisation
        // rather than as user edits.
        this.getModel().beginInit();
        Long modelId = OpenReportListHelper.getIdFromParams("model", customParams);
        // The model must be set first. The other fields read the model id back from the page cache
        // and are skipped when it is absent.
        this.setSingleF7Value("model", modelId);
        SingleMemberF7Util.cacheModelPrem(this.getPageCache(), modelId, this.getApplicationType());
        // The consolidation scheme is not set for RPT.
        if (!this.isRPT()) {
            this.setSingleF7Value("cslscheme", OpenReportListHelper.getIdFromParams("cslscheme", customParams));
        }
        this.setSingleF7Value("scenario", OpenReportListHelper.getIdFromParams("scenario", customParams));
        this.setSingleF7Value("year", OpenReportListHelper.getIdFromParams("year", customParams));
        this.setSingleF7Value("period", OpenReportListHelper.getIdFromParams("period", customParams));
        this.setSingleF7Value("currency", OpenReportListHelper.getIdFromParams("currency", customParams));
        this.getModel().endInit();
    }

    /**
     * 校验成员存在且有权限后设置F7的值，并写入页面缓存
     */
    private void setSingleF7Value(String key, Long memberId) {
        String modelStr;
        String entityName = "";
        String dimNum = "";
        modelStr = getPageCache().get("model");
        switch (key) {
            case "model":
                // memberId must not be null here, because Long.toString unboxes it.
                getModel().setValue("model", memberId);
                getPageCache().put("model", Long.toString(memberId));
                getPageCache().put("KEY_MODEL_ID", Long.toString(memberId));
                break;
            case "cslscheme":
                if (modelStr != null) {
                    // The scheme is set only if it belongs to the cached model and is not among
                    // the schemes the user lacks permission for. Otherwise the field is left
                    // unchanged.
                    if (QueryServiceHelper.exists("bcm_cslscheme", QFilter.of("model = ? and id = ?", Long.parseLong(modelStr), memberId).toArray())) {
                        Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(Long.parseLong(modelStr));
                        if (!noPermCslSchemeIds.contains(memberId)) {
                            getModel().setValue("cslscheme", memberId);
                            getPageCache().put("cslscheme", Long.toString(memberId));
                        }
                    }
                }
                break;

            case "scenario":
                entityName = "bcm_scenemembertree";
                dimNum = DimTypesEnum.SCENARIO.getNumber();
                break;
            case "year":
                entityName = "bcm_fymembertree";
                dimNum = DimTypesEnum.YEAR.getNumber();
                break;
            case "period":
                entityName = "bcm_periodmembertree";
                dimNum = DimTypesEnum.PERIOD.getNumber();
                break;
            case "currency":
                entityName = "bcm_currencymembertree";
                dimNum = DimTypesEnum.CURRENCY.getNumber();
                break;
            default:
        }
        // Only scenario, year, period and currency reach this point with an entity name. A value
        // is written only when the member exists in the model and the user is not denied it.
        // Otherwise the field and cache keep their previous content.
        if (!StringUtils.isEmpty(entityName) && modelStr != null) {
            long modelId = Long.parseLong(modelStr);
            long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            if (MemberReader.findMemberById(modelId, entityName, memberId) != IDNumberTreeNode.NotFoundTreeNode) {
                if (!PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dimensionId, entityName, Collections.singleton(memberId))) {
                    getModel().setValue(key, memberId);
                    getPageCache().put(key, Long.toString(memberId));
                }

            }
        }
    }


}
