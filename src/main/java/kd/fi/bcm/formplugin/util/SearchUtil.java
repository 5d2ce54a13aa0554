/*
 * Searches a tree of TreeNode objects kept as JSON in the page cache and drives a TreeView to
 * select, check, focus and expand the matches. searchMember deserializes the tree and collects
 * nodes whose text contains the search text, ignoring case, in depth-first pre-order. It then
 * selects the first match and stores the serialized match list and a focus index of 0 in the page
 * cache. getLeftOrRight reads that list and index back to step to the previous or next match, so
 * it needs an earlier search that wrote them under "resultlist" and "focus". expand opens every
 * ancestor of a node by walking parent ids upward.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.function.Predicate;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;

public class SearchUtil {

	/**
	 * Page-cache key for the Base64-serialized list of matches written by the five-argument
	 * searchMember.
	 */
	public static final String ResultList = "resultlist";

	/**
	 * Page-cache key for the index, as a decimal string, of the match that currently has focus in
	 * that list.
	 */
	public static final String Focus = "focus";

	/**
	 * Returns root and every descendant that satisfies p, in depth-first pre-order: a node comes
	 * before its children, and children keep their list order. Example: root A with children B
	 * (which has child C) and D gives A, B, C, D when all match. A null children list marks a
	 * leaf.
	 */
	public static List<TreeNode> seekChildrenIf(TreeNode root, Predicate<TreeNode> p) {
		Recorder<List<TreeNode>> r = new Recorder<List<TreeNode>>(new ArrayList<TreeNode>());
		if (p.test(root)) {
			r.getRecord().add(root);
		}
		if (root.getChildren() != null) {
			cycleSeekNodes(root, p, r);
		}
		return r.getRecord();
	}

	/**
	 * Tests each child and appends it to the shared record before descending into it, which gives
	 * the pre-order; recursion depth grows with tree depth.
	 */
	private static void cycleSeekNodes(TreeNode node, Predicate<TreeNode> p, Recorder<List<TreeNode>> r) {
		List<TreeNode> children = node.getChildren();
		children.forEach(t -> {
			if (p.test(t)) {
				r.getRecord().add(t);
			}
			if (t.getChildren() != null) {
				cycleSeekNodes(t, p, r);
			}

		});
	}

	/**
	 * Flattens the whole tree in the same pre-order as seekChildrenIf, with root always first.
	 */
	public static List<TreeNode> getNodeList(TreeNode root) {
		Recorder<List<TreeNode>> r = new Recorder<List<TreeNode>>(new ArrayList<TreeNode>());
		r.getRecord().add(root);
		if (root.getChildren() != null) {
			addChildren2List(root, r);
		}
		return r.getRecord();

	}

	private static void addChildren2List(TreeNode node, Recorder<List<TreeNode>> r) {

		List<TreeNode> children = node.getChildren();
		children.forEach(t -> {
			r.getRecord().add(t);
			if (t.getChildren() != null) {
				addChildren2List(t, r);
			}

		});
	}

	/**
	 * Breadth-first walk: queue holds the nodes still to visit and result records the visiting
	 * order, level by level. Example: A with children B (which has child C) and D gives A, B, D,
	 * C.
	 */
	public static Queue<TreeNode> getQueue(TreeNode root) {
		Queue<TreeNode> queue = new LinkedList<TreeNode>();
		Queue<TreeNode> result = new LinkedList<TreeNode>();
		queue.add(root);
		while (!queue.isEmpty()) {
			TreeNode node = queue.poll();
			result.add(node);
			List<TreeNode> children = node.getChildren();
			if (children != null) {
				for (TreeNode child : children) {
					queue.add(child);
				}
			}

		}
		return result;
	}

	/**
	 * Expands parentid, then looks up the node with that id in a freshly flattened tree and moves
	 * to its parent id, until the id equals the root id or is empty; root is expanded last.
	 * parentid must not be null, since equals is called on it.
	 */
	public static void expand(String parentid, TreeView treeView, TreeNode root) {

		while (!(parentid.equals(root.getId()) || parentid.equals(""))) {
			treeView.expand(parentid);
			List<TreeNode> nodes = SearchUtil.getNodeList(root);
			for (TreeNode node : nodes) {
				if (node.getId().equals(parentid)) {
					parentid = node.getParentid();
					break;
				}
			}
		}
		treeView.expand(root.getId());
	}

	/**
	 * Acts only on the first match: it clicks and checks the node, expands its ancestors so it is
	 * visible, then focuses it. nodes must not be empty.
	 */
	private static void selectNode(List<TreeNode> nodes, TreeView tree, TreeNode root) {
		TreeNode fnode = nodes.get(0);
		tree.treeNodeClick(fnode.getParentid(), fnode.getId());
		tree.checkNode(fnode);
		SearchUtil.expand(fnode.getParentid(), tree, root);
		tree.focusNode(fnode);
	}

	/**
	 * Reads the tree with get under treeCacheName and shows a no-data tip, returning null, when
	 * that entry is absent or nothing matches. Both sides are lowercased with the English locale
	 * before the substring test, so an empty text matches every node. On success it stores the
	 * matches under the fixed keys, resets focus to 0 and returns the first match.
	 */
	public static TreeNode searchMember(String text, IFormView view, IPageCache pageCache, TreeView treeView,
			String treeCacheName) {

		String tree = pageCache.get(treeCacheName);
		if (tree == null) {
			view.showTipNotification(MessageConstant.getNO_DATA());
			return null;
		}
		TreeNode root = SerializationUtils.fromJsonString(tree, TreeNode.class);
		List<TreeNode> nodes = SearchUtil.seekChildrenIf(root,
				p -> p.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
		if (!nodes.isEmpty()) {
			SearchUtil.selectNode(nodes, treeView, root);
			pageCache.put(ResultList, SerializationUtils.serializeToBase64(nodes));
			pageCache.put(Focus, "0");
			return nodes.get(0);
		} else {
			view.showTipNotification(MessageConstant.getNO_DATA());
			return null;
		}

	}

	/**
	 * Runs the same search as the five-argument overload, but reads the tree with getBigObject,
	 * stores the matches and focus index under the caller's keys resultList and focus, and returns
	 * nothing.
	 */
	public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeView treeView,
			String treeCacheName, String resultList, String focus) {

		String treeCache = pageCache.getBigObject(treeCacheName);

		if (treeCache == null) {
			view.showTipNotification(MessageConstant.getNO_DATA());
			return;
		}
		TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
		List<TreeNode> nodes = SearchUtil.seekChildrenIf(root,
				p -> p.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
		if (!nodes.isEmpty()) {
			SearchUtil.selectNode(nodes, treeView, root);
			pageCache.put(resultList, SerializationUtils.serializeToBase64(nodes));
			pageCache.put(focus, "0");
		} else {
			view.showTipNotification(MessageConstant.getNO_DATA());
		}

	}

	/**
	 * Moves to the previous match when key equals btns[0] and to the next match otherwise. At
	 * either end it shows a first-item or last-item tip and returns null without changing
	 * anything. Example: three matches, focus 1, next button: focus becomes 2; node 2 is checked,
	 * focused and clicked, and its ancestors are expanded; node 1 is unchecked; the pair (id of
	 * node 1, id of node 2) is returned.
	 */
	public static Pair<String, String> getLeftOrRight(IPageCache pageCache, IFormView view, String key,
			TreeView treeView, String[] btns, String treeCacheName) {

		String rowcache = pageCache.get("resultlist");
		if (rowcache == null) {
			view.showTipNotification(MessageConstant.getNO_DATA());
			return null;
		}
		List<TreeNode> rowList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rowcache);
		// Integer.parseInt throws NumberFormatException if "focus" is absent or not numeric, so
		// "focus" must be written together with "resultlist".
		int rowCount = Integer.parseInt(pageCache.get("focus"));
		TreeNode beforeFocusNode;
		if (btns[0].equals(key)) {
			if (0 == rowCount) {
				view.showTipNotification(MessageConstant.getSELECT_FIRST());
				return null;
			}
			beforeFocusNode = rowList.get(rowCount);
			rowCount--;
		} else {
			if (rowList.size() - 1 == rowCount) {
				view.showTipNotification(MessageConstant.getSELECT_LAST());
				return null;
			}
			beforeFocusNode = rowList.get(rowCount);
			rowCount++;
		}
		pageCache.put("focus", String.valueOf(rowCount));
		TreeNode focusNode = rowList.get(rowCount);
		TreeNode root = SerializationUtils.fromJsonString(pageCache.get(treeCacheName), TreeNode.class);
		treeView.checkNode(focusNode);
		treeView.focusNode(focusNode);
		treeView.uncheckNode(beforeFocusNode.getId());
		treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
		SearchUtil.expand(focusNode.getParentid(), treeView, root);
		return new Pair<String, String>(beforeFocusNode.getId(), focusNode.getId());

	}

	/**
	 * Returns matching nodes using the same case-insensitive test as searchMember, but in the
	 * breadth-first order from getQueue; it touches neither cache nor view.
	 */
	public static List<TreeNode> getList(String text, TreeNode root) {
		List<TreeNode> nodes = new ArrayList<>();
		Queue<TreeNode> queue = getQueue(root);
		while (!queue.isEmpty()) {
			TreeNode node = queue.poll();
			if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
				nodes.add(node);
			}
		}
		return nodes;
	}

}
