/*
 * Manages the dimension mappings of one integration scheme. The scheme in the "scheme" field
 * drives the page: schemeChanged loads its bcm_isdimmap records into the entryentity grid, and
 * every toolbar action, double-click and F7 filter reads rows from that grid. Add and modify open
 * the bcm_isdimmap bill modally, and closing it reloads the grid. Confirm saves the grid's
 * extension and mapping-identifier settings, validates them, and sets the scheme's enable flag;
 * unconfirm clears the flag. Delete asks first and removes records in its own transaction. Add,
 * modify and delete are allowed only while the scheme is unconfirmed.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.mapping.DefaultMappingVO;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Grid rows are not all mapping headers: dimmappingid holds a header id, or a target or source
 * entry id when the row shows a default value, so most methods first resolve it back to the
 * bcm_isdimmap header.
 */
public class ISDimMappingPlugin extends AbstractBaseFormPlugin {
	private static final String SCHEME = "scheme";
	private static final String MODEL = "model";
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Page-cache flag read only by confirmCallBack; when present and not "true", the confirmed
	 * delete is dropped. Nothing in this class writes it.
	 */
	private static final String CACHE_FLAGE = "CACHE_FLAGE";
	/**
	 * Close-callback ids routed by closedCallBack; add and modify both end in a full grid reload.
	 */
	private static final String ADD_NEW_CALLBACK = "ADD_NEW_CALLBACK";
	private static final String MODIFY_CALLBACK = "MODIFY_CALLBACK";
	/**
	 * Confirm-callback id that links the delete prompt in itemClick to the deletion in
	 * confirmCallBack.
	 */
	private static final String action_delete = "action_delete";

	/**
	 * Localized label under key ISDimMappingPlugin_14, the same key the confirm log entry uses for
	 * its operation name.
	 */
	static public String operationEnable(){
		return ResManager.loadKDString("确认", "ISDimMappingPlugin_14",
				"fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Localized label under key ISDimMappingPlugin_15, the same key the unconfirm log entry uses
	 * for its operation name.
	 */
	static public String operationDisable(){
		return ResManager.loadKDString("反确认", "ISDimMappingPlugin_15",
				"fi-bcm-formplugin", new Object[0]);
	}
	private String getOperationStatusSuccess(){
		return ResManager.loadKDString("成功", "ISDimMappingPlugin_16",
				"fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Uses key ISDimMappingPlugin_5, the same key as the delete permission check and the delete
	 * log entry.
	 */
	static public String operationDel(){
		return ResManager.loadKDString("删除", "ISDimMappingPlugin_5",
				"fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Wires toolbar clicks to itemClick, grid double-clicks to the modify dialog, and the two
	 * basedata pickers to beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("toolbarap");
		EntryGrid entry = this.getControl(ENTRYENTITY);
		entry.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowDoubleClick(RowClickEvent evt) {
				// checkEnableStatus shows its own message, so a false result silently drops the
				// double-click.
				if(checkEnableStatus(ResManager.loadKDString("修改", "ISDimMappingPlugin_0", "fi-bcm-formplugin", new Object[0]))){
					openModifyWindow(evt.getRow());
				}
			}
		});
		BasedataEdit edit = this.getControl("inheritancescheme");
		edit.addBeforeF7SelectListener(this);
		BasedataEdit edit2 = this.getControl("datafiltercondition");
		edit2.addBeforeF7SelectListener(this);
	}

	/**
	 * Routes by property key; pickers other than the two registered ones get no filter.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key = event.getProperty().toString();
		switch (key) {
			case "datafiltercondition":
				dataFilter(event);
				break;
			case "inheritancescheme":
				schemeFilter(event);
				break;
			default:
				break;
		}
	}

	/**
	 * Limits the inheritance-scheme picker to the ids from getSchemeIds. Both model and scheme
	 * must be set, since getLong is called on them directly and a null value throws
	 * NullPointerException.
	 */
	private void schemeFilter(BeforeF7SelectEvent event) {
		DynamicObject model =(DynamicObject) this.getModel().getValue(MODEL);
		DynamicObject scheme =(DynamicObject) this.getModel().getValue(SCHEME);
		ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
		param.getListFilterParameter().getQFilters()
				.add(new QFilter("id", "in",getSchemeIds(Long.valueOf(model.getLong("id")),Long.valueOf(scheme.getLong("id")))));
	}

	/**
	 * queryOne returns null for an unknown id, so a missing mapping fails here with
	 * NullPointerException.
	 */
	private String getDimMapNumberById(Long id){
		QFilter filter = new QFilter("id", "=", id);
		return QueryServiceHelper.queryOne("bcm_isdimmap", "number", filter.toArray()).getString("number");
	}

	/**
	 * For each selected row, resolves the mapping header, reads its number, and finds other
	 * enabled extension-product schemes of the same model that hold a mapping with that number.
	 * Each row reassigns the list, so the result reflects the last selected row. With no selection
	 * the list stays empty. Example: model 10, scheme 20; schemes 21 and 22 qualify, but only 22
	 * has a mapping numbered like the row's, giving [22]. If the user lacks permission on 22, the
	 * result is [].
	 */
	private List<Long> getSchemeIds(Long modelId, Long schemeId) {
		List<Long> schemeIds = new ArrayList<>(8);
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection entity =this.getModel().getEntryEntity(ENTRYENTITY);
		if (selectRows != null && selectRows.length > 0){
			for (int selectRow : selectRows) {
				DynamicObject row = (DynamicObject) entity.get(selectRow);
				Long dimMapId=(Long)row.get("dimmappingid");
				// A row with a target default value carries a target entry id, which has no number
				// of its own, so it is mapped to its header first.
				if (StringUtils.isNotEmpty(row.getString("tagdimdefvalue"))) {
					dimMapId = getDimMapIdFromTarg(dimMapId);
				}

				String dimMapNumber = getDimMapNumberById(dimMapId);
				schemeIds = getDimMapSchemeIds(findSchemeIds(modelId, schemeId), dimMapNumber);
			}
		}

		// Removes the schemes the current user has no DI permission for, after the matching is
		// done.
		schemeIds.removeAll(DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId));
		return schemeIds;
	}

	/**
	 * Keeps only the schemes, among the candidates, that own a bcm_isdimmap with exactly this
	 * number. The result can contain a scheme once per matching record.
	 */
	private List<Long> getDimMapSchemeIds(List<Long> schemeIds, String dimMapNumber) {
		QFilter filter = new QFilter("scheme", "in", schemeIds);
		QFilter filterNumber = new QFilter("number", "=", dimMapNumber);
		DynamicObjectCollection dyn = QueryServiceHelper.query("bcm_isdimmap", "scheme",
				new QFilter[]{filter, filterNumber});
		List<Long> ids = dyn.stream().map(k -> k.getLong("scheme")).collect(Collectors.toList());
		return ids;
	}

	/**
	 * Candidate schemes: same model, not the current scheme, status "1", and source product equal
	 * to the extension product's id.
	 */
	private List<Long> findSchemeIds(Long modelId, Long schemeId) {
		QFilter filter = new QFilter("model", "in", modelId)
		.and(new QFilter("id", "!=", schemeId))
		.and(new QFilter("status", "=", "1"))
		.and(new QFilter("issrc", "=", getExtendsProductId()));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_isscheme","id", filter.toArray());
		List<Long> schemeIds = dynamicObjects.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
		return schemeIds;
	}

	/**
	 * Looks only at the first selected row and resolves its header the same way as getSchemeIds.
	 * When that mapping's datatype is "2", filter conditions numbered "5" and "6" are hidden. With
	 * no selection, the picker is left unfiltered.
	 */
	private void dataFilter(BeforeF7SelectEvent event) {
		IDataModel model = this.getModel();
		EntryGrid entry = this.getControl(ENTRYENTITY);
		int[] selectRows = entry.getSelectRows();
		if (selectRows != null && selectRows.length > 0) {
			Long fid;
			if (model.getValue("tagdimdefvalue", selectRows[0]) != null && StringUtils.isNotEmpty((String)model.getValue("tagdimdefvalue", selectRows[0]))) {
				fid = getDimMapIdFromTarg((Long) model.getValue("dimmappingid", selectRows[0]));
			}else {
				fid = (Long) model.getValue("dimmappingid", selectRows[0]);
			}
			if (IsNumericField(fid)) {
				ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
				param.getListFilterParameter().getQFilters().add(new QFilter("number", "not in", new Object[]{"5", "6"}));
			}
		}
	}

	/**
	 * True only when datatype equals "2", ignoring case. An unknown id makes queryOne return null
	 * and throws.
	 */
	private Boolean IsNumericField(Long mappingId){
		QFilter filter = new QFilter("id", "=", mappingId);
		DynamicObject dimMap = QueryServiceHelper.queryOne("bcm_isdimmap", "datatype", filter.toArray());
		if (StringUtils.isNotEmpty(dimMap.getString("datatype")) && "2".equalsIgnoreCase(dimMap.getString("datatype"))) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Resolves the extension product's record id from its enum number; if that product record is
	 * absent, queryOne returns null and this throws.
	 */
	private Long getExtendsProductId(){
		DynamicObject productSrc = QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter[]{
				new QFilter("number", "=", IntegrateProductEnum.XExtendProduct.getNumber())});
		return productSrc.getLong("id");
	}

	/**
	 * Writes the extension columns of every grid row back to its bcm_isdimmap header, one update
	 * per row. When two rows share a header, the later row's values win. It runs inside
	 * checkDimCompletion's transaction, before savePubSetting.
	 */
	private void saveExtendsSetting() {
		EntryGrid entry =(EntryGrid) this.getControl(ENTRYENTITY);
		DynamicObject[] dimMap = entry.getEntryData().getDataEntitys();
		for (DynamicObject dim : dimMap) {
			Long fid;
			if (dim.getString("tagdimdefvalue") != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dim.getString("tagdimdefvalue"))) {
				// Target-default rows hold an entry id, so the header is resolved before loading.
				// Without this step loadSingle would look up an id that is not a header.
				fid = getDimMapIdFromTarg(Long.parseLong(dim.getString("dimmappingid")));
			}else {
				fid = Long.parseLong(dim.getString("dimmappingid"));
			}
			DynamicObject saveDim = BusinessDataServiceHelper.loadSingle(fid, "bcm_isdimmap");
			// An unselected basedata column reads back as id 0; it is stored as null so the link
			// is cleared rather than pointing at id 0.
			if ((Long)dim.get("inheritancescheme_id") == 0) {
				saveDim.set("inheritancescheme_id", null);
			} else {
				saveDim.set("inheritancescheme_id", dim.get("inheritancescheme_id"));
			}
			if ((Long)dim.get("datafiltercondition_id") == 0) {
				saveDim.set("datafiltercondition_id", null);
			} else {
				saveDim.set("datafiltercondition_id", dim.get("datafiltercondition_id"));
			}
			saveDim.set("filtervalue", dim.getString("filtervalue"));
			saveDim.set("reservedfield", dim.getString("reservedfield"));
			SaveServiceHelper.update(saveDim);
		}
	}

	/**
	 * Finds the header that owns the given target entry id. If nothing matches, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	private Long getDimMapIdFromTarg(Long tagdimmappingid){

		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap", new QFilter("isdimmaptargentry.id","in",tagdimmappingid).toArray(), null,-1);
		return (Long)queryPrimaryKeys.get(0);
	}

	/**
	 * True only for an extension-product scheme whose row mapping has mappedtype "1". The row id
	 * is matched against either a header id or a target entry id.
	 */
	private boolean isXExtendProduct(int row){
		DynamicObject scheme =(DynamicObject) this.getModel().getValue(SCHEME);
		if(scheme!=null&& IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))){
			Object rowId=this.getModel().getValue("dimmappingid", row);
			DynamicObject mappedtype = BusinessDataServiceHelper.loadSingleFromCache("bcm_isdimmap","mappedtype", QFilter.of("id = ?",rowId).or(QFilter.of("isdimmaptargentry.id = ?",rowId)).toArray());
			if("1".equals(mappedtype.getString("mappedtype"))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the bcm_isdimmap bill for the row's mapping. The row id is matched as a header id, a
	 * target entry id or a source entry id, so any row type resolves to its header; the first key
	 * found is used, and an empty result throws.
	 */
	protected void openModifyWindow(int row) {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bcm_isdimmap");
		Object rowId=this.getModel().getValue("dimmappingid", row);
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap",
				QFilter.of("id = ?",rowId).or(QFilter.of("isdimmaptargentry.id = ?",rowId))
						.or(QFilter.of("isdimmapsrcentry.id = ?",rowId)).toArray(), null,-1);
		// The key lookup runs before the scheme null check below, so an unresolved row fails even
		// when no scheme is chosen.
		formShowParameter.setPkId(queryPrimaryKeys.get(0));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject scheme =(DynamicObject) this.getModel().getValue(SCHEME);
		if (scheme == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		formShowParameter.setCustomParam(SCHEME, scheme.getLong("id"));
		// MODIFY_CALLBACK makes closedCallBack reload the grid once the bill closes.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, MODIFY_CALLBACK));
		formShowParameter.setCaption(ResManager.loadKDString("维度映射修改", "ISDimMappingPlugin_2", "fi-bcm-formplugin", new Object[0]));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("addnew".equals(itemKey)) {
			if(checkEnableStatus(ResManager.loadKDString("新增", "ISDimMappingPlugin_3", "fi-bcm-formplugin", new Object[0]))){
				openAddNewWindow();
			}
		} else if ("enable".equals(itemKey)) {
			// The refresh runs whether confirmation succeeded or not, so the grid always shows
			// what was actually saved.
			checkDimCompletion();
			refreshEntity();
		} else if ("refresh".endsWith(itemKey)) {
			refreshEntity();
		} else if ("disable".equals(itemKey)) {
			disableDim();
			refreshEntity();
		} else if("delete".equals(itemKey)){
			EntryGrid entry = this.getControl(ENTRYENTITY);
			int[] selectRows = entry.getSelectRows();
			// Checked before the enable status, so an empty selection gets this tip even on a
			// confirmed scheme.
			if(selectRows.length < 1){
				this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的维度映射。", "ISDimMappingPlugin_4" , "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if(checkEnableStatus(ResManager.loadKDString("删除", "ISDimMappingPlugin_5", "fi-bcm-formplugin", new Object[0]))){
				// Only asks here; the records are removed in confirmCallBack once the user answers
				// with the action_delete id.
				this.getView().showConfirm(ResManager.loadKDString("删除维度映射后无法恢复，确认要删除吗？", "ISDimMappingPlugin_6", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(action_delete, this));
			}
		}
	}

	/**
	 * Unconfirms the scheme, allowed only while its status is false. It saves enable=false, logs
	 * the action, resets the import mode to MERGEIMPORT for schemes that are not
	 * extension-product, and deletes the scheme's bcm_iscleardataconfig rows. None of these steps
	 * share a transaction.
	 */
	private void disableDim() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
		if (scheme == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (scheme.getBoolean("status")) {
			this.getView().showErrorNotification(ResManager.loadKDString("只有禁用状态的方案，维度映射才能进行反确认。", "ISDimMappingPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Computed before the reload below, because the reloaded object's field list does not
		// include issrc.
		boolean isExtendstable = IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"));
		scheme.set("enable", false);
		// A fresh copy limited to these fields is saved, rather than the form's cached scheme
		// object; enable is set again on that copy.
		scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"),"bcm_isscheme","id, enable, status,model.name,number,name");
		scheme.set("enable", false);
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		String modelName = scheme.getString("model.name");
		String schemeNumber = scheme.getString("number");

		String.format(ResManager.loadKDString("model:%1$s, scheme:%2$s,反确认成功。", "ISDimMappingPlugin_8", "fi-bcm-formplugin", new Object[0]), modelName, schemeNumber);
		writeMultiLangLog(new OpNameMultiLangEnumBridge("反确认", "ISDimMappingPlugin_15", "fi-bcm-formplugin", "Counter confirmation"),
				new OPDescMultiLangEnumBridge("model:%1$s, scheme:%2$s,反确认成功。", "ISDimMappingPlugin_8", "fi-bcm-formplugin", modelName, schemeNumber));
		if(! isExtendstable) {
			ISImportModeUtil.updateImportMode(Tuple.create(scheme.getLong("id"), scheme.getString("number"), scheme.getString("name")), ISImpModeEnum.MERGEIMPORT);
		}
		// Clear-data configurations for this scheme are removed every time it is unconfirmed.
		DeleteServiceHelper.delete("bcm_iscleardataconfig", new QFilter[] {
				new QFilter("isscheme", "=", Long.valueOf(scheme.getLong("id")))});
		this.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。修改集成方案维度映射可能会影响集成模式，请务必检查。", "ISDimMappingPlugin_17", "fi-bcm-formplugin", new Object[0]));
	}

	private void refreshEntity() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
		schemeChanged(scheme);
	}

	/**
	 * Gate for add, modify and delete. It returns false with an error when no scheme is chosen,
	 * and with a 1500 ms tip naming the operation when the scheme is already confirmed.
	 */
	private boolean checkEnableStatus(String operate){
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
		IFormView view = this.getView();
		if (scheme == null) {
			view.showErrorNotification(ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return false;
		} else if (scheme.getBoolean("enable")) {
			view.showTipNotification(String.format(ResManager.loadKDString("已确认，不允许执行%s操作。", "ISDimMappingPlugin_9", "fi-bcm-formplugin", new Object[0]), operate), Integer.valueOf(1500));
			return false;
		}
		return true;
	}


	/**
	 * Confirms the scheme, allowed only while its status is false. Inside one required transaction
	 * it saves the extension settings (extension product only), then the mapping identifiers, then
	 * runs MappingService.checkDim. If checkDim reports nothing, enable is saved as true and
	 * logged; otherwise the messages are shown, joined by spaces.
	 */
	protected void checkDimCompletion() {
		IFormView view = this.getView();
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
		if (scheme == null) {
			view.showErrorNotification(ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (scheme.getBoolean("status")) {
			view.showErrorNotification(ResManager.loadKDString("只有禁用状态的方案，维度映射才能进行确认。", "ISDimMappingPlugin_22", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		try (TXHandle tx = TX.required()) {
			try {
				boolean isExtendsTable = IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"));
				if (isExtendsTable) {
					saveExtendsSetting();
				}
				savePubSetting();
				MappingService service = new MappingService(scheme);
				List<String> error = service.checkDim();
				// When checkDim reports errors no exception is raised, so the settings saved above
				// still commit; only the enable flag stays unchanged.
				if (error.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (String s : error) {
						sb.append(s).append(" ");
					}
					view.showErrorNotification(sb.toString());
				} else {
					scheme.set("enable", Boolean.valueOf(true));
					scheme = BusinessDataServiceHelper.loadSingle(scheme.get("id"),"bcm_isscheme", "id, enable,model.name,name,number");
					scheme.set("enable", Boolean.valueOf(true));
					SaveServiceHelper.save(new DynamicObject[] { scheme });
					String modelName = scheme.getString("model.name");
					String schemeNumber = scheme.getString("number");
					String.format(ResManager.loadKDString("model:%1$s, scheme:%2$s,确认成功。", "ISDimMappingPlugin_10", "fi-bcm-formplugin", new Object[0]), modelName, schemeNumber);
					writeMultiLangLog(new OpNameMultiLangEnumBridge("确认", "ISDimMappingPlugin_14", "fi-bcm-formplugin", "confirmation"),
							new OPDescMultiLangEnumBridge("model:%1$s, scheme:%2$s,确认成功。", "ISDimMappingPlugin_10", "fi-bcm-formplugin", modelName, schemeNumber));
					view.showSuccessNotification(ResManager.loadKDString("确认成功。", "ISDimMappingPlugin_11", "fi-bcm-formplugin", new Object[0]));
				}
			} catch (Exception e) {
				// Any exception undoes every save in this transaction, including a
				// duplicate-identifier error from savePubSetting.
				tx.markRollback();
				log.error("checkDimCompletion error", e);
				// Business errors keep their own message, such as the duplicate-identifier text;
				// anything else is replaced by a generic failure message.
				if(e instanceof KDBizException){
					throw e;
				}
				throw new KDBizException(ResManager.loadKDString("确认失败。", "ISDimMappingPlugin_21", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * For rows with mappedtype "1", stores the chosen mapping identifier on the header, or 0 when
	 * none is chosen. Example: two rows both choose entry 123; the first row is saved, and the
	 * second fails Set.add and throws with that entry's cusname. The earlier update is then undone
	 * by the caller's rollback.
	 */
	private void savePubSetting() {
		EntryGrid entry = this.getControl(ENTRYENTITY);
		DynamicObject[] dimMap = entry.getEntryData().getDataEntitys();
		Set<Long> pubmappingidSet = new HashSet<>(16);
		for (DynamicObject dim : dimMap) {
			if ("1".equals(dim.get("mappedtype"))) {
				Long fid =Long.parseLong(dim.getString("dimmappingid"));
				DynamicObject saveDim = BusinessDataServiceHelper.loadSingle(fid, "bcm_isdimmap");
				String pubmappingid =dim.getString("pubmappingid");
				Long pubmappingidL =0L;
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(pubmappingid)) {
					pubmappingidL = Long.parseLong(pubmappingid);
					if (! pubmappingidSet.add(pubmappingidL)) {
						DynamicObject mappingSet = getMappingSetByItemId(pubmappingidL);
						DynamicObject mappingSetItem = getMappingSetItemById(mappingSet, pubmappingidL);
						String mark = "";
						if (mappingSetItem != null) {
							mark = mappingSetItem.getString("cusname");
						}
						throw new KDBizException(String.format(ResManager.loadKDString("映射标识设置重复：%s。", "ISDimMappingPlugin_20", "fi-bcm-formplugin", new Object[0]), mark));
					}
				}

				saveDim.set("pubmappingid", pubmappingidL);
				SaveServiceHelper.update(saveDim);
			}
		}
	}

	/**
	 * Loads the bcm_bdmapping that owns the given entry id; the result is null when none does.
	 */
	private DynamicObject getMappingSetByItemId(long selectId){
		QFilter filters=new QFilter("entryentity.id","=",selectId);
		return BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
				"entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
	}

	/**
	 * Linear search of the entries. It returns null when the id is absent, and the caller then
	 * reports an empty name.
	 */
	private DynamicObject getMappingSetItemById(DynamicObject dyn, long selectId){
		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		for (DynamicObject obj : entryentity) {
			if (obj.getLong("id") == selectId) {
				return obj;
			}
		}
		return null;
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Any answer other than Yes, or a callback from another prompt, leaves everything
		// unchanged.
		if (!action_delete.equals(callBackId) || messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
			return;
		}
		IDataModel model = this.getModel();
		EntryGrid entry = this.getControl(ENTRYENTITY);
		int[] selectRows = entry.getSelectRows();
		if(selectRows == null || selectRows.length <= 0){
			return ;
		}
		if(getPageCache().get(CACHE_FLAGE) != null && ! Boolean.parseBoolean(getPageCache().get(CACHE_FLAGE))){
			return ;
		}

		// rows with a target or source default value only remove that entry; other rows remove the whole mapping
		Set<Long> deleteIds = new HashSet<>();
		Set<Long> deletetagIds = new HashSet<>();
		Set<Long> deletesrcIds = new HashSet<>();
		// The target default value is tested first, so a row that has both target and source
		// defaults counts as a target row.
		for (int index : selectRows) {
			if(model.getValue("tagdimdefvalue",index) !=null &&
					org.apache.commons.lang3.StringUtils.isNotEmpty((String)model.getValue("tagdimdefvalue",index))){
				deletetagIds.add((Long)model.getValue("dimmappingid",index));
			}
			else if(model.getValue("srcdimdefvalue",index) !=null &&
					org.apache.commons.lang3.StringUtils.isNotEmpty((String)model.getValue("srcdimdefvalue",index))){
				deletesrcIds.add((Long)model.getValue("dimmappingid",index));
			}else {
				deleteIds.add((Long)model.getValue("dimmappingid",index));
			}

		}
		// The deletes run in their own transaction. Any failure is rolled back and reported, and
		// the grid rows are then left in place with no deletion logged.
		try(TXHandle tx = TX.requiresNew()){
			try{
				// Both entry deletions can add emptied headers to deleteIds, so they must run
				// before the whole-mapping delete below.
				if(deletetagIds.size() >0){
					deleteDefMapping(deleteIds,deletetagIds,"isdimmaptargentry");
				}
				if(deletesrcIds.size() >0){
					deleteDefMapping(deleteIds,deletesrcIds,"isdimmapsrcentry");
				}
				if(deleteIds.size() > 0){
					// Besides the headers, single and group map records linked by dimmapid are
					// removed, so no records are left pointing at a deleted mapping.
					DeleteServiceHelper.delete("bcm_isdimmap", new QFilter("id", "in", deleteIds).toArray());
					DeleteServiceHelper.delete("bcm_issinglemap", new QFilter("dimmapid", "in", deleteIds).toArray());
					DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter("dimmapid", "in", deleteIds).toArray());
				}
			}catch(Exception ex){
				tx.markRollback();
				log.error("delete dim mapping error", ex);
				this.getView().showErrorNotification(ex.getMessage());
				return;
			}
		}catch(Exception e){
		}
		// Removes the grid rows directly without reloading from the database; the model cache is
		// then refreshed.
		model.deleteEntryRows(ENTRYENTITY,selectRows);
		model.updateCache();
		// The log reads the scheme from the form's custom parameter, not from the grid's scheme
		// field. Without that parameter, no log entry is written.
		Object schemeId =getView().getFormShowParameter().getCustomParam(SCHEME);
		if(Objects.nonNull(schemeId)){
			DynamicObject scheme=BusinessDataServiceHelper.loadSingle("bcm_isscheme","model.number,model.name,number", new QFilter[]{new QFilter("id", "=",schemeId)});
			String modelName = scheme.getString("model.name");
			String schemeNumber = scheme.getString("number");
			String result ="model: " + modelName + ", scheme: "+schemeNumber;
			writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "ISDimMappingPlugin_5", "fi-bcm-formplugin", "Delete"),
					new OPDescMultiLangEnumBridge("%s删除成功。", "ISDimMappingPlugin_10", "fi-bcm-formplugin", result));
		}
	}

	/**
	 * Loads every header owning one of the given ids in the named entry collection and strips
	 * those entries. Headers left empty are added to deleteIds for full removal. Example: header 5
	 * has target entries 51 and 52; deleting 51 keeps header 5 with 52, while deleting both queues
	 * 5. All loaded headers are saved, including ones queued for deletion.
	 */
	private void deleteDefMapping(Set<Long> deleteIds,Set<Long> deletetagIds,String entry){
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isdimmap");
		List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap", new QFilter(entry+".id","in",deletetagIds).toArray(), null,-1);

		DynamicObject[] loads = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(), dataEntityType);
		for (DynamicObject load : loads) {
			DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection(entry);
			Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
			while (iterator.hasNext()){
				DynamicObject next = iterator.next();
				if (deletetagIds.contains(next.getLong("id"))){
					iterator.remove();
				}
			}
			// a mapping left without entries is deleted as a whole
			if (dynamicObjectCollection.size()<=0){
				deleteIds.add(load.getLong("id"));
			}
		}
		SaveServiceHelper.save(loads);
	}

	/**
	 * On opening with a scheme parameter, it sets the scheme field and loads the scheme if the
	 * field did not resolve. It may add missing dimension mappings, fills the grid and sets the
	 * version. It then limits the scheme picker to the current model.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter=this.getView().getFormShowParameter();
		Object schemeId =formShowParameter.getCustomParam("scheme");
		if(schemeId != null ){
			this.getModel().setValue(SCHEME, schemeId);
			DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
			if(scheme == null){
				scheme = BusinessDataServiceHelper.loadSingle(schemeId,"bcm_isscheme");
			}
			String srcNumber = scheme.getString("issrc.number");

			// Only confirmed schemes from sources other than these four product numbers get
			// checkEnableDimAndAdd, and it runs before the grid is filled.
			if(scheme.getBoolean("enable")
					&& !( "JQ".equals(srcNumber)
					|| "JQONLINE".equals(srcNumber)
					|| "EXCEL".equals(srcNumber)
					|| "XEXTEND".equals(srcNumber))){
				MappingService service= new MappingService(scheme);
				service.checkEnableDimAndAdd();
			}
			schemeChanged(scheme);
			DynamicObject dy=BusinessDataServiceHelper.loadSingle(schemeId,"bcm_isscheme","versionnumber");
			// Formats the stored version with one decimal, e.g. 3 becomes "V3.0"; a null
			// versionnumber throws here.
			this.getModel().setValue("versionnum", String.format("V%.1f",dy.getBigDecimal("versionnumber").floatValue()));
		}
		BasedataEdit baseEdit = this.getControl("scheme");
		DynamicObject value =(DynamicObject) this.getModel().getValue(MODEL);
		if(value != null){
			// Stores the model id in the page cache and keeps the scheme picker to schemes of that
			// model.
			this.getPageCache().put("KEY_MODEL_ID",value.getString("id"));
			baseEdit.setQFilter(QFilter.of("model = ?",value.getLong("id")));
		}
		this.getModel().updateCache();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if (SCHEME.equals(name)) {
			// Only the first change in the set is used to reload the page.
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			schemeChanged(newValue);
		}
	}

	/**
	 * Applies a scheme to the page: sets the model, shows and fills the mapping-identifier combo
	 * only for MIDLIB and NGACC sources, sets the version, fills the grid, and shows the four
	 * extension columns only for the extension product. A null scheme clears the model but leaves
	 * the grid rows as they were.
	 */
	protected void schemeChanged(DynamicObject scheme) {
		if (scheme != null) {
			DynamicObject model = scheme.getDynamicObject(MODEL);
			if(model != null){
				this.getModel().setValue(MODEL,model.get("id"));
			}
			String isSrc = scheme.getString("issrc.number");
			boolean isCanAddPubMapping = IntegrateProductEnum.MIDLIBProduct.getNumber().equals(isSrc)
					|| IntegrateProductEnum.NGACCProduct.getNumber().equals(isSrc);
			if (!isCanAddPubMapping){
				this.getView().setVisible(Boolean.FALSE, "pubmappingid");
			}else {
				this.getView().setVisible(Boolean.TRUE, "pubmappingid");
				initPubMapping();
			}
			BigDecimal versionnumber = scheme.getBigDecimal("versionnumber");
			// Same format as afterCreateNewData, e.g. 1.5 becomes "V1.5"; a scheme without
			// versionnumber throws here.
			this.getModel().setValue("versionnum", String.format("V%.1f", versionnumber.floatValue()));
			fillMappingData(scheme);
			boolean isExtendsTable = IntegrateProductEnum.XExtendProduct.getNumber().equals(isSrc);
			if(! isExtendsTable ){
				this.getView().setVisible(Boolean.FALSE, "inheritancescheme", "datafiltercondition", "filtervalue", "reservedfield");
			}else {
				this.getView().setVisible(Boolean.TRUE, "inheritancescheme", "datafiltercondition", "filtervalue", "reservedfield");
			}
		}else{
			this.getModel().setValue(MODEL,"");
		}
	}
	/**
	 * Fills the identifier combo from one enabled bcm_bdmapping of the current model. Each entry
	 * becomes an item with cusname as caption and its id as value. If none is found, the combo
	 * keeps its previous items.
	 */
	private void initPubMapping(){
		QFilter filters=new QFilter(MODEL,"=",Long.valueOf(getModelId()));
		filters.and(new QFilter("status","=", "1"));
		DynamicObject dynamicObject=BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
				"entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
		if(dynamicObject==null) {
			return;
		}
		DynamicObjectCollection entryentity=dynamicObject.getDynamicObjectCollection("entryentity");
		List<ComboItem> robotComboItems = new ArrayList<>(16);
		Iterator<DynamicObject> iterator = entryentity.iterator();

		while(iterator.hasNext()) {
			DynamicObject obj = iterator.next();
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(obj.getString("cusname")));
			comboItem.setValue(String.valueOf(obj.getLong("id")));
			robotComboItems.add(comboItem);
		}

		ComboEdit comboEdit =(ComboEdit) this.getView().getControl("pubmappingid");
		comboEdit.setComboItems(robotComboItems);
	}

	/**
	 * Extension-product schemes use their own query. If the scheme has no mappings yet, the preset
	 * mappings are inserted and the mappings are queried again; the grid is filled only when that
	 * produced data.
	 */
	private void fillMappingData(DynamicObject scheme) {
		DynamicObject[] dimmappings = null;
		QFilter[] filters = null;
		filters = new QFilter[] { new QFilter("scheme", "=", scheme.getPkValue()) };
		String isSrc = scheme.getString("issrc.number");
		boolean isExtendsTable = IntegrateProductEnum.XExtendProduct.getNumber().equals(isSrc);
		boolean isCanAddPubMapping = IntegrateProductEnum.MIDLIBProduct.getNumber().equals(isSrc)
				|| IntegrateProductEnum.NGACCProduct.getNumber().equals(isSrc);
		if (isExtendsTable) {
			dimmappings = MappingService.queryDimMappingExtendsTable(filters);
		} else {
			dimmappings = MappingService.queryDimmapping(filters);
		}
		boolean hasNotEmpty = MappingService.isDimNotEmpty(dimmappings);
		if (hasNotEmpty) {
			doFillMappingData(dimmappings, isExtendsTable, isCanAddPubMapping);
		} else {
			// no mappings yet: create the preset ones and reload
			MappingService mappingService = new MappingService(scheme, true);
			dimmappings = mappingService.insertDimPreData();
			hasNotEmpty = MappingService.isDimNotEmpty(dimmappings);
			if (hasNotEmpty) {
				dimmappings = MappingService.queryDimmapping(filters);
				doFillMappingData(dimmappings, isExtendsTable, isCanAddPubMapping);
			}
		}
	}

	/**
	 * Expands each mapping into one or more DefaultMappingVO rows through generateVO, then clears
	 * and rebuilds the grid collection and pushes it to the view.
	 */
	private void doFillMappingData(DynamicObject[] dimmappings, boolean isExtendsTable, boolean isCanAddPubMapping) {
		IDataModel model = getModel();
		List<DefaultMappingVO> datas = new ArrayList<>();

		MappingService service = new MappingService();
		for (DynamicObject dimmapping : dimmappings) {
			String dimType = dimmapping.getString("mappedtype");
			datas.addAll(service.generateVO(dimmapping, dimType,isExtendsTable));
		}
		int size = datas.size();
		DynamicObjectCollection entryEntity2 = model.getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
		// Clearing first keeps rows from a previously chosen scheme from remaining in the grid.
		entryEntity2.clear();
		DynamicObject addNew;
		for (int i = 0; i < size; i++) {
			addNew = entryEntity2.addNew();
			DefaultMappingVO dvo = datas.get(i);
			addNew.set("tagdim", dvo.getTargetName());
			addNew.set("tagdimdefvalue", dvo.getTargetDef());
			addNew.set("srcdim", dvo.getSourceName());
			addNew.set("srcdimdefvalue", dvo.getSourceDef());
			addNew.set("dimmappingid", dvo.getMappingid());
			if (isExtendsTable) {
				// Both null and 0 mean no link, matching saveExtendsSetting, which stores 0 as
				// null.
				if (dvo.getInheritanceScheme() != null && dvo.getInheritanceScheme() != 0) {
					addNew.set("inheritancescheme", getSchemeById(dvo.getInheritanceScheme()));
				}else{
					addNew.set("inheritancescheme", null);
				}
				if (dvo.getDataFilterCondition() != null && dvo.getDataFilterCondition() !=0) {
					addNew.set("datafiltercondition", getDataFilterConditionById(dvo.getDataFilterCondition()));
				}else{
					addNew.set("datafiltercondition", null);
				}
				addNew.set("filtervalue", dvo.getFilterValue());
				addNew.set("reservedfield", dvo.getReservedField());
				// canadd is set only when datatype and both default values are empty;
				// isreservedfield is set only when datatype is empty.
				if (StringUtils.isEmpty(dvo.getDatatype()) &&
						StringUtils.isEmpty(dvo.getTargetDef()) &&
						StringUtils.isEmpty(dvo.getSourceDef())){
					addNew.set("canadd", Boolean.TRUE);
				}
				if (StringUtils.isEmpty(dvo.getDatatype())) {
					addNew.set("isreservedfield", Boolean.TRUE);
				}
			}
			if(isCanAddPubMapping){

				// A stored identifier of "0" means none was chosen, as savePubSetting stores 0 for
				// an empty choice.
				if(dvo.getPubmappingid() !=null && !"0".equals( dvo.getPubmappingid())){
					addNew.set("pubmappingid",dvo.getPubmappingid());
				}else{
					addNew.set("pubmappingid",null);
				}
			}

			addNew.set("mappedtype",dvo.getMappedtype());
		}

		getView().updateView(ENTRYENTITY);
	}

	/**
	 * Loads the full record once per grid row that has a link, for display in the basedata column.
	 */
	private DynamicObject getSchemeById(Long schemeId) {
		DynamicObject dy=BusinessDataServiceHelper.loadSingle(schemeId,"bcm_isscheme");
		return dy;
	}

	private DynamicObject getDataFilterConditionById(Long fid) {
		DynamicObject dy=BusinessDataServiceHelper.loadSingle(fid,"bcm_filtercondition");
		return dy;
	}

	/**
	 * Opens an empty bcm_isdimmap bill for the scheme. It passes the current row count as
	 * "sequence", e.g. 4 rows give sequence 4.
	 */
	private void openAddNewWindow() {
		FormShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bcm_isdimmap");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
		if (scheme == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择方案", "ISDimMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		formShowParameter.setCustomParam(SCHEME, scheme.getLong("id"));
		formShowParameter.setCustomParam("sequence", this.getModel().getEntryRowCount(ENTRYENTITY));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, ADD_NEW_CALLBACK));
		formShowParameter.setCaption(ResManager.loadKDString("维度映射新增", "ISDimMappingPlugin_12", "fi-bcm-formplugin", new Object[0]));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (MODIFY_CALLBACK.equals(actionId)) {
			fillReturnEntityData(closedCallBackEvent, true);
		} else if (ADD_NEW_CALLBACK.equals(actionId)) {
			fillReturnEntityData(closedCallBackEvent, false);
		}
	}

	/**
	 * Add and modify are handled the same way: the grid is rebuilt from the database through the
	 * current scheme field.
	 */
	protected void fillReturnEntityData(ClosedCallBackEvent closedCallBackEvent, boolean modify) {
		refreshEntity();
	}
}
