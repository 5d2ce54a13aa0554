/*
 * Shows the organisation tree of a model on an embedded page and relays that page's events to the
 * page that embeds it. The tree is built when the page's data is created, using the model and
 * consolidation scheme from the show parameters. refreshTree lets the main page rebuild it: it
 * finds this plugin on the sub page cached under the form id. Clicks and property changes are
 * forwarded only when the main page has registered them through MainPage.addListener for this page
 * id and the control or field key.
 */
package kd.fi.bcm.formplugin.module;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * 嵌入主页面的组织树页面（bcm_orgtree）：按体系与合并方案列出组织；节点点击、属性变化按主页面登记的监听转给主页面
 */
public class OrgTreePlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener {

	private static final String FORM_ID = "bcm_orgtree";
	private static final String TREE = "treeview_org";
	private static final String CSLSCHEME = "cslscheme";

	/** 组织树页面的参数：合并方案（0 或空为不限）及期间范围（财年、期间） */
	public static void setOrgModuleFilterParam(FormShowParameter param, Long cslSchemeId, Long yearId, Long periodId) {
		// Stored as custom parameters of the page about to be shown; afterCreateNewData reads the
		// scheme back from them.
		param.setCustomParam(CSLSCHEME, cslSchemeId);
		param.setCustomParam("yearId", yearId);
		param.setCustomParam("periodId", periodId);
	}

	/** 按体系与合并方案重建主页面中嵌入的组织树 */
	public static void refreshTree(AbstractFormPlugin plugin, IFormView view, Long modelId, Long cslSchemeId, Long yearId, Long periodId) {
		// The sub page id is the one MainPage.getPageIdAndCache stored for this form. If the tree
		// page was never opened, or its view is gone, nothing is rebuilt.
		String pageId = view.getPageCache().get(MainPage.SUB_PAGE_KEY + FORM_ID);
		IFormView treeView = pageId == null ? null : view.getView(pageId);
		if (treeView == null) {
			return;
		}
		// Every OrgTreePlugin on the tree page is rebuilt with the given model and scheme.
		for (IFormPlugin p : treeView.getService(FormViewPluginProxy.class).getPlugIns()) {
			if (p instanceof OrgTreePlugin) {
				((OrgTreePlugin) p).buildTree(modelId, cslSchemeId);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView tree = this.getControl(TREE);
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The scheme id passed through setOrgModuleFilterParam narrows the tree; null or 0 leaves
		// it unfiltered.
		buildTree(LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")),
				LongUtil.toLong(getView().getFormShowParameter().getCustomParam(CSLSCHEME)));
	}

	private void buildTree(Long modelId, Long cslSchemeId) {
		QFilter filter = new QFilter("model", "=", modelId);
		if (cslSchemeId != null && cslSchemeId != 0L) {
			filter.and("cslscheme", "=", cslSchemeId);
		}
		Map<String, TreeNode> nodes = new HashMap<>(16);
		TreeNode root = null;
		// Rows are ordered by level and then dseq, which is what lets a child find its parent
		// already in the map within one pass.
		for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent", filter.toArray(), "level,dseq")) {
			String parentId = org.getString("parent");
			TreeNode node = new TreeNode(parentId, org.getString("id"), org.getString("name"));
			nodes.put(node.getId(), node);
			// For rows A, B under A, and C under B, A becomes the root with B and C nested below
			// it. A later row whose parent is not in the map, including a second top-level row, is
			// not shown.
			TreeNode parent = nodes.get(parentId);
			if (parent != null) {
				parent.addChild(node);
			} else if (root == null) {
				root = node;
			}
		}
		TreeView tree = this.getControl(TREE);
		// Old nodes are cleared before the new root is added; when there are no rows the tree
		// stays empty.
		tree.deleteAllNodes();
		if (root != null) {
			tree.addNode(root);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		IFormView parent = getView().getParentView();
		// Forwarded only when the main page registered treeview_org#treeNodeClick for this page
		// id. Every parent plugin that is a TreeNodeClickListener then receives the same event.
		if (parent != null && MainPage.isListened(parent.getPageCache(), getView().getPageId(), TREE, "treeNodeClick")) {
			for (IFormPlugin p : parent.getService(FormViewPluginProxy.class).getPlugIns()) {
				if (p instanceof TreeNodeClickListener) {
					((TreeNodeClickListener) p).treeNodeClick(evt);
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IFormView parent = getView().getParentView();
		String key = e.getProperty().getName();
		// Here the key is the changed field's name, so each field must be registered separately;
		// every AbstractFormPlugin of the parent receives the same args.
		if (parent != null && MainPage.isListened(parent.getPageCache(), getView().getPageId(), key, "propertyChanged")) {
			for (IFormPlugin p : parent.getService(FormViewPluginProxy.class).getPlugIns()) {
				if (p instanceof AbstractFormPlugin) {
					((AbstractFormPlugin) p).propertyChanged(e);
				}
			}
		}
	}
}
