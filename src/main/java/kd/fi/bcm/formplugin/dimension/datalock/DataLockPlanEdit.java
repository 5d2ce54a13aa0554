/*
 * Edits one data lock plan for a model in a dialog. When opened with a plan id, it copies the
 * plan's header fields and its year, year scope and period rows into the form. While editing, it
 * limits year and period lookups to leaf members of the model and keeps each row's year and year
 * scope consistent. On confirm it checks the number, the rows and duplicates, rebuilds the plan's
 * rows from the form and writes a log. It then saves the plan and its permission class in one
 * transaction, writes an operation log, returns true to the parent and closes.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * The plugin registers itself as the F7 listener for the year and periods fields, so
 * beforeF7Select only sees those two lookups.
 */
public class DataLockPlanEdit extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String YEAR = "year";
	private static final String PERIODS="periods";
	/**
	 * These keys name fields shared by the header model, the entry rows and the stored plan, so
	 * load and save copy values under the same names.
	 */
	private static final String YEAR_SCOPE="yearscope";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar items addrow and deleterow reach itemClick, while the cancel and confirm buttons
		// reach click.
		addItemClickListeners("advcontoolbarap");
		addClickListeners("btn_cancel","btn_confirm");
		((BasedataEdit) this.getControl(YEAR)).addBeforeF7SelectListener(this);
		((BasedataEdit) this.getControl(PERIODS)).addBeforeF7SelectListener(this);
		// The permission class lookup is filtered by the model id passed in the KEY_MODEL_ID
		// custom parameter.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The base filter limits choices to leaf members of the current model that are not of
        // label storage type.
        QFilter filter = new QFilter("model","=", getModelId());
        filter.and("isleaf", "=", true);
        filter.and("storagetype", "!=", StorageTypeEnum.LABEL.getOIndex());
		if (YEAR.equals(name)){
			// Relative members are excluded so that a row always refers to a concrete year or
			// period rather than one that moves with the current date.
			filter.and("number","not in", Lists.newArrayList("LastYear","CurrentYear"));
		}else if (PERIODS.equals(name)){
			filter.and("number","not in", Lists.newArrayList("LastPeriod","CurrentPeriod"));
		}
		((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// The change is applied to the current entry row, so this assumes the edited cell belongs
		// to that row.
		int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (YEAR.equals(propertyName)){
			// Picking a year where there was none sets the scope to THISYEAR, and clearing a year
			// sets it to ALLYEAR; changing one year to another leaves the scope unchanged.
			if (e.getChangeSet()[0].getOldValue() == null){
				this.getModel().setValue(YEAR_SCOPE,YearScopeEnum.THISYEAR.getValue(),index);
				this.getView().updateView(YEAR_SCOPE,index);
			}else {
				if (newValue == null) {
					this.getModel().setValue(YEAR_SCOPE, YearScopeEnum.ALLYEAR.getValue(), index);
					this.getView().updateView(YEAR_SCOPE, index);
				}
			}
		} else if (YEAR_SCOPE.equals(propertyName)){
			// A row without a year can only have scope ALLYEAR, so any other choice is reset to
			// it; choosing ALLYEAR on a row that has a year clears that year.
			if (this.getModel().getEntryRowEntity(ENTRY_ENTITY,index).get(YEAR) == null){
				this.getModel().setValue(YEAR_SCOPE,YearScopeEnum.ALLYEAR.getValue(),index);
				this.getView().updateView(YEAR_SCOPE,index);
			}else {
				if (YearScopeEnum.ALLYEAR.getValue().equals(newValue)){
					this.getModel().setValue(YEAR,null,index);
					this.getView().updateView(YEAR,index);
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A non-empty pkId means an existing plan is being edited; otherwise the form starts as a
		// new plan.
		String param = (String) customParams.get("pkId");
		long modelId=LongUtil.toLong(customParams.get("KEY_MODEL_ID"));
		IDataModel model = this.getModel();
		// The lock dimension of the model is set both for new plans and when editing.
		model.setValue("dimension",DataLockHelper.getLockDim(modelId));
		if (StringUtils.isNotEmpty(param)){
			// The id is kept in the page cache, although the confirm path reads pkId from the
			// custom parameters again.
			this.getPageCache().put("pkId",param);
			DynamicObject plan = BusinessDataServiceHelper.loadSingle(param,"bcm_datalockplanentity");
			model.setValue("name", plan.getString("name"));
			model.setValue("number", plan.getString("number"));
			model.setValue("description", plan.getString("description"));
			DynamicObject permission = PermClassEntityHelper.getPermissionClass("bcm_datalockplanentity",
					modelId, LongUtil.toLong(param));
			if (permission != null) {
				model.setValue("permclass", permission.get("permclass.id"));
			}
			// The default entry rows are removed first so the grid holds exactly the plan's stored
			// rows.
			model.deleteEntryData(ENTRY_ENTITY);
			DynamicObjectCollection entryDoc = plan.getDynamicObjectCollection(ENTRY_ENTITY);
			// A plan with no rows leaves the grid empty and skips the refresh.
			if (entryDoc.size() == 0) {
				return;
			}
			// Rows are created in one batch and then filled by position. Values are set directly
			// on the row objects rather than through setValue, so the year and scope rules in
			// propertyChanged do not run; updateView then shows them.
			this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, entryDoc.size());
			int row = 0;
			for (DynamicObject dyn : entryDoc) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
                rowObj.set(YEAR, dyn.get(YEAR));
				rowObj.set(YEAR_SCOPE, dyn.get(YEAR_SCOPE));
                rowObj.set(PERIODS, dyn.get(PERIODS));
                row += 1;
            }
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    @Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (key.equals("addrow")) {
			this.getModel().createNewEntryRow(ENTRY_ENTITY);
        } else if (key.equals("deleterow")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
			int[] rows = entryGrid.getSelectRows();
			// With no row selected, only a tip is shown and no rows are deleted.
			if (rows == null || rows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DataLockDisplayList_19", "fi-bcm-formplugin"));
                return;
            }
            this.getModel().deleteEntryRows(ENTRY_ENTITY, rows);
        }
    }

    @Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btn_confirm".equals(key)) {
			long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
			long sceneId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_SCENE_ID"));
			// A pkId that resolves to 0 makes the save path create a new plan instead of loading
			// one.
			long pkId=LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("pkId"));
			String number = (String) this.getModel().getValue("number");

            // The number format is checked before any row is validated.
            if (!BCMNumberRule.checkNumber(number)) {
                getView().showTipNotification(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "RptAdjustBasicInfoPlugin_12", "fi-bcm-formplugin"));
                return;
            }

            // The uniqueness check is limited to plans of the same model; when editing, the plan
            // itself is excluded further down.
            QFilter filter = new QFilter("model", "=", modelId);
			DynamicObjectCollection records = this.getModel().getEntryEntity(ENTRY_ENTITY);
			// A plan needs at least one row.
			if (records.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("有效期间不能为空。", "DataLockDisplayList_14", "fi-bcm-formplugin"));
				return;
			}

            // Each row gets a key made of the year's string form, the scope value and the period
            // ids joined without separators. For example, year 100, scope s and periods 7 then 8
            // give 100s78; a second identical row is rejected.
            Set<String> groupCheck = new HashSet<>(16);
            for (DynamicObject record : records) {
                // A year is required unless the row's scope is ALLYEAR.
                if (record.get(YEAR) == null && !YearScopeEnum.ALLYEAR.getValue().equals(record.get("yearscope"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择财年。", "DataLockDisplayList_13", "fi-bcm-formplugin"));
                    return;
				}
				StringBuilder yearPeriod = new StringBuilder();
				yearPeriod.append(record.getString(YEAR));
				yearPeriod.append(record.getString(YEAR_SCOPE));
				record.getDynamicObjectCollection(PERIODS).forEach(r -> yearPeriod.append(r.getLong("fbasedataid.id")));
				if (!groupCheck.add(yearPeriod.toString())) {
					this.getView().showTipNotification(ResManager.loadKDString("财年期间组合存在重复行，请检查。", "EffectiveYearPeriodUtil_1", "fi-bcm-formplugin"));
					return;
				}
			}

			DynamicObject plan;
			// A new plan gets its scenario, lock dimension, model, creator and a dseq one above
			// the current maximum for the model and scene. An existing plan is reloaded and only
			// its editable fields are overwritten below.
			if (pkId == 0) {
				plan = BusinessDataServiceHelper.newDynamicObject("bcm_datalockplanentity");
				plan.set("scenario", sceneId);
				plan.set("dimension", DataLockHelper.getLockDim(modelId));
				plan.set("model", modelId);
				plan.set("dseq",DataLockHelper.getPlanMaxSeq(modelId,sceneId)+1);
                plan.set("creator", RequestContext.get().getCurrUserId());
                plan.set("createtime", new Date());
            } else {
                plan = BusinessDataServiceHelper.loadSingle(pkId, "bcm_datalockplanentity");
                filter.and("id", "!=", pkId);
            }

			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_datalockplanentity", "number", filter.toArray());
			// Numbers are compared ignoring case, so A01 and a01 count as duplicates.
			if (doc.stream().filter(d -> number.equalsIgnoreCase(d.getString("number"))).findFirst().isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("编码不能重复。", "EnumItemEdit_9", "fi-bcm-formplugin"));
                return;
            }
            plan.set("number", number);
            plan.set("model", modelId);
            plan.set("name", this.getModel().getValue("name"));
            plan.set("description", this.getModel().getValue("description"));
            plan.set("permclass", this.getModel().getValue("permclass"));
            plan.set("modifier", RequestContext.get().getCurrUserId());
            plan.set("modifytime", TimeServiceHelper.now());
			DynamicObjectCollection entryEntity = plan.getDynamicObjectCollection(ENTRY_ENTITY);
			// Existing rows are cleared and rebuilt from the form rows, so rows removed in the
			// form are also removed from the plan.
			entryEntity.clear();
			List<Map<String, String>> logDesc = new ArrayList<>(16);
			records.forEach(r -> {
				DynamicObject it = entryEntity.addNew();
				it.set(YEAR, r.get(YEAR));
				it.set(YEAR_SCOPE,r.get(YEAR_SCOPE));
				DynamicObjectCollection periods = new DynamicObjectCollection();
				for (DynamicObject period : r.getDynamicObjectCollection(PERIODS)) {
					// Each period is cloned before it is added, so the plan's row does not share
					// period objects with the form's row.
					periods.add((DynamicObject) OrmUtils.clone(period, true, true));
				}
				it.getDynamicObjectCollection(PERIODS).addAll(periods);

				// The distinct period members of the row are collected only for the log text, and
				// their order in the joined string is not fixed.
				Set<DynamicObject> ps = r.getDynamicObjectCollection(PERIODS).stream()
						.map(m -> m.getDynamicObject("fbasedataid")).collect(Collectors.toSet());

				String numbers = String.join(",",
						ps.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
				// Each row adds one log entry holding the year number, the scope name and the
				// comma-joined period numbers.
				String type = YearScopeEnum.getEnumByType(r.getString(YEAR_SCOPE)).getName();
				Map<String, String> map = new HashMap<>(16);
				map.put("year", r.getString("year.number"));
				map.put("year scope",type);
				map.put("period", numbers);
				logDesc.add(map);
			});

            // The log JSON is built by hand around the serialized row list and is written before
            // the save runs.
            StringBuilder sb = new StringBuilder("{\"plan number\":\"");
            sb.append(plan.getString("number")).append("\",\"plan id\":").append(plan.getLong("id")).append(",\"periods\":");
            sb.append(JSONObject.toJSONString(logDesc)).append("}");
            // 日志
            ErrorLogServiceHelper.saveErrorLog(getModelId(),
                    ResManager.loadKDString("锁定方案", "DataLockDisplayList_1", "fi-bcm-formplugin"), sb.toString());
            // The plan and its permission class are saved in the same transaction. Any error marks
            // it for rollback and is rethrown, so neither is stored without the other.
            try(TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{plan});
                    PermClassEntityHelper.savePermClass(plan);
                } catch (Throwable ex) {
                    tx.markRollback();
                    throw ex;
                }
            }

            // The operation log is written only after the transaction has completed without an
            // error.
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("锁定方案", "DataLockDisplayList_1", "fi-bcm-formplugin", "lockScheme");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("锁定方案：%s 保存成功。", "DataLockDisplayList_15", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number));
            this.writeMultiLangLog(opName, opDes);

			// True is returned to the parent before closing, to signal that a plan was saved.
			this.getView().returnDataToParent(true);
			this.getView().close();
        }
    }
}
