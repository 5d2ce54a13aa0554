/*
 * Drives a form that saves report data as a numbered, named version, in one of two modes chosen by
 * whether the custom parameter "reportlistcontext" is present. In list mode that parameter holds a
 * serialized ReportListContext, and after a successful operation every report in it is saved
 * through ReportVersionDataHandle.saveReportVersions. In single-report mode the form is opened
 * with template, currency, year, period, org and scene ids plus the report data and spread JSON.
 * Those ids are written into the model, and any existing version matching the chosen number is
 * loaded back. Several handlers recompute isFromListView from the parameter rather than trusting
 * the value set at creation.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

public class ReportVersionBaseDataPlugin extends AbstractBaseFormPlugin{
	
	// 是否单套模板
	private boolean isSingle = false;
	// 标识是从表格还是列表保存版本
	private boolean isFromListView = false;
	
	/**
	 * Holds the deserialized list context and is filled lazily by getContext; it stays null in
	 * single-report mode.
	 */
	ReportListContext context;
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (getContext() != null) {
			// True only when the context holds exactly one template; a null template array counts
			// as not single.
			isSingle = getContext().getTemplates() != null && getContext().getTemplates().length==1;
			isFromListView = getFormCustomParam("reportlistcontext") != null;
		}
		// The context label is shown only for a list-mode batch spanning more than one template.
		if (getContext() == null || isSingle || !isFromListView) {// 单套或者非批量处理时，隐藏上下文信息
			getView().setVisible(false,new String[]{"labelap"});
		}
		// The version combo is filled before the list-mode return, so both modes get the same
		// choices.
		initVersionNumber();
		if(isFromListView) {
			return;
		}
		Object tmpid = this.getView().getFormShowParameter().getCustomParam("tmpid");
		Object cyId = this.getView().getFormShowParameter().getCustomParam("cyId");
		Object yearId = this.getView().getFormShowParameter().getCustomParam("yearId");
		Object periodId = this.getView().getFormShowParameter().getCustomParam("periodId");
		Object reportOrgId = this.getView().getFormShowParameter().getCustomParam("reportOrgId");
		Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");
		
		// Currency resolution: if the passed currency member's number is "DC" or "EC", the org's
		// own currency for that year and period is used. Any other member number keeps the passed
		// cyId unchanged.
		DynamicObject cy =OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long)reportOrgId, (Long)yearId, (Long)periodId);
		IDNumberTreeNode cyNode =MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), (Long) cyId);
		String cyNumber = cyNode.getNumber();
		long viewCyId;
		if("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
			viewCyId=cy.getLong("id");
		}else {
			viewCyId=(Long)cyId ;
		}
		this.getModel().setValue("modelid", getModelId());
		this.getModel().setValue("templateid", tmpid);
		// The org id is mapped to its member number and then back to an id within the model, and
		// that resulting id is what the version is keyed by.
		String orgNum = MemberReader.findEntityMemberById(getModelId(), (Long)reportOrgId).getNumber();
		reportOrgId=MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), orgNum).getId();
		this.getModel().setValue("entityid", reportOrgId);
		this.getModel().setValue("sceneid", sceneId);
		this.getModel().setValue("yearid", yearId);
		this.getModel().setValue("periodid", periodId);
		this.getModel().setValue("currencyid", viewCyId);
		this.getModel().setValue("data", this.getView().getFormShowParameter().getCustomParam("sm"));
		this.getModel().setValue("spreadjson", this.getView().getFormShowParameter().getCustomParam("json"));
		// Runs after all keys are set, using whatever version number the model holds at this
		// point.
		bindVerRptData();
	}
	
	private void initVersionNumber(){
		ComboEdit combo = (ComboEdit) this.getView().getControl("versionnumber");
		List<ComboItem> comboItems  = new ArrayList<>(32);
		// The count comes from the model's VERSIONNUMSIZE parameter, defaulting to 3. For 3 the
		// loop builds items shown as "1.0", "2.0" and "3.0" with values "1", "2" and "3"; a size
		// of 0 or less leaves the combo empty.
		int versionNumSize = ConfigServiceHelper.getIntegerParam(getModelId(), ConfigEnum.VERSIONNUMSIZE.getNumber(), "params", 3);
		for (int i = 1; i <= versionNumSize; i++) {
			ComboItem comboItem = new ComboItem(new LocaleString(i + ".0"), i+"");
			comboItems.add(comboItem);
		}
		combo.setComboItems(comboItems);
		getView().updateView("versionnumber");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * 绑定本期历史版本
	 */
	private void bindVerRptData() {
		DynamicObject verrpt = null;
		try {
			Object tmpid = this.getView().getFormShowParameter().getCustomParam("tmpid");
			Object cyId = this.getView().getFormShowParameter().getCustomParam("cyId");
			Object yearId = this.getView().getFormShowParameter().getCustomParam("yearId");
			Object periodId = this.getView().getFormShowParameter().getCustomParam("periodId");
			Object reportOrgId = this.getView().getFormShowParameter().getCustomParam("reportOrgId");
			String orgNum = MemberReader.findEntityMemberById(getModelId(), (Long)reportOrgId).getNumber();
			reportOrgId=MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), orgNum).getId();
			Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");

			DynamicObject cy =OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long)reportOrgId, (Long)yearId, (Long)periodId);
			IDNumberTreeNode cyNode =MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), (Long) cyId);
			String cyNumber = cyNode.getNumber();
			long viewCyId;
			if("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
				viewCyId=cy.getLong("id");
			}else {
				viewCyId=(Long)cyId ;
			}
                // tmpid must arrive as a String, since it is cast and parsed to a Long here; the
                // template's number, not its id, is the lookup key.
                DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,group",new QFilter[] { new QFilter("id", "=", Long.valueOf((String) tmpid))});
                String versionnumber = (String) getModel().getValue("versionnumber");
                // An existing version is matched on org, scene, year, period, resolved currency,
                // template number and the selected version number.
                verrpt = ReportVersionDataHandle.getReportVersion((Long) reportOrgId, (Long) sceneId, (Long) yearId,(Long) periodId, viewCyId, temp.getString("number"),versionnumber);
		} catch (Exception e) {
			log.error(e);
		}

        if (verrpt != null) {
            getModel().setValue("versionnumber", verrpt.get("versionnumber"));
            getModel().setValue("versionname", verrpt.get("versionname"));
            getModel().setValue("createrid", verrpt.get("createrid"));
            getModel().setValue("createdate", verrpt.get("createdate"));
        } else {
            // Only the name is cleared when nothing matches; the number, creator and date keep
            // their current values.
            getModel().setValue("versionname", null);
        }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// In list mode, changes neither reach the base handler nor trigger a reload, because there
		// is no single report to read from.
		isFromListView = getFormCustomParam("reportlistcontext") != null;
		if(isFromListView) {
			return;
		}
		super.propertyChanged(e);
		if ("versionnumber".equals(e.getProperty().getName())) {
			bindVerRptData();
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// List mode bypasses the base class's pre-operation handling entirely.
		isFromListView = getFormCustomParam("reportlistcontext") != null;
		if(isFromListView) {
			return;
		}
		super.beforeDoOperation(args);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		isFromListView = getFormCustomParam("reportlistcontext") != null;
		// The list-mode save happens only after the form's own operation succeeded and before the
		// notification, log and close below.
		if(isFromListView && eventArgs.getOperationResult().isSuccess()) {
			Object value = getModel().getValue("versionname");
			// In list mode the save goes through saveReportVersions for every report in the
			// context, using the chosen number and name; this runs only when the operation
			// succeeded.
			ReportVersionDataHandle.saveReportVersions(getContext(), (String) getModel().getValue("versionnumber"), value);
		}
		if (eventArgs.getOperationResult().isSuccess()) {
			// The notification goes to the parent view because this form closes right afterwards;
			// it stays for 3000 ms.
			getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportVersionBaseDataPlugin_1",
					"fi-bcm-formplugin", new Object[0]), Integer.valueOf(3000));
			try {
				// The description template has eight placeholders, filled in order by the
				// eight-element arrays built in saveOpLog.
				saveOpLog(new OpNameMultiLangEnumBridge("保存为版本", "ReportVersionBaseDataPlugin_2", "fi-bcm-formplugin", "saveVersion"),
						new MultiLangEnumBridge("%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s 保存为版本:%8$s", "ReportVersionBaseDataPlugin_3", "fi-bcm-formplugin"));
			} catch (Exception e) {// 保存日志失败也不需要阻塞
				log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			}
			// Closing only on success leaves the form open for the user to retry after a failure.
			this.getView().close();
		}
	}

	private void saveOpLog(OpNameMultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge) {
		if (isFromListView) {
			// List mode takes scenario, year, period and currency from the parent list's model. If
			// any of the four is empty, no log is written.
			Object scenceDy = getView().getParentView().getModel().getValue("scenario");
			Object yearDy = getView().getParentView().getModel().getValue("year");
			Object periodDy = getView().getParentView().getModel().getValue("period");
			Object cyDy = getView().getParentView().getModel().getValue("currency");
			if(scenceDy == null || yearDy == null || periodDy ==null || cyDy==null) {
				return;// 部分维度没有值，直接不记录
			}
			String scenceNum = ((DynamicObject)scenceDy).getString("number");
			String yearNum = ((DynamicObject)yearDy).getString("number");
			String periodNum = ((DynamicObject)periodDy).getString("number");
			String cyNum = ((DynamicObject)cyDy).getString("number");
			// The logged entities and templates come from the rows currently selected in the
			// parent list, queried by primary key.
			Object[] pkids = ((BillList) getView().getParentView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", "entity.number,template.number,template.name", new QFilter[] { new QFilter("id", "in", pkids) });
			// Entity numbers are deduplicated through a Set, but template labels keep one entry
			// per row, each made of the number with the name appended directly.
			Set<String> entityNumbers = doc.stream().map(m->m.getString("entity.number")).collect(Collectors.toSet());
			List<String> tempNumbers = doc.stream().map(m->m.getString("template.number")+m.getString("template.name")).collect(Collectors.toList());
			// The seventh placeholder gets an empty string because template names are already
			// folded into the sixth.
			writeMultiLangLog(opNameBridge, new OPDescMultiLangEnumBridge(opDescBridge, new String[] { scenceNum, yearNum, periodNum,
					String.join(",", entityNumbers), cyNum, String.join(",", tempNumbers), "",String.valueOf(getModel().getValue("versionname")) }));
		}else {
			Object tmpid = getView().getFormShowParameter().getCustomParam("tmpid");
			Object yearId = getView().getFormShowParameter().getCustomParam("yearId");
			Object periodId = getView().getFormShowParameter().getCustomParam("periodId");
			Object reportOrgId = getView().getFormShowParameter().getCustomParam("reportOrgId");
			Object sceneId = getView().getFormShowParameter().getCustomParam("sceneId");
			Object cyId = getView().getFormShowParameter().getCustomParam("cyId");
			// The same "DC"/"EC" currency resolution as at creation is repeated, so the logged
			// currency matches the one the version is keyed by.
			DynamicObject cy =OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long)reportOrgId, (Long)yearId, (Long)periodId);
			IDNumberTreeNode cyNode =MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), (Long) cyId);
			String cyNumber = cyNode.getNumber();
			long viewCyId;
			if("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
				viewCyId=cy.getLong("id");
			}else {
				viewCyId=(Long)cyId ;
			}
			String scenceNum = MemberReader.findMemberById(getModelId(), "bcm_scenemembertree", (Long)sceneId).getNumber();
			String yearNum = MemberReader.findMemberById(getModelId(), "bcm_fymembertree", (Long)yearId).getNumber();
			String periodNum = MemberReader.findMemberById(getModelId(), "bcm_periodmembertree", (Long)periodId).getNumber();
			// The org number is read with the id as passed, not the remapped id used when saving.
			String orgNum = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", (Long)reportOrgId).getNumber();
			String cyNum = MemberReader.findMemberById(getModelId(), "bcm_currencymembertree", viewCyId).getNumber();
			String tempName = ModelDataProvider.getTemplateModel(tmpid).getName();
			String tempNum = ModelDataProvider.getTemplateModel(tmpid).getNumber();
			writeMultiLangLog(opNameBridge, new OPDescMultiLangEnumBridge(opDescBridge,
					new String[] { scenceNum, yearNum, periodNum, orgNum, cyNum, tempNum, tempName,String.valueOf(getModel().getValue("versionname")) }));
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// List mode skips the base class's bind handling.
		if(isFromListView) {
			return;
		}
		super.afterBindData(e);
	}
	
	/**
	 * Deserializes the context once and caches it. When the parameter is absent it returns null
	 * without caching, so each call checks the parameter again.
	 */
	public ReportListContext getContext() {
		if(context !=null) {
			return context;
		}
		String param = (String)getFormCustomParam("reportlistcontext");
		if(param ==null) {
			return null;
		}
		context = (ReportListContext) ObjectSerialUtil.deSerializedBytes(param);
		return context;
	}
}
