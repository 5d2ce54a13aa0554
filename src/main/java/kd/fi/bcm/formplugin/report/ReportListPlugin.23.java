package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;

/**
 * Report list page. It reacts to list rows, the tree and tabs, and opens the report process pages.
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage{

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
    	// The description column opens its own dialog instead of the report pages. Nothing is
    	// logged for it.
    	if ("description".equals(args.getFieldName())) {
    		ShowDescription();
    		args.setCancel(true);
    		return;
    	}

        // The OLAP data source must be reachable before any report page opens. Otherwise the click
        // fails with a message.
        if (!OlapServiceHelper.checkConnection(getModelNum())) {
            throw new KDBizException(ResManager.loadKDString("数据源连接失败，请检查体系数据源配置。",
                    "ReportListPlugin_124", "fi-bcm-formplugin", new Object[0]));
        }

        // 检验系统参数
        HashMap<String, Long> F7idMap = getF7id(null);
        // A null result means the system parameters are not usable. The click is cancelled without
        // opening anything.
        if (F7idMap == null) {
            args.setCancel(true);
            return;
        }

        openMultTabReportProcessPage(getSelectTemplates(true));
        // Cancelling stops the list's default hyperlink handling, because the report pages were
        // already opened above.
        args.setCancel(true);
        BillList billlistap = (BillList) getView().getControl("billlistap");
        billlistap.clearSelection();

        // 日志
        HashMap<String, ArrayList<Object>> map = getlogMessageMap();
        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();

        String yearNum = ((DynamicObject) this.getModel().getValue("year"))
                .getString("number");
        String periodNum = ((DynamicObject) this.getModel().getValue("period"))
                .getString("number");

        while (iterator.hasNext()) {
            ArrayList<Object> value = iterator.next().getValue();
            String orgName = (String) value.get(0);
            String number = (String) value.get(1);
            String name = (String) value.get(2);
            // Entries without an org name are not logged.
            if (orgName != null) {
                // Log arguments are year, period, org name, then list items 1 and 2 (report id and
                // number).
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge(
                                "查看",
                                "ReportListPlugin_75",
                                "fi-bcm-formplugin",
                                "view"
                        ),
                        new OPDescMultiLangEnumBridge(
                                "%1$s %2$s %3$s %4$s %5$s,查看成功",
                                "ReportListPlugin_76",
                                "fi-bcm-formplugin"
                                ,
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum, periodNum, orgName, number, name})
                        )
                );
            }
        }
    }

    private void ShowDescription() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_showdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        formShowParameter.setCustomParam("reportRecordId", currentSelectedRowInfo.getPrimaryKeyValue());
        String entityId = getView().getEntityId();
        formShowParameter.setCustomParam("entityId", entityId);
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        formShowParameter.setCustomParam("currency", SerializationUtils.serializeToBase64(currency));
        //判断选中的表是否为已填报状态，已填报为true,未填报为false
        DynamicObject[] reportRecord = BusinessDataServiceHelper.load(new Object[]{currentSelectedRowInfo.getPrimaryKeyValue()}, billList.getEntityType());
        // The dialog gets isCommit true when the report is committed or the org is submitted in
        // the MC flow.
        boolean reportstatus = reportRecord[0].getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
        //判断选中的表是否为MC系统中的提交状态，提交为true,未提交为false
        boolean isSubmit = this.checkMCStatus();
        formShowParameter.setCustomParam("isCommit", reportstatus || isSubmit);
        getView().showForm(formShowParameter);
    }

    /**
     * Builds one log entry per selected report. The key is "<template or cycle table id>_<org
     * number>", so 1001 with org A01 gives "1001_A01". A repeated key keeps only the last entry.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        ArrayList selectIdList = new ArrayList<>();
        BillList billlistap = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        for (DynamicObject dynamicObject : load
        ) {
            ArrayList<Object> list = new ArrayList<>();
            String orgName = dynamicObject.getString("entity.name");
            String orgNum = dynamicObject.getString("entity.number");
            list.add(orgName);
            // Entry layout: 0 org name, 1 report id, 2 number, 3 name, plus a trailing
            // "cycletable" marker for cycle table rows.
            list.add(dynamicObject.getString("report.id"));
            // In the cycle table view, a row with template id 0 stands for a whole cycle table.
            // Each template selected inside it gets its own entry as well.
            if (isCycleTablesView() && dynamicObject.getLong("template.id") == 0l) {
                list.add(dynamicObject.getString("cycletable.number"));
                list.add(dynamicObject.getString("cycletable.name"));
                list.add("cycletable");
                map.put(dynamicObject.getString("cycletable.id") + "_" + orgNum, list);
                Set<Long> templateIdSet = getSelectTemplateIdSet(dynamicObject.getString("cycletable.id"));
                if (templateIdSet == null || templateIdSet.isEmpty()) {
                    continue;
                }
                TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
                // Without the cached cycle table tree, only the cycle table entry itself is
                // logged.
                if (treeModel != null) {
                    templateIdSet.forEach(id -> {
                        ArrayList<Object> list1 = new ArrayList<>(10);
                        list1.add(orgName);
                        list1.add(dynamicObject.getString("report.id"));
                        // Every selected template id is expected to exist in the cached tree as a
                        // TemplateTreeNode.
                        TemplateTreeNode nodeId = (TemplateTreeNode) treeModel.searchByNodeId(Long.toString(id));
                        list1.add(nodeId.getNumber());
                        list1.add(nodeId.getName());

                        map.put(nodeId.getId() + "_" + orgNum, list1);
                    });
                }

            } else {
                list.add(dynamicObject.getString("template.number"));
                list.add(dynamicObject.getString("template.name"));
                map.put(dynamicObject.getString("template.id") + "_" + orgNum, list);
            }
        }
        return map;
    }

    /**
     * Builds log data for the selected reports, keyed by "entityId|templateId". The LinkedHashMap
     * keeps the query's row order.
     */
    private Map<String, List<String>> getChklogMessageMap() {
        List<Object> selectIdList = new ArrayList<>();
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        String selectFields = "entity.id,entity.name,template.number,template.name,report.id,template.id";
        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(),
                selectFields, new QFilter[]{new QFilter("id", "in", selectIdList)});
        //log拼装数据
        Map<String, List<String>> map = new LinkedHashMap<>(load.size());
        for (DynamicObject dynamicObject : load) {
            List<String> list = new ArrayList<>();
            // 组织名称，表样编码，表样名称,报表ID
            list.add(dynamicObject.getString("entity.name"));
            list.add(dynamicObject.getString("template.number"));
            list.add(dynamicObject.getString("template.name"));
            list.add(dynamicObject.getString("report.id"));
            map.put(dynamicObject.getString("entity.id") + "|" + dynamicObject.getString("template.id"), list);
        }
        return map;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        this.openMultTabReportProcessPage(this.getSelectTemplates(true));
        evt.setCancel(true);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        Object[] PKS = evt.getListSelectedRowCollection().getPrimaryKeyValues();
        // The selected keys are cached in serialized form so later requests in the same page can
        // read them.
        getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
        // organization check
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // 当前选中行
        Set<Long> ids = ConvertUtil.convertArrayToLong(evt.getListSelectedRowCollection().getPrimaryKeyValues());
        this.rowClickEvent(billList, ids);

    }

    /**
     * Enables or disables the toolbar for the clicked rows. An archived period counts as committed
     * for both the normal flow and the PC flow, so archiving locks the same buttons that
     * submission does.
     */
    private void rowClickEvent(BillList billList, Set<Long> ids) {
        boolean isContainReadOnlyOrg = false;
        // 是否有组织已经提交
        boolean hasCommit = false;
        boolean hasPCCommit = false;
        boolean hasArchive = this.getArchiveStatus();
        // 检验系统参数
        HashMap<String, Long> F7idMap = this.getF7id(null);
        if (F7idMap == null) {
            return;
        }
        if (!ids.isEmpty()) {
            //根据TEMPLATE的Id获取组织的Id
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObject[] tpls = (DynamicObject[]) QueryServiceHelper.query(billList.getEntityType().getName(), "entity.id", new QFilter[]{filter}).toArray(new DynamicObject[0]);
            if (tpls != null && tpls.length > 0) {
                for (DynamicObject dy : tpls) {
                    // One read-only org is enough to mark the whole selection. Checking stops at
                    // the first one found.
                    if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
                        isContainReadOnlyOrg = true;
                        break;
                    }
                }
                Set<Long> orgIds = new HashSet<>(16);
                for (DynamicObject dy : tpls) {
                    orgIds.add(dy.getLong("entity.id"));
                }
                //判断组织是否提交
                if (F7idMap != null) {
                    Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), orgIds,
                            F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
                    // hasCommit is true when any selected org is submitted in the normal flow.
                    hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry ->
                    {
                        if (statusEntry.getValue().getFlow().isSubmit()) {
                            return true;
                        }
                        return false;
                    });
                    hasCommit = hasCommit || hasArchive;
                    // hasPCCommit is true when any selected org is submitted in the PC flow.
                    hasPCCommit = mcStatus.entrySet().stream().anyMatch(statusEntry ->
                    {
                        if (statusEntry.getValue().getPcFlow().isSubmit()) {
                            return true;
                        }
                        return false;
                    });
                    hasPCCommit = hasPCCommit || hasArchive;
                    // 货币判断
                    DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
                    String currencyNum = currencyF7model.getString("number");
                    Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id"),
                            orgIds, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
                    // Only one organisation decides the currency comparison. orgIds is a HashSet,
                    // so with several orgs selected, which one is used does not follow the
                    // selection order.
                    String orgCurrencyNum = org_curr.get(orgIds.toArray()[0]).getString("number");

                    // With currency DC or EC, or the org's own currency, the buttons follow the
                    // normal submit flow. Any other currency leaves them as they were.
                    if ("DC".equals(currencyNum) ||
                            "EC".equals(currencyNum) ||
                            currencyNum.equals(orgCurrencyNum)) {
                        this.getView().setEnable(!hasCommit,
                                new String[]{"baritemap_ok", "baritemap_cancel", "baritemap_return", "baritemap_submit",
                                        "baritemap_checkup", "btn_delete",
                                        "btn_ybcarried", "btn_copyhis", "onekeymerge",
                                        "btn_report_merge",
                                        "btn_datacollect"});
                        // When the model parameter isResetStatus is on, delete stays available
                        // even after the org has been submitted.
                        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isResetStatus")) {
                            this.getView().setEnable(true, new String[]{"btn_delete"});
                        }


                    }
                    DynamicObject org = OrgCurrencyServiceHelper
                            .getParentOrgModelAndCurrency(LongUtil.toLong(orgIds.toArray()[0]),
                                    F7idMap.get("yearf7id"),
                                    F7idMap.get("periodf7id"));
                    // Parent-level orgs (level 3 or deeper) are also gated by the PC flow, but
                    // only when the parent org's currency matches the chosen currency.
                    if (org.getInt("level") >= 3) {
                        // A parent with no currency is treated as a configuration error and stops
                        // the click handling.
                        if (org.get("currency.number") == null) {
                            throw new KDBizException("not found org currency");
                        }
                        String parentCurrencyNum = org.getString("currency.number");
                        if (parentCurrencyNum.equals(currencyNum)) {
                            this.getView().setEnable(!hasPCCommit, new String[]{"baritemap_ok", "baritemap_cancel",
                                    "baritemap_return", "baritemap_submit", "baritemap_checkup", "btn_delete",
                                    "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge"});

                        }
                        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isResetStatus")) {
                            this.getView().setEnable(true, new String[]{"btn_delete"});
                        }

                    }
                }
            }
        }
        // The read-only rule only applies when nothing is committed. Otherwise the commit-based
        // enabling above stays in force.
        if (!hasCommit) {
            // 只读组织不可操作
            this.setBtnEnable(!isContainReadOnlyOrg);
        }

        // Only the first selected row is checked against the merge structure. The buttons end up
        // disabled when its org falls outside the structure for the chosen scenario, year and
        // period.
        if (!ids.isEmpty()) {
            Optional<Long> orgId = ids.stream().findFirst();
            if (orgId.isPresent()) {
                //根据TEMPLATE的Id获取组织的Id
                QFilter filter = new QFilter("id", "=", orgId.get());
                DynamicObject tpl = QueryServiceHelper.queryOne(billList.getEntityType().getName(), "entity.id", new QFilter[]{filter});
                // The row may be gone by now. The earlier enabling is then kept as is.
                if (tpl == null) {
                    return;
                }
                if (!hasCommit && !isContainReadOnlyOrg) {//如果不是提交/只读状态
                    DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree",
                            "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                            new QFBuilder().add("id", "=", tpl.getLong("entity.id")).toArray());
                    FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(),
                            ((DynamicObject) this.getModel().getValue("scenario")).getLong("id"),
                            ((DynamicObject) this.getModel().getValue("year")).getString("number"),
                            ((DynamicObject) this.getModel().getValue("period")).getLong("id"));
                    // 按合并结构过滤组织
                    EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
                    setBtnEnable(!orgTree.isEmpty());
                }
            }
        }
    }

    /**
     * 判断归档状态
     *
     * @return true：归档  false：未归档
     */
    public boolean getArchiveStatus() {

        try {
            ReportListContextProvider provider = new ReportListContextProvider(this, false);
            ReportListContext context = provider.getReportListContext(this);
            String sceneNum = MemberReader.findScenaMemberById(Long.valueOf(context.modelId), Long.valueOf(context.scenceId)).getNumber();
            String yearNum = MemberReader.findFyMemberById(Long.valueOf(context.modelId), Long.valueOf(context.yearId)).getNumber();
            String periodNum = MemberReader.findPeriodMemberById(Long.valueOf(context.modelId), Long.valueOf(context.periodId)).getNumber();
            return LockScopeServiceHelper.isExistArchiving(context.modelId, sceneNum, yearNum, periodNum);
        } catch (Exception e) {
            //忽略异常
            log.error(e);
        }
        return false;
    }

    /**
     * 重新加载列表数据
     */
    @Override
    public void refreshList() {
        refreshBillList(getF7id(null));
    }

    /**
     * 校验体系、情景、财年、期间和组织是否已选择
     */
    private void checkmodel() {
        //需要判断 组织是否为空
        checkmodel(true);
    }

    /**
     * 校验体系、情景、财年、期间是否已选择
     *
     * @param needOrg 是否同时校验组织
     */
    private void checkmodel(boolean needOrg) {
        // Checks run in order: model, scenario, year, period, then org. The first missing value
        // throws, and the later ones are not checked.
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin", new Object[0]));
        }
        IDataModel dataModel = this.getModel();
        Object scenceDyn = dataModel.getValue("scenario");
        if (scenceDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择情景。", "ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));
        }
        Object yearDyn = dataModel.getValue("year");
        if (yearDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择财年。", "ReportListPlugin_79", "fi-bcm-formplugin", new Object[0]));
        }

        Object periodDyn = dataModel.getValue("period");
        if (periodDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择期间。", "ReportListPlugin_80", "fi-bcm-formplugin", new Object[0]));
        }

        if (needOrg) {
            DynamicObject object = this.getSelectedEntity();
            if (object == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择组织。", "ReportListPlugin_81", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    /**
     * 检索成员/表间的数据
     *
     * @param text     输入的关键字
     * @param isentity true成员 false 表间
     */
    private void searchMember(String text, boolean isentity) {
        // Finds tree nodes whose name contains the text. The entity tree, the cycle table tree or
        // the template tree is chosen by isentity and the current view.
        List<String> list = new ArrayList<>(10);
        TreeView treeView;
        TreeModel<AbstractTreeNode<Object>> treeModel;
        if (isentity) {
            treeView = (TreeView) this.getControl("treeview_entity");
            treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        } else {
            if (isCycleTablesView()) {
                treeView = (TreeView) this.getControl("treeview_cycletables");
                treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
            } else {
                treeView = (TreeView) this.getControl("treeview_template");
                treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treetemplate");
            }
        }
        // No cached tree means the tree was never loaded, so there is nothing to search.
        if (treeModel == null) {
            this.getView().showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        ITreeNode root = treeModel.getRoot();
        // Both sides are lower-cased with Locale.ENGLISH, so the match does not depend on the
        // server's default locale.
        List<? extends AbstractTreeNode<Object>> lists = treeModel
                .seekAllChildrenIf(root.getId(), p -> p.getName().toLowerCase(Locale.ENGLISH)
                        .contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            // The entity root has no parent and is never offered as a match.
            if (isentity && node.getParent() == null) {
                continue;
            }
            list.add(node.getId());
        }
        // Matched ids go under a key per tree (llist, clist, rlist), and the focus index starts at
        // 0 on the first match.
        if (!list.isEmpty()) {
            if (isentity) {
                getPageCache().put("llist", SerializationUtils.toJsonString(list));
                getPageCache().put("lfocus", "0");
            } else {
                if (isCycleTablesView()) {
                    getPageCache().put("clist", SerializationUtils.toJsonString(list));
                    getPageCache().put("cfocus", "0");
                } else {
                    getPageCache().put("rlist", SerializationUtils.toJsonString(list));
                    getPageCache().put("rfocus", "0");
                }
            }

            // 选中节点
            String focusnode = list.get(0);
            // 获取父节点
            ITreeNode<Object> parent = ((AbstractTreeNode<Object>) treeModel.searchByNodeId(focusnode)).getParent();
            String parentId = parent == null ? null : parent.getId();
            // 定位展开成员树
            if (!isentity) {
                // 聚焦
                treeView.focusNode(new TreeNode(parentId, focusnode, ""));
                treeView.treeNodeClick(parentId, focusnode);
                // 展开表样树
                String temp;
                // Walks up from the parent and expands each ancestor until a node without a parent
                // is reached.
                while (parentId != null) {
                    temp = parentId;
                    treeView.expand(temp);
                    if (((AbstractTreeNode<Object>) treeModel.searchByNodeId(temp)).getParent() == null) {
                        break;
                    }
                    parentId = ((AbstractTreeNode<Object>) treeModel.searchByNodeId(temp)).getParent().getId();
                }
            } else {
                // The entity tree is rebuilt to three levels, and only the path to the match is
                // expanded below that.
                TreeNode rootTreeNode = treeModel.buildEntryTreeLimitLevel(treeView, 3);
                // 展开选中节点
                treeModel.expandSelectNode(treeView, focusnode, rootTreeNode);
                // 展开为选中
                expandAllSelected(treeModel, treeView, rootTreeNode);
                // 聚焦
                treeView.focusNode(new TreeNode(parentId, focusnode, ""));
                treeView.treeNodeClick(parentId, focusnode);
            }
        } else {
            // Only the entity match list is cleared here. clist and rlist keep their earlier
            // results.
            getPageCache().remove("llist");
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82", "fi-bcm-formplugin", new Object[0]));
        }
    }
}
