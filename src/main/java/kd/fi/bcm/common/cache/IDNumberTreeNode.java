/*
 * Holds one dimension member as a tree node. Its attributes are fixed in the constructor. Model,
 * dimension and entity numbers, the parent link, the share-base link and the raw row properties
 * are filled later by MemberReader.buildTree through package-private setters. Linking is
 * two-sided: setParent also appends to the parent's children and setBaseTreeNode appends to the
 * base's shareNodes, so each is called once per node. Tree queries such as getAllChildren walk the
 * children lists recursively and build fresh result lists.
 */
package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 维度成员树节点：成员 id、编码、名称及上下级；共享成员指向其来源成员
 */
public class IDNumberTreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 查找不到成员时返回的节点，id 为 -1
	 */
	public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(-1L, "", "", -1, -1, null,
			StorageTypeEnum.DEFAULT, true, null, 0L, "");

	private final Long id;
	private final String number;
	private final String name;
	private final int level;
	private final int dSeq;
	private final String aggOprt;
	private final StorageTypeEnum storageType;
	private final boolean leaf;
	private final String currency;
	private final Long copyfromId;
	private final String longNumber;

	private String modelNum;
	private String dimNumber;
	private String entityName;
	private IDNumberTreeNode parent;
	private IDNumberTreeNode baseTreeNode;
	/**
	 * children is filled only through setParent on each child, and getChildren hands out this same
	 * list rather than a copy.
	 */
	private final List<IDNumberTreeNode> children = new ArrayList<>();
	private final List<IDNumberTreeNode> shareNodes = new ArrayList<>();
	private final Map<String, Object> properties = new HashMap<>();

	public IDNumberTreeNode(Long id, String number, String name, int level, int dSeq, String aggOprt,
			StorageTypeEnum storageType, boolean leaf, String currency, Long copyfromId, String longNumber) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.level = level;
		this.dSeq = dSeq;
		this.aggOprt = aggOprt;
		this.storageType = storageType;
		this.leaf = leaf;
		this.currency = currency;
		// A null copyfrom id is stored as 0, so getCopyfromId never returns null and a non-share
		// node's value matches the "no source" 0 used in buildTree.
		this.copyfromId = copyfromId == null ? 0L : copyfromId;
		this.longNumber = longNumber;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public int getdSeq() {
		return dSeq;
	}

	public String getAggOprt() {
		return aggOprt;
	}

	public StorageTypeEnum getStorageType() {
		return storageType;
	}

	public boolean isLeaf() {
		return leaf;
	}

	/**
	 * 组织成员的本位币编码
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * 共享成员的来源成员id，非共享成员为 0
	 */
	public Long getCopyfromId() {
		return copyfromId;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public String getModelNum() {
		return modelNum;
	}

	public String getModelNumber() {
		return modelNum;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	/**
	 * 成员所在的实体（成员树表单）编码
	 */
	public String getEntityName() {
		return entityName;
	}

	public IDNumberTreeNode getParent() {
		return parent;
	}

	public Long getParentid() {
		// A root has no parent node, so 0 stands in for the parent id.
		return parent == null ? 0L : parent.getId();
	}

	public List<IDNumberTreeNode> getChildren() {
		return children;
	}

	public List<IDNumberTreeNode> getIDNodeChildrenList() {
		return children;
	}

	/**
	 * 全部下级成员（不含自身），先序
	 */
	public List<IDNumberTreeNode> getAllChildren() {
		// Preorder recursion: for a root with children A (child A1) and B the result is [A, A1,
		// B]. Each call returns a new list that the caller may change freely.
		List<IDNumberTreeNode> all = new ArrayList<>();
		for (IDNumberTreeNode child : children) {
			all.add(child);
			all.addAll(child.getAllChildren());
		}
		return all;
	}

	/**
	 * 按类型取全部下级成员（不含自身），先序：1 仅非明细成员，2 仅明细成员，其余为全部
	 */
	public List<IDNumberTreeNode> getAllChildren(int type) {
		List<IDNumberTreeNode> all = getAllChildren();
		if (type == 1 || type == 2) {
			// Type 2 keeps nodes whose isLeaf is true and type 1 keeps those whose isLeaf is
			// false; for [A, A1, B] with leaves A1 and B, type 2 gives [A1, B] and type 1 gives
			// [A].
			all.removeIf(node -> node.isLeaf() != (type == 2));
		}
		return all;
	}

	public boolean isShare() {
		return storageType == StorageTypeEnum.SHARE;
	}

	/**
	 * 共享成员返回其来源成员，其他返回自身
	 */
	public IDNumberTreeNode getBaseTreeNode() {
		// baseTreeNode is set only for share nodes whose copyfrom member was loaded in the same
		// map by buildTree; otherwise a share node answers with itself.
		return baseTreeNode == null ? this : baseTreeNode;
	}

	public Long getBaseNodeId() {
		return getBaseTreeNode().getId();
	}

	/**
	 * 以本成员为来源的共享成员
	 */
	public List<IDNumberTreeNode> getShareNodes() {
		// Read-only view over the live list, so share nodes linked later still show through it.
		return Collections.unmodifiableList(shareNodes);
	}

	/**
	 * 上级编码_本级编码，根成员为本级编码
	 */
	public String getParent_SonNumber() {
		// Example: a member "101" under parent "100" gives "100_101"; a root "100" gives "100".
		return parent == null ? number : parent.getNumber() + "_" + number;
	}

	public String getParentSonNum() {
		return getParent_SonNumber();
	}

	/**
	 * 虚拟组织编码：共享成员按所在位置区分，为上级编码_本级编码；其他为本级编码
	 */
	public String getVirtualEntity() {
		return isShare() ? getParent_SonNumber() : number;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public boolean isDefault() {
		Object value = properties.get("isdefault");
		// Accepts Boolean.TRUE or any value whose string form is "1", such as the integer 1 or the
		// string "1". A missing key gives "null" and so false.
		return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value));
	}

	void setModelNum(String modelNum) {
		this.modelNum = modelNum;
	}

	void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	void setParent(IDNumberTreeNode parent) {
		this.parent = parent;
		// parent must be non-null. Each call appends to the parent's children, so calling it twice
		// for the same node lists it twice.
		parent.children.add(this);
	}

	void setBaseTreeNode(IDNumberTreeNode base) {
		this.baseTreeNode = base;
		// base must be non-null; like setParent, each call appends to the base's share list.
		base.shareNodes.add(this);
	}

	void putProperty(String key, Object value) {
		properties.put(key, value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof IDNumberTreeNode))
			return false;
		IDNumberTreeNode other = (IDNumberTreeNode) o;
		// entityName takes part in equality but not in hashCode. Equal nodes therefore still hash
		// alike, while same id and number from different entities are unequal.
		return Objects.equals(id, other.id) && Objects.equals(number, other.number)
				&& Objects.equals(entityName, other.entityName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, number);
	}

	@Override
	public String toString() {
		return number + " " + name + " (" + id + ")";
	}
}
