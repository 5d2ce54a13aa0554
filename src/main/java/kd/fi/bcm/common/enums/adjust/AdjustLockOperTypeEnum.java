/*
 * Ties each lock operation to the entity key it locks under, and names one lock storage kind in a
 * nested enum.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 调整分录的加锁操作：每类操作的锁记在所操作的实体下
 */
public enum AdjustLockOperTypeEnum {

	ADJUST_EDIT("bcm_rptadjust"), PAPERTEMPLATE_EDIT("bcm_papertemplate");

	private final String entityKey;

	AdjustLockOperTypeEnum(String entityKey) {
		this.entityKey = entityKey;
	}

	public String entityKey() {
		return entityKey;
	}

	/** 锁的存放方式 */
	public enum LOCKTYPE {
		LOCK_ADJUSTREDIS
	}
}
