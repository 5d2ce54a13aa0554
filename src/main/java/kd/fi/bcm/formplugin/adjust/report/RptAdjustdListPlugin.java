/*
 * Drives the list page for adjustment and elimination journal records of the bcm_rptadjust entity.
 * A left organization tree, a left category tree and the model, scenario, year and period F7
 * fields together decide which rows the bill list shows. initialize and registerListener wire the
 * list, filter container, tree and search listeners. afterCreateNewData fills the F7s, builds both
 * trees and refreshes the list, and propertyChanged rebuilds trees and list when a dimension
 * changes. Toolbar items either open child forms, whose results come back through closedCallBack
 * keyed by action id, or start asynchronous operations and open an operation-log page that
 * refreshes the list on close. The page cache holds the shared state: tree JSON, selected node
 * ids, F7 ids and permission id lists.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.IDataPermControl;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustBalanceCheckReportOperation;
import kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute;
import kd.fi.bcm.business.adjust.operation.AdjustChargeOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCreateLinkageOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportPlan;
import kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportPlanHelper;
import kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportService;
import kd.fi.bcm.formplugin.adjust.model.ItreeListPage;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 调整分录序时簿
 */
public class RptAdjustdListPlugin extends AbstractAdjustBaseListPlugin implements IDataPermControl, SetFilterListener,
		TreeNodeClickListener, FilterContainerInitListener, AfterSearchClickListener, BeforeFilterF7SelectListener,
		ItreeListPage, TabSelectListener {

	/**
	 * Logger for failures during hyperlink opening, export and batch operation logging; handlers
	 * log here and then rethrow or carry on as each handler decides.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RptAdjustdListPlugin.class);

	/**
	 * The four F7 fields that must all be set before the list can query anything.
	 * collectDimensionF7Map and getExportAdjustQfilter walk them in this order, and
	 * afterCreateNewData caches the user's saved ids for them under f7CACHEKEY.
	 */
	protected static final List<String> f7KEYS = Arrays.asList("model", "scenario", "year", "period");
	/**
	 * Dimensions that initialize turns into leaf-only single-member F7s and that initF7Value
	 * restores from the user's saved selection; unlike f7KEYS this list holds currency instead of
	 * model.
	 */
	protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");
	/**
	 * Field key of the model F7. It is a compile-time constant, which lets propertyChanged use it
	 * directly as a switch label.
	 */
	private static final String model = "model";
	protected static final String ROWLLIST = "llist";
	protected static final String LFOCUS = "lfocus";
	/**
	 * Page cache key checked by the export: when its value is "detail_link",
	 * AbjustExportUtil.export receives true for that flag.
	 */
	protected static final String DISPLAY_FLAG = "display_flag";

	/**
	 * Close-callback ids for the target-period selection dialog; closedCallBack routes both of
	 * them to handleActionECs.
	 */
	public static final String action_elim = "action_elim";
	public static final String action_continue = "action_continue";
	public static final String f7CACHEKEY = "f7Cache";
	/**
	 * Toolbar keys for batch journal-type conversion. All three reach batchChangeJournalType,
	 * which maps each one to its allowed source types and its target type.
	 */
	public static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
	public static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
	public static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";

	// 组织tab,分录tab页区别
	public static final String entityTreeSign = "entity";
	/**
	 * Each sign selects, through the ItreeListPage helpers, its own tree view key, tree cache key
	 * and selected-id slot. That is why every tree operation takes one of these two values.
	 */
	public static final String caltlogTreeSign = "caltlog";

	/**
	 * Built lazily by getCtx from the F7 values on first use. This class never clears it
	 * afterwards, so it keeps the model, scenario, year and period that were current when it was
	 * first requested.
	 */
	private AdjustOperationContext ctx;

	/**
	 * Callback ids for the share-setting result, the share-search dialog and the delete
	 * confirmation; closedCallBack and confirmCallBack compare against these.
	 */
	private static final String btn_sharesetting = "btn_sharesetting";
	private static final String btn_shareentrysearch = "btn_shareentrysearch";
	private static final String action_delete = "action_delete";

	/**
	 * Registers the list and filter-container hooks first. It then marks scenario, year, period
	 * and currency as single-member F7s restricted to leaf members, through the base-class
	 * helpers.
	 */
	public void initialize() {
		super.initialize();
		initializeBillList();
		initializeFilterContainer();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	/**
	 * Attaches this plugin's handlers to the bill list control. Both initialize and
	 * registerListener call it, so the list is always bound to bcm_rptadjust and these handlers
	 * before data loads.
	 */
	private void initializeBillList() {
		BillList billList = (BillList) getView().getControl("billlistap");
		billList.setBillFormId(getBillFormId());
		billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
		billList.addCreateListColumnsListener(this::beforeCreateListColumns);
		billList.addBeforePackageDataListener(packageDataEvent -> beforePackageData(packageDataEvent));
		billList.addSetFilterListener(this::setFilter);
		billList.addPackageDataListener(this::packageData);
		billList.addHyperClickListener(this::hyperLinkClick);
	}

	/**
	 * Entity id shared by the bill list, the filter container and the ListUserConfig entry that
	 * stores page size.
	 */
	public String getBillFormId() {
		return "bcm_rptadjust";
	}

	/**
	 * Configures the filter container with the bill form, a localized title, F7 hooks for filter
	 * fields, and the init and search listeners. Shared filter schemes are turned off.
	 */
	private void initializeFilterContainer() {
		FilterContainer fc = (FilterContainer) getControl("filtercontainerap");
		fc.getContext();
		fc.setBillFormId(getBillFormId());
		fc.setTitle(new LocaleString(
				ResManager.loadKDString("调整抵销分录序时簿", "RptAdjustdListPlugin_0", "fi-bcm-formplugin")));
		fc.addBeforeF7SelectListener(this);
		fc.addFilterContainerInitListener(this);
		fc.addAfterSearchClickListener(this);
		fc.setNeedShareScheme(false);
	}

	/**
	 * Repeats the list and filter setup, then adds F7, tree-click, tab and search listeners. Both
	 * trees share treeNodeClick, which tells them apart by the tree view key.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		initializeBillList();
		initializeFilterContainer();

		((BasedataEdit) getControl("cslscheme")).addBeforeF7SelectListener(this);

		((TreeView) getControl(getTreeViewKey(entityTreeSign))).addTreeNodeClickListener(this);
		((TreeView) getControl(getTreeViewKey(caltlogTreeSign))).addTreeNodeClickListener(this);
		((Tab) getControl("tabap")).addTabSelectListener(this);
		((Search) getControl("entitysearchap_entity")).addEnterListener(searchEvent -> {
			// Empty search text does not search: it clears the cached search result list and shows
			// a tip asking for input.
			if (searchEvent.getText() == null || "".equals(searchEvent.getText())) {
				getPageCache().put("resultlist", null);
				getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			} else {
				// The search is case-insensitive: the text is lowercased with a fixed English
				// locale and trimmed. Matches are looked up in the organization tree through that
				// tree's own cache key.
				SearchUtil.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim(), this.getView(),
						this.getPageCache(), (TreeView) this.getControl(getTreeViewKey(entityTreeSign)),
						getTreeCacheKey(entityTreeSign));
			}
		});
		((Search) getControl("entitysearchap_caltlog")).addEnterListener(searchEvent -> {
			if (searchEvent.getText() == null || "".equals(searchEvent.getText())) {
				getPageCache().put("resultlist", null);
				getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			} else {
				// Same search as the organization tree, but against the category tree and its
				// cache key, so the two trees keep separate results.
				SearchUtil.searchMember(searchEvent.getText().toLowerCase(Locale.ENGLISH).trim(), this.getView(),
						this.getPageCache(), (TreeView) this.getControl(getTreeViewKey(caltlogTreeSign)),
						getTreeCacheKey(caltlogTreeSign));
			}
		});
		// Previous and next buttons for both trees; click(EventObject) dispatches each pair to its
		// own tree.
		addClickListeners("searchbefore", "searchnext", "searchbefore_caltlog", "searchnext_caltlog");
	}

	/**
	 * In merge view, audited records are filtered out before the first bind. The isBeforeBindData
	 * flag then lets filterContainerInit set matching default status values in the filter panel.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList list = (BillList) getControl("billlistap");
		if (list != null) {
			if (isMergeOpenView()) {
				list.setClientQueryFilterParameter(new FilterParameter(
						new QFilter("status", "!=", RptAdjustStatusEnum.AUDIT.status()),
						null));
			}
		}
		// Flag read and removed by filterContainerInit. Without it the merge-view status default
		// would not be applied.
		getPageCache().put("isBeforeBindData", "1");
	}

	@Override
	public void filterContainerInit(FilterContainerInitEvent evt) {
		// Applies only in merge view and only once after beforeBindData. The status filter
		// defaults to every RptAdjustStatusEnum value except AUDIT, which matches the client
		// filter set earlier; removing the flag stops later inits from resetting the user's
		// choice.
		FilterColumn filterColumn = evt.getFilterColumn("status");
		if (filterColumn != null && isMergeOpenView()
				&& getPageCache().get("isBeforeBindData") != null) {
			filterColumn.setDefaultValues(Arrays.stream(RptAdjustStatusEnum.values())
					.filter(status -> status != RptAdjustStatusEnum.AUDIT)
					.map(RptAdjustStatusEnum::status)
					.collect(Collectors.toList()));
			getPageCache().remove("isBeforeBindData");
		}
	}

	@Override
	public void click(SearchClickEvent evt) {
		// Rebuilds the list filters from the filter container. For every field named in the custom
		// and scheme filter groups, the event's QFilter becomes part of the client filter, and the
		// fast-search filters become the query filter.
		BillList list = (BillList) getControl("billlistap");
		if(list==null)return;
		List<QFilter> qFiltersClient = new ArrayList<>(16);
		Map<String, List<Map<String, List<Object>>>> filterValues = evt.getFilterValues();
		if (filterValues != null) {
			// Missing groups default to empty lists, so a search with no conditions sets an empty
			// client filter.
			List<Map<String, List<Object>>> schemefilters = filterValues.getOrDefault("schemefilter",
					Collections.emptyList());
			List<Map<String, List<Object>>> commonfilters = filterValues.getOrDefault("customfilter",
					Collections.emptyList());
			// Each group entry lists its fields under "FieldName"; fields for which the event
			// yields no QFilter are skipped.
			commonfilters.forEach(commonfilter -> commonfilter.get("FieldName").forEach(fieldName -> {
				QFilter qFilterApprove = evt.getQFilter(fieldName.toString());
				if (qFilterApprove != null) {
					qFiltersClient.add(qFilterApprove);
				}
			}));
			schemefilters.forEach(schemefilter -> {
				schemefilter.get("FieldName").forEach(fieldName -> {
					QFilter qFilterApprove = evt.getQFilter(fieldName.toString());
					if(qFilterApprove!=null)
						qFiltersClient.add(qFilterApprove);
				});
			});

		}
		// Both parameters are set anew on each search and then the list control is redrawn.
		list.setClientQueryFilterParameter(new FilterParameter(qFiltersClient,null));
		list.setQueryFilterParameter(new FilterParameter(evt.getFastQFilters(),null));
		getView().updateView("billlistap");
	}

	public void click(EventObject evt) {
		super.click(evt);
		// Routes the tree search navigation buttons. Each tree gets its own button pair and cache
		// key so stepping through matches in one tree never moves the other.
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "searchbefore":
			case "searchnext":
				SearchUtil.getLeftOrRight(getPageCache(), getView(), key,
						(TreeView) getControl(getTreeViewKey(entityTreeSign)),
						new String[]{"searchbefore", "searchnext"}, getTreeCacheKey(entityTreeSign));
				break;
			case "searchbefore_caltlog":
			case "searchnext_caltlog":
				SearchUtil.getLeftOrRight(getPageCache(), getView(), key,
						(TreeView) getControl(getTreeViewKey(caltlogTreeSign)),
						new String[]{"searchbefore_caltlog", "searchnext_caltlog"},
						getTreeCacheKey(caltlogTreeSign));
				break;
			default:
				super.click(evt);
		}

	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Entry mode decides the dimension source. Merge, intr and inv views take model, scenario,
		// year, period and org from the caller's custom params; any other entry restores the
		// user's saved selection.
		checkGradeOrgScheme();
		if (isMergeOpenView() || isIntrOpenView() || isInvOpenView()) {
			this.setPageDimForMergeOpenView();
		} else {
			initF7Value();
		}
		// 获取模型id
		long modelId = getModelId();
		// Without a model nothing else can load, so the trees and list stay empty until the user
		// picks one.
		if (modelId == 0L) {
			return;
		}
		// Caches the saved F7 ids as JSON; propertyChanged later updates the scenario, year and
		// period entries in this map.
		Map<String, Object> f7KeyMap = new HashMap<>(16);
		for (String key : f7KEYS) {
			String f7id = UserSelectUtil.getF7SelectId(this.getView(), key);
			if (!StringUtils.isEmpty(f7id)) {
				f7KeyMap.put(key, f7id);
			}
		}
		getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
		// 添加分类的权限缓存
		PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
		/* 复制、共享来源页面的参数初始化 */
		initCopyFromPage();
		// 加载树与列表
		buildLeftTree(entityTreeSign, false);
		// The organization tree is built first, then the category tree. Each build refreshes the
		// other tab's tip label, and the list refresh that follows reads both selected ids.
		buildLeftTree(caltlogTreeSign, false);
		setVisilble();
		refreshBillList();
		// Restores the user's page size that beforeClosed stored for this bill form.
		loadPageRowFromDB();
	}

	/**
	 * 加载树
	 *
	 * @param treeSign
	 */
	private void buildLeftTree(String treeSign, boolean isClearCache) {
		// Clearing the saved path makes findCacheNode fall back to the user's stored organization,
		// or to the root for the category tree.
		if (isClearCache) {
			clearSelectPath(treeSign);
		}
		TreeView treeView = (TreeView) getControl(getTreeViewKey(treeSign));
		// Old view nodes and cached tree JSON are dropped before rebuilding, so nodes from a
		// previous model or period never mix with the new build.
		treeView.deleteAllNodes();
		getPageCache().remove(getTreeCacheKey(treeSign));
		if (entityTreeSign.equals(treeSign)) {
			getPageCache().remove("key_treemodel");
			// The organization tree is built only when scenario, year and period ids are all set.
			// Otherwise the tree stays empty, but the tip on the other tab is still refreshed.
			if (getCtx().getScenarioId() != 0 && getCtx().getFyId() != 0 && getCtx().getPeriodId() != 0) {
				AbstractTreeNode<Object> root = (AbstractTreeNode) initOrgTree(getModelId(),
						(String) this.getModel().getValue("showorgtype"), false, false);
				if (root == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("没有任何成员可加载。", "RptAdjustdListPlugin_126", "fi-bcm-formplugin"));
				} else {
					// A root without children stores "0" as the selected id and returns without
					// the tab refresh. openAddNewAdjustPage and btn_addbytmp reject "0" as no
					// organization.
					if (CollectionUtil.isEmpty(root.getChildren())) {
						setSelectId(treeSign, "0");
						return;
					}
					TreeBuilder.setOpen(root);
					root.SetIsOpened(true);
					// TreeModel builds the view nodes. cache2page stores the model so
					// getResolvedSelectOrgRange and batchGenAutoElim can read it back from the
					// page cache.
					TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
					TreeNode treeNode = treemodel.buildEntryTree(treeView);
					// findCacheNode returns a detached copy that holds only parent and id, so the
					// id is looked up again in the built tree to get the real node to focus.
					TreeNode selectnode = treeNode.getTreeNode(findCacheNode(treeNode, treeSign).getId(), 100);
					treeView.focusNode(selectnode);
					setSelectId(treeSign, selectnode.getId());
					expandAllSelected(selectnode, treeSign);
					// The cached JSON is what SearchUtil searches and navigates.
					getPageCache().put(getTreeCacheKey(treeSign), SerializationUtils.toJsonString(treeNode));
					treemodel.cache2page(getPageCache());
				}
			}
			refreshTabInfo("tabpageap_caltlog");
		} else if (caltlogTreeSign.equals(treeSign)) {
			// The category tree starts from an empty root that buildAdjustCalogTree fills for the
			// model using the page's permission data. Its JSON is cached because
			// getAdjCaltlogQFilter reads it back to collect the selected node's descendants.
			TreeNode treeNode = new TreeNode();
			TemplatePermCrossUtil.buildAdjustCalogTree(getPageCache(), getModelId(), treeNode);
			treeView.addNode(treeNode);
			TreeNode selectnode = findCacheNode(treeNode, treeSign);
			treeView.focusNode(selectnode);
			setSelectId(treeSign, selectnode.getId());
			// Expansion starts from the category root here, while the organization branch starts
			// from the selected node.
			expandAllSelected(treeNode, treeSign);
			getPageCache().put(getTreeCacheKey(caltlogTreeSign), SerializationUtils.toJsonString(treeNode));
			refreshTabInfo("tabpageap_entity");
		}
	}

	private TreeNode findCacheNode(TreeNode treeNode, String treeSign) {
		// Picks the node to select. With a saved path, its last id wins. Otherwise the
		// organization tree uses the user's stored organization and the category tree uses its
		// root.
		String selectnode = null;
		List<String> selectOrgPathList = getSelectPathList(treeSign);
		if (CollectionUtil.isEmpty(selectOrgPathList)) {
			if (entityTreeSign.equals(treeSign)) {
				selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(), getModelId(), false, false);
				// 用户选择组织如果根节点为空或者不存在，需选中组织树的第一个儿子
				if (LongUtil.isvalidLong(selectnode)) {
					IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(),
							LongUtil.toLong(selectnode));
					// The stored organization is replaced by the tree's first child (or the root
					// if there are none) when it is unknown, is the top Entity member, or is
					// absent from this tree.
					if (orgNode == IDNumberTreeNode.NotFoundTreeNode || "Entity".equals(orgNode.getNumber())
							|| treeNode.getTreeNode(selectnode, 999) == null) {
						selectnode = CollectionUtil.isEmpty(treeNode.getChildren()) ? treeNode.getId()
								: ((TreeNode) treeNode.getChildren().get(0)).getId();
					}
				}
			} else {
				selectnode = treeNode.getId();
			}
		} else {
			// The saved path ends with the most recently selected node.
			selectnode = selectOrgPathList.get(selectOrgPathList.size() - 1);
		}
		// Ids not found within depth 999 fall back to the first child or the root, so the method
		// always returns a node.
		TreeNode childTreeNode = treeNode.getTreeNode(selectnode, 999);
		if (childTreeNode == null) {
			childTreeNode = CollectionUtil.isEmpty(treeNode.getChildren()) ? treeNode
					: (TreeNode) treeNode.getChildren().get(0);
		}
		// Only parentid and id are copied and the text is empty; callers use just the id.
		return new TreeNode(childTreeNode.getParentid(), childTreeNode.getId(), "");
	}

	private void expandAllSelected(TreeNode treeNode, String treeSign) {
		// Expands the given node and every node on the path to each saved selection, so a
		// previously chosen deep node is visible again. Nothing happens when no path was saved.
		List<String> selects = getSelectPathList(treeSign);
		if (CollectionUtil.isEmpty(selects)) {
			return;
		}
		TreeView treeView = (TreeView) getControl(getTreeViewKey(treeSign));
		treeView.expand(treeNode.getId());
		for (String nodeid : selects) {
			treeNode.getChildPath(nodeid).forEach(treeView::expand);
		}
	}

	/**
	 * Records the active tab, then updates that tab's label with the other tree's current
	 * selection.
	 */
	public void tabSelected(TabSelectEvent arg0) {
		setActiveTreeTab(arg0.getTabKey());
		refreshTabInfo(getActiveTreeTabKey());
	}

	private void refreshTabInfo(String currentTab) {
		// On the organization tab the label shows the selected category. A category numbered
		// "root" gets a fixed label, and an id with no matching row shows the "none" label.
		if ("tabpageap_entity".equals(currentTab)) {
			Label caltlogtip = (Label) this.getControl("caltlogtip");
			if (null != caltlogtip) {
				Long caltlogId = LongUtil.toLong(getSelectId(caltlogTreeSign));
				DynamicObject caltlogDy = QueryServiceHelper.queryOne("bcm_templatecatalog", "number,name",
						new QFBuilder("id", "=", caltlogId).toArray());
				String name = null;
				if (null == caltlogDy) {
					name = ResManager.loadKDString("无", "RptAdjustdListPlugin_128", "fi-bcm-formplugin");
				} else {
					if ("root".equals(caltlogDy.getString("number"))) {
						name = ResManager.loadKDString("分录分类", "RptAdjustdListPlugin_127", "fi-bcm-formplugin");
					} else {
						name = caltlogDy.getString("name");
					}
				}
				caltlogtip.setText(String.format(ResManager.loadKDString("分类 : %s", "RptAdjustdListPlugin_130",
						"fi-bcm-formplugin"), name));
			}
		} else if ("tabpageap_caltlog".equals(currentTab)) {
			Label orgtip = (Label) this.getControl("orgtip");
			if (null != orgtip) {
				orgtip.setText(String.format(ResManager.loadKDString("组织 : %s", "RptAdjustdListPlugin_129",
								"fi-bcm-formplugin"),
						MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(getSelectId(entityTreeSign)))
								.getName()));
			}
		}
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
		super.beforeCreateListColumns(e);
		// With feature CMTraJur the multiplecurrency column is set to visibility 0.
		if(BlackListUtils.hasFeatureInCm("CMTraJur")){
			for (IListColumn listColumn : e.getListColumns()) {
				if ("multiplecurrency".equals(listColumn.getListFieldKey())) {
					listColumn.setVisible(0);
				}
			}
		}
		// A fixed set of detail, workflow, dimension and amount columns gets visibility 0 with
		// ordering and filtering enabled. scenario.number and belongorg.name get 63, and
		// belongorg.cslscheme.name gets 0.
		for (IListColumn listColumn : e.getListColumns()) {
			if ("id".equals(listColumn.getListFieldKey()) || "cancelsubmitter.name".equals(listColumn.getListFieldKey())
					|| "cancelsubmittime".equals(listColumn.getListFieldKey())
					|| "ratifier.name".equals(listColumn.getListFieldKey())
					|| "ratifytime".equals(listColumn.getListFieldKey())
					|| "cancelratifier.name".equals(listColumn.getListFieldKey())
					|| "cancelratifytime".equals(listColumn.getListFieldKey())
					|| "dseq".equals(listColumn.getListFieldKey()) || "sumary".equals(listColumn.getListFieldKey())
					|| "org".equals(listColumn.getListFieldKey()) || "account".equals(listColumn.getListFieldKey())
					|| "changetype".equals(listColumn.getListFieldKey())
					|| "mycompany".equals(listColumn.getListFieldKey())
					|| "icorg".equals(listColumn.getListFieldKey())
					|| "multigaap".equals(listColumn.getListFieldKey())
					|| "process".equals(listColumn.getListFieldKey())
					|| "entrysource".equals(listColumn.getListFieldKey())
					|| "allshareorg".equals(listColumn.getListFieldKey())
					|| "currencytext".equals(listColumn.getListFieldKey())
					|| "dim1".equals(listColumn.getListFieldKey())
					|| "dim2".equals(listColumn.getListFieldKey())
					|| "dim3".equals(listColumn.getListFieldKey()) || "dim4".equals(listColumn.getListFieldKey())
					|| "dim5".equals(listColumn.getListFieldKey()) || "dim6".equals(listColumn.getListFieldKey())
					|| "debit".equals(listColumn.getListFieldKey()) || "audittrail.name".equals(listColumn.getListFieldKey())
					|| "credit".equals(listColumn.getListFieldKey())) {
				// The casts require debit and credit to be decimal columns. Both are set not to
				// show zero values.
				if ("debit".equals(listColumn.getListFieldKey()) || "credit".equals(listColumn.getListFieldKey())) {
					((DecimalListColumn) listColumn).setNoDisplayScaleZero(false);
					((DecimalListColumn) listColumn).setZeroShow(false);
				}
				listColumn.setColumnOrderAndFilter(true);
				listColumn.setVisible(0);
			} else if ("scenario.number".equals(listColumn.getListFieldKey())) {
				listColumn.setVisible(63);
			} else if ("belongorg.cslscheme.name".equals(listColumn.getListFieldKey())) {
				listColumn.setColumnOrderAndFilter(true);
				listColumn.setVisible(0);
			} else if ("belongorg.name".equals(listColumn.getListFieldKey())) {
				listColumn.setColumnOrderAndFilter(true);
				listColumn.setVisible(63);
			}
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		// Formats only column cells. Category rows numbered "root" show a fixed label, business
		// type codes show their names, and debit and credit go through DynUtils.formatNumber.
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			switch (key) {
				case "templatecatalog.name":
					if (e.getRowData() != null
							&& "root".equals(e.getRowData().getString("templatecatalog.number"))) {
						e.setFormatValue(ResManager.loadKDString("分录分类", "RptAdjustdListPlugin_127", "fi-bcm-formplugin"));
					}
					break;
				case "bussnesstype":
					// The code-to-name map is kept in ThreadCache under a fixed key, so it is
					// loaded once per request thread instead of once per row.
					Map<String, String> bizTypeShow = (Map<String, String>) ThreadCache.get("packageData_bussnesstype",
							() -> {
								return AdjustBusinessTypeUtil.getBizType(getModelId());
							});
					String bt = e.getRowData().getString("bussnesstype");
					// Codes missing from the map keep their raw value.
					if (bizTypeShow.get(bt) != null) {
						e.setFormatValue(bizTypeShow.get(bt));
					}
					break;
				case "debit":
				case "credit":
					// Falls into default, which only breaks.
					DynUtils.formatNumber(e);
				default:
					break;

			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// 初始化自定义的数据源
		args.setListDataProvider(new ListDataProvider() {
			public void setListFields(List<ListField> listFields) {
				// 处理下业务类型的格式
				for (ListField listField : listFields) {
					if ("bussnesstype".equals(listField.getFieldName())) {
						try {
							// Works on a clone of the field property: the clone's combo items are
							// cleared and refilled with one item per business type number and name
							// of the current model.
							ComboProp comboProp = (ComboProp) listField.getSrcFieldProp().clone();
							comboProp.getComboItems().clear();
							Map<String, String> bizNameMap = AdjustBusinessTypeUtil.getBizType(RptAdjustdListPlugin.this.getModelId());
							bizNameMap.forEach((number, name) -> {
								comboProp.getComboItems().add(new ValueMapItem(null, number, new LocaleString(name)));
							});
							listField.setSrcFieldProp(comboProp);
						} catch (Exception e) {
							// Any failure, in the clone or the lookup, becomes a business
							// exception carrying the full throwable text.
							throw new KDBizException(ThrowableHelper.toString(e));
						}
					}
				}
				super.setListFields(listFields);
			}
		});
	}

	/**
	 * 当前选中组织按组织范围展开后，有权限且在组织树中的组织
	 */
	@SDKMark
	protected Set<Long> getResolvedSelectOrgRange() {
		// Resolves the selected organization with the orgscope range through DimensionScope, then
		// narrows the result set in place.
		SchemeContext schemeContext = new SchemeContext(getModelId());
		DimensionScope ds = new DimensionScope(Long.toString(getModelId()), schemeContext.getDimensionByNumber("Entity"));
		String orgscope = (String) this.getValue("orgscope");
		// An empty orgscope, or a value with no matching RangeEnum, falls back to VALUE_10.
		// Example: orgscope "" applies VALUE_10 to the selected org id.
		RangeEnum range = StringUtil.isEmptyString(orgscope) ? RangeEnum.VALUE_10
				: RangeEnum.getRangeByVal(Integer.parseInt(orgscope));
		ds.addDimeMemRange(LongUtil.toLong(getSelectId(entityTreeSign)),
				range == null ? RangeEnum.VALUE_10.getValue() : range.getValue());
		Set<Long> resolveScopeIds = ds.getResolveScopeIds();
		// An empty resolved set, or no cached tree node set, returns the raw resolved ids without
		// permission or tree filtering.
		if (CollectionUtil.isEmpty(resolveScopeIds))
			return resolveScopeIds;
		Set<String> dictNodeSet = TreeModel.getDictNodeSet(this.getPageCache());
		if (CollectionUtil.isEmpty(dictNodeSet))
			return resolveScopeIds;
		Dimension orgDim = schemeContext.getDimensionByNumber("Entity");
		// 先移除无权限的组织
		resolveScopeIds.removeAll(PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(orgDim.getId(),
				orgDim.getEntity(), resolveScopeIds));
		// 再按照页面缓存结果集移除
		resolveScopeIds.removeIf(orgId -> !dictNodeSet.contains(Long.toString(orgId)));
		return resolveScopeIds;
	}

	/**
	 * 分录操作页面上下文信息
	 */
	@SDKMark
	protected AdjustOperationContext getCtx() {
		// Each id comes from its F7 field, and a missing field gives 0. The context is built only
		// once.
		if (ctx == null) {
			long modelId = getObjId(getModel().getValue("model"));
			long cslschemeId = getObjId(getModel().getValue("cslscheme"));
			long scenarioId = getObjId(getModel().getValue("scenario"));
			long yearId = getObjId(getModel().getValue("year"));
			long periodId = getObjId(getModel().getValue("period"));
			ctx = new AdjustOperationContext(modelId, scenarioId, yearId, periodId);
			ctx.setCslId(cslschemeId);
		}
		return ctx;
	}

	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

		// Runs the permission check for this entity before the row is read.
		String entityId = this.getView().getEntityId();
		this.doCheckPermission(entityId, "47150e89000000ac");
		String fieldName = hyperLinkClickEvent.getFieldName();
		BillList list = (BillList) hyperLinkClickEvent.getSource();
		Object pkId = list.getFocusRowPkId();
		// Re-reads the clicked row, so a record deleted since the list loaded gives an error
		// notice instead of opening.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_rptadjust",
				"number,name,status", new QFilter("id", "=", pkId).toArray());
		if (null == dynamicObject) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("当前选中数据已被删除,请刷新。", "RptAdjustdListPlugin_121", "fi-bcm-formplugin"));
			return;
		}
		String number = dynamicObject.getString("number");
		String name = dynamicObject.getString("name");
		OpItemEnum.LOOKUP.getName();
		OpNameMultiLangEnumBridge opNm = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.LOOKUP.getMultiLangEnumBridge(), OpItemEnum.LOOKUP.getCode());
		String objNumber = number + " " + name;
		try {
			// Only the number field opens the record, but the success log is written for any
			// hyperlink field.
			if ("number".equals(fieldName)) {
				openAdjustPage(pkId);
			}
			writeSuccessLog(opNm, objNumber);
		} catch (Exception e) {
			writeFailLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.LOOKUP.getMultiLangEnumBridge(), "look up"), objNumber);
			log.info(e.getMessage());
			throw new KDBizException(e.getMessage());
		}

	}

	private void openAdjustPage(Object pkId) {
		BillList billList = (BillList) getView().getControl("billlistap");
		String proc = "";
		// The model F7 must be set; its id scopes the lookup together with the record id.
		DynamicObject col = (DynamicObject) getModel().getValue(model);
		QFilter qFilter = new QFilter(model, "=", col.getLong("id"));
		qFilter.and("id", "=", pkId);
		DynamicObject solu = QueryServiceHelper.queryOne("bcm_rptadjust",
				"process,entrysource,linkcreatetype",
				qFilter.toArray());
		if (solu != null) {
			proc = solu.getString("process");
			AdjustModel am = getAdjustModel(pkId);
			IFormView mainPageView = this.getView().getMainView();
			IFormView parentView = this.getView().getParentView();
			// Records whose entrysource is SOURCE_LINKAGE or SHARE_LINKAGE open as linkage pages.
			// This changes the page id suffix, the caption and the extra year and period params.
			boolean isLinkagePage = solu.getString("entrysource")
					.equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
					|| solu.getString("entrysource")
					.equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
			// The page id combines the list page id, app id, user id, record id and the
			// link/source suffix. Each record therefore opens in one tab per kind, and a second
			// click activates the existing tab.
			String pageId = getView().getPageId() + this.getBizAppId() + this.getUserId() + "-" + am.getId()
					+ (isLinkagePage ? "link" : "source");
			if (mainPageView == null || mainPageView.getView(pageId) == null) {
				String opentype = getOpenTypeByProcess(proc);
				FormShowParameter param = new FormShowParameter();
				param.setPageId(pageId);
				param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				param.getOpenStyle().setTargetKey("_submaintab_");
				param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
				param.setCustomParam("KEY_SCENARIO_ID", am.getScenarioId());
				param.setCustomParam("opentype", opentype);
				param.setCustomParam(model, col.getLong("id"));
				param.setCustomParam("modelNumber", col.getString("number"));
				param.setCustomParam("OpenSource", "hyperLink");
				param.setCustomParam("selectedNodeId", getSelectId(entityTreeSign));
				param.setCustomParam("process", proc);
				param.setCustomParam("templatecatalog", am != null ? am.getTemplatecatalog() : null);
				param.setCustomParam("inputMode", "summoney");
				DynamicObject cslscheme = (DynamicObject) getModel().getValue("cslscheme");
				param.setCustomParam("cslscheme", cslscheme != null ? cslscheme.getLong("id") : null);
				param.setCustomParam("read", getPageCache().get("read"));
				AdjustModel adjust = null;
				if (am == null) {
					adjust = buildDefaultAdjustModel(null, new AdjustModel());
				} else {
					// A nonzero check record id loads the check record details into the model
					// before it is serialized.
					if (am.getCheckrecordId() != 0L) {
						this.setCheckrecordInfo(am);
					}
					adjust = am;
				}
				// Operation scenario, year and period come from getCtx, that is, the values
				// current when the context was first built.
				param.setCustomParam("op_scene", this.getCtx().getScenarioId());
				param.setCustomParam("op_year", this.getCtx().getFyId());
				param.setCustomParam("op_period", this.getCtx().getPeriodId());
				adjust.put("isIncludeLinkage", isLinkagePage);
				putPermClassCache(adjust, param, pkId);
				if (isLinkagePage) {
					// 联动分录页面：年度、期间传参还需要的参数
					param.setCustomParam("yearNum", MemberReader.findFyMemberById(getModelId(), am.getYearId()).getNumber());
					param.setCustomParam("periodId", am.getPeriodId());
				}
				adjust.setLinkCreateType(solu.getString("linkcreatetype"));

				param.setCustomParam("multiplecurrency", am != null ? am.getMultiplecurrency() : null);
				param.setFormId("bcm_adjustoffset_entry");
				// The largest group index of the record's entries is passed to the entry form.
				int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
				param.setCustomParam("maxgroup", maxgroup);
				param.setCustomParam("isLinkPage", isLinkagePage);
				param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
				// When several rows are selected, all their ids go along as showAdjustList so the
				// entry page can step through them.
				if (billList.getSelectedRows().size() > 1) {
					List<Long> selectPkIdList = billList.getSelectedRows().getBillListSelectedRowCollection().stream()
							.map(p -> LongUtil.toLong(p.getPrimaryKeyValue())).collect(Collectors.toList());
					param.setCustomParam("showAdjustList", ObjectSerialUtil.toByteSerialized(selectPkIdList));
				}
				param.setCaption(isLinkagePage
						? ResManager.loadKDString("联动分录", "RptAdjustdListPlugin_10", "fi-bcm-formplugin")
						: ResManager.loadKDString("调整抵销分录", "RptAdjustdListPlugin_11", "fi-bcm-formplugin"));
				param.setCloseCallBack(new CloseCallBack(this, "openPage"));
				// An organization that is read-only for this user opens the record in VIEW status;
				// otherwise it opens in EDIT.
				if (checkOrgMemberIsOnlyRead(getSelectId(entityTreeSign))) {
					param.setStatus(OperationStatus.VIEW);
				} else {
					param.setStatus(OperationStatus.EDIT);
				}
				// When this list is embedded, the form is shown through the parent view and
				// sendFormAction pushes the pending action to it.
				if (parentView == null) {
					this.getView().showForm(param);
				} else {
					parentView.showForm(param);
					this.getView().sendFormAction(parentView);
				}
			} else {
				IFormView childFormView = mainPageView.getView(pageId);
				childFormView.activate();
				this.getView().sendFormAction(childFormView);
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("该记录已经不存在。", "RptAdjustdListPlugin_9", "fi-bcm-formplugin"));
		}
	}

	private void putPermClassCache(AdjustModel adjust, FormShowParameter param, Object pkId) {
		// Copies the record's permission class onto the model. The page is marked read-only when
		// the id is in the list cached by addPermClassFilter.
		DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_rptadjust", (Long) pkId,
				getModelId());
		if (perm != null) {
			adjust.setPermClass(perm.get("permclass"));
		}
		String readOnly = getPageCache().get("readOnly");
		if (null != readOnly) {
			List<Long> onlyRead = SerializationUtils.fromJsonString(readOnly, List.class);
			if (onlyRead.contains(pkId)) {
				param.setCustomParam("read", "true");
			}
		}
	}

	/**
	 * Entry mode comes from the enterType custom param. Merge, intr and inv views all take their
	 * dimensions from caller params in afterCreateNewData.
	 */
	private boolean isMergeOpenView() {
		return getFormCustomParam("enterType") != null && "mergeView".equals(getFormCustomParam("enterType"));
	}

	private boolean isIntrOpenView() {
		return getFormCustomParam("enterType") != null && "intrView".equals(getFormCustomParam("enterType"));
	}

	private boolean isInvOpenView() {
		return getFormCustomParam("enterType") != null && "invView".equals(getFormCustomParam("enterType"));
	}

	private void setPageDimForMergeOpenView() {
		// The caller must pass all five ids as Long values; the period id is read from the
		// "perioId" key.
		final long modelId = (Long) getFormCustomParam("modelId");
		final long scenarioId = (Long) getFormCustomParam("scenarioId");
		final long yearId = (Long) getFormCustomParam("yearId");
		final long periodId = (Long) getFormCustomParam("perioId");
		final long orgId = (Long) getFormCustomParam("selectedOrgid");
		// model--体系
		getModel().setValue("model", modelId);
		// scenario--情景
		getModel().setValue("scenario", scenarioId);
		// year--年份
		getModel().setValue("year", yearId);
		// period--期间
		getModel().setValue("period", periodId);
		// 回写页面缓存
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		// The org view is taken from the selected organization's member row, so the list and tree
		// match the organization the caller opened.
		getModel().setValue("cslscheme", QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
						new QFilter[]{new QFilter("id", "=", orgId)}).get("cslscheme"));
		this.setSelectId(entityTreeSign, orgId + "");
	}

	private void setVisilble() {
		// Later setVisible calls override earlier ones for the same key, so btn_createlinkage ends
		// up governed by the last feature check that applies to it.
		this.getView().setVisible(isCM017(), "btn_createlinkage");
		this.getView().setVisible(!BlackListUtils.hasFeatureInCm("CMTraJur"), "btn_entrysearch",
				"btn_createlinkage", "btn_sharefromother", "btn_shareentrysearch", "adjustcvtsetting");
		// The currency field is shown only on copy-from pages, where initCopyFromPage sets it.
		this.getView().setVisible(isCopyFrom(), "currency");
		this.getView().setVisible(!BlackListUtils.hasFeatureInCm("CMLink"), "btn_entrysearch",
				"btn_createlinkage", "btn_detail_link", "btn_checkTarLinkRepeat");
	}

	protected void initF7Value() {
		// Restores the dimension F7s from the user's saved selection. A caller-supplied
		// selectedOrgid then sets the cslscheme from that org, saves the org as the user's choice
		// and selects it in the tree.
		refreshBillByUserSelect(dimKeys, false);
		String selectedOrgid = (String) getFormCustomParam("selectedOrgid"); // 页面打开获取当前选择组织
		if (StringUtil.isEmptyString(selectedOrgid)) {
			// Without a caller org, the org view is initialized from the model's default.
			initCslschemeValue(String.valueOf(getModelId()), false);
		} else {
			getModel().setValue("cslscheme", QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
					new QFilter[]{new QFilter("id", "=", LongUtil.toLong(selectedOrgid))}).get("cslscheme"));
			UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedOrgid);
			setSelectId(entityTreeSign, selectedOrgid);
		}
	}

	protected boolean isShareFrom() {
		return this.getView().getPageId().startsWith("shareFrom");
	}

	protected boolean isCopyFrom() {
		return this.getView().getPageId().startsWith("copyFrom");
	}

	private void initCopyFromPage() {
		// Copy-from pages hide the filter panel, lock the model and take model, year, scenario,
		// period and cslscheme from the opener's params. Currency is set to the model's DC member.
		if (this.getView().getPageId().startsWith("copyFrom")) {
			this.getView().setVisible(false, new String[]{"flexpanelap"});
			this.getView().setEnable(false, new String[]{"model"});
			FormShowParameter parameter = this.getView().getFormShowParameter();
			this.getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
			this.getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree"));
			this.getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember"));
			this.getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree"));
			this.getModel().setValue("cslscheme", parameter.getCustomParam("cslscheme"));
			this.getModel().setValue("currency",
					MemberReader.findCurrencyMemberByNum(getCurModelNumber(), "DC").getId());

			// lastPeriod holds a year number and a period number, which replace the passed year
			// and period. When its year entry is null the passed values stay.
			String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(getCurModelNumber(),
					((DynamicObject) this.getModel().getValue("year")).getString("number"),
					((DynamicObject) this.getModel().getValue("period")).getString("number"), true);
			if (lastPeriod[0] != null) {
				this.getModel().setValue("year", MemberReader.findFyMemberByNum(getCurModelNumber(), lastPeriod[0]).getId());
				this.getModel().setValue("period",
						MemberReader.findPeriodMemberByNum(getCurModelNumber(), lastPeriod[1]).getId());
			}
		} else if (this.isShareFrom()) {
			this.getView().setVisible(false, new String[]{"flexpanelap"});
			this.getView().setEnable(false, new String[]{"model", "scenario", "period", "year"});
			FormShowParameter parameter = this.getView().getFormShowParameter();
			this.getModel().setValue("model", parameter.getCustomParam("KEY_MODEL_ID"));
			this.getModel().setValue("year", parameter.getCustomParam("bcm_fymembertree"));
			this.getModel().setValue("scenario", parameter.getCustomParam("bcm_scenemember"));
			this.getModel().setValue("period", parameter.getCustomParam("bcm_periodmembertree"));
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if ("cslscheme".equals(propertyName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			// Emptying cslscheme is undone by restoring the old id, so the field can't be cleared.
			if (newValue == null && oldValue != null) {
				this.getModel().setValue(e.getProperty().toString(), oldValue.getLong("id"));
				return;
			}
		}
		// Changing the org display type rebuilds the organization tree with its saved path
		// cleared.
		if ("showorgtype".equals(propertyName)) {
			buildLeftTree(entityTreeSign, true);
		} else if (model.equals(propertyName) || "scenario".equals(propertyName) || "year".equals(propertyName)
				|| "period".equals(propertyName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			String key = e.getProperty().getName();

			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
			// The same restore rule keeps model, scenario, year and period from being cleared;
			// selecting the same record again does nothing.
			if (newValue == null && oldValue != null) {
				this.getModel().setValue(e.getProperty().toString(), oldValue.getLong("id"));
				return;
			}
			if (newValue != null && oldValue != null) {
				if (newValue.getPkValue().equals(oldValue.getPkValue()))
					return;
			}
			switch (key) {
				case model:
					loadPageRowFromDB();
					// Publishes the new model id in ThreadCache under getModelId.
					ThreadCache.put("getModelId", newValue == null ? "0" : newValue.getLong("id"));
					// Copy-from and share-from pages skip propagating the change to the other
					// dimensions, since their values come from the opener.
					if (!isCopyFrom() && !this.isShareFrom()) {
						propertyChangedModelUse(dimKeys);
					}
					refreshCommonDim();
					this.getView().setVisible(this.isCM017(), "btn_createlinkage");
					// 添加分类的权限缓存
					PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog",
							String.valueOf(this.getModelId()));
					// 加载树与列表
					buildLeftTree(entityTreeSign, true);
					buildLeftTree(caltlogTreeSign, true);
					refreshBillList();
					break;
				case "period":
				case "year":
				case "scenario":

					if (!isCopyFrom() && !this.isShareFrom()) {
						// When propertyChangedDimUse returns false, the handler stops before the
						// cache update and the refresh.
						Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
						if (!isSureReturn) return;
					}

					// Keeps the cached F7 id map in step: a new value overwrites the key and a
					// cleared value removes it.
					String f7Str = getPageCache().get(f7CACHEKEY);
					Map<String, Object> f7KeyMap = new HashMap<>();
					if (f7Str != null) {
						f7KeyMap = SerializationUtils.fromJsonString(f7Str, Map.class);
					}
					if (newValue != null) {
						f7KeyMap.put(key, newValue.getLong("id"));
					}else {
						f7KeyMap.remove(key);
					}

					getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
					// Drops the cached radifyPerm entry, then rebuilds only the organization tree,
					// keeping its saved path. The category tree does not depend on period.
					getPageCache().remove("radifyPerm");
					buildLeftTree(entityTreeSign, false);
					refreshBillList();
					break;
			}
		} else if ("cslscheme".equals(propertyName)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (!isCopyFrom() && !this.isShareFrom()) {
				// Saves the user's org-view choice, except on copy-from and share-from pages.
				saveUserChangedCslscheme(newValue);
			}
			// 刷新组织树
			buildLeftTree(entityTreeSign, true);
			// 刷新列表
			refreshBillList();
		} else if ("orgscope".equals(propertyName)) {
			// A scope change only needs a list refresh, since the tree stays the same.
			RptAdjustdListPlugin.this.refreshBillList();
		}
	}

	public void beforeClosed(BeforeClosedEvent e) {
		// Stores the current page size per user for this bill form, which loadPageRowFromDB reads
		// on the next open, and clears this page's row cache.
		BillList billList = (BillList) getView().getControl("billlistap");
		ListUserConfig listUserConfig = new ListUserConfig();
		listUserConfig.setPageRows(billList.getPageRow());
		listUserConfig.store(billList.getBillFormId());
		PageRowCacheUtils.clearPageRowcache(getView().getPageId());
	}

	// 刷新列表
	protected void refreshBillList() {
		// Passing nulls means no extra header or entry filters beyond the dimensions, org range
		// and category.
		refreshRigthList(null, null);
	}

	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		Object pkId = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
		// Opens the record in EDIT status and cancels the default double-click behavior.
		openRptAdjustEntry(OperationStatus.EDIT, getAdjustModel(pkId));
		evt.setCancel(true);
	}

	@Override
	protected AdjustModel getAdjustModel(Object pkId) {
		AdjustModel adjust = null;
		try {
			// Any Throwable from the base lookup, errors included, is rethrown as a business
			// exception with its message.
			adjust = super.getAdjustModel(pkId);
			return adjust;
		} catch (Throwable t) {
			throw new KDBizException(t.getMessage());
		}
	}

	// 设置筛选
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 去掉涉及分录明细(adjustdata)字段的过滤条件
		List<QFilter> qfList = new ArrayList<>(e.getQFilters().size());
		e.getQFilters()
				.forEach(p -> p.recombine().forEach(qf -> {
					if (!qf.getProperty().contains("adjustdata") && !qf.getNests(true)
							.stream()
							.anyMatch(q -> q.getFilter().getProperty().contains("adjustdata"))) {
						qfList.add(qf);
					}
				}));
		e.setQFilters(qfList);
		// With no model the list gets the condition 1=0 and returns no rows; the permission filter
		// is then skipped.
		if (getModelId() == 0) {
			e.getQFilters().add(new QFilter("1", "=", 0));
			return;
		}
		dealSpecialField(e);
		addPermClassFilter(e);
	}

	private void dealSpecialField(SetFilterEvent e) {
	}

	private void addPermClassFilter(SetFilterEvent e) {
		// Clears the cached permission lists first, so a model manager never inherits lists left
		// over from an earlier filter pass.
		getPageCache().remove("readOnly");
		getPageCache().remove("read");
		getPageCache().remove("noPerm");
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		if (!modelManager) {
			// For non-managers, ids under key "1" are excluded from the list and cached as noPerm.
			// Ids under key "2" are cached as readOnly for putPermClassCache.
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getModelId()), String.valueOf(getUserId()));
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds)) {
				QFilter qFilter = new QFilter("id", "not in", noPermIds);
				e.getQFilters().add(qFilter);
				getPageCache().put("noPerm", SerializationUtils.toJsonString(noPermIds));
			}
			// Guava's multimap get returns an empty list, never null, so non-managers always get a
			// readOnly entry, possibly an empty JSON array.
			if (null != map.get("2")) {
				getPageCache().put("readOnly", SerializationUtils.toJsonString(map.get("2")));
			}
		}
	}

	private QFilter getAdjCaltlogQFilter() {
		String caltlogTreeCache = getPageCache().get(getTreeCacheKey(caltlogTreeSign));
		// With no cached category tree the filter is 1!=1, which matches no rows.
		if (StringUtil.isEmptyString(caltlogTreeCache)) {
			return new QFilter("1", "!=", 1);
		}
		TreeNode treeNode = SerializationUtils.fromJsonString(caltlogTreeCache, TreeNode.class);
		String caltlogId = getSelectId(caltlogTreeSign);
		// 查询根目录时，包含未分类的分录
		Set<Long> ids = new HashSet<>(16);
		// Selecting the root adds 0, so records without a category match too.
		if (StringUtil.equals(caltlogId, treeNode.getId())) {
			ids.add(0L);
		}
		treeNode = treeNode.getTreeNode(caltlogId, 999);
		if (treeNode == null) {
			// A selected id missing from the cached tree also yields a filter that matches
			// nothing.
			return new QFilter("1", "!=", 1);
		}
		Set<Long> noPermList = PermClassCache.getPermClassIds(getModelId(), "bcm_templatecatalog", DataTypeEnum.NO);

		// Walks the selected subtree to depth 999 and keeps each catalog unless it is in the
		// user's no-permission set; 0 is always kept. Example: children A (permitted) and B (no
		// permission) keep A and drop B.
		treeNode.iterate(999, p -> {
			Long catalogId = LongUtil.toLong(p.getId());
			if (catalogId == 0 || !noPermList.contains(catalogId)) {
				ids.add(catalogId);
			}
		});
		QFilter catalogFilter = new QFilter("templatecatalog.id", "in", ids);
		// When 0 is present, records whose templatecatalog.number is null also match, covering
		// entries with no category link.
		if (ids.contains(0L)) {
			catalogFilter.or("templatecatalog.number", "is null", null);
		}
		return catalogFilter;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Every F7 except the model one requires a model; without it the selection is stopped with
		// an exception.
		String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		if (!this.getModelSign().equals(key) && getModelId() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin"));
		}
		// The org-view F7 never offers DefaultRateScheme.
		if ("cslscheme".equals(key)) {
			((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters()
					.add(new QFilter("number", "!=", "DefaultRateScheme"));
		}
		super.beforeF7Select(beforeF7SelectEvent);
	}

	public void beforeF7Select(BeforeFilterF7SelectEvent e) {
		// Reuses the field F7 rules for filter-container fields. The detail. prefix is stripped, a
		// throwaway BasedataEdit with that key runs through beforeF7Select, and its filters plus
		// model=current are applied. Example: detail.account is checked as account.
		String realFieldName = e.getFieldName().replace("detail.","");
		BasedataEdit fieldEdit = new BasedataEdit();
		fieldEdit.setFieldKey(realFieldName);
		fieldEdit.setKey(realFieldName);

		BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(fieldEdit, -1, null);
		beforeF7SelectEvent.setFormShowParameter(new ListShowParameter());
		beforeF7Select(beforeF7SelectEvent);
		List<QFilter> qFilterList = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
				.getListFilterParameter().getQFilters();

		qFilterList.add(new QFilter("model", "=", getModelId()));
		e.setQfilters(qFilterList);
	}

	protected void moveAdjReport() {
		BillList billList = (BillList) getView().getControl("billlistap");
		// Needs at least one selected row; the dialog opens only when at least one selected id
		// still exists.
		if(billList.getSelectedRows().isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的模板记录。",
					"RptAdjustdListPlugin_13", "fi-bcm-formplugin"));
			return;
		}
		if (QueryServiceHelper.exists("bcm_rptadjust", new QFBuilder("id", "in", billList.getSelectedRows().getPrimaryKeyValues()).toArray())) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_templatemove_adjust");
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");
			// The target picker is limited to adjustment catalogs or top-level nodes whose parent
			// id is 0.
			QFilter catalogtype = new QFilter("catalogtype", "=",
					TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", "0");
			showParameter.setCustomParam("cataLogType", catalogtype.recombine());
			showParameter.setCustomParam("entryentity", "bcm_rptadjust");
			showParameter.setCustomParam("cataLogEntryentity", "bcm_templatecatalog");
			showParameter.setCustomParam("nodeid", getSelectId(caltlogTreeSign));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(ResManager.loadKDString("移动到", "RptAdjustdListPlugin_136", "fi-bcm-formplugin"));
			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 撤销提交、批准操作和提交批准的是同一个权限
	 *
	 * @param opkey 操作的权限值
	 */
	@Override
	public void checkPerm(String opkey) {
		// Example: btn_cancel_ratify is checked as btn_ratify; any other key passes unchanged.
		if ("btn_cancel_submit".equals(opkey)) {
			opkey = "btn_submit";
		} else if ("btn_cancel_ratify".equals(opkey)) {
			opkey = "btn_ratify";
		}
		super.checkPerm(opkey);
	}

	/**
	 * 工具栏按钮点击，体系、情景、财年、期间、组织视图均已选择时才执行
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) this.getControl("billlistap");
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		DynamicObject csl = (DynamicObject) this.getModel().getValue("cslscheme");
		if (model == null || year == null || scenario == null || period == null || csl == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("体系、情景、财年、期间、组织视图为必选项。", "RptAdjustdListPlugin_14", "fi-bcm-formplugin"));
			return;
		}
		// The selected organization is read once here for the lock checks below; the other
		// branches read getSelectId again.
		Long selectOrgId = LongUtil.toLong(getSelectId(entityTreeSign));
		switch (itemKey) {
			// 管理调整分录分类
			case "btn_catalog":
				showAdjManger();
				break;
			case "btn_mix":
				mixAdjustOperation();
				break;
			case "btn_move":
				moveAdjReport();
				break;
			// 分录搜索
			case "btn_detailed":
				showDetailList(itemKey);
				break;
			// 联查调整分录
			case "btn_detail_link":
				showDetailList(itemKey);
				break;
			case "btn_copyfrom":
				showCopyFrom();
				break;
			// 共享其他分录
			case "btn_sharefromother":
				showShareFromOther();
				break;
			case btn_shareentrysearch:
				openShareSearchPage();
				break;
			case "btn_addnew":
				// New records need write permission on the selected organization and no merge
				// quote lock for the org in this scenario, year and period.
				if (!PermissionServiceImpl.getInstance(getModelId())
						.hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
								LongUtil.toLong(getSelectId(entityTreeSign)))) {
					throw new KDBizException(ResManager.loadKDString("当前组织无写入权限，无法进行操作。",
							"RptAdjustdListPlugin_135", "fi-bcm-formplugin"));
				}
				if (MergeControlHelper.isQuoteLocked(getCtx().getModelId(), getCtx().getScenarioId(),
						getCtx().getFyId(), getCtx().getPeriodId(), selectOrgId)) {
					IDNumberTreeNode selectOrgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(),
							"Entity", selectOrgId);
					// The lock message is built by the scene version validator from the org number
					// and the year and period numbers.
					throw new KDBizException(
							AdjustSceneVersionValidator.packErrorMsg(selectOrgNode.getNumber(), getCtx().getFyNum(),
									getCtx().getPeriodNum()));
				}
				openAddNewAdjustPage();
				break;
			case "btn_addbytmp":
				// Template-based creation also rejects the "0" id left when the organization tree
				// has no children.
				if ("0".equals(getSelectId(entityTreeSign))) {
					throw new KDBizException(ResManager.loadKDString("选中组织Id不存在。", "RptAdjustdListPlugin_131",
							"fi-bcm-formplugin"));
				}
				if (!PermissionServiceImpl.getInstance(getModelId())
						.hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
								LongUtil.toLong(getSelectId(entityTreeSign)))) {
					throw new KDBizException(ResManager.loadKDString("当前组织无写入权限，无法进行操作。",
							"RptAdjustdListPlugin_135", "fi-bcm-formplugin"));
				}
				if (MergeControlHelper.isQuoteLocked(getCtx().getModelId(), getCtx().getScenarioId(),
						getCtx().getFyId(), getCtx().getPeriodId(), selectOrgId)) {
					IDNumberTreeNode selectOrgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(),
							"Entity", selectOrgId);
					throw new KDBizException(
							AdjustSceneVersionValidator.packErrorMsg(selectOrgNode.getNumber(), getCtx().getFyNum(),
									getCtx().getPeriodNum()));
				}
				ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_adjusttemplate", false);
				lsp.setBillFormId("bcm_adjusttemplate");
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(),
						LongUtil.toLong(getSelectId(entityTreeSign)));
				// The template list is limited to this model and to business types valid for the
				// selected org, which depend on whether it is a leaf.
				List<Pair<LocaleString, String>> bussinessTypeList = AdjustModelUtil.getBussinessType(getModelId(), orgNode.isLeaf());
				QFilter listFilterParameter = new QFilter("model", "=", getModelId());
				listFilterParameter.and("bussnesstype", "in",
						bussinessTypeList.stream().map(p -> p.p2).collect(Collectors.toList()));

				// Non-admins also exclude templates in their no-permission class.
				if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
					listFilterParameter.and("id", "not in", PermClassEntityHelper.getPermissionMapBatch("bcm_adjusttemplate", getModelId() + "", getUserId() + "")
							.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
				}
				lsp.getListFilterParameter().setFilter(listFilterParameter);
				lsp.setCloseCallBack(new CloseCallBack(this, "addbytmp"));
				this.getView().showForm(lsp);
				break;
			case "btn_refresh":
				buildLeftTree(entityTreeSign, false);
				buildLeftTree(caltlogTreeSign, false);
				refreshBillList();
				break;
			case "btn_delete":
				doDelete();
				break;
			case "btn_search":
				showSearchView();
				break;
			case "btn_continue":
				// 沿续
				String caption = ResManager.loadKDString("延续", "RptAdjustdListPlugin_50", "fi-bcm-formplugin");
				openAdjustSelectPage(action_continue, caption);
				break;
			case "btn_elim":
				openAdjustSelectPage(action_elim, AdjustOperTypeEnum.CHARGEOPERATION.getName());
				break;
			case "btn_audit":
				// CM046：审核链模式，实现自动审核单据操作，非审核链模式走之前的审核单据操作
				if (ConfigServiceHelper.getBoolParam(getModelId(), "CM046")) {
					//开启审核规则且审核链模式
					flowStatusClickEvent(AdjustOperTypeEnum.AUTOAUDITOPERATION, false);
				} else {
					//开启审核规则且非审核链模式
					flowStatusClickEvent(AdjustOperTypeEnum.AUDITOPERATION, false);
				}
				break;
			case "btn_ratify":
			case "btn_submit":
			case "btn_autoaudit":
				// getEnumByOperation maps the toolbar key to its operation type; the cancel group
				// below passes true to pick the cancel operation.
				flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), false);
				break;
			case "btn_back":
			case "btn_cancel_submit":
			case "btn_cancel_ratify":
				flowStatusClickEvent(AdjustOperTypeEnum.getEnumByOperation(itemKey), true);
				break;
			case "btn_adddiffentry":
				Map<String, Object> f7KeyMap = collectDimensionF7Map();
				// The earlier null checks guarantee all four ids are present, so the map lookups
				// are never null here.
				Object[] adjustids = billList.getSelectedRows().getPrimaryKeyValues();
				if (adjustids.length > 0) {
					OperationResult op = AdjustConvertUtil.calRateDiff((Long) f7KeyMap.get("model"),
							(Long) f7KeyMap.get("scenario"), (Long) f7KeyMap.get("year"), (Long) f7KeyMap.get("period"),
							Arrays.stream(adjustids).map(p -> (Long) p).collect(Collectors.toSet()));
					// Success shows a notification; a failure writes per-row success or failure
					// logs through handleOperationLog, which also refreshes the list.
					if (op.isSuccess())
						this.getView().showSuccessNotification(
								ResManager.loadKDString("汇率差计算已完成。", "RptAdjustdListPlugin_138", "fi-bcm-formplugin"));
					else {
						handleOperationLog(op,
								ResManager.loadKDString("汇率差计算", "RptAdjustdListPlugin_17", "fi-bcm-formplugin"));
					}
					// A success operation-log entry is written in both cases.
					OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("汇率差计算", "RptAdjustdListPlugin_17", "fi-bcm-formplugin", "calculateRateDiff");
					writeSuccessLog(opName, ResManager.loadKDString("汇率差计算已完成。", "RptAdjustdListPlugin_138", "fi-bcm-formplugin"));
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_18", "fi-bcm-formplugin"));
				}
				break;
			case "btn_invannacc":
				FormShowParameter para = new FormShowParameter();
				para.setFormId("bcm_invelimannacc");
				para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				Map<String, Object> params = new HashMap<String, Object>(16);
				params.put("model", getModelId());
				para.setCustomParams(params);
				this.getView().showForm(para);
				break;
			// 生成延续分录
			case "btn_gencontinue":
				// Continuation tasks are dispatched without waiting, so this refresh shows the
				// list before they finish; the log page refreshes again when closed.
				generateContinueJournal();
				refreshBillList();
				break;
			case "btn_continuehis":
				openContinueAdjustHisPage();
				break;
			case ACTION_NORMAL_TO_PERIOD:
			case ACTION_NORMAL_TO_YEAR:
			case ACTION_CONTINUE_TO_NORMAL:
				batchChangeJournalType(evt.getItemKey());
				break;
			case "btn_export":
				isNotHwP002Export();
				break;
			case "btn_import":
				importExcel();
				break;
			case "btn_batch_export":
				showBatchExportView();
				break;
			case "btn_export_byplan":
				batchExportByPlan();
				break;
			case "btn_createlinkage":
				ListSelectedRowCollection colls = billList.getSelectedRows();
				// The confirmation dialog's result comes back as "confirm_creatlinkage"; a return
				// value of "2" is passed on as isKeepModified.
				if (colls != null && colls.size() > 0) {
					FormShowParameter parameter = new FormShowParameter();
					parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
					parameter.setFormId("bcm_confirm_creatlinkage");
					parameter.setCaption(
							ResManager.loadKDString("生成联动分录", "RptAdjustdListPlugin_26", "fi-bcm-formplugin"));
					parameter.getOpenStyle().setShowType(ShowType.Modal);
					this.getView().showForm(parameter);
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
					return;
				}
				break;
			case "btn_save":
				ListSelectedRowCollection selectRows = billList.getSelectedRows();
				// The save dialog returns an AdjustDataSaveParam through "bcm_adjust_save", and
				// closedCallBack then saves the rows still selected.
				if (selectRows != null && !selectRows.isEmpty()) {
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("bcm_adjust_save");
					showParameter.setCustomParam("model", getModelId());
					showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_adjust_save"));
					showParameter.getOpenStyle().setShowType(ShowType.Floating);
					this.getView().showForm(showParameter);
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_28", "fi-bcm-formplugin"));
					return;
				}
				break;
			case "showoperlog":
				FormShowParameter para1 = new FormShowParameter();
				para1.setFormId("bcm_modelolap_recordpage");
				// 加载当前体系
				para1.setCustomParam("model", getModelId());
				para1.setCustomParam("adjust", true);
				para1.setCaption(ResManager.loadKDString("操作日志", "RptAdjustdListPlugin_31", "fi-bcm-formplugin"));
				para1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(para1);
				break;
			case "showdimoperlog":
				FormShowParameter para2 = new FormShowParameter();
				para2.setFormId("bcm_showdetailoplog");
				// 加载当前体系
				para2.setCustomParam("model", getModelId());
				para2.setCustomParam("scenario", getCtx().getScenarioId());
				para2.setCustomParam("year", getCtx().getFyId());
				para2.setCustomParam("period", getCtx().getPeriodId());
				para2.setCaption(
						ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin"));
				para2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(para2);
				break;
			case "btn_showlockList":
				FormShowParameter para3 = new FormShowParameter();
				para3.setFormId("bcm_adjustmutilocklist");
				para3.setCaption(ResManager.loadKDString("网络互斥", "RptAdjustdListPlugin_137", "fi-bcm-formplugin"));
				para3.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(para3);
				break;
			case "showadjusttemplatelist":
				FormShowParameter para4 = new FormShowParameter();
				para4.setFormId("bcm_adjusttemplatelist");
				para4.setCustomParam("model", getModelId());
				para4.setCustomParam("cslscheme", getObjId(getModel().getValue("cslscheme")));
				para4.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(para4);
				break;
			case "btn_checkTarLinkRepeat":
				ListSelectedRowCollection selectRows1 = billList.getSelectedRows();
				// The log page opens before the asynchronous check starts, so it can follow the
				// run from the beginning.
				if (selectRows1 != null && !selectRows1.isEmpty()) {
					Map<String, Object> f7Map = collectDimensionF7Map();
					AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(getModelId(),
							(Long) f7Map.get("scenario"), (Long) f7Map.get("year"), (Long) f7Map.get("period"),
							Arrays.stream(selectRows1.getPrimaryKeyValues()).map(p -> LongUtil.toLong(p)).collect(Collectors.toList()));
					openAdjustOperLog(AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION);
					tarLinkCheckService.asynexcute();
				} else {
					this.getView().showSuccessNotification(ResManager.loadKDString("请选择要操作的数据。",
							"RptAdjustdListPlugin_28", "fi-bcm-formplugin"));
					return;
				}
				break;
			case "adjustcvtsetting":
				openAdjustcvtSetting();
				break;
			case "bcm_createautoelim":
				// Looks up the selected organization by model number; an unknown id stops before
				// the settings dialog opens.
				IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), LongUtil.toLong(getSelectId(entityTreeSign)));
				if (IDNumberTreeNode.NotFoundTreeNode.equals(org)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择组织。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin"));
					return;
				}
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bcm_createautoelimset");
				showParameter.setCustomParam("model", getModelId());
				showParameter.setCustomParam("selectNodeId", getSelectId(entityTreeSign));
				showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_createautoelim"));
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(showParameter);
				break;
			case "btn_adjustbalancecheck":
				ListSelectedRowCollection selectRows2 = billList.getSelectedRows();
				// Same pattern as the repeat check: a balance check over the selected ids for the
				// current scenario, year and period, followed by its log page.
				if (selectRows2 != null && !selectRows2.isEmpty()) {
					Map<String, Object> f7Map2 = collectDimensionF7Map();
					AdjustBalanceCheckReportOperation ser = new AdjustBalanceCheckReportOperation(getModelId(),
							(Long) f7Map2.get("scenario"), (Long) f7Map2.get("year"), (Long) f7Map2.get("period"),
							Arrays.stream(selectRows2.getPrimaryKeyValues()).map(p -> LongUtil.toLong(p)).collect(Collectors.toList()));
					openAdjustOperLog(AdjustOperTypeEnum.CHECK_BALANCE_OPERATION);
					ser.asynexcute();
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_28", "fi-bcm-formplugin"));
					return;
				}
				break;
			case "btn_copy":
				openCopyAdjustPage();
				break;
			default:
				break;
		}
	}

	public void showBatchExportView() {
		DynamicObject cslSchemeDy = (DynamicObject) this.getModel().getValue("cslscheme");
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
		DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
		// Scenario is mandatory. Missing org view, year, period and currency are passed as 0.
		if (sceneDy == null) {
			throw new KDBizException(
					ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin"));
		}
		FormShowParameter fm = new FormShowParameter();
		fm.setParentFormId(this.getView().getFormShowParameter().getFormId());
		fm.setFormId("bcm_adjustbatchexport");
		fm.setCustomParam("KEY_MODEL_ID", getModelId());
		fm.setCustomParam("cslscheme", cslSchemeDy == null ? 0L : cslSchemeDy.getLong("id"));
		fm.setCustomParam("scenario", sceneDy.getLong("id"));
		fm.setCustomParam("year", yearDy == null ? 0L : yearDy.getLong("id"));
		fm.setCustomParam("period", periodDy == null ? 0L : periodDy.getLong("id"));
		fm.setCustomParam("currency", cyDy == null ? 0L : cyDy.getLong("id"));
		Long orgId = LongUtil.toLong(this.getSelectId("entity"));
		// The root, or a "0" left by an empty tree, cannot be exported; the check runs after the
		// other params are filled and stops before showing the form.
		if (orgId == null || orgId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。",
					"ReportListPlugin_84", "fi-bcm-formplugin"));
			return;
		}
		fm.setCustomParam("org", orgId);
		fm.setCustomParam("orgscope", this.getValue("orgscope"));
		fm.setParentPageId(this.getView().getPageId());
		fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(fm);
	}

	/**
	 * 按默认导出方案导出当前组织范围内的分录
	 */
	private void batchExportByPlan() {
		try {
			// The loading mask is removed in finally, so early returns and failures both clear it.
			this.getView()
					.showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7", "fi-bcm-formplugin")));
			// No organization in the resolved range means nothing to export.
			Set<Long> orgSet = this.getResolvedSelectOrgRange();
			if (orgSet.isEmpty()) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("无可导出的分录。", "RptAdjustdListPlugin_139",
								"fi-bcm-formplugin"));
				return;
			}
			AdjustBatchExportPlan plan = AdjustBatchExportPlanHelper.getDefaultExportPlan(getModelId());
			Pair<QFBuilder, String> adjustQfilterPair = getExportAdjustQfilter();
			// Primary keys of records matching the list filter, in the list's sort order.
			Set<Long> adjustIds = QueryServiceHelper
					.queryPrimaryKeys("bcm_rptadjust",
							adjustQfilterPair.p1.toArray(), adjustQfilterPair.p2, -1)
					.stream().map(p -> (Long) p).collect(Collectors.toSet());
			// When the plan includes linkage, records whose linkagelinksource is one of the found
			// ids are added.
			if (plan.isIncludeLink()) {
				Set<Long> linkIds = QueryServiceHelper
						.queryPrimaryKeys("bcm_rptadjust",
								new QFilter("linkagelinksource", "in", adjustIds).toArray(), null, -1)
						.stream().map(p -> (Long) p).collect(Collectors.toSet());
				adjustIds.addAll(linkIds);
			}
			if (adjustIds.isEmpty()) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("无可导出的分录。", "RptAdjustdListPlugin_139",
								"fi-bcm-formplugin"));
				return;
			}
			plan.setAdjustFilter(Pair.onePair(adjustIds, adjustQfilterPair.p2));
			// The export covers only the current period: start and end year and period are the
			// same ids.
			Long yearId = LongUtil.toLong(this.getModel().getValue("year_id"));
			Long periodId = LongUtil.toLong(this.getModel().getValue("period_id"));
			Long sceneId = LongUtil.toLong(this.getModel().getValue("scenario_id"));
			plan.setStartYearId(yearId);
			plan.setEndYearId(yearId);
			plan.setStartPeriodId(periodId);
			plan.setEndPeriodId(periodId);
			plan.setEffectOrgs(orgSet);
			plan.setScenarioId(sceneId);
			List<Pair<Long, Integer>> rangeItems = new ArrayList<>(1);
			// Here orgscope is parsed without a default, so an empty value raises an exception
			// that the catch turns into a business exception.
			rangeItems.add(Pair.onePair(LongUtil.toLong(this.getSelectId("entity")), Integer.parseInt((String) this.getValue("orgscope"))));
			plan.setOrgRange(new QueryOrgRange(false, rangeItems));
			plan.setSelectStatus(new HashSet<>(16));
			getPageCache().remove("download");
			AdjustBatchExportService service = new AdjustBatchExportService(plan);
			// The export runs through the helper, which later reports back through closedCallBack
			// with the "taskcloseback" id.
			AdjustBatchExportPlanHelper.dispatch(service, this);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		} finally {
			this.getView().hideLoading();
		}
	}

	private void openCopyAdjustPage() {
		Map<String, Object> f7Map = collectDimensionF7Map();
		BillList billList = (BillList) this.getControl("billlistap");
		// Starts an asynchronous copy of the selected records, then opens its log page with model,
		// scenario, year and period. Closing that page refreshes the list.
		List<Long> pkIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues())
				.map(p -> LongUtil.toLong(p)).collect(Collectors.toList());
		if (!pkIds.isEmpty()) {
			AdjustCopyOperation acs = new AdjustCopyOperation(getModelId(), (Long) f7Map.get("scenario"),
					(Long) f7Map.get("year"), (Long) f7Map.get("period"), pkIds, false);
			acs.asynexcute();
			Map<String, Object> f7Map3 = new HashMap<>();
			f7Map3.put("model", getModelId());
			f7Map3.put("scenario", (Long) f7Map.get("scenario"));
			f7Map3.put("year", (Long) f7Map.get("year"));
			f7Map3.put("period", (Long) f7Map.get("period"));
			AdjustOperationThreadHelper.openAdjustOperLog(getView(), AdjustOperTypeEnum.COPYOPERATION, f7Map3,
					new CloseCallBack(this, "refreshBillList"));
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_28", "fi-bcm-formplugin"));
		}
	}

	private void mixAdjustOperation() {
		// Unboxing needs scenario, year and period set, which itemClick ensures before calling
		// this.
		final long scenarioId = (Long) this.getModel().getValue("scenario_id");
		final long yearId = (Long) this.getModel().getValue("year_id");
		final long periodId = (Long) this.getModel().getValue("period_id");
		AdjustOperationContext _ctx = new AdjustOperationContext(getModelId(), scenarioId, yearId, periodId);
		BillList billList = (BillList) this.getControl("billlistap");
		List<Long> pkIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues())
				.map(p -> LongUtil.toLong(p)).collect(Collectors.toList());
		// Mixing needs at least two records; with fewer, only a tip is shown.
		if (pkIds.size() < 2) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请至少选择两行数据进行操作。", "RptAdjustdListPlugin_134", "fi-bcm-formplugin"));
		} else {
			AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(_ctx, AdjustOperTypeEnum.MIX_OPERATION, pkIds,
					Maps.newHashMap());
			openAdjustOperLog(AdjustOperTypeEnum.MIX_OPERATION);
		}
	}

	private void openAddNewAdjustPage() {
		Map<String, Object> currentViewFilter = this.getCurrentViewFilter();
		FormShowParameter showParameter = new FormShowParameter();
		// Both the organization and the category must be selected; "0" means none and stops with
		// an exception.
		if ("0".equals(getSelectId(entityTreeSign))) {
			throw new KDBizException(
					ResManager.loadKDString("选中组织Id不存在。", "RptAdjustdListPlugin_131", "fi-bcm-formplugin"));
		}
		showParameter.setCustomParam("selectedNodeId", getSelectId(entityTreeSign));
		if ("0".equals(getSelectId(caltlogTreeSign))) {
			throw new KDBizException(
					ResManager.loadKDString("选中分类Id不存在。", "RptAdjustdListPlugin_132", "fi-bcm-formplugin"));
		}
		showParameter.setCustomParam("caltlogId", getSelectId(caltlogTreeSign));
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("modelNumber", getCurModelNumber());
		// 默认当前模式为组织树
		showParameter.setCustomParam("isOrgTreeType", true);
		showParameter.setCustomParam("cslscheme", currentViewFilter.get("cslscheme"));
		showParameter.setCustomParam("period", currentViewFilter.get("period"));
		showParameter.setCustomParam("scenario", currentViewFilter.get("scenario"));
		showParameter.setCustomParam("year", currentViewFilter.get("year"));
		//新增的时候需要判断当前选中的是否是明细节点
		showParameter.setCustomParam("selectedNodeIsLeaf", isSelectLeafEntity());
		showParameter.setFormId("bcm_adjust_basicinfo");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "newPage"));
		this.getView().showForm(showParameter);
	}

	private void openAdjustcvtSetting() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_adjustcvtsetting");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	private void isNotHwP002Export() {
		// Uses the same filter as the list, or the selected ids, and downloads the returned file
		// when a URL comes back.
		Pair<QFBuilder, String> pair = getExportAdjustQfilter();
		HashMap<String, ArrayList<String>> map = null;
		ResManager.loadKDString("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin");
		OpNameMultiLangEnumBridge opNm = new OpNameMultiLangEnumBridge("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", "export");
		try {
			map = getlogMessageMap();
			String url = AbjustExportUtil.export(getModelId(), getBizAppId(), pair.p1, true,
					"detail_link".equals(getPageCache().get(DISPLAY_FLAG)), pair.p2);
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
				downloadFile(url, "bcm_rptadjust_list", "1G2FW/G3YIL8");
			}
			// Log lines come from the selected rows only, so an export with nothing selected
			// writes none.
			if (map != null) {
				for (ArrayList<String> mv : map.values()) {
					writeSuccessLog(opNm, mv.get(0) + " " + mv.get(1));
				}
			}
		} catch (IOException e) {
			if (map != null) {
				for (ArrayList<String> mv : map.values()) {
					writeFailLog(new OpNameMultiLangEnumBridge("导出", "RptAdjustdListPlugin_21", "fi-bcm-formplugin", "export"), mv.get(0) + " " + mv.get(1));
				}
			}
			log.error("export adjust record error.", e);
			throw new RuntimeException(e);

		}
	}

	private Pair<QFBuilder, String> getExportAdjustQfilter() {
		BillList billList = (BillList) getControl("billlistap");
		// All four F7 ids are required and become equality conditions.
		QFBuilder qfBuilder = new QFBuilder();
		for (String key : f7KEYS) {
			Object f7Id = getModel().getValue(key + "_id");
			if (Objects.isNull(f7Id)) {
				throw new KDBizException(
						ResManager.loadKDString("体系情景财年期间不能为空。", "RptAdjustdListPlugin_20", "fi-bcm-formplugin"));
			}
			qfBuilder.add(key, "=", f7Id);
		}
		// Selected rows limit the export to their ids. Otherwise, when an org is selected, the
		// list's own refresh filter (org range, category, share rule) applies.
		Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
		if (ids == null || ids.length == 0) {
			if (!StringUtil.isEmptyString(getSelectId(entityTreeSign))) {
				qfBuilder.add(getRefreshRightListFilter(null, null).getQFilters());
			}
		} else {
			qfBuilder.add("id", "in", ids);
		}
		// The order is the list's current sort, or number asc when none is set.
		String orderBy = StringUtils.isEmpty(billList.getEntryState().getSortInfo()) ? "number asc"
				: billList.getEntryState().getSortInfo();
		return Pair.onePair(qfBuilder, orderBy);
	}

	private void importExcel() {
		String msg = ResManager.loadKDString("调整抵销分录", "RptAdjustdListPlugin_24", "fi-bcm-formplugin");
		String plugin = "kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin";
		// Import is handled by the named plugin; the import close is reported under IMPORT_CLOSE.
		invokeOperation("bcm_rptadjust", plugin, msg, "IMPORT_CLOSE");
	}

	private void batchGenAutoElim(String selectedNodeId, AdjustBatchCreateParam param) {
		// The context gets the current cslscheme, which the executor receives with the creation
		// parameters.
		Map<String, Object> f7Map = collectDimensionF7Map();
		final AdjustOperationContext actx = new AdjustOperationContext(getModelId(),
				(Long) f7Map.get("scenario"), (Long) f7Map.get("year"),
				(Long) f7Map.get("period"));
		actx.setCslId((Long) getModel().getValue("cslscheme_id"));
		// 判断选择的组织是否有效，节点是否存在
		IDNumberTreeNode nodeTree = MemberReader.findEntityMemberById(actx.getModelNum(), LongUtil.toLong(selectedNodeId));
		if (nodeTree == IDNumberTreeNode.NotFoundTreeNode) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择组织。", "RptAdjustdListPlugin_120", "fi-bcm-formplugin"));
			return;
		}
		// The organization tree model comes from the page cache written by buildLeftTree; without
		// it nothing runs.
		TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache());
		if (treeModel == null) {
			return;
		}
		ITreeNode<?> node = treeModel.searchByNodeId(selectedNodeId);
		final AtomicInteger count = new AtomicInteger();
		// The count feeds the thread helper's progress. Scope 1 counts only the selected org;
		// otherwise it counts every node visited to depth 10.
		if (param.getScope() == 1) {
			count.set(1);
		} else {
			node.iterate(10, tree -> {
				count.getAndIncrement();
			});
		}
		// 将节点遍历放到线程里面进行操作
		AdjustOperationThreadHelper.excuteInThread(AdjustOperTypeEnum.CREATEAUTOOPERATION, f7Map, new OperationRunable() {

			public void run(Map<String, Object> f7Map, AdjRecordLog log) {
				AdjustBatchOrgTreeNodeThreadExcute excutor = new AdjustBatchOrgTreeNodeThreadExcute(actx,
						LongUtil.toLong(selectedNodeId), param, log);
				excutor.setOrgTreeNode((OrgTreeNode) node);
				excutor.excute();
			}

			@Override
			public int getCount() {
				return count.get();
			}

		});
	}

	// 管理调整分录分类
	private void showAdjManger() {
		// Opens the category maintenance dialog for this model; on close closedCallBack refreshes
		// the list through its default branch.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		parameter.setCloseCallBack(new CloseCallBack(this, "bcm_adjustmange"));
		parameter.setFormId("bcm_adjustmange");
		parameter.setCaption(
				ResManager.loadKDString("调整抵销分录分类维护", "RptAdjustdListPlugin_34", "fi-bcm-formplugin"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	/**
	 * 查看明细分录
	 */
	public void showDetailList(String key) {
		FormShowParameter formShowParameter = new FormShowParameter();
		// The page id is fixed per list page, so repeat clicks reach the same detail view. An
		// existing view is activated before showForm is called.
		formShowParameter
				.setPageId(this.getView().getPageId() + "bcm_rptadjust_list_dt");
		formShowParameter.setCustomParams(getCurrentViewFilter());
		formShowParameter.setCustomParam("orgId", this.getSelectId(entityTreeSign));
		formShowParameter.setCustomParam("key", key);
		formShowParameter.setFormId("bcm_rptadjust_list_dt");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
		if (this.getView().getMainView() != null) {
			IFormView view = this.getView().getMainView().getView(this.getView().getPageId() + "bcm_rptadjust_list_dt");
			if (view != null) {
				view.activate();
			}
		}
		this.getView().showForm(formShowParameter);
	}

	protected Map<String, Object> getCurrentViewFilter() {
		// Missing fields map to 0, so callers always get five numeric entries.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		DynamicObject cslscheme = (DynamicObject) this.getModel().getValue("cslscheme");
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		long modelId = this.getObjId(model);
		long cslschemeId = this.getObjId(cslscheme);
		long scenarioId = this.getObjId(scenario);
		long yearId = this.getObjId(year);
		long periodId = this.getObjId(period);
		Map<String, Object> map = Maps.newHashMap();
		map.put("KEY_MODEL_ID", modelId);
		map.put("cslscheme", cslschemeId);
		map.put("scenario", scenarioId);
		map.put("year", yearId);
		map.put("period", periodId);
		return map;
	}

	private Long getObjId(Object dy) {
		Predicate<Object> isNull = Predicates.isNull();
		// Null gives 0L, so callers never need a null check on ids.
		return isNull.test(dy) ? 0L : ((DynamicObject) dy).getLong("id");
	}

	/**
	 * 按当前体系重新初始化组织视图
	 */
	private void refreshCommonDim() {
		// Reloads the model's default org view after a model change.
		initCslschemeValue(String.valueOf(getModelId()), false);
	}

	public void openShareSearchPage() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection colls = billList.getSelectedRows();
		IFormView view = this.getView();

		if (colls != null && colls.size() > 0) {
			// The selected ids become the dialog's list filter; the chosen record returns through
			// the btn_shareentrysearch callback and is opened by openShareAdjustPage.
			Object[] primaryKeyValues = colls.getPrimaryKeyValues();
			QFilter filter = new QFilter("id", "in", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
			ListShowParameter formShowParameter = new ListShowParameter();
			formShowParameter.setFormId("bcm_adjustsharesearch");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
			listFilterParameter.setFilter(filter);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, btn_shareentrysearch));
			this.getView().showForm(formShowParameter);
		} else {
			view.showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
		}
	}

	protected void setDataHandleName(String name) {
		Map<String, Object> lanuage = new HashMap<String, Object>(16);
		Map<String, Object> parm = new HashMap<>(16);
		// Stores the text under the current language tag with "-" replaced by "_", for example
		// zh-CN becomes zh_CN, then updates the data_handle control.
		lanuage.put(Lang.get().getLangTag().replace("-", "_"), name);
		parm.put("text", lanuage);
		getView().updateControlMetadata("data_handle", parm);
	}

	//判断选择的组织是否为明细节点
	private boolean isSelectLeafEntity() {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(),
				LongUtil.toLong(getSelectId(entityTreeSign)));
		// An unknown organization raises an exception rather than returning false.
		if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(ResManager.loadKDString("请选择组织", "RptAdjustdListPlugin_122", "fi-bcm-formplugin"));
		}
		return orgNode.isLeaf();
	}

	private void doDelete() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection colls = billList.getSelectedRows();
		if (colls != null && colls.size() > 0) {
			// Deletion waits for the confirmation dialog; confirmCallBack acts only on Yes.
			this.getView().showConfirm(
					ResManager.loadKDString("确认删除调整抵销分录记录？", "RptAdjustdListPlugin_47", "fi-bcm-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(action_delete, this));
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
		}

	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only a Yes on the delete prompt deletes; other confirm callbacks go only to the base
		// class.
		if (action_delete.equals(messageBoxClosedEvent.getCallBackId())
				&& com.google.common.base.Objects.equal(messageBoxClosedEvent.getResult(), MessageBoxResult.Yes)) {
			handleDelete();
		}
	}

	private void handleDelete() {
		DynamicObject yearDyn = (DynamicObject) this.getModel().getValue("year");
		DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
		DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("period");
		DynamicObject scenarioDyn = (DynamicObject) this.getModel().getValue("scenario");
		BillList billList = (BillList) this.getControl("billlistap");
		List<Long> listSelectedRows = Arrays
				.stream(billList.getSelectedRows().getPrimaryKeyValues())
				.map(p -> LongUtil.toLong(p)).collect(Collectors.toList());
		// Clears the selected records asynchronously with the page context attached, then opens
		// the log page, which refreshes the list when closed.
		AdjustClearOperation clearOper = new AdjustClearOperation(modelDyn.getLong("id"), scenarioDyn.getLong("id"),
				yearDyn.getLong("id"), periodDyn.getLong("id"), listSelectedRows);
		clearOper.setActx(getCtx());
		clearOper.asynexcute();
		openAdjustOperLog(AdjustOperTypeEnum.DELETEOPERATION);
	}

	// 打开目标期间选择页面
	private void openAdjustSelectPage(String action, String caption) {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
		if (CollectionUtils.isEmpty(listSelectedRows)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要操作的调整抵销分录。", "RptAdjustdListPlugin_60", "fi-bcm-formplugin"));
			return;
		}
		IDataModel dataModel = this.getModel();
		DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
		DynamicObject modelDyn = (DynamicObject) dataModel.getValue("model");
		DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
		DynamicObject scenarioDyn = (DynamicObject) dataModel.getValue("scenario");
		String perid = "";
		String modelId = "";
		String yearid = "";
		// Model, year and period are required; the next period is suggested as the default target.
		if (yearDyn != null && modelDyn != null && periodDyn != null) {
			perid = periodDyn.getString("id");
			modelId = modelDyn.getString("id");
			yearid = yearDyn.getString("id");

			String[] yap = QCfilterUtils.getNextPeriod(modelId, yearid, perid, "1");
			// Without a next period only a tip is shown, and the dialog still opens, leaving year
			// and period unset.
			if (yap == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("无法找到默认的下一期间。", "RptAdjustdListPlugin_62", "fi-bcm-formplugin"));
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_adjustelimselect");
			formShowParameter.setCaption(caption);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
			if (yap != null) {
				// yearid,periodid
				formShowParameter.setCustomParam("year", yap[0]);
				formShowParameter.setCustomParam("period", yap[1]);
			}
			formShowParameter.setCustomParam("model", modelId);
			// The selected ids and scenario travel to the dialog; its result returns under the
			// action id to handleActionECs.
			formShowParameter.setCustomParam("adjustIds", listSelectedRows.getPrimaryKeyValues());
			formShowParameter.setCustomParam("bcm_scenemember", scenarioDyn.getLong("id"));
			this.getView().showForm(formShowParameter);
		} else {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61", "fi-bcm-formplugin"));
		}
	}

	private void showSearchView() {
		ListShowParameter param = new ListShowParameter();
		param.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
		param.setBillFormId("bcm_rptadjustdata");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setFormId("bcm_rptadjustquery_edit");
		String opentype = (String) this.getFormCustomParam("opentype");
		// The query list gets the current F7 ids as JSON and the opener's opentype.
		param.setCustomParam(f7CACHEKEY, SerializationUtils.toJsonString(collectDimensionF7Map()));
		param.setCustomParam("opentype", opentype);
		// The org range stays empty when no organization is selected or the id is "0".
		Set<Long> orgRange = new HashSet<>();
		if (getSelectId(entityTreeSign) != null
				&& !"0".equals(getSelectId(entityTreeSign))) {
			orgRange.add(LongUtil.toLong(getSelectId(entityTreeSign)));
		}
		param.setCustomParam("orgRange", ObjectSerialUtil.toByteSerialized(orgRange));
		param.setStatus(OperationStatus.ADDNEW);
		param.setCaption(
				ResManager.loadKDString("调整抵销分录查询列表", "RptAdjustdListPlugin_63", "fi-bcm-formplugin"));
		this.getView().showForm(param);
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		BillList billList = (BillList) this.getView().getControl("billlistap");
		// Any action id not listed, including the detail list's "close" and the import close,
		// falls to default and refreshes the list.
		switch (actionId) {
			case "refreshBillList":
				refreshBillList();
				break;
			case "bcm_reportadjustcopyto":
				refreshBillList();
				break;
			case "bcm_rptadjustdraft_entry":
				refreshBillList();
				break;
			case "newPage":
				// The basic-info result is enriched with dimension ids, the org view and the
				// selected org, then the entry form opens in ADDNEW with the chosen template.
				Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
				if (returnData != null) {
					Map<String, Object> f7Map = collectDimensionF7Map();
					returnData.put("yearId", f7Map.get("year"));
					returnData.put("perioId", f7Map.get("period"));
					returnData.put("scenarioId", f7Map.get("scenario"));
					// 默认当前模式为组织树
					returnData.put("isOrgTreeType", true);
					returnData.put("cslscheme", this.getValue("cslscheme_id"));
					returnData.put("selectedNodeId", this.getSelectId(entityTreeSign));
					//新增页面
					openAdjustOffsetEntry(OperationStatus.ADDNEW, null, returnData,
							(Long) returnData.get("template"));
				}
				break;
			case "bcm_templatemove":
			case "openPage":
				refreshBillList();
				break;
			case action_elim:
			case action_continue:
				handleActionECs(evt);
				break;
			case btn_shareentrysearch:
				openShareAdjustPage(evt);
				break;
			case btn_sharesetting:
				if (evt.getReturnData() != null) {
					openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
				}
				break;
			case "addbytmp":
				if (evt.getReturnData() != null) {
					// Only the first selected template is used.
					ListSelectedRowCollection tmps = (ListSelectedRowCollection) evt.getReturnData();
					Long tmpid = (Long) tmps.get(0).getPrimaryKeyValue();
					Map<String, Object> returnData1 = new HashMap<>(16);
					Map<String, Object> f7Map = collectDimensionF7Map();
					returnData1.put("yearId", f7Map.get("year"));
					returnData1.put("perioId", f7Map.get("period"));
					returnData1.put("scenarioId", f7Map.get("scenario"));
					// 默认当前模式为组织树
					returnData1.put("isOrgTreeType", true);
					returnData1.put("selectedNodeId", this.getSelectId(entityTreeSign));
					returnData1.put("mergeid", this.getSelectId(entityTreeSign));
					openAdjustOffsetEntry(OperationStatus.ADDNEW, null, returnData1, tmpid);
				}
				break;
			case "sharefromother":
				if (evt.getReturnData() != null) {
					openAdjustOperLog(AdjustOperTypeEnum.SHAREOPERATION);
				}
				break;
			case "confirm_creatlinkage":
				if (evt.getReturnData() != null) {
					String result = (String) evt.getReturnData();
					// The dialog returns "2" to keep modified entries; any other string does not.
					createLinkage(result.equals("2"));
					refreshBillList();
				}
				break;
			case "bcm_adjust_save":
				if (evt.getReturnData() != null) {
					AdjustDataSaveParam dataSaveParam = (AdjustDataSaveParam) evt.getReturnData();
					// Saves the rows still selected in the list when the dialog closes.
					List<Long> pkList = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(p -> (Long) p).collect(Collectors.toList());
					new AdjustSaveOperation(getCtx(), pkList, dataSaveParam).asynexcute();
					openAdjustOperLog(AdjustOperTypeEnum.SAVEOPERATION);
				}
				break;
			// 调整抵销分录生成自动分录(根据参数生成自动抵销)
			case "bcm_createautoelim":
				if (evt.getReturnData() != null) {
					AdjustBatchCreateParam dataSaveParam = (AdjustBatchCreateParam) evt.getReturnData();
					batchGenAutoElim(getSelectId(entityTreeSign), dataSaveParam);
					openAdjustOperLog(AdjustOperTypeEnum.CREATEAUTOOPERATION);
				}
				break;
			case "adjust_back":
				refreshBillList();

				break;
			case "closeContinueAdjustHisPage":
				if (evt.getReturnData() != null) {
					openAdjustPageByContinueHisPage(evt.getReturnData());
				}
				break;
			case "taskcloseback":
				AdjustBatchExportPlanHelper.taskCompleteCallback(evt, this, getModelId());
				break;
			default:
				refreshBillList();
				break;
		}
	}

	/**
	 * 调整抵销分录-展示分录页面
	 */
	private void openAdjustPageByContinueHisPage(Object pkId) {
		String entityId = this.getView().getEntityId();
		// Uses the same permission check as the hyperlink path, and also refuses ids in the cached
		// noPerm list.
		this.doCheckPermission(entityId, "47150e89000000ac");
		// 校验，查看无权限的记录
		String noPerm = getPageCache().get("noPerm");
		if (null != noPerm) {
			List<Long> noPermIds = SerializationUtils.fromJsonString(getPageCache().get("noPerm"), List.class);
			if (noPermIds.contains(pkId)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前用户无权限联查该分录数据。", "RptAdjustdListPlugin_125", "fi-bcm-formplugin"));
				return;
			}
		}
		// Re-reads the record so a deleted one gives an error instead of an empty page.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_rptadjust",
				"number,name,status", new QFilter("id", "=", pkId).toArray());
		if (null == dynamicObject) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("当前选中数据已被删除,请刷新。", "RptAdjustdListPlugin_121", "fi-bcm-formplugin"));
			return;
		}
		String number = dynamicObject.getString("number");
		String name = dynamicObject.getString("name");
		ResManager.loadKDString("查看", "AdjustTemplateList_11", "fi-bcm-formplugin");
		OpNameMultiLangEnumBridge opNm = new OpNameMultiLangEnumBridge("查看", "AdjustTemplateList_11", "fi-bcm-formplugin", "view");
		String objNumber = number + " " + name;
		try {
			openAdjustPage(pkId);
			writeSuccessLog(opNm, objNumber);
		} catch (Exception e) {
			writeFailLog(new OpNameMultiLangEnumBridge("查看", "AdjustTemplateList_11", "fi-bcm-formplugin", "view"), objNumber);
			log.info(e.getMessage());
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 调整抵销分录 - 延续分录列表
	 */
	private void openContinueAdjustHisPage() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection colls = billList.getSelectedRows();
		IFormView view = this.getView();
		// Sends the selected ids to the continuation history list. A record picked there returns
		// through "closeContinueAdjustHisPage" and opens through openAdjustPageByContinueHisPage.
		if (colls != null && colls.size() > 0) {
			List<Long> ids = Arrays.stream(colls.getPrimaryKeyValues()).map(p -> LongUtil.toLong(p))
					.collect(Collectors.toList());
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setFormId("bcm_adjustcontinuehislist");
			showParameter.setCaption(ResManager.loadKDString("延续分录联查列表", "RptAdjustdListPlugin_123", "fi-bcm-formplugin"));
			showParameter.setCustomParam("asjustIds", ids);
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");
			showParameter.getOpenStyle().setShowType(ShowType.NonModal);
			showParameter.setCloseCallBack(new CloseCallBack(this, "closeContinueAdjustHisPage"));
			this.getView().showForm(showParameter);
		} else {
			view.showTipNotification(
					ResManager.loadKDString("请先选择要查询的数据。", "RptAdjustdListPlugin_124", "fi-bcm-formplugin"));
			return;
		}
	}

	// 确定后生成联动分录
	private void createLinkage(boolean isKeepModified) {
		BillList billList = (BillList) this.getView().getControl("billlistap");

		// Passes the current scenario, year and period with the selected ids; isKeepModified comes
		// from the confirmation dialog.
		List<Long> pks = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(p -> LongUtil.toLong(p)).collect(Collectors.toList());
		AdjustCreateLinkageOperation createLinkageOperation = new AdjustCreateLinkageOperation(getModelId(),
				(Long) this.getValue("scenario_id"), (Long) this.getValue("year_id"),
				(Long) this.getValue("period_id"), pks, isKeepModified);
		createLinkageOperation.setActx(this.getCtx());
		createLinkageOperation.asynexcute();
		openAdjustOperLog(AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION);

	}

	private void openShareAdjustPage(ClosedCallBackEvent evt) {

		Object returnData = evt.getReturnData();
		// The share-search dialog returns one record id, which is opened like a hyperlink click.
		if (null != returnData) {
			openAdjustPage(returnData);
		}
	}

	private void handleActionECs(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if (returnData != null) {
			// The dialog returns target year and period ids, which replace the current ones; model
			// and scenario stay.
			Map<String, Long> yearPeriod = (Map) returnData;
			BillList billList = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection colls = billList.getSelectedRows();
			if (colls != null && colls.size() > 0) {
				Map<String, Object> f7Value = collectDimensionF7Map();
				f7Value.put("year", yearPeriod.get("year"));
				f7Value.put("period", yearPeriod.get("period"));
				AdjustChargeOperation acs = new AdjustChargeOperation((Long) f7Value.get("model"),
						(Long) f7Value.get("scenario"), (Long) f7Value.get("year"), (Long) f7Value.get("period"),
						Arrays.stream(colls.getPrimaryKeyValues()).map(p -> LongUtil.toLong(p))
								.collect(Collectors.toList()));
				acs.asynexcute();
				// This log page gets a null close callback, so closing it does not refresh the
				// list.
				AdjustOperationThreadHelper.openAdjustOperLog(getView(), AdjustOperTypeEnum.CHARGEOPERATION, f7Value, null);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
				return;
			}
		}
	}

	private void handleOperationLog(OperationResult operationResult, String opName) {
		try {
			HashMap<String, ArrayList<String>> logMessageMap = getlogMessageMap();
			List<OperateErrorInfo> errorList = operationResult.getAllErrorInfo();		
			Set<String> errNumbers = new HashSet<>(10);			
			// An error's record number is its text up to the first colon, trimmed. Example:
			// "ADJ-01: failed" gives ADJ-01, and the selected row with that number is logged as
			// failed.
			for (OperateErrorInfo operateErrorInfo : errorList) {
				String number = operateErrorInfo.toString().substring(0,
						operateErrorInfo.toString().indexOf(':'));
				errNumbers.add(number.trim());
				
			}
			PairList<String, String> logs  = new PairList();
			// Every selected row gets one log line, success or failure by number match, written in
			// one batch for the model.
			logMessageMap.forEach((key, value) -> {
				String number = value.get(0);
				String name = value.get(1);
				boolean isErr = errNumbers.contains(number);
				String tips = isErr ? ResManager.loadKDString("失败。", "RptAdjustdListPlugin_74", "fi-bcm-formplugin")
						: ResManager.loadKDString("成功。", "RptAdjustdListPlugin_75", "fi-bcm-formplugin");	
				
				logs.addPair(opName,number + " " + name+","  + opName+tips);			
			});
			writeBatchLogs(logs, ((DynamicObject)getModel().getValue("model")).getLong("id"));
		} catch (Exception e) {
			log.error(e);
		}

		ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
		refreshBillList();
	}

	private void flowStatusClickEvent(AdjustOperTypeEnum operTypeEnum, boolean isCancelOpertaion) {

		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection colls = billList.getSelectedRows();
		// Chooses auto audit, a cancel operation or a forward flow operation over the selected ids
		// with the page context, runs it asynchronously and opens its log page.
		if (colls != null && colls.size() > 0) {
			OperationResult operationResult = new OperationResult();
			operationResult.setBillCount(colls.size());
			List<Long> pks = new ArrayList<>(10);
			Arrays.stream(colls.getPrimaryKeyValues()).forEach(p -> pks.add((Long) p));
			Object o;
			if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
				o = new AdjustAutoAuditOperation(getCtx(), pks);
			} else {
				if (isCancelOpertaion) {
					o = new AdjustFlowCancelOperation(getCtx(), pks, operTypeEnum);
				} else {
					o = new AdjustFlowOperation(getCtx(), pks, operTypeEnum);
				}
			}
			((AdjustFlowOperation) o).asynexcute();
			openAdjustOperLog(operTypeEnum);

		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
			return;
		}

	}

	private HashMap<String, ArrayList<String>> getlogMessageMap() {
		BillList billlistap = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection cos = billlistap.getSelectedRows();
		HashMap<String, ArrayList<String>> map = new HashMap<>(16);
		// Keyed by primary key string; each value holds the row number and an empty name, so log
		// lines show the number followed by a space.
		for (ListSelectedRow listSelectedRow : cos) {
			ArrayList<String> list = new ArrayList<>(10);
			list.add(listSelectedRow.getNumber());
			list.add("");
			map.put(listSelectedRow.getPrimaryKeyValue().toString(), list);
		}
		return map;
	}

	private void showCopyFrom() {
		// 打开复制分录页面
		FormShowParameter parameter = new FormShowParameter();
		IDataModel dataModel = this.getModel();
		DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
		DynamicObject modelDyn = (DynamicObject) dataModel.getValue("model");
		DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
		DynamicObject cslschemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
		// Needs model, year and period; the caption names the target year and period. The dialog
		// closes with "bcm_reportadjustcopyto", which refreshes the list.
		if (yearDyn != null && modelDyn != null && periodDyn != null) {
			// 复制分录弹框传入当前选中的体系
			parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
			parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
			parameter.setCustomParam("bcm_scenemember", ((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
			parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
			parameter.setCustomParam("bcm_entitymembertree", getSelectId(entityTreeSign));
			parameter.setCustomParam("cslscheme", cslschemeDyn == null ? null :  cslschemeDyn.getPkValue());
			parameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportadjustcopyto"));
			parameter.setFormId("bcm_reportadjustcopyfrom");
			String str = ResManager.loadKDString("复制其他期间分录到", "RptAdjustdListPlugin_87", "fi-bcm-formplugin");
			parameter.setCaption(String.format(str + " %s%s", yearDyn.getString("name"), periodDyn.getString("name")));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		} else {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61", "fi-bcm-formplugin"));
		}
	}

	private void showShareFromOther() {
		FormShowParameter parameter = new FormShowParameter();
		IDataModel dataModel = this.getModel();
		DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
		DynamicObject modelDyn = (DynamicObject) dataModel.getValue("model");
		DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
		DynamicObject cslschemeDyn = (DynamicObject) dataModel.getValue("cslscheme");
		// Same inputs as copy, plus the selected org as the share target; its name goes in the
		// caption.
		if (yearDyn != null && modelDyn != null && periodDyn != null) {
			// 共享分录弹框传入当前选中的体系
			parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
			parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
			parameter.setCustomParam("bcm_scenemember", ((DynamicObject) dataModel.getValue("scenario")).getLong("id"));
			parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
			parameter.setCustomParam("bcm_entitymembertree", getSelectId(entityTreeSign));
			parameter.setCustomParam("cslscheme", cslschemeDyn == null ? null :  cslschemeDyn.getPkValue());
			parameter.setCustomParam("selectorgid", getSelectId(entityTreeSign));
			parameter.setCloseCallBack(new CloseCallBack(this, "sharefromother"));
			parameter.setFormId("bcm_sharefromother");
			parameter.setCaption(String.format(
					ResManager.loadKDString("共享其他组织分录 到  %1$s", "RptAdjustdListPlugin_88",
							"fi-bcm-formplugin"),
					MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(getSelectId(entityTreeSign)))
							.getName()));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择体系，财年，期间。", "RptAdjustdListPlugin_61", "fi-bcm-formplugin"));

		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		switch (key) {
			// Only the donothing-del operation needs a list refresh here.
			case "donothing-del":
				refreshBillList();
				break;
			default:
				break;
		}
	}

	public void treeNodeClick(TreeNodeEvent arg0) {
		// Tree clicks need a model, since both trees are scoped to it.
		if (getModelId() == 0L) {
			throw new KDBizException(ResManager.loadKDString("请选择体系。", "RptAdjustdListPlugin_119", "fi-bcm-formplugin"));
		}
		String selectedId = arg0.getNodeId().toString();
		TreeView treeView = (TreeView) arg0.getSource();
		// The source tree's key decides which selection slot is updated.
		if (StringUtil.equals(treeView.getKey(), getTreeViewKey(entityTreeSign))) {
			setSelectId(entityTreeSign, selectedId);
			// 记录每个用户的选择
			if (!getDataPerm()) UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedId);
		} else if (StringUtil.equals(treeView.getKey(), getTreeViewKey(caltlogTreeSign))) {
			setSelectId(caltlogTreeSign, selectedId);
		}
		refreshBillList();
	}

	private Map<String, Object> collectDimensionF7Map() {
		// All or nothing: the first missing F7 makes it return an empty map, which
		// getRefreshRightListFilter treats as nothing to show.
		Map<String, Object> f7KeyMap = new HashMap<>(4);
		for (String key : f7KEYS) {
			DynamicObject col = (DynamicObject) this.getModel().getValue(key);
			if (col != null) {
				f7KeyMap.put(key, col.getLong("id"));
			} else {
				return new HashMap<>(1);
			}
		}
		return f7KeyMap;
	}

	/**
	 * 根据条件重新刷新列表
	 *
	 * @param adjustQF
	 * @param entryQF
	 */
	private void refreshRigthList(List<QFilter> adjustQF, List<QFilter> entryQF) {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		// Clears the selection so actions never apply to rows from the previous filter, then sorts
		// by number.
		billList.clearSelection();
		billList.setFilterParameter(getRefreshRightListFilter(adjustQF, entryQF));
		billList.setOrderBy("number asc");
		billList.refresh();
		// The show style is reapplied after every refresh, and the feature checks hide the related
		// buttons again.
		AdjustShowStyleController.refreshListShowStyle(this.getView(), getModelId());
		if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
			this.getView().setVisible(false, "btn_entrysearch", "btn_createlinkage", "btn_sharefromother",
					"btn_shareentrysearch");
		}
		if (BlackListUtils.hasFeatureInCm("CMLink")) {
			this.getView().setVisible(false, "btn_entrysearch", "btn_createlinkage", "btn_detail_link",
					"btn_checkTarLinkRepeat");
		}
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			this.getView().setVisible(false, "btn_adddiffentry");
		}
	}

	/**
	 * 获取调整抵销分录序时簿条件
	 *
	 * @param adjustQF
	 * @param entryQF
	 * @return
	 */
	private FilterParameter getRefreshRightListFilter(List<QFilter> adjustQF, List<QFilter> entryQF) {
		FilterParameter fp = new FilterParameter();
		Map<String, Object> filterMap = this.collectDimensionF7Map();
		// Any missing dimension empties the list and adds 1=0.
		if (filterMap.isEmpty()) {
			BillList billList = (BillList) getView().getControl("billlistap");
			billList.clearData();
			fp.getQFilters().add(new QFilter("1", "=", 0));
		} else {
			// An opener-supplied adjustIds param limits the list to those records.
			if (getFormCustomParam("adjustIds") != null) {
				fp.getQFilters().add(new QFilter("id", "in", getFormCustomParam("adjustIds")));
			}
			QFBuilder qfBuilder = null;
			// 增加组织范围查询条件
			if (AdjustQueryServiceHelper.isUseNewRefreshType(this.getCtx().getModelId(), this.getCtx().getFyId())) {
				qfBuilder = AdjustQueryServiceHelper.buildBelongOrgQFilterForQuery(this.getCtx().getModelId(),
						this.getCtx().getScenarioId(), this.getCtx().getFyId(), this.getCtx().getPeriodId(),
						this.getResolvedSelectOrgRange(), !isShareFrom(), true);
			} else {
				qfBuilder = new QFBuilder("id", "in",
						AdjustQueryServiceHelper.queryAdjustIds(getModelId(), this.getCtx().getScenarioId(),
								this.getCtx().getFyId(), this.getCtx().getPeriodId(), this.getResolvedSelectOrgRange(),
								entryQF, null, !isShareFrom()));
			}
			fp.getQFilters().addAll(qfBuilder.toList());
			// The category condition is added last among the standard filters, after the org
			// filter.
			fp.getQFilters().add(getAdjCaltlogQFilter());
			if (this.isShareFrom()) {
				// 共享来源界面，只能选择审核状态的记录
				fp.getQFilters().add(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
			}
			if (adjustQF != null) {
				fp.getQFilters().addAll(adjustQF);
			}
		}
		return fp;
	}

	@Override
	public long getModelId() {
		// Read directly from the model field rather than from ctx, so it always reflects the
		// current selection.
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
		if (null != modelDy) {
			return modelDy.getLong("id");
		} else {
			return 0L;
		}
	}

	private void generateContinueJournal() {
		final long scenarioId = (Long) this.getModel().getValue("scenario_id");
		final long yearId = (Long) this.getModel().getValue("year_id");
		final long periodId = (Long) this.getModel().getValue("period_id");
		// Year and period continuation are dispatched on separate copies of the org set, so
		// neither task sees changes made by the other.
		Set<Long> selectOrgs = this.getResolvedSelectOrgRange();
		AdjustOperationContext _ctx = new AdjustOperationContext(getModelId(), scenarioId, yearId, periodId);
		AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(_ctx, AdjustOperTypeEnum.YEARCONTINUEOPERATION,
				new HashSet<>(selectOrgs), Maps.newHashMap());
		AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(_ctx, AdjustOperTypeEnum.PERIODCONTINUEOPERATION,
				new HashSet<>(selectOrgs), Maps.newHashMap());
		// Only the period continuation log is opened.
		openAdjustOperLog(AdjustOperTypeEnum.PERIODCONTINUEOPERATION);
	}

	private void openAdjustOperLog(AdjustOperTypeEnum continueoperation, CloseCallBack closeCallBack) {
		// Adds the org view and model id to the dimension map before opening the log page.
		Map<String, Object> f7Map = this.collectDimensionF7Map();
		f7Map.put("cslscheme", this.getModel().getValue("cslscheme_id"));
		f7Map.put("model", this.getModelId());
		AdjustOperationThreadHelper.openAdjustOperLog(this.getView(), continueoperation, f7Map, closeCallBack);
	}

	private void openAdjustOperLog(AdjustOperTypeEnum continueoperation) {
		// The default close action refreshes the list.
		openAdjustOperLog(continueoperation, new CloseCallBack(this, "refreshBillList"));
	}

	private void batchChangeJournalType(String key) {
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// The operation result starts empty, so an unknown key logs nothing.
		OperationResult operationResult = new OperationResult();
		if (null != selectedRows && selectedRows.size() > 0) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			String logType = "";
			switch (key) {
				case ACTION_NORMAL_TO_PERIOD:
					operationResult = transformContinueAndNormal(Collections.singletonList(JournalTypeEnum.NORMAL),
							JournalTypeEnum.PERIOD, primaryKeyValues);
					logType = ResManager.loadKDString("常规转按期延续", "RptAdjustdListPlugin_110", "fi-bcm-formplugin");
					break;
				case ACTION_NORMAL_TO_YEAR:
					operationResult = transformContinueAndNormal(Collections.singletonList(JournalTypeEnum.NORMAL), JournalTypeEnum.YEAR, primaryKeyValues);
					logType = ResManager.loadKDString("常规转按年延续", "RptAdjustdListPlugin_111", "fi-bcm-formplugin");
					break;
				case ACTION_CONTINUE_TO_NORMAL:
					operationResult = transformContinueAndNormal(Arrays.asList(JournalTypeEnum.PERIOD, JournalTypeEnum.YEAR),
							JournalTypeEnum.NORMAL, primaryKeyValues);
					logType = ResManager.loadKDString("延续转常规", "RptAdjustdListPlugin_112", "fi-bcm-formplugin");
					break;
				default:
					break;
			}
			this.handleOperationLog(operationResult, logType);
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要操作的数据。", "RptAdjustdListPlugin_25", "fi-bcm-formplugin"));
			return;
		}

	}

	private OperationResult transformContinueAndNormal(List<JournalTypeEnum> sources, JournalTypeEnum target, Object[] ids) {
		// Runs the permission and scene-version validators, then checks that each record's
		// journaltype is one of the allowed sources. Example: converting normal to period rejects
		// a YEAR record with the "only normal" message.
		Set<String> typeSet = sources.stream().map(JournalTypeEnum::getKey).collect(Collectors.toSet());
		OperationResult operationResult = AdjustmentServiceHelper.checkAdjustByValidator(getModelId(), Arrays.stream(ids).collect(Collectors.toList()),
				validationArgs -> {
					validationArgs.setCtx(getCtx());
					validationArgs.getValidateResult().setBillCount(ids.length);
					validationArgs.addValidator(new AdjustCheckPermValidator());
					validationArgs.addValidator(new AdjustSceneVersionValidator());
					//校验分录类型是否为可转换的来源类型
					validationArgs.addValidator(new AbstractValidator() {
						@Override
						protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
							if (!typeSet.contains(adjust.getString("journaltype"))) {
								addErrorMessage(adjust, sources.contains(JournalTypeEnum.NORMAL) ?
										ResManager.loadKDString("只能对常规分录操作才能成功", "RptAdjustdListPlugin_107", "fi-bcm-formplugin") :
										ResManager.loadKDString("只有延续类分录才能执行延续转常规的操作", "RptAdjustdListPlugin_108", "fi-bcm-formplugin"));
							}
						}

						@Override
						protected String getValidatorKey() {
							return "check JOURNAL_TYPE";
						}
					});
				});
		// Only ids that passed every validator are updated; failures stay in the result for
		// logging.
		if (!operationResult.getSuccessPkIds().isEmpty()) {
			BillList billList = (BillList) getView().getControl("billlistap");
			batchUpdateJournalType(billList, operationResult.getSuccessPkIds(), target.getKey());
		}
		return operationResult;
	}

	private void batchUpdateJournalType(BillList billList, List<Object> idSet, String journalType) {
		// Loads full objects so the journal type, modifier and modify time can be set and saved in
		// one call.
		DynamicObject[] rptAdjustArray = BusinessDataServiceHelper.load(idSet.toArray(), billList.getEntityType());
		for (DynamicObject dy : rptAdjustArray) {
			dy.set("journaltype", journalType);
			dy.set("modifier", getUserId());
			dy.set("modifytime", TimeServiceHelper.now());
		}
		SaveServiceHelper.save(rptAdjustArray);
	}

	/**
	 * 从数据库加载的listUserConfig中设置分页信息
	 */
	private void loadPageRowFromDB() {
		BillList billList = (BillList) getView().getControl("billlistap");
		// No stored configuration keeps the list's default page size.
		ListUserConfig listUserConfig = ListUserConfig.retrieve(billList.getBillFormId());
		if (null != listUserConfig) {
			billList.setPageRow(listUserConfig.getPageRows());
		}
	}

	@Override
	public void setSelectId(String treeSign, String selectedId) {
		// Uses ItreeListPage's default implementation, which stores the selected id for that
		// tree's sign.
		ItreeListPage.super.setSelectId(treeSign, selectedId);
	}

	public void setDataPerm(boolean hasDataPerm) {
		// Stored as "1" or "0"; getDataPerm treats anything but "0", including no entry, as true.
		getPageCache().put("DataPermControl", hasDataPerm ? "1" : "0");
	}

	public boolean getDataPerm() {
		return !"0".equals(getPageCache().get("DataPermControl"));
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// The page gets its own clone of the main entity type; a clone failure is rethrown
			// unchecked.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

}
