/*
 * Drives the settings page for a formula-collection step of a schedule: the user picks one leaf
 * scenario, year and period, several entities through a separate multi-member picker, and one or
 * more report templates. The entity selection is kept in the page cache as JSON while the entity
 * field shows only its display text, so sendConfig reads the entities from the cache, not from the
 * field. On open, afterCreateNewData either sets defaults for a new plan or restores a saved JSON
 * config. sendConfig validates the form and serializes it back into that JSON shape, with
 * templates as a comma-separated id string.
 */
package kd.fi.bcm.task.formulacollect;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * 公式采集页面
 *
 */
public class FormulaCollectPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
	
	/**
	 * The three fields set up in initialize as single-member pickers that only accept leaf
	 * members.
	 */
	private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
	/**
	 * Separator between template ids in the saved config, e.g. "101,102".
	 */
	private static final String MUL_SPLIT = ",";

	@Override
	public void initialize() {
		super.initialize();

		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// 场景、年、期间为单成员选择，并且只能选叶子
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The entity field gets a click listener rather than an F7 listener because clicking it
		// opens the custom multi-member picker in showMultiMemberF7.
		addClickListeners("entity");
		
		BasedataEdit multiTemplate = this.getControl("template");
		multiTemplate.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("template".equals(name)) {
			ListShowParameter showParam = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParam = showParam.getListFilterParameter();
			// Limits the template picker to templates of the current model and drops the MSN
			// template type; the type column is compared as a string, so the enum value is
			// concatenated with "".
			QFilter qFilter = new QFilter("model", "=", getModelId());
			qFilter.and("templatetype", "!=", TemplateTypeEnum.MSN.getType() + "");
			filterParam.getQFilters().add(qFilter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if ("executeorder".equals(propName)) {
			// Changing execute-order always resets reexecute to false, and reexecute is visible
			// only while execute-order is ticked, so a hidden reexecute cannot stay true.
			this.setValue("reexecute", false);
			if ((boolean) e.getChangeSet()[0].getNewValue()) {
				this.getView().setVisible(true, "reexecute");
			} else {
				this.getView().setVisible(false, "reexecute");
			}
		} else if ("year".equals(propName) && e.getChangeSet()[0]
				.getNewValue() == null) {
			// A period only makes sense under a year, so clearing the year also clears the period.
			getModel().setValue("period", null);
		} else if ("entity".equals(propName)
				&& (e.getChangeSet()[0].getNewValue() == null || StringUtils
				.isEmpty(e.getChangeSet()[0].getNewValue().toString()))) {
			// When the entity text is cleared, dropping the cached JSON stops sendConfig from
			// submitting the old selection.
			getPageCache().remove(DimTypesEnum.ENTITY.getNumber());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Expects the opener to pass an initdata map; a non-null, non-zero scenario id in it pins
		// the scenario field and disables it.
		@SuppressWarnings("unchecked") Map<String, Object> sceneParam = (Map) this.getView().getFormShowParameter()
				.getCustomParam("initdata");
		Long scenarioId = sceneParam.get("scenario") == null ? null
				: (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// New plan: execute-order and reexecute start false, and reexecute is hidden.
		if (OperationStatus.ADDNEW == status) {
			this.setValue("executeorder", false);
			this.setValue("reexecute", false);
			this.getView().setVisible(false, "reexecute");
			if (scenarioId != null && scenarioId != 0L) {
				getModel().setValue("scenario", scenarioId);
				getView().setEnable(false, "scenario");
			}
		} else {
			// Any other status restores the saved JSON config; a blank config gives an empty map,
			// so each field is set to null.
			String configStr = getConfigFromFormShowParameter();
			Map<String, Object> configMap = new HashMap<>(16);
			if (!StringUtils.isBlank(configStr)) {
				configMap = SerializationUtils.fromJsonString(configStr, Map.class);
			}
			getModel().setValue("scenario", configMap.get("scenario"));
			if (scenarioId != null && scenarioId != 0L) {
				// The scenario pinned by initdata wins over the saved one, which is why it is
				// applied after the config value.
				getModel().setValue("scenario", scenarioId);
				getView().setEnable(false, "scenario");
			}
			getModel().setValue("year", configMap.get("year"));
			getModel().setValue("period", configMap.get("period"));
			getModel().setValue("executeorder", configMap.get("executeorder"));
			getModel().setValue("reexecute", configMap.get("reexecute"));
			// Outside add-new mode the scenario is always locked, whether or not initdata pinned
			// it.
			getView().setEnable(false, new String[]{"scenario"});
			if (!(boolean) getModel().getValue("executeorder")) {
				getView().setVisible(false, "reexecute");
			}
			// Saved entities are a list of maps with name, number and scope; scope is parsed as an
			// int, so a non-numeric scope throws.
			if(configMap.get("entity") instanceof List){
				@SuppressWarnings("rawtypes")
				List<Map<String, String>> multiDim = (List) configMap.get("entity");
				if (!CollectionUtil.isEmpty(multiDim)) {// 实体的多选数据不为空
					StringBuilder showName = new StringBuilder();
					for (Map<String, String> item : multiDim) {
						buildMultiF7ShowName(showName, item.get("name"), item.get("number"), Integer.parseInt(item.get("scope")));
					}
					// The last character is cut off as the trailing separator left by the builder,
					// and the raw list is cached again so sendConfig can resend it unchanged.
					getModel().setValue("entity", showName.substring(0, showName.length() - 1));
					// 封装到缓存中
					getPageCache().put(DimTypesEnum.ENTITY.getNumber(), SerializationUtils.toJsonString(multiDim));
				}
			}
			String templateStr = configMap.get("template") == null ? ""
					: configMap.get("template").toString();
			if (StringUtils.isNotEmpty(templateStr)) {
				// For example "101,102,103" becomes [101, 102, 103]; ids no longer present in
				// bcm_templateentity are removed, and if none remain the template field stays
				// empty.
				List<Long> schemeList = Arrays.stream(templateStr.split(MUL_SPLIT))
						.map(Long::parseLong)
						.collect(Collectors.toList());
				// 校验模板表中是否存在此数据
				Set<Long> exists = QueryServiceHelper
						.query("bcm_templateentity", "id",
								new QFilter("id", "in", schemeList).toArray())
						.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
				schemeList.removeIf(id -> !exists.contains(id));
				if (!schemeList.isEmpty()) {
					getModel().setValue("template", schemeList.toArray());
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("entity".equals(key)) {
			// The "Entity" string becomes the close-callback action id that closedCallBack
			// matches.
			showMultiMemberF7("Entity");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		// The action id "Entity" is also used here as the model field key and as the page cache
		// key.
		if (closedCallBackEvent.getReturnData() != null && "Entity".equals(key)) {// 组织
			DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			MultiF7Results mps = MultiF7Results.buildParam(doc);
			// An empty selection clears both the field and the cache; otherwise the field shows
			// the summary text and the cache keeps the full member list as JSON.
			if (doc.isEmpty()) {
				getModel().setValue(key, null);
				getPageCache().remove(key);
			} else {
				getModel().setValue(key, mps.getShowText());
				getPageCache().put(key, SerializationUtils.toJsonString(mps.toList()));
			}
		}
	}

	@Override
	public String sendConfig() {
		IDataModel model = getModel();
		// Scenario, cached entities and at least one template are required, checked in that order;
		// each missing item raises a KDBizException with its own message.
		DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
		if (sceneDyn == null) {
			throw new KDBizException(ResManager
					.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2",
							"fi-bcm-formplugin", new Object[0]));
		}
		String multiEntityStr = getPageCache().get(SysDimensionEnum.Entity.getNumber());
		if (StringUtils.isEmpty(multiEntityStr)) {
			throw new KDBizException(ResManager.loadKDString("请选择组织。",
					"DispatchParamSettingPlugin_3", "fi-bcm-formplugin",
					new Object[0]));
		}

		if (!(getModel().getValue("template") instanceof DynamicObjectCollection) || ((DynamicObjectCollection) getModel().getValue("template")).isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择报表模板。",
					"DispatchParamSettingPlugin_5", "fi-bcm-formplugin",
					new Object[0]));
		}

		Map<String, Object> result = new HashMap<>(16);
		result.put("scenario", sceneDyn.getLong("id"));
		DynamicObject yearObj = (DynamicObject) model.getValue("year");
		// Year and period are optional and are saved as 0 when empty.
		result.put("year", yearObj == null ? 0L : yearObj.getLong("id"));
		DynamicObject periodObj = (DynamicObject) model.getValue("period");
		result.put("period", periodObj == null ? 0L : periodObj.getLong("id"));
		result.put("entity",
				SerializationUtils.fromJsonString(multiEntityStr, List.class));
		result.put("executeorder", getModel().getValue("executeorder"));// 按规则排序
		result.put("reexecute", getModel().getValue("reexecute"));// 已执行过的计划

		DynamicObjectCollection templates = (DynamicObjectCollection) getModel().getValue("template");
		// The template field is a multi-select collection whose rows carry the chosen id in
		// fbasedataid_id; ids 101 and 102 give "101,102", the format afterCreateNewData splits on
		// MUL_SPLIT.
		List<String> templateIds = templates.stream().map(s -> s.getString("fbasedataid_id")).collect(Collectors.toList());
		String templateStr = String.join(",", templateIds);
		result.put("template", templateStr);
		return SerializationUtils.toJsonString(result);
	}

	@Override
	public Long sendScene() {
		DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
		// Returns 0 rather than null when no scenario is chosen.
		return sceneDyn == null ? 0L : sceneDyn.getLong("id");
	}

	private void showMultiMemberF7(String number) {
		long modelId = this.getModelId();
		// The dimension is looked up by number within the current model; if none is found, no
		// picker opens.
		DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
		if (dim != null) {
			FormShowParameter para = new FormShowParameter();
			para.setFormId("bcm_mulmemberf7base_tem");
			para.getOpenStyle().setShowType(ShowType.Modal);
			Map<String, Object> params = new HashMap<>();
			// The picker receives the dimension sequence and the model id as strings, plus the
			// dimension number as sign; the same number is the close-callback action id.
			params.put("dimension", dim.getInt("dseq") + "");
			params.put("KEY_MODEL_ID", String.valueOf(modelId));
			params.put("sign", number);
			para.setCustomParams(params);
			para.setCaption(dim.getString("name"));
			IFormView view = this.getView();
			CloseCallBack closeCallBack = new CloseCallBack(this, number);
			para.setCloseCallBack(closeCallBack);
			view.showForm(para);
		}
	}

	@Override
	public long getModelId() {
		// The model id comes from the form's "model" custom parameter and is cast to a primitive
		// long, so that parameter must be present.
		return (long) this.getFormCustomParam("model");
	}

	@Override
	public String getModelNumber() {
		return MemberReader.findModelNumberById(getModelId());
	}

}
