/*
 * Decides for each dimension whether an entry may hold a non-detail member, and walks a chosen
 * member down to the member it resolves to. Entity and InternalCompany get the common picker;
 * every other dimension gets the leaf-only picker.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;

/**
 * 分录维度成员的选择范围：组织类维度可以选非明细成员（由成员定位到其下的明细成员），其他维度只能选明细成员
 */
public class AdjustDimRedirectHelper {

	/** 可以选非明细成员的维度 */
	private static final List<String> REDIRECT_DIMS = Arrays.asList("Entity", "InternalCompany");

	private AdjustDimRedirectHelper() {
	}

	/** 维度不能由非明细成员定位 */
	public static boolean isNoSupportRedirct(String dimNumber) {
		// The match is exact and case-sensitive on the dimension number; a null number counts as
		// not supported.
		return !REDIRECT_DIMS.contains(dimNumber);
	}

	/** 分录中选维度成员的选择器类型：组织类维度为普通，其他只列明细成员 */
	public static SingleF7TypeEnum getSingeF7Type(String dimNumber) {
		return isNoSupportRedirct(dimNumber) ? SingleF7TypeEnum.LEAF : SingleF7TypeEnum.COMMON;
	}

	/**
	 * 选中的成员定位到的明细成员：明细成员为其自身；非明细成员只有一个下级时定位到该下级（逐级），否则为其自身
	 */
	public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String entityNumber, DynamicObject member) {
		IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNumber, member.getLong("id"));
		// The walk stops at a leaf, at a node with zero or several children, or when the lookup
		// found nothing. E.g. A has one child B, and B has children C and D: the result is B. The
		// not-found node is returned unchanged.
		while (node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf() && node.getChildren().size() == 1) {
			node = node.getChildren().get(0);
		}
		return node;
	}
}
