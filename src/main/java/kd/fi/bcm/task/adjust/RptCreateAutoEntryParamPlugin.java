/*
 * Collects and restores the parameters of a scheduled task that creates entries automatically. The
 * parameters are scenario, year, period, entity, org scope, business-type and entry-type flags,
 * and the picked common papers and invested templates. initialize and registerListener set up the
 * pickers. afterCreateNewData seeds the model and scenario from the form's custom params and, when
 * editing, refills every field from a saved JSON config. sendConfig checks the same fields and
 * writes them back into that JSON, with the paper id sets stored as Base64-serialized sets.
 * sendScene decides which scenario counts: one passed in through initdata wins over the form
 * field.
 */
package kd.fi.bcm.task.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

public class RptCreateAutoEntryParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

	/**
	 * Scenario, year and period pickers are registered with the LEAF type.
	 */
	private static final List<String> leafDimKeys = Arrays.asList("scenario", "year", "period");

	/**
	 * The entity picker is registered with the COMMON type.
	 */
	private static final List<String> commonDimKeys = Collections.singletonList("entity");


	@Override
	public void initialize() {
		super.initialize();
		// Both key lists go into one map, so a single initSingleMemberF7 call sets up all four
		// pickers.
		Map<String, SingleF7TypeEnum> leafDimMap = new HashMap<>();
		asMapF7toType(leafDimKeys, SingleF7TypeEnum.LEAF, leafDimMap);
		asMapF7toType(commonDimKeys, SingleF7TypeEnum.COMMON, leafDimMap);
		this.initSingleMemberF7(leafDimMap);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		MulBasedataEdit commonPapers = this.getControl("commonpapers");
		// Common papers are limited to templates of the current model with status "1" that sit in
		// a catalog whose longnumber starts with the PRTADJUST longnumber. The prefix "like" match
		// takes that catalog and every catalog below it.
		commonPapers.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			Object modelId = getModelId();
			TemplateCatalogEnum catalogEnum = TemplateCatalogEnum.PRTADJUST;
			QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).add("longnumber", "like", catalogEnum.getLongnumber() + "%");
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", qfBuilder.toArray());
			Set<Long> catalogIds = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

			QFilter customQFilter = new QFilter("model", "=", modelId);
			customQFilter.and("status", "=", "1");
			customQFilter.and("templatecatalog", "in", catalogIds);
			beforeF7SelectEvent.addCustomQFilter(customQFilter);

			FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
			// The catalog number goes to the picker form as the custom param "catalog".
			formShowParameter.setCustomParam("catalog", catalogEnum.getNumber());
		});

		MulBasedataEdit investedTemplates = this.getControl("investedtemplates");
		investedTemplates.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// Invested templates are limited to the current model with billstatus "C".
			QFilter customQFilter = new QFilter("model", "=", this.getModelId());
			customQFilter.and("billstatus", "=", "C");
			beforeF7SelectEvent.addCustomQFilter(customQFilter);
		});

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置默认值
		Long modelId = (Long) this.getFormCustomParam("model");
		this.getModel().setValue("model", modelId);
		// 保存模型id到缓存
		this.getPageCache().put("KEY_MODEL_ID", modelId + "");

		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		Map<String, Object> sceneParam = (Map<String, Object>) this.getFormCustomParam("initdata");
		// This is the id inside the "scenario" map of initdata, or null when initdata has no
		// scenario entry.
		Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map) sceneParam.get("scenario")).get("id");
		// On a new record, the scenario field is filled and locked only when initdata carries a
		// nonzero scenario id.
		if (OperationStatus.ADDNEW == status) {
			if (scenarioId != null && scenarioId.longValue() != 0) {
				this.getModel().setValue("scenario", scenarioId);
				this.getView().setEnable(false, "scenario");
			}
		} else if (OperationStatus.EDIT == status) {
			String param = this.getConfigFromFormShowParameter();
			// A null or blank saved config leaves the form as it was just created.
			if (param == null || param.trim().isEmpty()) {
				return;
			}
			if (scenarioId != null && scenarioId.longValue() != 0) {
				this.getModel().setValue("scenario", scenarioId);
				this.getView().setEnable(false, "scenario");
			}

			// The keys read here are the ones sendConfig writes.
			Map<String, String> paramSetting = SerializationUtils.fromJsonString(param, Map.class);
			// 设置控件值
			this.getModel().setValue("scenario", LongUtil.toLong(paramSetting.get("scenario")));
			this.getModel().setValue("year", LongUtil.toLong(paramSetting.get("year")));
			this.getModel().setValue("period", LongUtil.toLong(paramSetting.get("period")));
			this.getModel().setValue("entity", LongUtil.toLong(paramSetting.get("entity")));
			this.getModel().setValue("orgscope", paramSetting.get("effectiverange"));
			// mergeset is a comma-joined list. A missing key is stored as "", which splits into a
			// one-element list holding "", so none of the five flags below match.
			List<String> mergeSet = Arrays.asList(paramSetting.computeIfAbsent("mergeset", key -> "").split(","));
			this.getModel().setValue("createadjust", mergeSet.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
			this.getModel().setValue("createelim", mergeSet.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
			this.getModel().setValue("iscommonpaperselected", mergeSet.contains("4"));
			this.getModel().setValue("isinvesttempselected", mergeSet.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));
			this.getModel().setValue("isinvsheetpaperselected", mergeSet.contains(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr()));

			if (paramSetting.get("commonpapers") != null) {
				// sendConfig wrote these ids as a Base64-serialized Set<Long>; they are turned
				// into an array for the multi-select field.
				Set<Long> commonPaperSet = SerializationUtils.deSerializeFromBase64(paramSetting.get("commonpapers"));
				this.getModel().setValue("commonpapers", commonPaperSet.toArray());
			}
			if (paramSetting.get("investedtemplates") != null) {
				Set<Long> investedTemplateSet = SerializationUtils.deSerializeFromBase64(paramSetting.get("investedtemplates"));
				this.getModel().setValue("investedtemplates", investedTemplateSet.toArray());
			}
		}
	}

	@Nullable
	@Override
	public String sendConfig() {
		IDataModel model = this.getModel();
		// Scenario and entity are required. Year and period are optional, and their keys are left
		// out of the JSON when empty.
		DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
		if (sceneDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
		}
		DynamicObject entityDyn = (DynamicObject) model.getValue("entity");
		if (entityDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择组织。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
		}
		DynamicObject periodDyn = (DynamicObject) model.getValue("period");
		DynamicObject yearDyn = (DynamicObject) model.getValue("year");
		Map<String, String> data = new HashMap<>(16);
		if (yearDyn != null) {
			data.put("year", yearDyn.getString("id"));
		}
		if (periodDyn != null) {
			data.put("period", periodDyn.getString("id"));
		}
		// Because sceneDyn is non-null here, sendScene returns either the nonzero initdata
		// scenario id or the field's id, and does not throw.
		if (sendScene() != null && sendScene() != 0) {
			data.put("scenario", Objects.requireNonNull(sendScene()).toString());
		} else {
			data.put("scenario", sceneDyn.getString("id"));
		}
		data.put("entity", entityDyn.getString("id"));
		data.put("effectiverange", String.valueOf(this.getModel().getValue("orgscope")));
		// createAutoAdjustOrCopyInvest throws when either type group is empty, so no config is
		// returned without at least one of each.
		data.put("mergeset", String.join(",", createAutoAdjustOrCopyInvest()));
		// getDataEntity(true) gives the full entity. Each picked row holds its id under
		// fbasedataid.id. Collecting into a set drops duplicate ids, and an empty selection leaves
		// the key out, so afterCreateNewData skips it.
		DynamicObjectCollection commonPapers = this.getModel().getDataEntity(true).getDynamicObjectCollection("commonpapers");
		if (!CollectionUtil.isEmpty(commonPapers)) {
			data.put("commonpapers", SerializationUtils.serializeToBase64(commonPapers.stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet())));
		}
		DynamicObjectCollection investedTemplates = this.getModel().getDataEntity(true).getDynamicObjectCollection("investedtemplates");
		if (!CollectionUtil.isEmpty(investedTemplates)) {
			data.put("investedtemplates", SerializationUtils.serializeToBase64(investedTemplates.stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet())));
		}

		// Example result:
		// {"year":"…","scenario":"…","entity":"…","effectiverange":"…","mergeset":"…,4"}, with
		// period present only if one was picked.
		return SerializationUtils.toJsonString(data);
	}

	@Nullable
	@Override
	public Long sendScene() {
		Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
		// An initdata scenario id other than null or 0 takes precedence. Otherwise the form
		// field's id is used, and if the field is empty the method throws.
		Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map) sceneParam.get("scenario")).get("id");
		if (scenarioId != null && scenarioId != 0) {
			return scenarioId;
		}
		DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
		if (sceneDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
		}
		return sceneDyn.getLong("id");
	}

	/**
	 * 返回所选业务类型及分录类型的映射值，业务类型在前，分录类型在后；任一组为空时抛出异常
	 */
	private List<String> createAutoAdjustOrCopyInvest() {
		List<String> bussinessSet = new ArrayList<>(5);
		// Example: with createadjust and iscommonpaperselected set and the rest cleared, the
		// result is [MERGE_NODE mapping, "4"], which sendConfig joins as "<MERGE_NODE mapping>,4".
		if ((Boolean) this.getModel().getValue("createadjust")) {
			bussinessSet.add(InvCopyModuleEnum.MERGE_NODE.getMappingStr());
		}
		if ((Boolean) this.getModel().getValue("createelim")) {
			bussinessSet.add(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr());
		}
		if (CollectionUtil.isEmpty(bussinessSet)) {
			throw new KDBizException(ResManager.loadKDString("业务类型不能为空。", "RptCreateAutoEntryParamPlugin_1", "fi-bcm-formplugin"));
		}

		List<String> templateTypeSet = new ArrayList<>(5);
		if ((Boolean) this.getModel().getValue("isinvesttempselected")) {
			templateTypeSet.add(InvCopyModuleEnum.INVEST_REF.getMappingStr());
		}
		if ((Boolean) this.getModel().getValue("isinvsheetpaperselected")) {
			templateTypeSet.add(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr());
		}
		if ((Boolean) this.getModel().getValue("iscommonpaperselected")) {
			templateTypeSet.add("4");
		}
		if (CollectionUtil.isEmpty(templateTypeSet)) {
			throw new KDBizException(ResManager.loadKDString("分录类型不能为空。", "RptCreateAutoEntryParamPlugin_2", "fi-bcm-formplugin"));
		}
		// Restoring uses contains on the split list, so the order here does not affect how
		// afterCreateNewData reads it back.
		bussinessSet.addAll(templateTypeSet);

		return bussinessSet;
	}


}
