/*
 * Lists and archives data-lock scopes for the scenario, year and period chosen in three
 * single-member pickers that allow only leaf members. Setup registers those pickers and the
 * toolbar listener, and afterCreateNewData fills the selections and shows whether they are
 * archived. Toolbar clicks first require a lock dimension for the current model, then search,
 * archive or unarchive. Any property change reruns the search. Scope records of type "0" fill the
 * grid, and the presence of a type "1" record means the selection is archived.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 分段锁定归档列表插件
 */
public class DataLockBackupList extends AbstractBaseListPlugin {

	/**
	 * Order matters: index 0 is scenario, 1 is year and 2 is period, and every method reads the
	 * keys by position.
	 */
	private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		// Each dimension key is put into the map with the LEAF type before the map configures the
		// pickers.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
		// 按钮监听
		addItemClickListeners("toolbarap", "backup");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		refreshBillByUserSelect(dimKeys, false);
		// 获取是否已经归档
		setBackupStatus();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String key = evt.getItemKey();
		// The ids are read before the key is checked, and an empty picker yields 0 rather than
		// failing.
		long sceneId = this.getCtrlId(dimKeys.get(0));
		long yearId = this.getCtrlId(dimKeys.get(1));
		long periodId = this.getCtrlId(dimKeys.get(2));

		long lockDim = DataLockHelper.getLockDim(getModelId());
		// The lock-dimension check covers every button, including search.
		if (lockDim == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先设置分段维度。", "DataLockDisplayList_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// Any other key falls through and does nothing.
		switch (key) {
			case "search":
				search();
				break;
			case "backup":// 归档
				backup(getModelId(), sceneId, yearId, periodId);
				break;
			case "redobackup":// 反归档
				redoBackup(getModelId(), sceneId, yearId, periodId);
				break;
		}
	}

	private void search() {
		this.setBackupStatus();
		String sceneNum = this.getCtrlNumber(dimKeys.get(0));
		String yearNum = this.getCtrlNumber(dimKeys.get(1));
		String periodNum = this.getCtrlNumber(dimKeys.get(2));

		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and("scene", "=", sceneNum);
		filter.and("year", "=", yearNum);
		filter.and("period", "=", periodNum);
		// Only type "0" scopes are listed here, while isBackup looks for type "1".
		filter.and("type", "=", "0");
		DynamicObject[] members = BusinessDataServiceHelper.load("bcm_lockscope",
				"id,stage.number,currency,type,scheme.number,lockdim,modifier,modifytime", filter.toArray());
		IDataModel model = this.getModel();
		// The grid is cleared before the empty check, so a search with no matches leaves it empty
		// rather than showing stale rows.
		model.deleteEntryData("entryentity");
		if (members.length == 0) {
			return;
		}
		// 获取机构
		Set<Long> ids = Arrays.stream(members).map(m -> m.getLong("id")).collect(Collectors.toSet());
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_lockscopeorg", "lockscope,org", new QFilter(
				"lockscope", "in", ids).toArray());
		Map<Long, Set<String>> orgMap = new HashMap<>(16);
		// A scope with several organizations, say A and B, gets the set {A, B}, later shown as
		// "A;B" in no fixed order.
		orgs.forEach(o -> orgMap.computeIfAbsent(o.getLong("lockscope"), k -> new HashSet<>())
				.add(o.getString("org")));
		model.getDataEntity(true);
		// Rows are created in one batch and then filled by index in the order of the members
		// array.
		model.batchCreateNewEntryRow("entryentity", members.length);
		int row = 0;
		for (DynamicObject member : members) {
			DynamicObject rowObj = model.getEntryRowEntity("entryentity", row++);
			rowObj.set("stage", member.getString("stage.number"));
			rowObj.set("plan", member.getString("scheme.number"));
			rowObj.set("currency", member.getString("currency"));
			rowObj.set("lockdim", member.getString("lockdim"));
			rowObj.set("modifier", member.get("modifier"));
			rowObj.set("modifytime", member.get("modifytime"));
			Set<String> orgNum = orgMap.get(member.getLong("id"));
			// A scope with no organization rows leaves its org cell unset.
			if (orgNum != null) {
				rowObj.set("org", String.join(";", orgNum));
			}
		}
		this.getView().updateView();
	}

	private void backup(long modelId, long sceneId, long yearId, long periodId) {
		LockScopeServiceHelper.archiving(modelId, sceneId, yearId, periodId);
		// The status is refreshed after the service call, and the success notice appears whenever
		// archiving returns without throwing.
		this.setBackupStatus();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("归档成功。", "DataLockBackupList_3", "fi-bcm-formplugin",
						new Object[0]));
	}

	private void redoBackup(long modelId, long sceneId, long yearId, long periodId) {
		LockScopeServiceHelper.antiArchiving(modelId, sceneId, yearId, periodId);
		this.setBackupStatus();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("反归档成功。", "DataLockBackupList_4", "fi-bcm-formplugin",
						new Object[0]));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if ("model".equals(propertyName)) {
			// A copy is passed so the callee gets its own list and the shared constant list is not
			// handed over.
			this.propertyChangedModelUse(new ArrayList<>(dimKeys));
		}
		// The search runs after every property change, not only after a model change.
		search();
	}

	private void setBackupStatus() {
		Long modelId = this.getModelId();
		String sceneNum = this.getCtrlNumber(dimKeys.get(0));
		String yearNum = this.getCtrlNumber(dimKeys.get(1));
		String periodNum = this.getCtrlNumber(dimKeys.get(2));
		// The status is computed only when the model and all three pickers have values, and
		// otherwise it is cleared to null.
		if (modelId != null && sceneNum != null && yearNum != null && periodNum != null) {
			boolean isBackup = isBackup(modelId, sceneNum, yearNum, periodNum);
			this.getModel().setValue("backupstatus",
					isBackup ? ResManager.loadKDString("已归档", "DataLockBackupList_1", "fi-bcm-formplugin",
							new Object[0])
							: ResManager.loadKDString("未归档", "DataLockBackupList_2", "fi-bcm-formplugin",
									new Object[0]));
		} else {
			this.getModel().setValue("backupstatus", null);
		}
	}

	private String getCtrlNumber(String ctl) {
		DynamicObject obj = (DynamicObject) this.getModel().getValue(ctl);
		// Returns null when the picker is empty, which setBackupStatus uses to clear the status.
		return obj != null ? obj.getString("number") : null;
	}

	private long getCtrlId(String ctl) {
		DynamicObject obj = (DynamicObject) this.getModel().getValue(ctl);
		// Returns 0 when the picker is empty.
		return obj != null ? obj.getLong("id") : 0L;
	}

	private boolean isBackup(long modelId, String scenario, String year, String period) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("scene", "=", scenario);
		filter.and("year", "=", year);
		filter.and("period", "=", period);
		// The selection counts as archived if at least one type "1" scope exists with the same
		// model and the same scenario, year and period numbers.
		filter.and("type", "=", "1");
		return QueryServiceHelper.exists("bcm_lockscope", filter.toArray());
	}
}
