package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.highversion.HighVersionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList , MainPage {

	/**
	 * 初始化树形菜单
	 * 
	 * @param root
	 */
	private void initTree(AbstractTreeNode<Object> root, String currentTab) {
		String treeId = this.<String> getPageCache().get("treeEntity");
		TreeView tree;
		try {
			tree = (TreeView) this.getControl(treeId);
		} catch (NullPointerException e) {
			// 该租户该模型当前页签维度为空，则下面代码无需执行。
			return;
		}

		if ("tabpageap_entity".equals(currentTab)) {
			tree.setRootVisible(false);
		} else {
			this.getView().setEnable(false, "btn_rpadataimport");
		}

		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
			// The view tree holds at most three levels. rootTreeNode is passed on for expanding
			// and focusing within that built tree.
			TreeNode rootTreeNode = treemodel.buildEntryTreeLimitLevel(tree, 3);

			// A root without children stops here, so nothing is focused and no tab info or tree is
			// cached.
			if (null == root.getChildren() || root.getChildren().isEmpty()) {
				return;
			}

			TreeNode selectnode = findCacheNode(root, currentTab, treemodel);

			if ("tabpageap_entity".equals(currentTab)) {
				selectnode = TaskReportHelper.getOrgFocusNode(this.getView(), this.getModelId(), rootTreeNode,
						selectnode, "selectorgs");
			}
			// Expansion comes before focusNode so that the focused node is visible.
			treemodel.expandSelectNode(tree, selectnode.getId(), rootTreeNode);

			tree.focusNode(selectnode);

			if ("bcm_report_list".equals(this.getView().getEntityId()) && selectnode.isLeaf()) {
				this.getView().setEnable(false, "onekeymerge");
			}

			if ("tabpageap_entity".equals(currentTab)) {
				if (selectnode.isLeaf()) {
					this.getView().setEnable(true, "btn_rpadataimport");
				}
				// Node ids are parsed as long, so a non-numeric id throws NumberFormatException.
				// The last argument is true when the node was built as the root.
				this.<String> getPageCache().put("orgTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
				this.<String> getPageCache().put("entityselectedNodeId", selectnode.getId());
				expandAllSelected(treemodel, tree, rootTreeNode);
				// The cached tree under this key is read back by treeNodeClick to find the clicked
				// org node.
				treemodel.ache2page(this.getPageCache(), "cache_treeentity");
			} else if ("tabpageap_template".equals(currentTab)) {
				expandAllSelected(treemodel, tree, rootTreeNode);
				treemodel.ache2page(this.getPageCache(), "cache_treetemplate");
				this.<String> getPageCache().put("tempTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			} else if ("tabpageap_cycletables".equals(currentTab)) {
				expandAllSelected(treemodel, tree, rootTreeNode);
				treemodel.ache2page(this.getPageCache(), "cache_treecycletables");
				this.<String> getPageCache().put("ctTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			} else if ("tabpageap_stage".equals(currentTab)) {
				// The stage tab caches its tree and selection without expanding the selection
				// history.
				treemodel.ache2page(this.getPageCache(), "cache_treestage");
				this.<String> getPageCache().put("stageselectedNodeId", selectnode.getId());
				this.<String> getPageCache().put("stageTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			}

			// Status icons are drawn only when the model enables this parameter.
			if(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isBuildOrgTreeNodeIcon")){
				buildOrgTreeNodeIcon(root, treemodel, rootTreeNode);
			}
		}
	}

	private void buildOrgTreeNodeIcon(AbstractTreeNode<Object> root,
			TreeModel<AbstractTreeNode<Object>> treemodel, TreeNode rootTreeNode) {
		// Status icons apply only to the org tree.
		if(!(root instanceof OrgTreeNode)){
			return;
		}
		Map<String,TreeNode> treeNodeMap = new HashMap<>();
		convertToMap(rootTreeNode,treeNodeMap);

		// Only nodes present in the built view tree take part. Because the view is built to three
		// levels, deeper model nodes get no status lookup.
		List<AbstractTreeNode<Object>> detailNodes = treemodel.seekAllChildren(root.getId(),
				n -> CollectionUtils.isEmpty(n.getChildren()) && treeNodeMap.get(n.getId())!=null);
		List<AbstractTreeNode<Object>> notDetailNodes = treemodel.seekAllChildren(root.getId(),
				n -> !CollectionUtils.isEmpty(n.getChildren()) && treeNodeMap.get(n.getId())!=null);
		// Node ids must parse as long, or Long.valueOf throws.
		Set<Long> detailIds = detailNodes.stream().map(d->Long.valueOf(d.getId())).collect(Collectors.toSet());
		Set<Long> notDetailIds = notDetailNodes.stream().map(d->Long.valueOf((d.getId()))).collect(Collectors.toSet());

		ReportListContextProvider provider = new ReportListContextProvider(this,false);
		ReportListContext reportListContext = provider.getReportListContext(this, false);
		// Without a report context there is no scenario, year or period to query, so no icons are
		// drawn.
		if(reportListContext == null){
			return;
		}
		Map<Long, McStatus> notDetailIdsStatus = McStatus.batchGetMcStatus(getModelId(), notDetailIds,
				reportListContext.getScenarioDy().getLong("id"), reportListContext.getYearDy().getLong("id"),
				reportListContext.getPeriodDy().getLong("id"));
		Map<Long, McStatus> detailIdsStatus = McStatus.batchGetMcStatus(getModelId(), detailIds,
				reportListContext.getScenarioDy().getLong("id"), reportListContext.getYearDy().getLong("id"),
				reportListContext.getPeriodDy().getLong("id"));

		// The currency field must hold a value here, or getString fails on null.
		DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
		String currencyNum = currencyF7model.getString("number");

		HashSet<Long> orgrange = Sets.newHashSet(notDetailIds);
		orgrange.addAll(detailIds);
		Map<Long, DynamicObject> org_curr = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(reportListContext.modelId,orgrange);
		Map<Long, DynamicObject> org_ParentCurr = OrgCurrencyServiceHelper.getOrgParentCurrencys(reportListContext.modelId,orgrange);
		// 非明细节点，取自身
		for(AbstractTreeNode<Object> notDetailNode : notDetailNodes){
			McStatus status = notDetailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
			if(status == null)
				continue;
			if(org_curr.get(Long.valueOf(notDetailNode.getId()))==null)
				continue;
			String orgCurrencyNum = org_curr.get(Long.valueOf(notDetailNode.getId())).getString("number");
			// 币种为空（动态币种切换）或者币种是当前币种显示
			if("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)){
				if(status.getFlow().isSubmit()){
					TreeNode treeNode = treeNodeMap.get(notDetailNode.getId());
					setTreeIcon(treeNode,"kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
				}
				continue;
			}
			DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(notDetailNode.getId()));
			if(pcDy == null){// 若没有维护币种映射的直属上级主体币种
				continue;
			}
			TreeNode treeNode = treeNodeMap.get(notDetailNode.getId());
			// 币种维度上不是直属上级主体的币种
			if(!currencyNum.equals(pcDy.getString("number"))){
				// The selected currency is neither the org's own nor its direct parent's, so any
				// icon is cleared.
				treeNode.setIcon(null);
				continue;
			}
			// In parent currency the parent-currency flow decides, not the org's own flow.
			if(status.getPcFlow().isSubmit()){
				setTreeIcon(treeNode,"kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
			}
		}

		for(AbstractTreeNode<Object> notDetailNode : notDetailNodes){
			McStatus status = detailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
			if(status == null)
				continue;
			if (notDetailNode.getParent() == null) {
				continue;
			}
			TreeNode treeNode = treeNodeMap.get(notDetailNode.getParent().getId());
			//无提交图标就不刷新父节点icon
			if(StringUtils.isNotEmpty(treeNode.getIcon())){
				setTreeIcon(treeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
			}
		}

		// 明细节点，已提交取自身，未提交取父节点
		for(AbstractTreeNode<Object> detailNode : detailNodes){
			McStatus status = detailIdsStatus.get(Long.valueOf(detailNode.getId()));
			if(status==null)
				continue;
			DynamicObject cyDy = org_curr.get(Long.valueOf(detailNode.getId()));
			if(cyDy==null)
				continue;
			String orgCurrencyNum = cyDy.getString("number");
			TreeNode parentNode = treeNodeMap.get(detailNode.getParent().getId());
			TreeNode detailTreeNode = treeNodeMap.get(detailNode.getId());
			// 币种为空（动态币种切换）或者币种是当前币种显示
			if("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)){
				if(status.getFlow().isSubmit()){
					if(detailNode.getParent() != null && StringUtils.isNotEmpty(parentNode.getIcon())){
						setTreeIcon(detailTreeNode, "kdfont kdfont-liebiaozhuangtailan","/icons/pc/state/hbbb_s_6_6.png");
					}else {
						setTreeIcon(detailTreeNode,"kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
					}
				}
				continue;
			}
			DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(detailNode.getId()));
			if(pcDy==null)
				continue;
			if(!currencyNum.equals(pcDy.getString("number"))){
				detailTreeNode.setIcon(null);
				continue;
			}
			if(status.getPcFlow().isSubmit()){
				if(detailNode.getParent() != null && StringUtils.isNotEmpty(parentNode.getIcon())){
					setTreeIcon(detailTreeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
				}else{
					setTreeIcon(detailTreeNode,"kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
				}
			}
		}
	}

	private void convertToMap(TreeNode rootTreeNode, Map<String, TreeNode> nodeMap) {
		// A duplicate id overwrites the earlier entry, so the last node visited wins.
		nodeMap.put(rootTreeNode.getId(),rootTreeNode);
		if(!CollectionUtils.isEmpty(rootTreeNode.getChildren())){
			for (TreeNode child : rootTreeNode.getChildren()) {
				convertToMap(child,nodeMap);
			}
		}
	}

	private static void setTreeIcon(TreeNode treeNode, String path, String highVerPath ){
		// Below the 602 licence level the font class goes through setIcon. Newer levels call
		// setImg reflectively with the image path instead. A reflection failure is only logged,
		// and the node keeps its old icon.
		if (BcmLicenceControl.lessThan602()) {
			treeNode.setIcon(path);
		} else {
			// 高版本通过反射调用 setImg
			HighVersionUtil.doHighVersion(()->{
				try {
					Class<?> clazz = Class.forName("kd.bos.entity.tree.TreeNode");
					Method method = clazz.getDeclaredMethod("setImg", String.class);
					method.invoke(treeNode, highVerPath);
				} catch (Exception e) {
					log.error(e);
				}
			});
		}
	}

	/**
	 * 查找缓存树节点具体方法
	 * 
	 * @param root
	 * @return
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root, String currentTab,
			TreeModel<AbstractTreeNode<Object>> treemodel) {

		String selectnode = null;
		if ("tabpageap_entity".equals(currentTab)) {
			
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// A node passed in the parameters is used only when the member exists in the model and
			// the user holds some permission on it. Otherwise selectnode stays null.
			if (customParams.get("lefttreetype") != null && customParams.get("entity") != null) {
				long orgId = OpenReportListHelper.getIdFromParams("entity", customParams);
				long modelId = getModelId();
				// 判断id是否有效
				if (MemberReader.findEntityMemberById(modelId, orgId) != IDNumberTreeNode.NotFoundTreeNode) {
					// 判断权限是否有误
					if (!PermissionServiceImpl.getInstance(modelId).isAllNoPerm(
							MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber()),
							"bcm_entitymembertree", Collections.singleton(orgId))) {
						selectnode = Long.toString(orgId);
					}
				}
			} else {
				selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(), getModelId(), isCsl(), false);
			}
			// A cached selection history overrides the id worked out above. Its last entry is the
			// latest click, because treeNodeClick moves the clicked id to the end.
			if (this.<String> getPageCache().get("selectorgs") != null) {

				List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.<String> getPageCache().get("selectorgs"));

				selectnode = selects.get(selects.size() - 1);
			} else {
				// On first entry the history is seeded with the chosen id. That id may be null
				// when the parameters named a missing or forbidden member.
				List<String> selectnodes = new ArrayList<>();
				selectnodes.add(selectnode);

				this.<String> getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
			}
		} else if ("tabpageap_template".equals(currentTab)) {
			selectnode =  OpenReportListHelper.getTemplateselectedNodeId(this.getView());
		} else if ("tabpageap_cycletables".equals(currentTab)) {
			selectnode = this.<String> getPageCache().get("ctselectedNodeId");
		} else if ("tabpageap_stage".equals(currentTab)) {
			selectnode = this.<String> getPageCache().get("stageselectedNodeId");
		}

		// A breadth-first search turns the cached id into a view TreeNode. The root is excluded
		// first, so a match always has a parent to read.
		if (selectnode != null && !selectnode.equals(root.getId())) {
			Queue<ITreeNode<Object>> queue = new LinkedList<>();
			queue.add(root);
			while (!queue.isEmpty()) {
				// 取出当前元素
				ITreeNode<Object> node = queue.poll();
				List<ITreeNode<Object>> children = node.getChildren();
				// 判断取出的元素的编码与子编码是否相同
				if (node.getId().equals(selectnode)) {
					boolean isleaf = children == null || children.isEmpty();
					TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
					result.setLeaf(isleaf);
					return result;
				}
				// 当前结点的子节点存在时，把子节点放入队列，等待遍历
				if (children != null && !children.isEmpty()) {
					for (ITreeNode<Object> child : children) {
						queue.add(child);
					}
				}
			}
			// The cached id is no longer in the tree. Tabs other than the entity tab reset their
			// cached selection to the root.
			if(!"tabpageap_entity".equals(currentTab)){
				this.<String> getPageCache().put(getSelectedNodeIDKey(), root.getId());
			}
			// Parent id "0" marks the node as the root. initTree relies on this when it fills the
			// isRoot flag of TabInfo.
			return new TreeNode("0", root.getId(), root.getName());
		} else {
			// With no selection, or the root selected, the entity tab and the stage view fall back
			// to the root's first child. Other tabs use the root.
			if (root.getChildren() != null && !root.getChildren().isEmpty()
					&& "tabpageap_entity".equals(currentTab)) {
				AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
				return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
			} else if (isStageView() && root.getChildren() != null && !root.getChildren().isEmpty()) {
				AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
				return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
			} else {
				return new TreeNode("0", root.getId(), root.getName());
			}
		}
	}

	/**
	 * 实体树展开选中所有
	 * 
	 * @param treemodel
	 * @param treeView
	 * @param rootTreeNode
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView,
			TreeNode rootTreeNode) {
		// The entity tree expands every org in the selection history, not just the current one.
		if ("treeview_entity".equals(treeView.getKey()) && this.<String> getPageCache().get("selectorgs") != null) {

			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.<String> getPageCache().get("selectorgs"));

			if (treemodel.getRoot() instanceof OrgTreeNode) {
				for (String nodeid : selects) {
					treemodel.expandSelectNode(treeView, nodeid, rootTreeNode);
				}
			}

		} else if ("treeview_template".equals(treeView.getKey())
				&& this.<String> getPageCache().get("templateselectedNodeId") != null) {
			// The node is looked up through getSelectedNodeIDKey, while the guard above checks the
			// template key directly.
			ITreeNode<Object> treeNode = (ITreeNode) treemodel
					.searchByNodeId(this.<String> getPageCache().get(getSelectedNodeIDKey()));

			if (treeNode instanceof TemplateTreeNode) {
				TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;
				AbstractTreeNode<Object> rootObj = (AbstractTreeNode) treemodel.getRoot();
				if (rootObj instanceof TemplateTreeNode) {
					TemplateTreeNode root = (TemplateTreeNode) rootObj;
					if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {
						String parentid = tmplnode.getParent().getId();
						// Walking upward expands each ancestor below the root. The root itself is
						// left as the view set it.
						while (!parentid.equals(root.getId())) {
							treeView.expand(parentid);
							tmplnode = (TemplateTreeNode) tmplnode.getParent();
							parentid = tmplnode.getParent().getId();
						}
					}
				}
			}
		} else if ("treeview_cycletables".equals(treeView.getKey())
				&& this.<String> getPageCache().get("ctselectedNodeId") != null) {
			ITreeNode<Object> treeNode = (ITreeNode) treemodel
					.searchByNodeId(this.<String> getPageCache().get(getSelectedNodeIDKey()));

			if (treeNode instanceof TemplateTreeNode) {
				TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;
				AbstractTreeNode<Object> rootObj = (AbstractTreeNode) treemodel.getRoot();
				if (rootObj instanceof TemplateTreeNode) {
					TemplateTreeNode root = (TemplateTreeNode) rootObj;
					if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {
						String parentid = tmplnode.getParent().getId();
						while (!parentid.equals(root.getId())) {
							treeView.expand(parentid);
							tmplnode = (TemplateTreeNode) tmplnode.getParent();
							parentid = tmplnode.getParent().getId();
						}
					}
				}
			}
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		String selectedNodeId = (String) event.getNodeId();
		treeNodeClick(selectedNodeId);
	}

	private void treeNodeClick(String selectedNodeId) {
		// An empty id refreshes with a filter that never matches (1 = 0), which shows an empty
		// list.
		if (org.apache.commons.lang3.StringUtils.isEmpty(selectedNodeId)) {
			// 树空的时候，给个假过滤条件刷新账表
			doRefreshBillList(new QFilter("1", "=", 0));
			return;
		}
		String treeviewId = this.<String> getPageCache().get("treeEntity");
		// Without permission on the member, the list is emptied and a tip is shown before anything
		// is cached.
		if ("treeview_entity".equals(treeviewId) && checkOrgMemberIsNoPerm(selectedNodeId)) {
			doRefreshBillList(new QFilter("1", "=", 0));
			this.getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f53\u524d\u64cd\u4f5c\u5bf9\u5e94\u7684\u6210\u5458\u6743\u9650\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
					"ReportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if ("treeview_entity".equals(treeviewId)) {
			TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(this.getPageCache(),
					"cache_treeentity");

			List<String> selectnodes = new ArrayList<>();
			if (this.<String> getPageCache().get("selectorgs") != null) {
				selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.<String> getPageCache().get("selectorgs"));

			}

			// Remove then add keeps each org id in the history once, with the most recent click at
			// the end; findCacheNode and initTree read the last element as the current selection.
			selectnodes.remove(selectedNodeId);
			selectnodes.add(selectedNodeId);
			// The history is saved before the cached tree is checked, so a click is recorded even
			// when no tree is cached.
			this.<String> getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
			// 缓存中没有组织树时直接返回
			if (orgTreeModel == null) {
				return;
			}

			OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
			// An unknown node or the root resets all labels to zero.
			if (orgNode == null || orgNode.getParent() == null) {
				setAllLabelZero();
			}
			UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);

			String identification = this.getView().getEntityId();
			setBtnVisableBySelectOrg(orgNode, identification);

			this.<String> getPageCache().put("entityselectedNodeId", selectedNodeId);
			setOrgCommitArchiveEnable();
		} else if ("treeview_template".equals(treeviewId)) {
			this.<String> getPageCache().put("templateselectedNodeId", selectedNodeId);
		} else if ("treeview_cycletables".equals(treeviewId)) {
			this.<String> getPageCache().put("ctselectedNodeId", selectedNodeId);
		} else if ("treeview_stage".equals(treeviewId)) {
			this.<String> getPageCache().put("stageselectedNodeId", selectedNodeId);
		}
		// The selection is cached before the refresh so the refresh reads the new node.
		treeNodeClickCache(selectedNodeId, treeviewId);
		refreshTreeAndBillList(getF7id(null));
	}
}
