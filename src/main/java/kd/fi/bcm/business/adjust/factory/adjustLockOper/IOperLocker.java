package kd.fi.bcm.business.adjust.factory.adjustLockOper;

import java.util.List;
import java.util.Map;

/**
 * 调整分录的加锁器
 */
public interface IOperLocker {

	/** 实体下的全部锁：锁键 -> 锁信息 */
	Map<String, BcmMutexLockDataInfo> getAllLockInfos(String entityKey);

	/** 释放锁；每项含 dataObjId、groupId、entityKey、operationKey、isStrict */
	void batchRelease(List<Map<String, Object>> lockers);
}
