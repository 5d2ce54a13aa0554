/*
 * Form plugin for the settings page of a scheduled merge step; it turns page fields into the JSON
 * that MergeControlOperator reads. initialize sets up member pickers: scenario, year and period
 * take leaf members, and mergeentity takes non-leaf members of the entity dimension.
 * afterCreateNewData fills the fields from the stored JSON and locks the scenario when it is fixed
 * by the caller or the page is in edit mode. Changing the merge radio group drives the pc and ec
 * groups through setReportPanel. sendConfig checks the required fields and serialises them, and
 * sendScene returns the chosen scenario id.
 */
package kd.fi.bcm.task.mergecontrol;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.DispatchParamKeyConstant;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * @description 智能合并操作配置
 */
public class MergeControlParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

	/**
	 * These keys get single-member pickers limited to leaf members.
	 */
	private final static List<String> dimKeys = Arrays
			.asList(new String[]{"scenario", "year", "period"});

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		asMapF7toType(Collections.singletonList("mergeentity"), SingleF7TypeEnum.NOLEAF, map);
		Map<String, String> key2dim = new HashMap<>(1);
		key2dim.put("mergeentity", "entity");
		// The field-to-dimension map is saved to the page cache under "f7Key2Dim" before
		// initSingleMemberF7 sets up the pickers.
		this.getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
		initSingleMemberF7(map);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long modelId = (Long) this.getFormCustomParam("model");
		this.getModel().setValue("model", modelId);

		// 取初始化参数中的情景
		Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
		// initdata carries the scenario as a map with an "id" entry. A non-null, non-zero id
		// overrides the stored scenario at 232 and locks the field.
		Long scenarioid = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		Map<String, Object> configMap = new HashMap<>(16);
		String configStr = getConfigFromFormShowParameter();
		if (!StringUtils.isBlank(configStr)) {
			configMap = SerializationUtils.fromJsonString(configStr, Map.class);
		}
		// The stored scenario is set first, so a fixed scenario from initdata can overwrite it
		// just below.
		this.getModel().setValue("scenario", configMap.get("scenario"));
		if (scenarioid != null && scenarioid != 0L) {
			this.getModel().setValue("scenario", scenarioid);
			this.getView().setEnable(false, "scenario");
		}
		// In edit mode the scenario is locked even when initdata has none, so an existing plan
		// keeps its scenario.
		if (OperationStatus.EDIT == status) {
			this.getView().setEnable(false, "scenario");
		}
		this.getModel().setValue("year", configMap.get("year"));
		this.getModel().setValue("period", configMap.get("period"));
		this.getModel().setValue("mergeentity", configMap.get("mergeentity"));
		// Radio groups missing from the stored JSON default to "1", which matches the operator's
		// default of 1.
		this.getModel().setValue("mergeradiogroup", configMap.getOrDefault("mergeradiogroup", "1"));
		// setReportPanel overwrites ecradiogroup and pcradiogroup with the merge value. That is
		// why the stored ec and pc values are set after it; in the reverse order the saved choices
		// would be lost.
		setReportPanel(configMap.getOrDefault("mergeradiogroup", "1"));
		this.getModel().setValue("ecradiogroup", configMap.getOrDefault("ecradiogroup", "1"));
		this.getModel().setValue("pcradiogroup", configMap.getOrDefault("pcradiogroup", "1"));
		this.getModel().setValue("chkradiogroup", configMap.getOrDefault("chkradiogroup", "1"));
		this.getModel().setValue("rightoffsetgroup", configMap.getOrDefault("rightoffsetgroup", "1"));
		this.getModel().setValue(DispatchParamKeyConstant.commonpapergroup, configMap.getOrDefault(DispatchParamKeyConstant.commonpapergroup, "1"));
		this.getModel().setValue(DispatchParamKeyConstant.intrgroup, configMap.getOrDefault(DispatchParamKeyConstant.intrgroup, "1"));

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if ("mergeradiogroup".equals(propName)) {
			// Only the first changed row's new value is used to update the ec and pc groups.
			setReportPanel(e.getChangeSet()[0].getNewValue());
		}
	}

	/**
	 * 全部合并 关联数据
	 */
	private void setReportPanel(Object value) {
		// Example: choosing "2" disables both groups and sets them to "2", while "1" enables them
		// and sets both to "1". Either way, any earlier manual ec or pc choice is replaced.
		if ("2".equals(value)) {
			this.getView().setEnable(false, "ecradiogroup", "pcradiogroup");
		} else {
			this.getView().setEnable(true, "ecradiogroup", "pcradiogroup");
		}
		this.getModel().setValue("ecradiogroup", value);
		this.getModel().setValue("pcradiogroup", value);
	}

	@Override
	public String sendConfig() {
		IDataModel model = this.getModel();

		// Scenario and organisation are required and throw if empty. Year and period are optional
		// and are sent as 0 when blank.
		DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
		if (sceneDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2",
					"fi-bcm-formplugin", new Object[0]));
		}

		DynamicObject entityDyn = (DynamicObject) model.getValue("mergeentity");
		if (entityDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3",
					"fi-bcm-formplugin", new Object[0]));
		}

		Map<String, Object> result = new HashMap<>(16);
		result.put("scenario", this.getDynId(sceneDyn));
		result.put("year", this.getDynId((DynamicObject) model.getValue("year")));
		result.put("period", this.getDynId((DynamicObject) model.getValue("period")));
		result.put("mergeentity", this.getDynId((DynamicObject) model.getValue("mergeentity")));
		// The radio values are stored exactly as the model holds them, and the operator turns them
		// into ints through getInt.
		result.put("mergeradiogroup", model.getValue("mergeradiogroup"));
		result.put("ecradiogroup", model.getValue("ecradiogroup"));
		result.put("pcradiogroup", model.getValue("pcradiogroup"));
		result.put("chkradiogroup", model.getValue("chkradiogroup"));
		result.put("rightoffsetgroup", model.getValue("rightoffsetgroup"));
		result.put(DispatchParamKeyConstant.commonpapergroup, model.getValue(DispatchParamKeyConstant.commonpapergroup));
		result.put(DispatchParamKeyConstant.intrgroup, model.getValue(DispatchParamKeyConstant.intrgroup));

		return SerializationUtils.toJsonString(result);
	}

	/**
	 * Returns 0 for a null object, which both sendConfig and sendScene use to mean "not chosen".
	 */
	private Long getDynId(DynamicObject dyn) {
		if (dyn != null) {
			return dyn.getLong("id");
		}
		return 0L;
	}

	@Override
	public Long sendScene() {
		DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
		return this.getDynId(sceneDyn);
	}
}
