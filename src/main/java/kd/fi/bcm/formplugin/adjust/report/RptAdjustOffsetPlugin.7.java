package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

	private void setReportPanel(boolean isHidden) {
		if (isSpiltScreanModel()) {
			SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
			bottomTemplate.hidePanel(SplitDirection.down, true);
			// Records the panel as hidden, so a later call outside split-screen mode will reopen
			// the bottom form.
			getPageCache().put("bottom_template_isHidden", Boolean.TRUE.toString());
			// The split-screen page is closed when the data permission is not 1 or the adjustment
			// is committed or audited.
			if (this.getDataPerm() != 1 || RptAdjustStatusEnum.COMMIT.status().equals(this.getAdjustModel().getStatus())
					|| RptAdjustStatusEnum.AUDIT.status().equals(this.getAdjustModel().getStatus())) {
				closeSpiltScreanPage();
			}
		} else {
			SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
			bottomTemplate.hidePanel(SplitDirection.down, isHidden);
			// When not in split-screen mode, the bottom form is opened only when showing and the
			// cached flag reads true, and a missing flag counts as true. Example: no flag gives
			// true ^ false = true, so the form opens and "false" is stored. The next call reads
			// false and does not open it again.
			if (!isHidden && Boolean.parseBoolean(getPageCache().get("bottom_template_isHidden") == null ? "true" : getPageCache().get("bottom_template_isHidden")) ^ isHidden) {
				getPageCache().put("bottom_template_isHidden", Boolean.toString(isHidden));
				showFromView("bottom_template", "bcm_adjustoffset_bottom");
			}
		}
	}

	/**
	 * 设置过程维值
	 *
	 * @param process :过程
	 */
	private void setProcessValue(String process) {
		QFilter qFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
		qFilter.and("number", "=", process);
		DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"),
				"id,number,name", new QFilter[] { qFilter });
		// With no matching process member, a tip is shown and the adjust model is left unchanged.
		if(obj==null){
			getView().showTipNotification(String.format(ResManager.loadKDString( "不存在过程成员:%1$s，请先升级体系。",
					"RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]), process));
			return;
		}
		// Only the first process entry is set. The model is cached only when such an entry exists.
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (!DimTypesEnum.PROCESS.getNumber().equals(com.getDimension().getNumber())) {
				continue;
			}
			Member member = TemplateDimSettingUtil.convertDynaObj2Member(obj);
			member.setDimension(com.getDimension());
			com.setMember(member);
			cacheAdjustModel(getAdjustModel());
			break;
		}
	}

	private void setCurrencyValue(boolean isDC) {
		// Unlike the process, every currency entry is set, and the model is cached once after the
		// loop.
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (DimTypesEnum.CURRENCY.getNumber().equals(com.getDimension().getNumber())) {
				QFilter currencyFilter = new QFilter("model", "=", getAdjustModel().getModelId());
				currencyFilter.and("number", "=", isDC ? "DC" : "EC");
				DynamicObject cur = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("currency"),
						"id,number,name", new QFilter[] { currencyFilter });
				Member member = TemplateDimSettingUtil.convertDynaObj2Member(cur);
				member.setDimension(com.getDimension());
				com.setMember(member);
			}
		}
		cacheAdjustModel(getAdjustModel());
	}

	private void updateOldSheet() {
		indexMap = createOrGetIndexMap();
		if(!indexMap.containsKey("rate")) {
			Integer start = indexMap.get("debit");
			// The rate column goes four columns after the debit column, past the columns added
			// here. Example: with debit at 5, rate lands at 9 with a four-decimal format.
			getAdjustSheetHandler().addBeforeCvtMoneyColumn(start, null);
			getAdjustSheetHandler().addColumn(start + 4, "rate", ResManager.loadKDString("\u6c47\u7387", "RptAdjustOffsetPlugin_29", "fi-bcm-formplugin", new Object[0]), false, null);
			getAdjustSheetHandler().setColumnFormat(start + 4, 1, "#,##0.0000");
		}
		// Each missing column is appended after the current last column, so older sheets gain the
		// columns that newer ones have.
		if (!indexMap.containsKey("summoney")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("summoney", ResManager.loadKDString("\u91d1\u989d", "RptAdjustOffsetPlugin_30", "fi-bcm-formplugin", new Object[0]), false, null);
			getAdjustSheetHandler().setColumnFormat(getAreaPositionManger().getCurrentMaxCol(), 1, "#,##0.00");
		}
		if (!indexMap.containsKey("entryrowtype")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("entryrowtype", ResManager.loadKDString("\u5206\u5f55\u884c\u7c7b\u578b", "RptAdjustOffsetPlugin_31", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if(!indexMap.containsKey("entrysource")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("entrysource", ResManager.loadKDString("\u5206\u5f55\u6765\u6e90", "RptAdjustOffsetPlugin_32", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if(!indexMap.containsKey("linksource")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("linksource", ResManager.loadKDString("\u5173\u8054\u4e3b\u9644\u8054\u52a8", "RptAdjustOffsetPlugin_33", "fi-bcm-formplugin", new Object[0]), false, null);
		}
		if(!indexMap.containsKey("ischanged")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("ischanged", ResManager.loadKDString("\u662f\u5426\u624b\u5de5\u4fee\u6539", "RptAdjustOffsetPlugin_34", "fi-bcm-formplugin", new Object[0]), false, null);
		}

		if (!indexMap.containsKey("calculatecontent")) {
			getAdjustSheetHandler().addColumnAutoCalColNum("calculatecontent", ResManager.loadKDString("\u5907\u6ce8", "AdjustModelUtil_19", "fi-bcm-formplugin", new Object[0]),
					false, null);
		}

		// The cached indices are cleared because the inserted columns shift positions. Headers are
		// then written to row 0 from a fresh index map.
		indexMap = null;
		Map<String, String> nameMap = AdjustModelBuildServiceHelper.getColumnNameMap(getAdjustSheetHandler());
		Map<String, Integer> newIndexMap = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet());
		newIndexMap.forEach((key, col) ->{
			String colName = nameMap.get(key);
			if(StringUtils.isNotEmpty(colName)){
				getAdjustSheetHandler().setCellValue(0, col, colName);
			}
		});
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// The view works on a clone of the original entity type. The checked clone exception
			// is rethrown unchecked because this override cannot declare it.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 设置默认值
	 */
	protected void setDefaultValue() {
		Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
		Map<String, String> cache = new HashMap<>(16);
		if (modelId != 0) {
			this.getModel().setValue("model", modelId);
			// KEY_MODEL_ID reaches the page cache only for a non-zero model. buildOrgCache parses
			// it, together with entryOrgId, and needs both.
			cache.put(("KEY_MODEL_ID"),String.valueOf(modelId));
		}
		if (this.isAddNew()) {
			// 新增时
			getAdjustModel().setYearId((Long) getView().getFormShowParameter().getCustomParam("yearId"));
			getAdjustModel().setPeriodId((Long) getView().getFormShowParameter().getCustomParam("perioId"));
			getAdjustModel().setScenarioId((Long) getView().getFormShowParameter().getCustomParam("scenarioId"));
			getAdjustModel().setLinkCreateType((String) getView().getFormShowParameter().getCustomParam("linkcreatetype"));
			getAdjustModel().setBussnesstype((String) getView().getFormShowParameter().getCustomParam("bussnesstype"));
			getAdjustModel().setName((String) getView().getFormShowParameter().getCustomParam("name"));
			getAdjustModel().setNumber((String) getView().getFormShowParameter().getCustomParam("number"));
			getAdjustModel().setProcess((String) getView().getFormShowParameter().getCustomParam("process"));
			getAdjustModel().setTemplatecatalog(getView().getFormShowParameter().getCustomParam("templatecatalog") == null ?
					"0" :
					getView().getFormShowParameter().getCustomParam("templatecatalog").toString());
			getAdjustModel().setDescription((String) getView().getFormShowParameter().getCustomParam("description"));
			// 设置编制合并主体
			long mergeid = getView().getFormShowParameter().getCustomParam("mergeid") == null ? this.getDefaultCslOrg().getLong("id") : Long.parseLong(getView().getFormShowParameter().getCustomParam("mergeid").toString());
			getAdjustModel().setMergeId(mergeid);
			getAdjustModel().setBelongOrg(mergeid);
			getAdjustModel().getBelongOrgList().add(mergeid);
			getAdjustModel().setEntrySource("0");
			String balancetype = getView().getFormShowParameter().getCustomParam("balancetype").toString();
			// An empty balance type defaults to 1. A link page later forces it to 2 regardless of
			// this value.
			getAdjustModel().setBalancetype(StringUtil.isEmptyString(balancetype) ?
					1 :
					Integer.parseInt(balancetype));
			getAdjustModel().setUpdatecycle("0");
			getAdjustModel().setSourceType(String.valueOf(ElimRptAdjSourceTypeEnum.MANUAL.getValue()));
			getAdjustModel().setMultiplecurrency((String) this.getFormCustomParam("multiplecurrency"));
			getAdjustModel().setPermClass(getView().getFormShowParameter().getCustomParam("permclass"));
			setProcessValue(getAdjustModel().getProcess());
			// Process "RAdj" selects the "DC" currency member, and any other process selects "EC".
			// This runs after setProcessValue, and each method caches the model itself.
			setCurrencyValue("RAdj".equals(getAdjustModel().getProcess()));
		} else {
			// When editing, the permission class comes from the stored permission entity. If none
			// is found, the model keeps its current value.
			DynamicObject perm =
					PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust", getAdjustModel().getId(), getModelId());
			if (perm != null) {
				getAdjustModel().setPermClass(perm.get("permclass"));
			}
		}
		// A zero merge id falls back to the default consolidation org. Otherwise its scheme is
		// copied to the model and the show parameter, and the parameter is re-cached so it
		// persists.
		if (getAdjustModel().getMergeId() == 0) {
			getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
		} else {
			DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
					new QFilter("id", "=", getAdjustModel().getMergeId()).toArray());
			if (merge != null) {
				this.getModel().setValue("cslscheme", merge.getLong("cslscheme"));
				getView().getFormShowParameter().setCustomParam("cslscheme", merge.getLong("cslscheme"));
				getView().cacheFormShowParameter();
			}
		}
		String foreigncurrencytext = "";
		long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
		// Without a pre-conversion currency id, the text comes from the "foreigncurrencyName"
		// parameter. Otherwise it is the name of that currency member, and it stays empty if the
		// member is not found.
		if (cvtBeforeCurrencyId == 0) {
			foreigncurrencytext =
					!StringUtils.isBlank((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))
							? (String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")
							: "";
		} else {
			QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
					new QFilter[] { filter });
			if (currencyObj != null) {
				foreigncurrencytext = currencyObj.getString("name");
			}
		}
		if (isLinkPage()) {
			getAdjustModel().setBalancetype(2);
		}
		getModel().setValue("foreigncurrencytext", foreigncurrencytext);
		getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
		getModel().setValue("templatecatalog", getAdjustModel().getTemplatecatalog());
		getModel().setValue("number", getAdjustModel().getNumber());
		getModel().setValue("name", getAdjustModel().getName());
		getModel().setValue("journaltype", getAdjustModel().getJournaltype());
		getModel().setValue("description", getAdjustModel().getDescription());
		getModel().setValue("entity", getAdjustModel().getMergeId());
		getModel().setValue("updatecycle", getAdjustModel().getUpdatecycle());
		getModel().setValue("entrysource", getAdjustModel().getEntrySource());
		getModel().setValue("balancetype", getAdjustModel().getBalancetype());
		getModel().setValue("permclass", getAdjustModel().getPermClass());
		getModel().setValue("bussnesstype", getAdjustModel().getBussnesstype());
		Map<String,String> bizTypeShow =AdjustBusinessTypeUtil.getBizType(modelId);
		getModel().setValue("businesstypetext", bizTypeShow.get(getAdjustModel().getBussnesstype()));
		ComboEdit combo = (ComboEdit) getView().getControl("bussnesstype");
		// The business type combo is limited to the sub-level and layer-level adjustment types,
		// with captions from the model's business type map.
		List<ComboItem> comboItems = new ArrayList<>(10);
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())), BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
		comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())), BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
		combo.setComboItems(comboItems);
		String strYes = ResManager.loadKDString("\u662f", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("\u5426", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		getModel().setValue("multiplecurrencytext", "1".equals(getAdjustModel().getMultiplecurrency()) ? strYes : strNo);

		String inputMode = getInputMode();
		String inputModeName = "summoney".equalsIgnoreCase(inputMode) ?
				ResManager.loadKDString("\u501f\u8d37\u5f0f", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0]) :
				ResManager.loadKDString("\u91d1\u989d\u5f0f", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0]);
		Map<String, Object> captionInfo = new HashMap<>(16);
		captionInfo.put("text", new LocaleString(inputModeName));
		getView().updateControlMetadata("btn_inputmode", captionInfo);
		getModel().setValue("inputmode", inputMode);
		// The combo field is "1" only when this page was opened from a copy.
		getModel().setValue("combofield", isCopyFrom() ? "1" : '0');
		getPageCache().put(cache);
		cacheSpreadModel();
		String status = getAdjustModel().getStatus();
		// A committed adjustment cannot have its permission class changed.
		if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
			getView().setEnable(Boolean.FALSE, new String[] { "permclass" });
		}
		// This runs after every setValue above, so the modify status ends as false once the
		// defaults are in place.
		setModifyStatus(false);
	}

	private boolean isCopyFrom() {
		String parentPageId = getView().getFormShowParameter().getParentPageId();
		// A page counts as copied when its parent page id starts with "copyFrom", and an empty id
		// never counts.
		return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
	}

	private String getInputMode() {
		UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
				("issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel"),
				ModelUtil.queryApp(getView()));
		// With no saved user selection, the input mode defaults to "summoney". A saved selection
		// gives "summoney" when its issummury flag is set and "debit" otherwise.
		return userSelectModel == null ? "summoney" : (userSelectModel.isSummury() ? "summoney" : "debit");
	}

	private void setInputMode(boolean isSummury) {
		UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
				("issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel"),
				ModelUtil.queryApp(getView()));
		// The selection is saved with the onlymodel flag cleared and the new issummury flag.
		userSelectModel.setOnlyModel(false);
		userSelectModel.setIsSummury(isSummury);
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}

	private void buildOrgCache(){
		Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
		Long orgId = Long.parseLong(getPageCache().get("entryOrgId"));
		AdjustModel am = getAdjustModel();
		DynamicObject mem = OrgCurrencyServiceHelper.getOrgById(orgId, am.getYearId(), am.getPeriodId());
		getPageCache().put("entryOrgName", mem.getString("name"));
		getPageCache().put("entryOrgNumber", mem.getString("number"));
		QFilter numberFilter = new QFilter("number", "=", mem.getString("currency.number"));
		QFilter modelFilter = new QFilter("model", "=", modelId);
		// The org's currency is matched by number within this model. If there is no match, the
		// currency cache keys are not written.
		DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number", new QFilter[] {numberFilter, modelFilter});
		if(null != currency){
			getPageCache().put("entryOrgCurrency", currency.getString("id"));
			getPageCache().put("entryOrgCurrencyNumber", currency.getString("number"));
		}
		Map<String,String> bizTypeShow =AdjustBusinessTypeUtil.getBizType(modelId);
		getModel().setValue("businesstypetext", bizTypeShow.get(getModel().getValue("bussnesstype")));
		String strYes = ResManager.loadKDString("\u662f", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
		String strNo = ResManager.loadKDString("\u5426", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
		// The multiple currency text is read from the show parameter here, not from the adjust
		// model.
		getModel().setValue("multiplecurrencytext", "1".equals(getView().getFormShowParameter().getCustomParam("multiplecurrency")) ? strYes : strNo);

		String foreigncurrencytext = "";
		long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
		if (cvtBeforeCurrencyId == 0) {
			foreigncurrencytext =
					!StringUtils.isBlank((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName"))
							? (String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")
							: "";
		} else {
			QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
			DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name",
					new QFilter[] { filter });
			if (currencyObj != null) {
				foreigncurrencytext = currencyObj.getString("name");
			}
		}
		getModel().setValue("foreigncurrencytext", foreigncurrencytext);
		// The modify status is cleared after the fields above are refreshed from the org.
		setModifyStatus(false);
	}
}
