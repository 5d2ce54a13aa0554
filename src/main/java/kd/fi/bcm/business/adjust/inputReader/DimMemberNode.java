/*
 * Holds a resolved member's dimension, id, number and name, copied from the tree node at
 * construction.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.io.Serializable;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 分录单元格录入解析出的维度成员：表格上显示为“编码 名称”
 */
public class DimMemberNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String dimNumber;
	private final long id;
	private final String number;
	private final String name;

	public DimMemberNode(String dimNumber, IDNumberTreeNode node) {
		this.dimNumber = dimNumber;
		this.id = node.getId();
		this.number = node.getNumber();
		this.name = node.getName();
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Gives "number name", e.g. "1001 Cash". AdjustInputMemberReader reads such text back by
		// the part before the space.
		return number + " " + name;
	}
}
