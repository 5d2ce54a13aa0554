/*
 * Builds, expands and prunes platform TreeNode trees for member display, and reads the per-level
 * member limit from model configuration.
 */
package kd.fi.bcm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 成员树展示
 */
public class BCMTreeUtils {

	/**
	 * 树一层最多展示的成员数（体系参数 treeMaxCount，体系 0 为全局），0 为不限
	 */
	public static int getMaxCount(long modelId) {
		String value = ConfigServiceHelper.getStringParam(modelId, "treeMaxCount");
		// Only plain digit text is parsed. Null, blank, negative or other text gives 0, meaning no
		// limit. Digits beyond int range still make parseInt throw.
		return value == null || !value.trim().matches("\\d+") ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * 由扁平列表（id、parentid、name）挂出 parentId 下的子节点，逐层递归
	 */
	public static void setEntryNode(TreeNode parent, List<Map<String, String>> list, String parentId) {
		for (Map<String, String> map : list) {
			// A row whose id equals its own parentid is skipped, so it does not recurse into
			// itself.
			if (parentId != null && parentId.equals(map.get("parentid")) && !parentId.equals(map.get("id"))) {
				// The number is shown when the name is null.
				String text = map.get("name") != null ? map.get("name") : map.get("number");
				TreeNode node = new TreeNode(parentId, map.get("id"), text);
				node.setData(map.get("number"));
				parent.addChild(node);
				// Each matched node rescans the whole list for its children, so building compares
				// every row once per created node.
				setEntryNode(node, list, node.getId());
			}
		}
	}

	/**
	 * 展开所有节点
	 */
	public static void spreadAllNode(TreeNode node) {
		if (node == null) {
			return;
		}
		node.setIsOpened(true);
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				spreadAllNode(child);
			}
		}
	}

	/**
	 * 只留满足条件的节点及其上级(根保留)，返回根
	 */
	public static TreeNode filterTree(TreeNode root, java.util.function.Predicate<TreeNode> keep) {
		// The root is returned even when nothing passes; it is then left with no children.
		keepIf(root, keep);
		return root;
	}

	private static boolean keepIf(TreeNode node, java.util.function.Predicate<TreeNode> keep) {
		List<TreeNode> children = node.getChildren();
		if (children != null) {
			// Children are pruned first, bottom-up, so a node survives when it passes or any
			// descendant passes. removeIf changes the node's own child list in place.
			children.removeIf(c -> !keepIf(c, keep));
		}
		return keep.test(node) || (children != null && !children.isEmpty());
	}
}
