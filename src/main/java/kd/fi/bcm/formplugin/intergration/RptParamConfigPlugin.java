/*
 * Edits the model's CM018 setting in bcm_configsetting: a check-report flag, a process-selection
 * option kept in the record's json, and a grid of organisation members with a range value each. On
 * new data the number, name and description come from ConfigEnum; after binding, each grid row
 * gets a pid from its defined-property lookup, the flag and option are loaded from the stored
 * CM018 record, and fields are locked for view or edit. The add button opens a member picker whose
 * result is merged into the grid without duplicates; the delete button removes the selected rows.
 * Save checks the grid, writes the flag and json straight to the stored record, calls
 * ConfigServiceHelper.remove, then runs the form's own save operation and closes.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.config.ProcessSelectionEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 合并报表
 *
 */
public class RptParamConfigPlugin extends AbstractBaseFormPlugin{
	/** 实体 **/
	private static final String ENTITY = "entity";
	/** 取值范围 **/
	private static final String RANGE_VALUE = "rangevalue";
	/** 检查报表 **/
	private static final String CHECK_REPORT = "checkreport";
	// 流程选项
	private static final String PROCESS_SELECTION = "processselection";
	/** 选择组织实体id **/
	public static final String SELECT_ORG_ENTITY_ID = "dentity";
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 组织表格计算pid字段值
		if (getModel().getProperty(SELECT_ORG_ENTITY_ID) != null) {
			// The grid's pid is recomputed on every bind from the oids, so each row's pid reflects
			// the current defined-property data.
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
			Set<Long> collect = (Set<Long>) entryEntity.stream().map(entity -> Long.parseLong(entity.getString("oid")))
					.collect(Collectors.toSet());
			List<DynamicObject> definedDynamicObjects = QueryMemberDetailsHelper.getDefinedPropertyByIds(collect);
			Map<String, String> id2PidMap = definedDynamicObjects.stream().collect(
					Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("propertyid.id")));
			for (int i = 0; i < entryEntity.size(); i++) {
				// A row whose oid has no defined property keeps its current pid; a non-empty pid
				// marks the organisation as a custom-property member for beforeSaveCheck.
				String pid = id2PidMap.get(entryEntity.get(i).getString("oid"));
				if (null != pid) {
					getModel().setValue("pid", pid, i);
				}
			}
			
			// Flag and option are read from the stored record, not from the form's bound data.
			DynamicObject cm018Info = getCM018Info();
			getModel().setValue(CHECK_REPORT, cm018Info.getBoolean("config"));
			getModel().setValue(PROCESS_SELECTION, getProcessSelection(cm018Info));
			// Process selection is editable only while check-report is on; propertyChanged keeps
			// this in step when the flag is toggled.
			getView().setEnable(cm018Info.getBoolean("config"), PROCESS_SELECTION);//初始化时
			
			// The values above are loaded state, not user edits, so the dirty flag is reset and
			// closing the form does not prompt.
			getModel().setDataChanged(false);
		}
		if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
			getView().setVisible(false, "btnsave");
			getView().setEnable(false, "flexpanelap");
		}
		
		getView().setVisible(false, "scenario");
		getView().setVisible(false, "initperiodstatus");
		
		// 编辑时 字段不可编辑
		if(OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())){
			getView().setEnable(false, "number");//bcm_configsetting 系统参数，编号
			getView().setEnable(false, "name");//bcm_configsetting 系统参数，名称
			getView().setEnable(false, "description");//bcm_configsetting 系统参数，配置说明
			getView().setEnable(false, "model");//bcm_configsetting 系统参数，模型
		}
		
		// 配置说明与CM018不一致时重置
		Object description = getModel().getValue("description");
		// A null description counts as empty; any description that differs from the CM018 text is
		// replaced with it.
		if(!StringUtils.equals(ConfigEnum.CM018.getDescription(), Objects.nonNull(description)?description.toString():"")) {
			getModel().setValue("description", ConfigEnum.CM018.getDescription());
		}
	}
	
	/**
	 * Falls back to REPORTCOMMIT when the entity has no json property, the json parses to null, or
	 * the key is missing.
	 */
	private String getProcessSelection(DynamicObject cm018Info){
		if(cm018Info.getDataEntityType().getProperties().containsKey("json")) {
			JSONObject json = JSONObjectUtil.parseObjectOrder(cm018Info.getString("json"));
			if (json != null && json.get("processselection") != null) {
				return json.get("processselection").toString();
			}
		}
		return ProcessSelectionEnum.REPORTCOMMIT.getValue();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new form is filled from the CM018 enum entry and bound to the current model.
		ConfigEnum configDataByNumber = ConfigEnum.getConfigDataByNumber("CM018");
		getModel().setValue("number", configDataByNumber.getNumber());
		getModel().setValue("name", configDataByNumber.getName());
		getModel().setValue("description", configDataByNumber.getDescription());
		getModel().setValue("model",getModelId());
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("addrow", "deleterow", "btnsave");
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		// The F7 list is limited to the model given in the KEY_MODEL_ID custom param, and the
		// Scenario dimension is excluded.
		Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("number", "!=", SysDimensionEnum.Scenario.getNumber());
		beforeF7SelectEvent.getCustomQFilters().add(qFilter);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if(propertyName.equalsIgnoreCase(CHECK_REPORT)) {
			// Takes the new value of the first change-set entry and uses it directly as the
			// enabled state.
			Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
			getView().setEnable(newValue, PROCESS_SELECTION);//切换时
		}
	}
	
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnsave":
			save();
			break;
		case "addrow":
			showSelectOrgView();
			break;
		case "deleterow":
			deleteOrgMember();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The existing rows are read before the merge, so new members are compared only with rows
		// already in the grid.
		DynamicObjectCollection olddoc = this.getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
		switch (actionId) {
		case "selectmember":
			if (e.getReturnData() != null) {
				DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
				selectOrgMember(olddoc, newdoc);
			}
			break;
		default:
			break;
		}
	}
	

	/**
	 * 选择多个组织成员，加入表格
	 * 
	 * @param olddoc
	 * @param newdoc
	 */
	private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
		IDataModel model = this.getModel();
		boolean isexist = false;
		Set<Integer> list = new HashSet<>(16);
		EntryGrid eg = (EntryGrid) this.getControl(SELECT_ORG_ENTITY_ID);
		int[] rows = eg.getSelectRows();
		for (DynamicObject newone : newdoc) {
			isexist = false;
			for (DynamicObject oldone : olddoc) {
				// Picker rows are read by position: 2 num, 3 entity, 4 oid, 5 range, 6 pid. A
				// member counts as present only if both oid and range match, so the same
				// organisation with ranges "90" and "110" gives two rows.
				if (newone.get(4).equals(oldone.get("oid")) && newone.get(5).equals(oldone.get("rangevalue"))) {
					isexist = true;
					break;
				}
			}
			if (!isexist) {
				int index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
				model.setValue(ENTITY, newone.get(3), index);
				model.setValue(RANGE_VALUE, newone.get(5), index);
				model.setValue("oid", newone.get(4), index);
				model.setValue("pid", newone.get(6), index);
				model.setValue("num", newone.get(2), index);
				list.add(Integer.valueOf(index));
			}
		}
		// Rows that were selected before stay selected along with the new ones; the set removes
		// repeated indexes.
		for (int t : rows) {
			list.add(Integer.valueOf(t));
		}
		if (list.size() == 0) {
			return;
		}
		// The set is copied back into an array; because a HashSet has no set order, rows[0], the
		// focus row, is whichever index the set yields first.
		rows = new int[list.size()];

		int index = 0;
		for (Integer row : list) {
			rows[(index++)] = row.intValue();
		}
		eg.selectRows(rows, rows[0]);
	}
	
	/**
	 * 成员选择基础 动态表单
	 */
	private void showSelectOrgView() {
		long modelId = getModelId();
		// The model id is kept in the page cache as a string.
		this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_mulmemberf7base_dis");
		formShowParameter.setCustomParam("dimension", "1");
		formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamConfigPlugin_0", "fi-bcm-formplugin"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * 删除选中组织结构
	 */
	private void deleteOrgMember() {
		EntryGrid eg = (EntryGrid) this.getControl(SELECT_ORG_ENTITY_ID);
		// Rows are taken from the grid's entry state; none selected only shows a tip.
		int[] row = eg.getEntryState().getSelectedRows();
		if (row.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据行。", "RptParamConfigPlugin_1", "fi-bcm-formplugin"));
			return;
		}
		this.getModel().deleteEntryRows("dentity", row);
	}
	
	
	/**
	 * 保存
	 */
	private void save() {
		// The check throws before anything is written, so a rejected grid stores nothing.
		beforeSaveCheck();
		Boolean checkReport = (Boolean) getModel().getValue(CHECK_REPORT); 
		String processSelection = (String) getModel().getValue(PROCESS_SELECTION); 
		Map<String,Object> json = new HashMap<>(1);
		json.put(PROCESS_SELECTION, processSelection);
		
		QFBuilder qfBuilder = new QFBuilder("number", "=", "CM018")
				.add("model", "=", getModelId());
		// The stored CM018 record of this model is loaded and its flag is written as the string
		// "1" or "0".
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "id,config,number,modifytime,modifier,json", qfBuilder.toArray());
		if(checkReport) {
			dy.set("config", "1");//检查通过才能结关
		}else {
			dy.set("config", "0");
		}
		// The json holds a single key, processselection, replacing whatever the record held
		// before.
		dy.set("json", new JSONObject(json).toJSONString());
		dy.set("modifytime", TimeServiceHelper.now());
		dy.set("modifier", getUserId());
		SaveServiceHelper.update(dy);
		// Called after the direct update with the model id and CM018.
		ConfigServiceHelper.remove(getModelId(), "CM018");
		
		// Cleared before invoking save so close does not prompt. invokeOperation still runs
		// beforeDoOperation, which repeats the check already passed before the direct update.
		getModel().setDataChanged(false);
		getView().invokeOperation("save");
		// The message goes to the parent view because this view is closed right after.
		getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功","RptParamConfigPlugin_7", "fi-bcm-formplugin"));
		getView().close();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Runs the grid check before every operation invoked on this form, not only save.
		beforeSaveCheck();
	}
	
	/**
	 * 自定义属性组织不能选择“所有_仅明细成员”或“所有_仅非明细成员”范围
	 */
	private void beforeSaveCheck() {
		DynamicObjectCollection dentity = getModel().getEntryEntity("dentity");
		for (int i = 0; i < dentity.size(); i++) {
			// A row with a non-blank pid (a custom-property organisation) may not use range "110"
			// or "90". The message counts from one, so index 2 is reported as row 3.
			if (!(getModel().getValue("pid", i).toString().trim().isEmpty())
					&& (getModel().getValue(RANGE_VALUE, i).equals("110")
							|| getModel().getValue(RANGE_VALUE, i).equals("90"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，组织“%2$s”为自定义属性，不能选择“所有_仅明细成员”或“所有_仅非明细成员”范围。","RptParamConfigPlugin_2", "fi-bcm-formplugin"), (i + 1),getModel().getValue(ENTITY, i)));
			}
		}
	}
	
	/**
	 * Plain query of the model's CM018 record with id, number, config and json; afterBindData
	 * reads config and json from it.
	 */
	private DynamicObject getCM018Info() {
		QFilter qFilter = new QFilter("model", "=", getModelId()).and("number", "=", "CM018");
		final DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_configsetting", "id, number, config, json", qFilter.toArray());
		return dynamicObject;
	}
}
