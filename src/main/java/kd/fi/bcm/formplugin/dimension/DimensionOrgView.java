/*
 * Drives a form that shows either entity members as a lazily expanded tree grid, or intercompany
 * members as a group tree beside a bill list, depending on the dimension picked in the left
 * dimension tree. Scenario, year, period and consolidation scheme fields filter both views, and
 * changing any of them rebuilds the active view. Event handlers share state through the page
 * cache: model id, selected dimension id and member entity, focused intercompany group and search
 * position. Searching reads member lists and search objects from shared caches that each tree
 * rebuild clears. Export sends the selected ids to an import-template-based strategy.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.export.strategy.DimOrgViewExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

/**
 * The class also implements the tree node query listener, so queryTreeNodeChildren serves both the
 * tree query event and the grid cell clicks wired in registerListener.
 */
public class DimensionOrgView extends AbstractBaseListPlugin implements TreeNodeQueryListener {

    /**
     * The tree entry grid control and its entry entity share this key, and every model and view
     * call on the org tree uses it.
     */
    private static final String tree_entryentity = "treeentryentity";

    private static final String treeview_ap = "treeviewap";

    private static final String FLEX_PANEL_AP5 = "flexpanelap5";
    private static final String FLEX_PANEL_AP2 = "flexpanelap2";
    private static final String SPLIT_CONTAINER_AP_IC = "splitcontainerapic";
    private static final String BILLLISTAP = "billlistap";

    /**
     * Page-cache key for the id of the focused intercompany group node. buildLeftTree sets it,
     * nodeClick updates it, and getFilters turns it into the bill list filter.
     */
    private static final String SELECTED_IC_GROUP = "selectedIcGroup";
    private static final String TREE_LEFT = "treeleft";

    /**
     * Page-cache keys for the chosen dimension's id and its membermodel entity name. The entity
     * name decides between the org tree and the intercompany view.
     */
    protected static final String SELECTED_DIM_ID = "selectedDimId";
    protected static final String SELECTED_DIM_SIGN = "selectedDiSign";

    private static final String SCENARIO_F7 = "scenario";
    private static final String CSLSCHEME_F7 = "cslscheme";
    private static final String YEAR_F7 = "year";
    private static final String PERIOD_F7 = "period";
    /**
     * These fields are set up as single-member F7s that accept leaf members only. The cslscheme F7
     * is not among them and is narrowed in beforeF7Select instead.
     */
    private static final List<String> dimKeys
            = Arrays.asList(YEAR_F7, PERIOD_F7, SCENARIO_F7);

    @Override
    public void initialize() {
        super.initialize();
        // The model id is copied into the page cache first, because search and initDimensionTree
        // read it from there rather than from the show parameter.
        this.getPageCache().put("KEY_MODEL_ID", (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("searchbefore", "searchnext");

        TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
        // A cell click loads the clicked row's children through queryTreeNodeChildren.
        treeEntry.addCellClickListener(evt -> queryTreeNodeChildren(evt));

        Search sl = this.getControl("searchap");
        sl.addEnterListener(event -> {
            // A search needs a selected member, all filter fields and non-empty text. It stores
            // the event JSON, the raw text, and the selected member id and row index as the start
            // point, then steps forward with type 1.
            Object selectPk = treeEntry.getView().getModel().getValue("memberid");
            int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(tree_entryentity);
            if(selectPk == null) return;
            DynamicObject dyCslScheme = (DynamicObject) getModel().getValue(CSLSCHEME_F7);
            DynamicObject dyYear = (DynamicObject) getModel().getValue(YEAR_F7);
            DynamicObject dyPeriod = (DynamicObject) getModel().getValue(PERIOD_F7);
            DynamicObject dyScene = (DynamicObject) getModel().getValue(SCENARIO_F7);
            if ((!this.isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
                this.getView().showTipNotification(this.getMsgByApi());
                return;
            }
            if(StringUtils.isNotEmpty(event.getText())){
                String searchContent = JSON.toJSONString(event);
                this.getPageCache().put("search", searchContent);
                this.getPageCache().put("searchText", event.getText());
                this.getPageCache().put("lastsearch", selectPk.toString());
                this.getPageCache().put("lastselect", selectRow + "");
                dimensionMemberSearchAndUpdateShowView(searchContent, 1);
            }
        });

        //组织PC类型F7添加过滤条件
        BasedataEdit scheme = this.getControl(CSLSCHEME_F7);
        // Registering this plugin routes the scheme picker through beforeF7Select.
        scheme.addBeforeF7SelectListener(this);

        TreeView tree = this.getView().getControl(treeview_ap);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                dimTreeNodeClick(tree);
            }

        });

        BillList billList = this.getControl(BILLLISTAP);
        // Runs on every bill list load, including treeRefresh, so the list follows the focused
        // intercompany group. Rows are ordered by level, then dseq.
        billList.addSetFilterListener(event -> {
            event.getQFilters().add(getFilters());
            event.setOrderBy("level, dseq");
        });

        TreeView icTree = this.getView().getControl(TREE_LEFT);
        icTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                nodeClick(icTree);
            }
        });


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Only the scheme picker is narrowed: to this model, to rows whose nodetype equals the
        // char '1', and away from the DefaultRate scheme number.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(CSLSCHEME_F7)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and("nodetype", "=", '1');
            filter.and("number", "!=", CslSchemeEnum.DefaultRate.getNumber());
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Previous and next both replay the search JSON cached by the enter handler; without it
        // only a tip is shown.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                return;
            }
            // Previous leaves lastsearch and lastselect as they were and steps with type -1.
            if ("searchbefore".equals(key)) {
                String text = this.getPageCache().get("search");
                dimensionMemberSearchAndUpdateShowView(text, -1);
            } else {
                TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
                Object selectPk = treeEntry.getView().getModel().getValue("memberid");
                int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(tree_entryentity);
                String text = this.getPageCache().get("search");
                if (StringUtils.isNotEmpty(text) && selectPk != null) {
                    // Like the enter handler, the next search needs a selected row, since its
                    // member id is stored as the position the search starts from.
                    this.getPageCache().put("lastsearch", selectPk.toString());
                    this.getPageCache().put("lastselect", selectRow + "");
                    dimensionMemberSearchAndUpdateShowView(text, 1);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("model", modelId);
        DimensionUtil.initBizChangeType(getModelId(), this.getControl("bizchangetype"));

        // Only the first dimension is picked and cached here. The member tree itself is not built
        // in this method.
        this.initDimensionTree();

        // The page opens in the org layout: the intercompany split container is hidden, and the
        // org panel and scheme field are shown.
        this.getView().setVisible(Boolean.FALSE,SPLIT_CONTAINER_AP_IC);
        this.getView().setVisible(Boolean.TRUE,FLEX_PANEL_AP5,CSLSCHEME_F7);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName().toLowerCase(Locale.ENGLISH);
        // Every field handled below is a base-data F7, so only a DynamicObject value is kept; the
        // value of a field of another type, such as the change type combo, is taken as null and
        // falls through the switch.
        DynamicObject newValue = e.getChangeSet()[0].getNewValue() instanceof DynamicObject ? (DynamicObject) e.getChangeSet()[0].getNewValue() : null;
        DynamicObject oldValue = e.getChangeSet()[0].getOldValue() instanceof DynamicObject ? (DynamicObject) e.getChangeSet()[0].getOldValue() : null;
        // Reselecting the same record is ignored, so an unchanged filter neither rebuilds the view
        // nor clears its caches.
        if(newValue!=null && oldValue!=null && newValue.getPkValue().equals(oldValue.getPkValue())) return;
        switch (key) {
            //维度选择
            case SCENARIO_F7:
            case YEAR_F7:
            case PERIOD_F7:
            case CSLSCHEME_F7:
                // Processing continues only when propertyChangedDimUse returns true.
                Boolean isSureReturn = this.propertyChangedDimUse(key, newValue, false, false);
                if (!isSureReturn) {
                    return;
                }
                // The rebuild follows the dimension chosen in the left tree: the intercompany
                // group tree for bcm_icmembertree, otherwise the org tree grid.
                String entityName = this.getPageCache().get(SELECTED_DIM_SIGN);
                if ("bcm_icmembertree".equals(entityName)) {
                    buildIcDimEffMembers();
                } else buildTreeByCslschemeId();
                break;

        }
    }

    /**
     * Rebuilds the org tree grid from scratch for the current filters, then clears the search
     * caches that hold member lists and search objects built from earlier trees. Missing filters
     * leave the grid as it was, whereas getAllMembersOfCsl throws in that case.
     */
    private void buildTreeByCslschemeId() {

        DynamicObject dyCslScheme = (DynamicObject) getModel().getValue(CSLSCHEME_F7);
        DynamicObject dyYear = (DynamicObject) getModel().getValue(YEAR_F7);
        DynamicObject dyPeriod = (DynamicObject) getModel().getValue(PERIOD_F7);
        DynamicObject dyScene = (DynamicObject) getModel().getValue(SCENARIO_F7);
        if ((!isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
            return;
        }
        TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
        // Rows are cleared before the query, so an empty or fully filtered result leaves an empty
        // grid.
        getModel().deleteEntryData(tree_entryentity);
        //根据方案ID查询体系成员
        Long modelId = getModelId();
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // Only the top levels are loaded. When isRPT is true: levels 1 to 3 of the default report
        // scheme, plus the member numbered as the entity dimension. Otherwise: levels 2 and 3 of
        // the chosen scheme. Deeper rows come from queryTreeNodeChildren.
        if (isRPT()) {
            qf.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId))
                    .or("number", "=", DimTypesEnum.ENTITY.getNumber()));
            qf.and("level", "in", Arrays.asList(1,2,3));
        } else {
            qf.and("cslscheme", "=", dyCslScheme.getLong("id"));
            qf.and("level", "in", Arrays.asList(2,3));
        }

        DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree",
                getSelector(), qf.toArray(), "level, dseq");

        if (members.size() == 0) {
            return;
        }

        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), dyScene.getLong("id"),
                dyYear.getString("number"), dyPeriod.getLong("id"));
        // Keeps only members valid for the chosen scenario, year number and period. The returned
        // collection replaces the queried one.
        members = EntityVersioningUtil.filterOrgsByVersion(members, param);

        if(members.size()== 0){
            return;
        }

        List<String> properties = getProperties();
        TreeEntryNewUtil.newTreeEntry(getModel(), members, properties);
        // Collapses all rows, then opens and selects only the first row.
        treeEntry.setCollapse(true);
        treeEntry.expandOne(0);
        treeEntry.selectRows(0);
        getView().updateView(tree_entryentity);

        // Names come from the name change records in getSelector, so rows without one take their
        // name from the member cache.
        setNameOfRootAndRateOrg(getModel().getEntryEntity(tree_entryentity));

        //清理缓存
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        searchCacheManager.clearDimensionMemberSearch();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("orgView_memberSearch_");

        String formId = getView().getFormShowParameter().getFormId();
        long cslId;
        if (isRPT()) {
            cslId = CslSchemeServiceHelper.getRptDefaultSchemeId(modelId);
        } else {
            cslId = dyCslScheme.getLong("id");
        }

        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        // Clears keys starting with formId_modelId_dimId_cslId. For example, model 5, dimension 7
        // and scheme 9 give formId + "_5_7_9". A scheme id of 0 drops the last part, so the prefix
        // formId + "_5_7_" reaches the keys of every scheme.
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(formId + "_" + modelId + "_" + dimId + "_"
                + (cslId == 0L ? "" : cslId));
    }

    /**
     * The name is read from the name change records rather than the member. Currency and control
     * org come back as names. The change type of the business change records appears twice, once
     * aliased bizchangetype, the key getProperties asks for.
     */
    private String getSelector() {
        return "id,number,parent,dseq,level,storageType,share,isleaf,copyfrom,aggoprt,modifytime,longnumber,model,dimension,cslscheme,currency.name as currency,"
                + "ctrlorg.name as ctrlorg,isinnerorg,bizchangerds.id,bizchangerds.changetype as bizchangetype,"
                + "bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, "
                + "namechangerds.namerds as name, namechangerds.nameeffdate, namechangerds.nameexpdate";
    }


    /**
     * Loads one level below the clicked row. For a shared-storage row, the children of the member
     * it copies from are queried, while insertTreeEntry still receives the clicked row's own id
     * and storage type.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {

        DynamicObject dyCslScheme = (DynamicObject) getModel().getValue(CSLSCHEME_F7);
        DynamicObject dyYear = (DynamicObject) getModel().getValue(YEAR_F7);
        DynamicObject dyPeriod = (DynamicObject) getModel().getValue(PERIOD_F7);
        DynamicObject dyScene = (DynamicObject) getModel().getValue(SCENARIO_F7);
        // Without all filter values nothing is queried, and the row stays unexpanded.
        if ((!isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
            return;
        }
        long modelId = getModelId();
        DynamicObject obj = getModel().getEntryRowEntity(tree_entryentity, evt.getRowKey());
        long pMemberId = obj.getLong("id");
        String storagetype = obj.getString("storageType");
        if (StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
            //获取共有者ID作为pParentID
            IDNumberTreeNode stoMem = MemberReader.findMemberById(modelId,"bcm_entitymembertree", pMemberId);
            if (stoMem == IDNumberTreeNode.NotFoundTreeNode) throw new KDBizException("DimensionOrgView queryTreeNodeChildren the storage member is not found");
            pMemberId = stoMem.getCopyfromId();
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        // The query returns the parent row itself plus its direct children, excluding status A, in
        // level and dseq order.
        qFilter.and(new QFilter("parent", "=", pMemberId).or(new QFilter("id", "=", pMemberId)));
        qFilter.and(new QFilter("status", "!=", "A"));

        DynamicObjectCollection members =
                QueryServiceHelper.query("bcm_entitymembertree", getSelector(), qFilter.toArray(), "level, dseq");

        if (members.size() < 1) {
            return;
        }

        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), dyScene.getLong("id"),
                dyYear.getString("number"), dyPeriod.getLong("id"));
        // The result is not reassigned, so this filter trims members in place, and the size check
        // below reads the filtered count.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, members);

        if (members.size() < 1) {
            return;
        }
        List<String> properties = getProperties();

        TreeEntryNewUtil.insertTreeEntry(getModel(), members, properties,
                evt.getRowKey(),
                obj.getLong("id"),
                storagetype,"bcm_entitymembertree");
        TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
        this.getView().updateView(tree_entryentity, evt.getRowKey());
        // members.size() - 1 leaves out the parent's own row, so only the new child rows are
        // collapsed. For example, row 4 with three kept children collapses rows 5, 6 and 7.
        collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        // Keeps the earlier selection, appends the clicked row, and passes that row as the second
        // argument of selectRows.
        int[] selectRows = treeEntry.getSelectRows();
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());

        // Saves the clicked node id through VirtualLoadingUtil.cacheExpendIds as an expanded node.
        VirtualLoadingUtil.cacheExpendIds(this.getView(), Long.parseLong(evt.getNodeId().toString()));
    }

    /**
     * Collapses rowCount consecutive rows starting at beginRow; a count of zero returns before
     * calling the grid.
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        if(rowCount == 0) return;
        int[] allRowIndexs = new int[rowCount];
        for(int i=0; i<rowCount; i++) {
            allRowIndexs[i] = (beginRow+i);
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only export and quit are handled here; other toolbar items are left to the parent
        // plugin.
        switch (itemKey) {
            case "bar_export":
                exportOrgMembers();
                break;
            case "bar_quit":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    //导出维度成员和所有属性数据
    private void exportOrgMembers() {
        String entityName = this.getPageCache().get(SELECTED_DIM_SIGN);
        boolean isOrg = "bcm_entitymembertree".equals(entityName);
        // 2 数据校验 校验参数是否齐全
        String msg = validate();
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        String entityNameImp = null;
        // 3 查询导入模板的编码
        if (isOrg) {
            // The import entity name replaces tree with imp: bcm_entitymembertree becomes
            // bcm_entitymemberimp, and bcm_icmembertree becomes bcm_icmemberimp.
            entityNameImp = "bcm_entitymembertree".replace("tree", "imp");
        } else {
            entityNameImp = "bcm_icmembertree".replace("tree", "imp");
        }
        long modelId = getModelId();
        long dimId = Long.parseLong(getPageCache().get(SELECTED_DIM_ID));
        List<Long> selectTreeNode = new ArrayList<>(16);
        getSelectedIds(modelId, entityName, selectTreeNode);
        // 4 查询模板是否有值
        QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
        // Templates typed IMPT or with no type match. The number picks the RPT org template, the
        // standard org template or the intercompany one, and the first match is used.
        qb.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
        String template = "";
        if (isOrg) {
            template = isRPT() ? "bcm_entitymemberimp_IMPT_RPT" : "bcm_entitymemberimp_IMPT_S";
        } else template = "bcm_icmemberimp_IMPT_S";
        qb.add(new QFilter("number", "=", template));
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export",
                "bos_importtemplate", qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。","DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String schemeId = "";
        // The scheme id stays empty for the intercompany dimension and for org exports where
        // neither isCM nor isRPT holds. RPT uses the default report scheme.
        if(isOrg) {
            if (this.isCM()) {
                schemeId = ((DynamicObject)this.getValue("cslscheme")).getString("id");
                if (StringUtils.isEmpty(schemeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图或分类。","DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            } else {
                if (this.isRPT()) {
                    schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
                }
            }
        }
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            //导出参数
            Map<String, Object> outputParams = new HashMap<String, Object>();
            outputParams.put("modelId", modelId);
            outputParams.put("dimId", dimId);
            outputParams.put("schemeId", schemeId);
            outputParams.put("selectData", selectTreeNode);

            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            exportExecuteStrategyContext.setExport(new DimOrgViewExportStrategy());
            //结果参数
            String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), entityNameImp, entityName, outputParams);

            if (StringUtils.isNotEmpty(url)) {
                downloadFile(url, "bcm_dimensionmanager", "47150e89000000ac");
            }

            DynamicObjectCollection datas = this.getModel().getEntryEntity(tree_entryentity);
            //write log
            if (datas != null && !datas.isEmpty()) {
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]),
                        ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]), getModelId());
            }
        } catch (IOException e) {
            // An IO failure is logged and rethrown as a business exception carrying its message.
            log.error(e);
            throw new KDBizException(e, new ErrorCode("", ""), new Object[]{e.getMessage()});
        }
    }

    /**
     * Fills selectTreeNode with selected list rows for intercompany, or selected grid rows for
     * org. With no grid selection, it adds every version-valid member of the scheme at all levels,
     * plus the member numbered as the entity dimension.
     */
    private void getSelectedIds(long modelId, String entityName, List<Long> selectTreeNode) {
        if ("bcm_icmembertree".equals(entityName)) {
            BillList billlistap = getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for (Object o : primaryKeyValues) {
                selectTreeNode.add(LongUtil.toLong(o));
            }
        } else {
            TreeEntryGrid treeEntryGrid = this.getControl(tree_entryentity);
            int[] selectRows = treeEntryGrid.getSelectRows();
            if (selectRows.length > 0) {
                for (int i : selectRows) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(tree_entryentity, i);
                    long id = entryRowEntity.getLong("id");
                    selectTreeNode.add(id);
                }
            } else {
                // Falls back to the whole scheme rather than the loaded rows, because child rows
                // enter the grid only on expand.
                List<DynamicObject> members = getAllMembersOfCsl(modelId);
                for (DynamicObject dynamicObject : members) {
                    selectTreeNode.add(dynamicObject.getLong("id"));
                }
                QFilter qf = new QFilter("model", "=", getModelId());
                qf.and(new QFilter("number", "=", SysDimensionEnum.Entity.getNumber()));
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", qf.toArray());
                selectTreeNode.add(dy.getLong("id"));
            }
        }
    }

    /**
     * Runs the same query as buildTreeByCslschemeId without the level limit, so it returns every
     * level. Missing filters throw; an empty result shows a tip and returns the empty collection.
     */
    private List<DynamicObject> getAllMembersOfCsl(long modelId) {
        DynamicObject dyCslScheme = (DynamicObject) getModel().getValue(CSLSCHEME_F7);
        DynamicObject dyYear = (DynamicObject) getModel().getValue(YEAR_F7);
        DynamicObject dyPeriod = (DynamicObject) getModel().getValue(PERIOD_F7);
        DynamicObject dyScene = (DynamicObject) getModel().getValue(SCENARIO_F7);

        if ((!isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
            throw new KDBizException(ResManager.loadKDString("请检查页面参数，必录项不能为空", "DimensionOrgView_6",
                    "fi-bcm-formplugin", new Object[]{}));
        }

        //根据方案ID查询体系成员
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        if (isRPT()) {
            qf.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId))
                    .or("number", "=", DimTypesEnum.ENTITY.getNumber()));
        } else {
            qf.and("cslscheme", "=", dyCslScheme.getLong("id"));
        }

        DynamicObjectCollection members =
                QueryServiceHelper.query("bcm_entitymembertree",
                        getSelector(), qf.toArray(), "level, dseq");

        if (members.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的成员", "DimensionOrgView_7",
                    "fi-bcm-formplugin", new Object[]{}));
            return members;
        }

        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), dyScene.getLong("id"),
                dyYear.getString("number"), dyPeriod.getLong("id"));
        members = EntityVersioningUtil.filterOrgsByVersion(members, param);

        if(members.size()== 0){
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的成员", "DimensionOrgView_7",
                    "fi-bcm-formplugin", new Object[]{}));
            return members;
        }
        return members;
    }

    /**
     * Runs one search step: searchType 1 moves forward, -1 moves back. The search object is cached
     * per model, text, dimension and, outside RPT, scheme, so repeated steps with the same text
     * reuse one object and its find-list index.
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchContent, int searchType) {
        Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        // A model id of 0 is reported as no model, and no search runs.
        if(modelId == 0){
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimensionId));
        //组装缓存key同条件一致才能获取相同搜索内容
        String searchText = this.getPageCache().get("searchText");
        // The key is plain concatenation: model 5, text abc, dimension 7 and scheme 9 give 5abc79.
        String searchKey = this.getModelId() + searchText + dimensionId;
        if (isRPT()) {
            filter.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId))
                    .or("number", "=", DimTypesEnum.ENTITY.getNumber()));
        } else {
            DynamicObject cslData = (DynamicObject) getModel().getValue(CSLSCHEME_F7);
            Long cslId = cslData.getLong("id");
            Long parentId = cslData.getLong("parent.id");
            searchKey += cslId;
            // Without a non-zero parent, only the model, dimension and status limits apply, so
            // members of every scheme are searched.
            if (parentId != null && parentId != 0L) {
                //既是组织视图也是分类才查询分类成员
                filter.and("cslscheme", "=", cslId);
            }
        }
        filter.and("status", "!=", "A");

        //需过滤期间版本
        String selectMemberFields = getSelector();
        // The member list is cached per entity, model and filter, and a tree rebuild clears this
        // prefix.
        DynamicObjectCollection members = getAllMembersByCache(modelId, "bcm_entitymembertree", selectMemberFields, filter.toArray());
        // Blank names are filled from the member cache before the search object sees the rows.
        setNameOfRootAndRateOrg(members);
        FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), ((DynamicObject) getValue(SCENARIO_F7)).getLong("id"),
                ((DynamicObject) getValue(YEAR_F7)).getString("number"), ((DynamicObject) getValue(PERIOD_F7)).getLong("id"));
        // Filters the copy returned by getAllMembersByCache in place, so the cached list itself is
        // not trimmed.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, members);
        if(members.size() < 1){
            return;
        }
        List<String> properties = getProperties();

        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        DimensionMemberSearch dimensionMemberSearch = null;
        try {
            // The loader runs only when the key is absent, so searchContent and the member array
            // come from the first search made with this key.
            dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey,
                    () -> createDimensionMemberSearch(members.toArray(new DynamicObject[0]), properties, searchContent, this.getView().getFormShowParameter().getFormId()));
        } catch (Exception e) {
            log.error("dimension search error." + ThrowableHelper.toString(e));
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()), new Object[]{e.getMessage()});
        }

        if (dimensionMemberSearch == null) return;
        // A true dimensionChange flag resets the find-list index before stepping; this method
        // writes false after a successful step.
        if ("true".equals(this.getPageCache().get("dimensionChange"))) {
            dimensionMemberSearch.reSetFindListIndex();
        }
        // A non-empty result is a message to show, and the step stops there.
        String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);// 上一个/下一个 定位查找结果
        if (StringUtils.isNotEmpty(setResult)) {
            this.getView().showTipNotification(setResult);
            return;
        }

        // doSearch returns the grid row to focus; a negative value means no match.
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(), properties, tree_entryentity);
        if (focusRowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        dimensionMemberSearch.expandSearchedMemberRow(this, this.getModel(), tree_entryentity, focusRowIndex);
        this.getPageCache().put("dimensionChange", "false");
    }

    /**
     * Caches the raw query result under a key built from the entity, model and the filters' string
     * form, such as orgView_memberSearch_bcm_entitymembertree_5_[...]. It returns a new collection
     * filled with the cached rows, so callers can drop rows without shrinking the cached list.
     */
    private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
        String key = "orgView_memberSearch_" + entityName + "_" + modelId + "_" + Arrays.toString(filters);
        DynamicObjectCollection cached = (DynamicObjectCollection) GlobalCacheServiceHelper.getOrLoadFromCommonCache(key, () -> QueryServiceHelper.query(entityName, fields, filters));
        DynamicObjectCollection members = new DynamicObjectCollection(cached.getDynamicObjectType(), null);
        members.addAll(cached);
        return members;
    }

    /**
     * Keeps the show-list entries that are among the seven supported fields, in show-list order,
     * then appends longnumber. For example, a show list of number, name, aggoprt, currency gives
     * number, name, currency, longnumber.
     */
    private List<String> getProperties() {
        String appId = getView().getFormShowParameter().getAppId();
        List<String> fields = Arrays.asList("number", "name", "storagetype", "currency", "ctrlorg", "isinnerorg", "bizchangetype");
        DimShowPropertyEnum dimEnum = DimShowPropertyEnum.getEnumBySign("bcm_entitymembertree", appId);
        List<String> properties = Arrays.asList(dimEnum.getShowlist()).stream().filter(x -> fields.contains(x)).collect(Collectors.toList());
        properties.add("longnumber");
        return properties;
    }

    private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers, List<String> entryFields, String searchText, String formId) {
        return new DimensionMemberSearch(dimensionMembers, entryFields, searchText, formId);
    }

    /**
     * Returns an empty string when export may go ahead. Otherwise it returns the first failing
     * message: missing filters, the DefaultRateScheme scheme under CM, or no rows in the grid (or,
     * for intercompany, in the list).
     */
    private String validate() {
        String entityName = this.getPageCache().get(SELECTED_DIM_SIGN);
        // 判断多个过滤条件的必录情况
        String msg = checkFilterDim(entityName);
        if (StringUtils.isNotEmpty(msg)) return msg;
        boolean isOrgDim = "bcm_entitymembertree".equals(entityName);
        // 汇率情况下不允许Excel导出汇率组织
        if (isCM() && isOrgDim) {
            String cslscheme = ((DynamicObject) this.getModel().getValue(CSLSCHEME_F7)).getString("number");
            if ("DefaultRateScheme".equals(cslscheme)) {
                return ResManager.loadKDString("汇率组织视图不支持导出。",
                        "DimensionOrgView_5",
                        "fi-bcm-formplugin",
                        new Object[0]);
            }
        }
        // 要有数据可以操作
        if (isOrgDim) {
            DynamicObjectCollection datas = this.getModel().getEntryEntity(tree_entryentity);

            if (datas == null || datas.size() == 0) {
                return ResManager.loadKDString("没有可导出的数据",
                        "DimensionOrgView_4",
                        "fi-bcm-formplugin",
                        new Object[0]);
            }
        } else {
            BillList billList = this.getControl(BILLLISTAP);
            if (billList.getCurrentListAllRowCollection().size() == 0) {
                return ResManager.loadKDString("没有可导出的数据",
                        "DimensionOrgView_4",
                        "fi-bcm-formplugin",
                        new Object[0]);
            }
        }
        return "";
    }

    /**
     * Fills empty names from the member cache; members that are not found keep a blank name. The
     * grid view is refreshed even when dys is a search member list rather than the grid rows.
     */
    private void setNameOfRootAndRateOrg(List<DynamicObject> dys) {
        long modelId = getModelId();

        for (DynamicObject dy : dys) {
            if (StringUtils.isEmpty(dy.getString("name"))) {
                IDNumberTreeNode memberTree = MemberReader.findMemberById(modelId, "bcm_entitymembertree", dy.getLong("id"));
                if (IDNumberTreeNode.NotFoundTreeNode != memberTree) {
                    dy.set("name", memberTree.getName());
                }
            }
        }
        this.getView().updateView(tree_entryentity);
    }

    /**
     * The RPT message leaves out the view, matching the checks that skip the scheme when isRPT is
     * true.
     */
    private String getMsgByApi() {
        if (isRPT()) {
            return ResManager.loadKDString("请检查情景、财年或期间是否有值。",
                    "DimensionDisplayList_220",
                    "fi-bcm-formplugin",
                    new Object[0]);
        } else {
            return ResManager.loadKDString("请检查视图、情景、财年或期间是否有值。",
                    "DimensionDisplayList_210",
                    "fi-bcm-formplugin",
                    new Object[0]);
        }
    }

    /**
     * Caches the clicked dimension's id and membermodel, then swaps panels and rebuilds.
     * Intercompany shows the split container, hides the org panel and scheme field, disables
     * flexpanelap2 and builds the group tree. Any other dimension restores the org layout and
     * rebuilds the tree grid.
     */
    private void dimTreeNodeClick(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            String dimensionKeyID = state.getFocusNode().get("id").toString();
            DynamicObject dimension = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionKeyID));
            String dimensionNumber = dimension.getString("membermodel");
            this.getPageCache().put(SELECTED_DIM_ID, dimension.getString("id"));
            this.getPageCache().put(SELECTED_DIM_SIGN, dimensionNumber);
            if ("bcm_icmembertree".equals(dimensionNumber)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_PANEL_AP5,CSLSCHEME_F7});
                this.getView().setVisible(Boolean.TRUE, new String[]{SPLIT_CONTAINER_AP_IC});
                this.getView().setEnable(Boolean.FALSE, new String[]{FLEX_PANEL_AP2});
                buildIcDimEffMembers();
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{SPLIT_CONTAINER_AP_IC});
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_PANEL_AP5, CSLSCHEME_F7});
                this.getView().setEnable(Boolean.TRUE, new String[]{FLEX_PANEL_AP2});
                buildTreeByCslschemeId();
            }
            String msg = checkFilterDim(dimensionNumber);
            if (StringUtils.isNotEmpty(msg)) {
                return;
            }
        }

    }



    /**
     * Builds the left intercompany group tree from this model and dimension's non-leaf members
     * plus ICOEntity, ICEntity and ICNone. A null root from ICEntityTreeBuilder leaves the current
     * tree untouched.
     */
    private void buildIcDimEffMembers() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        long dimId = LongUtil.toLong(this.getPageCache().get(SELECTED_DIM_ID));
        qfBuilder.add(new QFilter("dimension", "=", dimId));
        // The or joins only the non-leaf filter, so non-leaf rows and the three fixed IC members
        // both still need the model and dimension.
        qfBuilder.add(new QFilter("isleaf", "=", "0").or(new QFilter("number", "in", new String[]{"ICOEntity", "ICEntity", "ICNone"})));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree", "id,name,number,parent," +
                "isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        if (root != null) {
            TreeView tree = getControl("treeleft");
            tree.deleteAllNodes();
            buildLeftTree(root);
        }
    }

    /**
     * Opens every node, then focuses the cached group if it still exists within 999 levels.
     * Otherwise it focuses the root and caches it as the new group. A root without children
     * returns before focusing or refreshing the list.
     */
    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = getControl(TREE_LEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel(root);
            TreeNode nodeRoot = treeModel.buildEntryTree(tree);
            nodeRoot.iterate(0, v ->
                    v.setIsOpened(true));
            if (root.getChildren()==null) return;
            String focusNodeId = this.getPageCache().get(SELECTED_IC_GROUP);
            if(StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null){
                focusNodeId = root.getId();
                this.getPageCache().put(SELECTED_IC_GROUP, focusNodeId);
            }
            TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
            tree.focusNode(node);
            // Refreshing the list runs getFilters again with the focused group.
            treeRefresh();
        }

    }

    /**
     * Lists the model's entity and intercompany dimensions by dseq under a node with id root, each
     * labelled name(shortnumber). It then focuses the first one and caches its id and membermodel,
     * so later handlers know which view is active.
     */
    protected void initDimensionTree() {

        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter qf = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
        qf.and("number", "in", Arrays.asList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.InternalCompany.getNumber()));
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, qf.toArray(), "dseq");
        if (dcs != null && dcs.size() > 0) {
            TreeView tree = this.getView().<TreeView>getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> hideDim = new HashSet<>();
            String sign = ModelUtil.queryApp(getView()).toString();
            if (sign == null) {
                sign = ApplicationTypeEnum.RPT.toString();
            }
            if (ApplicationTypeEnum.RPT.toString().equals(sign)) {
                hideDim = Sets.newHashSet(DimTypesEnum.PROCESS.getNumber(),
                        DimTypesEnum.AUDITTRIAL.getNumber());
            }
            for (DynamicObject task : dcs) {
                if (hideDim.contains(task.getString("number"))) continue;
                TreeNode dimensionNode = new TreeNode();
                dimensionNode.setId(task.getString("id"));
                dimensionNode.setText(String.format("%s(%s)", task.getString("name"), task.getString("shortnumber")));
                dimensionNode.setData(task);
                root.addChild(dimensionNode);
            }
            tree.deleteAllNodes();
            tree.addNode(root);
            tree.expand("root");
            tree.focusNode((TreeNode) root.getChildren().get(0));
            String id = ((TreeNode) root.getChildren().get(0)).getId();
            this.getPageCache().put(SELECTED_DIM_ID, id);
            this.getPageCache().put(SELECTED_DIM_SIGN, dcs.stream().filter(x -> id.equals(x.getString("id"))).findFirst().get().getString("membermodel"));
        }
    }

    /**
     * Year, period and scenario are always required. The scheme is required only for the org
     * dimension when isRPT is false. Returns the message, or an empty string when nothing is
     * missing.
     */
    private String checkFilterDim(String entityName) {
        DynamicObject dyYear = (DynamicObject) this.getModel().getValue(YEAR_F7);
        DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue(PERIOD_F7);
        DynamicObject dyScene = (DynamicObject) this.getModel().getValue(SCENARIO_F7);
        DynamicObject dyCslScheme = null;
        if ("bcm_entitymembertree".equals(entityName)) {
            dyCslScheme = (DynamicObject) this.getModel().getValue(CSLSCHEME_F7);
        }

        //对于Rpt，只需要校验：情景、财年和期间。
        if ((!isRPT() && "bcm_entitymembertree".equals(entityName)
                && dyCslScheme == null) || dyYear == null || dyPeriod == null
                || dyScene == null) {
            return ResManager.loadKDString("请选择正确的过滤条件。",
                    "DimensionOrgView_3",
                    "fi-bcm-formplugin",
                    new Object[0]);
        }
        return "";
    }

    /**
     * Builds the bill list filter. The model is always filtered; when a group is focused, the
     * range filter of that group's members is added for the chosen scenario, year and period.
     * Missing scenario, year or period adds 1 = 0, which matches no rows. With no cached group,
     * only the model filter applies.
     */
    private QFilter getFilters() {
        String focusNodeId = this.getPageCache().get(SELECTED_IC_GROUP);
        long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (StringUtils.isNotEmpty(focusNodeId)) {
            String longNumber = MemberReader.findMemberById(modelId,"bcm_icmembertree",
                    Long.parseLong(focusNodeId)).getLongNumber();
            MembRangeItem membRangeItem = new MembRangeItem("bcm_icmembertree", Long.parseLong(focusNodeId),
                    longNumber, RangeEnum.VALUE_50, false,  modelId);
            DynamicObject dyScene = (DynamicObject) this.getModel().getValue(SCENARIO_F7);
            DynamicObject dyYear = (DynamicObject) this.getModel().getValue(YEAR_F7);
            DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue(PERIOD_F7);
            if (dyScene != null && dyYear != null && dyPeriod != null) {
                // VersionParam takes the year id, while FilterOrgStructParam elsewhere in this
                // class takes the year number.
                VersionParam vp = new VersionParam(modelId, dyScene.getLong("id"), dyYear.getLong("id"), dyPeriod.getLong("id"));
                qFilter.and(membRangeItem.buildFilterByScope4Ic(vp));
            } else {
                qFilter.and("1", "=", 0);
            }
        }
        return qFilter;
    }

    /**
     * Caches the focused group id and refreshes the list. Without a focused node, the list is
     * still refreshed with the previously cached group.
     */
    private void nodeClick(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        if (state.getFocusNode() != null) {
            String focusNodeId = (String) state.getFocusNode().get("id");
            this.getPageCache().put(SELECTED_IC_GROUP, focusNodeId);
        }
        treeRefresh();
    }

    /**
     * Clearing the selection before the refresh means getSelectedIds cannot return rows picked
     * under the previous group.
     */
    private void treeRefresh() {
        BillList billList = this.getControl(BILLLISTAP);
        billList.setClearSelection(true);
        billList.refresh();
    }

}
