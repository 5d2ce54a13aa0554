/*
 * Save information for a ledger save. It adds a uniqueness flag and merges fixed dimensions
 * instead of replacing them.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.Map;

/**
 * 台账的一次保存：拓展数据的保存信息，另带整组固定维度及是否做唯一性校验
 */
public class StbSaveComInfo extends EDSaveComInfo {

	private static final long serialVersionUID = 1L;

	private boolean uniquecheck;

	public StbSaveComInfo(String modelNumber, String extGroup, String extModelNumber) {
		super(modelNumber, extGroup, extModelNumber);
	}

	/** 固定维度：维度编码 -> 成员编码 */
	public void setFixDim(Map<String, String> fixDims) {
		// Existing fixed dimensions are not cleared; only keys present in fixDims are overwritten.
		// This holds even when the object is used through an EDSaveComInfo reference.
		fixDims.forEach(this::addfixedDimension);
	}

	public boolean isUniquecheck() {
		return uniquecheck;
	}

	/** 为 true 时，维度成员完全相同的已有行按更新处理，不再新增 */
	public void setUniquecheck(boolean uniquecheck) {
		this.uniquecheck = uniquecheck;
	}
}
