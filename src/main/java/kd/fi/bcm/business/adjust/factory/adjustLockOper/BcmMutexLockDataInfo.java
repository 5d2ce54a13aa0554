/*
 * Immutable record of one lock, created by AdjustRedisOperLocker.request and returned by
 * getAllLockInfos.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import java.io.Serializable;

/**
 * 一把互斥锁的信息：操作、实体、分组、数据、持有人、加锁时间（毫秒）与客户端
 */
public class BcmMutexLockDataInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String operationKey;
	/**
	 * The entity key the lock was filed under.
	 */
	private final String entityNumber;
	private final String groupId;
	private final String dataObjId;
	/**
	 * User id from the request context at lock time; strict release compares against it.
	 */
	private final String userId;
	/**
	 * Milliseconds since the epoch, as text, taken when the lock was requested.
	 */
	private final String lockedTime;
	private final String client;

	public BcmMutexLockDataInfo(String operationKey, String entityNumber, String groupId, String dataObjId, String userId,
			String lockedTime, String client) {
		this.operationKey = operationKey;
		this.entityNumber = entityNumber;
		this.groupId = groupId;
		this.dataObjId = dataObjId;
		this.userId = userId;
		this.lockedTime = lockedTime;
		this.client = client;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getDataObjId() {
		return dataObjId;
	}

	public String getUserId() {
		return userId;
	}

	public String getLockedTime() {
		return lockedTime;
	}

	public String getClient() {
		return client;
	}
}
