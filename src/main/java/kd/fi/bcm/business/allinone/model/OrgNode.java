/*
 * Wraps an IDNumberTreeNode member together with a list of child nodes; id, number and leaf state
 * are all read through the member. Children start empty and callers fill them through the live
 * list from getChildren, so isLeaf reflects the member's tree, not whether children were added.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 合并执行的组织节点：组织成员及已展开的下级组织
 */
public class OrgNode {

	private final IDNumberTreeNode member;
	private final List<OrgNode> children = new ArrayList<>();

	public OrgNode(IDNumberTreeNode member) {
		this.member = member;
	}

	public IDNumberTreeNode getMember() {
		return member;
	}

	public Long getId() {
		return member.getId();
	}

	public String getNumber() {
		return member.getNumber();
	}

	public boolean isLeaf() {
		return member.isLeaf();
	}

	public List<OrgNode> getChildren() {
		return children;
	}
}
