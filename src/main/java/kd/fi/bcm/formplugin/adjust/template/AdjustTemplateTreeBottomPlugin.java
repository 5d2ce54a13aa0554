/*
 * Drives the left pane of an adjustment view, which has two tabs: an organization tree and a
 * template tree. On creation it fills the header fields from show parameters, builds the org tree,
 * switches to the template tab and builds the template tree. Both builds end in initTree, which
 * renders into the TreeView for the active tab, focuses a remembered node and caches the tree
 * under the tab's key. The page cache holds the shared state: active tab key, selected template id
 * and org selection path. Every selection is also sent to the view as a reflected CommandParam
 * under "bcm_adjusttree_bottom".
 */
package kd.fi.bcm.formplugin.adjust.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.model.ITreePage;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 调整SubView左侧树分录
 */
public class AdjustTemplateTreeBottomPlugin extends AbstractBaseFormPlugin
		implements TreeNodeClickListener, ITreePage, TabSelectListener {
	/**
	 * Built lazily by getCtx from the scenario, year and period show parameters, then reused for
	 * the life of the plugin.
	 */
	private AdjustOperationContext ctx;

	@Override
	public void afterCreateNewData(EventObject e) {
		// A viewType parameter of TRUE hides the organization tab; the org tree is still built
		// below.
		if(Boolean.TRUE.equals(this.getFormCustomParam("viewType")))
			this.getView().setVisible(false, new String[] {"myorg_tree"});
		super.afterCreateNewData(e);
		// Order matters: the org tree is built while no tab key is cached, so getActiveTreeTabKey
		// falls back to "myorg_tree" and initTree renders into treeview_entity. Only after
		// activeTreeTab caches "myreport_tree" does the template build land in treeview_template.
		setDeaultValue();
		buildOrgLeftTree();
		activeTreeTab("myreport_tree");
		buildTemplateLeftTree();
	}

	/**
	 * getCommonParam yields 0 for absent or "0" parameters, so these fields are set to 0 rather
	 * than left empty in that case.
	 */
	private void setDeaultValue() {
		getModel().setValue("cslscheme", (Long) getCommonParam("cslscheme"));
		getModel().setValue("scenario", (Long) getCommonParam("scenarioId"));
		getModel().setValue("year", (Long) getCommonParam("yearId"));
		getModel().setValue("period", (Long) getCommonParam("perioId"));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		((TreeView) this.getControl("treeview_entity")).addTreeNodeClickListener(this);
		((TreeView) this.getControl("treeview_template")).addTreeNodeClickListener(this);
		((Tab) this.getControl("tabap")).addItemClickListener(this);
		((Tab) this.getControl("tabap")).addTabSelectListener(this);

		((Search) this.getControl("entitysearchap")).addEnterListener(
				(SearchEnterEvent evt) -> SearchUtil.searchMember(evt.getText(), this.getView(), this.getPageCache(),
						(TreeView) this.getControl("treeview_template"), "myreport_tree"));

		((Search) this.getControl("entitysearchap1")).addEnterListener(
				(evt) -> SearchUtil.searchMember(evt.getText(), this.getView(), this.getPageCache(),
						(TreeView) this.getControl("treeview_entity"), "myorg_tree"));

		// Previous/next buttons with suffix 1 step through search hits in the entity tree; those
		// without it step through the template tree, as handled in click.
		this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");

	}

	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "searchbefore":
		case "searchnext":
			SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key,
					(TreeView) this.getControl("treeview_template"), new String[] { "searchbefore", "searchnext" },
					"myreport_tree");
			break;
		case "searchbefore1":
		case "searchnext1":
			SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key,
					(TreeView) this.getControl("treeview_entity"), new String[] { "searchbefore1", "searchnext1" },
					"myorg_tree");
			break;
		default:
			super.click(evt);
		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		if (evt.getSource() instanceof TreeView) {
			// Dispatch follows the tab key cached in the page cache, not which TreeView raised the
			// event.
			switch (getActiveTreeTabKey()) {
			case "myreport_tree":
				templateTreeNodeClick(evt);
				break;
			default:
				orgTreeNodeClick(evt);
			}
		}
	}

	@Override
	public void templateTreeNodeClick(TreeNodeEvent e) {
		// The event is forwarded to the view first; setSelectTmpId then caches the id and sends a
		// second message.
		CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "templateTreeNodeClick", e);
		com.setReFlect(true);
		this.sendMsg(this.getView(), com);
		setSelectTmpId((String) e.getNodeId());
	}

	@Override
	public void orgTreeNodeClick(TreeNodeEvent e) {
		CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "orgTreeNodeClick", e);
		com.setReFlect(true);
		this.sendMsg(this.getView(), com);
		setSelectOrgId((String) e.getNodeId());
	}

	@Override
	public void templateTreeNodeCheck(Long templateId) {
		TreeModel<AbstractTreeNode<Object>> treeModel = getTreeModel(this.getView(), "cache_treetemplate");
		// Reads the model cached by initTree under "cache_treetemplate", so the template tree must
		// already be built and the node must have a parent. Focusing the node with its parent id
		// expands the path to it.
		ITreeNode tempNode = treeModel.searchByNodeId(String.valueOf(templateId));
		((TreeView) this.getControl("treeview_template"))
				.focusNode(new TreeNode(tempNode.getParent().getId(), tempNode.getId(), ""));// 展开

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Changing showorgtype rebuilds only the tree of the active tab.
		if ("showorgtype".equals(key)) {
			refreshTree();
		} else {
			super.propertyChanged(e);
		}
	}

	private void refreshTree() {
		switch (getActiveTreeTabKey()) {
		case "myreport_tree":
			buildTemplateLeftTree();
			break;
		default:
			buildOrgLeftTree();
			break;
		}
	}

	private void buildOrgLeftTree() {
		// The selected org comes from the "selectOrgId" show parameter. The full org tree is built
		// for the current show type, and the subtree rooted at the selected org becomes the
		// displayed tree.
		IDNumberTreeNode selectOrg = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()),
				(Long) this.getCommonParam("selectOrgId"));
		String showType = (String) this.getModel().getValue("showorgtype");
		AbstractTreeNode<Object> bigRoot = (AbstractTreeNode<Object>) initOrgTree(getModelId(), showType, false, true);
		AbstractTreeNode<Object> smallRoot = null;

		if (bigRoot != null) {
			smallRoot = (AbstractTreeNode<Object>) bigRoot.getTreeNode(selectOrg.getId().toString(), 100);
			// Fallback when the selected org isn't in the tree: try its base node and share nodes
			// that have a different id but the same cslscheme.number. For example, if org 5 is
			// missing but its base node 3 of the same scheme is present, the subtree at 3 is
			// shown. findAny means that when several match, any one of them may be chosen.
			if (smallRoot == null) {
				// 未获取到直接尝试去拿相同组织
				List<IDNumberTreeNode> orgList = new ArrayList<>(selectOrg.getBaseTreeNode().getShareNodes());

				orgList.add(selectOrg.getBaseTreeNode());
				Optional<AbstractTreeNode<Object>> op = orgList.stream()
						.filter((orgNode) -> !Objects.equals(orgNode.getId(), selectOrg.getId())
								&& Objects.equals(orgNode.getProperty("cslscheme.number"),
										selectOrg.getProperty("cslscheme.number")))
						.map((orgNode) -> (AbstractTreeNode<Object>) bigRoot.getTreeNode(orgNode.getId().toString(),
								999))
						.filter(Objects::nonNull).findAny();
				if (op.isPresent()) {
					smallRoot = op.get();
				}
			}
		}

		// With no subtree found, the entity tree is cleared and a tip is shown instead of
		// rendering.
		if (smallRoot == null) {
			((TreeView) this.getControl("treeview_entity")).deleteAllNodes();
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前无可用组织。", "AdjustTemplateTreeBottomPlugin_3",
							"fi-bcm-formplugin", new Object[0]));
		} else {
			// With isRADJ, the subtree's children are removed before rendering.
			if (getFormCustomParam("isRADJ", false)) {
				smallRoot.removeAll();
			}
			initTree(smallRoot);
		}
	}

	@Override
	public CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder) {
		// Starts from the base parameter but turns off both the scheme-model filter and the scheme
		// filter for this left org tree.
		CslSchemeServiceHelper.QueryOrgParam param = super.buildQueryOrgParam(modelId, builder);
		param.setNeedSchemeModelFilter(false); // 抵消左侧组织树不需要按方案模型过滤
		param.setNeedSchemeFilter(false);// 抵消左侧组织树不需要按方案过滤
		return param;
	}

	@Override
	public boolean isIgnoreOrgPermFilter() {
		// Org permission filtering is skipped when the business type's process is a relation
		// process.
		return OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber());
	}

	private void buildTemplateLeftTree() {
		// Catalogs of this model that are either template catalogs or the node numbered root. The
		// OR is scoped inside one QFilter and ANDed with the model condition.
		QFBuilder calBuilder = new QFBuilder("model", "=", this.getCtx().getModelId());
		calBuilder.add(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType()).or("number",
				"=", "root"));
		// Unless the page cache marks the user as root, catalogs listed in the permission map
		// under DataTypeEnum.NO are excluded.
		if (!StringUtil.equals("true", (String) this.getPageCache().get("isroot"))) {
			calBuilder.and("id", "not in",
					PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex()));
		}
		DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog", calBuilder.toArray(),
				"sequence");

		// Templates must be enabled, in use, saved by dimension and not of the three excluded
		// types. Users without root permission on the model also lose the ids in the permission
		// map's "1" entry.
		QFBuilder tmpBuilder = new QFBuilder();
		tmpBuilder.add("model", "=", this.getCtx().getModelId());
		tmpBuilder.add("usage", "=", "1");
		tmpBuilder.add("status", "=", "1");
		tmpBuilder.add("templatetype", "not in",
				new String[] { Integer.toString(TemplateTypeEnum.MSN.getType()), Integer.toString(TemplateTypeEnum.OTHERWP.getType()),Integer.toString(TemplateTypeEnum.DYNAMICREPORT.getType()) });
		tmpBuilder.add("issavebydim", "=","1");
		if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(getModelId()))) {
			tmpBuilder.add("id", "not in",
					PermClassEntityHelper
							.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()),
									String.valueOf(this.getUserId()))
							.get("1"));
		}// 获取模板权限集合
		Long scenarioId = (Long) this.getCommonParam("scenarioId");
		Long yearId = (Long) this.getCommonParam("yearId");
		Long perioId = (Long) this.getCommonParam("perioId");

		// The id set is narrowed in place by the version and scenario steps. A year or period of 0
		// (missing parameter) skips version filtering.
		Set<Long> tmplPkids = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity", tmpBuilder.toArray(), null, -1)
				.stream().map(LongUtil::toLong).collect(Collectors.toSet());

		// 根据版本过滤
		if (yearId != 0 && perioId != 0) {
			tmplPkids.retainAll(TemplateUtil.getRightTplIdByVersioned(Long.valueOf(this.getModelId()), yearId, perioId,
					tmplPkids).values());
		}

		// 根据场景过滤
		if (scenarioId != 0l) {
			// Template models come from the report cache. Any template whose scenario range
			// doesn't include scenarioId is removed from the id set; this is safe while iterating
			// because a different list is traversed.
			List<TemplateModel> templateModelList = ReportRedisCache
					.queryTemplateModelFromCache(tmplPkids, getModelId(), false);
			templateModelList.forEach(p -> {
				if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", p, scenarioId)) {
					tmplPkids.remove(p.getId());
				}
			});
		}
		// The builder is reused so it holds only the id filter. TreeBuilder reads it through the
		// tmpBuilder::toArray supplier, so clearing must happen before the call.
		tmpBuilder.clear();
		tmpBuilder.add("id", "in", tmplPkids);
		TemplateTreeNode root = new TemplateTreeNode("0",
				ResManager.loadKDString("全部", "AdjustTemplateTreeBottomPlugin_2", "fi-bcm-formplugin", new Object[0]));
		root = (TemplateTreeNode) TreeBuilder.getTemplateTreeNew(doc, root, tmpBuilder::toArray, "2", null);
		root.SetIsOpened(true);
		// The root id is forced back to "0", the same id findCacheNode uses for its fallback focus
		// node.
		root.setId("0");
		initTree((AbstractTreeNode) root);
	}

	/**
	 * Does nothing when the root or its children list is null. Otherwise it renders into the
	 * TreeView for the active tab, caches the TreeModel under "cache_treeentity" or
	 * "cache_treetemplate", and stores the rendered root's JSON under the tab key.
	 */
	private void initTree(AbstractTreeNode<Object> root) {
		String currentTab = getActiveTreeTabKey();

		if (root != null) {
			if (root.getChildren() == null)
				return;
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
			TreeNode selectNode = findCacheNode(root);
			TreeNode rootTreeNode = null;
			if ("myorg_tree".equals(currentTab)) {
				TreeView treeView = (TreeView) this.getControl("treeview_entity");
				rootTreeNode = treemodel.buildEntryTree(treeView);
				treeView.focusNode(selectNode);// 展开
				expandAllSelected(treemodel, treeView);
				treemodel.ache2page(getPageCache(), "cache_treeentity");
				// Building the org tree counts as a selection: the focused node is clicked
				// programmatically. That appends it to the org path and notifies the view.
				// findCacheNode never returns null, so selectNode is always usable here.
				orgTreeNodeClick(new TreeNodeEvent(new Object(), selectNode.getParentid(), selectNode.getId()));
				if (OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber())) {
					((TreeView) this.getControl("treeview_entity")).setRootVisible(false);
				}
			} else if ("myreport_tree".equals(currentTab)) {
				TreeView treeView = (TreeView) this.getControl("treeview_template");
				rootTreeNode = treemodel.buildEntryTree(treeView);
				treeView.focusNode(selectNode);// 展开
				// The template branch only records and broadcasts the selection; no click event is
				// raised.
				setSelectTmpId(selectNode.getId());
				treemodel.ache2page(getPageCache(), "cache_treetemplate");
			}
			this.getPageCache().put(currentTab, SerializationUtils.toJsonString(rootTreeNode));
		}
	}

	/**
	 * Picks the node to focus. On the org tab, the last id in the stored path wins. If the path is
	 * empty, a relation process takes the root's first child. Otherwise a new adjustment (id 0)
	 * takes the selectedNodeId form parameter, and an existing one takes the entity of its first
	 * entry row. Either falls back to the root id when not found within a search bound of 10. On
	 * the template tab the cached template id is used. An id missing from the tree yields node "0"
	 * with parent "0".
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		String currentTab = getActiveTreeTabKey();
		String selectnode = null;
		if ("myorg_tree".equals(currentTab)) {
			List<String> selectOrgPath = getSelectOrgPath();
			if (selectOrgPath.isEmpty()) {
				if (OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber())) {
					selectnode = CollectionUtils.isEmpty(root.getChildren()) ? null
							: ((ITreeNode) root.getChildren().get(0)).getId();
				} else {
					Long adjustId = LongUtil.toLong(getCommonParam("id"));
					if (adjustId == 0L) {
						selectnode = (String) this.getFormCustomParam("selectedNodeId");
					} else {
						// Only one entry row is read, and try-with-resources closes the DataSet.
						try (DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryDataSet(
								Collections.singleton("entity"),new QFBuilder("adjust", "=", adjustId), null, 1)) {
							if (ds.hasNext()) {
								selectnode = ds.next().getString("entity");
							}
						}
					}
					if (root.getTreeNode(selectnode, 10) == null) {
						selectnode = root.getId();
					}
				}
			} else {
				selectnode = selectOrgPath.get(selectOrgPath.size() - 1);
			}

		} else if ("myreport_tree".equals(currentTab)) {
			selectnode = getSelectTmpId() == null ? null : getSelectTmpId();
		}

		// For example, with a stored path [a, b], node b is looked up. Its parent's id becomes the
		// parentid, or "0" if b is the root.
		ITreeNode node = root.getTreeNode(selectnode, 999);
		if (node == null)
			return new TreeNode("0", "0", "");
		return new TreeNode(node.getParent() == null ? "0" : node.getParent().getId(), node.getId(), "");
	}

	/**
	 * For each stored id found in the model that isn't the root, expands every ancestor up to, but
	 * not including, the root. For example, for root>A>B>C with C selected, B then A are expanded.
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		List<String> selects = getSelectOrgPath();
		OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
		for (String nodeid : selects) {
			OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
			if (node != null && node.getId() != null) {
				if (!node.getId().equals(root.getId())) {
					String parentid = node.getParent().getId();
					while (!parentid.equals(root.getId())) {
						treeView.expand(parentid);
						node = (OrgTreeNode) node.getParent();
						parentid = node.getParent().getId();
					}
				}
			}
		}
	}

	private QFBuilder getOrgQfBuilder() {
		// Always excludes exchange-rate orgs; the two self-level business types also drop leaf
		// orgs.
		QFBuilder qfBuilder = new QFBuilder("isexchangerate", "=", "0");
		if (BusinessTypeEnum.ADJUSTSELFLEVEL == getBusinessTypeEnum()
				|| BusinessTypeEnum.OFFSETSELFLEVEL == getBusinessTypeEnum()) {
			qfBuilder.add("isleaf", "=", "0");
		}
		return qfBuilder;
	}

	private BusinessTypeEnum getBusinessTypeEnum() {
		// Resolved by name from the "bussinessType" show parameter.
		return BusinessTypeEnum.searchByName((String) this.getView().getFormShowParameter()
				.getCustomParam("bussinessType"));
	}

	public AdjustOperationContext getCtx() {
		if (ctx == null) {
			ctx = new AdjustOperationContext(this.getModelId(), this.getCommonParam("scenarioId").longValue(),
					this.getCommonParam("yearId").longValue(), this.getCommonParam("perioId").longValue());
		}
		return ctx;
	}

	/**
	 * Returns 0L when the parameter is absent or its text is "0". Any other value is parsed from
	 * toString, so "123" gives 123, and non-numeric text throws NumberFormatException.
	 */
	private Long getCommonParam(String param) {
		if (this.getView().getFormShowParameter().getCustomParam(param) != null
				&& !"0".equals(this.getView().getFormShowParameter().getCustomParam(param).toString())) {
			return Long.parseLong(this.getView().getFormShowParameter().getCustomParam(param).toString());
		} else {
			return 0L;
		}
	}

	public void setSelectTmpId(String selectTmpId) {
		this.getPageCache().put("templateselectedNodeId", selectTmpId);
		CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "setSelectTmpId", selectTmpId);
		com.setReFlect(true);
		this.sendMsg(this.getView(), com);
	}

	public String getSelectTmpId() {
		return this.getPageCache().get("templateselectedNodeId");
	}

	public String getSelectOrgId() {
		return this.getPageCache().get("selectOrgId");
	}

	/**
	 * Removing then re-adding keeps each id once and moves the newest to the end, which
	 * findCacheNode relies on. For example, [a, b, c] with b selected becomes [a, c, b]. The list
	 * is stored byte-serialized in the page cache.
	 */
	public void setSelectOrgId(String selectOrgId) {
		List<String> selectnodes = getSelectOrgPath();
		selectnodes.remove(selectOrgId);
		selectnodes.add(selectOrgId);
		this.getPageCache().put("selectOrgPathStr", ObjectSerialUtil.toByteSerialized(selectnodes));
		this.getPageCache().put("selectOrgId", selectOrgId);
		CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "setSelectOrgId", selectOrgId);
		com.setReFlect(true);
		this.sendMsg(this.getView(), com);

	}

	/**
	 * With nothing cached, returns a fresh mutable list so callers like setSelectOrgId can add to
	 * it.
	 */
	public List<String> getSelectOrgPath() {
		String selectOrgStr = this.getPageCache().get("selectOrgPathStr");
		return (selectOrgStr == null) ? new ArrayList<>(5) : (List<String>) ObjectSerialUtil.deSerializedBytes(selectOrgStr);
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		// Only records the key; neither tree is rebuilt on tab switch.
		setActiveTreeTab(e.getTabKey());
	}

	@Override
	public String getActiveTreeTabKey() {
		// With no tab cached yet, the org tab is assumed.
		String tabKey = this.getPageCache().get("tabSelected");
		return StringUtils.isEmpty(tabKey) ? "myorg_tree" : tabKey;
	}

	@Override
	public void activeTreeTab(String tabKey) {
		((Tab) this.getControl("tabap")).activeTab("myreport_tree");
		setActiveTreeTab(tabKey);
	}

	private void setActiveTreeTab(String tabKey) {
		this.getPageCache().put("tabSelected", tabKey);
	}

	@Override
	public String getSender() {
		// The sender is identified by the form id of this view's show parameter.
		return this.getView().getFormShowParameter().getFormId();
	}
}
