package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表列表插件
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
    private String description;
    private IDataEntityProperty entitypro;
    private IDataEntityProperty currencypro;
    private IDataEntityProperty templatepro;
    private IDataEntityProperty template_grouppro;
    private Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();


    /**
     * 树为空时清空树节点并给出提示
     *
     * @param currentTab 当前选择的tab
     */
    private void showNullTreeTip(String currentTab) {
        // The user-task tab has no tree of its own to clear, so it never gets the empty-tree tip.
        if ("tabpageap_usertask".equals(currentTab)) {
            return;
        }
        Map<String, String> tabMap = getTabMap(currentTab);

        // The page cache can name a different entity tree; when nothing is cached, the default
        // entity tree is used.
        String treeId = getPageCache().get("treeEntity");
        treeId = StringUtil.isEmptyString(treeId) ? "treeview_entity" : treeId;
        TreeView tree = this.getControl(treeId);

        // The tree is cleared only when it is the tree that belongs to the current tab.
        if (tabMap != null && treeId.equals(tabMap.get("tree_key")))
            tree.deleteAllNodes();
        // The tip shows at most once per thread, and not at all while the page cache holds
        // "isnotips".
        if ((getPageCache().get("isnotips") == null) && ThreadCache.get("istiped") == null) {
            if ("treeview_entity".equals(currentTab))
                getView().showTipNotification(isCycleTablesView() ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有套表权限。请前往报表模板页面进行设置。", "ReportListPlugin_144", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            else
                getView().showTipNotification(isCycleTablesView() ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有套表权限。请前往报表模板页面进行设置。", "ReportListPlugin_144", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("当前用户无可编制的报表。", "ReportListPlugin_143", "fi-bcm-formplugin", new Object[0]));
            ThreadCache.put("istiped", 1);
        }
    }

    /**
     * 缓存树
     *
     * @param currentTab
     * @param root
     */
    private void cacheRoot(String currentTab, AbstractTreeNode<Object> root) {
        // A null root leaves both the page cache and the tree untouched.
        if (root != null) {
            // 缓存左侧选择的树节点
            cacheTabInfo(root, currentTab);

            root.SetIsOpened(true);

            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            // The tree model is stored under the tab's "cache_key", for example
            // "cache_treetemplate" for the template tab.
            treemodel.ache2page(getPageCache(), this.getTabMap(currentTab).get("cache_key"));
        }
    }

    /**
     * 处理EC/DC币别
     *
     * @param orgrange 组织范围
     */
    private Pair<Boolean, QFilter> dealEcOrDc(Set<Long> orgrange, Map<Long, Pair<Long, String>> org_curr) {
        // The returned map holds "modelf7id", "yearf7id" and "periodf7id". When it is null, or no
        // currency is selected, org_curr stays as it was and the result is (false, 1=1).
        HashMap<String, Long> map = getF7id(null);
        boolean isEcCurrency = false;
        // This is an always-true filter, so EC/DC and "no currency" both leave the query
        // unrestricted by currency.
        QFilter currencyfilter = new QFilter("1", "=", 1);
        if (map != null) {
            IDataModel dataModel = this.getModel();
            DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
            if (currencyDyn != null) {
                DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
                // The number matching either EC or DC counts as the EC case.
                isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
                if (!isEcCurrency) {
                    // 不是ec/dc,指定id
                    currencyfilter.clearNests();
                    currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
                    // Every org in the range is mapped to the one selected currency, overwriting
                    // any earlier entry.
                    orgrange.forEach(id -> {
                        Pair pair = org_curr.put(id, Pair.onePair(currencyF7model.getLong("id"), currencyF7model.getString("number")));
                    });

                } else {
                    // For EC/DC each org gets its own currency for that model, year and period.
                    // Orgs missing from the lookup keep whatever entry they already had.
                    Map<Long, DynamicObject> currencyDynasByModelId = DimensionUtil.getCurrencyDynasByModelId(map.get("modelf7id"), orgrange, map.get("yearf7id"), map.get("periodf7id"));
                    currencyDynasByModelId.entrySet().forEach(entry -> {
                        DynamicObject dynamicObject = entry.getValue();
                        org_curr.put(entry.getKey(), Pair.onePair(dynamicObject.getLong("id"), dynamicObject.getString("number")));
                    });
                }
            }
        }
        return Pair.onePair(isEcCurrency, currencyfilter);
    }

    /**
     * 缓存左侧tab选中的节点
     *
     * @param root
     * @param cacheTab
     */
    private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
        TreeNode treeNode = findCacheNode(root, cacheTab, null);

        // 缓存左侧选择的树节点
        String cacheTabinfo = this.getTabMap(cacheTab).get("tabinfo_key");
        TabInfo tabInfo = this.getTabInfo(cacheTab);

        // The synthetic "root" node is not saved. Any other node id must parse as a long, or
        // parseLong throws.
        if (!treeNode.getId().equals("root")) {
            tabInfo.id = Long.parseLong(treeNode.getId());
            tabInfo.name = treeNode.getText();
            try {
                // A failure to serialise is only logged, so the previous tab info stays in the
                // page cache.
                this.getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
            } catch (KDException e) {
                log.error(e);
            }
            if (!"tabpageap_entity".equals(cacheTab)) {
                Label orgLabel = (Label) getView().getControl("templatelabel");
                if (orgLabel != null) {
                    String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin", new Object[0]);
                    String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
                    // The label shows the tab info of the label's tab, which is not always
                    // cacheTab.
                    orgLabel.setText((isCycleTablesView() ? ctMessage : tempMessage) + this.getTabInfo(this.getTabLabelInfo()).name);
                }
            } else if (ThreadCache.get("itemclick_refresh")!=null) {
                this.refreshTabInfo(this.getPageCache().get("tabSelected"));
                ThreadCache.remove("itemclick_refresh");
            }
        }
    }

    /**
     * 根据页签找到缓存的主键
     *
     * @param tabpageap
     * @return
     */
    private Map<String, String> getTabMap(String tabpageap) {
        // For an unknown tab every value is null, but the map itself is never null.
        Map<String, String> map = new HashMap<>(10);
        String tree = null;
        String tabInfo = null;
        String cache = null;
        String rowcache = null;
        String focus = null;
        switch (tabpageap) {
            case "tabpageap_template":
                tabInfo = "tempTabInfo";
                tree = "treeview_template";
                cache = "cache_treetemplate";
                // The template and stage tabs share the "rlist" row cache and the "rfocus" focus
                // key.
                rowcache = "rlist";
                focus = "rfocus";
                break;

            case "tabpageap_entity":
                tabInfo = "orgTabInfo";
                tree = "treeview_entity";
                cache = "cache_treeentity";
                rowcache = "llist";
                focus = "lfocus";
                break;

            case "tabpageap_stage":
                tabInfo = "stageTabInfo";
                tree = "treeview_stage";
                cache = "cache_treestage";
                rowcache = "rlist";
                focus = "rfocus";
                break;

            case "tabpageap_cycletables":
                tabInfo = "ctTabInfo";
                tree = "treeview_cycletables";
                cache = "cache_treecycletables";
                rowcache = "clist";
                focus = "cfocus";
                break;

            case "tabpageap_usertask":
                tabInfo = "tabpageap_usertask_tabinfo";
                tree = "tabpageap_usertask_tree";
                cache = "tabpageap_usertask_cache";
                rowcache = "tabpageap_usertask_rowcache";
                focus = "tabpageap_usertask_focus";
                break;

            default:
        }

        map.put("tree_key", tree);
        map.put("tabinfo_key", tabInfo);
        map.put("cache_key", cache);
        map.put("focus_key", focus);
        map.put("rowcache_key", rowcache);

        return map;
    }

    private boolean checkMCStatus() {
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");

        DynamicObject orgDy = getSelectedEntity();
        // With no org selected the check passes. Otherwise it follows whether the org's flow is
        // submitted.
        boolean result = true;
        if (orgDy != null) {
            String orgId = orgDy.getString("id");
            McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
            result = mcStatus.getFlow().isSubmit();
        }
        return result;
    }

    /**
     * 将状态为未编制/编制中/驳回的报表按模板存入缓存all4Import
     *
     * @param reportList 所有报表list
     */
    private void setAllReportStatus4Import(List<DynamicObject> reportList) {
        // The old value is cleared first. An empty report list then stores "{}".
        this.getPageCache().put("all4Import", null);
        Map<Long, String> all4Import = new HashMap<>(16);
        for (DynamicObject report : reportList) {
            if (ReportStatusEnum.UNWEAVE.status().equals(report.getString("reportstatus")) ||
                    ReportStatusEnum.WEAVING.status().equals(report.getString("reportstatus")) ||
                    ReportStatusEnum.BACK.status().equals(report.getString("reportstatus"))) {
                // The map is keyed by template id, so when two reports share a template the later
                // one in the list wins.
                all4Import.put(report.getLong("template"), report.getString("reportstatus"));
            }
        }
        this.getPageCache().put("all4Import", JSON.toJSONString(all4Import));
    }

    private boolean checkDimOfUserSelected(boolean needOrg) {
        // The model comes from the page cache, while scenario, year and period come from the form
        // model.
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            return false;
        }
        IDataModel dataModel = getModel();
        DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
        if (scenceDyn == null) {
            return false;
        }
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        if (yearDyn == null) {
            return false;
        }
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        if (periodDyn == null) {
            return false;
        }
        if (needOrg && getSelectedEntity() == null) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        LocalDate now = LocalDate.now();
        // Month and day are not zero-padded. For example, 5 March gives "35" and 1 November gives
        // "111".
        String fileName = String.format(ResManager.loadKDString("引出列表_报表编制_%1$s%2$s", "ReportListPlugin_117", "fi-bcm-formplugin", new Object[0]) , now.getMonthValue(), now.getDayOfMonth());
        e.setFileName(fileName);
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        if (file != null) {
            Workbook wb = null;
            FileOutputStream out = null;
            try {
                try {
                    // The whole workbook is read into memory here, which is why the same file can
                    // be rewritten below.
                    try (FileInputStream fis = new FileInputStream(file)) {
                        wb = new XSSFWorkbook(fis);
                        XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(0);

                        PairList<String, String> exportPageInfo = getExportPageInfo();
                        // Rows are inserted at the top so that row 0 can carry the page context
                        // above the exported list.
                        SXSSFUtil.insertRows(sheet, 0, 2, 0, exportPageInfo.size());

                        for (int i = 0; i < exportPageInfo.size(); i++) {
                            // Each cell reads "label:value", one pair per column, in the order
                            // that getExportPageInfo builds them.
                            String value = exportPageInfo.getPair(i).p1 + ":" + exportPageInfo.getPair(i).p2;
                            sheet.getRow(0).getCell(i).setCellValue(value);
                        }
                        out = new FileOutputStream(file);
                        wb.write(out);
                        out.flush();
                    }
                } catch (Throwable e2) {
                    // Any failure, including I/O and POI errors, reaches the user as a business
                    // exception that carries only the message.
                    throw new KDBizException(e2.getMessage());
                }
            } finally {
                // Closing and the operation log run whether or not the rewrite succeeded.
                SXSSFUtil.close(wb, out);
                writeMultiLangLog(new OpNameMultiLangEnumBridge("导出",
                                "AbstractMultiReportPlugin_80",
                                "fi-bcm-formplugin",
                                "export"),
                        new OPDescMultiLangEnumBridge("引出列表_报表编制",
                                "ReportListPlugin_86",
                                "fi-bcm-formplugin"));
            }

        }
    }
    private PairList<String, String> getExportPageInfo() {
        // The org comes from the node id cached for the entity tree. A missing member, or any of
        // the F7 fields below being empty, throws a NullPointerException.
        Long orgId = LongUtil.toLong(this.getPageCache().get("entityselectedNodeId"));
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(getModelNum(), orgId);

        PairList<String, String> pageInfo = new PairList<String, String>();
        // The order here fixes the column order of the header row: model, entity, scenario, year,
        // period, currency.
        pageInfo.add(Pair.onePair(ResManager.loadKDString("体系", "ReportListPlugin_111", "fi-bcm-formplugin", new Object[0]), ((DynamicObject) this.getModel().getValue("model")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.ENTITY.getName(), entityMember.getName()));
        pageInfo.add(Pair.onePair(DimTypesEnum.SCENARIO.getName(), ((DynamicObject) this.getModel().getValue("scenario")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.YEAR.getName(), ((DynamicObject) this.getModel().getValue("year")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.PERIOD.getName(), ((DynamicObject) this.getModel().getValue("period")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.CURRENCY.getName(), ((DynamicObject) this.getModel().getValue("currency")).getString("name")));
        return pageInfo;
    }

    public IDataEntityProperty getEntitypro(DynamicObject obj) {
        // The property is resolved from the first object passed and then reused, so later callers
        // must pass objects of the same type.
        if (entitypro == null) {
            entitypro = obj.getDataEntityType().getProperties().get("entity");
        }
        return entitypro;
    }

    public IDataEntityProperty getCurrencypro(DynamicObject obj) {
        if (currencypro == null) {
            currencypro = obj.getDataEntityType().getProperties().get("currency");
        }
        return currencypro;
    }

    public IDataEntityProperty getTemplate_grouppro(DynamicObject obj) {
        if (template_grouppro == null) {
            template_grouppro = obj.getDataEntityType().getProperties().get("template.group");
        }
        return template_grouppro;
    }

    public IDataEntityProperty getTemplatepro(DynamicObject obj) {
        if (templatepro == null) {
            templatepro = obj.getDataEntityType().getProperties().get("template");
        }
        return templatepro;
    }

    public IDataEntityProperty getDTProperty(String form, String key, DynamicObject obj) {
        IDataEntityProperty ori_property;
        if (obj == null) {
            // If the form has no property with this name, get() throws NoSuchElementException.
            ori_property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
        } else {
            ori_property = obj.getDataEntityType().getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
        }

        // The cache key is the name plus the ordinal. For example, "entity" at ordinal 3 is stored
        // under "entity3", so two types that place the same name at different ordinals do not
        // collide.
        IDataEntityProperty property = form2key2DTProps.get(form, key + ori_property.getOrdinal());
        if (property == null) {
            if (obj == null) {
                property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
            } else {
                property = obj.getDataEntityType().getProperties().get(key);
            }
            form2key2DTProps.put(form, key + property.getOrdinal(), property);
        }
        return property;
    }

    public String getDescription() {
        // The text is loaded once, on first use, and then cached on the instance.
        if (description == null) {
            description = ResManager.loadKDString("注释", "ReportListPlugin_105", "fi-bcm-formplugin", new Object[0]);
        }
        return description;
    }
    private boolean isTabUserTask(){
        return "tabpageap_usertask".equals(getPageCache().get("tabSelected"));
    }
    private String getTemplateTreeRootId(){
        // The cycle-tables view keeps its tree under its own cache key. The method returns null
        // when no tree is cached yet.
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
        return null != treeModel ? treeModel.getRoot().getId() : null ;
    }
    private void buildUserTaskParams(boolean toTemplateByCycle){
        // The parameters are set only on the user-task tab. They reach later code in the same
        // thread through ThreadCache.
        if(isTabUserTask()){
            Map<String, Object> params = new HashMap<>(4);
            params.put("usertaskinfoId", TaskReportHelper.getUsertaskinfoId(getPageCache()));
            params.put("toTemplateByCycle", toTemplateByCycle);
            ThreadCache.put("ReportServiceHelper_userTaskInfo", params);
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Both handlers act only on commands from the user-task side. A template change reloads
        // the tree and list using the current F7 ids.
        TaskReportHelper.setTemplateIdByUserTask(getView(), com, e -> refreshTreeAndBillList(getF7id(null)));
        TaskReportHelper.updateShowCTTypeByUserTask(getView(), com, isCTStatus -> this.setValue("combofield_ct", isCTStatus ? "ctstatus" : "templatestatus"));
    }

    /**
     * This is stored in the page cache as JSON under the tab's "tabinfo_key". The id defaults to 0
     * and isSelcectRoot defaults to true until a node is chosen.
     */
    static class TabInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonProperty
        private long id;
        @JsonProperty
        private String name;
        @JsonProperty
        private boolean isSelcectRoot = true;

        TabInfo() {
            this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
        }

        TabInfo(boolean isCt) {
            this.name = isCt ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
        }

        /**
         * A key outside the three cases, "orgTabInfo" among them, leaves the name null.
         */
        TabInfo(String tabKey) {
            switch (tabKey) {
                case "tempTabInfo":
                    this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "ctTabInfo":
                    this.name = ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "stageTabInfo":
                    this.name = ResManager.loadKDString("阶段", "ReportListPlugin_173", "fi-bcm-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }
        }

        TabInfo(long id, String name, boolean isSelcectRoot) {
            this.id = id;
            this.name = name;
            this.isSelcectRoot = isSelcectRoot;
        }

        public static long getSerialVersionUID() {
            return serialVersionUID;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelcectRoot() {
            return isSelcectRoot;
        }

        public void setSelcectRoot(boolean isSelcectRoot) {
            this.isSelcectRoot = isSelcectRoot;
        }
    }

}
