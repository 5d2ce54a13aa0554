/*
 * Keeps a list of tree search hits with a cursor that next moves forward or back. getPath splits
 * the comma-joined id path stored in paths at the cursor's position.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树搜索结果：命中节点及其路径（逗号连接的节点 id），上一个/下一个逐个定位
 */
public class SearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<TreeNode> hits;

	private List<String> paths = new ArrayList<>();

	/**
	 * -1 means there is no current hit, so next(1) returns the first hit and getPath returns an
	 * empty list.
	 */
	private int index = -1;

	public SearchResult(List<TreeNode> hits) {
		this.hits = hits;
	}

	public void setPath(List<String> paths) {
		this.paths = paths;
	}

	/**
	 * 向后（step > 0）或向前（step < 0）移动，越界时返回 null 并停在原处
	 */
	public TreeNode next(int step) {
		int i = index + step;
		if (i < 0 || i >= hits.size()) {
			return null;
		}
		index = i;
		return hits.get(i);
	}

	/**
	 * 当前命中节点路径上的节点 id（自根起）
	 */
	public List<String> getPath() {
		if (index < 0 || index >= paths.size()) {
			return new ArrayList<>();
		}
		return Arrays.asList(paths.get(index).split(","));
	}
}
