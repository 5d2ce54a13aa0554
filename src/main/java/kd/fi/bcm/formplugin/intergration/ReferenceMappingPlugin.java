/*
 * Runs a modal dialog that lets the user pick a mapping reference and hand it back to the parent
 * form. A source combo chooses the mode: with "1", the grid lists every entry line of the
 * bcm_bdmapping bills for the model passed in as custom param "model"; with "2", the user opens
 * the bcm_integration_list form, and the grid lists the bcm_isdimmap rows of the scheme it
 * returns. The OK button returns a map (refType, refid, refdetailid for mode "2", and a display
 * text refdesc) built from the first selected row, then closes. Callers can preselect a mode and
 * scheme through the custom params "reftype" and "refid".
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 数据集成--引用映射
 * 
 */
public class ReferenceMappingPlugin extends AbstractBaseListPlugin {
	
	/**
	 * Grid shared by both modes; its rows are cleared and refilled whenever the source or the
	 * scheme changes.
	 */
	public static final String ENTRYENTITY = "entryentity";
	public static final String FIELD_REFSOURCE = "refsource";
	public static final String FIELD_INTEGRATION = "integration";
	public static final String FIELD_SCHEME = "scheme";//集成方案
	/**
	 * Combo values used both as the refsource field value and as the refType handed back to the
	 * parent.
	 */
	public static final String REF_TYPE_1 = "1";
	public static final String REF_TYPE_2 = "2";

	@Override
	public void initialize() {
		super.initialize();
		// The integration field is registered for clicks so that clicking it opens the scheme list
		// rather than editing the field as text.
		this.addClickListeners("btn_ok", "btn_cancel", FIELD_INTEGRATION);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (StringUtil.equals(key, FIELD_INTEGRATION)) {
			// The model id is passed through from this dialog's own open parameters, so the scheme
			// list is scoped to the same model.
			Long modelId = (Long) (this.getView().getFormShowParameter().getCustomParam("model"));
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_integration_list");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("model", modelId);
			// The action id routes the picked scheme back to closedCallBack.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, FIELD_INTEGRATION));
			this.getView().showForm(formShowParameter);
		} else if ("btn_ok".equals(key)) {
			int[] selectIndexs = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
			if (selectIndexs == null || selectIndexs.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13",
						"fi-bcm-formplugin"), Integer.valueOf(1500));
				return;
			}
			// Only the first selected row is used, even when several are ticked.
			DynamicObject dobj = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY)
					.get(selectIndexs[0]);
			
			Map<String,Object> returnMap = new HashMap<>();
			// If the source is neither "1" nor "2", the returned map holds refType alone.
			String refType = (String) this.getModel().getValue(FIELD_REFSOURCE);
			returnMap.put("refType", refType);
			if(StringUtil.equals(refType, REF_TYPE_1)){
				//公共映射引用
				returnMap.put("refid", dobj.getLong("recordid"));
				String showMsg = String.format(ResManager.loadKDString("公共映射：%1$s->%2$s",
						"DimensionMappingPlugin_19",
						"fi-bcm-formplugin"),dobj.getString("owndim") ,dobj.getString("otherdim") );
				returnMap.put("refdesc", showMsg);
			}else if(StringUtil.equals(refType, REF_TYPE_2)){
				// For mode "2", refid is the scheme id and refdetailid is the bcm_isdimmap row id;
				// the text joins the scheme number with both dimension names, e.g. "S01
				// Entity->Org".
				returnMap.put("refid", ((DynamicObject) this.getModel().getValue(FIELD_SCHEME)).getLong("id"));
				returnMap.put("refdetailid", dobj.getLong("recordid"));
				String showMsg = String.format(ResManager.loadKDString("集成方案：%1$s %2$s->%3$s",
						"DimensionMappingPlugin_20",
						"fi-bcm-formplugin"),((DynamicObject) this.getModel().getValue(FIELD_SCHEME)).getString("number") ,dobj.getString("owndimname") ,dobj.getString("otherdimname") );
				returnMap.put("refdesc", showMsg);
			}
			// Data is handed to the parent before the close, so the parent's close callback
			// receives the map.
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Null return data means the scheme list was dismissed; the current scheme and rows stay
		// as they are.
		if (returnData == null)
			return;
		if (FIELD_INTEGRATION.equals(actionId)) {
			IDataModel model = this.getModel();
			// Rows of the previous scheme are removed before the new scheme's rows are added.
			model.deleteEntryData(ENTRYENTITY);
			Object schemeId = returnData;
			// The returned value is treated as the scheme's primary key; setting it on the field
			// loads the scheme object read back on the next line.
			model.setValue(FIELD_SCHEME, schemeId);
			DynamicObject scheme = (DynamicObject) model.getValue(FIELD_SCHEME);
			if(scheme==null){return ;}
			showIntegrationDetail(scheme);
		}

	}

	private void showIntegrationDetail(DynamicObject scheme) {
		IDataModel model=this.getModel();
		model.setValue(FIELD_INTEGRATION, scheme.getString("name"));
		QFilter[] filters = new QFilter[] { new QFilter("scheme", "=", scheme.getPkValue()) };
		// Loads only id, number and name of the dimension mappings that belong to this scheme.
		DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_isdimmap",
				"id,number,name", filters);
		if(dimCollection==null||dimCollection.size()==0){return;}
		for (DynamicObject dynamicObject : dimCollection) {
			// Number and name are split on "-": "E-O" with "Entity-Org" gives own E/Entity and
			// other O/Org. A row whose number or name does not split into exactly two parts, such
			// as "A-B-C", is skipped.
			String[] numbers = ((String)dynamicObject.get("number")).split("-");
			String[] name = ((String)dynamicObject.get("name")).split("-");
			if(numbers.length==2 && name.length==2){
				int rowNum = model.createNewEntryRow(ENTRYENTITY);
				model.setValue("owndimnum", numbers[0],rowNum);
				model.setValue("owndimname", name[0],rowNum);
				model.setValue("otherdimnum", numbers[1],rowNum);
				model.setValue("otherdimname", name[1],rowNum);
				
				// recordid keeps the bcm_isdimmap id, which the OK button returns as refdetailid.
				model.setValue("recordid", dynamicObject.get("id"),rowNum);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		//引用来源
		ComboEdit comboEdit = (ComboEdit) this.getControl(FIELD_REFSOURCE);
		// The combo's items are built here in code with values "1" and "2", so the displayed
		// labels come from the resource keys below.
		List<ComboItem> items = new ArrayList<>();
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("公共映射",
				"DimensionMappingPlugin_21",
				"fi-bcm-formplugin")), REF_TYPE_1));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("集成方案",
				"DimensionMappingPlugin_22",
				"fi-bcm-formplugin")), REF_TYPE_2));
		comboEdit.setComboItems(items);
		this.getView().updateView(FIELD_REFSOURCE);
		
		
		this.getView().setVisible(false, FIELD_INTEGRATION);//先隐藏，集成方案,点选引用来源为“集成方案”时才显示该字段
		// An empty reftype leaves the combo unset and the grid empty until the user picks a
		// source.
		String refType = (String)this.getView().getFormShowParameter().getCustomParam("reftype");
		if(StringUtils.isEmpty(refType)){
			return;
		}
		// The value is set without firing propertyChanged, so only the branches below load rows.
		this.getModel().beginInit();
		this.getModel().setValue(FIELD_REFSOURCE, refType);
		this.getModel().endInit();
		if(StringUtils.equals(refType, REF_TYPE_1)){
			//初始化 公共映射信息
			initCommonRef();
		}else if(StringUtils.equals(refType, REF_TYPE_2)){
			//集成方案
			showRefType2Field();
			// refid is cast to String and used as the scheme key; if no scheme matches, the field
			// reads back null and the grid stays empty.
			String schemeId = (String)this.getView().getFormShowParameter().getCustomParam("refid");
			this.getModel().setValue(FIELD_SCHEME, schemeId);
			DynamicObject scheme = (DynamicObject) this.getModel().getValue(FIELD_SCHEME);
			if(scheme==null){return;}
			this.showIntegrationDetail(scheme);
		}
	}
	
	

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if (StringUtil.equals(propertyName, FIELD_REFSOURCE)) {
			// Any change of source first empties the grid, so rows from the other mode never mix
			// in.
			this.getModel().deleteEntryData(ENTRYENTITY);
			String source = (String)this.getModel().getValue(FIELD_REFSOURCE);
			// A cleared source matches no case, so the grid stays empty.
			switch (StringUtils.defaultString(source)) {
			case REF_TYPE_1:
				//初始化 公共映射信息
				initCommonRef();
				break;
			case REF_TYPE_2:
				showRefType2Field();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Swaps the columns for mode "1", then adds one grid row per entry line across all
	 * bcm_bdmapping bills of the model, in load order.
	 */
	private void initCommonRef() {
		//公共映射 
		this.getView().setVisible(false, 
				FIELD_INTEGRATION ,
				"owndimnum","owndimname",
				"otherdimnum","otherdimname");
		this.getView().setVisible(true,"owndim","otherdim");
		Long modelId = (Long) (this.getView().getFormShowParameter().getCustomParam("model"));
		QFilter filter = new QFilter("model","=",modelId);
		
		// The dotted fields load the referenced dimension and config objects, so their names can
		// be read below.
		DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_bdmapping",
				"id,entryentity.entryid, entryentity.config,entryentity.dimension",
				new QFilter[] { filter });
		if(dyns==null||dyns.length==0){
			return;
		}
		IDataModel model=this.getModel();
		for (DynamicObject dyn : dyns) {
			DynamicObjectCollection doc = (DynamicObjectCollection) dyn.get(ENTRYENTITY);
			for(DynamicObject d:doc){
				int rowNum = model.createNewEntryRow(ENTRYENTITY);
				model.setValue("owndim", d.getString("dimension.name"),rowNum);
				model.setValue("otherdim", d.getString("config.name"),rowNum);
				// The entry line id is stored as a string; the OK button reads it back with
				// getLong.
				model.setValue("recordid", d.getString("id"),rowNum);
			}
		}
	
	}
	
	/**
	 * Only toggles visibility for mode "2"; rows appear once a scheme is chosen, either by the
	 * user or from refid on open.
	 */
	private void showRefType2Field() {
		this.getView().setVisible(true, 
				FIELD_INTEGRATION ,
				"owndimnum","owndimname",
				"otherdimnum","otherdimname");
		this.getView().setVisible(false,"owndim","otherdim");
	}

}
