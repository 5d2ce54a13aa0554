/*
 * Contract for the tree sub-page on the left of the entry page, used for the template and
 * organisation trees. It handles node clicks, positions on a template node and tracks the active
 * tree tab. As a SubPage it ignores dealMsg and reads its trees from the form's page cache by key.
 */
package kd.fi.bcm.formplugin.adjust.model;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * 分录页面左侧的树子页面(组织树、模板树)：节点点击转给主页面，主页面按操作名反射调用这里的方法
 */
public interface ITreePage extends SubPage {

	void templateTreeNodeClick(TreeNodeEvent e);

	void orgTreeNodeClick(TreeNodeEvent e);

	/** 定位到模板节点 */
	void templateTreeNodeCheck(Long templateId);

	String getActiveTreeTabKey();

	void activeTreeTab(String tabKey);

	/** 发送方：本页面的表单 */
	String getSender();

	/** 主页面的命令都以反射(CommandParam.setReFlect)调用，不走这里 */
	@Override
	default void dealMsg(CommandParam com) {
	}

	/** 页面缓存中的树 */
	default TreeModel<AbstractTreeNode<Object>> getTreeModel(IFormView view, String cacheKey) {
		return TreeModel.toTreeModel(view.getPageCache(), cacheKey);
	}
}
