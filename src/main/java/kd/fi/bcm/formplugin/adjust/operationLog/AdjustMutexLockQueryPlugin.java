/*
 * Lists the mutex locks held by adjustment operations and lets the user release the selected ones.
 * When the form opens, and on the query button, doQuery asks the locker of each lock operation
 * type for its lock records, keeping only Redis lockers, and rewrites the grid rows from them. The
 * release button builds one key map per selected row from the same grid fields, releases them in
 * one batch and queries again.
 */
package kd.fi.bcm.formplugin.adjust.operationLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustLockOperFactory;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.AdjustRedisOperLocker;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.BcmMutexLockDataInfo;
import kd.fi.bcm.business.adjust.factory.adjustLockOper.IOperLocker;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.dataquery.MainQueryPlugin;

/**
 * 查询并释放调整互斥锁
 *
 */
public class AdjustMutexLockQueryPlugin extends MainQueryPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		doQuery();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String entryEntity = "entryentity";
		switch (evt.getItemKey()) {
		case "btn_query":
			doQuery();
			break;
		case "btn_deletelock":
			// 解锁
			EntryGrid entryGrid = (EntryGrid) getControl(entryEntity);
			// Every selected row is released through the Redis adjustment locker, whichever
			// operation type listed it.
			IOperLocker locker = AdjustLockOperFactory.getLockerInstance(AdjustLockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTREDIS);
			List<Map<String, Object>> lockers = new ArrayList<>(entryGrid.getSelectRows().length);
			for (int row : entryGrid.getSelectRows()) {
				// The map keys are built from the grid fields filled in doQuery, so renaming a
				// grid field here or there breaks the release.
				lockers.add(MapInitHelper.ofMap("dataObjId", this.getModel().getValue("dataobjid", row),
						"groupId", this.getModel().getValue("groupid", row),
						"entityKey", this.getModel().getValue("entitykey", row),
						"isStrict", true, "operationKey", this.getModel().getValue("operationkey", row)));

			}
			locker.batchRelease(lockers);
			// Reloading after release removes the freed locks from the grid.
			doQuery();
			getView().showSuccessNotification(ResManager.loadKDString("锁释放成功。",
					"AdjustMutexLockQueryPlugin_1", "fi-bcm-formplugin", new Object[0]));
			break;
		default:
			break;
		}
	}

	private void doQuery() {
		List<BcmMutexLockDataInfo> lockDataInfoList = new ArrayList<>(16);
		for (AdjustLockOperTypeEnum lockOperType : AdjustLockOperTypeEnum.values()) {
			// The enum value is mapped to a locker type first; lockers that are not Redis-backed
			// add nothing.
			IOperLocker locker = AdjustLockOperFactory.getLockerInstance(AdjustApplicationLocker.getLockType(lockOperType));
			if (locker instanceof AdjustRedisOperLocker) {
				lockDataInfoList.addAll(locker.getAllLockInfos(lockOperType.entityKey()).values());
			}
		}
		// Clearing every existing row first keeps repeated queries from appending duplicate rows.
		this.getModel().deleteEntryRows("entryentity", IntStream.range(0, this.getModel().getEntryRowCount("entryentity")).toArray());
		if (!CollectionUtil.isEmpty(lockDataInfoList)) {
			int row = 0;
			// The rows are created in one batch, and the running row counter fills them in list
			// order.
			this.getModel().batchCreateNewEntryRow("entryentity", lockDataInfoList.size());
			this.getModel().beginInit();
			for (BcmMutexLockDataInfo lockDataInfo : lockDataInfoList) {
				this.getModel().setValue("operationkey", lockDataInfo.getOperationKey(), row);
				this.getModel().setValue("entitykey", lockDataInfo.getEntityNumber(), row);
				this.getModel().setValue("groupid", lockDataInfo.getGroupId(), row);
				this.getModel().setValue("dataobjid", lockDataInfo.getDataObjId(), row);
				this.getModel().setValue("user", LongUtil.toLong(lockDataInfo.getUserId()), row);
				// The stored locked time is converted to a long and read as epoch milliseconds.
				this.getModel().setValue("locketime", new Date(LongUtil.toLong(lockDataInfo.getLockedTime())), row);
				this.getModel().setValue("client", lockDataInfo.getClient(), row);
				row++;
			}
			this.getModel().endInit();
		}
		// The grid is redrawn explicitly after the model changes.
		this.getView().updateView("entryentity");
	}

	/**
	 * Left empty so messages passed to setMsg are not shown.
	 */
	@Override
	protected void setMsg(String msg) {
		// 不弹框
	}
}
