/*
 * Immutable value holding one dimension of a budget-system dataset: its number, its name and the
 * entity its members live in, all fixed at construction and serializable.
 */
package kd.fi.bcm.business.vo;

import java.io.Serializable;

/**
 * 预算体系数据集的一个维度：编码、名称与成员所在的实体（成员模型）
 */
public class EbDimVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String number;
	private final String name;
	private final String memberModel;

	public EbDimVo(String number, String name, String memberModel) {
		this.number = number;
		this.name = name;
		this.memberModel = memberModel;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getMemberModel() {
		return memberModel;
	}
}
