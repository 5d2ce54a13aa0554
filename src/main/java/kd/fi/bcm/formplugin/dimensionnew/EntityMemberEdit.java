/*
 * Drives the edit form of one entity-dimension organisation member, keeping its name, business and
 * currency change-record tables, its independent, inner and outer flags and its picker filters
 * consistent. Each change tab may hold one unsaved added row at a time, tracked by page-cache
 * flags that itemClick sets and that a save or a deletion clears. Load hooks seed a new member's
 * first rows with the model begin date and decide which rows stay editable, while propertyChanged
 * validates edits and hands confirmations to confirmCallBack. beforeDoOperation snapshots the
 * member's property rows so afterDoOperation can compare them after a save and drop the template
 * cache when they differ.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionEditHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 
 * 实体维度其他主数据通用界面
 *
 */
public class EntityMemberEdit extends DimensionMemberBaseEdit implements BeforeF7SelectListener, TabSelectListener,IOperationLog{
	
	/**
	 * Keys of the change tab container, its three tabs and the three entry tables they show;
	 * itemClick and confirmCallBack pick a table by comparing the container's current tab with
	 * these tab keys.
	 */
	private static final String change_tab = "changetab";
	private static final String namechangerds_tab = "namechangerdstab";
	private static final String bizchangerds_tab = "bizchangerdstab";
	private static final String currencychangerds_tab = "currencychangerdstab";
	private static final String namechangerds = "namechangerds";
	private static final String bizchangerds = "bizchangerds";
	private static final String currencychangerds = "currencychangerds";
	
	/**
	 * Page-cache flag keys, one per change table, holding "true" while that table has an added row
	 * that is not yet saved; setNewRowCache writes all three together.
	 */
	private static final String hasnamerow = "hasnamerow";
	private static final String hasbizrow = "hasbizerow";
	private static final String hascurrencyrow = "hascurrencyrow";
	
	/**
	 * Field keys of the inner, outer and independent flags; the inner and outer keys double as
	 * confirm callback ids in propertyChanged and confirmCallBack.
	 */
	private static final String isinnerorg = "isinnerorg";
	private static final String isouterorg = "isouterorg";
	private static final String isindependentorg = "isindependentorg";
	
	private static final String cslscheme = "cslscheme";
	
	/**
	 * Milliseconds used by validChangeRdPreventDeletion: one second of tolerance added to the
	 * current time and one full day (24 × 60 × 60 × 1000 = 86 400 000) taken off it.
	 */
	private static final int TIME_TOLERANCE = 1000;
	private static final int TIME_TOLDISPARITY = 24*60*60*1000;
	
	/**
	 * Page-cache key for the serialized property rows captured in beforeDoOperation and read back
	 * by removeTempDis after a save.
	 */
	private static final String CACHE_DPROPERTYVALUE = "cache_dpropertyvalue";
	
	/**
	 * Localized caption given to the list that opens from the ctrlorg picker in beforeF7Select.
	 */
	private static final String getCtrl_org() {
		return ResManager.loadKDString("控股组织", "EntityMemberEdit_0", "fi-bcm-formplugin");
	}
	
	
	/**
	 * For the executor and owner fields, swaps in a BasedataEdit whose fuzzy lookup searches by
	 * number, by name when it differs from the number, and by a department column when
	 * getDptProperty finds one; every other key keeps the control the base class built.
	 */
	@Override
    public void onGetControl(OnGetControlArgs e) {
    	super.onGetControl(e);
    	String key = e.getKey();
    	if(key.equals("executor") || key.equals("owner")) {
    	   BasedataEdit b =new BasedataEdit(){
    			@Override
    			protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
    	            FuzzySearch setting = new FuzzySearch();
    	            String number = refBDType.getNumberProperty();
    	            String name = refBDType.getNameProperty();
    	            // Null when the referenced type has no matching department field, in which
    	            // case the isNotBlank check leaves that search item out.
    	            String dpt = getDptProperty(refBDType);
    	            if (StringUtils.isNotBlank(number)) {
    	                ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "EntityMemberEdit_6", "fi-bcm-formplugin"), 156);
    	            }
    	            if (StringUtils.isNotBlank(name) && !name.equals(number)) {
    	                ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "EntityMemberEdit_7", "fi-bcm-formplugin"), 156);
    	            }
    	            if (StringUtils.isNotBlank(dpt)) {
    	                ParameterHelper.addItem(setting, dpt, ResManager.loadKDString("部门或公司", "EntityMemberEdit_8", "fi-bcm-formplugin"), 156);
    	            }
    	            return setting;
    	        }
    		};
    		// The replacement control is not created by the form, so its field key, key, display
    		// property, view and model are set by hand before it is handed back.
    		b.setFieldKey(key);
    		b.setKey(key);
    		b.setDisplayProp("name");
    		b.setView(this.getView());
    		b.setModel(this.getModel());
    		e.setControl(b);
    	}     	
    }
    
    /**
     * Returns a path only for the first field whose display name equals the localized department
     * text and that has a parent, and only when that parent is named entryentity, giving
     * "entryentity.<field>.name". The loop stops at that first field even when its parent has
     * another name, so the result is then null, as it is when no field matches.
     */
    public String getDptProperty(BasedataEntityType refBDType) {
    	String dptPropName = null;
    	Map<String, IDataEntityProperty> fields = refBDType.getAllFields();
    	IDataEntityProperty fieldProp = null;
    	for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
    		fieldProp = entry.getValue();
    		String displayName = fieldProp.getDisplayName().toString();		  
    		if (displayName.equals(ResManager.loadKDString("部门", "EntityMemberEdit_9", "fi-bcm-formplugin")) && fieldProp.getParent() != null) {
    			String prantName = fieldProp.getParent().getName();
    			if(prantName.equals("entryentity")) {
    				dptPropName = "entryentity." + fieldProp.getName() + ".name";
    			}
    			break;
    		} 
    	}
    	return dptPropName;
    }
    
	/**
	 * Routes clicks on the orgchangetoolbarap toolbar to itemClick and ctrlorg picker events to
	 * beforeF7Select.
	 */
	@Override
	public void initialize() {
		
		super.initialize();
		
		this.addItemClickListeners("orgchangetoolbarap");
		
		BasedataEdit ctrlOrg = (BasedataEdit) getControl("ctrlorg");
		ctrlOrg.addBeforeF7SelectListener(this);
		
		
	}
	
	/**
	 * Makes tabSelected run on each switch of the change tabs and routes the currencyrds and
	 * belongscheme pickers to beforeF7Select; the header currency picker gets its own lambda
	 * listener instead.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		Tab bizTab = (Tab) this.getControl(change_tab);
		bizTab.addTabSelectListener(this);
		
		BasedataEdit curEdit = (BasedataEdit) this.getControl("currency");
		// Built once and added to every currency picker event: hides the record numbered DC and
		// keeps only enabled records.
		QFilter cFilter = new QFilter("number", "!=", "DC");
		cFilter.and(new QFilter("enable", "=", "1"));
		curEdit.addBeforeF7SelectListener(v->{
			v.getCustomQFilters().add(cFilter);
		});
		
		BasedataEdit currencyrds = (BasedataEdit) getControl("currencyrds");
		currencyrds.addBeforeF7SelectListener(this);
		BasedataEdit belongscheme = (BasedataEdit) getControl("belongscheme");
		belongscheme.addBeforeF7SelectListener(this);
		
		// The permission-class picker is limited by the model id passed in the KEY_MODEL_ID custom
		// parameter.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit)this.getControl("permclass"),(String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	}
	
	/**
	 * addrow adds a row to the table of the current tab unless that tab's page-cache flag already
	 * reads "true"; deleterow only asks for confirmation, the deletion itself running in
	 * confirmCallBack under the id deleterow; bar_save stamps the change records of a new member
	 * and then invokes save.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		IPageCache pageCache = this.getPageCache();
		String key = evt.getItemKey();
		String currentTab = ((Tab) this.getControl(change_tab)).getCurrentTab();
		if("addrow".equals(key)) {
			if(namechangerds_tab.equals(currentTab)) {
				// A second add on the same tab is refused until a successful save or a deletion
				// sets the flag back to "false".
				if("true".equals(pageCache.get(hasnamerow))) {
					this.getView().showTipNotification(ResManager.loadKDString("您有一条新增的名称变更记录未处理，请先填写并保存。",
							"EntityMemberEdit_10", "fi-bcm-formplugin"));
				} else {
					this.getModel().createNewEntryRow(namechangerds);
					pageCache.put(hasnamerow, "true");
				}
			} else if(bizchangerds_tab.equals(currentTab)) {
				if("true".equals(pageCache.get(hasbizrow))) {
					this.getView().showTipNotification(ResManager.loadKDString("您有一条新增的业务变更记录未处理，请先填写并保存。",
							"EntityMemberEdit_11", "fi-bcm-formplugin"));
				} else {
					// The business row is prefilled with the current user, the server time, an
					// empty effective date and the initial-new change type before being handed to
					// createNewEntryRow.
					DynamicObject bizRow = (DynamicObject) this.getModel().getEntryEntity(bizchangerds).addNew();
					bizRow.set("bizmodifier", RequestContext.get().getCurrUserId());
					bizRow.set("bizmodifytime", TimeServiceHelper.now());
					bizRow.set("bizeffdate", "");
					bizRow.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
					this.getModel().createNewEntryRow(bizchangerds,bizRow);
					pageCache.put(hasbizrow, "true");
				}
			} else if(currencychangerds_tab.equals(currentTab)) {
				if("true".equals(pageCache.get(hascurrencyrow))) {
					this.getView().showTipNotification(ResManager.loadKDString("您有一条新增的币种变更记录未处理，请先填写并保存。",
							"EntityMemberEdit_12", "fi-bcm-formplugin"));
				} else {
					this.getModel().createNewEntryRow(currencychangerds);
					pageCache.put(hascurrencyrow, "true");
				}
			} 
			
		} else if("deleterow".equals(key)) {
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleterow",this);
			this.getView().showConfirm(ResManager.loadKDString("删除该变更记录，将无法恢复，是否继续删除？", "EntityMemberEdit_13", "fi-bcm-formplugin"),MessageBoxOptions.YesNo,confirmCallBackListener);
			
		} else if("bar_save".equals(key)) {
			// initChangeRecord runs first so that a new member's first rows carry modifier, time
			// and currency values when save persists them.
			initChangeRecord();
			this.getView().invokeOperation("save");
		}
	}
	
	/**
	 * The form's data entity type name serves as the entity number recorded in operation logs.
	 */
	@Override
	public String getBizEntityNumber() {
		return getModel().getDataEntityType().getName();
	}


	/**
	 * Application id the form was opened under, reported to the logging interface.
	 */
	@Override
	public String getBizAppId() {
		return getView().getFormShowParameter().getAppId();
	}


	/**
	 * Reads the model id from the model field, so that field must hold a value when this is
	 * called; the entry goes to the ILogService obtained from ServiceFactory.
	 */
	@Override
	@Deprecated
	public void writeLog(String opName, String opDescriotion) {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, model.getLong("id"), getBizEntityNumber());
		logService.addLog(logInfo);
	}


	/**
	 * Formats a success description from the object number and operation name and logs it through
	 * writeLog.
	 */
	@Deprecated
	public void writeSuccessLog(final String opName, final String objNumber) {
		writeLog(opName, String.format(ResManager.loadKDString("编号%1$s, %2$s成功", "EntityMemberEdit_15", "fi-bcm-formplugin"), objNumber, opName));
	}
	
	/**
	 * Same as writeLog but records the given entity number instead of the form's own.
	 */
	@Override
    public void writeLogWithEntityNumber(final String entityNumber, final String opName, final String opDescriotion) {
		ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, ((DynamicObject) getModel().getValue("model")).getLong("id"), entityNumber);
		logService.addLog(logInfo);
    }

    @Override
    @Deprecated
    public void writeSuccessLogWithEntityNumber(final String entityNumber, final String opName, final String objNumber) {
        writeLogWithEntityNumber(entityNumber, opName, String.format(ResManager.loadKDString("编号%1$s, %2$s成功", "EntityMemberEdit_15", "fi-bcm-formplugin"), objNumber, opName));
    }
    
    /**
     * Builds the success description through OPDescMultiLangEnumBridge, passing the object number
     * and the operation description as its two format arguments.
     */
    @Override
    public void writeSuccessLogWithEntityNumber(final String entityNumber, final OpNameMultiLangEnumBridge opNameBridge, final String objNumber) {
        writeLogWithEntityNumber(entityNumber, opNameBridge, new OPDescMultiLangEnumBridge("编号%1$s，%2$s成功", "EntityMemberEdit_15", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(objNumber, opNameBridge.getDescription())));
    }
 
	/**
	 * Writes the same value to all three pending-row flags in one page-cache put; afterBindData
	 * passes "true" for a new member and afterDoOperation passes "false" after a successful save.
	 */
	private void setNewRowCache(String hasNewRow) {
		IPageCache pageCache = getPageCache();
		Map<String, String> cache = new HashMap<>();
		cache.put(hasnamerow, hasNewRow);
		cache.put(hasbizrow, hasNewRow);
		cache.put(hascurrencyrow, hasNewRow);
		pageCache.put(cache);
	}

	/**
	 * Dispatches on the changed property name; only the first entry of the change set is looked
	 * at.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A cleared value skips every check and leaves the datachange flag as it was, which also
		// covers the nulls written back by checkDate and checkCurrencyrds.
		if(e.getChangeSet()[0].getNewValue() == null) {
			return;
		}
		String propName = e.getProperty().getName();
		if ("nameeffdate".equals(propName)) {
			checkDate(namechangerds, "nameeffdate", "nameexpdate", e);
		} else if ("bizeffdate".equals(propName)) {
			checkDate(bizchangerds, "bizeffdate", "bizexpdate", e);
		} else if ("currencyeffdate".equals(propName)) {
			checkDate(currencychangerds, "currencyeffdate", "currencyexpdate", e);
		} else if ("currencyrds".equals(propName)) {
			checkCurrencyrds();
		} else if ("changetype".equals(propName)) {
			// 校验业务变更类型
			String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			// The whole business table, the member id and the model id go to
			// EntityVersioningUtil.checkChangetype; a non-empty message is shown and the return
			// skips marking the form as changed.
			String message = EntityVersioningUtil.checkChangetype((DynamicObjectCollection)this.getModel().getEntryEntity(bizchangerds), this.getModel().getValue("id"), Long.parseLong(modelId));
			if (StringUtils.isNotEmpty(message)) {
				this.getView().showTipNotification(message);
				return;
			}
		} else if ("isindependentorg".equals(propName)) {
			// Turning the flag off is refused when another member of the model names this one as
			// its ctrlorg; turning it on asks for confirmation when a descendant is already
			// independent, otherwise ctrlorg is cleared and locked.
			boolean isIndependent = (boolean)this.getModel().getValue(propName);
			long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
			DynamicObject self = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, getModel().getValue("number").toString(), "bcm_entitymembertree");
			// No check runs when the model has no tree member with this number.
			if((self == null)) {
				return;
			}
			QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
			if(!isIndependent) {
				QFilter filter1 = new QFilter("ctrlorg", "=", self.getLong("id"));
				if(QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[] { filter, filter1})) {
					this.getModel().setValue("isindependentorg", Boolean.TRUE);
					this.getView().updateView("isindependentorg");
					this.getView().showTipNotification(ResManager.loadKDString("当前组织已被其他组织设置为控股组织，不允许将独立法人公司设置为否。", "EntityMemberEdit_17",
							"fi-bcm-formplugin"));
					return;
				} else {
					this.getView().setEnable(Boolean.valueOf(true), new String[] { "ctrlorg" });
				}
			} else {
				// Descendants are matched by long-number prefix: for "A!B" the pattern "A!B!%"
				// matches "A!B!C" but not "A!BC" or "A!B" itself.
				QFilter filter1 = new QFilter("longnumber", "like", self.getString("longnumber") + "!%");
				QFilter filter2 = new QFilter("isindependentorg", "=", Boolean.valueOf(true));
				if (QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[] { filter, filter1, filter2 })) {
					getView().showConfirm(ResManager.loadKDString("下级已存在独立法人组织，是否强制将下级组织调整为非独立法人？", "EntityMemberEdit_29", "fi-bcm-formplugin"),
							MessageBoxOptions.YesNo,new ConfirmCallBackListener("isindependentorg_confirm", this));
				}else {
					getModel().setValue("ctrlorg", "");
					getView().setEnable(Boolean.valueOf(false), new String[] { "ctrlorg" });
				}					
			}
		} else if(propName.equals(isinnerorg) || propName.equals(isouterorg)) {
			boolean isOuter = (boolean) getModel().getValue(isouterorg);
			boolean isInner = (boolean) getModel().getValue(isinnerorg);
			boolean isIndepend = (boolean)getModel().getValue(isindependentorg);
			boolean isOpen = ConfigServiceHelper.getBoolParam(getModelId(), "CM060");
			// Unless model parameter CM060 is on, inner and outer may not both be set: ticking
			// isinnerorg while isouterorg is on sets isouterorg back to false, and the other way
			// round.
			if(isOuter && isInner && !isOpen) {
				if(propName.equals(isinnerorg)) {
					getModel().setValue(isouterorg, Boolean.FALSE);
				} else {
					getModel().setValue(isinnerorg, Boolean.FALSE);
				}
				return;
			}
			// An independent organisation keeps at least one of the two flags, so the flag just
			// cleared is set back to true.
			if(isIndepend && !isOuter && !isInner){
				getModel().setValue(propName, Boolean.TRUE);
			}
			// The confirm callback id is the property name itself, so confirmCallBack clears that
			// same flag when the user cancels.
			if(isOuter && isInner) {
				getView().showConfirm(ResManager.loadKDString("注意：该组织将同时关联内外部往来组织两个成员，并自动为后生成的成员添加禁用记录（如同时开启，则自动为外部往来组织成员添加禁用记录）。该操作不可取消，请谨慎操作。", "EntityMemberEdit_30", "fi-bcm-formplugin"),
						  MessageBoxOptions.OKCancel,new ConfirmCallBackListener(propName));
			}
		}
		// Read by beforeClosed to decide whether closing warns about unsaved changes.
		this.getPageCache().put("datachange", "true");
	}
	
	/**
	 * 修改日期字段
	 */
	private boolean checkDate(String tableName,String effdate,String expdate, PropertyChangedArgs e) {
		// Validates the effective date of the focused row of tableName. For a later row the date
		// must be strictly after the previous row's, and the previous row then expires one day
		// before it, e.g. effective day D gives the previous row expiry D − 1. For the first row
		// the date is checked against the model through checkModelDate. Returns false only when
		// the ordering check fails and the date is cleared; an empty table returns true.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(tableName);
		DynamicObjectCollection records = this.getModel().getEntryEntity(tableName);
		if(records.size() == 0) {
			return true;
		}
		// With no focused row the index is negative, so the first row is used.
		currentRowIndex = currentRowIndex < 0 ? 0 : currentRowIndex;
		Date toChangeDate =  ((DynamicObject) records.get(currentRowIndex)).getDate(effdate);
		
		// 生效日期须晚于上一条记录的生效日期
		if(currentRowIndex > 0) {
			DynamicObject beforeData = (DynamicObject) records.get(currentRowIndex-1);
			Date beforeDate = beforeData.getDate(effdate);
			if(toChangeDate != null && beforeDate != null && toChangeDate.compareTo(beforeDate) <= 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("要更改记录的生效日期必须晚于上一条记录的生效日期。", "EntityMemberEdit_19", "fi-bcm-formplugin"));
				this.getModel().setValue(effdate, null, currentRowIndex);
				return false;
			} else if(toChangeDate != null) {
				// Keeps the periods contiguous: the prior row now ends the day before this row
				// starts.
				this.getModel().setValue(expdate, DateTimeUtils.getDayBefore(toChangeDate), currentRowIndex -1);
			}
		} else { // 第一行
			String modelId = ((DynamicObject) getModel().getValue("model")).getString("id");
			String message = EntityVersioningUtil.checkModelDate(modelId, toChangeDate);
			if (StringUtils.isNotEmpty(message)) {
				this.getView().showTipNotification(message);
			} else {
				// On the currency table the checked date is written back into the same row's
				// currencyeffdate.
				if(currencychangerds.equals(tableName)) {
					this.getModel().setValue("currencyeffdate", toChangeDate, currentRowIndex);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 校验相邻币种不能相同
	 */
	private void checkCurrencyrds() {
		// Compares the focused row's currency with the rows directly above and below and clears it
		// when either has the same id; a neighbour without a currency is skipped, and a one-row
		// table has nothing to compare.
		DynamicObjectCollection records = this.getModel().getEntryEntity(currencychangerds);
		if(records.size() == 1) {
			return;
		}
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(currencychangerds);
		// 检查前一行
		if(currentRowIndex > 0) {
			// The focused row has a currency here, because propertyChanged returns early when the
			// new value is null.
			long id1 = ((DynamicObject) records.get(currentRowIndex)).getDynamicObject("currencyrds").getLong("id");
			DynamicObject currencyrds2 = ((DynamicObject) records.get(currentRowIndex-1)).getDynamicObject("currencyrds");
			if (currencyrds2 != null) {
				long id2 = currencyrds2.getLong("id");
				if(id1 == id2) {
					this.getView().showErrorNotification(ResManager.loadKDString("相邻币种不能相同", "EntityMemberEdit_20", "fi-bcm-formplugin"));
					this.getModel().setValue("currencyrds", null, currentRowIndex);
				}
			}
		}
		// 检查后一行
		if(currentRowIndex < records.size()-1) {
			long id1 = ((DynamicObject) records.get(currentRowIndex)).getDynamicObject("currencyrds").getLong("id");
			DynamicObject currencyrds2 = ((DynamicObject) records.get(currentRowIndex+1)).getDynamicObject("currencyrds");
			if (currencyrds2 != null) {
				long id2 = currencyrds2.getLong("id");
				if(id1 == id2) {
					this.getView().showErrorNotification(ResManager.loadKDString("相邻币种不能相同", "EntityMemberEdit_20", "fi-bcm-formplugin"));
					this.getModel().setValue("currencyrds", null, currentRowIndex);
				}
			}
		}
	}
	
	/**
	 * Copies isouterorg and accounttype from the linked entitypart when there is one, sets
	 * editability for stored members, the permission class and the inner and outer flags, and
	 * always locks the header currency.
	 */
	@Override
	public void afterLoadData(final EventObject e) {
		super.afterLoadData(e);
		
		final DimNodeType nodeType = getNodeType();
		
		DynamicObject entitypart = (DynamicObject)getModel().getValue("entitypart");
		if(entitypart != null) {
			getModel().setValue("isouterorg", entitypart.getBoolean("isouterorg"));
			getModel().setValue("accounttype", entitypart.getLong("accounttype.id"));
		}
		if (nodeType == DimNodeType.STORE) {
			// isindependentorg stays editable only when no parent returned by
			// checkCanEditIndependent is independent; members whose issysmember is 0 or 2 also get
			// name and simplename locked.
			boolean canEdit = checkCanEditIndependent();
			getView().setEnable(Boolean.valueOf(canEdit), new String[] { "isindependentorg" });
			String id = (String)getView().getFormShowParameter().getCustomParam("id");
			String selectFields = "issysmember";
			QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(id));
			QFilter[] filters = {fdimenId};
			DynamicObject dcs = QueryServiceHelper.queryOne(this.getTreeModelType(), selectFields, filters);
			if (dcs.getInt("issysmember") == 2 || dcs.getInt("issysmember") == 0) {
				getView().setEnable(Boolean.valueOf(false), new String[] { "name" });
				getView().setEnable(Boolean.valueOf(false), new String[] { "simplename" });
			}
		}
		
		// The permission class is loaded with a flag telling whether the member is shared, and a
		// shared member's permission class is then locked.
		PermClassEntityHelper.loadPermClass(this.getModel(), (String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype")));
		if(StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))) {
			this.getView().setEnable(false, "permclass");
		}
		
		/**
		 * 有数据的组织无法编辑内部往来组织和外部往来组织标识
		 */
		String number = (String) this.getModel().getValue("number");
		if(!StringUtil.isEmptyString(number)) {
			boolean isOuter = (boolean) getModel().getValue(isouterorg);
			boolean isInner = (boolean) getModel().getValue(isinnerorg);
			long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
			// The inner and outer flags are locked when either is set, the model parameter
			// isAdjustHierarchyIC is off and the member's number has OLAP data in the
			// InternalCompany dimension; with both flags set they are locked in any case.
			boolean checkData = !ConfigServiceHelper.getBoolParam(modelId, "isAdjustHierarchyIC");
			if((checkData && (isOuter || isInner)) && checkExistsMem(Lists.newArrayList(number),"InternalCompany") ) {
				this.getView().setEnable(Boolean.FALSE, new String[] {isinnerorg, isouterorg});
			} else if(isOuter && isInner) {
				this.getView().setEnable(Boolean.FALSE, new String[] {isinnerorg, isouterorg});
			}
		}
		
		this.getView().setEnable(Boolean.FALSE, "currency");
		
		DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
		// Below the root level, adding a level is disabled unless the consolidation scheme is
		// flagged islegalorgview.
		Integer level = (Integer) this.getModel().getValue("level");
		if (level != 1 && !cslscheme.getBoolean("islegalorgview")) {
			this.getView().setEnable(false, "baritemaddlevel");
		}
	}
	
	/**
	 * checkCanEditIndependent decides both the default and the editability of isindependentorg for
	 * a new member and, without the open parameter, the default of isinnerorg.
	 */
	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		boolean canEdit = checkCanEditIndependent();
		
		// When opened with the open parameter, ctrlorg, currency and the inner and outer flags are
		// copied from a Base64-serialized map in the map parameter, the two reference fields by id
		// and only when present.
		if(this.getView().getFormShowParameter().getCustomParam("open") != null) {
			Map<String,Object> temp = (Map<String,Object>) SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("map"));
			if(temp.get("ctrlorg") != null)
			getModel().setValue("ctrlorg",((DynamicObject)temp.get("ctrlorg")).get("id"));
			if(temp.get("currency") != null)
			getModel().setValue("currency",((DynamicObject)temp.get("currency")).get("id"));
			getModel().setValue(isinnerorg, temp.get(isinnerorg));
			getModel().setValue(isouterorg, temp.get(isouterorg));
		}else {
			getModel().setValue(isinnerorg, Boolean.valueOf(canEdit));
		}
		getModel().setValue(isindependentorg, Boolean.valueOf(canEdit));
		getView().setEnable(Boolean.valueOf(canEdit), new String[] { "isindependentorg" });
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		boolean isexchangerate = (boolean)this.getModel().getValue("isexchangerate");
		if(isexchangerate) {
			this.getView().setEnable(false, "bar_save","baritemaddlevel");
		}
		if(isRPT()) {
			this.getView().setVisible(false, "belongscheme");
		}
		// The id reads "0" until the member is saved, which separates a new member from an edited
		// one.
		String orgMemberId = this.getModel().getValue("id").toString();//判断新增OR修改
		
		// 独立法人公司禁用控股组织字段
		boolean isIndependentOrg = (boolean)this.getModel().getValue(isindependentorg);
		if(isIndependentOrg) {
			this.getView().setEnable(Boolean.FALSE, "ctrlorg");
		}
		
		//隐藏组织合并节点
		hideOrShowControl(false, "mergernode");
		
		// A new member's three tables must already hold one row each; their effective dates take
		// the model begin date, the business row gets the initial-new type, and all pending-row
		// flags are set so no further row can be added before the first save.
		if("0".equals(orgMemberId)) { // 新建
			String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			Date beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
			
			DynamicObject nameRow = (DynamicObject) this.getModel().getEntryEntity(namechangerds).get(0);
			nameRow.set("nameeffdate", beginDate);
			((FieldEdit)this.getControl("namerds")).setEnable("",false, 0);
			((FieldEdit)this.getControl("simplenamerds")).setEnable("",false, 0);
			getView().updateView(namechangerds);
			DynamicObject bizRow = (DynamicObject) this.getModel().getEntryEntity(bizchangerds).get(0);
			bizRow.set("bizeffdate", beginDate);
			bizRow.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
			getView().updateView(bizchangerds);
			DynamicObject currencyRow = (DynamicObject) this.getModel().getEntryEntity(currencychangerds).get(0);
			((FieldEdit)this.getControl("currencyrds")).setEnable("",false, 0);
			((FieldEdit)this.getControl("currencyeffdate")).setEnable("",false, 0);
			currencyRow.set("currencyeffdate", beginDate);
			getView().updateView(currencychangerds);
			setNewRowCache("true");
			getPageCache().put("addNew", "true");
		} else { // 编辑
			// 控股组织只能选择下级独立法人公司
			QFilter filter = orgMemberFilter();
			// For an existing member the ctrlorg picker is limited to independent descendants
			// through orgMemberFilter, then the disable-record lock and the row locks are applied.
			BasedataEdit source = (BasedataEdit) getControl("ctrlorg");
			source.setQFilter(filter);
			
			// 最后一条业务变更为禁用时，禁止编辑
			bizChangeRecordCtrl();
			
			// 操作控件显示
			lockControls();
			
		}
		
		// 初始化业务变更类型
		initBizChangeType();
		PropertyChangeTips.afterOpenPage(this.getModel(),this.getView());
	}
	
	/**
	 * 加锁控件保存后
	 */
	private void lockControlsAfertSave() {
		// Reapplies row locks after a save: a table with one row stays editable, with more rows
		// every row is locked, except that in the name table the last row keeps its effective date
		// editable.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizchangerds);
		int bizChangeSize = entryEntity.size();
		if(bizChangeSize==1) { 
			//变更记录只有一行
			setBizChangeStatus(true,0);
		}else if(bizChangeSize>1){
			for (int i = 0; i < bizChangeSize; i++) {
				setBizChangeStatus(false,i);
			}
		}
		
		DynamicObjectCollection entryEntityName = 
				this.getModel().getEntryEntity(namechangerds);
		int nameSize = entryEntityName.size();
		if(nameSize== 1) { 
			//名称只有一行
			setNameStatus(true,0);
			setNameeffdateStatus(true,0);
		}else if(nameSize>1){
			// 仅最后一行可改生效日期
			for (int i = 0; i < nameSize; i++) {
				setNameStatus(false,i);
				setNameeffdateStatus(i==nameSize-1,i);
			}
		}
		
		DynamicObjectCollection 
		entryEntityCurrency = this.getModel().getEntryEntity(currencychangerds);
		int size = entryEntityCurrency.size();
		if(size== 1) { 
			//币种只有一行
			setCurrencyStatus(true,0);
		}else if(size>1){
			for (int i = 0; i < size; i++) {
				setCurrencyStatus(false,i);
			}
		}
	}
	
	/**
	 * Enables or disables the currency and both date cells of one currency row.
	 */
	private void setCurrencyStatus(Boolean flag,int index) {
		this.getView().setEnable(flag, index,"currencyrds","currencyeffdate","currencyexpdate");
	}
	
	/**
	 * Enables or disables the name, short name and expiry cells of one name row; the effective
	 * date is handled by setNameeffdateStatus.
	 */
	private void setNameStatus(Boolean flag,int index) {
		getView().setEnable(flag, index, "namerds","simplenamerds","nameexpdate");
	}
	
	private void setNameeffdateStatus(Boolean flag,int index) {
		this.getView().setEnable(flag,index,"nameeffdate");
	}
	
	/**
	 * Enables or disables the change type, both dates and the remark of one business row.
	 */
	private void setBizChangeStatus(Boolean flag,int index) {
		this.getView().setEnable(flag, index,"changetype","bizeffdate","bizexpdate","bizremark");
	}

	/**
	 * Sets row-level editability for an existing member when the form is bound: one-row tables are
	 * editable, while with several rows the currency, effective-date and business cells are locked
	 * on every row.
	 */
	private void lockControls( ) {
		DynamicObjectCollection currencychangerdCol = this.getModel().getEntryEntity(currencychangerds);
		int size = currencychangerdCol.size();
		if(size == 1) {

			((FieldEdit)this.getControl("currencyrds")).setEnable("",true, 0);
			// currencyexpdate is touched only in the one-row case; with several rows it keeps
			// whatever state it had.
			getView().setEnable(true, 0, "currencyeffdate");
			getView().setEnable(true, 0, "currencyexpdate");
		}
		if(size > 1) {
			for (int i = 0; i < size; i++) {
				((FieldEdit)this.getControl("currencyrds")).setEnable("",false, i);
				getView().setEnable(false,i, "currencyeffdate");
			}
		}
		DynamicObjectCollection bizchangerdsCol = this.getModel().getEntryEntity(bizchangerds);
		if(!bizchangerdsCol.isEmpty()) {
			if(bizchangerdsCol.size() == 1) { 
				
				getView().setEnable(true, 0, "changetype");
				getView().setEnable(true, 0, "bizeffdate");
				getView().setEnable(true, 0, "bizremark");
			} else {
				
				for (int i = 0; i < bizchangerdsCol.size(); i++) {
					getView().setEnable(false, i, "changetype");
					getView().setEnable(false, i, "bizeffdate");
					getView().setEnable(false, i, "bizremark");
				}
				
			}
		}
		
		// 名称处理
		DynamicObjectCollection namechangerdsCol = this.getModel().getEntryEntity(namechangerds);
		if(!namechangerdsCol.isEmpty()) {
			long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
			// A shared member may edit names only when model parameter isEditShareMember is on;
			// the same condition decides whether the last row's effective date stays open when
			// there are several name rows.
			boolean canEdit = ConfigServiceHelper.getBoolParam(modelId, "isEditShareMember");
			String sType = (String) this.getModel().getValue("storagetype");
			if(namechangerdsCol.size() == 1 && (!StorageTypeEnum.SHARE.index.equals(sType) || canEdit)) {
				getView().setEnable(true, 0, "namerds");
				getView().setEnable(true, 0, "simplenamerds");
				getView().setEnable(true, 0, "nameeffdate");
			} else {
				for (int i = 0; i < namechangerdsCol.size(); i++) {
					getView().setEnable(false, i, "namerds");
					getView().setEnable(false, i, "simplenamerds");
					getView().setEnable(i==namechangerdsCol.size()-1&&(!StorageTypeEnum.SHARE.index.equals(sType) || canEdit), i, "nameeffdate");
				}
			}
		}
		// 从表格打开时
        String pageItem = (String) getView().getFormShowParameter().getCustomParam("pageItem");
        // When the form is opened from a table view, shielddim is locked and parentname, aggoprt
        // and longnumber are hidden.
        if ("show_table".equals(pageItem)) {
        	getView().setEnable(false, "shielddim");
		getView().setVisible(false, "parentname","aggoprt","longnumber");
        }
        
        setRootMemberProp();
	}
	
	/**
	 * 设置根节点的属性 
	 */
	private void setRootMemberProp() {
		// Level 1 is treated as the root member: advconap2 is hidden and the listed header fields
		// are locked.
		Integer level = (Integer) this.getModel().getValue("level");
		if(level == 1) {
			this.getView().setVisible(false, "advconap2");
			this.getView().setEnable(false, "simplename","isindependentorg", "ctrlorg","shielddim","isinnerorg","isouterorg","permclass","accounttype");
		}		
	}
	
	/**
	 * When the last business row carries the disable change type, the member is frozen: panels,
	 * add level, add and delete row, the name and currency tables and every row's change type are
	 * locked; otherwise nothing changes.
	 */
	private void bizChangeRecordCtrl() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(bizchangerds);
		if (entryEntity.size() > 0
				&& entryEntity.get(entryEntity.size() - 1).getString("changetype").equals(OrgBizChangeTypeEnum.disable.getValue())) {
			getView().setEnable(false, "baritemaddlevel", "conentpanel", "advconap", "permadv", "addrow",
					"deleterow", namechangerds, currencychangerds);
			for (int i = 0; i < entryEntity.size(); i++) {
				getView().setEnable(false, i, "changetype");
			}
		}
	}

	/**
	 * For any status other than EDIT, the consolidation scheme is taken from the cslscheme custom
	 * parameter.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();
		if(!status.equals(OperationStatus.EDIT)) {
			// 设置实体维度方案
			this.getModel().setValue(cslscheme, formShowParameter.getCustomParam(cslscheme));
		} 
	}

	/**
	 * Runs before every operation, not only save.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		
		// 控股组织为共享成员时，改为其源成员
		if(this.getModel().getValue("ctrlorg")!=null) {
			// A ctrlorg that is a shared copy, with a nonzero copyfrom.id, is replaced by that
			// source member's id.
			long ctrlOrgId = ((DynamicObject)this.getModel().getValue("ctrlorg")).getLong("id");
			QFilter filter = new QFilter("id", "=", ctrlOrgId);
			DynamicObject ctrlOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, name, number, copyfrom.id", new QFilter[] { filter});
			if(ctrlOrg!=null&&ctrlOrg.getLong("copyfrom.id")!=0) {
				this.getModel().setValue("ctrlorg", ctrlOrg.getLong("copyfrom.id"));
			}
		}
		// Snapshot taken before the operation; removeTempDis compares it with a fresh query after
		// a successful save, so it must be stored in the same page cache first.
		DynamicObjectCollection dynamicObjects = queryProperty((String)this.getView().getFormShowParameter().getCustomParam("id"));
		getPageCache().put(CACHE_DPROPERTYVALUE, ObjectSerialUtil.toByteSerialized(dynamicObjects));
	}

	/**
	 * Deleting always removes the last row of the current tab's table, never the only row, and
	 * clears the expiry of the row that becomes last.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		MessageBoxResult result = event.getResult();
		if("bar_save".equals(callBackId) && MessageBoxResult.Yes == result) {
			this.getView().invokeOperation("save");
		} else if ("deleterow".equals(callBackId) && MessageBoxResult.Yes == result) {
			IPageCache pageCache = getPageCache();
			String currentTab = ((Tab) this.getControl(change_tab)).getCurrentTab();
			if(namechangerds_tab.equals(currentTab)) {
				int nameRowCount = this.getModel().getEntryRowCount(namechangerds);
				if(nameRowCount == 1) {
					this.getView().showTipNotification(ResManager.loadKDString("不能删除首条数据。", "EntityMemberEdit_22", "fi-bcm-formplugin"));
					return;
				}
				// 生效期间的记录不能删除
				if(validChangeRdPreventDeletion(nameRowCount,"nameRd")) {
					return;
				}
				// E.g. with three name rows, row 2 is removed and row 1's expiry is cleared so it
				// is open-ended again; the tab's pending-row flag goes back to "false".
				this.getModel().deleteEntryRow(namechangerds, nameRowCount-1);
				this.getModel().setValue("nameexpdate", null, nameRowCount -2);
				pageCache.put(hasnamerow, "false");
				DynamicObjectCollection entryEntityName = this.getModel().getEntryEntity(namechangerds);
				int nameSize = entryEntityName.size();
				if(nameSize== 1) { 
					//名称只有一行
					setNameStatus(true,0);
					setNameeffdateStatus(true,0);
				}else if(nameSize > 1){
					// 仅最后一行可改生效日期
					for (int i = 0; i < nameSize; i++) {
						setNameStatus(false,i);
						setNameeffdateStatus(i == nameSize-1,i);
					}
				}
			} else if (bizchangerds_tab.equals(currentTab)) {
				// The business tab deletes without the effective-period check used for names and
				// currencies.
				int bizRowCount = this.getModel().getEntryRowCount(bizchangerds);
				if(bizRowCount == 1) {
					this.getView().showTipNotification(ResManager.loadKDString("不能删除首条数据。", "EntityMemberEdit_22", "fi-bcm-formplugin"));
					return;
				}
				this.getModel().deleteEntryRow(bizchangerds, bizRowCount-1);
				this.getModel().setValue("bizexpdate", null, bizRowCount -2);
				pageCache.put(hasbizrow, "false");
			} else {
				// Any tab other than name and business is handled as the currency tab.
				int currRowCount = this.getModel().getEntryRowCount(currencychangerds);
				if(currRowCount == 1) {
					this.getView().showTipNotification(ResManager.loadKDString("不能删除首条数据。", "EntityMemberEdit_22", "fi-bcm-formplugin"));
					return;
				}
				// 生效期间的记录不能删除
				if(validChangeRdPreventDeletion(currRowCount,"currRd")) {
					return;
				}
				this.getModel().deleteEntryRow(currencychangerds, currRowCount-1);
				this.getModel().setValue("currencyexpdate", null, currRowCount -2);
				pageCache.put(hascurrencyrow, "false");
			}
		} else if ("isindependentorg_confirm".equals(callBackId)) {
			// On Yes, ctrlorg is cleared and locked and isinnerorg is set when neither inner nor
			// outer is set; on any other answer, isindependentorg goes back to false.
			if(MessageBoxResult.Yes == result) {
				this.getModel().setValue("ctrlorg","");
				getView().setEnable(Boolean.valueOf(false), new String[] { "ctrlorg" });
				boolean isOuter = (boolean) getModel().getValue(isouterorg);
				boolean isInner = (boolean) getModel().getValue(isinnerorg);
				if(!isInner && !isOuter) {
					getModel().setValue(isinnerorg, Boolean.TRUE);
				}
			}else {
				this.getModel().setValue(isindependentorg, Boolean.FALSE);
				this.getView().updateView("isindependentorg");
			}
		} else if(isinnerorg.equals(callBackId) || isouterorg.equals(callBackId)) {
			// OK keeps both flags; Cancel clears the flag whose change raised the question.
			if (MessageBoxResult.Cancel == result) {
				this.getModel().setValue(callBackId, Boolean.FALSE);
				this.getView().updateView(callBackId);
			}
		}
	}
	
	/**
	 * 新增时补填生效日期、操作人、操作时间
	 */
	private void initChangeRecord() {
		// For a new member only (id 0) stamps the first business and name rows with the current
		// user and server time, and fills the first currency row from the header currency with the
		// model begin date; existing members are left as they are.
		long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		Date beginDate = EntityVersioningUtil.getModelBeginDate(Long.valueOf(modelId));
		
		String userId = RequestContext.get().getUserId();// 当前用户ID
		Date currentDate = TimeServiceHelper.now();// 当前后端时间
		
		DynamicObjectCollection bizRecord = this.getModel().getEntryEntity(bizchangerds);
		DynamicObjectCollection nameRecord = this.getModel().getEntryEntity(namechangerds);
		DynamicObjectCollection currencyRecord = this.getModel().getEntryEntity(currencychangerds);
		
		Long id = (Long) this.getModel().getValue("id");
		
		if(id == 0) { // 新增操作
			DynamicObject biz = (DynamicObject) bizRecord.get(0);
			biz.set("bizmodifier", userId);
			biz.set("bizmodifytime", currentDate);
			
			DynamicObject name  = (DynamicObject) nameRecord.get(0);
			name.set("namemodifier", userId);
			name.set("namemodifytime", currentDate);
			
			DynamicObject currency = (DynamicObject) currencyRecord.get(0);
			currency.set("currencyrds", this.getModel().getValue("currency"));
			currency.set("currencyeffdate", beginDate);
			currency.set("currencymodifier", RequestContext.get().getUserId());
			currency.set("currencymodifytime", currentDate);
		}

	}
	
	/**
	 * Success needs both a passing validation and a successful operation: it refreshes and locks
	 * fields, syncs names, resets row locks and pending flags and checks the template cache, while
	 * failure marks the form as changed. In both cases the disable-record lock and savePermClass
	 * run afterwards.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if("save".equals(key)) {
			boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
			if(issuccess) {
				this.getPageCache().put("datachange", "false");
				this.getView().updateView("shownumber");
				this.getView().updateView("name");
				this.getView().updateView("simplename");
				this.getView().updateView("currency");
				this.getView().updateView(namechangerds);
				this.getView().updateView(currencychangerds);
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "name" });
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "simplename" });
				
				//启用内部往来组织和外部往来组织后 控制其不可编辑
				boolean isOuter = (boolean) getModel().getValue(isouterorg);
				boolean isInner = (boolean) getModel().getValue(isinnerorg);
				if(isInner && isOuter) {
					this.getView().setEnable(Boolean.FALSE, new String[] {isinnerorg, isouterorg});
				} 
				String storageType = (String) this.getModel().getValue("storagetype");
				Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
				// Only non-shared members push number, name and short name into the company tree,
				// and into the inner/outer tree only when one of those flags is set.
				if (!StorageTypeEnum.SHARE.index.equals(storageType)) {
					//实体编码，名称等更改后同步到常用维度
					String number = (String) this.getModel().getValue("number");
					Object name = this.getModel().getValue("name");
					Object simpleName =  this.getModel().getValue("simplename");
					if(isInner || isOuter){//内往或外往组织才同步到对应维度值集
						DimensionEditHelper.updateDimensionName("bcm_icmembertree", modelId, number, name, simpleName);
					}
					DimensionEditHelper.updateDimensionName("bcm_mycompanymembertree", modelId, number, name,
							simpleName);
				}
				// setNewRowCache("false") lets each tab accept an added row again after the save.
				lockControlsAfertSave();
				setNewRowCache("false");
				removeTempDis(modelId);
			} else {
				this.getPageCache().put("datachange", "true");
			}
			bizChangeRecordCtrl();
			PermClassEntityHelper.savePermClass(this.getModel(), (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
					this.getView().getFormShowParameter().getStatus());
		}
		
	}


	/**
	 * Decides whether the member's property rows changed across the save: two empty results mean
	 * no change and differing sizes mean a change. With equal sizes, ids read as dpropertyid1 from
	 * row 0, dpropertyid2 from row 1 and so on are compared, and every old id being in the new
	 * list means no change. On a change the snapshot is removed and the model's template dispense
	 * cache is cleared.
	 */
	private void removeTempDis(long modelId) {
		DynamicObjectCollection newDObjects = queryProperty((String)this.getView().getFormShowParameter().getCustomParam("id"));
		DynamicObjectCollection oldDObjects = (DynamicObjectCollection)ObjectSerialUtil.deSerializedBytes(getPageCache().get(CACHE_DPROPERTYVALUE));
		boolean isNoChange = newDObjects.size() == 0 && oldDObjects.size() == 0;
	    if(!isNoChange) {
	        if(newDObjects.size() == oldDObjects.size()) {
				List<Long> oldList = new ArrayList<>(16);
				// Example: old ids [5, 7] and new ids [7, 5] count as unchanged, since only
				// membership is checked.
				int count = 1;
				for (int i = 0; i < oldDObjects.size(); i++) {
					oldList.add(oldDObjects.get(i).getLong("dpropertyid"+count));
					count++;
				}
				List<Long> newList = new ArrayList<>(16);
				count = 1;
				for (int i = 0; i < newDObjects.size(); i++) {
					newList.add(newDObjects.get(i).getLong("dpropertyid"+count));
					count++;
				}
				isNoChange = oldList.stream().allMatch(oldId -> newList.contains(oldId));
	        } else {
	        	isNoChange = false;
	        }
		   
	      }
		if(!isNoChange) {
			getPageCache().remove(CACHE_DPROPERTYVALUE);
			AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelId));
		}
	}

	/**
	 * A stored "false" turns the unsaved-data check off, any other stored value turns it on, and
	 * with no stored value the framework's own setting stands.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String datachange = this.getPageCache().get("datachange");
		if(datachange != null) {
			if("false".equals(datachange)) {
				e.setCheckDataChange(false);
			} else {
				e.setCheckDataChange(true);
			}
		}
	}

	/**
	 * Entity names the base class uses for member data and for tree queries, such as the
	 * getTreeModelType call in afterLoadData.
	 */
	@Override
	protected String getModelType() {
		return "bcm_entitymember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_entitymembertree";
	}

	/**
	 * The ctrlorg list filter is replaced outright, while the currencyrds and belongscheme filters
	 * are added to the existing ones; other fields fall through to the base class.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if ("ctrlorg".equals(evt.getProperty().getName())) {
			ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
			QFilter filter = orgMemberFilter();
			param.getListFilterParameter().setFilter(filter);
			param.setCaption(getCtrl_org());
		} else if("currencyrds".equals(evt.getProperty().getName())) {
			ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
			QFilter filter = currencyFilter();
			param.getListFilterParameter().getQFilters().add(filter);
		} else if("belongscheme".equals(evt.getProperty().getName())) {
			ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
			param.setCustomParam("belongscheme_filter", "belongscheme");
			QFilter filter = belongSchemeFilter();
			param.getListFilterParameter().getQFilters().add(filter);
		} else {
			super.beforeF7Select(evt);
		}
	}
	
	/**
	 * Restricts currency choices to numbers that exist as currency members in this model; with
	 * none the set is empty.
	 */
	private QFilter currencyFilter() {
		Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		QFilter modelQf = new QFilter("model", "=", modelId);
		DynamicObjectCollection numbers = QueryServiceHelper.query("bcm_currencymembertree", "number", new QFilter[]{modelQf});
		Set<String> numberSet = numbers.stream().map(x->x.getString("number")).collect(Collectors.toSet());
		return new QFilter("number", "in", numberSet);
	}
	
	/**
	 * A leaf member has no descendants, so "1 = 2" matches nothing and the picker stays empty;
	 * otherwise the choices are the model's independent descendants from queryAllChildLeafList.
	 */
	private QFilter orgMemberFilter() {
		boolean isLeaf = (boolean) this.getModel().getValue("isleaf");
		if(isLeaf) {
			return QFilter.of("1 = 2");
		}
		
		long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		String longNumber =(String) this.getModel().getValue("longnumber");
		
		Set<Long> ids = queryAllChildLeafList(modelId,longNumber);
		QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
		filter.and(new QFilter("id","in",ids.toArray()));
		return filter;
	}

	/**
	 * Collects ids of independent members below longNumber in the model. A shared copy is replaced
	 * by its source member's id, kept only when the source is found in MemberReader and is itself
	 * independent; the set removes the duplicate when a source and its copy both sit below.
	 */
	private Set<Long> queryAllChildLeafList(Long modelId,String longNumber) {
		QFilter filter = new QFilter("model", "=", modelId);
		// 过滤下级
		filter.and(new QFilter("longnumber","like",longNumber+"!%"));
		//过滤独立法人公司
		filter.and(new QFilter("isindependentorg","=","1"));
		
		Set<Long> idList = new HashSet<>(16);
		// 查询法人
		QueryServiceHelper.query("bcm_entitymembertree", "id, name, number, parent, storagetype, copyfrom", filter.toArray()).forEach(o -> {
			if(o.getString("storagetype").equals(StorageTypeEnum.SHARE.index)) {
				IDNumberTreeNode iDNumberTreeNode = MemberReader.findEntityMemberById(modelId, o.getLong("copyfrom"));
				if(IDNumberTreeNode.NotFoundTreeNode != iDNumberTreeNode && (boolean)iDNumberTreeNode.getProperty("isindependentorg")) {
					idList.add(iDNumberTreeNode.getId());
				}
			} else {
				idList.add(o.getLong("id"));
			} 
		});
		return idList;

	}
	
	/**
	 * Sets the visibility of each key in a separate call.
	 */
	private void hideOrShowControl(boolean show,String... controlKeys) {
		IFormView view = getView();
		for (String key : controlKeys) {
			view.setVisible(show, new String[] {key});
		}
	}
	
	/**
	 * Returns false when any parent that getOrgParents returns for this member's long number is
	 * independent, true otherwise; the include flag passed is true only for the baritemaddsub
	 * action.
	 */
	private boolean checkCanEditIndependent() {
		String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
		String action = (String)this.getView().getFormShowParameter().getCustomParam("actionName");
		String longNum = QueryDimensionServiceHelper.getMemMsgById(id, "bcm_entitymembertree").getString("longnumber");
		String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// 上级存在独立法人公司时不可编辑
		boolean isInclude = action != null && action.equals("baritemaddsub");
		DynamicObjectCollection parents = QueryDimensionServiceHelper.getOrgParents(modelId, longNum, isInclude, "isindependentorg");
		for (DynamicObject dot : parents) {
			if(dot.getBoolean("isindependentorg")) {
				return false;
			}
		} 
		return true;
	}


	/**
	 * Sets the add and delete row buttons for the chosen tab in three passes, later passes
	 * overriding earlier ones, so adding is always disabled on the currency tab. Example: a shared
	 * member without isEditShareMember on the name tab gets deleterow hidden in the first pass,
	 * both buttons enabled in the second and addrow disabled in the third.
	 */
	@Override
	public void tabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		
		// 如果是共享公司无变更权限则关闭变更权限
		String storageType = (String) this.getModel().getValue("storagetype");
		long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		boolean canEdit = ConfigServiceHelper.getBoolParam(modelId, "isEditShareMember");
		// 业务信息根据共享属性决定操作按钮
		if(bizchangerds_tab.equals(tabKey)) {
			this.getView().setVisible(true, "deleterow");
			this.getView().setEnable(true, "addrow");
		} else if(StorageTypeEnum.SHARE.index.equals(storageType)) {
			if((namechangerds_tab.equals(tabKey) && !canEdit) || currencychangerds_tab.equals(tabKey)) {
				this.getView().setVisible(false, "deleterow");
			}
		} 
		// For members whose storage type is not STORAGE, the currency tab also locks the first
		// row's currency and effective date.
		if(!StorageTypeEnum.STORAGE.index.equals(storageType) && currencychangerds_tab.equals(tabKey)) {
			// 非自有组织增加记录按钮置灰
			this.getView().setEnable(!currencychangerds_tab.equals(tabKey), "addrow");
			// 非自有组织不能变更币种，字段置灰
			((FieldEdit)this.getControl("currencyrds")).setEnable("",Boolean.FALSE, 0);
			((FieldEdit)this.getControl("currencyeffdate")).setEnable("",Boolean.FALSE, 0);
		} else {
			this.getView().setEnable(true,"addrow");
			this.getView().setEnable(true,"deleterow");
		}
		
		// 共享名称维护在模型上
		if(StorageTypeEnum.SHARE.index.equals(storageType) && !canEdit && namechangerds_tab.equals(tabKey) ) {
			// 共享无权限维护名称
			this.getView().setEnable(false, "addrow");
		} else if(currencychangerds_tab.equals(tabKey)) {
			// 币种页签不能增加记录
			this.getView().setEnable(Boolean.FALSE, "addrow");
		} else {
			this.getView().setEnable(true, "addrow");
			this.getView().setEnable(true, "deleterow");
			this.getView().setVisible(true, "deleterow");
		}

	}
	
	/**
	 * 已在生效期间的变更记录不允许删除
	 * 
	 */
	private boolean validChangeRdPreventDeletion(int nameRowCount, String type) {
		// Looks at the last row of the table chosen by type and returns true, after a tip, when
		// that row lies in its effective period; a count below 1 also returns true. Rows with no
		// modifier or a zero id, and an unknown type, return false.
		if (nameRowCount < 1)
			return true;
		
		Date effDate = null;
		Date expDate = null;
		String modifier =null;
		Long id = 0L;
		
		if (type.equalsIgnoreCase("nameRd")) {//名称变更
			DynamicObjectCollection nameChangeRds = this.getModel().getEntryEntity(namechangerds);
			DynamicObject dynamicObject = (DynamicObject) nameChangeRds.get(nameRowCount-1);
			effDate = dynamicObject.getDate("nameeffdate");
			expDate = dynamicObject.getDate("nameexpdate");
			modifier = dynamicObject.getString("namemodifier");
			id = dynamicObject.getLong("id");
		} else if(type.equalsIgnoreCase("currRd")){
			DynamicObjectCollection nameChangeRds = this.getModel().getEntryEntity(currencychangerds);
			DynamicObject dynamicObject = (DynamicObject) nameChangeRds.get(nameRowCount-1);
			effDate = dynamicObject.getDate("currencyeffdate");
			expDate = dynamicObject.getDate("currencyexpdate");
			modifier = dynamicObject.getString("currencymodifier");
			id = dynamicObject.getLong("id");
		}else if(type.equalsIgnoreCase("bizRd")){
			DynamicObjectCollection nameChangeRds = this.getModel().getEntryEntity(bizchangerds);
			DynamicObject dynamicObject = (DynamicObject) nameChangeRds.get(nameRowCount-1);
			effDate = dynamicObject.getDate("bizeffdate");
			expDate = dynamicObject.getDate("bizexpdate");
			modifier = dynamicObject.getString("bizmodifier");
			id = dynamicObject.getLong("id");
		}
		
		// Only a row with a modifier and a nonzero id reaches the date check below.
		if(null != modifier && id != 0L) {
			Date today = new Date();
			// The record blocks deletion only while "now + 1 s − 1 day" lies strictly between its
			// effective and expiry dates (an empty expiry is open-ended). So a row whose effective date is today is still
			// deletable: e.g. effDate = today 00:00 and now = today 10:00 gives a reference of
			// yesterday 10:00:01, which is before effDate.
			if(effDate != null && 
					effDate.getTime() < (today.getTime()+TIME_TOLERANCE)-TIME_TOLDISPARITY && 
						(expDate == null || (today.getTime()+TIME_TOLERANCE)-TIME_TOLDISPARITY  < expDate.getTime())) {
				this.getView().showTipNotification(ResManager.loadKDString("已在生效期间的记录不能删除。", "EntityMemberEdit_27", "fi-bcm-formplugin"));
				return true;
			}
		} else {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Looks up the model number and asks OlapServiceHelper whether any of the given members has
	 * data in the named dimension.
	 */
	public boolean checkExistsMem(List<String> memberNums,String dimensionNum) {
		String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
		return OlapServiceHelper.hasOlapData(modelNum, memberNums, dimensionNum);
	}
	 
	/**
	 * 初始化业务变更类型
	 */
	private void initBizChangeType() {
		// Builds the change-type drop-down from the model's investment change types, sorted by
		// real change type and kept when TreeEntryEntityUtil.isContainsNumber rejects the number
		// and the type is default or has a change value other than "0". A disable entry numbered
		// BD000 is appended after sorting.
		long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
		List<ChangeTypeModel> dcs = invChangetypeModel.values().stream()
				.sorted(Comparator.comparing(ChangeTypeModel::getRealChangeType))
				.filter(x -> !TreeEntryEntityUtil.isContainsNumber(x.number())
						&& (x.GetIsdefault() || !"0".equals(x.change()))).collect(Collectors.toList());
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
		// 追加禁用变更类型
		dy.set("name", ResManager.getLocaleString("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
		dy.set("number", "BD000");
		dcs.add(new ChangeTypeModel(dy));

		if (dcs != null && dcs.size() > 0) {
			ComboEdit comboEdit = (ComboEdit) this.getControl("changetype");
			List<ComboItem> items = new ArrayList<>(dcs.size());
			String name, number;
			for (ChangeTypeModel dynamicObject : dcs) {
				name = dynamicObject.name();
				number = dynamicObject.number();
				ComboItem comboItem = new ComboItem(new LocaleString(name), number);
				// 禁用选项不在下拉列表中显示
				if (number.equals(OrgBizChangeTypeEnum.disable.getValue())) {
					// The item whose number equals the disable value stays in the list but is
					// hidden from the drop-down, so it cannot be picked from the list.
					comboItem.setItemVisible(false);
				}
				items.add(comboItem);
			}
			comboEdit.setComboItems(items);
		}
		//新增时变更类型默认为初始新增
		String orgMemberId = this.getModel().getValue("id").toString();
		// New members default to the initial-new type; for existing members each business row's
		// stored value is set again after the items are replaced.
		if ("0".equals(orgMemberId)) {
			this.getModel().setValue("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
		} else {
			DynamicObjectCollection entryEntity = this.getModel()
					.getEntryEntity(bizchangerds);
			if (entryEntity.size() > 0) {
				for (int i = 0; i < entryEntity.size(); i++) {
					this.getModel().setValue("changetype", entryEntity.get(i).getString("changetype"), i);
				}
			} 
		}
		
	}
	
	/**
	 * Limits the belongscheme picker to this model's schemes with nodetype "1", excluding
	 * DefaultRateScheme, and to the ids left in the collection after
	 * CslSchemeServiceHelper.filterByPerm; the id condition is added to the same filter that ran
	 * the query.
	 */
	private QFilter belongSchemeFilter() {
		long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("nodetype", "=", "1");
		filter.and("number", "!=", "DefaultRateScheme");
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_cslscheme", "id", filter.toArray(), "id");//查询出符合过滤条件的所有方案
		CslSchemeServiceHelper.filterByPerm(doc, LongUtil.toLong(modelId));
		List<Long> ids = new ArrayList<Long>(doc.size());
		doc.forEach(x->{
			if(x!=null) {
				ids.add(x.getLong("id"));
			}
		});
		filter.and(new QFilter("id", "in", ids));
		return filter;
	}
	
	
}
