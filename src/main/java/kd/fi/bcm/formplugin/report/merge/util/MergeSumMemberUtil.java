/*
 * Rewrites a per-dimension member scope for a sum merge by table. Each number is looked up in the
 * model's member tree. Non-leaf members stored as dynamic calculations are replaced by their leaf
 * descendants, and every other number is kept as it is.
 */
package kd.fi.bcm.formplugin.report.merge.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 按表合并汇总的成员范围处理
 */
public class MergeSumMemberUtil {

	private MergeSumMemberUtil() {
	}

	/** 动态计算成员不存数，换成其下的明细成员；其他成员原样保留 */
	public static Map<String, Set<String>> replaceDynamicMemberToLeafMember(Long modelId, Map<String, Set<String>> scope) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		// The result is a new map, and the input scope is left unchanged.
		Map<String, Set<String>> result = new HashMap<>(scope.size());
		scope.forEach((dim, members) -> {
			// The set keeps first-seen order and drops duplicates. Example: a dynamic parent P
			// with leaves L1 and L2, followed by an explicit L1, gives [L1, L2].
			Set<String> replaced = new LinkedHashSet<>();
			for (String number : members) {
				IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, number);
				// Numbers not found in the tree are kept as given.
				if (node != null && node != IDNumberTreeNode.NotFoundTreeNode
						&& node.getStorageType() == StorageTypeEnum.DYNAMIC && !node.isLeaf()) {
					// Only leaf descendants are added; intermediate non-leaf children are dropped.
					node.getAllChildren().stream().filter(IDNumberTreeNode::isLeaf).forEach(c -> replaced.add(c.getNumber()));
				} else {
					replaced.add(number);
				}
			}
			result.put(dim, replaced);
		});
		return result;
	}
}
