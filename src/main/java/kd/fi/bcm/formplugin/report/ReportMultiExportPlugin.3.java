package kd.fi.bcm.formplugin.report;
import com.google.common.collect.ArrayListMultimap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

	String excelfiletype;

	/**
	 * 打开方案列表
	 * @param formId
	 */
	private void openListShowView(String formId, String actionId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("方案列表", "ReportMultiExportPlugin_4", "fi-bcm-formplugin", new Object[]{}));
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
		formShowParameter.setCustomParam("planId", getPageCache().get("planId"));
		// "1" marks a plan opened from the work paper side and "0" everything else.
		formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ? "1" : "0");
		// isPrint is true only when this instance is a ReportMultiPrintPlugin.
		formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		formShowParameter.setShowTitle(true);
		formShowParameter.setAppId(getBizAppId());
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 组装需要保存的方案数据
	 */
	private DynamicObject getBatchExportPlanDetail() {
		IDataModel model = this.getModel();
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("name", "kingdee");
		dynamicObject.set("status", "A");
		dynamicObject.set("enable", "1");
		dynamicObject.set("startyear", model.getValue("startyear"));
		dynamicObject.set("startperiod", model.getValue("startperiod"));
		dynamicObject.set("endyear", model.getValue("endyear"));
		dynamicObject.set("endperiod", model.getValue("endperiod"));
		dynamicObject.set("scenario", model.getValue("scenario"));
		dynamicObject.set("cslscheme", model.getValue("cslscheme"));
		dynamicObject.set("currency", model.getValue("currency"));
		dynamicObject.set("reportdata", model.getValue("reportdata"));
		dynamicObject.set("box_all", model.getValue("box_all"));
		dynamicObject.set("box_unweave", model.getValue("box_unweave"));
		dynamicObject.set("box_weaving", model.getValue("box_weaving"));
		dynamicObject.set("box_complete", model.getValue("box_complete"));
		dynamicObject.set("box_commit", model.getValue("box_commit"));
		dynamicObject.set("box_back", model.getValue("box_back"));
		dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
		dynamicObject.set("dataunit", model.getValue("dataunit"));
		dynamicObject.set("scale", model.getValue("scale"));
		dynamicObject.set("stylesource", model.getValue("stylesource"));
		dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));
		// Computed by isDealScale() rather than read from a model field.
		dynamicObject.set("isdealscale", isDealScale());
		dynamicObject.set("pack_download", model.getValue("pack_download"));
		// Sheet and file names come from the page cache, not from the model.
		dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));
		dynamicObject.set("filename", this.getPageCache().get("fileclick"));
		// 报表分录
		DynamicObjectCollection reportEntry = this.getModel().getEntryEntity("reportentry");
		// 组织分录
		DynamicObjectCollection orgEntry = this.getModel().getEntryEntity("orgentry");
		buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");

		buildEntry(dynamicObject, orgEntry, "orgentry", "org_number");

		// Copy the watermark when the form has the field. Otherwise keep the one stored on the
		// plan detail cached under planDetailId, so it is not lost. With no cached id or no stored
		// row, the watermark stays unset.
		if (model.getProperty("watermark") != null) {
			dynamicObject.set("watermark", model.getValue("watermark"));
		} else {
			String planDetailId = this.getPageCache().get("planDetailId");
			if (StringUtils.isNotEmpty(planDetailId)) {
				DynamicObject obj = QueryServiceHelper.queryOne("bcm_batchexportplandetail", "watermark",
						new QFilter("id", "=", LongUtil.toLong(planDetailId)).toArray());
				if (obj != null) {
					dynamicObject.set("watermark", obj.getString("watermark"));
				}
			}
		}
		return dynamicObject;
	}

	/**
	 * Appends copies of the form rows to the target entry without clearing it first, and does
	 * nothing when the form entry is empty. Only the fields named here are carried over.
	 */
	private void buildEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
		if (!entryEntity.isEmpty()) {
			DynamicObjectCollection reportEntryNews = dynamicObject.getDynamicObjectCollection(entryName);
			for (DynamicObject obj : entryEntity) {
				DynamicObject entryObj = new DynamicObject(reportEntryNews.getDynamicObjectType());
				entryObj.set(entryNumber, obj.get(entryNumber));
				entryObj.set("seq", obj.get("seq"));
				if ("orgentry".equals(entryName)) {
					entryObj.set("membrange", obj.get("membrange"));
					entryObj.set("definedprop_number", obj.get("definedprop_number"));
				} else if ("reportentry".equals(entryName)) {
					entryObj.set("definednumber", obj.get("definednumber"));
					entryObj.set("definedname", obj.get("definedname"));
					// The form field "filterdimdata" is stored under a different name,
					// "filterdim".
					entryObj.set("filterdim", obj.get("filterdimdata"));
				}
				reportEntryNews.add(entryObj);
			}
		}
	}

	/**
	 * 保存方案明细，返回其id
	 */
	private String savePlan() {
		String id = null;
		DynamicObject obj = this.getBatchExportPlanDetail();
		// Returns null when the save gives back no objects. Otherwise the first saved object's key
		// is returned as a string.
		DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[]{obj});
		int len = ids.length;
		if (len > 0) {
			id = String.valueOf(ids[0].getPkValue());
		}
		return id;
	}

	/**
	 * 更新已有的方案明细，分录先删除再重建
	 *
	 * @param planDetailId
	 */
	private void updatePlan(String planDetailId) {

		IDataModel model = this.getModel();
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", new Date());
		dynamicObject.set("startyear", model.getValue("startyear"));
		dynamicObject.set("startperiod", model.getValue("startperiod"));
		dynamicObject.set("endyear", model.getValue("endyear"));
		dynamicObject.set("endperiod", model.getValue("endperiod"));
		dynamicObject.set("cslscheme", model.getValue("cslscheme"));
		dynamicObject.set("scenario", model.getValue("scenario"));
		dynamicObject.set("currency", model.getValue("currency"));
		dynamicObject.set("reportdata", model.getValue("reportdata"));
		dynamicObject.set("box_all", model.getValue("box_all"));
		dynamicObject.set("box_unweave", model.getValue("box_unweave"));
		dynamicObject.set("box_weaving", model.getValue("box_weaving"));
		dynamicObject.set("box_complete", model.getValue("box_complete"));
		dynamicObject.set("box_commit", model.getValue("box_commit"));
		dynamicObject.set("box_back", model.getValue("box_back"));
		dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
		dynamicObject.set("dataunit", model.getValue("dataunit"));
		dynamicObject.set("scale", model.getValue("scale"));
		dynamicObject.set("isdealscale", isDealScale());
		dynamicObject.set("stylesource", model.getValue("stylesource"));
		dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));
		dynamicObject.set("pack_download", model.getValue("pack_download"));
		// Unlike a new plan, a form without the watermark field leaves the loaded watermark
		// unchanged.
		if (model.getProperty("watermark") != null) {
			dynamicObject.set("watermark", model.getValue("watermark"));
		}
		dynamicObject.set("sheetname", this.getPageCache().get("sheetclick"));
		dynamicObject.set("filename", this.getPageCache().get("fileclick"));
		// 报表分录
		DynamicObjectCollection reportEntry = this.getModel().getEntryEntity("reportentry");
		// 组织分录
		DynamicObjectCollection orgEntry = this.getModel().getEntryEntity("orgentry");

		// Entry rows are replaced in order: delete the stored rows, rebuild them from the form,
		// then save the head. The save must come last or the rebuilt rows are not written.
		QFilter filters = new QFilter("id", "=", LongUtil.toLong(planDetailId));
		List<Object> entryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "reportentry.id", new QFilter[]{filters}).stream().map((id) -> id.get("reportentry.id")).collect(Collectors.toList());
		if (!entryIds.isEmpty()) {
			DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("reportentry").getDynamicObjectType(), entryIds.toArray());
		}
		buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");

		List<Object> orgEntryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "orgentry.id", new QFilter[]{filters}).stream().map((id) -> id.get("orgentry.id")).collect(Collectors.toList());
		if (!orgEntryIds.isEmpty()) {
			DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("orgentry").getDynamicObjectType(), orgEntryIds.toArray());
		}
		buildEntry(dynamicObject, orgEntry, "orgentry", "org_number");

		SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// The default add-row operation is always cancelled. A selection dialog opens instead, and
		// its close callback ("reportnewentry" or "selectmember") adds the rows.
		if (args.getSource() instanceof NewEntry) {
			args.setCancel(true);
			if ("reportnewentry".equals(operateKey)) {
				if (isFromWorkPaper()) {
					showMultiF7("bcm_templateentity", "reportnewentry");
				} else {
					showSelectReportView();
				}
			} else if ("orgnewentry".equals(operateKey)) {
				showSelectOrgView();
			}

		} else if (args.getSource() instanceof DeleteEntry) {
			// 从缓存的模板id中移除要删除的行
			List templateIdList = (List) SerializationUtils.fromJsonString(getPageCache().get("templateIdList"), List.class);
			// Selected indexes are read before the delete runs, so they still point at the rows
			// about to be removed from the cached template id list.
			int[] selectIndexs = ((EntryGrid) this.getView().getControl("reportentry")).getSelectRows();
			int len = selectIndexs.length;
			for (int i = 0; i < len; i++) {
				DynamicObject dobj = (DynamicObject) this.getModel().getEntryEntity("reportentry").get(selectIndexs[i]);
				// getLong returns a primitive long, which cannot widen to int, so this boxes to
				// Long and calls List.remove(Object). It removes the matching id rather than an
				// element at that index.
				templateIdList.remove(dobj.getLong("report_number_id"));
			}
			getPageCache().put("templateIdList", SerializationUtils.toJsonString(templateIdList));
		}
	}

	/**
	 * 打开批量选择组织的界面
	 */
	private void showSelectOrgView() {
		FormShowParameter formShowParameter  = new FormShowParameter();
		formShowParameter.setFormId("bcm_mulmemberf7base_tem");
		formShowParameter.setCustomParam("dimension", "1");
		formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin", new Object[]{}));

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
		formShowParameter.setCustomParam("sign", "Entity");
		formShowParameter.setCustomParam("isUpDownBtn", true);
		// An empty entry or a read failure gives null, so the dialog gets an empty JSON list and
		// opens with nothing preselected.
		List<Map<String, String>> orgList = getOrgList();
		if (orgList != null) {
			formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(orgList));
		} else {
			formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(new ArrayList<>(10)));
		}
		Object cslscheme = this.getModel().getValue("cslscheme");
		// The scheme id is passed only when one is chosen.
		if (cslscheme != null) {
			formShowParameter.setCustomParam("cslscheme", ((DynamicObject) cslscheme).getLong("id"));
		}
		if (this.isJQ()) {
			formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
		}
		formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * 打开报表选择界面
	 */
	private void showSelectReportView() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_tempatetreef7");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		if (this.isJQ()) {
			formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
		}
		formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "reportnewentry");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * Returns true only when excelfiletype is "3". Any failure reading the field is logged and
	 * treated as false.
	 */
	public boolean isJQ() {

		try {
			String excelfiletype = (String) this.getModel().getValue("excelfiletype");
			return "3".equals(excelfiletype);
		} catch (Exception e) {
			log.error("isSBJQ" + e);
			return false;
		}
	}

	/**
	 * 打开f7选择成员界面之前，要先拼装取出值
	 *
	 */
	private List<Map<String, String>> getOrgList() {
		try {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("orgentry");
			if (entryEntity.isEmpty()) {
				return null;
			}
			List<Map<String, String>> maps = new ArrayList<>(entryEntity.size());
			// The first row decides the shape for every row. If it has an org member, all rows are
			// read as org members. Otherwise all rows are read as defined-property rows, which
			// also carry a "pid" taken from the property's propertyid.
			if (entryEntity.get(0).get("org_number") != null) {
				for (DynamicObject object : entryEntity) {
					Map<String, String> m = new HashMap<>(10);
					m.put("id", Long.toString(object.getLong("org_number_id")));
					m.put("scope", object.getString("membrange"));
					m.put("number", object.getString("org_number.number"));
					m.put("name", object.getString("org_number.name"));
					maps.add(m);
				}
			} else {
				for (DynamicObject object : entryEntity) {
					Map<String, String> m = new HashMap<>(10);
					m.put("id", Long.toString(object.getLong("definedprop_number_id")));
					m.put("scope", object.getString("membrange"));
					m.put("number", object.getString("number"));
					m.put("name", object.getString("name"));
					m.put("pid", object.getDynamicObject("definedprop_number").getString("propertyid.id"));
					maps.add(m);
				}
			}
			return maps;
		} catch (Exception e) {
			log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			return null;
		}

	}

	/**
	 * 打开多选list界面
	 * @param entityForm
	 * @param closeCallbackkey
	 */
	private void showMultiF7(String entityForm, String closeCallbackkey) {
		ListShowParameter param = new ListShowParameter();
		param.setFormId("bos_listf7");
		param.setBillFormId(entityForm);
		ListFilterParameter listFilter = new ListFilterParameter();
		// 按当前模型过滤
		List<QFilter> filters = new ArrayList<QFilter>(10);
		filters.add(new QFilter("model", "=", this.getModelId()));
		List<Long> ids = new ArrayList<Long>(16);
		DynamicObjectCollection entryEntity;
		String key = "";
		// The org list leaves out system members and exchange-rate members, and keeps only members
		// with the STORAGE storage type.
		if ("bcm_entitymembertree".equals(entityForm)) {
			filters.add(new QFilter("IsSysMember", "!=", 1));
			filters.add(new QFilter("IsExchangeRate", "!=", "1"));
			filters.add(new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.index));
			entryEntity = this.getModel().getEntryEntity("orgentry");
			key = "org_number_id";
		} else {
			// From a work paper only MSN templates are listed. Otherwise the common template types
			// are listed.
			filters.add((isFromWorkPaper()? new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType() + "")
				 : new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType())));
			entryEntity = this.getModel().getEntryEntity("reportentry");
			key = "report_number_id";
			if (isFromWorkPaper()) {
				param.setCustomParam("fromworkpaper", true);
			}
		}
		// 已添加的数据作为选中行
		for (DynamicObject object : entryEntity) {
			ids.add(object.getLong(key));
		}

		param.setSelectedRows(ids.toArray());

		// Users who are not model managers have the ids under key "1" of the permission map
		// excluded from the list.
		boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());
		if (!modelManager) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityForm, String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds)) {
				filters.add(new QFilter("id", "not in", noPermIds));
			}
		}

		listFilter.setQFilters(filters);
		param.setListFilterParameter(listFilter);
		param.setShowApproved(true);
		param.setShowUsed(true);
		param.setLookUp(true);
		param.setShowFilter(false);
		param.setShowQuickFilter(false);
		param.setShowTitle(false);
		param.setMultiSelect(true);
		param.setCaption(ResManager.loadKDString("", "ReportMultiExportPlugin_5", "fi-bcm-formplugin", new Object[]{}));
		param.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		param.getOpenStyle().setInlineStyleCss(css);
		param.setCloseCallBack(new CloseCallBack(this, closeCallbackkey));
		getView().showForm(param);

	}
}
