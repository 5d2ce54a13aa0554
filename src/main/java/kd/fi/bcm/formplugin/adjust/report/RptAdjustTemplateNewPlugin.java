/*
 * Backs the adjustment-entry template form on top of the offset plugin: on new data it copies the
 * adjustment model's dimension entries into a template model, applies permission checks and lays
 * out the page in common-report style. The template model is loaded lazily from the page cache or
 * the form's custom parameter and re-cached after every change, so the cached copy is what carries
 * it between calls. Saving is a round trip: the save button runs spread validators and asks the
 * spread client for its JSON, naming actionSave as the callback. actionSave then writes the
 * template inside a transaction. Closing with unsaved changes raises a confirm whose callback
 * either saves or closes.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleNewController;
import kd.fi.bcm.business.adjust.controller.AdjustStyleNewContext;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustSrcPageControlEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;

/**
 * 
 * 调整录入模板（新）
 * 
 */
public class RptAdjustTemplateNewPlugin extends RptAdjustOffsetPlugin {

	/**
	 * Starts out null and is filled by getAdjustTemplateModel; the serialized copy under
	 * "adjusttmp_model" in the page cache is what keeps it between calls, so every change must be
	 * followed by cacheAdjustTemplateModel.
	 */
	private AdjustTemplateModel adjusttemplate;

	@Override
	protected void initSpreadValidators(AdjustSpreadValidatorExecute adjustValidatorExecute) {
		super.initSpreadValidators(adjustValidatorExecute);
		// Only the save operation adds validators here; any other operation keeps just the
		// superclass validators.
		switch (adjustValidatorExecute.getOperationKey()) {
		case "btn_save1":
			// Checks run in order (number present, number format, name present, number unique) and
			// stop at the first failure, so at most one of these messages is reported per save.
			adjustValidatorExecute.addValidator(new AbstractSpreadValidator() {

				@Override
				protected void beforeValidate() {
					// nothing to do
				}

				@Override
				protected void dealValidate() {
					Object number = RptAdjustTemplateNewPlugin.this.getModel().getValue("number");
					if (number == null) {
						addErrorMessage(-1, ResManager.loadKDString("编码不能为空。", "RptAdjustTemplateNewPlugin_1",
								"fi-bcm-formplugin", new Object[0]));
						return;
					}
					if (!BCMNumberRule.checkNumber(number.toString())) {
						addErrorMessage(-1,
								ResManager.loadKDString(
										"模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，"
												+ "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
										"LinkageMappingImport_3", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					Object name = RptAdjustTemplateNewPlugin.this.getModel().getValue("name");
					if (name == null) {
						addErrorMessage(-1, ResManager.loadKDString("名称不能为空。", "RptAdjustTemplateNewPlugin_2",
								"fi-bcm-formplugin", new Object[0]));
						return;
					}
					// The id filter excludes the template being edited, so re-saving an existing
					// template under its own number is not reported as a duplicate; uniqueness is
					// checked only within the current model.
					QFBuilder builder = new QFBuilder("id", "!=",
							RptAdjustTemplateNewPlugin.this.getAdjustTemplateModel().getId());
					builder.and("model", "=", getModelId());
					builder.and("number", "=", number);

					if (QueryServiceHelper.exists("bcm_adjusttemplate", builder.toArray())) {
						addErrorMessage(-1, ResManager.loadKDString("编码已存在。", "RptAdjustTemplateNewPlugin_3",
								"fi-bcm-formplugin", new Object[0]));
						return;
					}
				}

				@Override
				protected String getValidatorKey() {
					return null;
				}
			});
			//调整维度非空校验
			adjustValidatorExecute.addValidator(new AdjustCheckDimMemSpreadValidator());
			break;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Runs before the adjustment model's fields are reset and before the superclass handler,
		// so the template already holds the current merge id and dimension entries.
		initAdjustTemplate();
		getAdjustModel().setSpreadJson(null);
		getAdjustModel().setId(0L);
		getAdjustModel().setMultiplecurrency("0");
		getAdjustModel().setCvtBeforeCurrencyId(0L);// 默认货币
		getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
		// An "entrysheet" custom parameter, when present, preloads the sheet data; the model is
		// cached before the superclass runs so the cached copy holds these resets.
		if (getView().getFormShowParameter().getCustomParams().containsKey("entrysheet")) {
			getAdjustModel().setData((String)getView().getFormShowParameter().getCustomParam("entrysheet"));
		}
		cacheAdjustModel(getAdjustModel());
		super.afterCreateNewData(e);
		getView().setVisible(Boolean.FALSE,new String[]{"btn_showcalcount","btn_copy","btn_showsamecolmun","btn_spiltscrean"});

		// 判断权限
		if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()
				&& getDataPerm() == PermEnum.READWRITE.getValue()) {
			// 若存在权限类，以权限类来判断
			boolean flag = getAdjustTemplateModel().getPermClass() == null
					|| getAdjustTemplateModel().getPermClass() == 0 || PermClassEntityHelper.isHasWritePerm(
							"bcm_adjusttemplate", getAdjustTemplateModel().getModelId(),
							getAdjustTemplateModel().getId());
			if (!flag) {
				// 无设置权限项，默认全部为只读
				setDataPerm(PermEnum.READONLY.getValue());
			}
		}
		// Called last so the page style uses the final data permission, including any downgrade
		// above.
		refreshCommonUseReportShowStyle();
	}

	/**
	 * 
	 * @Description 常用报表-根据通用配置设置界面
	 */
	private void refreshCommonUseReportShowStyle() {
		// The other three ids are passed as 0; only the model id, source page and a read-write
		// flag feed the style controller.
		AdjustStyleNewContext ctx = new AdjustStyleNewContext(getModelId(), 0L, 0L, 0L);
		ctx.setSrcPage(AdjustSrcPageControlEnum.CommonUseReport);
		// 权限
		ctx.setDataPerm(getDataPerm() == PermEnum.READWRITE.getValue());
		AdjustShowStyleNewController.refreshCommonUseReportShowStyle(getView(), ctx, getAdjustTemplateModel());
	}

	/**
	 * Refreshes the common-report style after the sheet data so the layout matches the reloaded
	 * sheet.
	 */
	@Override
	protected void refreshSheetData() {
		// 1、刷新sheet数据和界面
		this.refreshSheetDataBySm(getEffectiveSheet());
		// 2、刷新常用报表界面样式
		refreshCommonUseReportShowStyle();
	}

	@Override
	public void dealMsg(CommandParam com) {
		// For "returnEntry", the first parameter is a map of entry maps; only its values are used,
		// in the map's iteration order.
		if ("returnEntry".equals(com.getOperation())) {
			List<Object> param = com.getParam();
			Map<String, Map<String, Object>> entryList = (Map<String, Map<String, Object>>) param.get(0);
			addEntryToReport(new ArrayList<>(entryList.values()));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		this.checkPerm(key);
		switch (key) {
		case "btn_save1":
			// The save itself is not done here: invokeSaveEvent only asks the client for the
			// spread JSON, and the write happens later in actionSave.
			this.spreadValidate("btn_save1");
			invokeSaveEvent(null);
			break;
		default:
			super.itemClick(evt);
			break;
		}
	}
	
	@Override
	protected void invokeSaveEvent(String saveStatus) {
		// The "callback" and "invokemethod" entries tell the spread client to return its JSON
		// through invokeAction into actionSave; the saveStatus argument is not read.
		Map<String, String> params = new HashMap<>(16);
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);
	}

	/**
	 * Does nothing when there is no template model; otherwise the template's entries are cleared
	 * before being refilled from the adjustment model, so repeated calls (here and in actionSave)
	 * do not duplicate them.
	 */
	private void initAdjustTemplate() {
		if (getAdjustTemplateModel() != null) {
			getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
			getModel().setValue("balancetype", getAdjustTemplateModel().getBalanceType());
			getModel().setValue("permclass", getAdjustTemplateModel().getPermClass());

			getAdjustTemplateModel().setOwnerOrg(getAdjustModel().getMergeId());
			getAdjustTemplateModel().getCommDimensionEntries().clear();
			getAdjustTemplateModel().getSpreadDimensionEntries().clear();
			getAdjustModel().getCommDimensionEntries().forEach(p -> getAdjustTemplateModel().addCommDimensionEntries(p));
			getAdjustModel().getSpreadDimensionEntries().forEach(p -> getAdjustTemplateModel().addSpreadDimensionEntries(p));
			cacheAdjustTemplateModel(getAdjustTemplateModel());
			
		}
	}
	
	protected void cacheAdjustTemplateModel(AdjustTemplateModel model) {
		// Stores the model byte-serialized; getAdjustTemplateModel reads it back with
		// deSerializedBytes.
		getPageCache().put("adjusttmp_model", toByteSerialized(model));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Any field change marks the page modified, which beforeClosed uses to decide whether to
		// prompt for saving.
		setModifyStatus(true);
	}
	
	/**
	 * Lookup order is field, then page cache, then the "adjusttmp_model" custom parameter parsed
	 * as a bcm_adjusttemplate object; only the last path caches the result.
	 */
	protected AdjustTemplateModel getAdjustTemplateModel() {
		if (this.adjusttemplate == null) {
			String serial = getPageCache().get("adjusttmp_model");
			if (serial==null) {
				serial = (String) getView().getFormShowParameter().getCustomParam("adjusttmp_model");
				DynamicObject dy = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("bcm_adjusttemplate",
						serial);
				this.adjusttemplate = new AdjustTemplateModel();
				this.adjusttemplate.loadDynaObj2Model(dy);
				cacheAdjustTemplateModel(this.adjusttemplate);
				// A template whose id is not yet in the database counts as unsaved from the start,
				// so closing it prompts to save even without edits.
				if(!QueryServiceHelper.exists("bcm_adjusttemplate", dy.getLong("id"))){
					setModifyStatus(true);
				}
			}else {
				this.adjusttemplate = (AdjustTemplateModel)deSerializedBytes(serial);
			}
		}
		return this.adjusttemplate;
	}
	
	@Override
	protected void setDefaultValue() {
		Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		Map<String, String> cache = new HashMap<>(16);
		// KEY_MODEL_ID goes into the page cache only when non-zero, but the adjustment model
		// receives the value either way.
		if (modelId != 0) {
			getModel().setValue("model", modelId);
			cache.put("KEY_MODEL_ID", String.valueOf(modelId));
		}
		getAdjustModel().setModelId(modelId);
		
		getModel().setValue("bussnesstype", getAdjustTemplateModel().getBussnesstype());
		getModel().setValue("balancetype", getAdjustTemplateModel().getBalanceType());
		getModel().setValue("businesstypetext",
				BusinessTypeEnum.searchByName(getAdjustTemplateModel().getBussnesstype()).getText());
		getModel().setValue("name", getAdjustTemplateModel().getName());
		getModel().setValue("number", getAdjustTemplateModel().getNumber());
		getModel().setValue("journaltype", getAdjustTemplateModel().getJournaltype());
		getModel().setValue("description", getAdjustTemplateModel().getDescription());
		getModel().setValue("entity", getAdjustTemplateModel().getOwnerOrg());

		// 设置合并范围
		if (getAdjustModel().getMergeId() == 0L) {
			getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
		} else {
			// 根据合并id查询出合并方案id
			DynamicObject merge = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
					new QFilter("id", "=", getAdjustModel().getMergeId()).toArray());
			if (merge != null) {
				getModel().setValue("cslscheme", merge.getLong("cslscheme"));
				getView().getFormShowParameter().setCustomParam("cslscheme", merge.getLong("cslscheme"));
				getView().cacheFormShowParameter();
			}
		}
		getPageCache().put(cache);
		this.cacheAdjustModel(this.getAdjustModel());
		this.cacheSpreadModel();
	}

	@Override
	public void actionSave(String spreadJson) {
		// Copies the form fields into the template before building the data package; an empty
		// balance type is saved as "1" and an empty permission class as null.
		getAdjustTemplateModel().setBussnesstype(getAdjustModel().getBussnesstype());
		getAdjustTemplateModel().setJournaltype(Integer.parseInt(getValue("journaltype").toString()));
		getAdjustTemplateModel().setName(getValue("name").toString());
		getAdjustTemplateModel().setNumber(getValue("number").toString());
		getAdjustTemplateModel().setBalanceType(
				getValue("balancetype") == null ?
						"1"
						: getValue("balancetype").toString());
		DynamicObject permClass = (DynamicObject) getValue("permclass");
		getAdjustTemplateModel().setPermClass(permClass == null ? null : permClass.getLong("id"));

		initAdjustTemplate();
		// Entry ids are zeroed because the old record is deleted below, so every entry must be
		// written as a new row.
		getAdjustTemplateModel().getSpreadDimensionEntries().forEach(p -> p.setId(0L));
		getAdjustTemplateModel().getCommDimensionEntries().forEach(p -> p.setId(0L));

		// 序列化到单据数据包
		DynamicObject dy = getAdjustTemplateModel().genDynamicObject();
		// The template stores two serialized payloads: the whole adjustment model in spreadjson
		// and the spread model in data.
		dy.set("spreadjson", toSerialAdjustModel(getAdjustModel()));
		dy.set("data", getSpreadModelSerial());

		// 映射维度成员本模型的，需要处理
		String modelNum = MemberReader.findModelNumberById(this.getModelId());
		SchemeContext schemeContext = new SchemeContext(this.getModelId());
		// Each spread entry's member is replaced by this model's member whose number equals the
		// dimension's own number, and its id is cleared so the row is inserted fresh.
		dy.getDynamicObjectCollection("spreadmembentry").forEach(spread -> {
			Dimension dim = schemeContext.getDimensionById(spread.getLong("spreaddimension"));
			spread.set("spreadmembid",
					MemberReader.findMemberByNumber(modelNum, dim.getNumber(), dim.getNumber()).getId());
			spread.set("id", null);
		});

		// Save
		Date now = TimeServiceHelper.now();
		Long userId = LongUtil.toLong(RequestContext.get().getUserId());

		// An existing template is deleted and re-saved under the same id with modify time and user
		// set; a new one gets a global id with create time and user. Any failure rolls back both
		// the delete and the save and is rethrown as a KDBizException carrying the exception text.
		try (TXHandle tx = TX.required()) {
			try {
				Long id = getAdjustTemplateModel().getId();
				if (QueryServiceHelper.exists("bcm_adjusttemplate", id)) {
					DeleteServiceHelper.delete("bcm_adjusttemplate", new QFilter[] { new QFilter("id", "=", id) });
					getAdjustTemplateModel().setModifyTime(now);
					dy.set("modifytime", now);
					getAdjustTemplateModel().setModifierId(userId);
					dy.set("modifier", userId);
				} else {
					id = GlobalIdUtil.genGlobalLongId();
					getAdjustTemplateModel().setId(id);
					dy.set("id", id);
					getAdjustTemplateModel().setCreateTime(now);
					dy.set("createtime", now);
					getAdjustTemplateModel().setCreatorId(userId);
					dy.set("creator", userId);
				}
				SaveServiceHelper.save(new DynamicObject[] { dy });
				// The permission class is saved inside the same transaction, so it rolls back
				// together with the template.
				PermClassEntityHelper.savePermClass(dy);

				this.getView()
						.showSuccessNotification(ResManager.loadKDString("保存成功。", "RptAdjustTemplateNewPlugin_4",
								"fi-bcm-formplugin", new Object[0]));
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
		// Only reached after a successful commit; re-caching stores the new id so a second save
		// takes the delete-and-resave path instead of creating another record.
		this.setModifyStatus(false);

		cacheAdjustTemplateModel(getAdjustTemplateModel());
	}

	@Override
	protected void showFromView(String tab, String form) {
		FormShowParameter formShowParameter = new FormShowParameter();
		// Opens bcm_adjusttemplate_tmp inside the given tab, with a page id taken from
		// getPageIdAndCache.
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId("bcm_adjusttemplate_tmp");
		formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_adjusttemplate_tmp", true));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getAdjustModel().getModelId());
		formShowParameter.setCustomParam("notshoworgtab",false);
		formShowParameter.setCustomParam("iscross",true);
		this.getView().showForm(formShowParameter);
	}
	
	 @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes marks the window closable and starts the same validate-then-save round trip as the
        // save button; No clears the modified flag before closing, so beforeClosed then takes the
        // branch that releases the lock.
        if ("save_comfirm_temp".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("canCloseWindow", "true");
                this.spreadValidate("btn_save1");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", false);
            }else {
                this.setModifyStatus(false);
                this.getView().close();
            }
        }
    }
	 
	 @Override
	 public void beforeClosed(BeforeClosedEvent e) {
	        // The close is cancelled to show the prompt only when there are unsaved changes and
	        // the user may save: operation permission plus the btn_save button permission, where a
	        // missing entry counts as 1 (allowed). Otherwise the mutex lock is released and
	        // changes are discarded.
	        if (this.isModifyStatus()) {
	        	//判断是否有保存权限
	        	boolean hasSavePerm = getOperationPerm()&&((Integer) getButtonsPerm("btn_save").getOrDefault("btn_save",Integer.valueOf(1))).intValue() == 1;
                if(hasSavePerm){
                    this.getView().showConfirm(
                            ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm_temp", this));
                    e.setCancel(true);
                }else{
                	releaseMutexLock();
                }
	        }else{
	        	releaseMutexLock();
	        }
	    }

	/**
	 * @Description 重写设置title
	 * @return void 无返回
	 */
	@Override
	protected void setTitle() {
		((Label) this.getControl("title")).setText(new StringJoiner(" ； ").add(
				ResManager.loadKDString("名称|", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin",
						new Object[0]).concat(getAdjustModel().getName()))
				.add(ResManager.loadKDString("业务类型|", "AbstractRptAdjustDraftBasePlugin_90",
						"fi-bcm-formplugin", new Object[0]).concat((String)
								AdjustBusinessTypeUtil.getBizType(getModelId()).getOrDefault(getAdjustModel().getBussnesstype(),
								"")))
				.toString());
	}

	/**
	 * 不设置公共标题
	 */
	@Override
	protected void setCommonTitle() {
		// nothing to do
	}

}
