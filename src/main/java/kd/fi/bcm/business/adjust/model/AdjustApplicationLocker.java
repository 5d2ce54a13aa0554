/*
 * Maps each adjustment lock operation to a lock storage type, which AdjustLockOperFactory turns
 * into a locker.
 */
package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * 调整分录加锁：各类加锁操作的锁存放方式
 */
public class AdjustApplicationLocker {

	/** 调整分录的锁都放在分布式缓存中 */
	public static AdjustLockOperTypeEnum.LOCKTYPE getLockType(AdjustLockOperTypeEnum lockOperType) {
		return AdjustLockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTREDIS;
	}
}
