/*
 * Returns the locker for a lock type.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * 按锁的存放方式取加锁器
 */
public class AdjustLockOperFactory {

	/**
	 * A single shared instance, so every caller works on the same lock store.
	 */
	private static final IOperLocker REDIS_LOCKER = new AdjustRedisOperLocker();

	public static IOperLocker getLockerInstance(AdjustLockOperTypeEnum.LOCKTYPE lockType) {
		switch (lockType) {
		case LOCK_ADJUSTREDIS:
		// Every lock type, known or not, gets the same locker.
		default:
			return REDIS_LOCKER;
		}
	}
}
