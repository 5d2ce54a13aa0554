/*
 * Edits a mapping scheme: a header tied to a model and a source, plus an entry grid whose rows
 * each pair a source metadata config with a dimension, an optional member, an org view
 * (cslscheme), a filter condition and a mapping mark. The F7 listeners added in registerListener
 * narrow the pickers by model, by excluded dimension numbers and by enabled configs of the header
 * source. Clicks on the member and filter cells open dialogs, and closedCallBack writes their
 * results back into the selected row. On save, beforeDoOperation allows one scheme per model,
 * checks pairing rules row by row, requires unique marks, and blocks changes to rows that other
 * records reference; deleting rows is blocked the same way. A successful save locks header fields
 * and invalidates mapping caches, and the toolbar opens the metadata list or the member mapping
 * page.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 维度映射设置插件
 */
public class SetMappingEditPlugin extends AbstractBaseListPlugin {

	/**
	 * Entry field keys shared by the handlers; FILTER_CONDITION keeps the filter display text and
	 * FILTER_CONDITION_TAG keeps the condition JSON returned by the filter dialog.
	 */
	private static final String MEMBER = "member";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String FILTER_DESC = "filterdesc";
	private static final String FILTER_CONDITION = "filtercondition";
	private static final String FILTER_CONDITION_TAG = "filtercondition_tag";

	/**
	 * Both base-data fields share beforeF7Select, which branches on the control key; member and
	 * filterdesc get click listeners so that click opens custom dialogs for them.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit dimension = (BasedataEdit) this.getControl("dimension");
		BasedataEdit config = (BasedataEdit) this.getControl("config");

		dimension.addBeforeF7SelectListener(this::beforeF7Select);
		config.addBeforeF7SelectListener(this::beforeF7Select);

		this.addClickListeners(MEMBER, FILTER_DESC);
	}

	/**
	 * The report type comes from the current app's enum and is then disabled, so a new scheme
	 * always carries its app's type.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue("reporttype", ApplicationTypeEnum.getEnumByNumber(getBizAppId()).getOIndex());
		this.getView().setEnable(false, "reporttype");
	}
	
	/**
	 * filterControl refreshes each row's displayed filter from its stored condition text, so the
	 * grid matches the loaded data.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(true, "cslscheme");
		filterControl();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case MEMBER:

			this.showSingleF7(key);
			break;
		case FILTER_DESC:
			EntryGrid grid = this.getControl(ENTRY_ENTITY);
			// Only the first selected row is used; the filter dialog needs that row's config
			// number as its base form id, so a row without a source config is rejected before the
			// dialog opens.
			DynamicObject object = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY, grid.getSelectRows()[0]);

			if (object == null || StringUtils.isEmpty(object.getString("config.number"))) {
				getView().showTipNotification(ResManager.loadKDString("请先选择映射源分类。", "SetMappingEditPlugin_20",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_flex_propcondition");
			// The existing condition JSON is handed to the dialog so it opens with the current
			// filter rather than an empty one.
			showParameter.setCustomParam("filterjson", this.getModel().getValue(FILTER_CONDITION_TAG));
			showParameter.setCustomParam("baseformid", object.getString("config.number"));
			// The action id FILTER_DESC routes the dialog result to the filter branch of
			// closedCallBack.
			showParameter.setCloseCallBack(new CloseCallBack(this, FILTER_DESC));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
			break;
		default:break;
		}

	}

	/**
	 * Builds a single-member F7 for the dimension of the first selected row; the chosen member
	 * comes back to closedCallBack with the field key as the action id.
	 */
	private void showSingleF7(String key) {
		long modelId = this.getModelId();
		EntryGrid grid = this.getControl(ENTRY_ENTITY);
		DynamicObject obj = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY, grid.getSelectRows()[0]);
		long dimensionId = obj.getLong("dimension.id");
		String dimNumber = obj.getString("dimension.number");

		// A zero model id means no model is chosen, and a zero dimension id means the row has no
		// dimension yet; either way no picker can be built.
		if (modelId == 0 || dimensionId == 0) {
			// 维度映射选择维度为空
			getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "SetMappingEditPlugin_16",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 不处理往来组织
		if (DimEntityNumEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dimNumber)) {
			getView().showTipNotification(
					ResManager.loadKDString("往来组织不支持指定维度成员。", "SetMappingEditPlugin_15", "fi-bcm-formplugin",
							new Object[0]));
			return;
		} else if (DimEntityNumEnum.CURRENCY.getNumber().equalsIgnoreCase(dimNumber)) {

			// 不处理币种维度
			getView().showTipNotification(ResManager.loadKDString("币种不支持指定维度成员。", "SetMappingEditPlugin_17",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
				this.getModel(), modelId, dimensionId, key, null, true, SingleF7TypeEnum.CUSTOM);

		f7.setFormId("bcm_singlemember_float");// F7界面

		// The F7 may return no custom data, so a new map is used; org-view choice is hidden for
		// any dimension other than Entity, shared members are excluded and all members are
		// requested.
		Map<String, Object> customData = f7.getCustomData();
		if (MapUtils.isEmpty(customData)) {
			customData = Maps.newHashMap();
		}
		if (!DimEntityNumEnum.ENTITY.getNumber().equalsIgnoreCase(dimNumber)) {
			customData.put("isShowCslScheme", "false");
		}
		customData.put("isContainShare", false);
		customData.put("isAll", true);// 需要获取全体成员
		f7.setCustomData(customData);

		f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
		// Naming this class as the callback makes the selection return to this plugin's
		// closedCallBack.
		f7.setCallBackClassName(this.getClass().getName());

		f7.setStatus(OperationStatus.EDIT);
		f7.click();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		// Any action id other than FILTER_DESC is treated as a member pick whose action id is the
		// field to set; for example, actionId "member" writes the chosen member's number into the
		// member cell of the selected row.
		String actionId = event.getActionId();
		EntryGrid eg = this.getControl(ENTRY_ENTITY);
		if (FILTER_DESC.equals(actionId)) {
	        // The returned map holds "display", stored both as the shown text and as the condition
	        // text, and "value", stored as the condition JSON; null return data leaves the row
	        // unchanged.
	        Map<String, String> data = (Map<String, String>) event.getReturnData();
			if (data != null) {
				this.getModel().setValue(FILTER_DESC, data.get("display"));
				this.getModel().setValue(FILTER_CONDITION, data.get("display"));
				this.getModel().setValue(FILTER_CONDITION_TAG, data.get("value"));
			}
		} else {
			DynamicObject result = (DynamicObject) event.getReturnData();
			if (result != null) {
				this.getModel().setValue(actionId, result.get("number"), eg.getSelectRows()[0]);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key = ((BasedataEdit) event.getSource()).getKey();
		if ("model".equals(key)) {
			// Model picker: the base filters from ModelUtil are extended with an id filter when
			// the permission lookup yields models; an empty list adds no id filter.
			List<QFilter> qf = ModelUtil.getModelFilter(this.getView());
			String appNum = isCM() ? ApplicationTypeEnum.CM.getAppnum() : ApplicationTypeEnum.RPT.getAppnum();

			List<Long> modelIds = ModelUtil.getParPermItemModels(this.getView().getEntityId(), appNum, "3E7+2X6S09FC");
			if(modelIds.size()>0){
				qf.add(new QFilter("id", "in", modelIds));
			}
			event.setCustomQFilters(qf);
		} else if ("dimension".equals(key)) {
			// A dimension can only be picked after a model, because the list below is filtered by
			// model id; without one the picker is cancelled and a tip shows for 1000 ms.
			if (Objects.isNull(this.getModel().getValue("model"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3",
						"fi-bcm-formplugin", new Object[0]), 1000);
				event.setCancel(true);
				return;
			}
			// Dimension numbers that can never be chosen for a mapping row.
			List<String> filterDimNum = Lists.newArrayList(DimEntityNumEnum.YEAR.getNumber(),
					DimEntityNumEnum.PERIOD.getNumber(),
		            DimEntityNumEnum.PROCESS.getNumber(),
		            DimEntityNumEnum.SCENARIO.getNumber(),
		            DimEntityNumEnum.AUDITTRIAL.getNumber(),
		            DimEntityNumEnum.CHANGETYPE.getNumber(),
		            DimEntityNumEnum.MULTIGAAP.getNumber(),
		            DimEntityNumEnum.DATASORT.getNumber(),
		            DimEntityNumEnum.DATETYPE.getNumber(),
		            DimEntityNumEnum.MYCOMPANY.getNumber(),
		            DimEntityNumEnum.METRIC.getNumber());
			QFilter qf = new QFilter("model", "=", this.getModelId());
			qf.and("number", "not in", filterDimNum);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			// Any filters already on the control are kept and the model and number filter is
			// appended; the list is ordered by dseq.
			List<QFilter> qFilterList = ((BasedataEdit)getControl("dimension")).getQFilters();
			if (qFilterList == null)
				qFilterList = new ArrayList<>();
			qFilterList.add(qf);
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq"));
						
		} else if ("config".equals(key)) {
			// Config picker: only enabled configs of the source chosen in the header are listed.
			QFilter sourceQf = new QFilter("source", "=", this.getModel().getValue("source"));
			sourceQf.and(new QFilter("enable", "=", "1"));
			event.addCustomQFilter(sourceQf);
		}
	}

	/**
	 * Row pairing rules: a bos_org config needs an org view; bos_org and the Entity dimension must
	 * go together, as must bd_accountview and Account; an Intercompany dimension needs a config in
	 * IC_SOURCE. Org rows are then compared with other schemes of the same model, e.g. an org row
	 * with cslscheme 5 is refused if another scheme has an org row with cslscheme 7.
	 */
	private void checkMappings(BeforeDoOperationEventArgs args, String configNumber, String dimNumber,
			long cslscheme) {
		if ("bos_org".equals(configNumber) && cslscheme == 0) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("组织映射源必须配置组织视图。", "SetMappingEditPlugin_10",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		if ((("bos_org".equals(configNumber)) && !DimEntityNumEnum.ENTITY.getNumber().equals(dimNumber))
				|| (DimEntityNumEnum.ENTITY.getNumber().equals(dimNumber) && !"bos_org".equals(configNumber))) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("组织映射源只能配置组织维度。", "SetMappingEditPlugin_11",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (("bd_accountview".equals(configNumber) && !DimEntityNumEnum.ACCOUNT.getNumber().equals(dimNumber))
				|| (DimEntityNumEnum.ACCOUNT.getNumber().equals(dimNumber) && !"bd_accountview".equals(configNumber))) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("科目映射源只能配置科目维度。", "SetMappingEditPlugin_12",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!DimensionImportHelper.IC_SOURCE.contains(configNumber) && dimNumber.equals(DimEntityNumEnum.INTERCOMPANY.getNumber())) {
			args.setCancel(true);
			this.getView().showTipNotification(
					ResManager.loadKDString("往来组织的映射源只能是商务伙伴，客户，供应商。", "SetMappingEditPlugin_0",
							"fi-bcm-formplugin", new Object[0]));
		}
		if ("bos_org".equals(configNumber)) {
			DynamicObject model = (DynamicObject) this.getModel().getValue("model");
			// Excluding the current scheme's id keeps the check from comparing a scheme with its
			// own stored rows.
			long mappingId = (Long) this.getModel().getValue("id");
			QFilter filter = new QFilter("model", "=", model.getLong("id"));
			filter.and(new QFilter("id", "!=", mappingId));
			DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_bdmapping", "id,entryentity.config,cslscheme", new QFilter[] { filter });
			if(Objects.isNull(dyns)) {
				return;
			}
			for (DynamicObject dyn : dyns) {
				DynamicObjectCollection doc = (DynamicObjectCollection) dyn.get("entryentity");
				for (DynamicObject d : doc) {
					if (("bos_org".equals(d.get("config.number"))) && cslscheme != ((Long) d.get("cslscheme.id")).longValue()) {
						args.setCancel(true);
						this.getView().showTipNotification(
								ResManager.loadKDString("其他映射关系方案已经配置了不同的组织视图。", "SetMappingEditPlugin_14",
										"fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
			}
		}
	}

	/**
	 * Save runs model uniqueness and per-row checks; deleting entries runs the reference check.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Save) {
			DynamicObject model = (DynamicObject) this.getModel().getValue("model");
			long mappingId = (Long) this.getModel().getValue("id");
			// A scheme whose id is not yet stored is new; a new scheme is refused if its model
			// already has any scheme, which keeps one scheme per model.
			boolean isNew = !QueryServiceHelper.exists("bcm_bdmapping", mappingId);
			if (isNew && model != null) {
				QFilter filter = new QFilter("model", "=", model.getLong("id"));
				filter.and(new QFilter("id", "!=", mappingId));
				if (QueryServiceHelper.exists("bcm_bdmapping", new QFilter[] { filter })) {
					this.getView().showTipNotification(ResManager.loadKDString("该体系已存在映射关系。",
							"SetMappingEditPlugin_18", "fi-bcm-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			DynamicObjectCollection records = this.getModel().getEntryEntity(ENTRY_ENTITY);
			// The row number shown in messages starts at 1 and advances only for rows that reach
			// the checks, so skipped rows are not counted.
			int row = 1;
			
			Set<String> markSet = new HashSet<>(16);
			for (DynamicObject dy : records) {
				String configNumber = dy.getString("config.number");
				String dimNumber = dy.getString("dimension.number");
				// Rows lacking either a config or a dimension are skipped entirely: not checked,
				// not counted and not added to the mark set.
				if (!StringUtils.isEmpty(configNumber)){
					if(StringUtils.isEmpty(dimNumber)) continue;
				}else {
					continue;
				}
				// checkMappings can cancel the save without stopping the loop; only a failed bind
				// check or a duplicate mark ends it.
				this.checkMappings(args, configNumber, dimNumber, dy.getLong("cslscheme.id"));
				
				boolean isPass = this.checkMappingsBind(args, dy, row++);
				if (!isPass) {
					return;
				}
				
				// Non-empty marks must be unique within the scheme; HashSet.add returns false on a
				// repeat, so marks A, B, A cancel on the third row.
				String mark = dy.getString("cusname");
				if (!StringUtil.isEmptyString(mark)) {
					if (!markSet.add(mark)) {
						args.setCancel(true);
						this.getView().showTipNotification(ResManager.loadKDString("映射标识不能重复。",
								"SetMappingEditPlugin_27", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
			}		
		} else if(args.getSource() instanceof DeleteEntry) {
			this.checkBindByModel(args);
			
		}
	}
	
	/**
	 * Each selected row that has a stored id is checked for references; every referenced row
	 * cancels the delete and shows its own tip naming the referrer.
	 */
	private void checkBindByModel(BeforeDoOperationEventArgs args) {
		DynamicObjectCollection records = this.getModel().getEntryEntity(ENTRY_ENTITY);
		int[] selectRow = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
		for(int i=0 ;i<selectRow.length;i++) {
			DynamicObject dynamicObject = (DynamicObject) records.get(selectRow[i]);
			Long id = dynamicObject.getLong("id");
			if(id != 0) {
				Pair<Boolean, String> isBind = this.checkBind(id);
				if(isBind.p1) {
					args.setCancel(true);
					this.getView().showTipNotification(String.format(ResManager.loadKDString("所选行被%1$s引用，不能删除。", "SetMappingEditPlugin_23", 
							"fi-bcm-formplugin", new Object[0]), isBind.p2));
				}
			}
		}
		
	}
	

	/**
	 * New rows (id 0) and unreferenced rows pass. A referenced row passes only if its config and
	 * dimension ids equal those of the stored entry; otherwise the save is cancelled with the row
	 * number and the referrer. If the stored scheme or entry cannot be found, the row passes.
	 */
	private boolean checkMappingsBind(BeforeDoOperationEventArgs args, DynamicObject dy, int row) {
		long id = dy.getLong("id");
		if (id == 0) {
			return true;
		}
		
		Pair<Boolean, String> isBind = checkBind(id);
		if(!isBind.p1) {
			return true;
		}
		
		DynamicObject dny = this.getMappingSetByItemId(id);
		if (dny == null) {
			return true;
		}
		DynamicObject dnyItem = this.getMappingSetItemById(dny, id);
		if (dnyItem == null) {
			return true;
		}
		if(dy.getDynamicObject("config").getLong("id") == dnyItem.getDynamicObject("config").getLong("id") && 
				dy.getDynamicObject("dimension").getLong("id") == dnyItem.getDynamicObject("dimension").getLong("id")) {
			return true;
		}else {
			args.setCancel(true);
			this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行被%2$s引用，不能修改。", "SetMappingEditPlugin_22", 
					"fi-bcm-formplugin", new Object[0]), row, isBind.p2));
			return false;
		}
		
	}
	
	/**
	 * Looks first for bcm_isdimmap records whose pubmappingid is this entry id and joins their
	 * scheme numbers without repeats, so numbers S1, S1, S2 give "[S1;S2;]". Only when there are
	 * none does it check bcm_dimensionmapnew by refid, returning a fixed localized label;
	 * otherwise it returns false with an empty string.
	 */
	private Pair<Boolean, String> checkBind(Long id){
		DynamicObjectCollection	query = QueryServiceHelper.query("bcm_isdimmap", "scheme.number",
				new QFilter("pubmappingid", "=", id).toArray());
		if (query != null && query.size() > 0) {
			StringBuilder sb = new StringBuilder(16);
			sb.append("[");
			Set<String> numberSet = new HashSet<>(16);
			for (DynamicObject obj : query) {
				if(numberSet.add(obj.getString("scheme.number"))) {
					sb.append(obj.getString("scheme.number"));
					sb.append(";");
				}
			}
			sb.append("]");
			return Pair.onePair(true, sb.toString());
		}
		
		DynamicObjectCollection	query2 = QueryServiceHelper.query("bcm_dimensionmapnew", "id",
				new QFilter("refid", "=", id).toArray());
		if (query2 != null && query2.size() > 0) {
			
			String str = ResManager.loadKDString("公式取数-维度映射", "DimensionMappingPlugin_0", "fi-bcm-formplugin",
					new Object[0]);
			return Pair.onePair(true, str);
		}
		return Pair.onePair(false, "");
	}
	

	/**
	 * Loads the scheme that owns the given entry id, with just the entry fields that the bind
	 * check compares.
	 */
	private DynamicObject getMappingSetByItemId(long selectId) {
		QFilter filters = new QFilter("entryentity.id", "=", selectId);
		return BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
				"entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
	}
	
	/**
	 * Loads a stored scheme by its own id, so goMapping checks the persisted rows rather than the
	 * form's.
	 */
	private DynamicObject getMappingSetById(long id) {
		QFilter filters = new QFilter("id", "=", id);
		return BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
				"entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
	}

	/**
	 * Linear scan of the scheme's entries; returns null when no entry has the id.
	 */
	private DynamicObject getMappingSetItemById(DynamicObject dyn, long selectId) {
		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		for (DynamicObject obj : entryentity) {
			if (obj.getLong("id") == selectId) {
				return obj;
			}
		}

		return null;
	}

	/**
	 * Runs only when save validation succeeded; model, number and source are then locked, and the
	 * mapping cache key and integration mappings are cleared so later reads pick up the saved
	 * scheme.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (args.getSource() instanceof Save) {
			boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
			if (isSuccess) {
				this.getView().setEnable(false, "reporttype", "model", "number", "source");
				OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("新增", "SetMappingEditPlugin_2", "fi-bcm-formplugin", "add");
				OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("新增映射关系成功。", "SetMappingEditPlugin_3", "fi-bcm-formplugin", null);
				writeMultiLangLog(opName, opDes);
				
				// 清除缓存
				GlobalCacheServiceHelper.invalidateCacheByKey("dim-basedata-mapping");
				IntegrationUtil.deleteSingMappingByAll();
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("dimension".equals(name)) {
			// The member belongs to the previous dimension, so it is cleared; the org view is
			// enabled for "Entity" and cleared for any other dimension.
			this.getModel().setValue(MEMBER, null);
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (Objects.isNull(newValue))
				return;
			String number = newValue.getString("number");
			if ("Entity".equals(number)) {
				this.getView().setEnable(true, "cslscheme");

			} else {
				this.getModel().setValue("cslscheme", null);
			}
		} else if ("model".equals(name)) {
			// Config, dimension, member and org view all depend on the model, so a model change
			// clears them in every row.
			EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
			DynamicObjectCollection records = this.getModel().getEntryEntity(ENTRY_ENTITY);
			for (int i = 0; i < records.size(); i++) {
				grid.getModel().setValue("config", null, i);
				grid.getModel().setValue("dimension", null, i);
				grid.getModel().setValue(MEMBER, null, i);
				grid.getModel().setValue("cslscheme", null, i);
			}
		} else if ("config".equals(name)) {
			// A new config makes filterControl re-copy every row's condition text into its display
			// cell.
			filterControl();

		} else if (FILTER_DESC.equals(name)) {
			// Blanking the displayed filter also clears the stored text and JSON, so an empty
			// display always means no filter.
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isBlank(newValue)) {
				this.getModel().setValue(FILTER_CONDITION, "");
				this.getModel().setValue(FILTER_CONDITION_TAG, "");

			}
		}
	}

	/**
	 * Copies filtercondition into filterdesc for each row by index, leaving rows with no condition
	 * blank.
	 */
	private void filterControl() {

		IDataModel model = this.getModel();
		DynamicObjectCollection docs = model.getEntryEntity(ENTRY_ENTITY);
		for (int i = 0; i < docs.size(); i++) {
			model.setValue(FILTER_DESC, model.getValue(FILTER_CONDITION, i), i);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "btn_mapping":
			goMapping();
			break;
		case "btn_metadata":
			goMetaDateInfo();
			break;
		default:
			break;
		}

	}

	private void goMetaDateInfo() {

		// The page id is this page's id plus a fixed suffix, so each edit page has at most one
		// metadata tab, and a second click re-activates it instead of opening another.
		String pageId = this.getView().getPageId() + "goMedaDateInfo";

		IFormView view = this.getView();

		IFormView mainPageView = view.getMainView();
		if (ObjectUtils.isEmpty(mainPageView)
				|| ObjectUtils.isEmpty(mainPageView.getView(pageId))) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_bdconfiglist");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setPageId(pageId);
			formShowParameter.setCaption(
					ResManager.loadKDString("元数据列表", "SetMappingEditPlugin_21", "fi-bcm-formplugin", new Object[0]));

			// With a parent view the tab is opened through it, and sendFormAction pushes the
			// pending view actions to that parent.
			IFormView parentView = view.getParentView();
			if (ObjectUtils.isEmpty(parentView)) {
				this.getView().showForm(formShowParameter);
			} else {
				parentView.showForm(formShowParameter);
				view.sendFormAction(parentView);
			}
		} else {
			IFormView childView = mainPageView.getView(pageId);
			childView.activate();
			view.sendFormAction(childView);
		}
	}

	/**
	 * Opens member mapping only for a scheme that is saved, has no unsaved changes, has at least
	 * one row and has a mark on every row.
	 */
	private void goMapping() {
		Long id = (Long) this.getModel().getValue("id");
		// 1. 判断保存是否成功
		DynamicObject dyn = null;
		// A zero id means the scheme was never saved, and getDataChanged means edits are pending;
		// in both cases the user must save first.
		if (id != 0 && !this.getModel().getDataChanged()) {
			dyn = getMappingSetById(id);
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("请先保存数据。", "SetMappingEditPlugin_24", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 判断是否有映射标识

		DynamicObjectCollection records = dyn.getDynamicObjectCollection("entryentity");
		// A stored scheme with no rows has nothing to map.
		if (records == null || records.size() == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请先设置映射。", "SetMappingEditPlugin_25", "fi-bcm-formplugin", new Object[0]));
            return;
		}

		// Each row needs a mark; the first unmarked row stops the check.
		for (DynamicObject re : records) {
			if (StringUtils.isEmpty(re.getString("cusname"))) {
				getView().showTipNotification(ResManager.loadKDString("请先将所有映射设置标识。", "SetMappingEditPlugin_26",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
		}

		// The member mapping page opens in a new main tab and receives the model id as
		// KEY_MODEL_ID.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_pubmemmapping");
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(formShowParameter);

	}
}
