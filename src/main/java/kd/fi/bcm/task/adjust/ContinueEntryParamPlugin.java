/*
 * Backs a schedule sub-page where the user picks a scenario, year, period and a set of entities,
 * and returns that choice as a Base64-serialized string map. On a new page it fills the model from
 * the custom params and may lock the scenario; in edit mode it decodes the saved config and fills
 * the fields again. Entities are chosen in a modal multi-member picker, whose close callback
 * stores the picked members as JSON in the page cache under "entity". sendConfig serializes that
 * cache entry, not the visible text, so clearing the field also drops the cache entry and makes
 * sendConfig reject the form.
 */
package kd.fi.bcm.task.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

public class ContinueEntryParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
	/**
	 * Fields that get single-select member pickers in initialize; entity is not among them and
	 * opens its own multi-select picker through the click listener.
	 */
	private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Each of the three keys is mapped to LEAF before the pickers are set up, so
		// initSingleMemberF7 restricts them to leaf members.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("entity");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		// Only an emptied entity field drops the cached selection; the cache must follow the field
		// because sendConfig checks the cache, not the field text.
		if ("entity".equals(key) && (newValue == null || "".equals(newValue))) {
			this.getPageCache().remove("entity");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// the model comes from the context of the opening page
		Long modelId = (Long) this.getFormCustomParam("model");
		this.getModel().setValue("model", modelId);
		// The model id is also cached as text under KEY_MODEL_ID.
		this.getPageCache().put("KEY_MODEL_ID", modelId +"");

		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// the job's initial data may carry a default scenario
		Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
		// scenarioId is null when initdata has no scenario entry, and a zero id is treated like an
		// absent one in the checks below.
		Long scenarioId = sceneParam.get("scenario") == null ? null :(Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
		if (OperationStatus.ADDNEW == status) {
			if(Objects.nonNull(scenarioId) && scenarioId != 0){
				this.getModel().setValue("scenario",scenarioId);
				this.getView().setEnable(false, "scenario");
			}
		}
		else if (OperationStatus.EDIT == status) {
			// In edit mode the saved config is the Base64 map written by sendConfig; an empty one
			// leaves the form as created.
			String param = getConfigFromFormShowParameter();
			if (param == null || param.trim().isEmpty()) {
				return;
			}
			Map<String, String> dimMap = SerializationUtils.deSerializeFromBase64(
					param);

			if(Objects.nonNull(scenarioId) && scenarioId != 0){
				this.getModel().setValue("scenario",scenarioId);
				this.getView().setEnable(false, "scenario");
			}
			// a scenario passed by the caller is fixed and cannot be changed
			if (Objects.nonNull(getFormCustomParam("scenario")) && (Long) getFormCustomParam("scenario") != 0) {
				this.getModel().setValue("scenario", getFormCustomParam("scenario"));
				this.getView().setEnable(false, "scenario");
			}
			else {
				this.getModel().setValue("scenario", Long.parseLong(dimMap.get("scenario")));
			}
			// Year and period are optional in the saved map and are left empty when absent.
			this.getModel().setValue("year", dimMap.get("year") == null ? null : Long.parseLong(dimMap.get("year")));
			this.getModel().setValue("period", dimMap.get("period") == null ? null : Long.parseLong(dimMap.get("period")));
			// The saved entity value is the JSON list of member maps (id, scope, number, name,
			// pid) built in closedCallBack. Each map is rendered into the display text, and the
			// raw JSON goes back into the cache so sendConfig sends it unchanged.
			if (StringUtils.isNotEmpty(dimMap.get("entity"))) {
				List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dimMap.get("entity"),
						Map.class);
				StringBuilder sb = new StringBuilder();
				for (Map<String, String> stringStringMap : list) {
					buildPageViewShowName(sb, stringStringMap);
				}
				this.getModel().setValue("entity", sb.substring(0, sb.length() - 1));
				this.getPageCache().put("entity", dimMap.get("entity"));
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("entity".equals(key)) {
			showMultiMemberF7(key);
		}

	}

	/**
	 * Looks up the dimension whose number matches the clicked key in the current model, ignoring
	 * case, and opens nothing if none is found. The intercompany dimension uses its own picker
	 * form. The key becomes the callback action id, which closedCallBack uses to route the result.
	 */
	private void showMultiMemberF7(String number) {
		DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(((DynamicObject) this.getModel().getValue("model")).getLong("id"), number);
		if (dim == null) {
			return;
		}
		// 声明弹出页面
		FormShowParameter para = new FormShowParameter();
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
			para.setFormId("bcm_mulmemberf7_tem_ic");
		} else {
			para.setFormId("bcm_mulmemberf7base_tem");
		}
		para.getOpenStyle().setShowType(ShowType.Modal);
		// 传递参数
		Map<String, Object> params = new HashMap<>();
		params.put("dimension", dim.getInt("dseq") + "");
		params.put("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
		params.put("sign", number);
		para.setCustomParams(params);
		para.setCaption(dim.getString("name"));
		IFormView view = this.getView();
		CloseCallBack closeCallBack = new CloseCallBack(this, number);
		para.setCloseCallBack(closeCallBack);
		view.showForm(para);
	}

	/**
	 * Handles picker results for "entity" and "process"; an empty selection clears both the field
	 * and the cache entry. Returned rows are read by column position: 4 id, 5 scope, 2 number, 3
	 * name, 6 pid. The JSON list cached here is what afterCreateNewData reads back and what
	 * RptContinueEntryOperator passes to OperatorHelper.getEntitySet.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if (returnData != null) {
			String key = evt.getActionId();
			if ("entity".equals(key) || "process".equals(key)) {
				DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
				if (doc != null) {
					IDataModel model = this.getModel();
					if (doc.isEmpty()) {
						model.setValue(key, null);
						this.getPageCache().remove(key);
					} else {
						StringBuilder sb = new StringBuilder();
						List<Map<String, String>> list = new ArrayList<>(doc.size());
						for (DynamicObject dynamicObject : doc) {
							Map<String, String> map = new HashMap<>();
							map.put("id", dynamicObject.get(4).toString());
							map.put("scope", dynamicObject.get(5).toString());
							map.put("number", dynamicObject.get(2).toString());
							map.put("name", dynamicObject.get(3).toString());
							map.put("pid", dynamicObject.get(6).toString());
							buildPageViewShowName(sb, map);
							list.add(map);
						}
						model.setValue(key, sb.substring(0, sb.length() - 1));
						String s = SerializationUtils.toJsonString(list);
						this.getPageCache().put(key, s);
					}
				}
			}
		}
	}

	/**
	 * scope must be numeric text, since Integer.parseInt throws on anything else.
	 */
	private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
		buildMultiF7ShowName(sb, map.get("name"), map.get("number"), Integer.parseInt(map.get("scope")));
	}

	/**
	 * Checks that a scenario is selected and that an entity selection is cached, throwing
	 * KDBizException otherwise. It then builds a map with the entity JSON, the year and period ids
	 * when set, and a scenario id. It returns the map as Base64, the form that afterCreateNewData
	 * and RptContinueEntryOperator decode.
	 */
	@Override
	@Nullable
	public String sendConfig() {
		IDataModel model = this.getModel();
		DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");

		if (sceneDyn == null) {
			throw new KDBizException(
					ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
		}
		if (StringUtils.isEmpty(this.getPageCache().get("entity"))) {
			throw new KDBizException(
					ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
		}
		DynamicObject periodDyn = (DynamicObject) model.getValue("period");
		DynamicObject yearDyn = (DynamicObject) model.getValue("year");

		Map<String, String> data = new HashMap<>();
		data.put("entity", this.getPageCache().get("entity"));
		if (yearDyn != null) {
			data.put("year", yearDyn.getString("id"));
		}
		if (periodDyn != null) {
			data.put("period", periodDyn.getString("id"));
		}

		// prefer the scenario given by the job's initial data
		if (Objects.nonNull(this.sendScene()) && this.sendScene() != 0){
			data.put("scenario", Objects.requireNonNull(this.sendScene()).toString());
		} else {
			data.put("scenario", sceneDyn.getString("id"));
		}
		return SerializationUtils.serializeToBase64(data);
	}

	/**
	 * Returns the initdata scenario id when it is non-null and non-zero; otherwise returns the
	 * selected scenario's id, throwing KDBizException if none is selected.
	 */
	@Override
	@Nullable
	public Long sendScene() {
		// the job's initial data may carry a default scenario
		Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
		Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
		if (Objects.nonNull(scenarioId) && scenarioId != 0) {
			return scenarioId;
		}
		DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
		if (sceneDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
		}
		return sceneDyn.getLong("id");
	}

	/**
	 * 获取参数
	 */
	@Override
	public String getConfigFromFormShowParameter() {
		return IScheduleSubPage.super.getConfigFromFormShowParameter();
	}

}
