/*
 * Keeps mutual-exclusion locks in a static in-process map, first by entity key and then by a
 * group|data|operation key, each entry holding who took the lock and when. request takes a lock,
 * getAllLockInfos lists the locks and batchRelease removes them.
 */
package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 锁放在分布式缓存中的加锁器（进程内的缓存）：锁键为 实体|分组|数据|操作
 */
public class AdjustRedisOperLocker implements IOperLocker {

	private static final Map<String, Map<String, BcmMutexLockDataInfo>> LOCKS = new ConcurrentHashMap<>();

	private static String lockKey(Object groupId, Object dataObjId, Object operationKey) {
		// Parts are joined by their string form, so a null part becomes "null" in the key, the
		// same way in request and in batchRelease.
		return groupId + "|" + dataObjId + "|" + operationKey;
	}

	/** 当前用户加锁；已被锁时返回 false */
	public boolean request(String entityKey, String groupId, String dataObjId, String operationKey) {
		RequestContext ctx = RequestContext.get();
		BcmMutexLockDataInfo info = new BcmMutexLockDataInfo(operationKey, entityKey, groupId, dataObjId, ctx.getUserId(),
				String.valueOf(System.currentTimeMillis()), ctx.getClient());
		// putIfAbsent is atomic, so of two concurrent requests for the same key only one gets
		// true. A repeated request by the same holder also returns false.
		return LOCKS.computeIfAbsent(entityKey, k -> new ConcurrentHashMap<>())
				.putIfAbsent(lockKey(groupId, dataObjId, operationKey), info) == null;
	}

	@Override
	public Map<String, BcmMutexLockDataInfo> getAllLockInfos(String entityKey) {
		// Returns a sorted copy, so changes to it leave the stored locks alone. An unknown entity
		// gives an empty map.
		return new TreeMap<>(LOCKS.getOrDefault(entityKey, new ConcurrentHashMap<>()));
	}

	/** 严格释放（isStrict）只放当前用户持有的锁，否则不论持有人 */
	@Override
	public void batchRelease(List<Map<String, Object>> lockers) {
		String userId = RequestContext.get().getUserId();
		for (Map<String, Object> locker : lockers) {
			Map<String, BcmMutexLockDataInfo> locks = LOCKS.get(String.valueOf(locker.get("entityKey")));
			if (locks == null) {
				continue;
			}
			String key = lockKey(locker.get("groupId"), locker.get("dataObjId"), locker.get("operationKey"));
			BcmMutexLockDataInfo info = locks.get(key);
			// A missing entity or key is skipped. The holder check applies only when isStrict is
			// Boolean TRUE, so a missing flag releases the lock whoever holds it.
			if (info != null && (!Boolean.TRUE.equals(locker.get("isStrict")) || userId.equals(info.getUserId()))) {
				locks.remove(key);
			}
		}
	}
}
