package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /**
     * Property names handled as dimension selectors. Changes to these go through
     * propertyChangedDimUse, and the whole set is reset through propertyChangedModelUse when the
     * model changes.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period",
            "currency", "entity");

    /**
     * When true, "entity" is a form field rather than a tree selection. It is then required in the
     * filter fields, and it is cleared whenever the consolidation scheme changes.
     */
    private boolean withoutOrgTree = false;

    /**
     * Enables merge, stage commit and stage back only when the selected currency is DC, EC, the
     * org's own currency, or (for level 3 and deeper) the parent org's currency. Archive status
     * from either source keeps them disabled. If none of these currencies match, the buttons are
     * left as they were, because this method never sets them in that case.
     */
    private void setOrgCommitArchiveEnable() {
        try {
            HashSet<Long> orgs = Sets.newHashSet();
            DynamicObject selcectOrg = getSelectedEntity();
            if (selcectOrg == null) {
                return;
            }
            orgs.add(selcectOrg.getLong("id"));
            HashMap<String, Long> F7idMap = getF7id(null);
            boolean hasArchive = getArchiveStatus();
            // The status lookup is batched but is given only the one selected org.
            Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), Lists.newArrayList(selcectOrg.getLong("id")),
                    F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
            boolean hasFlowArive = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
                if (statusEntry.getValue().getArchive().isArchive()) {
                    return true;
                }
                return false;
            });
            // Either archive source is enough to keep the buttons disabled.
            hasFlowArive = hasFlowArive || hasArchive;
            DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
            String currencyNum = currencyF7model.getString("number");
            Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id"), orgs, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
            // orgs holds exactly one id, so element 0 is the selected org.
            String orgCurrencyNum = org_curr.get(orgs.toArray()[0]).getString("number");
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
                this.getView().setEnable(!hasFlowArive, "btn_merge", "btn_stagecommit", "btn_stageback");
            }

            //上级组织的币别和选中币别相等也启用
            DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong(orgs.toArray()[0]), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));

            // The parent currency check only applies from level 3 down. A missing parent currency
            // throws, which the catch below logs, so the button state is left untouched.
            if (org.getInt("level") >= 3) {
                if (org.get("currency.number") == null) {
                    throw new KDBizException("not found org currency");
                }
                String parentCurrencyNum = org.getString("currency.number");
                if (parentCurrencyNum.equals(currencyNum)) {
                    this.getView().setEnable(!hasFlowArive, "btn_merge", "btn_stagecommit", "btn_stageback");
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and swallowed, so a lookup error never interrupts the
            // tree click or refresh that called this method.
            log.error(e);
        }
    }

    /**
     * 末级组织隐藏报表合并按钮并禁用一键合并，有下级的组织则显示并启用
     */
    private void setBtnVisableBySelectOrg(OrgTreeNode orgNode, String identification) {
        // Applies only to the bcm_report_list form, and a null node changes nothing. Leaf orgs
        // hide report merge and disable one-key merge, while RPA data import is enabled either
        // way.
        if ("bcm_report_list".equals(identification)) {
            if (orgNode != null) {
                if (orgNode.getChildSize() <= 0) {
                    this.getView().setVisible(false, "btn_report_merge");
                    this.getView().setEnable(false, "onekeymerge");
                    this.getView().setEnable(true, "btn_rpadataimport");
                } else {
                    this.getView().setVisible(true, "btn_report_merge");
                    this.getView().setEnable(true, "onekeymerge");
                    this.getView().setEnable(true, "btn_rpadataimport");
                }

            }
        }
    }

    public String getSelectTreeNodeId() {
        String treeviewId = this.getPageCache().get("treeEntity");
        String selectTreeNodeId = "";
        selectTreeNodeId = getSelectTreeNodeId(treeviewId);
        return selectTreeNodeId;
    }

    /**
     * Any tree id other than template or stage, including null, reads the entity tree's selected
     * node.
     */
    private String getSelectTreeNodeId(String treeviewId) {
        String selectTreeNodeId;
        if ("treeview_template".equals(treeviewId)) {
            selectTreeNodeId = this.getPageCache().get("templateselectedNodeId");
        } else if ("treeview_stage".equals(treeviewId)) {
            selectTreeNodeId = this.getPageCache().get("stageselectedNodeId");
        } else {
            selectTreeNodeId = this.getPageCache().get("entityselectedNodeId");
        }
        return selectTreeNodeId;
    }


    /**
     * The branches fill dimensionMap, and the final block refreshes the list when it is non-empty.
     * When it is null or empty, the property-specific handling below runs instead. Branches that
     * return skip this tail.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // This starts empty rather than null, so properties not matched above still reach the
        // second block.
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        List<String> otherDim = null;
        // These are the fields that must all be filled to build a filter. Entity is required only
        // when there is no org tree.
        if (withoutOrgTree) {
            otherDim = Lists.newArrayList("model", "scenario", "year", "period",
                    "currency", "entity");

        } else {
            otherDim = Lists.newArrayList("model", "scenario", "year", "period",
                    "currency");
        }
        String propertyName = e.getProperty().getName();
        // Tracing runs only when this parameter is non-empty. Its value is parsed as an int and
        // passed as the trace level.
        String param = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(param)) {
            int level = Integer.parseInt(param);
            log.info("propertyChanged_threadTrace:\npropertyName:" + propertyName + "," + "\nnewdata:" + e.getChangeSet()[0].getNewValue() + "," + "\nolddata:" + e.getChangeSet()[0].getOldValue() + "\n" + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
        }
        if ("model".equals(propertyName)) {
            // Cached trees, tab info and selections belong to the old model and must be dropped
            // before the new one is loaded.
            clearValuePageCacheWhenModelChange();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // Makes the new model id available to later code running on the same thread.
                ThreadCache.put("getModelId", newValue.getLong("id"));
                //获取报表币别、汇率表
                if (!dealCurrencyF7()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5", "fi-bcm-formplugin"));
                    return;
                }
                initCslschemeValue(newValue.getString("id"), false);
                TreeView tree = this.getControl("treeview_entity");
                tree.deleteAllNodes();
                tree = this.getControl(isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
                tree.deleteAllNodes();
                // After a model change the entity tab is always the active one.
                getPageCache().put("tabSelected", "tabpageap_entity");
                String currentTab = "tabpageap_entity";
                refreshNoSelectedTabTreeCache(currentTab);
                if (checkDimOfUserSelected(false)) {
                    Tab tab = this.getControl("tabap");
                    tab.selectTab("tabpageap_entity");
                    tab.activeTab("tabpageap_entity");
                    dimensionMap = getF7id(null);
                    // Reapplies a pending search against the new model's trees.
                    if (this.getPageCache().get("searchValue") != null && !"".equals(this.getPageCache().get("searchValue"))) {
                        this.searchMember(this.getPageCache().get("searchValue").toLowerCase(Locale.ENGLISH).trim(), true);
                        this.getPageCache().remove("noData");
                    }
                }
            } else {
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            // A member from another model is rejected. The reset is done inside beginInit/endInit
            // so that clearing it is not handled as a further user change.
            if (getModel().getValue("model") != null && newValue != null && newValue.getDataEntityType().getProperties().containsKey("model") && newValue.getDynamicObject("model").getLong("id") != getModelId()) {
                this.getModel().beginInit();
                this.getModel().setValue(propertyName, null);
                this.getModel().endInit();
                return;
            }

            // A new scenario can invalidate the selected consolidation scheme.
            setCslValueOfByScenarioKey(propertyName);
            if (!isSureReturn) {
                return;
            }

            if (newValue == null) {
                dimensionMap = null;
            } else {
                // The changed field's value comes from newValue, so it is removed from the fields
                // read back from the model.
                otherDim.remove(propertyName);
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }
            // An entity change rebuilds the map from all the F7 fields.
            if ("entity".equals(propertyName)) {
                dimensionMap = getF7id(null);
            }
            refreshTree(null);
            // The consolidation scheme is refreshed only on a year change, while the unselected
            // tab trees are refreshed on either year or period.
            if (("year".equals(propertyName) || "period".equals(propertyName))
                    && getModel().getValue("model") != null
                    && getModel().getValue("year") != null
                    && getModel().getValue("period") != null) {
                String currentTab = getPageCache().get("tabSelected");
                if (!"period".equals(propertyName)) {
                    refreshCslScheme();
                }
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
            }
            refreshBillList(getF7id(null));
            setAllCheckbox(true);
            setCheckbox("box_all", true);
            // The user task tab is refreshed only once an org has been picked (id greater than 0).
            if (getTabInfo("orgTabInfo").id > 0) {
                String orgScope = (String) getModel().getValue("combofield");
                TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", getModelId(), getTabInfo("orgTabInfo").name, getTabInfo("orgTabInfo").id, isCycleTablesView(), getF7id(null), isShowCTStatus(), orgScope);
            }
        } else if ("screenlist".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            if (!isSureReturn) {
                return;
            }
            treeNodeClick(getSelectTreeNodeId());
            return;
        } else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName) || "box_complete".equals(propertyName) || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {
            // box_all mirrors the AND of the five status boxes. It is set inside init so the
            // box_all branch does not fire and overwrite every box.
            boolean value = (Boolean) getModel().getValue("box_unweave") && (Boolean) getModel().getValue("box_weaving") && (Boolean) getModel().getValue("box_complete")
                    && (Boolean) getModel().getValue("box_commit") && (Boolean) getModel().getValue("box_back");
            getModel().beginInit();
            setCheckbox("box_all", value);
            getModel().endInit();
            dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("box_all".equals(propertyName)) {
            boolean value = (Boolean) getModel().getValue("box_all");
            // The boxes are set together without each one re-firing its own status branch.
            getModel().beginInit();
            setAllCheckbox(value);
            getModel().endInit();
            dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            saveUserChangedCslscheme(newValue);
            if (withoutOrgTree) {
                getModel().setValue("entity", null);
            }
            // A null scheme falls through with an empty map. Since cslscheme is not matched below,
            // the list ends up blanked with zero counts.
            if (newValue != null) {
                refreshTree(null);
                refreshBillList(getF7id(null));
                return;
            }
        }
        // Reached when the filter is incomplete or the property was not matched above.
        if (dimensionMap == null || dimensionMap.size() == 0) {
            if ("combofield_ct".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                this.getPageCache().put("showcttype", newValue);
                refreshBillList(getF7id(null));
                return;
            }
            if ("combofield".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                String oldValue = (String) changeSet[0].getOldValue();
                // The previous scope is kept in the page cache for the confirm callbacks.
                this.getPageCache().put("oldValue", oldValue);
                if ("alllevel".equals(newValue)) {
                    // The wider scopes ask for confirmation first, because they can take a long
                    // time to load.
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("启用包含所有下级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allsubordinate_comfirm", this));
                } else if ("directlevel".equals(newValue)) {
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("启用包含直接下级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_8", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("directLevel_comfirm", this));
                } else if ("allleaf".equals(newValue)) {
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("启用包含所有末级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_85", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allleaf_comfirm", this));
                } else if ("me".equals(newValue)) {
                    this.refreshTreeAndBillList(getF7id(null));
                }
            } else if ("showorgtype".equals(propertyName)) {
                String showType = (String) this.getModel().getValue("showorgtype");
                this.getPageCache().put("showorgtype", showType);
                this.refreshTree(null);

            } else if ("showtmptype".equals(propertyName) || "showcttype".equals(propertyName)) {
                String showType = (String) e.getChangeSet()[0].getNewValue();
                this.getPageCache().put(propertyName, showType);
                this.refreshTree(null);
                refreshLeftTreeOnList();

            } else {
                BillList billList = this.getView().getControl("billlistap");
                // The filter "1 = 0" matches no rows, so the list shows empty and the counts are
                // zeroed to match.
                billList.setFilter(new QFilter("1", "=", 0));
                billList.refresh();
                setAllLabelZero();
            }
        } else {
            refreshBillList(dimensionMap);
        }
    }

    /**
     * Clears the consolidation scheme when it is not among the schemes allowed for the selected
     * model and scenario. This setValue is outside init, so it fires the cslscheme branch of
     * propertyChanged.
     */
    protected void setCslValueOfByScenarioKey(String key) {
        if (!"scenario".equals(key)) {
            return;
        }
        Object cslDy = getModel().getValue("cslscheme");
        Object scene = getModel().getValue(key);
        if (!(cslDy instanceof DynamicObject) || !(scene instanceof DynamicObject)) {
            return;
        }
        long sceId = ((DynamicObject) scene).getLong("id");
        long modelId = getModelId();
        List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceId);
        if (!cslIds.contains(((DynamicObject) cslDy).getLong("id"))) {
            getModel().setValue("cslscheme", null);
        }
    }

    /**
     * Resets all caches and selections tied to a model. Scope returns to "me" and org display to 4
     * inside init so no change handlers run. updateView then pushes those values to the client.
     */
    private void clearValuePageCacheWhenModelChange() {
        getPageCache().remove(PermCacheKey.ORG_PERM_CACHE_KEY);
        getPageCache().remove("distributemap");
        getPageCache().remove("selectorgs");
        getPageCache().remove("cache_treetemplate");
        getPageCache().remove("cache_treeentity");
        getPageCache().remove("cache_treestage");
        getPageCache().remove("tempTabInfo");
        getPageCache().remove("orgTabInfo");
        getPageCache().remove("stageTabInfo");
        getPageCache().remove("cache_treecycletables");
        getPageCache().remove("ctTabInfo");
        getPageCache().remove("stageTabInfo");
        getPageCache().remove("showorgtype");
        getPageCache().remove("entityselectedNodeId");
        this.getModel().beginInit();
        this.getModel().setValue("combofield", "me");
        this.getModel().setValue("showorgtype", 4);
        Label orgLabel = this.getView().getControl("orglabel");
        orgLabel.setText("");
        this.getModel().endInit();
        this.getView().updateView("combofield");
        this.getView().updateView("showorgtype");
        this.getView().updateView("flexpanelap24");
        clearScreenlist();
        propertyChangedModelUse(new ArrayList<>(dimKeys));
    }

    private void clearScreenlist() {
        getModel().beginInit();
        this.getModel().setValue("screenlist", null);
        getModel().endInit();
        this.getView().updateView("screenlist");
    }

    /**
     * On the entity tab, the label shows the selected template, table set or stage, and one-key
     * merge is enabled. The other tabs show the selected org and disable it. The treeEntity cache
     * key written here decides which selection getSelectTreeNodeId reads.
     */
    private void refreshTabInfo(String currentTab) {
        if ("tabpageap_entity".equals(currentTab)) {
            Label orgLabel = this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin");
                String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin");
                String stageMessage = ResManager.loadKDString("阶段：", "ReportListPlugin_172", "fi-bcm-formplugin");
                String labelName = isCycleTablesView() ? ctMessage : (isStageView() ? stageMessage : tempMessage);
                orgLabel.setText(labelName + getTabInfo(getTabLabelInfo()).name);
            }
            getPageCache().put("treeEntity", "treeview_entity");
            this.getView().setEnable(true, "onekeymerge");

        } else if ("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab) || "tabpageap_stage".equals(currentTab)) {
            Label orgLabel = this.getView().getControl(getTabOrgLabel());
            if (orgLabel != null) {
                orgLabel.setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113", "fi-bcm-formplugin"), getTabInfo("orgTabInfo").name));
            }
            getPageCache().put("treeEntity", getTabTreeView());
            this.getView().setEnable(false, "onekeymerge");

        }
    }

    /**
     * Cycle tables view takes precedence over stage view, and the template view is the default.
     * The helpers below follow the same order.
     */
    private String getTabOrgLabel() {
        if (isCycleTablesView()) {
            return "orglabel_ctview";
        } else if (isStageView()) {
            return "orglabel_stage";
        } else {
            return "orglabel";
        }
    }

    private String getTabLabelInfo() {
        if (isCycleTablesView()) {
            return "ctTabInfo";
        } else if (isStageView()) {
            return "stageTabInfo";
        } else {
            return "tempTabInfo";
        }
    }

    private String getTabPageAp() {
        if (isCycleTablesView()) {
            return "tabpageap_cycletables";
        } else if (isStageView()) {
            return "tabpageap_stage";
        } else {
            return "tabpageap_template";
        }
    }

    private String getSelectedNodeIDKey() {
        if (isCycleTablesView()) {
            return "ctselectedNodeId";
        } else if (isStageView()) {
            return "stageselectedNodeId";
        } else {
            return "templateselectedNodeId";
        }
    }

    private String getTabTreeView() {
        if (isCycleTablesView()) {
            return "treeview_cycletables";
        } else if (isStageView()) {
            return "treeview_stage";
        } else {
            return "treeview_template";
        }
    }

    /**
     * Status checkbox keys are "box_" plus the status number.
     */
    private void setAllCheckbox(boolean value) {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    /**
     * Keys with no property on this form are skipped, so forms without a given box do not fail.
     */
    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) properties.get(key);
        if (iDataEntityProperty != null) {
            this.getModel().setValue(key, value);
            this.getView().updateView(key);
        }
    }

    private void setAllLabelZero() {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCount("lab_" + reportStatusEnum.number(), 0);
        }
        setCount("lab_all", 0);
    }

    /**
     * Returns null as soon as any listed field is empty, so callers treat a partial selection as
     * no filter. Each field adds "<key>f7id" with its id. Every field except model also adds its
     * member tree key with its dimension id. For example, scenario with id 5 and dimension 9 gives
     * scenariof7id=5 and bcm_scenariomembertree=9. Year uses bcm_fymembertree instead.
     */
    protected HashMap<String, Long> getCurrentFilterParam(List<String> filters) {
        HashMap<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = null;

            dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            }
            map.put(key + "f7id", dynamicObject.getLong("id"));
            if ("year".equals(key)) {
                map.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            } else if (!"model".equals(key)) {
                map.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            } else if ("version".equals(key)) {
                map.put("bcm_eb_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            }
        }

        return map;
    }
}
