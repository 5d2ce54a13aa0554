/*
 * Gives the template catalog tree its own named search-result type; all behaviour comes from the
 * common SearchResult.
 */
package kd.fi.bcm.formplugin.template;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 模板目录树的搜索结果：命中节点，上一个/下一个逐个定位
 */
public class SearchResult extends kd.fi.bcm.common.util.SearchResult {

	private static final long serialVersionUID = 1L;

	public SearchResult(List<TreeNode> hits) {
		super(hits);
	}
}
