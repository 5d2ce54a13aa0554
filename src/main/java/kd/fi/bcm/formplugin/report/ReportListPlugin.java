package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;

/**
 *
 * 合并/单体 报表填报
 *
 */
@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

	private static final String TREEVIEW_CYCLETABLES = "treeview_cycletables";// 循环表

	private static final String TABPAGEAP_CYCLETABLES = "tabpageap_cycletables";// 循环表

	private static final String TREEVIEW_STAGE = "treeview_stage";// 新业务阶段树

	private static final String TABPAGEAP_STAGE = "tabpageap_stage";// 新业务阶段Tab

	public static final String ORGLABEL = "orglabel"; // 组织节点提示

	public static final String ORGLABEL_CTVIEW = "orglabel_ctview";

	public static final String ORGLABEL_STAGE = "orglabel_stage";

	private static final String CACHE_TREECYCLETABLES = "cache_treecycletables";// 循环表

	// Same key string as cache_treestage, so both constants address one page-cache entry.
	private static final String CACHE_TREESTAGE = "cache_treestage";// 新业务阶段

	private static final String IS_CYCLETABLES_VIEW_KEY = "is_cycletables_view_key";

	private static final String IS_TEMPLATE_VIEW_KEY = "is_template_view_key";

	private static final String IS_STAGE_VIEW_KEY = "is_stage_view_key";

	private static final String TABINFO_KEY = "tabinfo_key";

	private static final String CACHE_KEY = "cache_key";

	private static final String TREE_KEY = "tree_key";

	private static final String ROWCACHE_KEY = "rowcache_key";

	private static final String FOCUS_KEY = "focus_key";

	public static final String SCREENLIST = "screenlist"; // 筛选方案F7标识

	public static final String TEMPLATE_VIEWAP = "template_viewap";

	public static final String CYCLETABLE_VIEWAP = "cycletable_viewap";

	public static final String STAGE_VIEWAP = "stage_viewap";

	public static final String TEMPLATE_VIEW = "template_view";// 新报表树按模版

	public static final String CYCLETABLE_VIEW = "cycletable_view";// 新报表树按循环表

	public static final String STAGE_VIEW = "stage_view";// 新报表树按业务阶段

	private static final String ENTITYSEARCHAP = "entitysearchap";

	private static final String TEMPLATESEARCHAP = "templatesearchap";

	private static final String CYCLETABLESSEARCH = "cycletablessearch";// 循环表树搜索

	/**
	 * 组织树
	 */
	private static final String treeview_entity = "treeview_entity";

	/**
	 * 模板树
	 */
	private static final String treeview_template = "treeview_template";

	private static final String cache_treeorg = "cache_treeentity";

	/**
	 * 模板树
	 */
	private static final String cache_treetemplate = "cache_treetemplate";

	/**
	 * 新业务阶段树
	 */
	private static final String cache_treestage = "cache_treestage";

	private static final String tabap = "tabap";

	private static final String tabpageap_entity = "tabpageap_entity";

	private static final String tabpageap_template = "tabpageap_template";

	private static final String tabpageap_usertask = "tabpageap_usertask";

	private static final String allsubordinate = "alllevel";

	private static final String directLevel = "directlevel";

	private static final String billlistap = "billlistap";

	private static final String selectorgs = "selectorgs"; // 多选参与单位

	private static final String btn_complate = "baritemap_ok"; // 任务表已完成

	private static final String btn_cancel = "baritemap_cancel"; // 任务表取消完成

	private static final String btn_commit = "baritemap_submit"; // 任务表提交

	private static final String btn_sendback = "baritemap_return"; // 任务表退回

	private static final String btn_viewdes = "baritemap_viewdes"; // 查看说明

	private static final String btn_refresh = "baritemap_refresh"; // 刷新

	private static final String btn_checkup = "baritemap_checkup"; // 检查

	private static final String btn_result = "baritemap_report"; // 汇报结果

	private static final String btn_ybcarried = "btn_ybcarried"; // 一键进位

	private static final String btn_copy = "baritemap_copy";

	private static final String btn_start_rpa = "btn_start_rpa";

	private static final String btn_rpa_log = "btn_rpa_log";

	private static final String BTN_DATACOLLECT = "btn_datacollect";

	private static final String BTN_REPORT_CALCULATE = "btn_report_calculate";//重算

	private static final String BTN_STAGECOMMIT = "btn_stagecommit";

	private static final String BTN_STAGEBACK = "btn_stageback";

	// 界面维度
	private static final String model = "model"; // 模型维度

	private static final String scenario = "scenario"; // 情景维度

	private static final String year = "year"; // 年维度

	private static final String period = "period"; // 期间维度

	private static final String currency = "currency"; // 币别维度

	private static final String version = "version"; // 版本维度

	private static final String entity = "entity";// 组织

	// Model and version are not in this set, so initialize gives them no F7 selection type.
	private static final Set<String> dimKeys = Sets.newHashSet(scenario, year, period, currency, entity); // 情景,年,期间,币别，组织

	private static final String modelf7id = "modelf7id";

	private static final String scenariof7id = "scenariof7id";

	private static final String yearf7id = "yearf7id";

	private static final String periodf7id = "periodf7id";

	private static final String currencyf7id = "currencyf7id";

	private static final String modelCacheKey = "KEY_MODEL_ID";

	private static final String PREFIX_ENT = "Prefix_Ent_";

	private static final String PREFIX_TEMPLATE = "Prefix_Template_";

	private static final String showorgtype_cache = "showorgtype";

	private static final String showtmptype_cache = "showtmptype";

	private static final String SHOWCTTYPE_CACHE = "showcttype";

	private static final String SHOW_CTSTATUS = "ctstatus";

	private static final String SHOW_TEMPLATESTATUS = "templatestatus";

	private static final String NAME = "name";

	private static final String NUMBER = "number";

	private static final String ID = "id";

	private static final String PKS_CAHE = "PKS";

	private final String SCHEMEFILTERFIELD = "schemeFilter-fieldNames";

	private static final String BILLLIST_CHOSE_CACHE = "billlist_chose_cache";

	private String description;// 模板颜色说明描述

	private String permEntity;// 有实体权限的实体

	private static final String box_unweave = "box_unweave";

	private static final String box_weaving = "box_weaving";

	private static final String box_complete = "box_complete";

	private static final String box_commit = "box_commit";

	private static final String box_back = "box_back";

	private static final String prefix_lab = "lab_";

	private static final String queryreport = "queryreport";

	protected static final String ROWLLIST = "llist";

	protected static final String LFOCUS = "lfocus";

	protected static final String ROWRLIST = "rlist";

	protected static final String RFOCUS = "rfocus";

	protected static final String ROWCLIST = "clist";

	protected static final String CFOCUS = "cfocus";

	private static final String treeview_id_cache = "treeEntity";

	protected static final String TABINFO_ORG = "orgTabInfo";

	protected static final String TABINFO_TEMP = "tempTabInfo";

	protected static final String TABINFO_STAGE = "stageTabInfo";

	protected static final String TABINFO_CYCLETABLES = "ctTabInfo";

	protected static final String CYCLETABLES_SELECTEDNODEID = "ctselectedNodeId";

	protected static final String STAGE_SELECTEDNODEID = "stageselectedNodeId";

	protected static final String CACHE_ORG_CT_REPORTLIST = "org_ct_reportList";

	protected static final String CACHE_ORG_CT_TEMPLATE_RESULT = "org_ct_template_result";

	protected static final String CACHE_CT_ORG_RPTSTATUSMAP = "ct_org_rptstatusmap";

	protected static final String CACHE_ORG_CTNUMBER_FAILLIST = "org_ctnumber_faillist";

	protected static final String CACHE_SELECT_ORG = "org_select_list";

	public static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";

	private static final String BTN_STATUSREPORT = "btn_statusreport";

	private IDataEntityProperty entitypro; // 组织

	private IDataEntityProperty currencypro; // 币别类型

	private IDataEntityProperty templatepro; // 模板

	private IDataEntityProperty template_grouppro; // 模板分组,此节点不能参与任何操作

	private boolean withoutOrgTree = false; // 无需装载左边树标志

	private boolean isCTRoot = false; // 是否是循环表顶层节点

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);

	// DateTimeFormatter is immutable and thread-safe, so a single static instance is shared.
	private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	// btn_delete is given as a literal, so it has no constant here.
	private static List<String> orgUseList_ItemKeys = Lists.newArrayList(btn_complate, btn_cancel, btn_commit, btn_sendback, "btn_delete",
			btn_checkup);

	protected static final String ICON_PARENT = "kdfont kdfont-tongguo3"; // 父节点叶子

	protected static final String ICON_CHIRLD = "kdfont kdfont-liebiaozhuangtailan"; // 子节点叶子

	protected static final String TREEIMG_PARENT = "/icons/pc/state/hbbb_ywc_14_14.png"; // 父节点叶子，指没有填报工作权限的节点

	protected static final String TREEIMG_CHIRLD = "/icons/pc/state/hbbb_s_6_6.png"; // 子节点叶子 指有填报工作权限的节点无报表情况

	private static final String ctl_cslscheme = "cslscheme";

	private PermPackageList permMap;

	/**
	 * 初始化前后顺序
	 */
	boolean initTempTree_BeforeOrgTree = false;

	private IDataEntityProperty rptPKDtProp;

	private final MergeControlService mergeService = MergeControlService.getInstance();

	private boolean isOpenMultiPeriodReport = false;
	private static final String ORG_CURR = "org_curr";

	private Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		this.asMapF7toType(new ArrayList<String>(dimKeys), SingleF7TypeEnum.LEAF, map);
		// Only the report search page picks periods as root members. Elsewhere period stays a
		// leaf.
		if ("bcm_report_search".equals(this.getView().getEntityId())) {
			// 报表查询页的期间按根节点方式选择
			this.asMapF7toType(Collections.singletonList("period"), SingleF7TypeEnum.ROOT, map);
		}
		// 组织是下拉层级树,逻辑不同
		this.asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.ROOT, map);
		this.initSingleMemberF7(map);

		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			this.getView().setVisible(Boolean.FALSE, "btn_convert");
		}
		if (BlackListUtils.hasFeatureInCm("CMlist")) {
			this.getView().setVisible(Boolean.FALSE, "btn_openexcel");
		}
		if (BlackListUtils.hasFeatureInCm("CMOther")) {
			this.getView().setVisible(Boolean.FALSE, "initperiodlist");
		}
		if (BlackListUtils.hasFeatureInCm("CMMI")) {
			this.getView().setVisible(Boolean.FALSE, "btn_rpadataimport");
		}
		// Copy and the one-click carry button are hidden in both branches.
		if (ConfigServiceHelper.isHwApp()) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "btn_ybcarried", "onekeymerge", "baritemap", "baritemap_copy", "baritemap1",
					"btn_convert" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "baritemap_copy", "btn_ybcarried" });
		}
	}

	// Returns false here. The method is protected so a subclass can report consolidated mode.
	protected boolean isCsl() {
		return false;
	}

	@Override
	public boolean isSingleF7() {
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getControl(tabap);
		tab.addItemClickListener(this);
		tab.addTabSelectListener(this);

		// 添加树节点点击监听
		TreeView orgTreeView = getControl(treeview_entity);
		orgTreeView.addTreeNodeClickListener(this);
		// Child nodes are loaded when a node is expanded, not when the tree is built.
		orgTreeView.addTreeNodeQueryListener(event -> expandTreeNodeChildren(event));

		TreeView modelTreeView = getControl(treeview_template);
		modelTreeView.addTreeNodeClickListener(this);

		TreeView ctTreeView = getControl(TREEVIEW_CYCLETABLES);
		// The cycle-table and stage trees may be absent from the form, hence the null checks. The
		// org and template trees are used without a check and must exist.
		if (ctTreeView != null) {
			ctTreeView.addTreeNodeClickListener(this);
		}

		TreeView stageTreeView = getControl(TREEVIEW_STAGE);
		if (stageTreeView != null) {
			stageTreeView.addTreeNodeClickListener(this);
		}

		// 添加搜索按钮点击及搜索栏回车查询监听
		addClickListeners(new String[] { "searchbefore", "searchnext", "searchbefore1", "searchnext1", "searchbefore2", "searchnext2" });
		addSearchEnterListener(ENTITYSEARCHAP);
		// Only one of the two searches gets a listener, chosen when listeners are registered.
		// Switching the view afterwards does not rebind it.
		addSearchEnterListener(isCycleTablesView() ? CYCLETABLESSEARCH : TEMPLATESEARCHAP);

		// 组织F7打开时传入自定义参数
		BasedataEdit basedataEdit = this.getControl(entity);
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(evt -> {
				// Tells the entity F7 that a consolidation scheme is selectable.
				if (((BasedataEdit) evt.getSource()).getKey().equals(entity)) {
					FormShowParameter showParameter = evt.getFormShowParameter();
					showParameter.setCustomParam("cslschemeisselect", Boolean.TRUE);
				}
			});
		}

		BasedataEdit edit = this.getView().getControl("cslscheme");
		edit.addBeforeF7SelectListener(evt -> {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// DefaultRateScheme is always excluded. Narrowing by model and scenario only happens
			// once a scenario is picked.
			QFilter qf = new QFilter("number", "!=", "DefaultRateScheme");
			Object sceneDy = this.getModel().getValue("scenario");
			if (sceneDy != null) {
				qf.and(new QFilter("id", "in", DimensionServiceHelper.buildCslschemeFilter(this.getModelId(), ((DynamicObject) sceneDy).getLong("id"))));
			}
			// setFilter replaces any filter already on the list parameter. In the screen-scheme F7
			// below, the filter is added to the existing QFilters instead.
			listShowParameter.getListFilterParameter().setFilter(qf);
		});
		BasedataEdit screenlist = (BasedataEdit) this.getControl(SCREENLIST);
		screenlist.addBeforeF7SelectListener(this);

		BillList billList = this.getView().getControl(billlistap);
		// Select-all and clear-selection both re-read the selection and go through rowClickEvent,
		// so button state follows them as it does for a single row click.
		billList.addListRowSelectAllListeners(event -> {
			Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
			rowClickEvent(billList, ids);
		});
		billList.addClearSelectionListener(event -> {
			Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
			rowClickEvent(billList, ids);
		});

		// 添加过滤器
		FilterContainer filtercontainerap = this.getControl("filtercontainerap");
		filtercontainerap.addBeforeF7SelectListener(f7evt -> {
			// Every F7 in the filter container is limited to the current model. The entity member
			// tree also drops exchange-rate members and the root entity dimension member.
			f7evt.addCustomQFilter(new QFilter("model", "=", this.getModelId()));
			if ("bcm_entitymembertree".equals(f7evt.getRefEntityId())) {
				f7evt.addCustomQFilter(new QFilter("isexchangerate", "=", "0"));
				f7evt.addCustomQFilter(new QFilter("number", "!=", DimTypesEnum.ENTITY.getNumber()));
			}
		});

		filtercontainerap.addSearchClickListener(evt -> {
			try {
				Object schemeFilter = evt.getFilterValues().get("schemefilter");
				// Values that are not lists are ignored. On any exception, the error is only
				// logged and the cached field names keep their previous value.
				if (schemeFilter instanceof List) {
					List<String> fieldNames = new ArrayList<>(16);
					for (LinkedHashMap<String, String> map : (ArrayList<LinkedHashMap<String, String>>) schemeFilter) {
						Object fieldName = map.get("FieldName");
						if (fieldName instanceof List) {
							fieldNames.addAll((List<String>) fieldName);
						}
					}
					// The field names go into the thread cache for the current request and,
					// serialized, into the page cache for later requests. Both use the same key.
					ThreadCache.put(SCHEMEFILTERFIELD, fieldNames);
					this.getPageCache().put(SCHEMEFILTERFIELD, ObjectSerialUtil.toByteSerialized(fieldNames));
				}
			} catch (Exception exp) {
				logger.error(exp);
			}
		});
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		// Only the screen-scheme F7 gets the extra filter. Other F7s take just the base handling.
		if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(SCREENLIST)) {
			ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listParameter = parameter.getListFilterParameter();
			// Unapproved records are not shown in the scheme list.
			parameter.setShowApproved(false);

			long modelId = getModelId();
			long userId = getUserId();
			boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
			// The chained and/or calls modify qf itself, so their return values can be dropped.
			// Admins, meaning users with root permission on the model, get every non-system scheme
			// of the model. Others get schemes they created, plus scope '1' schemes of the model,
			// plus scope '2' schemes that are not in the no-permission list from DataCollectUtil.
			QFilter qf = new QFilter("model", "=", modelId).and("issystem", "=", false);
			if (!isAdmin) {
				qf.and("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()))
						.or(new QFilter("model", "=", modelId).and("scope", "=", '1'))
						.or(new QFilter("model", "=", modelId).and("scope", "=", '2').and("id", "not in", DataCollectUtil.getNoPermSceenIds(modelId)));
			}
			List<QFilter> qFilters = listParameter.getQFilters();
			// Added to the existing list filters, so filters set elsewhere still apply.
			qFilters.add(qf);
		}
	}

	@Override
	public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
		super.setSingleF7Filter(bdEdit);
		// 期间过滤为期间range列表
		if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
			Set<Long> range = getPeriodMemberByRange();
			QFilter qf = new QFilter("id", "in", range.toArray());
			bdEdit.setCustomFilter(qf);
			// With an empty range, the same in-filter is added to the F7's QFilters as well as
			// being set as the custom filter.
			if(range.isEmpty()) {
				bdEdit.getQFilters().add(qf);
			}
		}
	}

	/**
	 * 根据追加的期间范围控制,获取可选的期间成员ID
	 */
	private Set<Long> getPeriodMemberByRange() {
		// Returns the ids of the periods linked to the selected scenario. The set is empty when
		// none are linked.
		Set<Long> pk = new HashSet<>(12);
		DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("scenario");
		if (dynamicObject == null) {
			// This is reached from setSingleF7Filter, so opening the period F7 before a scenario
			// is chosen raises this error instead of showing a list.
			throw new KDBizException(ResManager.loadKDString("请选择情景!", "AbstractMultiReportPlugin_149", "fi-bcm-formplugin"));
		}
		Long id = dynamicObject.getLong("id");

		// 情景下追加期间范围
		DynamicObjectCollection col = ((DynamicObject) BusinessDataServiceHelper
				.loadSingle("bcm_scenemembertree", "id,sceneperiod", new QFBuilder("id", "=", id).toArray()))
				.getDynamicObjectCollection("sceneperiod");

		if (col != null) {
			col.forEach(e -> {
				// Scene period rows without a linked period are skipped, so they add no id to the
				// range.
				if (e.getDynamicObject("fbasedataid") != null) {
					pk.add(e.getDynamicObject("fbasedataid").getLong("id"));
				}
			});
		}
		return pk;
	}

	private void addSearchEnterListener(String searchKey) {
		Search sl = this.getControl(searchKey);
		String temp = null;
		boolean isOrg = false;
		switch (searchKey) {
			// Each search box maps to its own cached row list. Only the entity search marks the
			// search as an org search.
			case ENTITYSEARCHAP:
				temp = ROWLLIST;
				isOrg = true;
				break;
			case TEMPLATESEARCHAP:
				temp = ROWRLIST;
				break;
			case CYCLETABLESSEARCH:
				temp = ROWCLIST;
				break;
			default:
				break;
			}
			// The anonymous listener can only capture effectively final locals, hence these
			// copies.
			String finalTemp = temp;
			boolean finalIsOrg = isOrg;
			sl.addEnterListener(new SearchEnterListener() {
				@Override
				public void search(SearchEnterEvent event) {
					// The raw text is stored before it is checked, so an empty search also
					// overwrites the cached value.
					getPageCache().put("searchValue", event.getText());
					if (event.getText() != null && !"".equals(event.getText())) {
						// Whitespace-only input passes the check above and is searched as an empty
						// string after trim. Lowercasing uses the English locale so that case
						// folding does not depend on the server locale.
						searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), finalIsOrg);
					} else {
						// A blank search clears the cached row list of this tree (llist, rlist or
						// clist) and shows a hint.
						getPageCache().put(finalTemp, null);
						getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					}
				}
			});
		}
}
