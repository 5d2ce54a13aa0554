/*
 * Drives the bill form that edits one dimension-mapping setting of an integration scheme, which
 * has a target-dimension entry and a source-dimension entry. Whatever depends on the mapping type
 * ("mappedtype") is handed to a DimMappingTypeStrategy, fetched from the factory again at each
 * event, while a lazily built MappingContext for the scheme supplies dimension entities, filters
 * and entity names for each side. Clicks on the default-value and field controls open modal
 * selectors, whose results return through closedCallBack under CLOSE_CALL_BACK_MULTIF7 or
 * SELECT_FIELD. Before a save, mapping data already generated for this record leads to a
 * confirmation; a Yes clears that data in one transaction and issues the save again. The save
 * result is logged against the scheme's model, whose id is passed through the page cache.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.DimMappingTypeStrategy;
import kd.fi.bcm.business.integration.mapping.DimMappingTypeStrategyFactory;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 维度映射设置 插件类
 */
public class ISDimMappingAddPlugin extends AbstractBillPlugIn implements IOperationLog {

	/**
	 * Action id shared by three pop-ups: the multi-select F7, the target list F7 and the common
	 * assist form. closedCallBack routes all of them to the strategy for the current mapping type.
	 */
	private static final String CLOSE_CALL_BACK_MULTIF7 = "CLOSE_CALL_BACK_MULTIF7";
	/**
	 * Built once per plugin instance from the scheme field, and null until initMappingContext
	 * finds a scheme. Code that reads it calls initMappingContext first.
	 */
	private MappingContext context = null;
	/**
	 * Model field that receives the name of the field picked in the field-setting form. The same
	 * string is the key of the clickable control that opens that form.
	 */
	private static final String FIELD = "field";
	/**
	 * Action id of the field-setting form's close callback. Its return data is a serialized
	 * DynamicObject string.
	 */
	private static final String SELECT_FIELD = "selectField";
	/**
	 * Page-cache key set on any row deletion. hasDataChange counts its presence as a change even
	 * when the model's changed flag is false.
	 */
	private static final String delete_flag_cache = "delete_flag_cache";

	/**
	 * Loads the localized label from the fi-bcm-formplugin resource set under the given key, with
	 * the Chinese text as the default.
	 */
	private String getOperationDimensionMapping() {
		return ResManager.loadKDString("维度映射", "ISDimMappingAddPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStatusSuccess() {
		return ResManager.loadKDString("成功", "ISDimMappingAddPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationStatusFail() {
		return ResManager.loadKDString("失败", "ISDimMappingAddPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Static, so other classes can get the localized "save" label without an instance.
	 */
	public static String operationSave() {
		return ResManager.loadKDString("保存", "ISDimMappingAddPlugin_8", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	public void registerListener(EventObject e) {
		// The "field" control is registered as well so that click can open the field-setting form.
		this.addItemClickListeners(new String[] { "toolbarap" });
		this.addClickListeners(new String[] { "tagdimdefvalue", "srcdimdefvalue" });
		this.addClickListeners(new String[]{"field"});
	}

	/**
	 * A new bill is only set up when the caller passes a "scheme" custom parameter. The scheme and
	 * sequence are then copied in, and the view is laid out by the strategy for mapping type "1".
	 * Without a scheme, the form stays as created and no strategy runs.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		// The parameter must be a Long. Any other type fails this cast.
		Long schemeId = (Long) formShowParameter.getCustomParam("scheme");
		if (schemeId == null) {
			return;
		}
		IDataModel model = this.getModel();
		model.setValue("scheme", schemeId);
		model.setValue("sequence", formShowParameter.getCustomParam("sequence"));
		DimMappingTypeStrategy s = DimMappingTypeStrategyFactory.getInstance("1");
		s.dimTypeChanged(view, model);
	}

	/**
	 * Compares the scheme's source product number (issrc.number) with the XExtendProduct number.
	 * It expects the scheme field to be filled, since it dereferences it without a check.
	 */
	private boolean isXExtendProduct() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		if (IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))) {
			return true;
		}
		return false;
	}

	/**
	 * Narrows the F7 lists of the target and source dimension fields to the filters each side of
	 * the context builds from the current model and view.
	 */
	@Override
	public void afterBindData(EventObject e) {
		initMappingContext();
		ItemClassEdit tagClassEdit = (ItemClassEdit) this.getControl("tagdimension");
		tagClassEdit.setQFilter(context.getTarget().getDimQFilter(getModel(),getView()));
		ItemClassEdit srcClassEdit = (ItemClassEdit) this.getControl("srcdimension");
		srcClassEdit.setQFilter(context.getSource().getDimQFilter(getModel(),getView()));
	}

	/**
	 * 初始化映射关系的上下文
	 */
	protected void initMappingContext() {
		// Builds the context only once. Later calls keep the first context even if the scheme
		// changes. While the scheme is empty, the context stays null.
		if (context == null) {
			DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
			if (scheme != null) {
				doInitMappingContext(scheme);
			}
		}
	}

	private void doInitMappingContext(DynamicObject scheme) {
		// Checks for null again so this method can also be called on its own without replacing an
		// existing context.
		if (context == null) {
			context = new MappingContext(scheme);
		}
	}

	/**
	 * For each new row, fills in the dimension entity type and the byFrom value that the matching
	 * side of the context reports. Only rows of the two mapping entries are touched; rows added to
	 * any other entry are ignored.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		EntryProp entryProp = e.getEntryProp();
		String name = entryProp.getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		for (RowDataEntity row : rowDataEntities) {
			if ("isdimmaptargentry".equals(name)) {
				initMappingContext();
				this.getModel().setValue("tagdimtype", context.getTarget().getDimEntity(), row.getRowIndex());
				DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
				if (scheme != null) {
					// Same product check as isXExtendProduct, but reached only after the null
					// check on the scheme. It reads issrc as an object and then takes its number.
					if (IntegrateProductEnum.XExtendProduct.getNumber().equals(((DynamicObject) scheme.get("issrc")).getString("number"))) {
						setDimFieldValue(scheme);
					}
				}
				// Written after the product check, so byFrom is set on every new target row
				// whatever the product is.
				this.getModel().setValue("tagbyfrom", context.getTarget().byFrom(), row.getRowIndex());
			} else if ("isdimmapsrcentry".equals(name)) {
				initMappingContext();
				this.getModel().setValue("srcdimtype", context.getSource().getDimEntity(), row.getRowIndex());
				this.getModel().setValue("srcbyfrom", context.getSource().byFrom(), row.getRowIndex());
			}
		}
	}

	/**
	 * Hides the whole tagdimension control, not a single row, and only when the mapping type is
	 * exactly "1". Nothing in this method makes it visible again.
	 */
	private void setDimFieldValue(DynamicObject scheme) {
		// 映射类型为“1”时隐藏目标维度
		String mappedType = (String) this.getModel().getValue("mappedtype");
		if(StringUtils.isNotEmpty(mappedType) && "1".equals(mappedType)){
			this.getView().setVisible(false, new String[] { "tagdimension" });
		}
	}

	/**
	 * Lays out the view again for the stored mapping type and lets the strategy fill the entity.
	 * The type is then locked, because changing it would wipe both entries. The changed flag is
	 * reset afterwards so that what the strategy filled in is not taken as a user edit by
	 * hasDataChange, which decides whether saving asks for confirmation.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel model = this.getModel();
		String dimMapType = (String) model.getValue("mappedtype");
		DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
		IFormView view = this.getView();
		instance.dimTypeChanged(view, model);
		instance.fillData(model, model.getDataEntity(true));
		this.getView().setEnable(false, new String[] { "mappedtype" });
		this.getModel().setDataChanged(false);
		if (isXExtendProduct()) {
		}
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		if ("tagdimdefvalue".equals(key)) {
			EntryGrid entry = (EntryGrid) this.getControl("isdimmaptargentry");
			// The default value is chosen for the row that has focus in the target entry. A
			// dimension must already be set on that row.
			int focusRow = entry.getEntryState().getFocusRow();
			Object value = model.getValue("tagdimension", focusRow);
			if (value == null) {
				view.showErrorNotification(ResManager.loadKDString("请先选择目标维度，再设定默认值。",
						"ISDimMappingAddPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			DynamicObject tagDim = (DynamicObject) value; // 目标维度对象
			initMappingContext();

			// Puts the chosen dimension into this form's custom parameters under dimDyn before the
			// selector opens. It overwrites whatever an earlier click on either side left there.
			view.getFormShowParameter().setCustomParam("dimDyn", tagDim);
			QFilter filters = this.context.getTarget().getDimDetailQFilter(model, view);
			String entityName = context.getTarget().getDimEntityName(tagDim.getLong("id"));
			
			// Target defaults allow several members by default. For XExtendProduct schemes only
			// one may be chosen, and targetFilter4Extend narrows the same filter object that is
			// then passed to the selector.
			boolean isMulti = true;
			
			if (isXExtendProduct()) {
				//设为单选
				isMulti = false;
				//限制可选的目标成员
				targetFilter4Extend(filters, entityName);
			}
			// Marks the members already stored in the row's isdimmaptargdefval sub-entry (by
			// tagmemb id) as selected in the list.
			List<Long> selectIds = getSelectIds(focusRow, "isdimmaptargentry");
			openMultiF7SelectForTarg(filters.toArray(), entityName, isMulti, selectIds);
		} else if ("srcdimdefvalue".equals(key)) {
			EntryGrid entry = (EntryGrid) this.getControl("isdimmapsrcentry");
			int focusRow = entry.getEntryState().getFocusRow();
			DynamicObject scheme = (DynamicObject) model.getValue("scheme");
			// Schemes whose source is MIDLIB reject source defaults. This check comes before the
			// source-dimension check, so that tip wins even when no dimension is chosen.
			if ("MIDLIB".equals(scheme.getString("issrc.number"))) {
				view.showTipNotification(ResManager.loadKDString("源为“数据表”的集成方案不可新增“源缺省值”。", "ISDimMappingAddPlugin_7", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Object value = model.getValue("srcdimension", focusRow);
			if (value == null) {
				view.showErrorNotification(ResManager.loadKDString("请先选择源维度，再设定默认值。",
						"ISDimMappingAddPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			DynamicObject srcDim = (DynamicObject) value; // 源维度对象
			initMappingContext();

			view.getFormShowParameter().setCustomParam("dimDyn", srcDim);
			String entityName = context.getSource().getDimEntityName(srcDim.getLong("id")); // 源维度取源
			// Entity names that start with "comassist" open the common assist form instead of an
			// F7. Its result comes back under the same action id.
			if (entityName.startsWith("comassist")) {
				setCommonAssist(model, focusRow);
				return;
			}
			view.getFormShowParameter().setCustomParam("entityName", entityName);
			QFilter[] filters = new QFilter[1];
			// Fetch types are filtered by the integration scheme. Every other source entity uses
			// the source-side filter from the context.
			if ("bcm_fetchtype".equals(entityName)) {
				// 取数类型按集成方案过滤
				filters[0] = IntegrationUtil.getFetchTypeFilter(scheme);
			} else {
				filters[0] = this.context.getSource().getDimDetailQFilter(model, view);
			}
			// Source defaults always allow several members, with the existing soucememnum values
			// preselected.
			boolean isMulti = true;
			List<String> selectNumbers = this.getSelectNumbers(focusRow, "isdimmapsrcentry");
			openMultiF7Select(filters, entityName, isMulti, selectNumbers);
		}else if ("field".equals(key)) {
			openFieldForm();
		}
	}

	/**
	 * 打开共享公共辅助项子窗口
	 * 
	 * @param model
	 * @param focusRow
	 */
	private void setCommonAssist(IDataModel model, int focusRow) {
		// Passes the row's current srcmemnum so the common assist form starts from the value
		// already stored.
		Object srcmemnum = model.getValue("srcmemnum", focusRow);
		Map<String, Object> openParameter = new HashMap<>(0);
		openParameter.put("formId", "bcm_dimsetcommonassist");
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("srcmemnum", srcmemnum);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
		getView().showForm(formShowParameter);
	}
	
	private void openFieldForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_exttargfieldsetting");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The scheme field must be filled here; the form gets only its id.
		Long schemeId = ((DynamicObject)getModel().getValue("scheme")).getLong("id");
		parameter.setCustomParam("scheme",schemeId);
		CloseCallBack closeCallBack = new CloseCallBack(this,SELECT_FIELD);
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	/**
	 * 扩展产品下按维度限制可选的目标成员
	 * @param filters
	 * @param entityName
	 */
	private void targetFilter4Extend(QFilter filters, String entityName) {
		// Limits XExtendProduct target members. The process member tree is restricted to the
		// numbers IRpt and EIRpt, and the audit trial tree to the REPORTENTRY data source index.
		// Other entities are left unchanged.
		if ("bcm_processmembertree".equals(entityName)) {
			filters.and("number", "in", new String[] {"IRpt","EIRpt"});
		} else if ("bcm_audittrialmembertree".equals(entityName)) {
			filters.and("datasource", "=", DataSourceEnum.REPORTENTRY.getOIndex());
		}
	}

	/**
	 * 弹出多选页面
	 * 
	 * @param filters
	 * @param entityName
	 * @param isMulti
	 * @param selectNumber
	 */
	private void openMultiF7Select(QFilter[] filters, String entityName, boolean isMulti, List<String> selectNumber) {
		Map<String, Object> openParameter = new HashMap<>(0);
		openParameter.put("formId", "bcm_multiselect_f7");
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setStatus(OperationStatus.EDIT);
		// The multi-select form gets ismulti as the text "true" or "false". The filters and
		// preselected numbers go in as byte-serialized values from ObjectSerialUtil.
		formShowParameter.setCustomParam("ismulti", String.valueOf(isMulti));
		formShowParameter.setCustomParam("entitynumber", entityName);
		formShowParameter.setCustomParam("filters", ObjectSerialUtil.toByteSerialized(filters));
		formShowParameter.setCustomParam("selectNumber", ObjectSerialUtil.toByteSerialized(selectNumber));
		formShowParameter.setCustomParam("parentClassName", "default_class");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCaption(ResManager.loadKDString("缺省值选择", "ISDimMappingAddPlugin_5", "fi-bcm-formplugin",
				new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
		getView().showForm(formShowParameter);
	}
	/**
	 * 弹出目标缺省值的列表选择页面
	 * 
	 * @param filters
	 * @param entityName
	 * @param isMulti
	 * @param selectIds
	 */
	private void openMultiF7SelectForTarg(QFilter[] filters, String entityName, boolean isMulti, List<Long> selectIds) {
		// Opens the standard list F7 over the target entity at a fixed 960x580 size, with
		// SetTargDimDefaultListPlugin attached and the same close-callback id as the other
		// selectors.
		ListShowParameter para = new ListShowParameter();
		para.setLookUp(true);
		para.setCaption(ResManager.loadKDString("缺省值选择",
				"ISDimMappingAddPlugin_5", "fi-bcm-formplugin", new Object[0]));
		para.setFormId("bos_listf7");
		para.setBillFormId(entityName);
		para.setShowUsed(true);
		para.setMultiSelect(isMulti);
		para.setListFilterParameter(new ListFilterParameter(Arrays.asList(filters), null));
		para.setShowTitle(false);
		StyleCss css = new StyleCss();
		css.setHeight("580");
		css.setWidth("960");
		para.getOpenStyle().setInlineStyleCss(css);
		para.setHasRight(true);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setShowApproved(true);
		para.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
		para.addCustPlugin("kd.fi.bcm.formplugin.intergration.scheme.SetTargDimDefaultListPlugin");
		// Preselection is set only when the row already has defaults.
		if (selectIds.size() > 0){
			para.setSelectedRows(selectIds.toArray());
		}
		getView().showForm(para);
	}

	// 获取多选所需要的Ids
	private List<Long> getSelectIds(int focusRow, String entity) {
		// focusRow must index an existing row of the given entry. The ids come from the tagmemb
		// field of each isdimmaptargdefval row.
		DynamicObjectCollection col = ((DynamicObject) getModel().getEntryEntity(entity).get(focusRow)).getDynamicObjectCollection("isdimmaptargdefval");
		List<Long> selectId = new ArrayList<>();
		col.forEach(e -> selectId.add(e.getLong("tagmemb")));
		return selectId;
	}

	// 获取多选所需要的Numbers
	private List<String> getSelectNumbers(int focusRow, String entity) {
		DynamicObjectCollection col ;
		// Target rows read targetmemnum from isdimmaptargdefval, and source rows read soucememnum
		// from isdimmapsrcdefval. The flag is computed once and reused inside the loop.
		boolean isTarget = "isdimmaptargentry".equals(entity);
		if (isTarget){
			col = ((DynamicObject) getModel().getEntryEntity(entity).get(focusRow)).getDynamicObjectCollection("isdimmaptargdefval");
		}else {
			col = ((DynamicObject) getModel().getEntryEntity(entity).get(focusRow)).getDynamicObjectCollection("isdimmapsrcdefval");
		}
		List<String> selectNumber = new ArrayList<>();
		col.forEach(e -> {
			if (isTarget){
				selectNumber.add(e.getString("targetmemnum"));
			}else{
				selectNumber.add(e.getString("soucememnum"));
			}
		});
		return selectNumber;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("mappedtype".equals(name)) {
			// Only the first change-set entry is read. The new type picks the strategy that lays
			// out the view again.
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(newValue);
			IDataModel model = this.getModel();
			// 映射类型为“4”时，映射次序变为100000
			if("4".equals(newValue)) {
				// Type "4" forces the mapping sequence to 100000. For example, switching to "4" on
				// a bill with sequence 3 leaves it at 100000.
				model.setValue("sequence", 100000);
			}
			// 清空目标分录和源分录
			model.deleteEntryData("isdimmaptargentry");
			model.deleteEntryData("isdimmapsrcentry");
			instance.dimTypeChanged(this.getView(), model);
		}
		// 当目标/源维度的值发生改变时，清除已选的目标/源缺省值
		if ("tagdimension".equals(name)) {
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (oldValue != null && newValue != null && !oldValue.getString("number").equals(newValue.getString("number"))) {
				IDataModel model = this.getModel();;
				if(model.getValue("tagdimdefvalue") != null){
					model.setValue("tagdimdefvalue", null);
				}
			}
		}
		if ("srcdimension".equals(name)) {
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (oldValue != null && newValue != null && !oldValue.getString("number").equals(newValue.getString("number"))) {
				IDataModel model = this.getModel();;
				if(model.getValue("srcdimdefvalue") != null){
					model.setValue("srcdimdefvalue", null);
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The strategy for the current mapping type decides how the selector's returned data is
		// written into the entries.
		if (CLOSE_CALL_BACK_MULTIF7.equals(closedCallBackEvent.getActionId())) {
			IDataModel model = this.getModel();
			String dimMapType = (String) model.getValue("mappedtype");
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
			instance.closeCallBack(getView(), model, closedCallBackEvent);
		} else if (SELECT_FIELD.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			// A dimension-type field sets tagdimension from MemberReader by id. An extension field
			// first sets tagdimtype to bcm_structofextend, so the following tagdimension value is
			// read as an extension-structure record, and also copies its datatype. Both cases
			// write only row 0 of the target entry.
			DynamicObject field = (DynamicObject) ObjectSerialUtil.deSerializedBytes((String) closedCallBackEvent.getReturnData());
			if (field != null) {
				//维度类字段
				if (FieldTypeEnum.DIM_FIELD.getType() == field.getInt("typecode")){
					//传入目标维度
					this.getModel().setValue("tagdimension", MemberReader.getDimensionDynById(field.getLong("id")), 0);
					this.getModel().setValue(FIELD, field.getString("name"), 0);
				}else if (FieldTypeEnum.EXT_FIELD.getType() == field.getInt("typecode")){
					//扩展字段：目标维度类型设为扩展结构
					this.getModel().setValue("tagdimtype", "bcm_structofextend", 0);
					//传入目标维度
					this.getModel().setValue("tagdimension", getExtDimDynById(field.getLong("id")), 0);
					this.getModel().setValue(FIELD, field.getString("name"), 0);
					this.getModel().setValue("datatype", field.getString("datatype"));
				}
			}
		}
	}
	private DynamicObject getExtDimDynById(Long id) {
		return BusinessDataServiceHelper.loadSingle(id, "bcm_structofextend");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the Save operation is checked. Generated data is found by dimmapid, which equals
		// this bill's primary key, in bcm_ismapjson, bcm_isgroupmap and bcm_issinglemap.
		if (args.getSource() instanceof Save) {
			//先查询附表的数据
			DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_ismapjson", "data",
					new QFilter[]{new QFilter("dimmapid", "=", ((BillShowParameter) getView().getFormShowParameter()).getPkId())});
			DynamicObject groupDys = BusinessDataServiceHelper.loadSingle("bcm_isgroupmap", "data",
					new QFilter[]{new QFilter("dimmapid", "=", ((BillShowParameter) getView().getFormShowParameter()).getPkId())});
			DynamicObject singleDys = BusinessDataServiceHelper.loadSingle("bcm_issinglemap", "data",
					new QFilter[]{new QFilter("dimmapid", "=", ((BillShowParameter) getView().getFormShowParameter()).getPkId())});
			// Single and group maps are only considered when at least one bcm_ismapjson record
			// exists. The loop stops at the first record whose data is not blank; if none
			// qualifies, data keeps the last record's value.
			if (docs != null && docs.length > 0) {
				String data = "";
				for (DynamicObject object : docs) {
					data = object.getString("data");
					if (StringUtils.isNotEmpty(data.trim())) {
						break;
					}
				}
				if (StringUtils.isNotEmpty(data.trim()) || singleDys != null || groupDys != null) {
					//如果有生成映射数据，且数据有改变，需要做提示，确认后才能保存。如果数据没动，可以保存
					if (hasDataChange()) {
						this.getView().showConfirm(ResManager.loadKDString("原本已经生成映射关系，现在改动，将会清除，是否要改动？",
								"ISDimMappingAddPlugin_11", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel,
								new ConfirmCallBackListener("change", this));
						args.setCancel(true);
						return;
					}
				}
			}
			IDataModel model = this.getModel();
			String dimMapType = (String) model.getValue("mappedtype");
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
			// With no generated data, or no change, the strategy for the mapping type has the last
			// word on whether the save goes ahead.
			if (!instance.validateSave(getView(), model)) {
				args.setCancel(true);
			}
		}
	}

	/**
	 * 判断修改维度映射设置时数据是否有改变
	 * 
	 * @return
	 */
	private boolean hasDataChange() {
		// Row deletions recorded in the page cache count as a change, in addition to the model's
		// own changed flag.
		return getModel().getDataChanged() || (getPageCache().get(delete_flag_cache) != null);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		DynamicObject scheme;
		// When the parent view's entity type is di_schemeedit, the scheme comes from this form;
		// otherwise it comes from the parent's model. A parent view is therefore required.
		if ("di_schemeedit".equals(getView().getParentView().getModel().getDataEntityType().toString())) {
			scheme = (DynamicObject) getView().getModel().getValue("scheme");
		} else {
			scheme = (DynamicObject) getView().getParentView().getModel().getValue("scheme");
		}
		String modelName;
		String schemeNumber;
		if ("save".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			modelName = scheme.getString("model.name");
			schemeNumber = scheme.getString("number");
			// Fills the %s of the log description, for example "model: Group, scheme: S01".
			String result = "model: " + modelName + ", " + "scheme: " + schemeNumber;
			// The model id must be cached before writeMultiLangLog, which reads it from the page
			// cache and skips logging when it is missing or 0.
			getPageCache().put("modelid", String.valueOf(scheme.getLong("model.id")));
			writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "ISBasedataPlugin_0", "fi-bcm-formplugin", "Save"),
					new OPDescMultiLangEnumBridge("%s保存成功。", "ISBasedataPlugin_13", "fi-bcm-formplugin", result));
			IDataModel model = this.getModel();
			String dimMapType = (String) model.getValue("mappedtype");
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
			IFormView view = this.getView();
			// After a successful save the strategy finishes its own page work first, and then this
			// form closes. A failed save is logged and the form stays open.
			instance.closePage(view, model);
			//保存成功之后主动关闭窗口
			this.getView().close();
		} else if ("save".equalsIgnoreCase(operateKey) && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			modelName = scheme.getString("model.name");
			schemeNumber = scheme.getString("number");
			String result = "model: " + modelName + ", " + "scheme: " + schemeNumber;
			getPageCache().put("modelid", String.valueOf(scheme.getLong("model.id")));
			writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "ISBasedataPlugin_0", "fi-bcm-formplugin", "Save"),
					new OPDescMultiLangEnumBridge("%s保存失败。", "ISBasedataPlugin_14", "fi-bcm-formplugin", result));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
			case "change":
				// On Yes, data and spreadjson are emptied on every bcm_ismapjson record of this
				// mapping. The single and group maps are deleted, the emptied records saved, and
				// save clicked again, all inside one required transaction. When no bcm_ismapjson
				// record exists, Yes changes nothing.
				if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
					//把spreadjson和datajson清空
					long mapid = (long) ((BillShowParameter) getView().getFormShowParameter()).getPkId();
					DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_ismapjson", "data,spreadjson",
							new QFilter[]{new QFilter("dimmapid", "=", mapid)});
					if (docs != null && docs.length > 0) {
						for (DynamicObject object : docs) {
							object.set("data", null);
							object.set("spreadjson", null);
						}
						try (TXHandle tx = TX.required()) {
							try {
								//删除单映射和组合映射，保存清空后的映射数据，再触发保存
								DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[]{new QFilter("dimmapid", "=", mapid)});
								DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter[]{new QFilter("dimmapid", "=", mapid)});
								SaveServiceHelper.save(docs);
								((Toolbar) this.getControl("toolbarap")).itemClick("save", "save");
							} catch (Exception e) {
								// Any failure marks the whole transaction for rollback, so the
								// deletes and the emptied records are undone together, and is
								// rethrown as a KDBizException.
								tx.markRollback();
								throw new KDBizException(e.toString());
							}
						}
					}
				} else {
					// No discards the edits by clearing the changed flag and closing without
					// saving. Cancel leaves the form open as it was.
					if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
						getModel().setDataChanged(false);
						getView().close();
					}
				}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Fires for a deletion in any entry. Nothing in this class removes the flag.
		getPageCache().put(delete_flag_cache, "true");
	}

	@Override
	public String getBizEntityNumber() {
		// The form's entity name is used as the business entity in the operation log.
		return getModel().getDataEntityType().getName();
	}

	@Override
	public String getBizAppId() {
		return getView().getFormShowParameter().getAppId();
	}

	@Override
	public void writeLog(String opName, String opDescriotion) {
	}

	@Override
	public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
		// The log is written only when afterDoOperation has cached a non-zero model id. The value
		// it stores via String.valueOf(long) always parses. The log record combines the operation
		// name, the description, the model id and this form's entity number.
		String modelIdStr = getPageCache().get("modelid");
		// 没有模型或模型ID为0
		if (modelIdStr == null) {
			return;
		}
		long modelId = Long.parseLong(modelIdStr);
		if (modelId == 0) {
			return;
		}
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, getBizEntityNumber());
		logService.addLog(logInfo);
	}
}
