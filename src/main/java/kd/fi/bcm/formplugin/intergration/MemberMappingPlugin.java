/*
 * Edits the member mappings stored in bcm_membermapentity for the model whose id arrives as the
 * "modelId" custom parameter. afterCreateNewData loads the saved rows into the entryentity grid,
 * and click plus closedCallBack fill a row's member and auxiliary type through modal pickers. A
 * successful donothing operation writes the grid back: rows are matched to stored records by id,
 * so matches are updated, rows without an id are inserted and stored records missing from the grid
 * are deleted, all inside one transaction. The page-cache keys "ischange", "save" and "close"
 * track unsaved edits so that beforeClosed can ask before they are discarded.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 公式取数-成员映射-实体界面插件
 */
public class MemberMappingPlugin extends AbstractBaseListPlugin {

	public static final String ENTRYENTITY = "entryentity";
	public static final String BCMMEMBER = "bcmmember";
	public static final String ASSTTYPE = "assttype";
	public static final String ASSTMEMBER = "asstmember";
	/**
	 * Page-cache key and confirm callback id; once it is set after the user agrees to discard
	 * changes, beforeClosed lets the close through.
	 */
	private static final String CLOSE = "close";
	/**
	 * Page-cache key set after a successful save and removed again by any field edit or row
	 * deletion.
	 */
	private static final String SAVE = "save";

	
	@Override
	public void initialize() {
		super.initialize();
		// The dimension picker is narrowed in beforeF7Select, while BCMMEMBER and ASSTTYPE are
		// registered as clickable so that click opens their own picker forms.
		BasedataEdit bcmdim = (BasedataEdit) this.getControl("bcmdim");
		bcmdim.addBeforeF7SelectListener(this);
		addClickListeners("btn_ok", "btn_cancel", BCMMEMBER, ASSTTYPE);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		ListFilterParameter listParameter = parameter.getListFilterParameter();
		List<QFilter> qFilters = listParameter.getQFilters();
		long modelId = getCustomParamModelId();
		// Without a model id only a tip is shown: no filter is added and the event is not
		// cancelled.
		if (modelId == 0L) {
			getView().showTipNotification(
					ResManager.loadKDString("体系不能为空。", "MemberMappingPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		qFilters.add(new QFilter("model", "=", modelId));
		// For the dimension field the list is limited to the model's Period and Entity dimensions,
		// chosen by the current row's auxiliary type. An empty type allows both, the localized
		// period name allows only Period and the localized organization name allows only Entity;
		// any other type leaves dimIds empty.
		if ("bcmdim".equals(beforeF7SelectEvent.getProperty().getName())) {
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			Object asstType = this.getModel().getValue("assttype", currentRowIndex);
			Long periodId = MemberReader.getDimensionIdByNum(modelId, "Period");
			Long entityId = MemberReader.getDimensionIdByNum(modelId, "Entity");
			List<Long> dimIds = new ArrayList<>();
			// 兼容异常场景，如果没有辅助核算时
			if (asstType == null || StringUtils.isEmpty(asstType.toString())) {
				dimIds.add(periodId);
				dimIds.add(entityId);
			} else if (ResManager.loadKDString("期间", "AccountDimPlugin_1", "fi-bcm-formplugin", new Object[0])
					.equals(asstType.toString())) {
				dimIds.add(periodId);
			} else if (ResManager.loadKDString("组织", "AccountDimPlugin_2", "fi-bcm-formplugin", new Object[0])
					.equals(asstType.toString())) {
				dimIds.add(entityId);
			}
			qFilters.add(new QFilter("id", "in", dimIds));
		}
	}

	/**
	 * 获取自定义参数-模型id
	 */
	private Long getCustomParamModelId() {
		// A missing parameter becomes 0, which beforeF7Select treats as "no model".
		Object modelId = this.getView().getFormShowParameter().getCustomParams().get("modelId");
		if (modelId == null) {
			return 0L;
		}
		return LongUtil.toLong(modelId);
	}

	/**
	 * 加载已有的成员映射
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		buildEntrby();
	}

	/**
	 * 填充分录实体
	 */
	private void buildEntrby() {
		IDataModel model = this.getModel();
		DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity",
				"id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model",
				new QFilter[] { new QFilter("model", "=", getCustomParamModelId()) });
		// With no stored mappings the grid stays empty.
		if (memberDims.length == 0) {
			return;
		}
		// Rows are created in one batch and filled in load order; copying the stored id into each
		// row is what later lets operaMemberMapping tell updates from inserts.
		int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, memberDims.length);
		for (int i = 0; i < memberDims.length; ++i) {
			int rowNum = rows[i];
			DynamicObject dimMapping = memberDims[i];
			model.setValue("id", dimMapping.get("id"), rowNum);
			model.setValue("bcmdim", dimMapping.getLong("bcmdim.id"), rowNum);
			model.setValue(BCMMEMBER, dimMapping.getString(BCMMEMBER), rowNum);
			model.setValue(ASSTTYPE, dimMapping.getString("assttype"), rowNum);
			model.setValue(ASSTMEMBER, dimMapping.getString("asstmember"), rowNum);
		}
	}

	/**
	 * 按钮事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Both pickers act on the grid's current row; bcmdim is read before the switch so that the
		// member picker can refuse a row without a dimension, and btn_ok or btn_cancel fall
		// through the switch with no action here.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		Object bcmdim = this.getModel().getValue("bcmdim", currentRowIndex);
		FormShowParameter formShowParameter = new FormShowParameter();
		switch (key) {
		case BCMMEMBER:
			// A member is picked within a dimension, so an empty dimension stops here with an
			// error.
			if (bcmdim == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("当前行的维度不能为空。", "MemberMappingPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			formShowParameter.setFormId("bcm_singlemember");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, BCMMEMBER));
			DynamicObject dim = (DynamicObject) this.getModel().getValue("bcmdim", currentRowIndex);
			// The member picker receives the dimension's member entity, the model id under two
			// keys, the dimension id and its dseq value.
			formShowParameter.setCustomParam("entity", dim.getString("membermodel"));
			formShowParameter.setCustomParam("modelId", getCustomParamModelId());
			formShowParameter.setCustomParam("KEY_MODEL_ID", getCustomParamModelId());
			formShowParameter.setCustomParam("dimId", dim.getLong("id"));
			formShowParameter.setCustomParam("f7Value", dim.getInt("dseq"));
			this.getView().showForm(formShowParameter);
			break;
		case ASSTTYPE:
			formShowParameter.setFormId("bcm_accountdim");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, ASSTTYPE));
			// The type picker opens even without a dimension; when one is set, its number is
			// passed as "dim".
			if (bcmdim != null) {
				formShowParameter.setCustomParam("dim", ((DynamicObject) bcmdim).getString("number"));
			}
			this.getView().showForm(formShowParameter);
			break;
		}
	}

	/**
	 * 获得操作名称
	 */
	private String getOperationMemMapping() {
		return ResManager.loadKDString("公式取数-成员映射", "DimensionMappingPlugin_12", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * 保存按钮后的事件
	 */
	private void operaMemberMapping() {
		DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
		List<DynamicObject> mappingDatas = new ArrayList<>(16);
		List<DynamicObject> updateMappings = new ArrayList<>(16);
		List<DynamicObject> addMappings = new ArrayList<>(16);
		Long modelId = getCustomParamModelId();
		DynamicObject[] oldMapping = BusinessDataServiceHelper.load("bcm_membermapentity",
				"id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model, model,"
						+ "formula, creator, modifier",
				new QFilter[] { new QFilter("model", "=", modelId) });
		// Stored mappings are keyed by id, and each grid row with an id removes its entry, so
		// whatever remains afterwards is the set of stored rows the user deleted; for example
		// stored ids 11, 12, 13 and grid ids 11, 13, 0 give two updates, one insert and a delete
		// of 12.
		Map<Long, DynamicObject> oldMemberMap = Arrays.stream(oldMapping)
				.collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		for (DynamicObject data : datas) {
			DynamicObject bcmDim = (DynamicObject) data.get("bcmdim");
			long id = data.getLong("id");
			// Rows loaded by buildEntrby carry their stored id, whereas rows added in the grid
			// have id 0 and become new objects.
			if (id != 0L) {
				// 更新分录
				DynamicObject mapping = oldMemberMap.remove(id);
				// The loaded object is changed in place, so its id stays and the save is an
				// update.
				updateMapping(mapping, bcmDim.getLong("id"), data.getString(BCMMEMBER), data.getString("assttype"),
						data.getString("asstmember"), " ");
				updateMappings.add(mapping);
			} else {
				// 新增分录
				addMappings.add(genMapping(bcmDim.getLong("id"), data.getString(BCMMEMBER), data.getString("assttype"),
						data.getString("asstmember"), " "));
			}
		}
		// 保存分录
		try (TXHandle tx = TX.required()) {
			// Update, insert and delete run in one required transaction; any exception marks it
			// for rollback, is logged and is rethrown, so the log entry and success message below
			// are skipped.
			try {
				if (updateMappings.size() > 0) {
					SaveServiceHelper.update(updateMappings.toArray(new DynamicObject[mappingDatas.size()]));
				}
				if (addMappings.size() > 0) {
					SaveServiceHelper.save(addMappings.toArray(new DynamicObject[mappingDatas.size()]));
				}
				if (oldMemberMap.size() > 0) {
					DeleteServiceHelper.delete("bcm_membermapentity",
							new QFilter("id", "in", oldMemberMap.keySet()).toArray());
				}
			} catch (Exception e) {
				tx.markRollback();
				log.error(ThrowableHelper.toString(e));
				throw e;
			}
		}
		ThreadCache.put("getModelId", modelId);
		writeMultiLangLog(
				new OpNameMultiLangEnumBridge("公式取数-成员映射", "DimensionMappingPlugin_12", "fi-bcm-formplugin",
						"Formula retrieval member mapping"),
				new OPDescMultiLangEnumBridge("成员映射保存成功", "DimensionMappingPlugin_17", "fi-bcm-formplugin", null));
		this.getView()
				.showSuccessNotification(ResManager.loadKDString("保存成功。", "MemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * 更新DO
	 */
	private DynamicObject updateMapping(DynamicObject dy, long bcmdim, String bcmMember, String assttype,
			String asstmember, String formula) {
		// Overwrites every mapped field. The formula is always the fixed list
		// "acct,acctcf,acctage" whatever is passed in, and both creator and modifier become the
		// current user, so an update also replaces the creator.
		dy.set("bcmdim", bcmdim);
		dy.set("model", getCustomParamModelId());
		dy.set(BCMMEMBER, bcmMember);
		dy.set("assttype", assttype); // 辅助核算类型
		dy.set("asstmember", asstmember); // 辅助核算成员
		dy.set("formula", "acct,acctcf,acctage");
		dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
		dy.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
		return dy;
	}

	/**
	 * 插入DO
	 */
	private DynamicObject genMapping(long bcmdim, String bcmMember, String assttype, String asstmember, String formula) {
		// Builds a new unsaved object with the same values that updateMapping writes, including
		// the fixed formula list and the current user as creator and modifier.
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_membermapentity");
		dy.set("bcmdim", bcmdim);
		dy.set("model", getCustomParamModelId());
		dy.set(BCMMEMBER, bcmMember);
		dy.set("assttype", assttype); // 辅助核算类型
		dy.set("asstmember", asstmember); // 辅助核算成员
		dy.set("formula", "acct,acctcf,acctage");
		dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
		dy.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
		return dy;
	}

	/**
	 * f7弹出框的返回事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		// A picker closed without data leaves the row unchanged; a result goes to whichever row is
		// current when the picker closes.
		if (returnData != null) {
			DynamicObject dynamicObject = (DynamicObject) returnData;
			if (BCMMEMBER.equals(actionId)) {
				this.getModel().setValue(BCMMEMBER, dynamicObject.get("number"), currentRowIndex);
			} else if (ASSTTYPE.equals(actionId)) {
				// The type is stored by its display name, which is the value beforeF7Select
				// compares against the localized period and organization names.
				this.getModel().setValue(ASSTTYPE, dynamicObject.get("name"), currentRowIndex);
			}
		}
	}

	/**
	 * 操作之后的事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		// Save runs only after the donothing operation succeeds; the "save" flag set after saving
		// keeps beforeClosed from asking about unsaved changes until the next change.
		if ("donothing".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			operaMemberMapping();
			this.getView().getPageCache().put(SAVE, SAVE);
		} else if ("deleteentry".equals(afterDoOperationEventArgs.getOperateKey())) {
			this.getView().getPageCache().put("ischange", "true");
			this.getView().getPageCache().remove(SAVE);
		}
	}

	/**
	 * 检测页面更改事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Any field edit marks the page dirty and clears the saved flag.
		this.getView().getPageCache().put("ischange", "true");
		this.getView().getPageCache().remove(SAVE);
		// Changing a row's dimension clears that row's member, since the member was picked within
		// the previous dimension.
		if ("bcmdim".equals(e.getProperty().getName())) {
			e.getProperty();
			for (ChangeData changeData : e.getChangeSet()) {
				this.getModel().setValue(BCMMEMBER, null, changeData.getRowIndex());
			}
		}
	}

	/**
	 * 监听页面关闭
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The close is interrupted only when there are edits, nothing has been saved since, and
		// the user has not already agreed to discard; in that case the event is cancelled and the
		// question is shown.
		if (this.getView().getPageCache().get(SAVE) == null && this.getView().getPageCache().get(CLOSE) == null
				&& this.getView().getPageCache().get("ischange") != null) {
			this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
					"MemberMappingPlugin_2", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(CLOSE, this));
			e.setCancel(true);
		}
	}

	/**
	 * 关闭确认框的回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// On Yes the close flag is set before close(), so the repeated beforeClosed call passes;
		// No keeps the page open.
		if (CLOSE.equals(callBackId)) {
			if ("Yes".equals(messageBoxClosedEvent.getResultValue())) {
				this.getView().getPageCache().put(CLOSE, CLOSE);
				this.getView().close();
			}
		}
	}

}
