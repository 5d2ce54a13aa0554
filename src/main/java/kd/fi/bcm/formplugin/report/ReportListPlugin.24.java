package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

@SuppressWarnings({"rawtypes", "unchecked","deprecation"})
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,IRefreshList,MainPage{

	private boolean withoutOrgTree = false;

	/**
	 * 获取树的遍历列表
	 */
	public static Queue<ITreeNode<Object>> getQueue(ITreeNode<Object> root) {
		// 初始化已遍历的结果集， 待遍历的节点队列
		Queue<ITreeNode<Object>> queue = new LinkedList<>();
		// Breadth-first order with the root first. For root A with children B and C, where B has
		// child D, the result is A, B, C, D.
		Queue<ITreeNode<Object>> result = new LinkedList<>();
		queue.add(root);
		// 遍历待遍历的列表
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll(); // 取出节点
			result.add(node);
			// 获取所有孩子节点
			List<ITreeNode<Object>> children = node.getChildren();
			// getChildren is expected to return a non-null list; only emptiness is checked.
			if (!children.isEmpty()) {
				for (ITreeNode<Object> child : children) {
					queue.add(child);
				}
			}
		}
		return result;
	}



	private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember){

		Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();

		distributeMap.forEach( (p,v) -> {
			if (v == null || v.isEmpty()){
				return;
			}
			// retainAll changes the sets held by distributeMap in place. Entries with a null or
			// empty set are dropped, but entries that only become empty here are kept. For
			// example, {1:{10,11}, 2:{}, 3:{12}} with range {10} gives {1:{10}, 3:{}}.
			v.retainAll(orgRangeBaseMember);
			distributeMapTemp.put(p, v);
		});

		return distributeMapTemp;
	}


	/**
	 * 获取范围内基础成员
	 */
	private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds){

		Set<Long> realOrgIdSet = getOrgRangeBaseMemberIn(allOrgIds);
		// Null means none of the selected base members are in allOrgIds. Callers always get a
		// non-null set back.
		if (realOrgIdSet == null){
			return  new HashSet<>(16);
		}

		return realOrgIdSet;
		
	}


	/**
	 * 获取范围内基础成员
	 */
	private Set<Long> getOrgRangeBaseMemberIn(Set<Long> allOrgIds){

		// The cache key does not include allOrgIds, so within one thread cache lifetime every call
		// returns the result of the first call, whatever set is passed later.
		return (Set<Long>)ThreadCache.get("getOrgRangeBaseMember", () -> {
			Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(getOrgRange());
			Set<Long> realOrgIdSet = new HashSet<>(16);
			
			for (Long orgId : selectOrgIdSet){
				if (allOrgIds.contains(orgId)){
					realOrgIdSet.add(orgId);
				}
			}
			// An empty intersection is reported as null; getOrgRangeBaseMember turns that null
			// into an empty set.
			if (realOrgIdSet.isEmpty()){
				return null;
			}
			
			return realOrgIdSet;
		});

	}

	private Set<Long> getOrgRange(){

		// Without an org tree, the range is just the selected entity's id, or empty when nothing
		// is selected.
		if (withoutOrgTree){
			DynamicObject selectedEntity = getSelectedEntity();
			if (selectedEntity == null){
				return new HashSet(16);
			}else {
				return Sets.newHashSet(selectedEntity.getLong("id"));
			}
		}


		Set<Long> orgRange= new HashSet<Long>();
		String scope_cache = (String) getValue("combofield");
		TabInfo orgTabInfo = getTabInfo("orgTabInfo");
		long selectOrgId = orgTabInfo.id;

		// The "me" scope returns only the selected node and never reads the cached tree.
		if (StringUtil.equals("me", scope_cache)){
			orgRange.add(selectOrgId);
			return orgRange;
		}

		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		OrgTreeNode root = (OrgTreeNode) tm.getRoot();
		ITreeNode<Object> treeNode = root.getTreeNode(String.valueOf(selectOrgId), 99);//查询组织或单据所选节点
		// When the selected node is missing from the cached tree, every scope yields an empty
		// range.
		if ("alllevel".equals(scope_cache)){
			if (treeNode != null) {
				this.getAllChildren(treeNode, orgRange);
			}
		}else if ("allleaf".equals(scope_cache)){
			if (treeNode != null){
				this.getAllLeafChildren(treeNode, orgRange);
			}
		}else {
			// The default scope takes direct children only and leaves out the selected node
			// itself.
			if (treeNode == null) {
				return orgRange;
			}
			List<ITreeNode<Object>> children = treeNode.getChildren();
			children.forEach( e -> {
				orgRange.add(ConvertUtil.convertStrToLong(e.getId()));
			});
		}
		
		return orgRange;
	}

	// The result includes the root. Children are added both here and when they are visited, and
	// the set keeps each id once.
	public void getAllChildren(ITreeNode<Object> root, Set<Long> set){

		// 先获取所有节点
		root.iterate(999, v ->{
			set.add(ConvertUtil.convertStrToLong(v.getId()));
			if (!v.isLeaf()) {
				List<ITreeNode<Object>> children = v.getChildren();
				for (Iterator<ITreeNode<Object>> iterator = children.iterator(); iterator.hasNext();) {
					ITreeNode<Object> child = iterator.next();
					set.add(ConvertUtil.convertStrToLong(child.getId()));
				}
			}
		});
	}

	// Only leaves are collected. A root that is itself a leaf is included.
	public void getAllLeafChildren(ITreeNode<Object> root, Set<Long> set){

		// 先获取所有节点
		root.iterate(999, v ->{
			if (v.isLeaf()) {
				set.add(ConvertUtil.convertStrToLong(v.getId()));
			}
			if (!v.isLeaf()) {
				List<ITreeNode<Object>> children = v.getChildren();
				for (Iterator<ITreeNode<Object>> iterator = children.iterator(); iterator.hasNext();) {
					ITreeNode<Object> child = iterator.next();
					if (child.isLeaf()){
						set.add(ConvertUtil.convertStrToLong(child.getId()));
					}
				}
			}
		});
		
	}

	public  TabInfo getTabInfo(String tabKey) {
		String tabCache = this.getPageCache().get(tabKey);
		if (StringUtils.isNotEmpty(tabCache)){
			return (TabInfo) SerializationUtils.fromJsonString(tabCache, TabInfo.class);
        }
		// A missing cache entry yields a new TabInfo rather than null.
		return new TabInfo(tabKey);
	}

	/**
	 * 缓存组织树或模板树中点击的节点信息
	 */
	private void treeNodeClickCache(String selectedNodeId, String treeviewId){
		// Any tree other than the template, cycle-table and stage trees is handled as the org
		// tree.
		if (!"treeview_template".equals(treeviewId) && !"treeview_cycletables".equals(treeviewId)
				&& !"treeview_stage".equals(treeviewId)){
			TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
			AbstractTreeNode<Object> treeNode = (AbstractTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
			if (treeNode == null){
				return;
			}
			OrgTreeNode orgNode = (OrgTreeNode) (Object) treeNode;
			if (orgNode != null){
				boolean isSelectRoot = orgNode.getParent() == null;
				// Node id "root" maps to 0. Any other id must parse as a long, otherwise parseLong
				// throws NumberFormatException.
				getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(new TabInfo(
						"root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), orgNode.getName(), isSelectRoot)));
			}
		}else {
			Map<String, String> tabMap = getTabMap(getTabPageAp());
			TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
			AbstractTreeNode<Object> tempNode = (AbstractTreeNode) tempTreeModel.searchByNodeId(selectedNodeId);
			if (tempNode == null){
				return;
			}
			// For template trees the stored flag is the inverse of isIstemplate, while for the org
			// tree it marks a parentless node.
			boolean isSelectRoot = ((TemplateTreeNode) (Object) tempNode).isIstemplate();
			if (isSelectRoot && isShowCTStatus()){
				getModel().setValue("combofield_ct", "templatestatus");
			}
			getPageCache().put(getTabLabelInfo(), SerializationUtils.toJsonString(new TabInfo(
					"root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), tempNode.getName(), !isSelectRoot)));
		}
	}

	/**
	 * 刷新未选中页签的树缓存
	 */
	private void refreshNoSelectedTabTreeCache(String currentTab){
		// This rebuilds the tab that is not shown. From the entity tab it rebuilds the current
		// template-side tab; from any other tab it rebuilds the entity tree.
		AbstractTreeNode root = StringUtils.equals(currentTab, "tabpageap_entity") ? buildTreeCache(getTabPageAp())
				: buildTreeCache("tabpageap_entity");
		if (root != null){
			cacheTabInfo(root, StringUtils.equals(currentTab, "tabpageap_entity") ? getTabPageAp() : "tabpageap_entity");
		}
	}

	private boolean hasSelectOrg(){
		// An id of 0 is what a click on the "root" node stores, so selecting the root counts as no
		// org selected.
		return getTabInfo("orgTabInfo") != null && getTabInfo("orgTabInfo").id != 0L
				&& getPageCache().get("cache_treeentity") != null;
	}

	private void fillReportStatus(OrgTreeNode root){
		if (isShowReportStatus()){
			HashMap<String, Long> f7IdMap = getF7id(null);
			if (f7IdMap != null){
				// Every f7 id key must be present, because longValue on a missing entry throws
				// NullPointerException.
				RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id").longValue(),
						f7IdMap.get("scenariof7id").longValue(), f7IdMap.get("yearf7id").longValue(),
						f7IdMap.get("periodf7id").longValue(), f7IdMap.get("currencyf7id").longValue(), true);
				params.setOrgIds(new HashSet<>());
				kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
			}
		}
	}

	private void fillReportStatus(Set<Long> orgId){
		// Nothing is done for an empty org set.
		if (isShowReportStatus() && org.apache.commons.collections.CollectionUtils.isNotEmpty(orgId)){
			HashMap<String, Long> f7IdMap = getF7id(null);
			if (f7IdMap != null){
				String currentTab = getPageCache().get("tabSelected");
				RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id").longValue(),
						f7IdMap.get("scenariof7id").longValue(), f7IdMap.get("yearf7id").longValue(),
						f7IdMap.get("periodf7id").longValue(), f7IdMap.get("currencyf7id").longValue(), true);
				TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
				if (tm == null || tm.getRoot() == null){
					return;
				}
				OrgTreeNode root = (OrgTreeNode) tm.getRoot();
				params.setOrgIds(orgId);
				Set<String> ids = kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
				// The root is cached again after the statuses are filled, so the cached tree
				// carries them.
				cacheRoot("tabpageap_entity", (AbstractTreeNode) root);
				if ("tabpageap_entity".equals(currentTab)){
					Map<String, String> tabMap = getTabMap(currentTab);
					if (tabMap == null || tabMap.isEmpty()){
						return;
					}
					// The visible org tree is only re-rendered when some status was set; other
					// tabs refresh their tab info instead.
					if (org.apache.commons.collections.CollectionUtils.isNotEmpty(ids)){
						// 重新渲染组织树
						TreeView treeView = (TreeView) getControl(tabMap.get("tree_key"));
						TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel((ITreeNode) root);
						TreeNode rootTreeNode = ((TreeModel) treemodel).buildEntryTreeLimitLevel(treeView, 3);
						expandAllSelected(treemodel, treeView, rootTreeNode);
						if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isBuildOrgTreeNodeIcon")){
							buildOrgTreeNodeIcon((AbstractTreeNode) root, treemodel, rootTreeNode);
						}
					}
				}else {
					refreshTabInfo(currentTab);
				}
			}
		}
	}

	/**
	 * 递归收集id在集合中的树节点
	 */
	private void findTreeNodeByIds(List<TreeNode> nodes, Set<String> ids, TreeNode treeNode){
		// Pre-order: a matching parent is added before its matching descendants.
		if (ids.contains(treeNode.getId())){
			nodes.add(treeNode);
		}
		if (treeNode.getChildren() != null && !treeNode.getChildren().isEmpty()){
			treeNode.getChildren().forEach(e -> findTreeNodeByIds(nodes, ids, e));
		}
	}

	private boolean isShowReportStatus(){
		// Report query pages never show report status.
		return !isFromReportQuery() && ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM050");
	}

	/**
	 * 构建并缓存页签对应的树
	 */
	private AbstractTreeNode<Object> buildTreeCache(String currentTab){
		String showType = getShowType();
		// Every tab outside the four template-style tabs builds the org tree.
		if (!StringUtils.equals("tabpageap_template", currentTab) && !StringUtils.equals("tabpageap_stage", currentTab)
				&& !StringUtils.equals("tabpageap_cycletables", currentTab)
				&& !StringUtils.equals("tabpageap_usertask", currentTab)){
			showType = getPageCache().get("showorgtype");
			OrgTreeNode root = initOrgTree(getModelId(), showType, false, true);
			if (root == null){
				showNullTreeTip(currentTab);
				return null;
			}
			fillReportStatus(root);
			// When the root is the entity dimension node itself, its first child is opened instead
			// of the root.
			if (DimTypesEnum.ENTITY.getNumber().equals(root.getNumber()) && root.getChildren() != null
					&& !root.getChildren().isEmpty()){
				TreeBuilder.setOpen((ITreeNode) root.getChildren().get(0));
			}else {
				TreeBuilder.setOpen((ITreeNode) root);
			}
			cacheRoot(currentTab, (AbstractTreeNode) root);
			return (AbstractTreeNode) root;
		}

		DynamicObjectCollection rootNodecollection = getTreeListORM(currentTab, getModelId());
		if (rootNodecollection != null && !rootNodecollection.isEmpty()){
			AbstractTreeNode<Object> root = (AbstractTreeNode) new TemplateTreeNode("root",
					ResManager.loadKDString("\u5168\u90e8", "ReportListPlugin_83", "fi-bcm-formplugin", new Object[0]));
			if (!StringUtils.equals("tabpageap_template", currentTab)
					&& !StringUtils.equals("tabpageap_cycletables", currentTab)){
				if (StringUtils.equals("tabpageap_stage", currentTab)){
					if ("root".equals(root.getId())){
						root = (AbstractTreeNode) new TemplateTreeNode("0", root.getName(), "root", false);
					}
					root = (AbstractTreeNode) TreeBuilder.getStageTreeRoot(rootNodecollection,
							(TemplateTreeNode) (Object) root, showType);
				}
			}else {
				QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(true, getModelId(), true);
				GuidePageUtils.filterCatalogTree(getView(), qFilter);
				HashMap<String, Long> f7IdMap = getF7id(null);
				Set<Long> rTempIds = new HashSet<>(16);
				boolean isCycleTables = StringUtils.equals("tabpageap_cycletables", currentTab);
				boolean flag = false;
				// Cycle tables skip this filter. Their template ids are worked out below once an
				// org is selected.
				if (f7IdMap != null && !isCycleTables){
					flag = true;
					TemplatePermCrossUtil.getTemplateQFilterForReportList(qFilter, rTempIds, f7IdMap);
				}
				Set<Long> orgrange = new HashSet<>(10);
				Map<Long, Set<Long>> disMaps = new HashMap<>(16);
				// For cycle tables, the candidate templates are those distributed to the org range
				// plus those that already have reports for it.
				if (hasSelectOrg() && isCycleTables){
					TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
					OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
					Set<Long> orgIds = getSelectedOrgIds(orgroot);
					orgrange = getOrgRangeBaseMember(orgIds);
					Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
					disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
					disMaps = delNoOrgMember(disMaps, orgrange);
					Set<Long> tempIds = new HashSet<>(disMaps.keySet());
					DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
							"bcm_reportentity", "id,template.id",
							new QFilter[]{new QFilter("entity", "in", orgrange), getFilter(getF7id(null)),
									getReportTypeFilter()}, null);
					if (reportColls != null){
						Set<Long> exitReportTmpIds = (Set) reportColls.stream().map(r -> r.getLong("template.id"))
								.collect(Collectors.toSet());
						tempIds.addAll(exitReportTmpIds);
					}
					// rTempIds starts empty again, and it stays empty when there are no f7 ids.
					rTempIds = new HashSet<>(16);
					if (f7IdMap != null){
						Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(
								f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
						Set<Long> orgrange_final = new HashSet<>(orgIds);
						orgrange_final.addAll(orgrange);
						// The returned value is not read here; the call fills the thread cache
						// under "org_curr" for the org ids and their base members.
						ThreadCache.get("org_curr", () -> DimensionUtil.getCurrencyDynasByModelId(getModelId(),
								orgrange_final, f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id")));
						// The versioned right template ids replace the source ids.
						rTempIds = new HashSet<>(source2Right.values());
						handleTemplates(rTempIds);
						flag = true;
					}
				}
				TemplatePermCrossUtil.filterNoPermTemplates(qFilter, rTempIds, getModelId(), isCycleTables,
						isCycleTables ? isFromReportQuery() : true, flag);
				if (withoutOrgTree){
					root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection,
							(TemplateTreeNode) (Object) root, showType);
				}else if (isCycleTables){
					Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
					Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
					QFilter currencyfilter = (QFilter) booleanQFilterPair.p2;
					boolean isEcCurrency = (Boolean) booleanQFilterPair.p1;
					root = (AbstractTreeNode) TreeBuilder.getCycleTablesTree(rootNodecollection,
							(TemplateTreeNode) (Object) root, () -> new QFilter[]{qFilter}, showType, null,
							getModelId(), orgrange, getFilter(getF7id(null)), rTempIds, isEcCurrency, org_curr,
							currencyfilter, isFromReportQuery());
				}else {
					root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection,
							(TemplateTreeNode) (Object) root, () -> new QFilter[]{qFilter}, showType, null);
					// An empty template tree still gets cached after the tip is shown.
					if (root != null && root.getChildren().isEmpty()){
						showNullTreeTip(currentTab);
					}
				}
				root = (AbstractTreeNode) (TemplateTreeNode) TreeBuilder.setOpen(root);
			}
			cacheRoot(currentTab, root);
			return root;
		}
		// With no rows at all, nothing is cached and null is returned.
		showNullTreeTip(currentTab);
		return null;
	}

	private String getShowType(){
		if (isCycleTablesView()){
			return getPageCache().get("showcttype");
		}
		if (isStageView()){
			// Stage view always uses show type "2".
			return "2";
		}
		return getPageCache().get("showtmptype");
	}

	/**
	 * 移除页面维不匹配的模板
	 */
	private void handleTemplates(Set<Long> rTempIds){
		List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), false);
		for (TemplateModel templateModel : templateModelList){
			// This removes templates whose page dimensions fail the check from the caller's set in
			// place.
			boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
			if (flag){
				rTempIds.remove(templateModel.getId());
			}
		}
	}

}
