/*
 * Shows one saved report version in a spreadsheet control and lets the user switch version
 * numbers. afterCreateNewData fills the version combo and loads the row whose id arrives under
 * RPTVERID. It then pushes that row's name, number and spreadjson to the view and locks the sheet
 * named by the sheetname param. A change of versionnumber looks up, through
 * ReportVersionDataHandle.getReportVersion, the row with the opened row's org, scenario, year,
 * period, currency and template and the new number. It shows that row, or restores the old number
 * when none exists.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * @Description 版本管理数据查看插件
 */
public class ReportVersionDataViewPlugin  extends AbstractTemplateBasePlugin {
	
	private static final String SPREADKEY = "template_spread";
	
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	initVersionNumber();
    	Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam(ReportVersionDataHandle.RPTVERID);
		DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_reportversion");
		setViewParam(rptVerDy);
    	
    }
    
    
    private void initVersionNumber() {
    	ComboEdit combo = (ComboEdit) this.getView().getControl("versionnumber");
    	List<ComboItem> comboItems = new ArrayList<ComboItem>(32);
    	// The number of selectable versions comes from the model's VERSIONNUMSIZE parameter,
    	// default 3; example: 3 gives captions 1.0, 2.0, 3.0 with values 1, 2, 3.
    	int versionNumSize = ConfigServiceHelper.getIntegerParam(getModelId(), ConfigEnum.VERSIONNUMSIZE.getNumber(),
        		"params",3);
    	for (int i = 1; i <= versionNumSize; i++) {
    		ComboItem comboItem = new ComboItem(new LocaleString(i + ".0"), i + "");
    		comboItems.add(comboItem);
    	}
    	combo.setComboItems(comboItems);
    	this.getView().updateView("versionnumber");
	}
    
    private void setViewParam(DynamicObject rptVerDy) {
    	String spreadjson = rptVerDy.getString("spreadjson");
		String versionnumber = rptVerDy.getString("versionnumber");
		String versionname = rptVerDy.getString("versionname");
		
		// beginInit/endInit wrap the setValue calls so they are not handled as user edits that
		// would trigger propertyChanged again.
		getModel().beginInit();
		getModel().setValue("versionnumber", versionnumber);
		getModel().setValue("versionname", versionname);
		getModel().endInit();
		
		this.getView().updateView("versionname");
		
		// Replaces the spreadsheet content with the stored snapshot, then locks the sheet named in
		// the form's sheetname param.
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(),SPREADKEY,spreadjson);
		String sheetname = (String) this.getView().getFormShowParameter().getCustomParam("sheetname");
		SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), SPREADKEY, Collections.singletonList(sheetname));
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	
    	Object newValue  = e.getChangeSet()[0].getNewValue();
    	Object oldValue  = e.getChangeSet()[0].getOldValue();
    	
    	if ("versionnumber".equals(e.getProperty().getName())) {
    		
    		Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam(ReportVersionDataHandle.RPTVERID);
    		DynamicObject rptVerDy = BusinessDataServiceHelper.loadSingle(pkId, "bcm_reportversion");
    		// The key fields come from the originally opened row (pkId), not from the version
    		// shown last, so only the number varies between lookups.
    		rptVerDy = ReportVersionDataHandle.getReportVersion(rptVerDy.getLong("entityid.id"), rptVerDy.getLong("sceneid.id"), rptVerDy.getLong("yearid.id"),
    				rptVerDy.getLong("periodid.id"), rptVerDy.getLong("currencyid.id"), rptVerDy.getString("templateid.number"),
    				newValue.toString());
    		// No row has that number: the old value is restored inside init so no second change
    		// event fires, and a tip is shown.
    		if (rptVerDy == null) {
    			this.getModel().beginInit();
    			getModel().setValue("versionnumber", oldValue);
    			this.getModel().endInit();
    			this.getView().updateView("versionnumber");
    			this.getView().showTipNotification(ResManager.loadKDString("当前报表无该版本数据。", "ReportVersionDataViewPlugin_0", "fi-bcm-formplugin", new Object[0]));
    			return;
    		}
    		
    		setViewParam(rptVerDy);
    		
    	}
    }
    

  
}
