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
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.highversion.HighVersionUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import java.util.Optional;
import java.util.function.Predicate;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import java.util.Date;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import com.google.common.collect.ArrayListMultimap;
import java.util.Arrays;
import kd.bos.data.BusinessDataWriter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.Objects;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.util.StatusReportExportService;
import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageTypes;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.orm.query.QCP;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.ClientViewProxy;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.template.CycleTableTaskEnum;
import kd.fi.bcm.common.model.MessageInfo;
import java.util.Iterator;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import com.google.common.base.Joiner;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckTaskHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import com.alibaba.fastjson.JSONArray;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.json.JSONObjectUtil;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import java.util.Comparator;
import kd.bos.dataentity.entity.CloneUtils;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.LocalDate;
import kd.bos.exception.KDException;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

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






    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // The keys with no suffix, suffix 1 and suffix 2 step through search hits in the entity,
        // template and cycle-table tabs.
        if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key) || "searchnext1".equals(key)
        || "searchbefore2".equals(key) || "searchnext2".equals(key)){
            int rowCount = 0;
            String currentTab = null;
            if ("searchbefore".equals(key) || "searchnext".equals(key)){
                currentTab = "tabpageap_entity";
            } else if ("searchbefore1".equals(key) || "searchnext1".equals(key)){
                currentTab = "tabpageap_template";
            }else{
                currentTab = "tabpageap_cycletables";
            }

            Map<String, String> tabMap = getTabMap(currentTab);
            if (tabMap == null || tabMap.isEmpty()) {
                return;
            }
            TreeView treeView = this.getControl(tabMap.get("tree_key"));
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
            String rowcache = getPageCache().get(tabMap.get("rowcache_key"));
            String count = getPageCache().get(tabMap.get("focus_key"));

            //聚焦的行
            if (count != null) {
                // The focused position defaults to 0 when nothing is cached yet. So "before" on a
                // fresh search reports the first item.
                rowCount = Integer.parseInt(count);
            }

            if (rowcache == null) {
                getView().showTipNotification(MessageConstant.getNO_DATA());
                return;
            }

            if (getPageCache().get("searchValue") == null || "".equals(getPageCache().get("searchValue"))){
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。","ReportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            //对结果集进行边界校验
            List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);

            if ("searchbefore".equals(key) || "searchbefore1".equals(key) || "searchbefore2".equals(key)) {
                if (0 == rowCount){
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。","ReportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            } else if ("searchnext".equals(key) || "searchnext1".equals(key) || "searchnext2".equals(key)) {
                // The bounds are checked before the move, so rowCount always stays within
                // 0..size-1 of the cached hit list.
                if (rowList.size()-1==rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。","ReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }
            //集合不为空才执行 否则报错
            if (!ObjectUtils.isEmpty(rowList.get(rowCount))) {
                String focusnode = String.valueOf(rowList.get(rowCount));
                getPageCache().put(tabMap.get("focus_key"), String.valueOf(rowCount));
                ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
                String parentId = parent == null ? null : parent.getId();
                // The hit is focused and clicked first. Its ancestors are then expanded upward
                // until a node without a parent is reached.
                treeView.focusNode(new TreeNode(parentId, focusnode,""));
                treeView.treeNodeClick(parentId, focusnode);
                while (parentId != null){
                    String temp = parentId;
                    treeView.expand(temp);
                    ITreeNode<Object> focusNodeFind = treeModel.searchByNodeId(temp).getParent();
                    if (focusNodeFind == null) {
                        return;
                    }
                    parentId = focusNodeFind.getId();
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        changeFilterEvent(e);

        // 默认查询条件：按分组和报表状态过滤
        QFilter qFilter = new QFilter("groupid", "=", this.gainGroupId());
        qFilter.and(new QFilter("reportstatus", "in", getCheckboxStatus()));
        if (this.isCycleTablesView() && this.isShowCTStatus()) {
            qFilter.and("cycletable", "!=", 0);
        }
        // 全局维度为空时返回空页面
        if (this.getModel().getValue("scenario") == null || this.getModel().getValue("year") == null
                || this.getModel().getValue("period") == null || this.getModel().getValue("currency") == null
        ) {
            // When any of scenario, year, period or currency is empty, this always-false condition
            // makes the list show no rows. The group and status filter below is still added, but
            // it cannot bring rows back.
            e.getQFilters().add(new QFilter("1", "=", 0));
        }

        e.getQFilters().add(qFilter);
        e.setOrderBy(this.getListEntryOrderBy());
    }

    public void changeFilterEvent(SetFilterEvent e) {
        // The loop walks a copy, while matching entries in e.getQFilters() are replaced in place
        // at the same position. Index must therefore rise once per filter so each replacement
        // lands where its source was.
        List<QFilter> qFilters = new ArrayList<>(e.getQFilters());
        String tempKey = "template.id";
        String orgKey = "entity.id";
        int index = 0;
        //从页面缓存或线程缓存获取过滤字段名称
        List<String> fieldNames;
        // The field names must run parallel to the filters: fieldNames.get(index) describes the
        // filter at the same index. When neither the page cache nor the thread cache holds them,
        // no filter is translated.
        if (this.getPageCache().get("schemeFilter-fieldNames") != null) {
            String fieldJson = this.getPageCache().get("schemeFilter-fieldNames");
            fieldNames = (List<String>) ObjectSerialUtil.deSerializedBytes(fieldJson);
        } else {
            if (ThreadCache.get("schemeFilter-fieldNames") == null) {
                return;
            }
            fieldNames = (List<String>) ThreadCache.get("schemeFilter-fieldNames");
        }
        try {
            for (QFilter filter : qFilters) {
                //方案列表字段的过滤
                if (tempKey.equals(filter.getProperty())) {
                    Recorder<String> propertyName = new Recorder<>("number");
                    Recorder<String> listPropertyName = new Recorder<>("template.number");
                    // The default match is by number. Only a template field at this position other
                    // than "template.number" switches the match to name.
                    if (index < fieldNames.size() && fieldNames.get(index).startsWith("template")) {
                        if (!listPropertyName.getRecord().equals(fieldNames.get(index))) {
                            propertyName.setRecord("name");
                            listPropertyName.setRecord("template.name");
                        }
                    }
                    //过滤方案列表模板维度字段
                    QFilter tmpFilter = new QFilter("id", "in", filter.getValue());
                    // The filter's template ids are turned into numbers or names, and the list is
                    // then filtered on those. An id list that matches nothing gives an empty set.
                    DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", propertyName.getRecord(), new QFilter[]{tmpFilter});
                    Set<String> nums = doc.stream().map(m -> m.getString(propertyName.getRecord())).collect(Collectors.toSet());
                    String cp = transCP(filter);
                    QFilter newFilter = new QFilter(listPropertyName.getRecord(), cp, nums);
                    e.getQFilters().set(index, newFilter);
                }
                //过滤方案列表组织维度字段
                else if (orgKey.equals(filter.getProperty())) {
                    Recorder<String> propertyName = new Recorder<>("entity.number");
                    if (index < fieldNames.size() && fieldNames.get(index).startsWith("entity")) {
                        if (!propertyName.getRecord().equals(fieldNames.get(index))) {
                            propertyName.setRecord("entity.name");
                        }
                    }
                    //按组织编码或名称转换过滤条件
                    QFilter orgFilter = new QFilter("id", filter.getCP(), filter.getValue());
                    DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "name,number", new QFilter[]{orgFilter});
                    Set<String> nums = doc.stream().map(m -> m.getString(propertyName.getRecord().contains("number") ? "number" : "name")).collect(Collectors.toSet());
                    String cp = transCP(filter);
                    QFilter newFilter = new QFilter(propertyName.getRecord(), cp, nums);
                    e.getQFilters().set(index, newFilter);
                } else if ("entity.name".equals(filter.getProperty())) {
                    String cp = filter.getCP();
                    if (!"=".equalsIgnoreCase(cp) && !"!=".equalsIgnoreCase(cp) && !"in".equalsIgnoreCase(cp) && !"not in".equalsIgnoreCase(cp)) {
                        // Only equality and membership operators can be mapped to organisation
                        // numbers. Any other operator ends the whole translation, so later filters
                        // stay as they were.
                        return;
                    }
                    String orgCache = getPageCache().get("treeCacheMap");
                    Object value = filter.getValue();
                    if (StringUtils.isNotEmpty(orgCache) && (value instanceof List && !CollectionUtils.isEmpty((List) value)
                    || value instanceof String && StringUtils.isNotEmpty((String) value))) {
                        Map<String, String> entity = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(orgCache);
                        List<String> names = new ArrayList<>(16);

                        if (value instanceof List) {
                            names.addAll((List)value);
                        } else if (value instanceof String) {
                            names.add((String) value);
                        }
                        List<String> orgNumByValue = findOrgNumByValue(entity, names);
                        if (!CollectionUtils.isEmpty(orgNumByValue)) {
                            // The filter is replaced only when at least one name resolved to a
                            // number. Otherwise the original name filter stays.
                            e.getQFilters().set(index, new QFilter("entity.number", transCP(filter), orgNumByValue));
                        }
                    }
                }
                index++;
            }
        } catch (Exception exp) {
            logger.error(exp);
        }
    }

    /**
     * The map holds number → name, so this is a reverse lookup. Every number whose name is in
     * values is returned. For example, two organisations both named "A" give both numbers. Empty
     * or null values give an empty list.
     */
    private List<String> findOrgNumByValue(Map<String, String> map, List<String> values) {
        List<String> keys = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(values)) {
            return keys;
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (values.contains(entry.getValue())) {
                Object orgNum = entry.getKey();
                if (orgNum instanceof String) {
                    keys.add((String) orgNum);
                }
            }
        }
        return keys;
    }


    /**
     * The translated filters compare against a set of numbers or names, so "=" becomes "in" and
     * "!=" becomes "not in". Other operators pass through unchanged.
     */
    private static String transCP(QFilter filter) {
        String cp = filter.getCP();
        if ("=".equals(cp)) {
            cp = "in";
        }
        if ("!=".equals(cp)) {
            cp = "not in";
        }
        return cp;
    }


    private String getListEntryOrderBy() {
        return TemplateUtil.getListEntryOrderBy(false);
    }

    @Override
    public void tabSelected(TabSelectEvent arg0) {
        // The user-task state is read before checkmodel and before the selected tab is cached.
        boolean fromTabUsertask = this.isTabUserTask();
        checkmodel(false);
        String currentTab = arg0.getTabKey();
        getPageCache().put("tabSelected", currentTab);
        this.refreshTabInfo(currentTab);
        if (!fromTabUsertask) {
            this.refreshTree(null);
            this.refreshLeftTreeOnList();
        } else {
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (this.isCycleTablesView()) {
                // isCTRoot is true only while the cycle-table tree cache is built and the report
                // list is prepared from it.
                this.isCTRoot = true;
                this.buildTreeCache(this.getTabPageAp());
                this.doPrepareReportListByCt(f7IdMap);
                this.isCTRoot = false;
            }
            this.refreshTree(null);
            this.refreshTreeAndBillList(f7IdMap);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        boolean isqueryreport = this.isFromReportQuery();
        // Every column is first made visible, with template.usage shown only for report query. The
        // hiding passes that follow can only turn columns off, so their order does not matter.
        for (IListColumn listColumn : columns) {
            if (listColumn.toString().equals("template.usage")) {
                if (!isqueryreport) {
                    listColumn.setVisible(0);
                } else {
                    listColumn.setVisible(1);
                }
            } else {
                listColumn.setVisible(1);
            }
        }
        String values = getPageCache().get("reportstatus");
        if (values != null) {
            // values is the cached status string, and each check is a substring test against a
            // status code.
            if (!values.contains(ReportStatusEnum.UNWEAVE.status()) && !values.contains(ReportStatusEnum.WEAVING.status())
                    && !values.contains(ReportStatusEnum.COMPLETE.status()))
                this.cloumnsVisible(columns, "modifier", "modifytime");
            if (!values.contains(ReportStatusEnum.COMMIT.status()))
                this.cloumnsVisible(columns, "commitor", "committime", "firstcommittime");
            if (!values.contains(ReportStatusEnum.BACK.status()))
                this.cloumnsVisible(columns, "sendbacktimes", "sendbacker", "sendbacktime");
            if (!values.contains(ReportStatusEnum.COMMIT.status()) && !values.contains(ReportStatusEnum.BACK.status()))
                this.cloumnsVisible(columns, "committimes");
        }

        if (isFromReportQuery()) {
            this.cloumnsVisible(columns, "process", "report.sendbacker.name", "report.sendbacktime", "report.commitor.name", "report.committime");
        }

        if (this.isCsl()) {
            this.cloumnsVisible(columns, "process");
        }

        if (this.isCWPReport()) {
            this.cloumnsVisible(columns, "process", "reportstatus", "modifier.name", "modifytime", "sendbacktimes", "sendbacker.name", "sendbacktime", "commitor.name", "committime", "firstcommittime", "committimes", "template.usage", "checkresult", "modifier.name", "modifytime");
        }

        if (this.isShowCTStatus() && this.isCycleTablesView()) {
            this.cloumnsVisible(columns, "template.name", "template.number", "template.usage", "template.templatecatalog.name", "template.versionnumber", "checkresult");
            this.cloumnsVisible(columns, "stage.name");
        } else if (this.isStageView()) {
            this.cloumnsVisible(columns, "cycletable.number", "cycletable.name", "cycletable.belongtask");
        } else {
            this.cloumnsVisible(columns, "stage.name");
            this.cloumnsVisible(columns, "cycletable.number", "cycletable.name", "cycletable.belongtask");
        }

        //如果参数CM037关闭 隐藏描述字段
        if(!ConfigServiceHelper.getBoolParam(getModelId(), "CM037")){
            this.cloumnsVisible(columns, "description");
        }

        //隐藏每个表具体的异常明细
        this.cloumnsVisible(columns, "chkresult");

        args.setListColumns(columns);
    }

    /**
     * The match is by substring on the column's string form, not by equality. For example,
     * "committime" also hides "firstcommittime" and "committimes".
     */
    private void cloumnsVisible(List<IListColumn> columns, String... column) {
        for (IListColumn listColumn : columns) {
            for (String col : column) {
                if (listColumn.toString().contains(col)) {
                    listColumn.setVisible(0);
                    break;
                }
            }
        }
    }

    private boolean isCycleTablesView() {
        return this.getPageCache().get("is_cycletables_view_key") != null && Boolean.parseBoolean(this.getPageCache().get("is_cycletables_view_key"));
    }

    private boolean isTemplateView() {
        return this.getPageCache().get("is_template_view_key") != null && Boolean.parseBoolean(this.getPageCache().get("is_template_view_key"));
    }

    private boolean isStageView() {
        return this.getPageCache().get("is_stage_view_key") != null && Boolean.parseBoolean(this.getPageCache().get("is_stage_view_key"));
    }

    /**
     * This is true for every value other than "templatestatus", including when nothing is cached.
     */
    private boolean isShowCTStatus() {
        return !"templatestatus".equals(this.getPageCache().get("showcttype"));
    }

    private void initF7FromExternalPage() {
        FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = params.getCustomParams();
        // The values are set inside beginInit/endInit, so they are applied as initialisation
        // rather than as user edits.
        this.getModel().beginInit();
        Long modelId = OpenReportListHelper.getIdFromParams("model", customParams);
        // The model must be set first. The other fields read the model id back from the page cache
        // and are skipped when it is absent.
        this.setSingleF7Value("model", modelId);
        SingleMemberF7Util.cacheModelPrem(this.getPageCache(), modelId, this.getApplicationType());
        // The consolidation scheme is not set for RPT.
        if (!this.isRPT()) {
            this.setSingleF7Value("cslscheme", OpenReportListHelper.getIdFromParams("cslscheme", customParams));
        }
        this.setSingleF7Value("scenario", OpenReportListHelper.getIdFromParams("scenario", customParams));
        this.setSingleF7Value("year", OpenReportListHelper.getIdFromParams("year", customParams));
        this.setSingleF7Value("period", OpenReportListHelper.getIdFromParams("period", customParams));
        this.setSingleF7Value("currency", OpenReportListHelper.getIdFromParams("currency", customParams));
        this.getModel().endInit();
    }

    /**
     * 校验成员存在且有权限后设置F7的值，并写入页面缓存
     */
    private void setSingleF7Value(String key, Long memberId) {
        String modelStr;
        String entityName = "";
        String dimNum = "";
        modelStr = getPageCache().get("model");
        switch (key) {
            case "model":
                // memberId must not be null here, because Long.toString unboxes it.
                getModel().setValue("model", memberId);
                getPageCache().put("model", Long.toString(memberId));
                getPageCache().put("KEY_MODEL_ID", Long.toString(memberId));
                break;
            case "cslscheme":
                if (modelStr != null) {
                    // The scheme is set only if it belongs to the cached model and is not among
                    // the schemes the user lacks permission for. Otherwise the field is left
                    // unchanged.
                    if (QueryServiceHelper.exists("bcm_cslscheme", QFilter.of("model = ? and id = ?", Long.parseLong(modelStr), memberId).toArray())) {
                        Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(Long.parseLong(modelStr));
                        if (!noPermCslSchemeIds.contains(memberId)) {
                            getModel().setValue("cslscheme", memberId);
                            getPageCache().put("cslscheme", Long.toString(memberId));
                        }
                    }
                }
                break;

            case "scenario":
                entityName = "bcm_scenemembertree";
                dimNum = DimTypesEnum.SCENARIO.getNumber();
                break;
            case "year":
                entityName = "bcm_fymembertree";
                dimNum = DimTypesEnum.YEAR.getNumber();
                break;
            case "period":
                entityName = "bcm_periodmembertree";
                dimNum = DimTypesEnum.PERIOD.getNumber();
                break;
            case "currency":
                entityName = "bcm_currencymembertree";
                dimNum = DimTypesEnum.CURRENCY.getNumber();
                break;
            default:
        }
        // Only scenario, year, period and currency reach this point with an entity name. A value
        // is written only when the member exists in the model and the user is not denied it.
        // Otherwise the field and cache keep their previous content.
        if (!StringUtils.isEmpty(entityName) && modelStr != null) {
            long modelId = Long.parseLong(modelStr);
            long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            if (MemberReader.findMemberById(modelId, entityName, memberId) != IDNumberTreeNode.NotFoundTreeNode) {
                if (!PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dimensionId, entityName, Collections.singleton(memberId))) {
                    getModel().setValue(key, memberId);
                    getPageCache().put(key, Long.toString(memberId));
                }

            }
        }
    }


    /**
     * These are the dimension fields refreshed from the user's last selection. Set order is not
     * fixed, so refreshing must not depend on it.
     */

    // 分录仅有模板树，无单位树

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isFromTaskManage = TaskOpenMenuHelper.getJumpFrom(getView().getFormShowParameter().getFormId());
        getPageCache().put("isFromTaskManage", isFromTaskManage);
        if (withoutOrgTree) {
            getView().setVisible(false, "tabpageap_entity", "flexpanelap24", "flexpanelap231");
            Tab tab = this.getControl("tabap");
            // With no org tree, the org tab and its panels are hidden and the first remaining tab
            // is selected.
            tab.selectTab(isCycleTablesView() ? "ctTabInfo" : "tabpageap_template");
        } else {
            getView().setVisible(false, "entity");
        }
        String showType = (String) this.getModel().getValue("showtmptype");
        this.getPageCache().put("showtmptype", showType);
        // 初始独立打开报表列表时的treeview类型和sys_model
        boolean isOpenReportList = false;
        String modelId = "";
        // External opening needs both lefttreetype and model. The model parameter must be a Long.
        if (getFormCustomParam("lefttreetype") != null && getFormCustomParam("model") != null) {
            modelId = Long.toString((Long) getFormCustomParam("model"));
            isOpenReportList = true;
        } else
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        if (kd.bos.util.StringUtils.isEmpty(modelId)) {
            // Clearing the cached model id before returning leaves the page with no model, and the
            // tree and list are never built.
            this.getPageCache().put("KEY_MODEL_ID", null);
            this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。","ReportListPlugin_4","fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (isFromReportQuery()) {
            this.getView().setVisible(false, "baritemap_ok", "baritemap_cancel", "baritemap_submit",
                    "baritemap_return", "btn_delete", "btn_convert", "initperiodlist", "btn_report_merge", "btn_datacollect",
                    "btn_report_calculate", "btn_stageback", "btn_stagecommit");
        }
        this.setAllCheckbox(true);
        this.setCheckbox("box_all", true);
        // Rate tables are left out of the list until the user includes them.
        this.getPageCache().put("excludeRate", "true");// 默认不包含汇率表
        if (isOpenReportList) {
            initF7FromExternalPage();
        } else {
            refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
            this.initCslschemeValue(modelId, false);
        }
        // A model without a DC currency member stops setup here, before any tree or list is built.
        if (!dealCurrencyF7()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。","ReportListPlugin_5","fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The model id is read back from the page cache, so the steps below use the cached value
        // rather than the one resolved above.
        modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (isRPT()) {
            this.getView().setVisible(false, "onekeymerge", "cslscheme", "btn_start_rpa","btn_rpa_log","btn_rpadataimport");
        }
        if (isCsl()) {
            this.getView().setVisible(false, "onekeymerge");
            this.getView().setVisible(false, "btn_batchexport");
        }
        if (isFromReportQuery()) {
            this.getView().setVisible(false, "btn_saveversion", "btn_rpadataimport", "btn_copyhis", "btn_report_merge");
        }
        visiableViewControl();
        String showOrgType = this.getModel().getValue("showorgtype").toString();
        this.getPageCache().put("showorgtype", showOrgType);
        if (!StringUtils.isEmpty(modelId)) {
            // 刷新树会重置 左树选择
            String currentTab = this.getPageCache().get("tabSelected");
            refreshTree(Long.valueOf(modelId));
            // When no tab has been chosen yet, the default is the entity tab. Without an org tree
            // it is the cycle tables or template tab, depending on the view.
            refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? withoutOrgTree ? isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template" : "tabpageap_entity" : currentTab);
            if (isOpenReportList && getFormCustomParam("lefttreetype") != null) {
                // 从外部打开的界面，默认选中对应树列表
                String tab = getFormCustomParam("lefttreetype");
                // The tab from the caller is applied only on first open, when no tab is cached.
                // The entity tab is skipped.
                if (StringUtil.isEmptyString(currentTab) && !"tabpageap_entity".equals(tab)) {
                    Tab tabAp = this.getControl("tabap");
                    tabAp.activeTab(tab);
                    tabAp.selectTab(tab);
                }
            }
            loadTemplateSelectNode();
            refreshBillList(this.getF7id(null));
        }
        try {
            // A failure to find the selected org node is only logged, so the page still opens with
            // the default buttons.
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(this.getSelectTreeNodeId());
            if (orgNode != null) this.setBtnVisableBySelectOrg(orgNode, this.getView().getEntityId());
        } catch (Exception exp) {
            log.error(exp);
        }
        this.checkGradeOrgScheme();
        this.getView().setEnable(false, "btn_rpadataimport");
        TaskReportHelper.showUsertaskTabpage(this.getView(), isCycleTablesView(), "tabpageap_usertask");
        // The task manage flag is removed after the user task tab is activated, so it acts only
        // once.
        if (this.getPageCache().get("isFromTaskManage") != null) {
            Tab tabAp = this.getControl("tabap");
            tabAp.activeTab("tabpageap_usertask");
            this.getPageCache().remove("isFromTaskManage");
        }
        if (isRPT()) {
            Map<String, Object> map = new HashMap<>();
            map.put("text", new LocaleString(ResManager.loadKDString("流程处理", "ReportListPlugin_168", "fi-bcm-formplugin", new Object[0])));
            this.getView().updateControlMetadata("btn_merge", map);
        }
        setOrgCommitArchiveEnable();
    }

    /**
     * The cycle tables and stage views exclude each other. The template view and tab show only
     * when neither is active.
     */
    protected void visiableViewControl() {
        boolean isCycleTablesView = isCycleTablesView();
        boolean isStageView = isStageView();
        this.getView().setVisible(isCycleTablesView, "cycletable_viewap");
        this.getView().setVisible(!isCycleTablesView && !isStageView, "template_viewap");
        this.getView().setVisible(isStageView, "stage_viewap");
        this.getView().setVisible(isCycleTablesView, "tabpageap_cycletables");
        this.getView().setVisible(!isCycleTablesView && !isStageView, "tabpageap_template");
        this.getView().setVisible(isStageView, "tabpageap_stage");
    }

    protected void updateViewItemClickCache(String itemKey) {
        // At most one of the three view flags is true. An unknown item key sets all three to
        // false.
        this.getPageCache().put("is_cycletables_view_key", Boolean.toString("cycletable_view".equals(itemKey)));
        this.getPageCache().put("is_template_view_key", Boolean.toString("template_view".equals(itemKey)));
        this.getPageCache().put("is_stage_view_key", Boolean.toString("stage_view".equals(itemKey)));
    }

    private void loadTemplateSelectNode() {
        String currentTab = this.getPageCache().get("tabSelected");
        if (ReportLeftTreeTabEnum.ENTITY.getKey().equals(currentTab) && this.getFormCustomParam("templateselectedNodeId") != null) {
            Label orgLabel = this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin", new Object[0]);
                this.treeNodeClickCache(OpenReportListHelper.getTemplateselectedNodeId(this.getView()), "treeview_template");
                TabInfo tabInfo = this.getTabInfo("tempTabInfo");
                // The label changes only when the selected node is not the root category.
                if (!tabInfo.getName().equals(ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]))){
                    orgLabel.setText(tempMessage + tabInfo.name);
                    this.getView().updateView("templatelabel");
                }
            }
        }
    }

    private boolean dealCurrencyF7() {
        boolean dealStatus = true;
        // Only the existence of the DC member is checked. Its id is not used.
        QFilter qf = QFilter.of("model =? and dimension.number=? and number=?", new Object[]{this.getModelId(), DimTypesEnum.CURRENCY.getNumber(), "DC"});
        DynamicObject cur = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{qf});
        if (cur == null) {
            dealStatus = false;
        }
        return dealStatus;
    }

    protected boolean isFromReportQuery() {
        String used = (String) getView().getFormShowParameter().getCustomParam("used");
        return "queryreport".equals(used);
    }

    private boolean isCWPReport() {
        String used = (String) getView().getFormShowParameter().getCustomParam("used");
        return "cwpreport".equals(used);
    }

    protected boolean isLeafPeriod() {
        DynamicObject period = (DynamicObject) getValue("period");
        // A period that has not been chosen counts as not a leaf.
        if (period == null) return false;
        return period.getBoolean("isleaf");
    }

    private void refreshTree(Long modelid) {
        if (modelid == null) {
            DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
            if (modelDynamicObject != null){
                modelid = modelDynamicObject.getLong("id");
            }
        }
        String currentTab = this.getPageCache().get("tabSelected");
        // On first build the tab is taken from the control, and both the tab and its tree key are
        // cached for later calls.
        if (currentTab == null) {
            Tab tab = this.getControl("tabap");
            currentTab = tab.getCurrentTab();
            this.getPageCache().put("tabSelected", currentTab);
            this.getPageCache().put("treeEntity", getTabMap(currentTab).get("tree_key"));
        }
        if (modelid != null) {
            this.buildLeftTree(currentTab);
        } else {
            // With no model, the current tab's tree is cleared instead of being built.
            TreeView tree = this.getControl(this.getPageCache().get("treeEntity"));
            tree.deleteAllNodes();
        }
    }

    /**
     * 构建左树模型
     */
    private void buildLeftTree(String currentTab) {
        String formId = this.getView().getFormShowParameter().getFormId();
        AbstractTreeNode<Object> root = this.buildTreeCache(currentTab);
        if (root != null) {
            if ("tabpageap_entity".equals(currentTab)
                    && formId != null && ("bcm_report_list".equals(formId) || "bcm_cslreport_list".equals(formId) || "bcm_report_search".equals(formId))) {
                // ThreadCache only lives for the current request, so the org names are copied into
                // the page cache for later requests, and only on the entity tab of these three
                // forms.
                Map<String, String> treeCacheMap = ThreadCache.get("orgrealnames", HashMap::new);
                getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(treeCacheMap));
            }
            this.initTree(root, currentTab);
        } else {
            // The user task tab has no tree root. Its list is refreshed directly instead.
            if ("tabpageap_usertask".equals(currentTab)) {
                String orgScope = (String) getModel().getValue("combofield");
                TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", getModelId(), getTabInfo("orgTabInfo").name, getTabInfo("orgTabInfo").id, isCycleTablesView(), getF7id(null), isShowCTStatus(), orgScope);
            }
        }
    }

    /**
     * 对模板树进行过滤：若无相应的模板，则节点删除
     *
     * @param root 构建树的根节点
     */
    private void mergeTemplateIds(AbstractTreeNode<Object> root) {
        // With no cached number set, or an empty one, the tree is left unfiltered rather than
        // emptied.
        if (getPageCache().get("templateNumberSet") == null) return;
        Set<String> templateNumberSet = SerializationUtils.fromJsonString(getPageCache().get("templateNumberSet"), Set.class);
        if (CollectionUtils.isEmpty(templateNumberSet)) return;
        List<ITreeNode<Object>> children = root.getChildren();
        dealRootChildren(templateNumberSet, children);
    }

    private void dealRootChildren(Set<String> templateNumberSet, List<ITreeNode<Object>> children) {
        List<ITreeNode<Object>> removeList = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            ITreeNode<Object> node = children.get(i);
            if (!(node instanceof TemplateTreeNode)) {
                // Hitting any node that is not a TemplateTreeNode abandons this whole level, so
                // nodes already queued in removeList at this level are kept as well.
                return;
            } else if (!CollectionUtils.isEmpty(node.getChildren())) {
                dealRootChildren(templateNumberSet, node.getChildren());
                // A catalog whose children were all filtered out by the recursive call is dropped
                // too, so empty folders never show.
                if (CollectionUtils.isEmpty(node.getChildren())) removeList.add(node);
            } else {
                if (!templateNumberSet.contains(((TemplateTreeNode) node).getNumber())) removeList.add(node);
            }
        }
        // Removal waits until after the index loop, because removing while iterating by index
        // would skip the next sibling.
        if (!CollectionUtils.isEmpty(removeList)) children.removeAll(removeList);
    }

    private DynamicObjectCollection getTreeListORM(String currentTab, Long modelid) {
        DynamicObjectCollection doc = null;
        switch (currentTab) {
            case "tabpageap_template":
                // Cross permission applies only when the model enables it and an org is selected.
                // Otherwise catalogs come from plain permission.
                if (ConfigServiceHelper.getBoolParam(modelid, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && hasSelectOrg()) {
                    // 从单位节点获取了相关权限
                    doc = TemplatePermCrossUtil.getCatalogDyos(modelid);
                } else {
                    doc = TemplatePermCrossUtil.hasPermCatalogs(modelid,"bcm_templatecatalog", null);
                }
                break;
            case "tabpageap_cycletables":
                doc = getCTTreeListORM();
                break;
            case "tabpageap_stage":
                ReportListContextProvider provider = new ReportListContextProvider(this, false);
                ReportListContext context = provider.getReportListContext(this, false);
                // Without a context the stage tree gets null.
                if (context == null) return doc;
                doc = StageServiceHelper.queryModelSceneStages(this.getModelId(), context.getScenarioDy().getLong("id"));
                break;
        }
        return doc;
    }

    private DynamicObjectCollection getCTTreeListORM() {
        DynamicObjectCollection doc = null;
        QFilter rootFilter = new QFilter("model", "=", Long.valueOf(this.getModelId())).and("number", "=", "root");//这里需要加根节点
        try {
            // If the model check throws, only the root row is returned, giving an empty tree
            // instead of an error.
            this.checkmodel();
        } catch (Exception e) {
            return ReportListUtil.getCollection("bcm_cycletable", new QFilter[]{rootFilter}, "sequence");
        }
        TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        // A missing org tree model means no org member permission. The tip is shown and null is
        // returned.
        if (tm == null) {
            getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。","ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
        Set<Long> orgIds = this.getSelectedOrgIds(orgroot);
        Set<Long> orgrange = getOrgRangeBaseMember(orgIds);
        // The user task tab takes every cycle table of the model and ignores the org range.
        Set<Long> cycleTablesSetDisByOrg = isTabUserTask() ? TaskReportHelper.getAllCycleTables(Long.valueOf(this.getModelId())) :
                CycleTablesServiceHelper.getCycleTablesSetDisByOrg(Long.valueOf(this.getModelId()), orgrange);
        // An empty set returns null here, with no root row either.
        if (cycleTablesSetDisByOrg != null && !cycleTablesSetDisByOrg.isEmpty()) {
            // This adds cycle table ids into the same set in place, so the query below also covers
            // tables that already have reports.
            getExitCtReport(orgrange, cycleTablesSetDisByOrg);
            QFilter qFilter = new QFilter("id", "in", cycleTablesSetDisByOrg);
            HashMap<String, Long> f7id = this.getF7id(null);
            if (f7id != null) {
                qFilter.and("scenario", "=", f7id.get("scenariof7id"));
            }
            // The root row is OR-ed in so the tree keeps its root next to the permitted tables.
            doc = TemplatePermCrossUtil.hasPermCatalogsByDB(getModelId(), "bcm_cycletable", qFilter.or(rootFilter));
        }
        return doc;
    }

    /**
     * 获取有报表的循环表，加入传入的循环表集合
     */
    private void getExitCtReport(Set<Long> orgrange, Set<Long> cycleTablesSetDisByOrg) {
        HashMap<String, Long> f7id = this.getF7id(null);
        IDataModel dataModel = this.getModel();
        DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
        boolean isEcCurrency = false;
        if (currencyDyn != null){
            DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
            currencyF7model.getLong("id");
            // The per-org currency check applies only when the selected currency is EC or DC.
            isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
        }
        Map<Long, Pair<Long, String>> orgId2CyDys = new HashMap<>(16);
        if (isEcCurrency) {
            orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(this.getModelId(), orgrange.stream().collect(Collectors.toList()));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_cycletablereport", "entity,cycletable,currency", new QFilter[]{getFilter(f7id), new QFilter("entity", "in", orgrange)});
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            for (DynamicObject dyo : dynamicObjects) {
                long orgId = dyo.getLong("entity");
                // 若有原币汇总/本币汇总时，此处需添加币别校验
                if (isEcCurrency && !orgId2CyDys.isEmpty() && orgId2CyDys.containsKey(orgId)) {
                    if(dyo.getLong("currency") != orgId2CyDys.get(orgId).p1)
                        continue;
                }
                cycleTablesSetDisByOrg.add(dyo.getLong("cycletable"));
            }
        }
    }

    /**
     * 展开树的时候只初始化当前节点
     */
    private void expandTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Only the expanded node's children are filled, keeping large org trees from loading at
        // once.
        TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        String curNodeId = (String) treeNodeEvent.getNodeId();
        TreeNode expandNode = treeModel.fillAndExpandChildren(treeView, curNodeId);
        // Icons are rebuilt only when the model turns on isBuildOrgTreeNodeIcon.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isBuildOrgTreeNodeIcon"))
            buildOrgTreeNodeIcon((AbstractTreeNode<Object>) treeModel.getRoot(), treeModel, expandNode);
    }


	/**
	 * 初始化树形菜单
	 * 
	 * @param root
	 */
	private void initTree(AbstractTreeNode<Object> root, String currentTab) {
		String treeId = this.<String> getPageCache().get("treeEntity");
		TreeView tree;
		try {
			tree = (TreeView) this.getControl(treeId);
		} catch (NullPointerException e) {
			// 该租户该模型当前页签维度为空，则下面代码无需执行。
			return;
		}

		if ("tabpageap_entity".equals(currentTab)) {
			tree.setRootVisible(false);
		} else {
			this.getView().setEnable(false, "btn_rpadataimport");
		}

		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
			// The view tree holds at most three levels. rootTreeNode is passed on for expanding
			// and focusing within that built tree.
			TreeNode rootTreeNode = treemodel.buildEntryTreeLimitLevel(tree, 3);

			// A root without children stops here, so nothing is focused and no tab info or tree is
			// cached.
			if (null == root.getChildren() || root.getChildren().isEmpty()) {
				return;
			}

			TreeNode selectnode = findCacheNode(root, currentTab, treemodel);

			if ("tabpageap_entity".equals(currentTab)) {
				selectnode = TaskReportHelper.getOrgFocusNode(this.getView(), this.getModelId(), rootTreeNode,
						selectnode, "selectorgs");
			}
			// Expansion comes before focusNode so that the focused node is visible.
			treemodel.expandSelectNode(tree, selectnode.getId(), rootTreeNode);

			tree.focusNode(selectnode);

			if ("bcm_report_list".equals(this.getView().getEntityId()) && selectnode.isLeaf()) {
				this.getView().setEnable(false, "onekeymerge");
			}

			if ("tabpageap_entity".equals(currentTab)) {
				if (selectnode.isLeaf()) {
					this.getView().setEnable(true, "btn_rpadataimport");
				}
				// Node ids are parsed as long, so a non-numeric id throws NumberFormatException.
				// The last argument is true when the node was built as the root.
				this.<String> getPageCache().put("orgTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
				this.<String> getPageCache().put("entityselectedNodeId", selectnode.getId());
				expandAllSelected(treemodel, tree, rootTreeNode);
				// The cached tree under this key is read back by treeNodeClick to find the clicked
				// org node.
				treemodel.ache2page(this.getPageCache(), "cache_treeentity");
			} else if ("tabpageap_template".equals(currentTab)) {
				expandAllSelected(treemodel, tree, rootTreeNode);
				treemodel.ache2page(this.getPageCache(), "cache_treetemplate");
				this.<String> getPageCache().put("tempTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			} else if ("tabpageap_cycletables".equals(currentTab)) {
				expandAllSelected(treemodel, tree, rootTreeNode);
				treemodel.ache2page(this.getPageCache(), "cache_treecycletables");
				this.<String> getPageCache().put("ctTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			} else if ("tabpageap_stage".equals(currentTab)) {
				// The stage tab caches its tree and selection without expanding the selection
				// history.
				treemodel.ache2page(this.getPageCache(), "cache_treestage");
				this.<String> getPageCache().put("stageselectedNodeId", selectnode.getId());
				this.<String> getPageCache().put("stageTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			}

			// Status icons are drawn only when the model enables this parameter.
			if(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isBuildOrgTreeNodeIcon")){
				buildOrgTreeNodeIcon(root, treemodel, rootTreeNode);
			}
		}
	}

	private void buildOrgTreeNodeIcon(AbstractTreeNode<Object> root,
			TreeModel<AbstractTreeNode<Object>> treemodel, TreeNode rootTreeNode) {
		// Status icons apply only to the org tree.
		if(!(root instanceof OrgTreeNode)){
			return;
		}
		Map<String,TreeNode> treeNodeMap = new HashMap<>();
		convertToMap(rootTreeNode,treeNodeMap);

		// Only nodes present in the built view tree take part. Because the view is built to three
		// levels, deeper model nodes get no status lookup.
		List<AbstractTreeNode<Object>> detailNodes = treemodel.seekAllChildren(root.getId(),
				n -> CollectionUtils.isEmpty(n.getChildren()) && treeNodeMap.get(n.getId())!=null);
		List<AbstractTreeNode<Object>> notDetailNodes = treemodel.seekAllChildren(root.getId(),
				n -> !CollectionUtils.isEmpty(n.getChildren()) && treeNodeMap.get(n.getId())!=null);
		// Node ids must parse as long, or Long.valueOf throws.
		Set<Long> detailIds = detailNodes.stream().map(d->Long.valueOf(d.getId())).collect(Collectors.toSet());
		Set<Long> notDetailIds = notDetailNodes.stream().map(d->Long.valueOf((d.getId()))).collect(Collectors.toSet());

		ReportListContextProvider provider = new ReportListContextProvider(this,false);
		ReportListContext reportListContext = provider.getReportListContext(this, false);
		// Without a report context there is no scenario, year or period to query, so no icons are
		// drawn.
		if(reportListContext == null){
			return;
		}
		Map<Long, McStatus> notDetailIdsStatus = McStatus.batchGetMcStatus(getModelId(), notDetailIds,
				reportListContext.getScenarioDy().getLong("id"), reportListContext.getYearDy().getLong("id"),
				reportListContext.getPeriodDy().getLong("id"));
		Map<Long, McStatus> detailIdsStatus = McStatus.batchGetMcStatus(getModelId(), detailIds,
				reportListContext.getScenarioDy().getLong("id"), reportListContext.getYearDy().getLong("id"),
				reportListContext.getPeriodDy().getLong("id"));

		// The currency field must hold a value here, or getString fails on null.
		DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
		String currencyNum = currencyF7model.getString("number");

		HashSet<Long> orgrange = Sets.newHashSet(notDetailIds);
		orgrange.addAll(detailIds);
		Map<Long, DynamicObject> org_curr = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(reportListContext.modelId,orgrange);
		Map<Long, DynamicObject> org_ParentCurr = OrgCurrencyServiceHelper.getOrgParentCurrencys(reportListContext.modelId,orgrange);
		// 非明细节点，取自身
		for(AbstractTreeNode<Object> notDetailNode : notDetailNodes){
			McStatus status = notDetailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
			if(status == null)
				continue;
			if(org_curr.get(Long.valueOf(notDetailNode.getId()))==null)
				continue;
			String orgCurrencyNum = org_curr.get(Long.valueOf(notDetailNode.getId())).getString("number");
			// 币种为空（动态币种切换）或者币种是当前币种显示
			if("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)){
				if(status.getFlow().isSubmit()){
					TreeNode treeNode = treeNodeMap.get(notDetailNode.getId());
					setTreeIcon(treeNode,"kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
				}
				continue;
			}
			DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(notDetailNode.getId()));
			if(pcDy == null){// 若没有维护币种映射的直属上级主体币种
				continue;
			}
			TreeNode treeNode = treeNodeMap.get(notDetailNode.getId());
			// 币种维度上不是直属上级主体的币种
			if(!currencyNum.equals(pcDy.getString("number"))){
				// The selected currency is neither the org's own nor its direct parent's, so any
				// icon is cleared.
				treeNode.setIcon(null);
				continue;
			}
			// In parent currency the parent-currency flow decides, not the org's own flow.
			if(status.getPcFlow().isSubmit()){
				setTreeIcon(treeNode,"kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
			}
		}

		for(AbstractTreeNode<Object> notDetailNode : notDetailNodes){
			McStatus status = detailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
			if(status == null)
				continue;
			if (notDetailNode.getParent() == null) {
				continue;
			}
			TreeNode treeNode = treeNodeMap.get(notDetailNode.getParent().getId());
			//无提交图标就不刷新父节点icon
			if(StringUtils.isNotEmpty(treeNode.getIcon())){
				setTreeIcon(treeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
			}
		}

		// 明细节点，已提交取自身，未提交取父节点
		for(AbstractTreeNode<Object> detailNode : detailNodes){
			McStatus status = detailIdsStatus.get(Long.valueOf(detailNode.getId()));
			if(status==null)
				continue;
			DynamicObject cyDy = org_curr.get(Long.valueOf(detailNode.getId()));
			if(cyDy==null)
				continue;
			String orgCurrencyNum = cyDy.getString("number");
			TreeNode parentNode = treeNodeMap.get(detailNode.getParent().getId());
			TreeNode detailTreeNode = treeNodeMap.get(detailNode.getId());
			// 币种为空（动态币种切换）或者币种是当前币种显示
			if("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)){
				if(status.getFlow().isSubmit()){
					if(detailNode.getParent() != null && StringUtils.isNotEmpty(parentNode.getIcon())){
						setTreeIcon(detailTreeNode, "kdfont kdfont-liebiaozhuangtailan","/icons/pc/state/hbbb_s_6_6.png");
					}else {
						setTreeIcon(detailTreeNode,"kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
					}
				}
				continue;
			}
			DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(detailNode.getId()));
			if(pcDy==null)
				continue;
			if(!currencyNum.equals(pcDy.getString("number"))){
				detailTreeNode.setIcon(null);
				continue;
			}
			if(status.getPcFlow().isSubmit()){
				if(detailNode.getParent() != null && StringUtils.isNotEmpty(parentNode.getIcon())){
					setTreeIcon(detailTreeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
				}else{
					setTreeIcon(detailTreeNode,"kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
				}
			}
		}
	}

	private void convertToMap(TreeNode rootTreeNode, Map<String, TreeNode> nodeMap) {
		// A duplicate id overwrites the earlier entry, so the last node visited wins.
		nodeMap.put(rootTreeNode.getId(),rootTreeNode);
		if(!CollectionUtils.isEmpty(rootTreeNode.getChildren())){
			for (TreeNode child : rootTreeNode.getChildren()) {
				convertToMap(child,nodeMap);
			}
		}
	}

	private static void setTreeIcon(TreeNode treeNode, String path, String highVerPath ){
		// Below the 602 licence level the font class goes through setIcon. Newer levels call
		// setImg reflectively with the image path instead. A reflection failure is only logged,
		// and the node keeps its old icon.
		if (BcmLicenceControl.lessThan602()) {
			treeNode.setIcon(path);
		} else {
			// 高版本通过反射调用 setImg
			HighVersionUtil.doHighVersion(()->{
				try {
					Class<?> clazz = Class.forName("kd.bos.entity.tree.TreeNode");
					Method method = clazz.getDeclaredMethod("setImg", String.class);
					method.invoke(treeNode, highVerPath);
				} catch (Exception e) {
					log.error(e);
				}
			});
		}
	}

	/**
	 * 查找缓存树节点具体方法
	 * 
	 * @param root
	 * @return
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root, String currentTab,
			TreeModel<AbstractTreeNode<Object>> treemodel) {

		String selectnode = null;
		if ("tabpageap_entity".equals(currentTab)) {
			
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// A node passed in the parameters is used only when the member exists in the model and
			// the user holds some permission on it. Otherwise selectnode stays null.
			if (customParams.get("lefttreetype") != null && customParams.get("entity") != null) {
				long orgId = OpenReportListHelper.getIdFromParams("entity", customParams);
				long modelId = getModelId();
				// 判断id是否有效
				if (MemberReader.findEntityMemberById(modelId, orgId) != IDNumberTreeNode.NotFoundTreeNode) {
					// 判断权限是否有误
					if (!PermissionServiceImpl.getInstance(modelId).isAllNoPerm(
							MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber()),
							"bcm_entitymembertree", Collections.singleton(orgId))) {
						selectnode = Long.toString(orgId);
					}
				}
			} else {
				selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(), getModelId(), isCsl(), false);
			}
			// A cached selection history overrides the id worked out above. Its last entry is the
			// latest click, because treeNodeClick moves the clicked id to the end.
			if (this.<String> getPageCache().get("selectorgs") != null) {

				List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.<String> getPageCache().get("selectorgs"));

				selectnode = selects.get(selects.size() - 1);
			} else {
				// On first entry the history is seeded with the chosen id. That id may be null
				// when the parameters named a missing or forbidden member.
				List<String> selectnodes = new ArrayList<>();
				selectnodes.add(selectnode);

				this.<String> getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
			}
		} else if ("tabpageap_template".equals(currentTab)) {
			selectnode =  OpenReportListHelper.getTemplateselectedNodeId(this.getView());
		} else if ("tabpageap_cycletables".equals(currentTab)) {
			selectnode = this.<String> getPageCache().get("ctselectedNodeId");
		} else if ("tabpageap_stage".equals(currentTab)) {
			selectnode = this.<String> getPageCache().get("stageselectedNodeId");
		}

		// A breadth-first search turns the cached id into a view TreeNode. The root is excluded
		// first, so a match always has a parent to read.
		if (selectnode != null && !selectnode.equals(root.getId())) {
			Queue<ITreeNode<Object>> queue = new LinkedList<>();
			queue.add(root);
			while (!queue.isEmpty()) {
				// 取出当前元素
				ITreeNode<Object> node = queue.poll();
				List<ITreeNode<Object>> children = node.getChildren();
				// 判断取出的元素的编码与子编码是否相同
				if (node.getId().equals(selectnode)) {
					boolean isleaf = children == null || children.isEmpty();
					TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
					result.setLeaf(isleaf);
					return result;
				}
				// 当前结点的子节点存在时，把子节点放入队列，等待遍历
				if (children != null && !children.isEmpty()) {
					for (ITreeNode<Object> child : children) {
						queue.add(child);
					}
				}
			}
			// The cached id is no longer in the tree. Tabs other than the entity tab reset their
			// cached selection to the root.
			if(!"tabpageap_entity".equals(currentTab)){
				this.<String> getPageCache().put(getSelectedNodeIDKey(), root.getId());
			}
			// Parent id "0" marks the node as the root. initTree relies on this when it fills the
			// isRoot flag of TabInfo.
			return new TreeNode("0", root.getId(), root.getName());
		} else {
			// With no selection, or the root selected, the entity tab and the stage view fall back
			// to the root's first child. Other tabs use the root.
			if (root.getChildren() != null && !root.getChildren().isEmpty()
					&& "tabpageap_entity".equals(currentTab)) {
				AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
				return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
			} else if (isStageView() && root.getChildren() != null && !root.getChildren().isEmpty()) {
				AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
				return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
			} else {
				return new TreeNode("0", root.getId(), root.getName());
			}
		}
	}

	/**
	 * 实体树展开选中所有
	 * 
	 * @param treemodel
	 * @param treeView
	 * @param rootTreeNode
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView,
			TreeNode rootTreeNode) {
		// The entity tree expands every org in the selection history, not just the current one.
		if ("treeview_entity".equals(treeView.getKey()) && this.<String> getPageCache().get("selectorgs") != null) {

			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.<String> getPageCache().get("selectorgs"));

			if (treemodel.getRoot() instanceof OrgTreeNode) {
				for (String nodeid : selects) {
					treemodel.expandSelectNode(treeView, nodeid, rootTreeNode);
				}
			}

		} else if ("treeview_template".equals(treeView.getKey())
				&& this.<String> getPageCache().get("templateselectedNodeId") != null) {
			// The node is looked up through getSelectedNodeIDKey, while the guard above checks the
			// template key directly.
			ITreeNode<Object> treeNode = (ITreeNode) treemodel
					.searchByNodeId(this.<String> getPageCache().get(getSelectedNodeIDKey()));

			if (treeNode instanceof TemplateTreeNode) {
				TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;
				AbstractTreeNode<Object> rootObj = (AbstractTreeNode) treemodel.getRoot();
				if (rootObj instanceof TemplateTreeNode) {
					TemplateTreeNode root = (TemplateTreeNode) rootObj;
					if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {
						String parentid = tmplnode.getParent().getId();
						// Walking upward expands each ancestor below the root. The root itself is
						// left as the view set it.
						while (!parentid.equals(root.getId())) {
							treeView.expand(parentid);
							tmplnode = (TemplateTreeNode) tmplnode.getParent();
							parentid = tmplnode.getParent().getId();
						}
					}
				}
			}
		} else if ("treeview_cycletables".equals(treeView.getKey())
				&& this.<String> getPageCache().get("ctselectedNodeId") != null) {
			ITreeNode<Object> treeNode = (ITreeNode) treemodel
					.searchByNodeId(this.<String> getPageCache().get(getSelectedNodeIDKey()));

			if (treeNode instanceof TemplateTreeNode) {
				TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;
				AbstractTreeNode<Object> rootObj = (AbstractTreeNode) treemodel.getRoot();
				if (rootObj instanceof TemplateTreeNode) {
					TemplateTreeNode root = (TemplateTreeNode) rootObj;
					if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {
						String parentid = tmplnode.getParent().getId();
						while (!parentid.equals(root.getId())) {
							treeView.expand(parentid);
							tmplnode = (TemplateTreeNode) tmplnode.getParent();
							parentid = tmplnode.getParent().getId();
						}
					}
				}
			}
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		String selectedNodeId = (String) event.getNodeId();
		treeNodeClick(selectedNodeId);
	}

	private void treeNodeClick(String selectedNodeId) {
		// An empty id refreshes with a filter that never matches (1 = 0), which shows an empty
		// list.
		if (org.apache.commons.lang3.StringUtils.isEmpty(selectedNodeId)) {
			// 树空的时候，给个假过滤条件刷新账表
			doRefreshBillList(new QFilter("1", "=", 0));
			return;
		}
		String treeviewId = this.<String> getPageCache().get("treeEntity");
		// Without permission on the member, the list is emptied and a tip is shown before anything
		// is cached.
		if ("treeview_entity".equals(treeviewId) && checkOrgMemberIsNoPerm(selectedNodeId)) {
			doRefreshBillList(new QFilter("1", "=", 0));
			this.getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f53\u524d\u64cd\u4f5c\u5bf9\u5e94\u7684\u6210\u5458\u6743\u9650\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
					"ReportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if ("treeview_entity".equals(treeviewId)) {
			TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(this.getPageCache(),
					"cache_treeentity");

			List<String> selectnodes = new ArrayList<>();
			if (this.<String> getPageCache().get("selectorgs") != null) {
				selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.<String> getPageCache().get("selectorgs"));

			}

			// Remove then add keeps each org id in the history once, with the most recent click at
			// the end; findCacheNode and initTree read the last element as the current selection.
			selectnodes.remove(selectedNodeId);
			selectnodes.add(selectedNodeId);
			// The history is saved before the cached tree is checked, so a click is recorded even
			// when no tree is cached.
			this.<String> getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
			// 缓存中没有组织树时直接返回
			if (orgTreeModel == null) {
				return;
			}

			OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
			// An unknown node or the root resets all labels to zero.
			if (orgNode == null || orgNode.getParent() == null) {
				setAllLabelZero();
			}
			UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);

			String identification = this.getView().getEntityId();
			setBtnVisableBySelectOrg(orgNode, identification);

			this.<String> getPageCache().put("entityselectedNodeId", selectedNodeId);
			setOrgCommitArchiveEnable();
		} else if ("treeview_template".equals(treeviewId)) {
			this.<String> getPageCache().put("templateselectedNodeId", selectedNodeId);
		} else if ("treeview_cycletables".equals(treeviewId)) {
			this.<String> getPageCache().put("ctselectedNodeId", selectedNodeId);
		} else if ("treeview_stage".equals(treeviewId)) {
			this.<String> getPageCache().put("stageselectedNodeId", selectedNodeId);
		}
		// The selection is cached before the refresh so the refresh reads the new node.
		treeNodeClickCache(selectedNodeId, treeviewId);
		refreshTreeAndBillList(getF7id(null));
	}


    /**
     * Property names handled as dimension selectors. Changes to these go through
     * propertyChangedDimUse, and the whole set is reset through propertyChangedModelUse when the
     * model changes.
     */

    /**
     * When true, "entity" is a form field rather than a tree selection. It is then required in the
     * filter fields, and it is cleared whenever the consolidation scheme changes.
     */

    /**
     * Enables merge, stage commit and stage back only when the selected currency is DC, EC, the
     * org's own currency, or (for level 3 and deeper) the parent org's currency. Archive status
     * from either source keeps them disabled. If none of these currencies match, the buttons are
     * left as they were, because this method never sets them in that case.
     */
    private void setOrgCommitArchiveEnable() {
        try {
            HashSet<Long> orgs = Sets.newHashSet();
            DynamicObject selcectOrg = getSelectedEntity();
            if (selcectOrg == null) {
                return;
            }
            orgs.add(selcectOrg.getLong("id"));
            HashMap<String, Long> F7idMap = getF7id(null);
            boolean hasArchive = getArchiveStatus();
            // The status lookup is batched but is given only the one selected org.
            Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), Lists.newArrayList(selcectOrg.getLong("id")),
                    F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
            boolean hasFlowArive = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
                if (statusEntry.getValue().getArchive().isArchive()) {
                    return true;
                }
                return false;
            });
            // Either archive source is enough to keep the buttons disabled.
            hasFlowArive = hasFlowArive || hasArchive;
            DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
            String currencyNum = currencyF7model.getString("number");
            Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id"), orgs, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
            // orgs holds exactly one id, so element 0 is the selected org.
            String orgCurrencyNum = org_curr.get(orgs.toArray()[0]).getString("number");
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
                this.getView().setEnable(!hasFlowArive, "btn_merge", "btn_stagecommit", "btn_stageback");
            }

            //上级组织的币别和选中币别相等也启用
            DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong(orgs.toArray()[0]), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));

            // The parent currency check only applies from level 3 down. A missing parent currency
            // throws, which the catch below logs, so the button state is left untouched.
            if (org.getInt("level") >= 3) {
                if (org.get("currency.number") == null) {
                    throw new KDBizException("not found org currency");
                }
                String parentCurrencyNum = org.getString("currency.number");
                if (parentCurrencyNum.equals(currencyNum)) {
                    this.getView().setEnable(!hasFlowArive, "btn_merge", "btn_stagecommit", "btn_stageback");
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and swallowed, so a lookup error never interrupts the
            // tree click or refresh that called this method.
            log.error(e);
        }
    }

    /**
     * 末级组织隐藏报表合并按钮并禁用一键合并，有下级的组织则显示并启用
     */
    private void setBtnVisableBySelectOrg(OrgTreeNode orgNode, String identification) {
        // Applies only to the bcm_report_list form, and a null node changes nothing. Leaf orgs
        // hide report merge and disable one-key merge, while RPA data import is enabled either
        // way.
        if ("bcm_report_list".equals(identification)) {
            if (orgNode != null) {
                if (orgNode.getChildSize() <= 0) {
                    this.getView().setVisible(false, "btn_report_merge");
                    this.getView().setEnable(false, "onekeymerge");
                    this.getView().setEnable(true, "btn_rpadataimport");
                } else {
                    this.getView().setVisible(true, "btn_report_merge");
                    this.getView().setEnable(true, "onekeymerge");
                    this.getView().setEnable(true, "btn_rpadataimport");
                }

            }
        }
    }

    public String getSelectTreeNodeId() {
        String treeviewId = this.getPageCache().get("treeEntity");
        String selectTreeNodeId = "";
        selectTreeNodeId = getSelectTreeNodeId(treeviewId);
        return selectTreeNodeId;
    }

    /**
     * Any tree id other than template or stage, including null, reads the entity tree's selected
     * node.
     */
    private String getSelectTreeNodeId(String treeviewId) {
        String selectTreeNodeId;
        if ("treeview_template".equals(treeviewId)) {
            selectTreeNodeId = this.getPageCache().get("templateselectedNodeId");
        } else if ("treeview_stage".equals(treeviewId)) {
            selectTreeNodeId = this.getPageCache().get("stageselectedNodeId");
        } else {
            selectTreeNodeId = this.getPageCache().get("entityselectedNodeId");
        }
        return selectTreeNodeId;
    }


    /**
     * The branches fill dimensionMap, and the final block refreshes the list when it is non-empty.
     * When it is null or empty, the property-specific handling below runs instead. Branches that
     * return skip this tail.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // This starts empty rather than null, so properties not matched above still reach the
        // second block.
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        List<String> otherDim = null;
        // These are the fields that must all be filled to build a filter. Entity is required only
        // when there is no org tree.
        if (withoutOrgTree) {
            otherDim = Lists.newArrayList("model", "scenario", "year", "period",
                    "currency", "entity");

        } else {
            otherDim = Lists.newArrayList("model", "scenario", "year", "period",
                    "currency");
        }
        String propertyName = e.getProperty().getName();
        // Tracing runs only when this parameter is non-empty. Its value is parsed as an int and
        // passed as the trace level.
        String param = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(param)) {
            int level = Integer.parseInt(param);
            log.info("propertyChanged_threadTrace:\npropertyName:" + propertyName + "," + "\nnewdata:" + e.getChangeSet()[0].getNewValue() + "," + "\nolddata:" + e.getChangeSet()[0].getOldValue() + "\n" + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
        }
        if ("model".equals(propertyName)) {
            // Cached trees, tab info and selections belong to the old model and must be dropped
            // before the new one is loaded.
            clearValuePageCacheWhenModelChange();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // Makes the new model id available to later code running on the same thread.
                ThreadCache.put("getModelId", newValue.getLong("id"));
                //获取报表币别、汇率表
                if (!dealCurrencyF7()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5", "fi-bcm-formplugin"));
                    return;
                }
                initCslschemeValue(newValue.getString("id"), false);
                TreeView tree = this.getControl("treeview_entity");
                tree.deleteAllNodes();
                tree = this.getControl(isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
                tree.deleteAllNodes();
                // After a model change the entity tab is always the active one.
                getPageCache().put("tabSelected", "tabpageap_entity");
                String currentTab = "tabpageap_entity";
                refreshNoSelectedTabTreeCache(currentTab);
                if (checkDimOfUserSelected(false)) {
                    Tab tab = this.getControl("tabap");
                    tab.selectTab("tabpageap_entity");
                    tab.activeTab("tabpageap_entity");
                    dimensionMap = getF7id(null);
                    // Reapplies a pending search against the new model's trees.
                    if (this.getPageCache().get("searchValue") != null && !"".equals(this.getPageCache().get("searchValue"))) {
                        this.searchMember(this.getPageCache().get("searchValue").toLowerCase(Locale.ENGLISH).trim(), true);
                        this.getPageCache().remove("noData");
                    }
                }
            } else {
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            // A member from another model is rejected. The reset is done inside beginInit/endInit
            // so that clearing it is not handled as a further user change.
            if (getModel().getValue("model") != null && newValue != null && newValue.getDataEntityType().getProperties().containsKey("model") && newValue.getDynamicObject("model").getLong("id") != getModelId()) {
                this.getModel().beginInit();
                this.getModel().setValue(propertyName, null);
                this.getModel().endInit();
                return;
            }

            // A new scenario can invalidate the selected consolidation scheme.
            setCslValueOfByScenarioKey(propertyName);
            if (!isSureReturn) {
                return;
            }

            if (newValue == null) {
                dimensionMap = null;
            } else {
                // The changed field's value comes from newValue, so it is removed from the fields
                // read back from the model.
                otherDim.remove(propertyName);
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }
            // An entity change rebuilds the map from all the F7 fields.
            if ("entity".equals(propertyName)) {
                dimensionMap = getF7id(null);
            }
            refreshTree(null);
            // The consolidation scheme is refreshed only on a year change, while the unselected
            // tab trees are refreshed on either year or period.
            if (("year".equals(propertyName) || "period".equals(propertyName))
                    && getModel().getValue("model") != null
                    && getModel().getValue("year") != null
                    && getModel().getValue("period") != null) {
                String currentTab = getPageCache().get("tabSelected");
                if (!"period".equals(propertyName)) {
                    refreshCslScheme();
                }
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
            }
            refreshBillList(getF7id(null));
            setAllCheckbox(true);
            setCheckbox("box_all", true);
            // The user task tab is refreshed only once an org has been picked (id greater than 0).
            if (getTabInfo("orgTabInfo").id > 0) {
                String orgScope = (String) getModel().getValue("combofield");
                TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", getModelId(), getTabInfo("orgTabInfo").name, getTabInfo("orgTabInfo").id, isCycleTablesView(), getF7id(null), isShowCTStatus(), orgScope);
            }
        } else if ("screenlist".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            if (!isSureReturn) {
                return;
            }
            treeNodeClick(getSelectTreeNodeId());
            return;
        } else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName) || "box_complete".equals(propertyName) || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {
            // box_all mirrors the AND of the five status boxes. It is set inside init so the
            // box_all branch does not fire and overwrite every box.
            boolean value = (Boolean) getModel().getValue("box_unweave") && (Boolean) getModel().getValue("box_weaving") && (Boolean) getModel().getValue("box_complete")
                    && (Boolean) getModel().getValue("box_commit") && (Boolean) getModel().getValue("box_back");
            getModel().beginInit();
            setCheckbox("box_all", value);
            getModel().endInit();
            dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("box_all".equals(propertyName)) {
            boolean value = (Boolean) getModel().getValue("box_all");
            // The boxes are set together without each one re-firing its own status branch.
            getModel().beginInit();
            setAllCheckbox(value);
            getModel().endInit();
            dimensionMap = getCurrentFilterParam(otherDim);
        } else if ("cslscheme".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            saveUserChangedCslscheme(newValue);
            if (withoutOrgTree) {
                getModel().setValue("entity", null);
            }
            // A null scheme falls through with an empty map. Since cslscheme is not matched below,
            // the list ends up blanked with zero counts.
            if (newValue != null) {
                refreshTree(null);
                refreshBillList(getF7id(null));
                return;
            }
        }
        // Reached when the filter is incomplete or the property was not matched above.
        if (dimensionMap == null || dimensionMap.size() == 0) {
            if ("combofield_ct".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                this.getPageCache().put("showcttype", newValue);
                refreshBillList(getF7id(null));
                return;
            }
            if ("combofield".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                String oldValue = (String) changeSet[0].getOldValue();
                // The previous scope is kept in the page cache for the confirm callbacks.
                this.getPageCache().put("oldValue", oldValue);
                if ("alllevel".equals(newValue)) {
                    // The wider scopes ask for confirmation first, because they can take a long
                    // time to load.
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("启用包含所有下级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_7", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allsubordinate_comfirm", this));
                } else if ("directlevel".equals(newValue)) {
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("启用包含直接下级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_8", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("directLevel_comfirm", this));
                } else if ("allleaf".equals(newValue)) {
                    checkmodel();
                    this.getView().showConfirm(ResManager.loadKDString("启用包含所有末级的选项可能会等待较长时间，确定启用？", "ReportListPlugin_85", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allleaf_comfirm", this));
                } else if ("me".equals(newValue)) {
                    this.refreshTreeAndBillList(getF7id(null));
                }
            } else if ("showorgtype".equals(propertyName)) {
                String showType = (String) this.getModel().getValue("showorgtype");
                this.getPageCache().put("showorgtype", showType);
                this.refreshTree(null);

            } else if ("showtmptype".equals(propertyName) || "showcttype".equals(propertyName)) {
                String showType = (String) e.getChangeSet()[0].getNewValue();
                this.getPageCache().put(propertyName, showType);
                this.refreshTree(null);
                refreshLeftTreeOnList();

            } else {
                BillList billList = this.getView().getControl("billlistap");
                // The filter "1 = 0" matches no rows, so the list shows empty and the counts are
                // zeroed to match.
                billList.setFilter(new QFilter("1", "=", 0));
                billList.refresh();
                setAllLabelZero();
            }
        } else {
            refreshBillList(dimensionMap);
        }
    }

    /**
     * Clears the consolidation scheme when it is not among the schemes allowed for the selected
     * model and scenario. This setValue is outside init, so it fires the cslscheme branch of
     * propertyChanged.
     */
    protected void setCslValueOfByScenarioKey(String key) {
        if (!"scenario".equals(key)) {
            return;
        }
        Object cslDy = getModel().getValue("cslscheme");
        Object scene = getModel().getValue(key);
        if (!(cslDy instanceof DynamicObject) || !(scene instanceof DynamicObject)) {
            return;
        }
        long sceId = ((DynamicObject) scene).getLong("id");
        long modelId = getModelId();
        List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceId);
        if (!cslIds.contains(((DynamicObject) cslDy).getLong("id"))) {
            getModel().setValue("cslscheme", null);
        }
    }

    /**
     * Resets all caches and selections tied to a model. Scope returns to "me" and org display to 4
     * inside init so no change handlers run. updateView then pushes those values to the client.
     */
    private void clearValuePageCacheWhenModelChange() {
        getPageCache().remove(PermCacheKey.ORG_PERM_CACHE_KEY);
        getPageCache().remove("distributemap");
        getPageCache().remove("selectorgs");
        getPageCache().remove("cache_treetemplate");
        getPageCache().remove("cache_treeentity");
        getPageCache().remove("cache_treestage");
        getPageCache().remove("tempTabInfo");
        getPageCache().remove("orgTabInfo");
        getPageCache().remove("stageTabInfo");
        getPageCache().remove("cache_treecycletables");
        getPageCache().remove("ctTabInfo");
        getPageCache().remove("stageTabInfo");
        getPageCache().remove("showorgtype");
        getPageCache().remove("entityselectedNodeId");
        this.getModel().beginInit();
        this.getModel().setValue("combofield", "me");
        this.getModel().setValue("showorgtype", 4);
        Label orgLabel = this.getView().getControl("orglabel");
        orgLabel.setText("");
        this.getModel().endInit();
        this.getView().updateView("combofield");
        this.getView().updateView("showorgtype");
        this.getView().updateView("flexpanelap24");
        clearScreenlist();
        propertyChangedModelUse(new ArrayList<>(dimKeys));
    }

    private void clearScreenlist() {
        getModel().beginInit();
        this.getModel().setValue("screenlist", null);
        getModel().endInit();
        this.getView().updateView("screenlist");
    }

    /**
     * On the entity tab, the label shows the selected template, table set or stage, and one-key
     * merge is enabled. The other tabs show the selected org and disable it. The treeEntity cache
     * key written here decides which selection getSelectTreeNodeId reads.
     */
    private void refreshTabInfo(String currentTab) {
        if ("tabpageap_entity".equals(currentTab)) {
            Label orgLabel = this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin");
                String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin");
                String stageMessage = ResManager.loadKDString("阶段：", "ReportListPlugin_172", "fi-bcm-formplugin");
                String labelName = isCycleTablesView() ? ctMessage : (isStageView() ? stageMessage : tempMessage);
                orgLabel.setText(labelName + getTabInfo(getTabLabelInfo()).name);
            }
            getPageCache().put("treeEntity", "treeview_entity");
            this.getView().setEnable(true, "onekeymerge");

        } else if ("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab) || "tabpageap_stage".equals(currentTab)) {
            Label orgLabel = this.getView().getControl(getTabOrgLabel());
            if (orgLabel != null) {
                orgLabel.setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113", "fi-bcm-formplugin"), getTabInfo("orgTabInfo").name));
            }
            getPageCache().put("treeEntity", getTabTreeView());
            this.getView().setEnable(false, "onekeymerge");

        }
    }

    /**
     * Cycle tables view takes precedence over stage view, and the template view is the default.
     * The helpers below follow the same order.
     */
    private String getTabOrgLabel() {
        if (isCycleTablesView()) {
            return "orglabel_ctview";
        } else if (isStageView()) {
            return "orglabel_stage";
        } else {
            return "orglabel";
        }
    }

    private String getTabLabelInfo() {
        if (isCycleTablesView()) {
            return "ctTabInfo";
        } else if (isStageView()) {
            return "stageTabInfo";
        } else {
            return "tempTabInfo";
        }
    }

    private String getTabPageAp() {
        if (isCycleTablesView()) {
            return "tabpageap_cycletables";
        } else if (isStageView()) {
            return "tabpageap_stage";
        } else {
            return "tabpageap_template";
        }
    }

    private String getSelectedNodeIDKey() {
        if (isCycleTablesView()) {
            return "ctselectedNodeId";
        } else if (isStageView()) {
            return "stageselectedNodeId";
        } else {
            return "templateselectedNodeId";
        }
    }

    private String getTabTreeView() {
        if (isCycleTablesView()) {
            return "treeview_cycletables";
        } else if (isStageView()) {
            return "treeview_stage";
        } else {
            return "treeview_template";
        }
    }

    /**
     * Status checkbox keys are "box_" plus the status number.
     */
    private void setAllCheckbox(boolean value) {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    /**
     * Keys with no property on this form are skipped, so forms without a given box do not fail.
     */
    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) properties.get(key);
        if (iDataEntityProperty != null) {
            this.getModel().setValue(key, value);
            this.getView().updateView(key);
        }
    }

    private void setAllLabelZero() {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCount("lab_" + reportStatusEnum.number(), 0);
        }
        setCount("lab_all", 0);
    }

    /**
     * Returns null as soon as any listed field is empty, so callers treat a partial selection as
     * no filter. Each field adds "<key>f7id" with its id. Every field except model also adds its
     * member tree key with its dimension id. For example, scenario with id 5 and dimension 9 gives
     * scenariof7id=5 and bcm_scenariomembertree=9. Year uses bcm_fymembertree instead.
     */
    protected HashMap<String, Long> getCurrentFilterParam(List<String> filters) {
        HashMap<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = null;

            dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            }
            map.put(key + "f7id", dynamicObject.getLong("id"));
            if ("year".equals(key)) {
                map.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            } else if (!"model".equals(key)) {
                map.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            } else if ("version".equals(key)) {
                map.put("bcm_eb_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            }
        }

        return map;
    }


    /**
     * Returns the given map unchanged when it is not null. Otherwise it builds nine entries from
     * the five filter fields, or returns null if any of them is unset. Each dimension gives an
     * "f7id" member id plus its dimension id under a tree key. The model gives only the id, and
     * the year uses "bcm_fymembertree".
     */
    protected HashMap<String, Long> getF7id(HashMap<String, Long> f7IdMap) {
        if (f7IdMap != null) {
            return f7IdMap;
        }
        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue("currency");
        if (modelDynamicObject == null || scenarioDynamicObject == null || fyearDynamicObject == null || periodDynamicObject == null || currencyDynamicObject == null) {
            return null;
        }
        HashMap<String, Long> map = new HashMap<>(9);
        map.put("modelf7id", modelDynamicObject.getLong("id"));
        map.put("scenariof7id", scenarioDynamicObject.getLong("id"));
        map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
        map.put("yearf7id", fyearDynamicObject.getLong("id"));
        map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
        map.put("periodf7id", periodDynamicObject.getLong("id"));
        map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
        map.put("currencyf7id", currencyDynamicObject.getLong("id"));
        map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
        return map;
    }

    /**
     * Returns null as soon as one field is unset, so a partial map is never returned. An empty key
     * list gives an empty map.
     */
    protected HashMap<String, String> getCurrentFilterParam(List<String> filters, String filtField) {
        HashMap<String, String> map = new HashMap<>();
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            }
            map.put(key, dynamicObject.getString(filtField));
        }
        return map;
    }

    /**
     * 获取维度过滤条件  （id）
     */
    private Map<String, Long> getCurrentFilterParamId(List<String> filters) {
        Map<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);

            if (dynamicObject == null) {
               return null;
         }
            map.put(key, dynamicObject.getLong("id"));
        }
        return map;
    }

    /**
     * A null map gives a null filter. Only model, scene, year and period are ANDed together;
     * currency is not part of the filter.
     */
    private QFilter getFilter(HashMap<String, Long> F7idMap) {
        if (F7idMap != null) {
            QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get("modelf7id"));
            QFilter qFilterscenarioid = new QFilter("scene", "=", F7idMap.get("scenariof7id"));
            QFilter qFilterfyearid = new QFilter("fyear", "=", F7idMap.get("yearf7id"));
            QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get("periodf7id"));
            return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);
        }
        return null;
    }

    /**
     * Deserialized at most once per plugin instance. If the page cache has no entry, null is
     * returned and the read is retried on the next call.
     */
    private PermPackageList getCachePermMap() {
        if (this.permMap != null) {
            return this.permMap;
        }
        String permMap = getPageCache().get(PermCacheKey.ORG_PERM_CACHE_KEY);
        if (permMap == null) {
            return null;
        }
        this.permMap = SerializationUtils.fromJsonString(permMap, PermPackageList.class);
        return this.permMap;
    }

    /**
     * A root user always gets READWRITE. A missing permission cache or an unknown member gives
     * NOPERM.
     */
    protected Integer getOrgMemberPerm(String memId) {
        if (Boolean.parseBoolean(this.getPageCache().get("isroot"))) {
            return PermEnum.READWRITE.getValue();
        }
        PermPackageList permMap = this.getCachePermMap();
        PermEnum permNum = null;
        if (permMap != null) {
            permNum = permMap.getPermEnum(memId);
        }
        if (permNum != null) {
            return permNum.getValue();
        }
        return PermEnum.NOPERM.getValue();
    }

    /**
     * Puts null under every key used by the CT completion flow, so a later completion starts
     * without stale CT data.
     */
    private void removeCtCache() {
        getPageCache().put("ct_org_rptstatusmap", null);
        getPageCache().put("org_ct_reportList", null);
        getPageCache().put("org_ct_template_result", null);
        getPageCache().put("org_ctnumber_faillist", null);
        getPageCache().put("org_select_list", null);
        getPageCache().put("saveReportIdsforct", null);
        getPageCache().put("operationResult", null);
        getPageCache().put("pairMap", null);
        getPageCache().put("orgCtTemplateResult", null);
        getPageCache().put("temNameMap", null);
        getPageCache().put("allCtNameMap", null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "allsubordinate_comfirm":
            case "directLevel_comfirm":
            case "allleaf_comfirm":
                // The three combo confirmations share this path. On Cancel, the old value is
                // restored inside beginInit/endInit so that setting it back raises no change
                // event. Because of that, the field has to be pushed to the view explicitly.
                if (MessageBoxResult.Cancel == evt.getResult()) {
                    String oldValue = this.getPageCache().get("oldValue");
                    this.getModel().beginInit();
                    this.getModel().setValue("combofield", oldValue);
                    this.getModel().endInit();
                    this.getView().updateView("combofield");
                } else {
                    this.refreshTreeAndBillList(this.getF7id(null));
                }
                break;
            case "btn_delete":
                switch (evt.getResult()) {
                    case Yes:// 是
                        // The check status is reset after deletion only when the model parameter
                        // asks for it. The list is refreshed in both cases.
                        OperationResult operationResult = ReportRecordHelper.delReportRecord(this.getSelectedPks(),
                                this.getView());
                        if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()),
                                "isDeleteChkReportWithReset")) {
                            resetChkCheckStatus();
                        }
                        String opName = ResManager.loadKDString("状态重置", "TemplateListPlugin_5", "fi-bcm-formplugin");
                        ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, this.getView(), null);
                        this.refreshList();
                        break;
                    default:
                        break;
                }
                break;
            case "confirm_allcompletereport":
                confirmComplete(evt);
                break;
            case "confirm_continuebizrule":
                // The context is restored from the big object cache only on Yes, and removed once
                // the task is created.
                if (MessageBoxResult.Yes == evt.getResult()) {
                    ExecuteContext ctx = ObjectSerialUtil
                            .deSerializedBytes(getPageCache().getBigObject("covertctx"));
                    ReportMergeTaskHelper.createTask(this, ctx, "3");
                    getPageCache().removeBigObject("covertctx");
                }
                break;
            default:
                break;
        }
    }

    private void confirmComplete(MessageBoxClosedEvent evt) {
        // Any answer other than Yes leaves the reports untouched.
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        this.completereport();
    }

    /**
     * 报表一键完成
     */
    private void completereport() {

        List<Object> arsuccessIds =
                (List<Object>) SerializationUtils.fromJsonString((String) Optional.ofNullable(this.getPageCache().get("saveReportIds")).orElse("[]"), List.class);
        List<Object> arsuccessIdsForCt =
                (List<Object>) SerializationUtils.fromJsonString((String) Optional.ofNullable(this.getPageCache().get("saveReportIdsforct")).orElse("[]"), List.class);
        List<DynamicObject> NotSaveTemplate =
                StringUtils.isEmpty(this.getPageCache().get("notSaveTemplate")) ? new ArrayList<>(16) : SerializationUtils.deSerializeFromBase64(this.getPageCache().get("notSaveTemplate"));
        List<String> WrongStatusTemplateName = (List<String>) SerializationUtils.fromJsonString((String) Optional.ofNullable(this.getPageCache().get("WrongStatusTemplateName")).orElse("[]"), List.class);
        List<String> CheckErrorTemplateName = (List<String>) SerializationUtils.fromJsonString((String) Optional.ofNullable(this.getPageCache().get("CheckErrorTemplateName")).orElse("[]"), List.class);
        Set<String> wrongStatusCycleTableName = (Set<String>) SerializationUtils.fromJsonString((String) Optional.ofNullable(this.getPageCache().get("wrongStatusCycleTableName")).orElse("[]"), Set.class);

        Set<String> failCtList = (Set<String>) SerializationUtils.fromJsonString((String) Optional.ofNullable(this.getPageCache().get("org_ctnumber_faillist")).orElse("[]"), Set.class);
        Set<Long> orgSet = (Set<Long>) SerializationUtils.fromJsonString((String) Optional.ofNullable(this.getPageCache().get("org_select_list")).orElse("[]"), Set.class);
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult = null;
        Map<Pair<Object, Object>, Long> ctOrgRptStatusMap = null;
        Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = null;
        Map<Long, String> temNameMap = null;
        Map<Pair<Long, Long>, Set<Long>> pairMap = null;
        Map<Long, String> allCtNameMap = null;
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult = null;
        // The CT maps are read only when all three of these keys are cached. Otherwise every CT
        // map stays null, which later skips the CT completion branch.
        if (this.getPageCache().get("org_ct_template_result") != null && this.getPageCache().get("ct_org_rptstatusmap") != null && this.getPageCache().get("org_ct_reportList") != null) {
            orgCtCheckTemplateResult = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("org_ct_template_result"));
            ctOrgRptStatusMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("ct_org_rptstatusmap"));
            orgCtReportMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("org_ct_reportList"));
            temNameMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("temNameMap"));
            pairMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("pairMap"));
            allCtNameMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("allCtNameMap"));
            orgCtTemplateResult = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("orgCtTemplateResult"));
        }
        // These keys are cleared before processing, so a later completion that finds them missing
        // falls back to empty lists.
        this.getPageCache().put("saveReportIds", null);
        this.getPageCache().put("notSaveTemplate", null);
        this.getPageCache().put("WrongStatusTemplateName", null);
        this.getPageCache().put("wrongStatusCycleTableName", null);
        List<Object> successIds = new ArrayList<>();
        BCMOperationResult operationResult = new BCMOperationResult();
        // 优先使用上一步缓存的操作结果
        if (this.getPageCache().get("operationResult") != null) {
            operationResult = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("operationResult"));
            // 清空
            this.getPageCache().put("operationResult", null);
        } else {
            DynamicObject[] selectTemplates = this.getSelectTemplates(true);
            operationResult.setBillCount(ArrayUtils.isEmpty(selectTemplates) ? 0 : selectTemplates.length);
        }
        // A KDBizException for one template is recorded as an error and the loop goes on to the
        // next. Any other Throwable marks the whole transaction for rollback and is rethrown as a
        // KDBizException carrying only its message.
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject notsave : NotSaveTemplate) {
                    List<Long> templateIds = new ArrayList<>();
                    templateIds.add(Long.valueOf(notsave.get("template.id").toString()));
                    // A copyfrom value of "0" (case-insensitive) means the report uses the
                    // entity's own id. Any other value is used as the org id.
                    String entity = notsave.get(ReportListPlugin.entity + ".copyfrom").toString();
                    Long orgId = Long
                            .valueOf(StringUtils.equalsIgnoreCase(entity, "0") ? notsave.get(ReportListPlugin.entity + ".id").toString() : entity);
                    Long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
                    Long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
                    try {
                        List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(templateIds,
                                ((DynamicObject) this.getModel().getValue("model")).get("id"),
                                DimensionUtil.getOrgCurrency((DynamicObject) this.getModel().getValue("currency"), orgId,
                                        yearId, periodId),
                                orgId, ((DynamicObject) this.getModel().getValue("scenario")).get("id"), yearId, periodId,
                                ReportStatusEnum.WEAVING, this.isCsl());
                        // One template id is passed per call, so only the first returned id is
                        // used.
                        successIds.add(savereports.get(0));
                        operationResult.putSuccessMsgMap(String.valueOf(savereports.get(0)),
                                getSuccessMsgFromTemplate(notsave));
                        if (orgCtCheckTemplateResult != null && ctOrgRptStatusMap != null && orgCtTemplateResult != null) {
                            Pair<Object, Object> pair = Pair.onePair(orgId, notsave.get("template.id"));
                            Long id = ctOrgRptStatusMap.get(pair);
                            if (id != null) {
                                Pair<Long, Long> onePair = Pair.onePair(orgId, id);
                                if (orgCtCheckTemplateResult.get(onePair) != null
                                        && orgCtCheckTemplateResult.get(onePair).p1 != null) {
                                    // The newly saved report id is added to the matching org/CT
                                    // entry's first list, so the CT completion below also covers
                                    // it.
                                    orgCtCheckTemplateResult.get(onePair).p1.add(savereports.get(0));// 补充没有保存的报表
                                }
                            }
                        }
                    } catch (KDBizException e) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:个性化模板状态异常，请检查并保存模板。", "ReportListPlugin_135",
                                "fi-bcm-formplugin", new Object[] {}), notsave.get("template.name")));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                        operationResult.addErrorInfo(operateErrorInfo);
                    }

                }
            } catch (Throwable e1) {
                tx.markRollback();
                throw new KDBizException(e1.getMessage());
            }
        }
        // Ids saved in the earlier step are appended after the ones created here.
        successIds.addAll(arsuccessIds);
        this.actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult,
                ReportStatusEnum.COMPLETE, "baritemap_ok", wrongStatusCycleTableName, failCtList, null);
        // The CT branch runs only when both view flags are set and the CT maps were loaded. The CT
        // ids are added to successIds first, and the CT cache is cleared afterwards.
        if (this.isShowCTStatus() && this.isCycleTablesView() && orgCtReportMap != null
                && orgCtCheckTemplateResult != null) {
            if (!arsuccessIdsForCt.isEmpty()) {
                successIds.addAll(arsuccessIdsForCt);
            }
            this.actionCompleteForCtrpt(ReportStatusEnum.COMPLETE, orgCtCheckTemplateResult, orgCtReportMap,
                    successIds, orgSet, "baritemap_ok");
            removeCtCache();
        } else {
            // Outside the CT branch, only the bill list selection cache is dropped.
            this.getPageCache().remove("billlist_chose_cache");
        }
    }

    /**
     * 过滤条件改变，刷新树和单据列表
     *
     * @param dimensionMap
     */
    private void refreshTreeAndBillList(HashMap<String, Long> dimensionMap) {
        String currentTab = this.getPageCache().get("tabSelected");
        // The tree is rebuilt only on the entity or user task tab, and only when all five filters
        // are set. The bill list is refreshed in every case.
        if (StringUtils.isNotEmpty(currentTab) && (currentTab.equals("tabpageap_entity")
                || currentTab.equals("tabpageap_usertask")) && this.getF7id(null) != null) {
            this.buildTreeCache(this.getTabPageAp());
        }
        this.refreshBillList(dimensionMap);
    }

    /**
     * 重置检查状态
     */
    private void resetChkCheckStatus() {
        // 1.模型、场景、币种、年、期间
        List<String> dimId = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        Map<String, Long> mapId = getCurrentFilterParamId(dimId);
        // If any of the five filters is unset, nothing is reset.
        if (mapId == null) {
            log.warn("getCurrentFilterParamId return null!");
            return;
        }
        ICalContext ctx = new CalContext(getModelNum(), mapId.get("model"), mapId.get("year"),
                mapId.get("period"), mapId.get("scenario"));
        ctx.setProperty("currencyId", mapId.get("currency"));

        // 2.组织、报表模板
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bcm_reportlistentity",
                "template.number,entity.number,reportstatus", filter.toArray());
        // Reports already completed or committed are left out. The rest are grouped as org number
        // to template numbers, for example {"A": ["T1", "T2"]}.
        Map<String, List<String>> org2TempNums = doc.values().stream().filter(filterByReportStatus()).collect(
                Collectors
                        .groupingBy(dy -> dy.getString("entity.number"),
                                Collectors.mapping(dy -> dy.getString("template.number"), Collectors.toList())));
        ctx.setProperty("org2TempNums", org2TempNums);

        // 3.币种、年、期间
        List<String> dimNum =
                Lists.newArrayList("currency", "year", "period");
        Map<String, String> mapNum = getCurrentFilterParam(dimNum, "number");
        ctx.setProperty("currency", mapNum.get("currency"));
        ctx.setProperty("year", mapNum.get("year"));
        ctx.setProperty("period", mapNum.get("period"));

        // A failure is logged and rolled back but not rethrown, so the delete result is still
        // shown to the user.
        try (TXHandle tx = TX.required()) {
            try {
                ChkCheckStatusHelper.resetCheckStatus(ctx);
            } catch (Throwable e) {
                tx.setRollback(true);
                log.error("resetCheckStatus error!", e);
            }
        }
    }

    /**
     * Passes only reports whose status is neither COMPLETE nor COMMIT.
     */
    private Predicate<DynamicObject> filterByReportStatus() {
        return dy -> !ReportStatusEnum.COMPLETE.status().equals(dy.getString("reportstatus"))
                && !ReportStatusEnum.COMMIT.status().equals(dy.getString("reportstatus"));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    /**
     * 准备维度和维度成员id
     */
    private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue,
            List<String> otherDim) {
        // The changed dimension gives "<dim>f7id" and a tree key. For example, "period" gives
        // "periodf7id" and "bcm_periodmembertree", "year" gives "bcm_fymembertree", and "version"
        // gives "bcm_eb_versionmembertree".
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
        if ("year".equals(dataChangeDim)) {
            dimensionMap.put("bcm_fymembertree", newValue.getLong("dimension.id"));
        } else if ("version".equals(dataChangeDim)) {
            dimensionMap.put("bcm_eb_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        } else {
            dimensionMap.put("bcm_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        }

        for (String key : otherDim) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                // An unset entity is skipped. Any other unset dimension makes the whole result
                // null.
                if (ReportListPlugin.entity.equals(key)) {
                    continue;
                } else {
                    return null;
                }
            }
            dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
            if ("year".equals(key)) {
                dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            } else if (!"model".equals(key)) {
                dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            } else {
                if ("version".equals(key)) {
                    dimensionMap.put("bcm_eb" + key + "membertree", dynamicObject.getLong("dimension.id"));
                }
            }
        }
        return dimensionMap;
    }


    /**
     * Same buttons as setBtnEnable, plus "baritemap_return".
     */
    private void setBtnEnableByPerm(boolean enable) {
        this.getView().setEnable(enable, "baritemap_ok", "baritemap_cancel", "baritemap_return", "baritemap_submit",
                "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge",
                "btn_report_merge", "btn_datacollect");
    }

    private void setBtnEnable(boolean enable) {
        this.getView().setEnable(enable, "baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_checkup",
                "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge",
                "btn_datacollect");
    }



    private void refreshBillList(HashMap<String, Long> f7IdMap) {
        if (f7IdMap != null && !f7IdMap.isEmpty()) {
            // 先清空数据重新生成list数据
            doDeleteReportList();
            if (isShowCTStatus() && isCycleTablesView()) {
                doPrepareReportListByCt(f7IdMap);
            } else {
                doPrepareReportList(f7IdMap);
            }
            doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
            setBtnEnableByPerm(true);
        } else {
            // 1 = 0 matches nothing, so an empty selection shows an empty list.
            doRefreshBillList(new QFilter("1", "=", Integer.valueOf(0)));
        }
        // The tree is refreshed in both branches.
        refreshLeftTreeOnList();
    }

    private void refreshLeftTreeOnList() {
        // The cached tab wins, and the tab control is read only when none is cached. Only the
        // template and cycle-table tabs rebuild their tree.
        String currentTab = this.getPageCache().get("tabSelected");
        if (StringUtils.isEmpty(currentTab)) {
            Tab tab = (Tab) getControl("tabap");
            currentTab = tab.getCurrentTab();
        }
        if ("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab)) {
            TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(),
                    isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
            if (treeModel == null) {
                return;
            }
            AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) treeModel.getRoot();
            mergeTemplateIds(root);
            initTree(root, currentTab);
        }
    }

    /**
     * 按套表生成报表列表数据
     */
    private void doPrepareReportListByCt(HashMap<String, Long> f7IdMap) {
        setCheckBoxNum(null);
        // The default cycle-table tab is cached the first time, so the read below is never null.
        if (this.getPageCache().get("ctselectedNodeId") == null) {
            this.getPageCache().put("ctselectedNodeId", Long.toString(getTabInfo("ctTabInfo").getId()));
        }
        String selectCtNode = this.getPageCache().get("ctselectedNodeId");
        // On the user-task tab, or when isCTRoot is set, the tree root id replaces the selected
        // node.
        selectCtNode = !isTabUserTask() && !isCTRoot ? selectCtNode : getTemplateTreeRootId();
        Set<Long> cycleTablesIds = getCycleTablesIds(selectCtNode);
        TaskReportHelper.filterTemplateByUserTask(this.getPageCache(), cycleTablesIds, isTabUserTask(), null);
        // An empty set, including the one returned for "root", means no list rows are built here.
        // The list the caller already cleared stays empty.
        if (cycleTablesIds != null && !cycleTablesIds.isEmpty()) {
            TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            if (tm == null) {
                getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
            Set<Long> orgIds = getSelectedOrgIds(orgroot);
            Set<Long> orgrange = getOrgRangeBaseMember(orgIds);
            Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
            Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
            QFilter currencyfilter = booleanQFilterPair.p2;
            boolean isEcCurrency = booleanQFilterPair.p1;
            QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
            QFilter qFilter = null;
            TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
            if (treeModel == null) {
                return;
            }
            TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
            // The root node applies no cycle-table restriction (1 = 1). Any other node limits the
            // query to the collected ids.
            if ("root".equals(templateTreeNode.getNumber())) {
                qFilter = new QFilter("1", "=", Integer.valueOf(1));
            } else {
                qFilter = new QFilter("cycletable", "in", cycleTablesIds);
            }
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
                    "id,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency"
                            + getAddNewSelect(), new QFilter[]{currencyfilter, orgPermFilter, qFilter, getFilter(f7IdMap)});
            List<DynamicObject> objectList = new ArrayList<>(16);
            // Rows whose cycle table has no number are dropped.
            if (!dynamicObjectCollection.isEmpty()) {
                objectList = dynamicObjectCollection.stream()
                        .filter(e -> kd.bos.util.StringUtils.isNotEmpty(e.getString("cycletable.number")))
                        .collect(Collectors.toList());
            }
            //如果有按组织取的币别 需要过滤一下
            if (isEcCurrency && !objectList.isEmpty() && org_curr != null && !org_curr.isEmpty()) {
                objectList = objectList.stream()
                        .filter(dynamicObject -> org_curr.get(dynamicObject.getLong("entity")) != null
                                && dynamicObject.getLong("currency") == org_curr.get(dynamicObject.getLong("entity")).p1)
                        .collect(Collectors.toList());
            }
            List<DynamicObject> reportList = new ArrayList<>(10);
            Map<Long, Set<Long>> cycleTablesToOrg = isTabUserTask()
                    ? TaskReportHelper.getCycleTablesDisByOrg(cycleTablesIds, orgrange)
                    : CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgrange);
            dealUnWeavingCtReport(cycleTablesToOrg, objectList, cycleTablesIds, orgrange, org_curr, isEcCurrency, currencyfilter);
            // Reports for cycle tables outside the user's tasks are removed only after the sync,
            // so the sync may still create or delete them.
            if (isTabUserTask()) {
                List<Long> cycleIdByUserTask = TaskReportHelper.getTemplateByUserTask(this.getPageCache());
                objectList.removeIf(e -> !cycleIdByUserTask.contains(e.getLong("cycletable")));
            }
            getReportListByCT(f7IdMap, objectList, reportList, cycleTablesIds, orgrange, cycleTablesToOrg, org_curr, isEcCurrency);
            updateReportList(reportList, true);
        }
    }

    /**
     * 按模板报表数据同步套表报表：补建缺失的套表报表，删除已无模板报表的编制中套表报表
     */
    private void dealUnWeavingCtReport(Map<Long, Set<Long>> cycleTablesToOrg, List<DynamicObject> objectList,
                                       Set<Long> cycleTablesIds, Set<Long> orgrange, Map<Long, Pair<Long, String>> orgId2CyDys,
                                       boolean isEcCurrency, QFilter currencyfilter) {
        HashMap<String, Long> f7IdMap = new HashMap<>(16);
        f7IdMap = getF7id(null);
        // Without F7 values the sync is skipped and objectList is left unchanged.
        if (f7IdMap == null) {
            return;
        }
        Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), cycleTablesIds);
        if (cycleTablesDetail == null) {
            return;
        }
        Set<Long> selectTemplateIdSet = new HashSet<>(16);
        cycleTablesDetail.values().forEach(templates -> selectTemplateIdSet.addAll(templates));
        Set<Long> rTempIds = new HashSet<>(selectTemplateIdSet);
        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(getModelId(), selectTemplateIdSet, orgrange);
        distributeMap = delNoOrgMember(distributeMap, orgrange);
        Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
                f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), rTempIds);
        List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);
        // From here on the ids are the versioned ones for the selected model, year and period, not
        // the ids listed in the cycle-table detail.
        rTempIds = new HashSet<>(source2Right.values());
        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
        // After this loop rTempIds keeps only ids whose model fails the page-dimension check and
        // is not query-only, plus any id with no cached model. Only reports of those templates are
        // fetched below.
        for (TemplateModel templateModel : templateModelList) {
            boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
            if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                continue;
            }
            rTempIds.remove(templateModel.getId());
        }
        QFilter templateFilter = new QFilter("template", "in", rTempIds);
        QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
        DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
                "bcm_reportentity",
                "id,model,scene,fyear,period,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description"
                        + getAddNewSelect(), new QFilter[]{templateFilter, currencyfilter, orgPermFilter, getFilter(f7IdMap), getReportTypeFilter()}, null);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
        List<Long> idList = new ArrayList<>(16);
        if (!reportColls.isEmpty()) {
            if (isEcCurrency) {
                dynamicObjectList = reportColls.stream()
                        .filter(dynamicObject -> orgId2CyDys.get(dynamicObject.getLong("entity")) != null
                                && orgId2CyDys.get(dynamicObject.getLong("entity")).p1 == dynamicObject.getLong("currency"))
                        .collect(Collectors.toList());
            } else {
                dynamicObjectList = reportColls.stream().collect(Collectors.toList());
            }
            // If the currency filter removes every template report, objectList is left as it was
            // and nothing is deleted.
            if (!dynamicObjectList.isEmpty()) {
                Map<Long, Set<Long>> finalDistributeMap1 = distributeMap;
                dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> {
                    long orgId = dynamicObject.getLong("entity");
                    long templateId = dynamicObject.getLong("template");
                    if (finalDistributeMap1.get(templateId) != null && finalDistributeMap1.get(templateId).contains(orgId)) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());
                // key：(组织, 套表) value：该组织下套表内首个模板报表
                Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap = new HashMap<>(16);
                if (!dynamicObjectList.isEmpty()) {
                    // The first report in query order wins for each (org, cycle table) pair. A
                    // pair is recorded only when the cycle table is distributed to the org and
                    // contains the report's template.
                    dynamicObjectList.forEach(dyo -> {
                        long orgId = dyo.getLong("entity");
                        long templateId = dyo.getLong("template");
                        if (orgrange.contains(orgId) && cycleTablesToOrg.get(orgId) != null) {
                            for (Long cycleTablesId : cycleTablesIds) {
                                Set<Long> orgDisCt = cycleTablesToOrg.get(orgId);
                                if (orgDisCt.contains(cycleTablesId)) {
                                    Set<Long> ctDisTemplate = cycleTablesDetail.get(cycleTablesId);
                                    Pair<Long, Long> pair = Pair.onePair(orgId, cycleTablesId);
                                    if (ctDisTemplate.contains(templateId) && !orgCtDyoMap.containsKey(pair)) {
                                        orgCtDyoMap.put(pair, dyo);
                                    }
                                }
                            }
                        }
                    });
                }
                // An existing cycle-table report is kept when its (org, cycle table) pair still
                // has a template report, and the pair is then removed from the map. The map ends
                // up holding only pairs that have no cycle-table report yet. A second report for a
                // pair that was already matched falls to the else branch. An unmatched report is
                // deleted only when its status is weaving; otherwise it is just dropped from the
                // list.
                List<DynamicObject> dyoList = new ArrayList<>(16);
                if (!objectList.isEmpty()) {
                    objectList.forEach(dyo -> {
                        long orgId = dyo.getLong("entity");
                        long ctId = dyo.getLong("cycletable");
                        Pair<Long, Long> pair = Pair.onePair(orgId, ctId);
                        if (orgCtDyoMap.containsKey(pair)) {
                            dyoList.add(dyo);
                            orgCtDyoMap.remove(pair);
                        } else if (ReportStatusEnum.WEAVING.status().equals(dyo.getString("cycletabstatus"))) {
                            idList.add(dyo.getLong("id"));
                        }
                    });
                }
                // Pairs left in the map have a template report but no cycle-table report. New
                // records are created from them and reloaded with the same columns, plus model,
                // scene, year and period, so they join the kept ones.
                if (!orgCtDyoMap.isEmpty()) {
                    List<Long> records = ReportRecordUtil.batchSaveNewCtReportRecords(orgCtDyoMap);
                    DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
                            "id,model,scene,fyear,period,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency"
                                    + getAddNewSelect(), new QFilter[]{new QFilter("id", "in", records)});
                    if (!dynamicObjectCollection.isEmpty()) {
                        dynamicObjectCollection.forEach(dyo -> dyoList.add(dyo));
                    }
                }
                // The caller holds this list, so its contents are replaced in place rather than
                // the variable being reassigned.
                objectList.clear();
                objectList.addAll(dyoList);
            }
        } else if (!objectList.isEmpty()) {
            objectList.forEach(dyo -> idList.add(dyo.getLong("id")));
            objectList.clear();
        }
        if (!idList.isEmpty()) {
            DeleteServiceHelper.delete("bcm_cycletablereport", new QFilter[]{new QFilter("id", "in", idList)});
        }
    }

    private void getReportListByCT(HashMap<String, Long> F7idMap, List<DynamicObject> reportColls,
                                   List<DynamicObject> reportList, Set<Long> selectCtNodes, Set<Long> orgrange,
                                   Map<Long, Set<Long>> cycleTablesToOrg, Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency) {
        F7idMap = getF7id(F7idMap);
        if (F7idMap == null) {
            return;
        }
        if (selectCtNodes != null && !selectCtNodes.isEmpty()) {
            // key：组织 value：(套表 -> 套表报表)
            Map<Long, Map<Long, DynamicObject>> dyoMap = new HashMap<>(16);
            if (reportColls != null && !reportColls.isEmpty()) {
                // A later report for the same org and cycle table overwrites an earlier one.
                reportColls.forEach(ctReport -> {
                    long entityId = ctReport.getLong("entity");
                    if (!dyoMap.containsKey(entityId)) {
                        dyoMap.put(entityId, new HashMap<>(10));
                    }
                    Map<Long, DynamicObject> dynamicObjectMap = dyoMap.get(entityId);
                    dynamicObjectMap.put(ctReport.getLong("cycletable"), ctReport);
                });
            }
            HashMap<String, Long> finalF7idMap = F7idMap;
            // Every distributed (org, cycle table) pair in the selection yields exactly one row.
            // An existing report is removed from dyoMap once used, so it cannot be added again.
            // For example, take an org with two selected cycle tables, one of them reported, plus
            // one report for a cycle table outside the selection. That gives three rows: one
            // filled, one unweave and one left over.
            orgrange.stream().forEach(orgId -> {
                selectCtNodes.stream().forEach(nodeId -> {
                    if (cycleTablesToOrg.containsKey(orgId) && cycleTablesToOrg.get(orgId).contains(nodeId)) {
                        DynamicObject dynamicObject = null;
                        if (dyoMap.containsKey(orgId) && dyoMap.get(orgId).containsKey(nodeId)) {
                            dynamicObject = dyoMap.get(orgId).remove(nodeId);
                            if (dyoMap.get(orgId) == null || dyoMap.get(orgId).isEmpty()) {
                                dyoMap.remove(orgId);
                            }
                        }
                        addReportToList(dynamicObject, finalF7idMap, orgId, nodeId, reportList, isEcCurrency, orgId2CyDys);
                    }
                });
                // Reports left for this org, for cycle tables not selected or not distributed to
                // it, are still listed. Reports of orgs outside orgrange never are.
                if (dyoMap != null && dyoMap.containsKey(orgId) && dyoMap.get(orgId) != null) {
                    Map<Long, DynamicObject> objectMap = dyoMap.get(orgId);
                    objectMap.entrySet().forEach(entry -> addReportToList(entry.getValue(), finalF7idMap, orgId,
                            entry.getKey(), reportList, isEcCurrency, orgId2CyDys));
                }
            });
        }
    }

    private void addReportToList(DynamicObject dyo, HashMap<String, Long> finalF7idMap, long orgId, long id,
                                 List<DynamicObject> reportList, boolean isEcCurrency, Map<Long, Pair<Long, String>> orgId2CyDys) {
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        if (dyo != null) {
            reportListObject.set("modifier", dyo.getLong("modifier"));
            reportListObject.set("modifytime", dyo.getDate("modifytime"));
            reportListObject.set("sendbacker", dyo.getLong("sendbacker"));
            reportListObject.set("sendbacktime", dyo.getDate("sendbacktime"));
            reportListObject.set("sendbacktimes", dyo.get("sendbacktimes"));
            reportListObject.set("commitor", dyo.getLong("commitor"));
            reportListObject.set("committime", dyo.getDate("committime"));
            reportListObject.set("committimes", dyo.get("committimes"));
            reportListObject.set("firstcommittime", dyo.getDate("firstcommittime"));
            reportListObject.set("completetime", dyo.getDate("completetime"));
            reportListObject.set("completer", dyo.get("completer"));
            reportListObject.set("cycletablerpt", dyo.getLong("id"));
        }
        // groupid ties the row to this page, so doDeleteReportList clears it on the next refresh.
        reportListObject.set("groupid", gainGroupId());
        reportListObject.set("model", finalF7idMap.get("modelf7id"));
        reportListObject.set("scene", finalF7idMap.get("scenariof7id"));
        reportListObject.set("fyear", finalF7idMap.get("yearf7id"));
        reportListObject.set("period", finalF7idMap.get("periodf7id"));
        // Per-organization currency applies only when the org has an entry; otherwise the F7
        // currency is used.
        Long currId = isEcCurrency && orgId2CyDys.get(orgId) != null
                ? orgId2CyDys.get(orgId).p1 : finalF7idMap.get("currencyf7id");
        reportListObject.set("currency", currId);
        reportListObject.set("entity", orgId);
        // A cycle table with no report yet is listed as unweave.
        reportListObject.set("reportstatus", dyo == null ? ReportStatusEnum.UNWEAVE.status() : dyo.getString("cycletabstatus"));
        reportListObject.set("creator", getUserId());
        reportListObject.set("createtime", new Date());
        reportListObject.set("cycletable", id);
        reportListObject.set("report", null);
        reportList.add(reportListObject);
    }

    private void doDeleteReportList() {
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
        DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_reportlist where fgroupid = ? ", params);
    }

    /**
     * Returns null when no node id is given or the tree is not cached, and a possibly empty set
     * otherwise, so callers must tell the two apart.
     */
    private Set<Long> getTemplateIds(String selectedNodeId, boolean includeAllSubordinate, boolean includeDirectLevel) {
        Set<Long> templateIdSet = new HashSet<>();
        if (selectedNodeId != null && !selectedNodeId.isEmpty()) {
            TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(),
                    isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
            if (treeModel == null) {
                return null;
            }
            TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
            getTemplateIdsByTreeNode(templateTreeNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
            return templateIdSet;
        }
        return null;
    }

    /**
     * @param selectCtNode:
     * @return Set<Long>
     * @Description: 按套表查询去获取模板id权限
     */
    private Set<Long> getCycleTablesIds(String selectCtNode) {
        Set<Long> templateIdSet = new HashSet<>();
        if ("root".equals(selectCtNode)) {
            //如果根目录 说明不需要按套表过滤了
            return new HashSet<>(16);
        }
        // The node must exist as a bcm_cycletable record. Any other id, including an empty one,
        // yields an empty set.
        if (selectCtNode != null && !selectCtNode.isEmpty() && QueryServiceHelper.exists("bcm_cycletable", LongUtil.toLong(selectCtNode))) {
            TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
            if (treeModel == null) {
                return new HashSet<>(16);
            }
            TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
            // When the node is no longer in the tree, the cycle-table view falls back to the
            // default tab. The label is reset and the root id is cached as the selection, so the
            // next build uses the root.
            if (templateTreeNode == null) {
                if (this.isCycleTablesView()) {
                    Label orgLabel = (Label) this.getView().getControl("templatelabel");
                    String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
                    orgLabel.setText(ctMessage + this.getTabInfo("ctTabInfo").name);
                    //缓存切换到默认tab的
                    this.getPageCache().put("ctselectedNodeId", treeModel.getRoot().getId());
                }
                return new HashSet<>(16);
            }
            // A non-root node gives its own id. The root gives the ids of its direct children that
            // are not templates, with no deeper levels.
            if (!"root".equals(templateTreeNode.getNumber())) {
                templateIdSet.add(LongUtil.toLong(templateTreeNode.getId()));
            } else {
                templateTreeNode.getChildren().forEach((childNode) -> {
                    if (!((TemplateTreeNode) childNode).isIstemplate()) {
                        templateIdSet.add(LongUtil.toLong(childNode.getId()));
                    }
                });
            }
            return templateIdSet;
        }
        return new HashSet<>(16);
    }


    /**
     * 判断是否选定组织树
     */
    /**
     * 定义成员变量：时间格式化器
     */


    /**
     * 收集模板节点下的模板ID
     *
     * @param templateTreeNode            模板节点
     * @param isIncludeSubDirectories     是否包含下级分支
     * @param isIncludeImmediateDirectory 是否包含直属分支
     * @param templateIdSet               收集模板ID的集合
     */
    private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, boolean isIncludeSubDirectories,
                                          boolean isIncludeImmediateDirectory, Set<Long> templateIdSet) {
        if (templateTreeNode == null) {
            return;
        }
        if (templateTreeNode.isIstemplate()) {//如果当前节点是真实有效的表，则直接获取节点ID
            templateIdSet.add(Long.valueOf(templateTreeNode.getId()));
        } else {//如果当前节点是模板分组
            // With no org tree, templates are read from the database for every catalog under this
            // group, not by walking the cached tree. The include flags are ignored on this path.
            if (withoutOrgTree) {
                //存储所有的子分组节点
                List<ITreeNode<Object>> childNodeList = new ArrayList<>(16);
                //获取当前模板分组下的所有子分组节点集合
                getAllChildNode((ITreeNode) templateTreeNode, childNodeList);
                QFilter qFilter = new QFilter("model", "=", getModelId());
                QFilter usageFilter = new QFilter("usage", "=", '1');
                // Report-query use drops the usage condition, so templates of any usage are
                // listed.
                if ("queryreport".equals(getFormCustomParam("used"))) {
                    usageFilter = null;
                }
                if (usageFilter != null) {
                    qFilter.and(usageFilter);
                }
                // Only fixed and dynamic templates are listed. The type is compared as a string.
                QFilter typeFilter = new QFilter("templatetype", "in", com.google.common.collect.Lists.newArrayList(TemplateTypeEnum.FIX.getType() + "", TemplateTypeEnum.DYNA.getType() + ""));
                qFilter.and(typeFilter);
                qFilter.and(new QFilter("status", "=", '1'));
                //设置子模板分组过滤条件
                qFilter.and(new QFilter("templatecatalog", "in", DataTypeConvertUtil.convert(childNodeList.stream().map(n -> n.getId()).collect(Collectors.toList()))));

                GuidePageUtils.filterCatalogTree(getView(), qFilter);
                // Narrows further to templates the current user is authorised for in this model.
                kd.fi.bcm.business.util.TemplateUtil.addFilterForUserAuth(qFilter, getModelId(), Long.valueOf(RequestContext.get().getUserId()));
                DynamicObjectCollection tempColls = TreeBuilder.getTempTreeDynamicObjects(() -> new QFilter[]{qFilter}, null);
                templateIdSet.addAll(tempColls.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
                return;
            } else {
                List<ITreeNode<Object>> treeNodeList = templateTreeNode.getChildren();
                for (ITreeNode<Object> node : treeNodeList) {
                    if (((TemplateTreeNode) node).isIstemplate()) {
                        templateIdSet.add(Long.valueOf(node.getId()));
                    } else if (isIncludeSubDirectories || isIncludeImmediateDirectory) {
                        List<ITreeNode<Object>> childNodeList = node.getChildren();
                        for (ITreeNode<Object> childNode : childNodeList) {
                            if (((TemplateTreeNode) childNode).isIstemplate()) {
                                templateIdSet.add(Long.valueOf(childNode.getId()));
                            } else {
                                if (isIncludeSubDirectories) {
                                    getTemplateIdsByTreeNode((TemplateTreeNode) childNode, isIncludeSubDirectories, isIncludeImmediateDirectory, templateIdSet);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取所有的子分组节点
     */
    private void getAllChildNode(ITreeNode<Object> node, List<ITreeNode<Object>> childNodeList) {
        // A node with no children is collected as it is. This is also how an empty group ends up
        // in the filter.
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            childNodeList.add(node);
            return;
        }
        for (ITreeNode<Object> childNode : node.getChildren()) {
            //如果当前子节点还存在子分组节点，则进行递归查找
            getAllChildNode(childNode, childNodeList);
            // A group that has children is added after each child is visited, so the catalog
            // filter covers the group itself as well as its leaf descendants.
            childNodeList.add(node);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("entity.name".equals(key)) {
                // ThreadCache keeps the deserialized map for the thread, so the page cache is read
                // once and not once per row.
                Map<String, String> treeCacheMap = ThreadCache.get("RLPKDTM", () -> (Map) ObjectSerialUtil.deSerializedBytes(getPageCache().get("treeCacheMap")));
                String orgNumber = e.getRowData().getString("entity.number");
                String formatValue = treeCacheMap.get(orgNumber);
                // A missing or empty entry in the tree map falls back to the row's own entity
                // name.
                if (org.apache.commons.lang3.StringUtils.isEmpty(formatValue)) {
                    formatValue = e.getRowData().getString("entity.name");
                }
                e.setFormatValue(formatValue);
            } else if ("datacollectstatus".equals(key) || "datacollecttime".equals(key)) {
                // The status table is queried once per thread and shared by both columns of every
                // row. An empty table leaves both columns unformatted.
                Table<String, String, DynamicObject> status = ThreadCache.get("STATUS", this::getDataCollectStatus);
                if (status == null || status.size() == 0) return;
                String orgNumber = e.getRowData().getString("entity.number");
                String templateNum = e.getRowData().getString("template.number");
                Object value = "";
                // Rows without a collect record keep their default display.
                if (status.contains(orgNumber, templateNum)) {
                    DynamicObject dy = (DynamicObject) status.get(orgNumber, templateNum);
                    if ("datacollectstatus".equals(key)) {
                        // A status outside 1 to 5 leaves the cell as an empty string.
                        switch (dy.getInt("collectstatus")) {
                            case 1:
                                value = DataCollectRecordEnum.TOEXCUTE.getValue();
                                break;
                            case 2:
                                value = DataCollectRecordEnum.EXCUTING.getValue();
                                break;
                            case 3:
                                value = DataCollectRecordEnum.EXECUTED.getValue();
                                break;
                            case 4:
                                value = DataCollectRecordEnum.BREAK.getValue();
                                break;
                            case 5:
                                value = DataCollectRecordEnum.READY.getValue();
                        }
                    } else if ((DataCollectRecordEnum.TOEXCUTE.index - 48) != dy.getInt("collectstatus")) {
                        // index 为字符，减去 '0' 得到状态值；待执行状态不显示时间
                        LocalDateTime localDateTime = LocalDateTime.ofInstant(dy.getDate("modifydate").toInstant(), ZoneId.systemDefault());
                        value = dateTimeFormatter.format(localDateTime);
                    }
                    e.setFormatValue(value);
                }
            }
        }
    }

    private Table<String, String, DynamicObject> getDataCollectStatus() {
        Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
        // If scenario, year or period is not chosen, no records are read and the empty table makes
        // the status columns show nothing.
        if (getModel().getValue("scenario") == null) return statusTable;
        if (getModel().getValue("year") == null) return statusTable;
        if (getModel().getValue("period") == null) return statusTable;
        Set<Long> orgRange = getOrgRange();
        Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(orgRange);
        long yearid = ((DynamicObject) getModel().getValue("year")).getLong("id");
        long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
        long scenarioid = ((DynamicObject) getModel().getValue("scenario")).getLong("id");

        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("org", "in", selectOrgIdSet);
        qFilter.and("scenario", "=", scenarioid);
        qFilter.and("fy", "=", yearid);
        qFilter.and("period", "=", periodid);

        DynamicObjectCollection status = QueryServiceHelper.query("bcm_datacollect", "org.number, template.number, collectstatus, modifydate", qFilter.toArray());
        for (DynamicObject dy : status) {
            String org = dy.getString("org.number");
            String template = dy.getString("template.number");
            // Records with a blank org or template number are skipped. For a repeated pair, the
            // later record replaces the earlier one.
            if (StringUtils.isEmpty(org) || StringUtils.isEmpty(template)) continue;
            statusTable.put(org, template, dy);
        }
        return statusTable;
    }


    /**
     * 创建表报
     */
    private List<DynamicObject> createReportList(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet, Set<Long> orgrange) {
        Object modelId = (f7IdMap.get("modelf7id"));
        ReportListContextProvider provider = new ReportListContextProvider(this, true);
        // Records whether the caller supplied the templates. Only templates derived here are then
        // filtered by the user task below.
        boolean templateByCycle = selectTemplateIdSet != null;
        if (selectTemplateIdSet == null) {
            // In the user-task tab, the template tree root id is used to pick the template set.
            String cycleTablesId = isTabUserTask() ? getTemplateTreeRootId() : null;
            selectTemplateIdSet = getSelectTemplateIdSet(cycleTablesId);
        }

        if (isStageView()) {
            TabInfo tempTabInfo = getTabInfo(getTabLabelInfo());
            String selectTreeNodeId = getSelectTreeNodeId();
            // With no tree node selected, stage 0 is queried together with the tab's own stage.
            long nodeId = selectTreeNodeId == null ? 0 : Long.parseLong(selectTreeNodeId);
            QFilter filter = new QFilter("stage", "=", nodeId);
            filter.or(new QFilter("stage", "=", tempTabInfo.id));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionstage", "id,template.id,templatenum", filter.toArray());
            selectTemplateIdSet = new HashSet<>(16);
            selectTemplateIdSet.clear();
            for (DynamicObject temp : doc) {
                selectTemplateIdSet.add(temp.getLong("template.id"));
            }
            // 按有效的筛选方案过滤模板
            if (provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()) {
                selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
            }
        }
        // Callers get null, not an empty list, when no template is left to show.
        if (null == selectTemplateIdSet || selectTemplateIdSet.isEmpty()) return null;
        // Only in the user-task tab, in the cycle-tables view, and when CT status is hidden.
        Set<Long> templateByUserTask = (isTabUserTask() && isCycleTablesView() && !isShowCTStatus()) ? getSelectTemplateIdSetByList(TaskReportHelper.getTemplateByUserTask(getPageCache())) : null;
        TaskReportHelper.filterTemplateByUserTask(getPageCache(), selectTemplateIdSet, isTabUserTask() && !templateByCycle, templateByUserTask);

        TreeModel tm = (TreeModel<?>) TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        if (tm == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        if (provider.isNeedTip())
            this.getView().showTipNotification(ResManager.loadKDString("筛选方案无效。未设置有效的过滤条件，无法过滤任何数据。", "ReportListPlugin_155", "fi-bcm-formplugin", new Object[0]));
        Set<Long> orgIds = new HashSet<>(10);

        if (orgrange == null) {//组织树未选定组织时
            OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
            orgIds = getSelectedOrgIds(orgroot);
            if (provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty()) {
                orgIds.retainAll(provider.getSelectOrgIdByFilter());
            }
            // Drops the thread-cached base members so they are recomputed for the org set just
            // chosen.
            ThreadCache.remove("getOrgRangeBaseMember");
            orgrange = getOrgRangeBaseMember(orgIds);
        } else {
            orgrange = QueryMemberDetailsHelper.change2BaseMember(orgrange);
            // orgIds is the same set object as orgrange here, so the retainAll below also narrows
            // orgrange, and the currency, check-status and report queries later in this method see
            // only the orgs that pass the scheme filter.
            orgIds = orgrange;
            if (provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty()) {
                orgIds.retainAll(provider.getSelectOrgIdByFilter());
            }
        }
        if (provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()) {
            selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
        }
        // 获取组织对应的币种
        Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId((Long) modelId, orgrange, f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"));
        Map<Long, Long> orgId2CurId = new HashMap<>();
        org_curr.forEach((k, v) -> orgId2CurId.put(k, v.getLong(getDTProperty("bcm_currencymembertree", "id", v))));

        // With no consolidation scheme chosen, 0 is passed to the check-status query.
        long cslschemeId = getModel().getValue("cslscheme") == null ? 0 : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
        Map<String, Pair<Integer, Integer>> statusMap = ChkCheckStatusHelper.getChkStatusMap(
                f7IdMap.get("modelf7id"),
                orgrange, f7IdMap.get("yearf7id"),
                f7IdMap.get("scenariof7id"),
                f7IdMap.get("periodf7id"),
                orgId2CurId,
                cslschemeId);


        DynamicObject cyF7Model = (DynamicObject) getModel().getValue("currency");
        // Both EC and DC count as entity currency when building check status.
        boolean isEcCurrency = CurrencyEnum.EC.number.equals(cyF7Model.getString("number")) ||
                CurrencyEnum.DC.number.equals(cyF7Model.getString("number"));

        RightVersionTemplateParams params = new RightVersionTemplateParams(getModelId(), f7IdMap.get("scenariof7id"),
                f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"),
                cyF7Model.getLong("id"), true);
        // A separate copy of the base-member org ids is handed to the parameters.
        Set<Long> orgSetId = new HashSet<>();
        orgSetId.addAll(orgrange);
        params.setOrgIds(orgSetId);
        params.setTemplateIds(selectTemplateIdSet);
        params.setQuery(isFromReportQuery());
        List<DynamicObject> reportList = buildReportListObjects(f7IdMap, selectTemplateIdSet, org_curr, statusMap, isEcCurrency, params);

        return reportList;
    }

    private List<DynamicObject> buildReportListObjects(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
                                                       Map<Long, DynamicObject> org_curr,
                                                       Map<String, Pair<Integer, Integer>> statusMap,
                                                       boolean isEcCurrency, RightVersionTemplateParams params) {
        List<DynamicObject> reportList = new ArrayList<>();
        Map<Long, ReportEditStatus> reportStatus = kd.fi.bcm.business.util.TemplateUtil.getCommitReportCount(params);
        Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(
                "bcm_templateentity",
                "id, number, versionnumber, group",
                new QFBuilder("id", "in",
                         kd.fi.bcm.business.util.TemplateUtil.getReportRecordAllTempIds(reportStatus)).toArray()
        ).values();
        // This empties the set the caller passed in, which createReportList still holds; the
        // reassignment on the next line changes only this local variable.
        selectTemplateIdSet.clear();
        selectTemplateIdSet = templates.stream().map(t-> t.getLong(getDTProperty("bcm_templateentity","id", t))).collect(Collectors.toSet());
        Map<Long, Long> id2Groups = templates.stream().collect(Collectors.toMap(t -> t.getLong(getDTProperty("bcm_templateentity", "id", t)),
                t -> t.getLong(getDTProperty("bcm_templateentity", "group", t))));
        Map<String, String> id2Numbers = templates.stream().collect(Collectors.toMap(t -> t.getString("id"), t -> t.getString("number")));
        // Maps each template group to its template with version number 1, so check status is
        // looked up by a group's first version whatever version the row shows. Collectors.toMap
        // throws on a duplicate key, so each group must have exactly one version-1 template, and
        // each loaded template id must be unique.
        Map<Long,Long> groupId2FirVerTmpId = (Map<Long, Long>) QueryServiceHelper.query("bcm_templateentity", "id,number,group", new QFilter[]{new QFilter("group", "in", id2Groups.values()), new QFilter("versionnumber", "=", BigDecimal.ONE)})
                .stream().collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));
        DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
                "id,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description" + getAddNewSelect(),
                kd.fi.bcm.business.util.TemplateUtil.getReportRecordQueryFilter(reportStatus).toArray(), null);
        // Keyed by entity and template; if two reports share the same pair, the one read last
        // wins.
        Table<Long,Long,DynamicObject> org2temp2Rpts = HashBasedTable.create();
        for (DynamicObject report : reportColls) {
            org2temp2Rpts.put(report.getLong("entity"), report.getLong("template"), report);
        }
        // Any failure while building rows is only logged: the rows built so far are still
        // returned, and templateNumberSet is then not written to the page cache.
        try {
            Set<String> templateNumberSet = new HashSet<>();
            for (Map.Entry<Long, ReportEditStatus> entry : reportStatus.entrySet()) {
                for (Long unweaveTemplate : entry.getValue().getUnweaveTemplates()) {
                    DynamicObject reportListObject = getReportList(f7IdMap, entry.getValue().getOrgId(), unweaveTemplate, null);
                    if (reportListObject != null) {
                        reportList.add(reportListObject);
                        buildChkStatus(f7IdMap, statusMap, org_curr, isEcCurrency, groupId2FirVerTmpId.get(id2Groups.get(unweaveTemplate)), reportListObject);
                        templateNumberSet.add(id2Numbers.get(reportListObject.getString("template")));
                    }
                }
                for (Long hasRptRecordTemp : entry.getValue().getHasRptRecordTemplates()) {
                    // Templates that already have a report record get their existing report row,
                    // looked up by the status map key and the template id. Unwoven templates above
                    // are passed null because they have no report row yet.
                    DynamicObject reportListObject = getReportList(f7IdMap, entry.getValue().getOrgId(), hasRptRecordTemp, org2temp2Rpts.get(entry.getKey(), hasRptRecordTemp));
                    if (reportListObject != null) {
                        reportList.add(reportListObject);
                        buildChkStatus(f7IdMap, statusMap, org_curr,isEcCurrency, groupId2FirVerTmpId.get(id2Groups.get(hasRptRecordTemp)), reportListObject);
                        templateNumberSet.add(id2Numbers.get(reportListObject.getString("template")));
                    }
                }
            }
            cacheTemplateIdSet(templateNumberSet, params);
        } catch (Exception e) {
            log.error(e);
        }
        return reportList;
    }

    private void cacheTemplateIdSet(Set<String> templateNumberSet, RightVersionTemplateParams params) {
        TabInfo tempTabInfo = getTabInfo(getTabLabelInfo());
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), isCycleTablesView()?"cache_treecycletables":"cache_treetemplate");
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) treeModel.getRoot();
        // If the tab's selected node is the tree root, the numbers from the rows just built
        // already cover the whole tree. Otherwise the set is rebuilt from every template under the
        // root, so the cached templateNumberSet always spans the whole tree.
        if (tempTabInfo.isSelcectRoot && root.getId().equals(String.valueOf(tempTabInfo.getId()))) {
            getPageCache().put("templateNumberSet", SerializationUtils.toJsonString(templateNumberSet));
        } else {
            try {
                // This reuses params: its template ids are replaced by all templates under the
                // root before the status count is run again. If the root is not a
                // TemplateTreeNode, the set stays empty.
                params.getTemplateIds().clear();
                if (root instanceof TemplateTreeNode) ((TemplateTreeNode) root).getAllChilds(params.getTemplateIds());
                Map<Long, ReportEditStatus> reportStatus = kd.fi.bcm.business.util.TemplateUtil.getCommitReportCount(params);
                Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(
                        "bcm_templateentity",
                        "id, number",
                        new QFBuilder("id", "in",
                                kd.fi.bcm.business.util.TemplateUtil.getReportRecordAllTempIds(reportStatus)).toArray()
                ).values();
                Map<Long, String> id2Numbers = templates.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("number")));
                Set<String> allTempNumSets = new HashSet<>();
                for (Map.Entry<Long, ReportEditStatus> entry : reportStatus.entrySet()) {
                    for (Long unweaveTemplate : entry.getValue().getUnweaveTemplates()) {
                        allTempNumSets.add(id2Numbers.get(unweaveTemplate));
                    }
                    for (Long hasRptRecordTemp : entry.getValue().getHasRptRecordTemplates()) {
                        allTempNumSets.add(id2Numbers.get(hasRptRecordTemp));
                    }
                }
                getPageCache().put("templateNumberSet", SerializationUtils.toJsonString(allTempNumSets));
            } catch (Exception e) {
                log.error(e);
            }
        }
    }


    // 是否没有组织树
    // 组织的权限
    // 模板树是否在组织树之前初始化

    /**
     * 查询并刷新报表列表
     *
     * @param f7IdMap 视图条件
     */
    private void doPrepareReportList(HashMap<String, Long> f7IdMap) {
        // 刷新列表之前，先重置复选框数据显示
        setCheckBoxNum(null);
        // 创建报表列表
        List<DynamicObject> reportList = createReportList(f7IdMap, null, null);
        // With nothing to show, the counts stay at the zeros set above and nothing is saved.
        if (reportList == null || reportList.isEmpty()) {
            return;
        }
        // 更新数据库
        updateReportList(reportList, true);
    }

    private List<DynamicObject> updateReportList(List<DynamicObject> reportList, boolean isSetStatus) {
        // Org ids must be turned back from base members to original org ids before saving. This
        // changes the passed objects in place.
        change2OriginalEntity(reportList);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);

        if (!reportList.isEmpty()) {
            int orm_maxobjects = 100000;
            int fetchSize = orm_maxobjects;
            // Saves in batches of at most 100000 rows. With 250000 rows the batches are 100000,
            // 100000 and 50000. The next pass sees pos equal to the size, so fetchSize becomes 0
            // and the loop ends. An empty list never reaches the loop.
            for (int pos = 0; pos <= reportList.size() && fetchSize > 0; pos += fetchSize) {
                fetchSize = orm_maxobjects;
                if (fetchSize > reportList.size() - pos) {
                    fetchSize = reportList.size() - pos;
                }
                if (fetchSize > 0) {
                    DynamicObject[] objects = (DynamicObject[]) BusinessDataWriter.save(dynamicObject.getDynamicObjectType(),
                            reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[]{}));
                    if (!isSetStatus) {
                        dynamicObjects.addAll(Arrays.stream(objects).collect(Collectors.toList()));
                    }
                }
            }
        }
        // Counts are computed over the whole list before removeNotInCheckboxs trims it. The labels
        // therefore show every status, while the list keeps only the checked ones. The caller's
        // list is changed in place.
        if (isSetStatus) {
            setAllReportStatus4Import(reportList);
            setCheckBoxNum(reportList);
        }
        // Saved objects are collected only when isSetStatus is false; otherwise the returned list
        // is empty.
        return dynamicObjects;
    }

    private String getAddNewSelect() {
        // The leading comma lets the string be appended directly to an existing select field list.
        return ",sendbacker,sendbacktime,sendbacktimes,commitor,committime,committimes,firstcommittime,completer,completetime";
    }

    /**
     * 从树上获取权限内的组织
     *
     * @param orgroot
     * @return Set<Long>
     */
    public Set<Long> getSelectedOrgIds(OrgTreeNode orgroot) {
        // 获取权限内的组织
        Set<Long> orgIds = getSelectedOri_Org(orgroot);
        // The ids returned are base member ids; change2OriginalEntity maps them back before
        // saving.
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }

    protected Set<Long> getSelectedOri_Org(OrgTreeNode orgroot) {
        Set<Long> orgIds = new HashSet<>();
        Set<Long> orgIdsWithoutShareNode = new HashSet<>();
        getPermOrg(orgroot, orgIds, orgIdsWithoutShareNode);
        // 只查有权限的
        if (isCM() || isRPT()) {
            // Filtering happens only in CM or RPT, and only if a permission map is cached.
            // Otherwise every org under the node is kept, shared nodes included.
            PermPackageList permMap = getCachePermMap();
            if (permMap != null) {
                orgIds = orgIds.stream().filter(
                        e -> permMap.getPermEnum(e) != PermEnum.NOPERM
                ).collect(Collectors.toSet());
            }
        }
        return orgIds;
    }

    private List<Pair<String, String>> getDimensionPairList(boolean isEcCurrency) {
        List<Pair<String, String>> dimensionPairList = Lists.newArrayList(
                Pair.onePair("scenario", "bcm_scenemembertree"),
                Pair.onePair("year", "bcm_fymembertree"),
                Pair.onePair("period", "bcm_periodmembertree")
        );
        // Without an org tree the currency dimension is never checked. With one, it is checked
        // only when the currency is not EC.
        if (withoutOrgTree) {
            return dimensionPairList;
        }
        if (!isEcCurrency) {
            dimensionPairList.add(Pair.onePair("currency", "bcm_currencymembertree"));
        }
        return dimensionPairList;
    }

    /**
     * 根据选中的维度信息 获取模板树 选中的节点 及其下层节点的模版id清单
     */
    protected Set<Long> getSelectTemplateIdSet(String cycleTablesId) {
        TabInfo tempTabInfo = getTabInfo(getTabLabelInfo());
        // A null cycleTablesId falls back to the id of the selected tab.
        Set<Long> selectTemplateIdSet = getTemplateIds((cycleTablesId == null) ? tempTabInfo.id + "" : cycleTablesId, true, false);
        return filterTemplateByPermClass(selectTemplateIdSet);
    }

    /**
     * 过滤无权限的模板
     * @param selectTemplateIdSet
     * @return
     */
    protected Set<Long> filterTemplateByPermClass(Set<Long> selectTemplateIdSet){
        // Model managers see every template. For other users, ids listed under key "1" of the
        // permission map are removed. A null set is returned unchanged.
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if (!modelManager){
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds) && selectTemplateIdSet != null){
                selectTemplateIdSet = selectTemplateIdSet.stream().filter(
                        (id) -> !noPermIds.contains(id)
                ).collect(Collectors.toSet());
            }
        }
        return selectTemplateIdSet;
    }

    /**
     * 根据选中的多个模板树节点 获取其及下层节点的模版id清单
     */
    protected Set<Long> getSelectTemplateIdSetByList(List<Long> cycleTablesIds) {
        Set<Long> selectTemplateIdSet = new HashSet<>(16);
        for (Long cycleTablesId : cycleTablesIds) {
            selectTemplateIdSet.addAll(getTemplateIds(String.valueOf(cycleTablesId), true, false));
        }
        return filterTemplateByPermClass(selectTemplateIdSet);
    }

    /**
     * 刷新列表数据前将组织的基础成员id还原为原组织id
     *
     * @param reportList
     */
    private void change2OriginalEntity(List<DynamicObject> reportList) {
        if (reportList == null || reportList.isEmpty()) {
            return;
        }
        Set<Long> originalOrgIds = getOrgRange();
        Map<Long, Long> mapIds = getEntityBaseMemberIds(originalOrgIds);
        Map<Long, Long> base2OrginalMap = new HashMap<>();
        // Inverts the map to base id -> original id. If two original ids share one base id, the
        // one put last wins.
        mapIds.entrySet().forEach(e -> base2OrginalMap.put(e.getValue(), e.getKey()));
        for (DynamicObject r : reportList) {
            // 组织
            String field = r.getDataEntityType().getProperties().containsKey("entity") ? "entity" : "entity.id";
            boolean isDynaObject = r.get(field) instanceof DynamicObject;
            Long tmpId = isDynaObject ? r.getDynamicObject(field).getLong("id") : r.getLong(field);
            if (base2OrginalMap.containsKey(tmpId)) {
                if (isDynaObject) {
                    r.getDynamicObject(field).set("id", base2OrginalMap.get(tmpId));
                } else {
                    r.set(field, base2OrginalMap.get(tmpId));
                }
            }
        }
    }

    protected QFilter getReportTypeFilter() {
        return kd.fi.bcm.business.util.TemplateUtil.getReportTypeFilter();
    }

    /**
     * 获取树节点及其下级的组织
     *
     * @param orgroot
     * @param orgIds
     * @param orgIdsWithoutShareNode
     */
    private void getPermOrg(OrgTreeNode orgroot, Set<Long> orgIds, Set<Long> orgIdsWithoutShareNode) {
        if (orgroot.getChildren() != null && !orgroot.getChildren().isEmpty()) {
            // Post-order walk: children are added before the node itself. Shared nodes go into
            // orgIds but not into orgIdsWithoutShareNode.
            for (ITreeNode<Object> treeNode : orgroot.getChildren()) {
                getPermOrg((OrgTreeNode) treeNode, orgIds, orgIdsWithoutShareNode);
            }
        }
        orgIds.add(Long.valueOf(orgroot.getId()));
        if (!orgroot.getStoragetype().equals(StorageTypeEnum.SHARE.getOIndex())) {
            orgIdsWithoutShareNode.add(Long.valueOf(orgroot.getId()));
        }
    }

    /**
     * 判断与页面所选维度 与 模板 维度 是否有交集，无交集 返回true 跳过该模板
     *
     * @param dimensionPairList
     * @param templateModel
     * @return
     */
    private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList, TemplateModel templateModel, boolean isNewModel) {
        DynamicObject sel_org = getSelectedEntity();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        // A selected org outside the template's view range skips the template before any other
        // dimension is checked.
        if (sel_org != null) {
            boolean isInnerRange = TemplateRangeService.isViewInnerRange("bcm_entitymembertree",
                    templateModel, sel_org.getLong("id"));
            if (!isInnerRange) {
                // 组织不在范围内
                return true;
            }
        }

        // Returns true as soon as one dimension is out of range, which means the template is
        // skipped. An empty F7 leaves that dimension unconstrained.
        for (int i = 0; i < dimensionPairList.size(); i++) {
            // 若模板不是按维度保存，不校验场景维度
            if (!templateModel.isSaveByDim() && DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2)) {
                continue;
            }
            String f7Key = dimensionPairList.get(i).p1;
            DynamicObject dy = (DynamicObject) getModel().getValue(f7Key);
            if (dy == null) {
                continue;
            }
            boolean isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"));
            // 币种维度特殊处理：DC/EC 时按所选组织的币种校验
            if (f7Key.equals("currency")) {
                // When the template tree was built before the org tree, the currency dimension is
                // skipped outright, including the final range check below.
                if(this.initTempTree_BeforeOrgTree){continue;}
                // For DC or EC the template also matches if the selected org's own currency is in
                // range. That currency comes from the thread-cached "org_curr" map, or else from
                // the currency number on the entity node. Without that cache entry or a selected
                // org, only the plain range result counts.
                if ("DC".equals(dy.getString("number")) || "EC".equals(dy.getString("number"))) {
                    if (ThreadCache.get("org_curr") != null) {
                        Map<Long, DynamicObject> org_curr = (Map<Long, DynamicObject>) ThreadCache.get("org_curr");
                        if (sel_org != null) {
                            DynamicObject cyDy = org_curr.get(sel_org.getLong("id"));
                            Long curId = null;
                            if (cyDy != null) {
                                curId = cyDy.getLong("id");
                            } else {
                                // use currency number setting from org
                                IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), sel_org.getLong("id"));
                                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                                    IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNum,
                                            DimTypesEnum.CURRENCY.getNumber(), node.getCurrency());
                                    if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                        curId = currencyNode.getId();
                                    }
                                }
                            }
                            if (curId != null)
                                isInnerRange = isInnerRange || TemplateRangeService.isInnerRangeNotAnalyCY(dimensionPairList.get(i).p2,
                                        templateModel, dy.getLong("id"), curId);
                        }
                    }
                }
            }
            // For a new model, a year outside the range still matches when the template range
            // holds the CurrentYear or LastYear member. The period branch below does the same with
            // CurrentPeriod and LastPeriod.
            if(isNewModel && f7Key.equals("year")) {
                if (!isInnerRange) {
                    boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
                            templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", templateModel.getModelId()))
                            ||
                            TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "LastYear", templateModel.getModelId()));
                    isInnerRange = isCurrentOrLastYear;
                }
            } else if(isNewModel && f7Key.equals("period")) {
                if (!isInnerRange) {
                    boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
                            templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", templateModel.getModelId())) ||
                            TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", templateModel.getModelId()));
                    isInnerRange = isCurrentOrLastPeriod;
                }
            }

            if (!isInnerRange) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param orgId
     * @param templateModel
     * @return 是否包含过滤组织
     */
    private boolean handleTemplateFilterDim(long orgId, TemplateModel templateModel) {
        //过滤维度为空，不过滤组织
        if (!templateModel.getFilterDimensionEntries().isEmpty() &&
                templateModel.getFilterDimensionEntries().stream().anyMatch(fd -> DimTypesEnum.ENTITY.getNumber().equals(fd.getDimension().getNumber()))) {
            // The filter-dimension and filter-property checks both write into the same status, and
            // the result reflects both. Templates with no entity filter dimension include every
            // org.
            TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
            TemplateRangeService.handleFilterDimRange(status, "bcm_entitymembertree", templateModel, orgId, null);
            TemplateRangeService.handleFilterPropRange(status, "bcm_entitymembertree", templateModel, orgId, null);
            return status.isInner();
        }
        return true;
    }

    /**
     * @param ids 合并组织ids
     * @return
     */
    private Map<Long, Boolean> queryOrgLeafInfo(Set<Long> ids) {
        Map<Long, Boolean> leafInfo = new HashMap<>(ids.size());
        long copyFromId = 0L;
        // 记录组织及共享组织的源组织是否为叶子节点
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        for (Long id : ids) {
            IDNumberTreeNode node = MemberReader.findMemberById(((DynamicObject) getModel().getValue("model")).getLong("id"), "bcm_entitymembertree", id);
            leafInfo.put(id, node.isLeaf());
            // For a shared org the source org's leaf flag is recorded too. A copyFromId of 0 means
            // there is no source.
            if (node.isShare()) {
                copyFromId = node.getCopyfromId();
                if (copyFromId != 0) {
                    leafInfo.put(copyFromId, MemberReader.findMemberById(modelId, "bcm_entitymembertree", copyFromId).isLeaf());
                }
            }
        }
        return leafInfo;

    }

    /**
     * 根据编码获取成员id，结果缓存在线程缓存中
     *
     * @param entity
     * @param number
     * @return
     */
    private Object getIdByNumber(String entity, String number, Long modelId) {
        // Cached per thread under a key such as "id:bcm_fymembertree|CurrentYear". The model id is
        // not part of the key.
        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
                    new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)}
            );
            return at.getLong("id");
        });
    }

    /**
     * 设置每个状态的报表个数
     *
     * @param reportList
     */
    private void setCheckBoxNum(List<DynamicObject> reportList) {
        setReportStatusCheckboxCount(reportList);
        // 不在复选框中，则移出报表集合
        removeNotInCheckboxs(reportList);
        // 缓存选中复选框
        cacheCheckBox();
    }

    /**
     * 获取 模板->组织 映射关系
     *
     * @param modelId
     * @param selectTemplateIdSet
     * @param orgRangeBsaeMembers
     * @return <模板id,组织id>
     */
    private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {
        // The user task tab maps templates to orgs through the task helper; other tabs use
        // template dispensing.
        if (isTabUserTask()) {
            return TaskReportHelper.getTemplate2OrgMap(selectTemplateIdSet, orgRangeBsaeMembers);
        } else {
            return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);
        }
    }

    /**
     * 缓存复选框勾选项
     */
    private void cacheCheckBox() {
        List<String> boxstatus = new ArrayList<>();
        for (ReportStatusEnum rse : ReportStatusEnum.values()) {
            String key = "box_" + rse.number();
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            // Only statuses whose checkbox exists on the page are cached. Values are stored as
            // status() returns them, not upper-cased.
            if (iDataEntityProperty != null) {
                // 缓存选中项
                if ((Boolean) getModel().getValue(key)) {
                    boxstatus.add(rse.status());
                }
            }
        }
        getPageCache().put("reportstatus", SerializationUtils.toJsonString(boxstatus));
    }

    /**
     * 不在复选框中，则移出报表集合
     */
    private void removeNotInCheckboxs(List<DynamicObject> reportList) {
        List<String> statusCheckbox = getCheckboxStatus();
        if (reportList != null) {
            // Both sides are upper-cased with Locale.ENGLISH, so the match depends neither on the
            // default locale nor on the case of stored status values. A null list is left as is.
            reportList.removeIf(obj -> !statusCheckbox.contains(obj.getString("reportstatus").toUpperCase(Locale.ENGLISH)));
        }

    }

    /**
     * 根据所选复选框，获取所选报表状态
     *
     * @return
     */
    private List<String> getCheckboxStatus() {
        List<String> statusCheckbox = new ArrayList<>();
        // 全选
        if ((Boolean) getModel().getValue("box_all")) {
            for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
                statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
            }
            return statusCheckbox;
        }
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            String key = "box_" + reportStatusEnum.number();
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            if (iDataEntityProperty != null) {
                if ((Boolean) getModel().getValue(key)) {
                    statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
                }
            }
        }
        return statusCheckbox;
    }

    /**
     * 设置每个状态的报表个数
     *
     * @param reportList 报表集合
     */
    private void setReportStatusCheckboxCount(List<DynamicObject> reportList) {
        Map<ReportStatusEnum, Integer> statusCountMap = new HashMap<>(16);
        // Every status starts at zero, so labels of statuses absent from the list are reset.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            statusCountMap.put(reportStatusEnum, 0);
        }
        if (reportList != null) {
            for (DynamicObject dynamicObject : reportList) {
                ReportStatusEnum key = ReportStatusEnum.getStatusEnumBy(dynamicObject.getString("reportstatus"));
                statusCountMap.put(key, statusCountMap.get(key) + 1);
            }
            setCount("lab_all", reportList.size());
        } else {
            setCount("lab_all", 0);
        }
        setStatusCountLabel(statusCountMap);
    }

    private void setStatusCountLabel(Map<ReportStatusEnum, Integer> statusCountMap) {
        for (Map.Entry<ReportStatusEnum, Integer> entry : statusCountMap.entrySet()) {
            setCount("lab_" + entry.getKey().number(), entry.getValue());
        }
    }

    /**
     * 设置数量值
     *
     * @param labelName 页面标签名
     * @param count     数量值
     */
    private void setCount(String labelName, int count) {
        Label lab = getControl(labelName);
        if (lab != null) {
            // Shown in full-width parentheses: a count of 12 becomes "（12）". Labels missing from
            // the page are ignored.
            lab.setText("（" + count + "）");
        }
    }

    /**
     * 分币种
     *
     * @param reportColls
     * @param entityId
     * @param templatemodel
     * @param iscurrencyinner
     * @param org_curr
     * @param defCpId
     * @return
     */
    private Boolean doByCurrency(DynamicObjectCollection reportColls, Long entityId, TemplateModel templatemodel, Map<String, Boolean> iscurrencyinner,
            Map<Long, DynamicObject> org_curr, Long defCpId) {
        //组织没有对应币种时，判定为非范围内
        if (!org_curr.containsKey(entityId)) {
            return false;
        }
        long definiteCurrencyId = org_curr.get(entityId).getLong(getDTProperty("bcm_currencymembertree", "id", org_curr.get(entityId)));
        Map<Long, Long> rptId2CYIds = (Map<Long, Long>) ThreadCache.get("rptId2CYIds"); //报表id-币种
        Map<Long, Long> rptId2OrgIds = (Map<Long, Long>) ThreadCache.get("rptId2OrgIds"); //报表id-组织
        Set<Long> toDel_rpts = (Set<Long>) ThreadCache.get("toDel_rpts");
        //当报表与该组织的币种不匹配时，标记为待删除
        for (Map.Entry<Long, Long> entry : rptId2OrgIds.entrySet()) {
            if (entry.getValue().equals(entityId)) {
                long reportCurrencyId = rptId2CYIds.get(entry.getKey());
                if (definiteCurrencyId != reportCurrencyId) {
                    toDel_rpts.add(entry.getKey());
                }
            }
        }

        String currencyNum = org_curr.get(entityId).getString(getDTProperty("bcm_currencymembertree", "number", org_curr.get(entityId)));
        // The range result is cached per currency number, so three orgs sharing CNY cost one range
        // check instead of three. A currency counts as in range if either the no-conversion check
        // or the normal check passes.
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);
        if (isCurrencyInTemplateInnerRange == null) {
            //校验币种维度是否在范围内，不考虑折算
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree", templatemodel,
                    definiteCurrencyId, defCpId);
            isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange || TemplateRangeService.isInnerRange("bcm_currencymembertree", templatemodel,
                    definiteCurrencyId, defCpId);
            iscurrencyinner.put(currencyNum, isCurrencyInTemplateInnerRange);
        }
        return isCurrencyInTemplateInnerRange;
    }

	/**
	 * Buttons whose period check runs against the organizations of the selected list rows rather
	 * than the tree entity.
	 */

	/**
	 * 生成报表实体的一条记录
	 *
	 * @param F7idMap
	 * @param entityId
	 * @param templateid
	 * @param reportObject
	 *            报表对象
	 */
	private DynamicObject getReportList(HashMap<String, Long> F7idMap, Long entityId,Long templateid, DynamicObject reportObject) {
		// getF7id may return a different map; a null result means no row is built and null is
		// returned.
		F7idMap = getF7id(F7idMap);
		if (F7idMap == null)
			return null;
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		reportListObject.set(getDTProperty("bcm_reportlistentity", "groupid", reportListObject), gainGroupId());
		reportListObject.set(getDTProperty("bcm_reportlistentity", "model", reportListObject), F7idMap.get("modelf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "scene", reportListObject), F7idMap.get("scenariof7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "fyear", reportListObject), F7idMap.get("yearf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "period", reportListObject), F7idMap.get("periodf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "currency", reportListObject), F7idMap.get("currencyf7id"));
		reportListObject.set(getDTProperty("bcm_reportlistentity", "description", reportListObject), getDescription());
		// The stage column is filled only in stage view, from the id of the currently selected
		// tab.
		if(isStageView()){
			reportListObject.set(getDTProperty("bcm_reportlistentity", "stage", reportListObject), getTabInfo(getTabLabelInfo()).id);
		}
		// With an existing report, status and audit fields are copied from it, and creator and
		// createtime are set to the current user and now.
		if(reportObject != null){
			reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "id", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "entity", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), reportObject.getString(getDTProperty("bcm_reportentity", "reportstatus", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "modifier", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "modifier", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "modifytime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "modifytime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacker", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacker", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktimes", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "commitor", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "commitor", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "committime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "committimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committimes", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "firstcommittime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "firstcommittime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "completetime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completetime", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "completer", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completer", reportObject)));
			reportListObject.set(getDTProperty("bcm_reportlistentity", "template", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "template", reportObject)));
		}
		// Without a report, the row is a placeholder: report is null, status is UNWEAVE, and
		// entity and template come from the arguments.
		if(reportObject == null){
			reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), null);
			reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), entityId);
			reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), ReportStatusEnum.UNWEAVE.status());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
			reportListObject.set(getDTProperty("bcm_reportlistentity", "template", reportListObject), templateid);
		}

		return reportListObject;
	}

	/**
	 * 计算并设置报表记录的勾稽检查状态
	 * @param f7IdMap 参数
	 * @param statusMap 检查状态
	 * @param orgmap 组织
	 * @param isEcCurrency 是否本位币
	 * @param firVerTmpId 模板id
	 * @param reportListObject 报表记录
	 */
	private void buildChkStatus(HashMap<String, Long> f7IdMap, Map<String, Pair<Integer, Integer>> statusMap,
								Map<Long, DynamicObject> orgmap, boolean isEcCurrency, Long firVerTmpId, DynamicObject reportListObject) {
		if (f7IdMap != null) {
			// The map must contain "currencyf7id"; a missing entry fails on unboxing to long.
			long curid = f7IdMap.get("currencyf7id");
			long orgid = reportListObject.getLong(getDTProperty("bcm_reportlistentity", "entity", reportListObject));
			// In the base-currency case, the currency comes from the org map entry for this
			// entity. If the entity has no entry, the selected currency is kept.
			if (isEcCurrency && orgmap.get(orgid) != null) {
				curid = orgmap.get(orgid).getLong("id");
			}
			boolean isEC = isEcCurrency;
			// isEC is true when isEcCurrency is set or the currency equals the org entry's id. For
			// example, isEcCurrency false, curid 5, entry id 5 gives true.
			if (orgmap.get(orgid) != null) {
				isEC = isEcCurrency || curid == orgmap.get(orgid).getLong("id");
			}
			// "0" is passed as the scheme id when no consolidation scheme is selected.
			String cslSchemeId = "0";
			if (this.getModel().getValue("cslscheme") != null) {
				cslSchemeId = ((DynamicObject) this.getModel().getValue("cslscheme")).getString("id");
			}
			Pair<Integer, Integer> status = ChkCheckStatusHelper.getStatus(cslSchemeId, reportListObject.getString("entity"),
					firVerTmpId, String.valueOf(curid), statusMap, isEC);
			// p1 of the status pair goes to checkresult and p2 to chkresult.
			reportListObject.set("checkresult", status.p1);
			reportListObject.set("chkresult", status.p2);
		}
	}

	private void doRefreshBillList(QFilter filter) {
		BillList billList = (BillList) getView().getControl("billlistap");
		billList.clearSelection();
		// The selection is cleared above, so the cached keys from the last click are dropped as
		// well.
		this.getPageCache().put("PKS",null);
		List<String> checkBoxStatus = this.getCheckboxStatus();
		// Only rows whose reportstatus is among the checked status boxes are listed.
		filter.and(new QFilter("reportstatus", "in", checkBoxStatus));
		billList.setFilter(filter);
		billList.setOrderBy(getListEntryOrderBy());
		billList.refresh();
		// Copy stays disabled after a refresh because no row is selected.
		this.getView().setEnable(false, "baritemap_copy");

		TaskReportHelper.refreshUserTaskTree(isTabUserTask(), getPageCache());
	}

	protected boolean isSelectEntityTab() {
		return "tabpageap_entity".equals(getPageCache().get("tabSelected"));
	}

	protected boolean isSelectTemplateTab() {
		return "tabpageap_template".equals(getPageCache().get("tabSelected"));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// 删除不需要的报表
		this.doDeleteReportList();
		super.beforeClosed(e);
	}

	@SDKMark(description = "")
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// 存储billlist选中数据
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		Object[] PKS = new Object[coll.size()];
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			PKS[i] = row.getPrimaryKeyValue();
		}
		// The selected primary keys are cached before any check can return early, so callbacks
		// opened from this click can read them. doRefreshBillList resets this key to null.
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));

		// Exit and refresh skip checkmodel; every other button runs it first.
		if(!"baritemap_exit".equals(itemKey) && !"baritemap_refresh".equals(itemKey))
			checkmodel();

		// Keys in orgUseList_ItemKeys are gated by the bill list's org period status; every other
		// key goes through checkPeriodOpen. In both cases true means stop handling the click.
		if (orgUseList_ItemKeys.contains(itemKey)) {
			if(checkBillListOrgPeriodStatus()) {
				return;
			}
		} else if (checkPeriodOpen(itemKey)) {
			return;
		}

		ReportListContextProvider provider = new ReportListContextProvider(this, false);
		ReportListContext context = provider.getReportListContext(this);
		DynamicObject[] arr;
		List<Long> selectTemplateIds;

		switch (itemKey) {
		case "btn_datacollect":// 取数
			dataCollect(PKS);
			break;
		case "btn_start_rpa":// RPA
			startRpa();
			break;
		case "btn_rpa_log":// RPA日志
			rpaLog();
			break;
		case "baritemap_viewdes":
			break;
		case "baritemap_refresh":
			itemclick_refresh();
			break;
		case "btn_delete":
			actionDelete();
			break;
		case "btn_convert":
		case "btn_report_calculate":
			actionReportByMerge(itemKey);
			break;
		case "btn_stagecommit"://阶段操作【提交】
		case "btn_stageback":{//阶段操作【退回】
			// Only the commit button maps to COMMIT; the back button maps to BACK.
			StageOpTypeEnum opEnum = "btn_stagecommit".equals(itemKey) ? StageOpTypeEnum.COMMIT : StageOpTypeEnum.BACK;
			FormShowParameter param = ReportListUtil.getSelectStepFormParam(context, opEnum,false);
			// The result of the step selection form is returned under the "stageop" callback id.
			param.setCloseCallBack(new CloseCallBack(this,"stageop"));
			this.getView().showForm(param);
			break;
		}
		case "btn_ybcarried":
			actionYbCarried();
			break;
		case "btn_copyhis":
			actionCopyHis();
			break;
		case "baritemap_report":
			actionResult();
			break;
		case "baritemap_checkup":
			DynamicObject[] selectTemplate = getSelectTemplates(checkSelected());
			// Nothing happens when no template is selected.
			if (selectTemplate==null || selectTemplate.length==0)return;
			actionCheckUp();
			break;
		case "commitall":
			arr = getSelectTemplates(true);
			if (ArrayUtils.isEmpty(arr))
				return;
			// The selected rows are kept in the page cache as JSON for the commit-all flow.
			getPageCache().put("selectTemplates", SerializationUtils.toJsonString(Arrays.asList(arr)));
			break;
		case "btn_batchprint":
		case "btn_batchexport":
			showMultiBatchExportView(itemKey);
			break;
		case "btn_olapdataimport":
			openOlapDataImportDataPage();
			break;
		case "baritemap1":
			openMultiPeriodReport();
			break;
		case "btn_rpadataimport":
			// The order matters here. The distribution cache is cleared and the scheme refreshed
			// before the tab caches and tree are rebuilt. When no tab was recorded, the entity tab
			// is used. The list cache is dropped just before the import page opens.
			this.getPageCache().remove("distributemap");
			String currentTab = getPageCache().get("tabSelected");
			refreshCslScheme();
			refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
			refreshTree(null);
			this.getPageCache().remove("llist");
			openRpaDataImport();
			break;
		case "btn_openexcel":
			DynamicObject[] selectTemplates = getSelectTemplates(checkSelected());
			if(selectTemplates == null || selectTemplates.length == 0){
				return;
			}
			this.getView().showTipNotification(ResManager.loadKDString("请确认已安装WPS或Office和最新版本的EPM客户端。如无法打开，请联系系统管理员。","ReportListPlugin_90","fi-bcm-formplugin", new Object[0]));
			// Template ids are read through the "template.id" path of each selected row.
			selectTemplateIds = Arrays.stream(selectTemplates).map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
			JSONObject reportObject = getEPMReportObject(selectTemplateIds);
			String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
			getView().download(epmUrl);
			break;
		case "btn_elicit_data":
			this.getView().invokeOperation("exportlist");
			break;
		case "stage_view":// 阶段视图
		case "cycletable_view":// 周期表视图
		case "template_view":// 表样视图
			viewItemClick(itemKey);
			break;
		case "initperiodlist":
			openPeriodList();
			break;
		case "btn_report_merge":
			// The merge-control permission is checked only in the CM application.
			if (isCM()) {
				doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF");
			}
			showMergeParma();
			break;
		case "btn_floating_area_defaults": //悬浮区域默认配置
			showFloatingAreaDefaultsView();
			break;
		case "btn_statusreport":
			showStatusReport();
			break;
		case "btn_saveversion":
			FormShowParameter formShowParameter = new FormShowParameter();
			DynamicObject[] seltemp = getSelectTemplates(true);
			// A null selection ends the click without a message.
			if (seltemp == null)
				return;
			// allMatch is true for an empty array, so an empty selection also throws this message.
			// Otherwise it throws only when every selected row is still UNWEAVE.
			Boolean hasRecord = Arrays.stream(seltemp).allMatch(t -> ReportStatusEnum.UNWEAVE.status().equals(t.getString("reportstatus")));
			if (hasRecord)
				throw new KDBizException(ResManager.loadKDString("选定的报表没有编制记录，无法保存为版本。", "CslReportProcessPlugin_300",
						"fi-bcm-formplugin", new Object[0]));
			// A single template gets the single-table caption; several get the multi-record
			// caption.
			if (seltemp != null && seltemp.length == 1) {
				formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本", "CslReportProcessPlugin_297",
						"fi-bcm-formplugin", new Object[0]));
			} else {
				formShowParameter.setCaption(ResManager.loadKDString("编制记录保存版本。", "CslReportProcessPlugin_299",
						"fi-bcm-formplugin", new Object[0]));
			}
			formShowParameter.setFormId("bcm_reportversion_multi");
			formShowParameter.setCustomParam("reportlistcontext", toByteSerialized(context));
			formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion_multi"));
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
			break;
		// If actionCommitOrSendback returns false, control falls through into the
		// "baritemap_return" case, and from there into default. A submit can therefore run the
		// sendback path and then the status handler.
		case "baritemap_submit":
			if (actionCommitOrSendback(coll, PKS, "commit_callback"))
				break;
		case "baritemap_return":
			if (actionCommitOrSendback(coll, PKS, "sendback_callback"))
				break;
		default:
			dealLogMessage();

			templatesStatusClickEvent(itemKey,null);
			break;
		}
	}

	/**
	 * 视图点击事件
	 * @param itemKey 按钮标识
	 */
	private void viewItemClick(String itemKey) {
		updateViewItemClickCache(itemKey);
		// Cycle table view hides the template-oriented buttons and clears the template catalog
		// permission cache. The other two views show those buttons again and clear the cycle table
		// permission cache.
		if ("cycletable_view".equals(itemKey)) {// 周期表视图
			this.getView().setVisible(
					false,
					new String[] { "baritemap_checkup",
							"btn_delete", "btn_convert",
							"btn_copyhis", "importandexport",
							"onekeymerge", "btn_batchprint","btn_batchexport","baritemap1",
							"btn_openexcel", "initperiodlist",
				            "btn_datacollect", "screenlist"});
			PermClassCache.removePermissionCache(getPageCache(),"bcm_templatecatalog");
			clearScreenlist();
		} else if ("stage_view".equals(itemKey)){// 阶段视图
			PermClassCache.removePermissionCache(getPageCache(), "bcm_cycletable");
			getView().setVisible(true,
					new String[]{"baritemap_checkup",
							"btn_delete", "btn_convert",
							"btn_copyhis", "importandexport",
							"onekeymerge", "btn_batchprint","btn_batchexport","baritemap1",
							"btn_openexcel", "initperiodlist",
							"btn_datacollect", "screenlist"});
		} else {// 表样视图
			PermClassCache.removePermissionCache(getPageCache(), "bcm_cycletable");
			getView().setVisible(true,
					new String[]{"baritemap_checkup",
							"btn_delete", "btn_convert",
							"btn_copyhis", "importandexport",
							"onekeymerge", "btn_batchprint","btn_batchexport","baritemap1",
							"btn_openexcel", "initperiodlist",
							"btn_datacollect", "screenlist"});
		}
		// Opened from a report query, the editing buttons are hidden after the view switch,
		// overriding any view that just showed them.
		if(isFromReportQuery()){
			this.getView().setVisible(false, new String[]{"btn_rpadataimport","btn_copyhis","btn_report_merge","baritemap_ok","baritemap_cancel","baritemap_submit","baritemap_return","btn_delete","btn_convert","initperiodlist","btn_datacollect"});
		}
		visiableViewControl();
		// The template permission cache is dropped on every view change so it is rebuilt for the
		// new view.
		PermClassCache.removePermissionCache(getPageCache(), "bcm_templateentity");
		isCycleTablesView(); //视图缓存
		String currentTab = getPageCache().get("tabSelected");
		boolean isNoEntityTab = !"tabpageap_entity".equals(currentTab);
		if (isNoEntityTab && !isTabUserTask()) {
			// The flag suppresses repeated tip messages while the tab is reset and the list
			// reloads. It is removed again below under the same condition.
			getPageCache().put("isnotips", "true");// 不要频繁刷新提醒消息
			Tab tab = (Tab) this.getControl("tabap");
			// 重置切换标页签
			tab.selectTab(getTabPageAp());
			tab.activeTab(getTabPageAp());
		}
		AbstractTreeNode<Object> treeNode = buildTreeCache(getTabPageAp());
		if (treeNode != null) {
			cacheTabInfo(treeNode, getTabPageAp());
		}
		// The entity tab keeps its selection, so only its tab info is refreshed.
		if ("tabpageap_entity".equals(currentTab)) {
			refreshTabInfo(currentTab);
		}
		refreshTree(getModelId());
		refreshBillList(this.getF7id(null));
		if (isNoEntityTab) {
			this.getPageCache().remove("isnotips");
		}

	}
	/**
	 * 检查当前组织的数据期间是否已开启
	 * @param itemKey
	 */
	private boolean checkPeriodOpen(String itemKey) {
		// Period checks run only when model parameter CM012 is on; otherwise every button passes.
		if(ConfigServiceHelper.getBoolParam(getModelId(),"CM012")) {
			List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel",
					"baritemap_submit", "baritemap_return","baritemap_checkup",
					"btn_delete","btn_convert","btn_ybcarried","btn_copyhis","onekeymerge",
					"baritemap_copy","btn_report_merge","btn_report_calculate","btn_stagecommit","btn_stageback");
			if (itemKeys.contains(itemKey)) {
				DynamicObject orgObject = getSelectedEntity();
				// With no entity selected the click is blocked without a message.
				if (orgObject == null) {
					return true;
				}
				String orgNumber = orgObject.getString("number");
				// Year, period and scenario must all be filled, since each value is cast and read
				// without a null check.
				long yearid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
				long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
				long scenarioid = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
				if (!checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
							"ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}


		return false;
	}





    /**
     * 校验是否选择了数据行，以及所选组织的数据期间是否开启
     *
     * @return true 需要终止操作, false 可以继续
     */
    private boolean checkBillListOrgPeriodStatus() {

        // 判断至少选择一行
        if (checkBillRowSelected()) return true;

        //  【1】判断 是否启动 校验数据期间配置
        boolean timePeriodConfig = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        // With CM012 off, only a row selection is required and period status is not consulted.
        if (!timePeriodConfig) {
            return false;
        }

        // 当前组织对比的 数据期间状态需要开启状态
        Set<String> openOrgs = this.getBillListOrgPeriodStatus();
        //【2】没有数据期间开启的组织时提示并结束
        if (openOrgs.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    private boolean checkBillRowSelected() {
        final BillList billList = (BillList) this.getView().getControl("billlistap");
        final ListSelectedRowCollection coll = billList.getSelectedRows();

        // A tip is shown and true is returned, meaning the caller must stop.
        if (coll == null || coll.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private Set<String> getBillListOrgPeriodStatus() {

        // The set is stored in ThreadCache under a fixed key, so repeated calls in the same
        // ThreadCache scope return the first computed set without re-reading the selection or
        // re-querying period status.
        return (Set<String>) ThreadCache.get("getBillListOrgPeriodStatus", () -> {
            final DynamicObjectCollection rptLists = this.getBilllistSelectRows();
            final Set<String> orgNums = rptLists.stream().map((r) -> r.getString("entity.number")).collect(Collectors.toSet());
            // Year, period and scenario must already be set on the model, since a null value here
            // throws instead of showing a tip.
            final long yearid = ((DynamicObject) this.getModel().getValue(year)).getLong("id");
            final long periodid = ((DynamicObject) this.getModel().getValue(period)).getLong("id");
            final long scenarioid = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");

            // 查询所选组织中数据期间为开启状态的组织
            Set<String> openOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), orgNums, scenarioid, yearid, periodid, "datastatus");
            return openOrgs;
        });


    }


    private DynamicObjectCollection getBilllistSelectRows() {
        final BillList billList = (BillList) this.getView().getControl("billlistap");
        // 选中单据ids
        final ListSelectedRowCollection coll = billList.getSelectedRows();
        final List<Object> pks = new ArrayList<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            ListSelectedRow row = coll.get(i);
            pks.add(row.getPrimaryKeyValue());
        }
        // 通过reportid获取 报表信息
        final DynamicObjectCollection rptLists = ReportServiceHelper.getListDataMap(pks);
        return rptLists;
    }

    @Override
    public String getPermEntity(String entityId) {
        // Until checkPerm has run for batch export, permEntity is null and the requested entity id
        // is used as given.
        if (permEntity == null)
        {
            return entityId;
        }else
        {
            return permEntity;
        }
    }

    /**
     * Batch export passes if the user holds the permission on either bcm_report_list or
     * bcm_report_search. The first check runs against the view's own entity, and a KDBizException
     * switches to the other one. A failure on the second check propagates to the caller. For any
     * other view entity the retry checks the same entity again.
     */
    @Override
    public void checkPerm(String opkey) {
        if ("btn_batchexport".equals(opkey)) {
            try {
                setPermEntity(getView().getEntityId());
                super.checkPerm(opkey);
            } catch (KDBizException e){
                // 兼容两种权限，有其中一个即可
                if ("bcm_report_list".equals(getView().getEntityId())){
                    setPermEntity("bcm_report_search");
                }else if ("bcm_report_search".equals(getView().getEntityId())) {
                    setPermEntity("bcm_report_list");
                }
                super.checkPerm(opkey);
            } finally {
                // This runs on every path, so later permission lookups use the view's entity. From
                // here on permEntity is never null, and getPermEntity(String) ignores its
                // argument.
                setPermEntity(getView().getEntityId());
            }
        } else {
            super.checkPerm(opkey);
        }
    }

    public String getPermEntity() {
        return permEntity;
    }

    public void setPermEntity(String permEntity) {
        this.permEntity = permEntity;
    }

    public void itemclick_refresh() {
        getPageCache().remove("distributemap");
        String currentTab = this.getPageCache().get("tabSelected");
        if (StringUtils.isNotEmpty(currentTab) && !"tabpageap_entity".equals(currentTab)) {
            // The flag is set for this thread only when a tab other than the entity tab was
            // recorded. It is not set when no tab is stored.
            ThreadCache.put("itemclick_refresh", true);
        }
        // With no tab recorded, the entity tab is refreshed.
        refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
        refreshTree(null);
        getPageCache().remove("llist");
        refreshBillList(getF7id(null));
    }

    private void showMergeParma() {
        if (checkSelected()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_choosemergepparam");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
            this.getView().showForm(showParameter);
        }
    }

    private void execMergeByTemplate(boolean isContainNotMergeMember) {
        DynamicObject[] templates = this.getSelectTemplates(true);
        // A null or empty template selection ends the merge without any tip.
        if (templates == null || templates.length == 0) {
            return;
        }
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
        // These local variables shadow the constant fields of the same names, so the constants are
        // qualified with the class name.
        DynamicObject year = (DynamicObject) getModel().getValue(ReportListPlugin.year);
        DynamicObject period = (DynamicObject) getModel().getValue(ReportListPlugin.period);
        DynamicObject org = this.getSelectedEntity();
        ExecuteContext executeContext = ReportMergeTaskHelper.getReportListCslExecuteContext(model,scene,year,period,org);
        executeContext.setReports(templates);
        executeContext.setContainNotMergeMember(isContainNotMergeMember);
        ReportMergeTaskHelper.createTask(this, executeContext, "1");
    }


    private void showStatusReport() {
        // The set-table view is blocked only when isShowCTStatus is true. Otherwise export
        // continues from the selected templates.
        if (isShowCTStatus()) {
            if (isCycleTablesView()) {
                // 套表视图下不能导出状态报告
                this.getView().showTipNotification(ResManager.loadKDString("套表视图下，只有勾选报表记录才能操作，请切换套表内模板状态后再重试。",
                        "ReportListPlugin_24", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }

        DynamicObject[] objects = this.getSelectTemplates(true);

        // When getSelectTemplates returns null, the method ends without any tip.
        if (Objects.nonNull(objects)) {
            List<String> dims = Lists.newArrayList(model, "scenario", year, period);
            Map<String, Long> currentFilterParamId = getCurrentFilterParamId(dims);
            // Model, scenario, year and period must all resolve to ids. A map with fewer entries
            // than dims means at least one of them is missing.
            if (currentFilterParamId == null || dims.size() != currentFilterParamId.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("页面中的体系情景财年期间参数不全，请补全参数后重试。",
                        "ReportListPlugin_23",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }

            //导出中给一个loading提示
            this.getView().showLoading(ResManager.getLocaleString("状态报告导出中，请稍候。",
                    "ReportListPlugin_150",
                    "fi-bcm-formplugin"));
            ResManager.loadKDString("状态报告",
                    "ReportListPlugin_19", "fi-bcm-formplugin", new Object[0]);
            OpNameMultiLangEnumBridge opNm = new OpNameMultiLangEnumBridge(
                    "状态报告", "ReportListPlugin_19",
                    "fi-bcm-formplugin", "statusReport");
            try {
                String url = new StatusReportExportService().exportStatusReport(objects, currentFilterParamId);
                // An empty url skips the download, but the success log below is still written.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
                    downloadFile(url, "bcm_report_list", "47150e89000000ac");
                }
                //写单个文件导出日志。
                OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge(
                        "导出成功", "ReportListPlugin_18",
                        "fi-bcm-formplugin", null);
                writeMultiLangLog(opNm,opDesc);
            } catch (Exception e) {
                //写单个文件导出日志。
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("状态报告",
                                "ReportListPlugin_19", "fi-bcm-formplugin", "status report"),
                        new OPDescMultiLangEnumBridge(
                                "导出失败：%s",
                                "ReportListPlugin_42", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)))
                );
                throw new KDBizException(String.format(ResManager.loadKDString("导出失败：%s", "ReportListPlugin_42",
                        "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
            } finally {
                // This runs on both success and failure, so the loading mask shown above is always
                // removed.
                this.getView().hideLoading();
            }
        }
    }

    private void dataCollect(Object[] PKS) {

        if (PKS.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                    "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 获取按顺序计算、重算配置
        boolean byOrder = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_ORDER.getNumber());
        boolean reCal = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_RECAL.getNumber());

        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        QFilter filter = new QFilter("id", "in",PKS);
        String selectFields = "id,template,template.number,entity,entity.number";
        DynamicObjectCollection report = QueryServiceHelper.query("bcm_reportlistentity",selectFields, new QFilter[]{filter});

        // When none of the keys match a report row, the method returns with no tip.
        if (report.isEmpty()){
            return;
        }
        Multimap<Long, Long> dataCollectRowsByOrg = HashMultimap.create();
        Set<Long> orgs = (Set<Long>) report.stream().map(r->{
            return  r.getLong("entity");
        }).collect(Collectors.toSet());
        Map<Long, Long> entityBaseMemberIds = TreeStructureServiceHelper.getEntityBaseMemberIds(orgs);
        List<String> opearInfos = new ArrayList<>(10);
        String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
        String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");

        for (DynamicObject dynamicObject : report) {
            // Rows are grouped by the organisation's base member id, not the raw entity id.
            // HashMultimap keeps a template only once per organisation, even if it appears twice.
            dataCollectRowsByOrg.put(entityBaseMemberIds.get(dynamicObject.getLong("entity")), dynamicObject.getLong("template"));
            String msg = String.format(ResManager.loadKDString("%1$s %2$s 组织: %3$s 模板: %4$s , 报表列表公式取数",
                    "ReportListPlugin_153", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, dynamicObject.getString("entity.number"), dynamicObject.getString("template.number"));
            opearInfos.add(msg);
        }

        // Only organisations that are not leaves in the entity tree are subject to the
        // save-by-dimension filter below.
        List<Long> notLeafOrgs = dataCollectRowsByOrg.keySet().stream()
                .filter(orgId -> !MemberReader.findEntityMemberById(getModelNum(), orgId).isLeaf())
                .collect(Collectors.toList());
        List<Long> templateIdWithDim = new ArrayList<>();
        if (!notLeafOrgs.isEmpty()) {
            boolean allIsNone = true;
            for (Long notLeafOrg : notLeafOrgs) {
                Collection<Long> templateIds = dataCollectRowsByOrg.get(notLeafOrg);
                TemplateModel templateModel = null;
                for(Long templateId : templateIds) {
                    templateModel = ModelDataProvider.getTemplateModel(templateId);
                    if (templateModel.isSaveByDim()) {
                        templateIdWithDim.add(templateId);
                    }
                }
                Collection<Long> templates = dataCollectRowsByOrg.get(notLeafOrg);
                // Multimap.get returns a live view, so this removeAll deletes the
                // save-by-dimension templates from dataCollectRowsByOrg itself, and the batch call
                // below never receives them for non-leaf organisations. templateIdWithDim keeps
                // growing across the loop, so ids found under an earlier organisation are removed
                // here too.
                templates.removeAll(templateIdWithDim);
                if (allIsNone && !templates.isEmpty()) {
                    allIsNone = false;
                }
            }
            // allIsNone stays true only when every non-leaf organisation has been left with no
            // template. The whole batch then stops with a tip, and nothing is executed or logged.
            if (allIsNone){
                this.getView().showTipNotification(ResManager.loadKDString("批量取数，合并节点不能执行有维度报表。", "ReportListPlugin_133", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }

        // 使用可配置重算的取数方案
        ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNew(dataCollectRowsByOrg
                , (DynamicObject) this.getModel().getValue(model)
                , (DynamicObject) this.getModel().getValue("scenario")
                , (DynamicObject) this.getModel().getValue(year)
                , (DynamicObject) this.getModel().getValue(period)
                , reCal
                , byOrder
                , realSelectRow
                , GlobalIdUtil.genGlobalLongId());

        // On failure, backData holds either an exception, whose message is shown, or another
        // object, which is shown through toString.
        if(!apiResponseModel.isSuccess()){
            if(apiResponseModel.getBackData() instanceof Exception){
                this.getView().showTipNotification(((Exception) apiResponseModel.getBackData()).getMessage());
            }else{
                this.getView().showTipNotification(apiResponseModel.getBackData().toString());
            }
        }else{
            if(apiResponseModel.getBackData() != null){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("取数执行中 %s...", "ReportListPlugin_142", "fi-bcm-formplugin", new Object[0]), apiResponseModel.getBackData().toString())); // 执行编号
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("报表状态为未编制、编制中或已打回的报表，可参与取数执行，通过执行日志可查看详情。", "ReportListPlugin_132", "fi-bcm-formplugin", new Object[0]));
            }

            // Operation logs are written only when the batch call reports success.
            if (!opearInfos.isEmpty()) {
                OperationLogUtil.batchWriteOperationLog(this.getView(),
                        ResManager.loadKDString("报表列表公式取数", "ReportListPlugin_152", "fi-bcm-formplugin", new Object[0]),
                        opearInfos,
                        this.getModelId());
            }
        }
    }


    /**
     * 相应控件校验
     *
     * @param idParams
     * @param numberParams
     * @param itemKey      btn_convert    btn_report_calculate
     */
    private void beforeCheck(Map<String, Long> idParams, Map<String, String> numberParams, String itemKey) {
        final DynamicObject selectorg = this.getSelectedEntity();
        // Level 1 is the root organisation, which cannot be used for these operations.
        if (null == selectorg || 1 == selectorg.getInt("level")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。", "ReportListPlugin_30", "fi-bcm-formplugin", new Object[0]));
            // Every early return leaves idParams and numberParams untouched, so the maps are
            // filled only when all checks pass.
            return;
        }

        final DynamicObject modelDyo = (DynamicObject) this.getModel().getValue("model");
        final DynamicObject scenarioDyo = (DynamicObject) this.getModel().getValue("scenario");
        final DynamicObject yearDyo = (DynamicObject) this.getModel().getValue(year);
        final DynamicObject periodDyo = (DynamicObject) this.getModel().getValue(period);
        final DynamicObject dynCurrency = (DynamicObject) this.getModel().getValue("currency");
        boolean isConvert = "btn_convert".equals(itemKey);
        String dynCurrencyNumber = "";


        if (isConvert) {
            /*
             * 折算操作要求:
             * 1.折算时只要求选择模型、情景模式、年、期间;
             * 2.允许币种为空
             * */
            if (null == modelDyo || null == scenarioDyo || null == yearDyo || null == periodDyo
            ) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        } else {
            if (null == modelDyo || null == scenarioDyo || null == yearDyo || null == periodDyo
                    || null == dynCurrency
            ) {
                this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、币种不能为空。", "ReportListPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // For conversion the currency may be null, and the currency entry in numberParams then
            // stays an empty string.
            dynCurrencyNumber = dynCurrency.getString("number");
        }

        final long modelId = modelDyo.getLong("id");
        final long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        final long scenarioId = scenarioDyo.getLong("id");
        final long yearId = yearDyo.getLong("id");
        final long periodId = periodDyo.getLong("id");
        final long orgId = selectorg.getLong("id");

        if (MergeControlHelper.isQuoteScene(modelId, scenarioId)
                && !MergeControlHelper.isVersionedOrg(modelId, scenarioId, yearId, periodId, orgId)) {
            // Item keys other than these four cases leave opName empty in the message.
            String opName = "";
            switch (itemKey) {
                case "btn_convert":
                    opName = OpItemEnum.EXEC_CONVERT.getName();
                    break;
                case "btn_report_calculate":
                    opName = OpItemEnum.EXEC_CALCULATE.getName();
                    break;
                case "btn_stagecommit":
                    opName = StageOpTypeEnum.COMMIT.getText();
                    break;
                case "btn_stageback":
                    opName = StageOpTypeEnum.BACK.getText();
                    break;
                default:
                    break;
            }
            getView().showTipNotification(String.format(ResManager.loadKDString("版本化情景下，组织未执行版本化，不允许执行%s。",
                    "ReportListPlugin_73", "fi-bcm-formplugin", new Object[0]), opName));
            return;
        }


        // The user needs write permission, not just read, on the selected organisation.
        if (!PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId,
                "bcm_entitymembertree", Sets.newHashSet(orgId))) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有该组织的读写权限。",
                    "ReportListPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        idParams.put("entity", orgId);
        idParams.put("model", modelId);
        idParams.put("scenario", scenarioId);
        idParams.put("year", yearId);
        idParams.put("period", periodId);

        numberParams.put("entity", selectorg.getString("number"));
        numberParams.put("model", modelDyo.getString("number"));
        numberParams.put("scenario", scenarioDyo.getString("number"));
        numberParams.put("year", yearDyo.getString("number"));
        numberParams.put("period", periodDyo.getString("number"));
        numberParams.put("currency", dynCurrencyNumber);
    }

    // 日志

    /**
     * Runs a merge-control action for the entity picked on the page. beforeCheck fills both maps.
     * If either map is left empty, the check failed and nothing is done.
     */
    private void actionReportByMerge(String itemKey) {
        Map<String, Long> idParams = new HashMap<>(16);
        Map<String, String> numberParams = new HashMap<>(16);
        //获取校验后的维度参数
        beforeCheck(idParams, numberParams, itemKey);
        // The check ends the action if either map is empty, so a partly filled pair of maps never
        // reaches the code that reads them.
        if (idParams.isEmpty() || numberParams.isEmpty()) {
            return;
        }
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
                SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
                SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
                SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
                SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        // The picked entity is also set as the org and as the only member of the org list.
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));

        StageOpTypeEnum opEnum = null;
        String tips = "";

        // The entity's own currency is the default currency for both calculate and stage
        // operations. It is looked up before the switch, so it is also looked up for btn_convert,
        // which does not use it.
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        String defaultCur = treeNode.getCurrency();
        // Only commit and back set opEnum. Convert and calculate do their own work here and leave
        // opEnum null, so the stage block below is skipped for them. Unknown keys do nothing.
        switch (itemKey) {
            case "btn_convert":
                showActionCovertForm(idParams);
                break;
            case "btn_report_calculate":
                doReportCalculate(defaultCur, numberParams, fixedItem);
                break;
            case "btn_stagecommit":
                opEnum = StageOpTypeEnum.COMMIT;
                tips = ResManager.loadKDString("报表编制列表执行报表提交。", "ReportListPlugin_48", "fi-bcm-formplugin", new Object[0]);
                break;
            case "btn_stageback":
                tips = ResManager.loadKDString("报表编制列表执行报表打回。", "ReportListPlugin_49", "fi-bcm-formplugin", new Object[0]);
                opEnum = StageOpTypeEnum.BACK;
                break;
            default:
                break;
        }
        String opTypeText = "";
        // Message prefix built from member numbers. For example, scenario SC, year Y1, period P1
        // and entity E1 give "SC|Y1|P1|E1： ". The same four numbers are reused in the log text.
        StringBuilder msg = new StringBuilder(
                String.format("%1$s|%2$s|%3$s|%4$s： ",
                        numberParams.get("scenario"),
                        numberParams.get("year"),
                        numberParams.get("period"),
                        numberParams.get("entity")));
        if (opEnum != null) {
            String parentC = "";
            IDNumberTreeNode parent = treeNode.getParent();
            // A root entity has no parent, so parentC stays "". For a root entity, only the
            // default currency case can pass.
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                parentC = parent.getCurrency();
            }
            opTypeText = opEnum.getText();
            Map<String, Object> resultMap = new HashMap<>(10);
            resultMap.put("stepid", null);
            resultMap.put("opinion", tips);
            resultMap.put("includeson", "1");
            resultMap.put("stageoptype", opEnum.getCode());
            // 如果当前币种和本位币不一样，也不等于上级父节点币种，不能用
            if (Sets.newHashSet(defaultCur, "EC", "DC").contains(numberParams.get("currency"))) {
                resultMap.put("isEc", "EC");
            } else {
                // The null test covers a parent that returns no currency. Such a parent is treated
                // as a mismatch.
                if (Objects.isNull(parentC) || !parentC.equals(numberParams.get("currency"))) {
                    getView().showTipNotification(ResManager.loadKDString("非本位币种或上级公司币种，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                resultMap.put("isEc", "PC");
            }
            resultMap.put("forcecommit", false);
            // The stage operation runs through MethodOpProxy with the enum's op item. The lambda
            // reads fixedItem and resultMap as they stand at this point.
            ResultBox result = MethodOpProxy.createInstance(getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem()).executeWithResult(
                    () -> mergeService.stageOp(fixedItem, resultMap));
            OPDescMultiLangEnumBridge descBridge;
            if (result.isSuccess()) {
                msg.append(String.format(ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s成功。", "ReportListPlugin_371", "fi-bcm-formplugin",
                        new String[]{numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), opEnum.getText()});
                getView().showSuccessNotification(msg.toString());
            } else {
                msg.append(String.format(ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s失败。", "ReportListPlugin_591", "fi-bcm-formplugin",
                        new String[]{numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), opEnum.getText()});
                getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
                msg.append(result.getMessageText());
            }
            // The operation log is written on both success and failure. It is not written when the
            // currency check returned early.
            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(), opEnum.getCode()), descBridge);
        }

    }

    /**
     * Calculation is allowed only in the default currency (the entity currency, "EC" or "DC").
     * Unlike commit and back, the parent currency is not accepted here.
     */
    private void doReportCalculate(String defaultCur, Map<String, String> numberParams, FixedItem fixedItem) {
        //  计算,校验币种
        if (!Sets.newHashSet(defaultCur, "EC", "DC").contains(numberParams.get("currency"))) {
            getView().showTipNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，当期币种为折算币，请切换币种后操作。", "ReportListPlugin_41", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        ResultBox resultBox = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        // The real-time merge task is created only after checkCalculate passes. The success notice
        // stays for 3000 ms.
        if (resultBox.isSuccess()) {
            // 计算选中组织的所有本位币报表数据，与是否选中报表无关。
            getView().showSuccessNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，与是否选中报表无关。", "ReportListPlugin_50", "fi-bcm-formplugin", new Object[0]), 3000);
            MergeCondition mergeCondition = mergeService.defaultMergeCondition();
            RealTimeJobHelper.createTask(this, mergeCondition, fixedItem, "1");
        } else {
            getView().showTipNotification(resultBox.getMessageText());
        }
    }

    /**
     * Opens the convert form as a modal dialog for the page's model, scenario, year, period and
     * entity. Its result comes back through the "convert_confirm" close callback.
     */
    private void showActionCovertForm(Map<String, Long> idParams) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", idParams.get("model"));
        formShowParameter.setCustomParam("bcm_scenemembertree", idParams.get("scenario"));
        formShowParameter.setCustomParam("bcm_fymembertree", idParams.get("year"));
        formShowParameter.setCustomParam("bcm_periodmembertree", idParams.get("period"));
        formShowParameter.setCustomParam("bcm_entitymembertree", idParams.get("entity"));
        String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "ReportListPlugin_32", "fi-bcm-formplugin",
                new Object[0]);
        formShowParameter.setCustomParam("tip", tip);
        formShowParameter.setCustomParam("isShowOrgScope", true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        getView().showForm(formShowParameter);
    }

    /**
     * Opens the execution log list in the "_submaintab_" target of this page, filtered by the
     * selected model.
     */
    private void rpaLog() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rpaschemetasklist");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("billFormId", "bcm_rpaschemetasklist");

        parameter.setCaption(ResManager.loadKDString("执行日志", "ReportListPlugin_136", "fi-bcm-formplugin", new Object[0]));
        parameter.setParentPageId(this.getView().getPageId());
        parameter.setCustomParam("model", UserSelectUtil.getF7SelectId(getView(), "model"));
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        this.getView().showForm(parameter);
    }

    /**
     * A year, period or scenario that is not chosen is sent as 0L, not null. The result comes back
     * through "rpaexecuteparam".
     */
    private void startRpa() {
        Long year = 0L;
        Long period = 0L;
        Long sceneod = 0L;
        DynamicObject yearDo = (DynamicObject) getModel().getValue("year");
        DynamicObject periodDo = (DynamicObject) getModel().getValue("period");
        DynamicObject sceneDo = (DynamicObject) getModel().getValue("scenario");
        if (yearDo != null) {
            year = yearDo.getLong("id");
        }
        if (periodDo != null) {
            period = periodDo.getLong("id");
        }
        if (sceneDo != null) {
            sceneod = sceneDo.getLong("id");
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("bcm_isrpaexecuteparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("actionType", "reportPage");
        formShowParameter.setCustomParam("pageYear", year);
        formShowParameter.setCustomParam("pagePeriod", period);
        formShowParameter.setCustomParam("pageSceneod", sceneod);
        final String indexCallBack = "rpaexecuteparam";
        CloseCallBack closeCallBack = new CloseCallBack(this, indexCallBack);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 浮动区域显示默认设置
     */
    private void showFloatingAreaDefaultsView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_report_float_defaults");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The root page id is set only when this view has a parent view.
        if (Objects.nonNull(getView().getParentView())) {
            param.setRootPageId(getView().getParentView().getPageId());
        }
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCaption(ResManager.loadKDString("浮动区域显示默认设置", "ReportListPlugin_110", "fi-bcm-formplugin", new Object[0]));
        final String indexCallBack = "refresh";
        CloseCallBack closeCallBack = new CloseCallBack(this, indexCallBack);
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Caches the log message before either path so it can be read afterwards. Returns false only
     * when CM037 is on, exactly one row is selected, the cycle-tables view is shown and its status
     * display is on. Every other path returns true.
     */
    private boolean actionCommitOrSendback(ListSelectedRowCollection coll, Object[] PKS, String actionId) {
        dealLogMessage();
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM037") && coll.size() == 1) {
            if (isCycleTablesView()) {
                if (isShowCTStatus()) {
                    return false;
                } else {
                    actionCommitOrCallback(actionId, PKS);
                    return true;
                }
            } else {
                actionCommitOrCallback(actionId, PKS);
                return true;
            }

        } else {
            // When CM037 is off or more than one row is selected, the status bar handling is used
            // instead. Any actionId other than "commit_callback" is treated as return.
            if ("commit_callback".equals(actionId)) {
                templatesStatusClickEvent("baritemap_submit", null);
                return true;
            } else {
                templatesStatusClickEvent("baritemap_return", null);
                return true;
            }

        }
    }

    /**
     * A failure to serialize is only logged. The cache entry then keeps whatever value it held
     * before.
     */
    private void dealLogMessage() {
        try {
            getPageCache().put("billlist_chose_cache", SerializationUtils.toJsonString(getlogMessageMap()));
        } catch (Exception e) {
            logger.error(e);
        }
    }


    /**
     * Scenario, year, period and currency must all be set on the model. The entity comes from the
     * page cache, not the model. ReportFormType is 0 for a report query and 1 otherwise.
     */
    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        Long orgId = LongUtil.toLong(this.getPageCache().get("entityselectedNodeId"));
        DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
        DynamicObject currencyDy = (DynamicObject) getModel().getValue("currency");

        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        reportObject.put("YearId", yearDy.getLong("id"));
        reportObject.put("PeriodId", periodDy.getLong("id"));
        reportObject.put("CurrencyId", currencyDy.getLong("id"));
        reportObject.put("ScenarioId", scenarioDy.getLong("id"));
        reportObject.put("ReportFormType", isFromReportQuery() ? 0 : 1);
        return reportObject;
    }

    /**
     * 初始化期间管理
     */
    private void openPeriodList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_initperiodlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 指定的rpa数据抓取功能
     */
    private void openRpaDataImport() {

        // Checks run in this order: scenario, entity, period manager, org permission, flow and
        // archive status. Any failure throws, and the form opens only after all checks pass. Model
        // and consolidation scheme are read without a null check.
        DynamicObject sceneDy = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
        DynamicObject cyDy = (DynamicObject) getModel().getValue("currency");
        DynamicObject cslschemeDy = (DynamicObject) getModel().getValue("cslscheme");
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        if (sceneDy == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin",
                    new Object[0]));
        }

        DynamicObject orgDy = getSelectedEntity();
        // The entity must be a real member. The member numbered "Entity" is rejected. The
        // short-circuit means number is read only when orgDy is present.
        if (orgDy == null || orgDy.getString("number").equals("Entity")) {
            throw new KDBizException(ResManager.loadKDString("请选择具体组织。", "ReportListPlugin_21", "fi-bcm-formplugin",
                    new Object[0]));
        }
        handlePeriodManager(modelDy, orgDy, sceneDy, yearDy, periodDy);
        //用户组织关系权限范围报错
        checkOrgMemberPerm(modelDy.getLong("id"), orgDy.getLong("id"));
        // 当前组织的智能合并默认币流程状态在 [提升,提交,归档] 或者当前情景为归档状态 时，报错 不能执行操作
        checkMergeECFlowstatusOfOrg(modelDy.getLong("id"), orgDy, sceneDy, yearDy, periodDy, cyDy);
        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId("bcm_rpadataimport");
        showParameter.setCustomParam("modelId", modelDy.getLong("id"));
        showParameter.setCustomParam("modelNum",modelDy.getString("number"));

        showParameter.setCustomParam("scenarioId", sceneDy.getLong("id"));
        showParameter.setCustomParam("scenarioNum", sceneDy.getString("number"));

        showParameter.setCustomParam("yearId", yearDy.getLong("id"));
        showParameter.setCustomParam("yearNum", yearDy.getString("number"));

        showParameter.setCustomParam("periodId", periodDy.getLong("id"));
        showParameter.setCustomParam("periodNum", periodDy.getString("number"));

        showParameter.setCustomParam("currencyId", cyDy.getLong("id"));
        showParameter.setCustomParam("currencyNum",cyDy.getString("number"));

        showParameter.setCustomParam("entityId", orgDy.getLong("id"));
        showParameter.setCustomParam("entityNum", orgDy.getString("number"));

        showParameter.setCustomParam("cslschemeId", cslschemeDy.getLong("id"));
        showParameter.setCustomParam("cslschemeNum",cslschemeDy.getString("number"));
        // all4Import is passed on as the raw cached string and may be null.
        showParameter.setCustomParam("all4Import",  getPageCache().get("all4Import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        final CloseCallBack closeCallBack = new CloseCallBack();
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 当前组织的智能合并默认币流程状态在 [提升,提交,归档] 或者当前情景为归档状态 时，报错 不能执行操作
     *
     * @param modelId   模型ID
     * @param orgDy     单个组织
     * @param sceneDy   情景
     * @param yearDy    年
     * @param periodDy  期间
     * @param cyDy      币种
     */
    private void checkMergeECFlowstatusOfOrg(long modelId,DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject cyDy) {
        // Year, period and currency are first null-checked here, before openRpaDataImport reads
        // them.
        if (Objects.isNull(sceneDy) || Objects.isNull(yearDy) || Objects.isNull(periodDy) || Objects.isNull(cyDy)) {
            throw new KDBizException(ResManager.loadKDString("请选择情景、财年、期间和币种。", "ReportListPlugin_87", "fi-bcm-formplugin",
                    new Object[0]));
        }
        Pair<Long,String> entityPair = Pair.onePair(orgDy.getLong("id"),orgDy.getString("number"));
        Pair<Long,String> scene = Pair.onePair(sceneDy.getLong("id"),sceneDy.getString("number"));
        Pair<Long,String> periodPair = Pair.onePair(periodDy.getLong("id"),periodDy.getString("number"));
        Pair<Long,String> yearPair = Pair.onePair(yearDy.getLong("id"),yearDy.getString("number"));
        // The query is made for this single org. A non-empty result means its default-currency
        // flow is already promoted, committed or archived.
        Set<Long> orgSet = IntegrationUtil
                .getMergeECFlowstatusOfOrgs(modelId, scene.p1, yearPair.p1,periodPair.p1, new Long[] {entityPair.p1});
        if(!orgSet.isEmpty()){
            // 当前组织报表的智能合并默认币流程已提升、已提交或已归档，不能执行导入。
            throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提升、已提交或已归档，不能执行导入。",
                    "ReportListPlugin_22","fi-bcm-formplugin", new Object[0]));
        }

        // 当前情景财年期间已归档 不能执行操作
        boolean hasArchive = getArchiveStatus();
        // The archive check runs only after the flow check passes. It takes no arguments, so the
        // scenario, year and period passed in are not used for it.
        if (hasArchive) {
            // 当前情景财年期间已归档，不允许导入。
            throw new KDBizException(ResManager.loadKDString("当前情景财年期间已归档，不允许导入。", "ReportListPlugin_171", "fi-bcm-formplugin", new Object[0]));
        }

    }


	/**
	 * This is the field key of the period F7. Methods that declare a local named period refer to
	 * it as ReportListPlugin.period.
	 */

    /**
     * 是否没有组织树
     */


	/**
	 * Models returned by getLimitedModelListByUser skip this check. For any other model the user
	 * needs write permission on this single organization in the entity dimension, otherwise an
	 * exception stops the import.
	 */
	private void checkOrgMemberPerm(Long modelId, Long orgId) {
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(modelId)) {
			return;
		}

		long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
		Set<Long> orgIds = new HashSet<>(2);
		orgIds.add(orgId);
		if (!PermissionServiceImpl.getInstance(modelId).isAllWritePerm(orgDimId, "bcm_entitymembertree", orgIds)) {
			throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行导入。", "ReportListPlugin_137", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
     * 数据维护的时候，检查数据维护期间的状态
     * @param modelDy
     * @param orgDy
     * @param sceneDy
     * @param yearDy
     * @param periodDy
     */
    private void handlePeriodManager(DynamicObject modelDy, DynamicObject orgDy, DynamicObject sceneDy,
                                     DynamicObject yearDy, DynamicObject periodDy) {
        // The data-period status is checked only when model parameter CM012 is on. With it off,
        // every period passes.
        boolean periodManage = ConfigServiceHelper.getBoolParam(modelDy.getLong("id"), "CM012");
        if (periodManage) {
            Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
            Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
            Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
            Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
            // 查看当前组织的数据维护期间的状态
            boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelDy.getLong("id"), entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
            // Throws when the organization's "datastatus" for this scenario, year and period is
            // not open.
            if (!dataStatus) {
                throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21","fi-bcm-formplugin"));
            }
        }
    }

    @Override
	public Set<Long> unionPermEntityIds() {
		// When no entity node is selected, an empty set is returned rather than null. The cached
		// id must be a numeric string or Long.valueOf throws.
		String entityId = (String) this.getPageCache().get("entityselectedNodeId");
		if (kd.bos.util.StringUtils.isEmpty(entityId)) {
			return Collections.emptySet();
		}
		Set<Long> entityIds = new HashSet<>(1);
		entityIds.add(Long.valueOf(entityId));
		return entityIds;
	}

	private void openMultiPeriodReport() {
		if (!checkSelected()) {
			return;
		}
		BasedataEditSingleMemberF7 periodF7 = (BasedataEditSingleMemberF7) this.getControl(period);
		List<QFilter> qFilters = null;
		//从期间f7上取场景
		DynamicObject scenarioDy = (DynamicObject) periodF7.getModel().getValue("scenario");
		// periodF7上场景为空，获取模型DY的场景
		if (scenarioDy == null)
			scenarioDy = (DynamicObject) getValue("scenario");
		long modelId = getModelId();
		// A null filter means the scenario has no applicable periods set. In that case only a tip
		// is shown and no list opens.
		QFilter filter = DimensionServiceHelper.getFilter(modelId, scenarioDy.getLong("id"));
		if (filter != null) {
			qFilters = new ArrayList<>(10);
			qFilters.add(filter);
			Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
			// Restricts the period list to members the user may read or write.
			QFilter hasPerm = PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(periodDimId, "bcm_periodmembertree", "id");
			qFilters.add(hasPerm);
			IDataEntityType complexType = ((BasedataProp) periodF7.getProperty()).getComplexType();
			ListShowParameter para = ShowFormHelper.createShowListForm(complexType.getName(), true);
			DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
			//默认定位到部件值上期间
			para.setSelectedRow(period.get("id"));
			if (qFilters != null && !qFilters.isEmpty()) {
				para.setListFilterParameter(new ListFilterParameter(qFilters, null));
			}
			para.setHasRight(true);
			//设置以模态窗口打开
			para.getOpenStyle().setShowType(ShowType.Modal);
			// 设置弹出页面回调监听
			para.setCloseCallBack(new CloseCallBack(this, "openMultiPeriodReport"));
			this.getView().showForm(para);
		}
		else {
			getView().showTipNotification(ResManager.loadKDString("请设置情景适用期间。", "ReportListPlugin_17", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 跳转到接入 => 数据导入页面
	 */
	private void openOlapDataImportDataPage() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_dataimport");
		// 以新标签页打开
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	public void showMultiBatchExportView(String key) {
		try {
			DynamicObject cslSchemeDy = (DynamicObject) this.getModel().getValue("cslscheme");
			DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
			DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
			DynamicObject cyDy = (DynamicObject) this.getModel().getValue("currency");
			if (sceneDy == null) {
				throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
			}
			FormShowParameter fm = new FormShowParameter();
			fm.setParentFormId(getView().getFormShowParameter().getFormId());
			// Only "btn_batchprint" opens the print form; every other key opens the export form.
			if ("btn_batchprint".equals(key)) {
				fm.setFormId("bcm_reportlistmultiprint");
			} else {
				fm.setFormId("bcm_reportlistmultiexport");
			}
			fm.setCustomParam("KEY_MODEL_ID", getModelId());
			// Absent selections are sent as 0 rather than null.
			fm.setCustomParam("cslscheme", cslSchemeDy == null ? 0 : cslSchemeDy.getLong("id"));
			fm.setCustomParam("scenario", sceneDy == null ? 0 : sceneDy.getLong("id"));
			fm.setCustomParam("year", yearDy == null ? 0 : yearDy.getLong("id"));
			fm.setCustomParam("period", periodDy == null ? 0 : periodDy.getLong("id"));
			fm.setCustomParam("currency", cyDy == null ? 0 : cyDy.getLong("id"));
			DynamicObject orgDy = getSelectedEntity();
			DynamicObject[] temps = getSelectTemplates(false);
			// With no selected template rows, the template tree node is used instead. The root
			// node is rejected, and no node at all sends {0}.
			if (temps == null) {
				String tempId = (String) getPageCache().get("templateselectedNodeId");
				if (tempId != null && tempId.equals("root")) {
					// 根节点不可选
					getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。",
							"ReportListPlugin_84", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				fm.setCustomParam("selecttemplate", StringUtils.isEmpty(tempId) ? new Long[] {0L} : new Long[] {Long.valueOf(tempId)});
			} else {
				// The selection is rebuilt in the order of the primary keys cached under "PKS", so
				// the target form receives the templates in that order. If two rows share an id,
				// the first one is kept.
				Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
				List<DynamicObject> sortTemps = new ArrayList<>(temps.length);
				Map<Long, DynamicObject> dyMaps = Arrays.stream(temps)
						.collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1, o2) -> o1));
				for (int i = 0; i < pks.length; i++) {
					sortTemps.add(dyMaps.get(pks[i]));
				}
				List<Long> ids = DynamicObjectCollectionUtil.getLongFieldList(sortTemps, "template.id");
				fm.setCustomParam("selecttemplate", ids == null || ids.isEmpty() ? new Long[] {0L} : ids.toArray());
			}
			// An organization numbered "Entity" is refused, because a concrete member is required.
			// This is checked after the template parameters are set but before the form opens.
			if (orgDy != null && orgDy.getString("number").equals("Entity")) {
				throw new KDBizException(
						ResManager.loadKDString("请选择具体组织。", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
			}
			Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(temps, "entity.id");
			long orgId = getTabInfo("orgTabInfo").id;
			String orgName = getTabInfo("orgTabInfo").name;
			String org = ResManager.getLocaleString("组织", "ReportListPlugin_174", "fi-bcm-formplugin").getLocaleValue_zh_CN();
			// Organization priority is the entity ids of the selected templates, then the
			// tree-selected organization, then the org tab's id. When the tab name equals the
			// Chinese default label "组织", no organization is chosen and 0 is sent.
			fm.setCustomParam("org", ids == null || ids.length == 0 ? orgDy == null ?
					org.equals(orgName) ? new Long[] {0L} : new Long[] {orgId}
					: new Long[] {orgDy.getLong("id")} : ids);
			fm.setStatus(OperationStatus.EDIT);
			fm.setCustomParam("KEY_MODEL_NUMBER", getModelNum());
			fm.setParentPageId(getView().getPageId());
			fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(fm);
		} catch (KDBizException e) {
			throw e;
		} catch (Exception e) {
			log.error(e);
		}
	}

	private void refreshCslScheme() {
		initCslschemeValue(String.valueOf(getModelId()), false);
		if (getModel().getValue("cslscheme") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图。","GuideBasePlugin_0","fi-bcm-formplugin"));
		}
	}

	private void actionCheckUp() {
		// 错误日志map
		Map<String, List<String>> map = getChklogMessageMap();
		// Year and period numbers are read before the check so the failure log can name them.
		String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
		String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
		OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "checkup");
		try {
			checkUpChk();
		} catch (Exception e) {
			// On failure, one log entry is written per entry of the check-log map, with each value
			// read as orgName, number, name at positions 0 to 2. The original message is then
			// rethrown as a business exception.
			map.forEach((k, v) -> {
				String orgName = v.get(0);
				String number = v.get(1);
				String name = v.get(2);
				writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,勾稽检查失败",
						"ReportListPlugin_159", "fi-bcm-formplugin",
						OPDescMultiLangEnumBridge.genBridgeArgs(new String[] {yearNum, periodNum, orgName, number, name})));
			});
			throw new KDBizException(e.getMessage());
		}
	}

	@Deprecated
	@Override
	public void writeSuccessLog(String opName, String objNumber) {
		// Kept for the overridden contract and delegates to writeLog.
		writeLog(opName, objNumber);
	}

	private boolean checkSelected() {
		BillList list = (BillList) this.getControl("billlistap");
		if (list.getSelectedRows().isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	private Object[] getSelectedPks() {
		BillList list = (BillList) this.getControl("billlistap");
		return list.getSelectedRows().getPrimaryKeyValues();
	}

	private DynamicObject getSelectedEntity() {
	    // Without an org tree, the organization comes from the "entity" field instead of the tree
	    // selection in the page cache.
	    if (withoutOrgTree) {
	        DynamicObject org = (DynamicObject) this.getModel().getValue("entity");
            return org;
        }
		String orgId = (String) this.getPageCache().get("entityselectedNodeId");
		if (kd.bos.util.StringUtils.isEmpty(orgId)) {
			return null;
		}
		// The loaded organization is cached per thread under "org" + id, so repeated calls in one
		// thread load it once.
		return (DynamicObject) ThreadCache.get("org" + orgId, () -> BusinessDataServiceHelper
				.loadSingleFromCache(Long.valueOf(kd.bos.util.StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0), "bcm_entitymembertree"));
	}

	private void actionCopyHis() {
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		// The first-year check runs before the row-selection check, so the first-year tip wins
		// even when no row is selected.
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!this.checkSelected()) {
			return;
		}
		Map<String, Object> value = new HashMap<>();
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(ResManager.loadKDString("操作确认", "ReportListPlugin_33", "fi-bcm-formplugin", new Object[0]));
		// Opens the confirmation dialog with no parameters. The copy continues in the close
		// callback "bcm_confirm_copyhis".
		param.setFormId("bcm_confirm_copyhis");
		param.setCustomParams(value);
		param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_copyhis"));
		this.getView().showForm(param);
	}

	private void actionYbCarried() {
		if (!this.checkSelected())
			return;

		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		QFilter modelqfilter = new QFilter("model", QCP.equals, model.getLong("id"));
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"所选财年为当前体系的第一个财年，请选择其他财年后重试。", "ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The previous fiscal year is the same model's member whose number matches FY%, with dseq
		// below the current year's, taking the highest dseq. For example, with the current dseq at
		// 3, dseq 2 is chosen over dseq 1.
		DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] {new QFilter("id", QCP.equals, year.getLong("id"))});
		QFilter seqqfilter = new QFilter("dseq", QCP.less_than, yearobj.get("dseq"));
		QFilter numberqf = new QFilter("number",QCP.like,"FY%");
		DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[] {seqqfilter, modelqfilter,numberqf}, "dseq desc", 1);
		String orgid = (String) this.getPageCache().get("entityselectedNodeId");
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");

		// 弹出结转确认页面
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_carryconfirm"); // 结转确认
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
		formShowParameter.setCustomParam("bcm_scenemembertree", scenario.getLong("id"));
		formShowParameter.setCustomParam("bcm_fymembertree", year.getLong("id"));
		formShowParameter.setCustomParam("bcm_periodmembertree", period.getLong("id"));
		formShowParameter.setCustomParam("bcm_currencymembertree", currency.getLong("id"));
		formShowParameter.setCustomParam("orgid", orgid);
		formShowParameter.setCustomParam("lastyearid", ((DynamicObject) lastyearobj.get(0)).getLong("id"));
		formShowParameter.setCustomParam("carryids", getSelectedPks());
		// 错误日志map
		HashMap<String, ArrayList<Object>> logMap = getlogMessageMap();
		formShowParameter.setCustomParam("logMap", logMap);
		this.getView().showForm(formShowParameter);
	}

	private void actionDelete() {
		if (!this.checkSelected()) {
			return;
		}
		// 是否开启数据锁定
		boolean isDataLockOpen = OlapServiceHelper.checkMeasure(getModelNum(), FacTabFieldDefEnum.FIELD_LOCK.getField());
		// With data lock enabled, a selection containing any committed report is refused before
		// the confirmation appears, and nothing is reset.
		if (isDataLockOpen) {
			BillList list = (BillList) this.getControl("billlistap");
			QFilter filter = new QFilter("id", QCP.in, list.getSelectedRows().getPrimaryKeyValues());
			filter.and("reportstatus", QCP.equals, ReportStatusEnum.COMMIT.status());
			if (QueryServiceHelper.exists("bcm_reportlistentity", filter.toArray())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		// Nothing is reset here. The reset runs only after the user confirms, under callback id
		// "btn_delete".
		this.getView().showConfirm(
				ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n"
						+ "有维度报表：编制中的报表会被重置为未编制状态；"
						+ "编制完成和已上报的报表不会更新报表状态，但会更新表样设置、保留维度数据。\r\n"
						+ "无维度报表：编制中的报表会被重置为未编制状态，更新表样设置、清空表样数据；"
						+ "编制完成和已上报的报表不允许状态重置。", "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete"));
	}


 
    /**
     * Operations that need an open org data period when CM012 is on. The list also holds keys this
     * method never receives.
     */

    /**
     * 记录表状态操作事件处理
     * 编制完成、取消编制完成、上报、打回
     */
    private void templatesStatusClickEvent(String srcItemKey, Map<String, String> data) {
        // 判断是否为状态相关按钮
        List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return");
        Map<String,String> itemkey2name = new HashMap<>(4);
        itemkey2name.put("baritemap_ok", ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin"));
        itemkey2name.put("baritemap_cancel",ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin"));
        itemkey2name.put("baritemap_submit",ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin"));
        itemkey2name.put("baritemap_return",ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin"));
        // Keys other than the four status buttons return here, before any query.
        if (!itemKeys.contains(srcItemKey)) {
            return;
        }
        // 合规检查结果 key:组织+模板 value:检查结果
        Map<Pair<Long, Long>, CheckResultenum> results = new HashMap<>();
        DynamicObject[] templates = getSelectTemplates(true);
        // Only complete runs the compliance check. For the other keys, results stays empty.
        if ("baritemap_ok".equals(srcItemKey)) {
            List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
            Map<String, String> map = getCurrentFilterParam(otherDim, "number");
            // Without filter members the tip is shown but processing continues with no check
            // results.
            if (map == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin"));
            } else {
                // True only outside consolidation and outside report query.
                boolean fromCompiling = !isCsl() && !isFromReportQuery();
                long cslschemeId = ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
                results =ReportServiceHelper.checkUpChkForCt(map, templates, false,
                        fromCompiling, getModelId(), getModelNum(), isCsl(), isCWPReport(),
                        isFromReportQuery(), isCycleTablesView(), isShowCTStatus(), getSelectedPks(), cslschemeId);
            }
        }
        List<Long> templateIdList = new ArrayList<>(16);
        List<Long> baseEntityIdSet = new ArrayList<>(16);
        Map<Long, Long> entityMap = new HashMap<>(16);
        List<String> orgNums = new ArrayList<>(16);
        // Maps the org's base member id to the template ids whose formula fetch is executing or
        // ready. Those templates are refused in the loop below.
        HashMultimap<Long, Long> datacollectData = HashMultimap.create();
        if (null != templates && templates.length != 0) {
            DynamicObject sceneObj = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            DynamicObject modelDyo = (DynamicObject) getModel().getValue("model");
            // Returns before any report is touched if a period dimension is unset.
            if (sceneObj == null || yearObj == null || period == null || modelDyo == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31", "fi-bcm-formplugin"));
                return;
            }
            long modelId = getModelId();
            long sceneId = sceneObj.getLong("id");
            long yearId = yearObj.getLong("id");
            long periodId = period.getLong("id");

            for (DynamicObject template : templates) {
                long templateId = template.getLong("template.id");
                templateIdList.add(templateId);
                long entityId = template.getLong("entity.id");
                // Reports and fetch records are stored under the base member, so each selected
                // entity id is mapped to its base member id.
                Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                entityMap.put(entityId, baseMemberId);
                baseEntityIdSet.add(baseMemberId);
                orgNums.add(template.getString("entity.number"));
            }

            // Only complete is blocked by pending formula fetches.
            if ("baritemap_ok".equals(srcItemKey)) {
                // 编制完成前查询正在执行或待执行的公式取数记录
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model", "=", modelId);
                qfBuilder.add("scenario", "=", sceneId);
                qfBuilder.add("fy", "=", yearId);
                qfBuilder.add("period", "=", periodId);
                qfBuilder.add("org", "in", baseEntityIdSet);
                qfBuilder.add("template", "in", templateIdList);
                qfBuilder.add("collectstatus", "in", Arrays.asList(
                        DataCollectRecordEnum.EXCUTING.index,
                        DataCollectRecordEnum.READY.index));
                DynamicObjectCollection datacollects = QueryServiceHelper.query("bcm_datacollect",
                        "template, org", qfBuilder.toArray());
                for (DynamicObject datacollect : datacollects) {
                    datacollectData.put(datacollect.getLong("org"), datacollect.getLong("template"));
                }
            }
        }
    	

        ((ClientViewProxy)this.getView().getService(IClientViewProxy.class)).removeAction("showForm");
        if (templates != null) {
            BCMOperationResult operationResult = new BCMOperationResult();
            operationResult.setBillCount(templates.length);
            List<Object> successIds = new ArrayList<>();
            List<DynamicObject> NotSaveTemplate = new ArrayList<>();
            List<String> WrongStatusTemplateName = new ArrayList<>();
            List<String> CheckErrorTemplateName = new ArrayList<>();
            ReportStatusEnum reportStatus = null;
            String opName = "";
            DynamicObject sceneObj = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            DynamicObject cyobj = (DynamicObject) getModel().getValue("currency");

            long modelId = getModelId();
            long sceneId = sceneObj.getLong("id");
            long yearId = yearObj.getLong("id");
            long periodId = period.getLong("id");
            Map<String, String> orgNum2Names = EntityVersioningUtil.getOrgNameByFYAndPeriod(getModelNum(), orgNums,
                yearObj.getString("number"), period.getString("number"), sceneObj.getLong("id"));
            
            QFilter modelid = new QFilter("model", "=", modelId);
            QFilter scenceid = new QFilter("scene", "=", sceneId);
            QFilter fyid = new QFilter("fyear", "=", yearId);
            QFilter periodid = new QFilter("period", "=", periodId);
            QFilter templateId = new QFilter("template", "in", templateIdList);
            QFilter entityid = new QFilter("entity", "in", baseEntityIdSet);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                "id,reportstatus,model,fyear,period,scene,currency,entity,template",
                new QFilter[]{modelid, scenceid, fyid, periodid, templateId, entityid, getReportTypeFilter()});
            HashMap<String, DynamicObject> objectObjectHashMap = new HashMap<>(reports.size());
            // The report reference fields are read as strings and joined into the lookup key used
            // for rows with no report. The same format is rebuilt per template below, so both must
            // change together.
            for (DynamicObject report : reports) {
                String reportKey = String.format("%s_%s_%s_%s_%s_%s", report.getString("model"), report.getString("fyear"),
                    report.getString("period"), report.getString("currency"), report.getString("entity"),
                    report.getString("template"));
                objectObjectHashMap.put(reportKey, report);
            }

            // Keyed by base org id. p1 supplies the currency id when a template's currency is EC
            // or DC.
            Map<Long, Pair<Long, String>> orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelId, baseEntityIdSet);
            // 管理报表记录 key:组织+管理报表
            Map<Pair<Object,Object>,DynamicObject> orgCtReportMap = new HashMap<>(16);
            Map<Pair<Object,Object>,Long> ctOrgRptStatusMap = new HashMap<>(16);
            Map<Long,String> temNameMap = new HashMap<>(16);
            Map<Pair<Long, Long>, Set<Long>> pairMap = preDataForCtView(baseEntityIdSet.stream().collect(Collectors.toSet()),temNameMap);
            // Receives the two empty maps and is read afterwards. orgCtReportMap is keyed by (org,
            // cycle-table id), and ctOrgRptStatusMap maps (org, template id) to the cycle-table
            // id.
            getCtReportRecord(orgCtReportMap,ctOrgRptStatusMap,entityMap,orgId2CyDys);
            // The cycle-table path applies only when the cycle-table view shows cycle-table
            // status.
            boolean isDoCt = isCycleTablesView() && isShowCTStatus();

            if (isDoCt){
                // 取消编制完成和打回时只计管理报表数量
                operationResult.setBillCount(!"baritemap_cancel".equals(srcItemKey) &&
                        !"baritemap_return".equals(srcItemKey) ? templates.length + orgCtReportMap.size() : orgCtReportMap.size());
            }
            Set<String> failCtList = new HashSet<>(16);
            // 组织 + 管理报表 -> 校验通过列表和校验失败列表
            Map<Pair<Object,Object>,Pair<List<Long>,List<Long>>> orgCtCheckTemplateResult = new HashMap<>(16);
            Map<Pair<Object,Object>,Pair<List<Long>,List<Long>>> orgCtTemplateResult = new HashMap<>(16);
            Set<String> wrongStatusCycleTableName = new HashSet<>(16);
            // 已处理的组织
            Set<Long> orgSet = new HashSet<>(16);
            List<Object> successIdsForCt = new ArrayList<>(16);
            // 管理报表ID -> 名称
            Map<Long,String> allCtNameMap = new HashMap<>(16);
            // 前置数据准备
            initBatchOperationData(templates,sceneObj,yearObj,period);
            // 是否是版本化情景
            boolean quoteScene = MergeControlHelper.isQuoteScene(modelId, sceneId);
            // Each template passes three skip checks in order: formula fetch in progress,
            // unversioned org in a versioned scene, then a closed org data period. A skipped
            // template is never added to orgSet or the per-cycle-table result maps.
            for (DynamicObject template : templates) {
                Long orgId = entityMap.get(template.get("entity.id"));
                Set<Long> tems = datacollectData.get(orgId);
                if (!CollectionUtils.isEmpty(tems) && tems.contains(template.getLong("template.id"))) {
                    dealOperationResult(operationResult, String.format(ResManager.loadKDString("组织 %1s 模板 %2s 公式取数中，不可执行%3s操作。", "ReportListPlugin_170", "fi-bcm-formplugin"), orgNum2Names
                        .getOrDefault(template.getString("entity.number"), template.getString("entity.name")), template.getString("template.name"), itemkey2name.get(srcItemKey)),
                        itemkey2name.get(srcItemKey));
                    continue;
                }
                if (quoteScene) {
                    // Caches the version check per thread under the model number joined with the
                    // org id. Several templates of one org then cost a single query.
                    Boolean isVersion = (Boolean) ThreadCache.get(getModelNum() + orgId, () -> {
                        return MergeControlHelper.isVersionedOrg(modelId, sceneId, yearId, periodId, orgId);
                    });
                    if (!isVersion) {
                        dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s: 版本化情景下，未执行版本化组织 %2s 不可 %3s。", "ReportListPlugin_161", "fi-bcm-formplugin"),
                            template.getString("template.name"), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")),
                            itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                        continue;
                    }
                }
                // 组织数据期间状态控制
                if(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012")
                    && orgUseList_ItemKeys.contains(srcItemKey)
                    && !getBillListOrgPeriodStatus().contains(template.getString("entity.number")) ){
                    dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s:  %2s 组织数据期间已关闭或未开启，不可 %3s操作。", "ReportListPlugin_165", "fi-bcm-formplugin"),
                            template.getString("template.name"), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")),
                            itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                    continue;
                }
                orgSet.add(orgId);
                // 按组织 + 模板查找所属管理报表
                Pair<Object,Object> pair = Pair.onePair(orgId,template.get("template.id"));
                Long ctId = null;
                if (ctOrgRptStatusMap != null && ctOrgRptStatusMap.containsKey(pair)) {
                    ctId = ctOrgRptStatusMap.get(pair);
                }
                // 取管理报表的状态和名称
                Pair<Object,Object> pair1 = Pair.onePair(orgId,ctId);
                String ctReportStatus = null;
                String cycleTableName = null;
                if (ctId != null && !orgCtReportMap.isEmpty() && orgCtReportMap.containsKey(pair1)){
                    DynamicObject dynamicObject = orgCtReportMap.get(pair1);
                    // A bcm_cycletablereport record keeps its status in cycletabstatus and the
                    // name on a nested cycletable object. Other records use reportstatus and the
                    // dotted cycletable.name.
                    if ("bcm_cycletablereport".equals(dynamicObject.getDynamicObjectType().getName())){
                        ctReportStatus = dynamicObject.getString("cycletabstatus");
                        cycleTableName = dynamicObject.getDynamicObject("cycletable").getString("name");
                    }else {
                        ctReportStatus = dynamicObject.getString("reportstatus");
                        cycleTableName = dynamicObject.getString("cycletable.name");
                    }
                    allCtNameMap.put(ctId,cycleTableName);
                }

                Long reportid = template.getLong("report.id");
                String status = template.getString("reportstatus");
                Long id = template.getLong("template.id");
                // A report id of 0 means this row has no joined report, so the report is looked up
                // in the batch query by the composite key. EC and DC currencies are swapped for
                // the org's own currency id from orgId2CyDys. If no record matches, reportid stays
                // 0 and status keeps the row's value.
                if (reportid == 0) {
                    String currencyNumber = template.getString("currency.number");
                    long currencyId;
                    if("EC".equals(currencyNumber) || "DC".equals(currencyNumber)){
                        currencyId = orgId2CyDys.get(orgId).p1;
                    }else{
                        currencyId = template.getLong("currency.id");
                    }

                    // The field order must match the key built for the reports map: model, fyear,
                    // period, currency, entity, template. For example, ids 1, 2, 3, 4, 5, 6 give
                    // "1_2_3_4_5_6". Scene is left out because the reports query already filters
                    // on sceneId.
                    String templateKey = String.format("%s_%s_%s_%s_%s_%s", template.getString("model.id"), template.getString("fyear.id"), template.getString("period.id"),currencyId, Long.toString(orgId), template.getString("template.id"));
                    DynamicObject reportRecord = objectObjectHashMap.get(templateKey);
                    if (reportRecord != null) {
                        reportid = reportRecord.getLong("id");
                        status = reportRecord.getString("reportstatus");
                    }
                }
                // This is null for every key except complete, and when no dimension filter was
                // available for the check.
                CheckResultenum result = results.get(Pair.onePair(template.getLong("entity.id"), template.getLong("template.id")));
                // For complete, verifyCompleteStatus receives the flag and may set it. For cancel,
                // submit and return it is set after the verify call. A true flag files the report
                // under its cycle table's failure list.
                AtomicBoolean flag = new AtomicBoolean(false);
                boolean isContinue = false;
                switch (srcItemKey) {
                    // 编制完成
                    case "baritemap_ok":
                        // Without cycle-table status, complete always proceeds. With it, it
                        // proceeds only while the cycle table is neither complete nor committed.
                        isContinue = !isDoCt;
                        if (isDoCt){
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        opName = ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin");
                        verifyCompleteStatus(operationResult,template,status,successIds,reportid,isContinue, ctReportStatus, isDoCt, cycleTableName,
                                successIdsForCt, wrongStatusCycleTableName,result,CheckErrorTemplateName,flag,NotSaveTemplate,WrongStatusTemplateName, opName);
                        reportStatus = ReportStatusEnum.COMPLETE;
                        break;
                    // 取消编制完成
                    case "baritemap_cancel":
                        // In the cycle-table view, cancel needs the cycle table to be complete.
                        // Otherwise it needs the status to be neither complete nor committed,
                        // which a null status passes.
                        if (isDoCt){
                            isContinue = ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                        }else {
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        opName = ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin");
                        verifyCancelStatus(operationResult, template, status, successIds, reportid, isContinue, isDoCt, cycleTableName, wrongStatusCycleTableName, opName);
                        reportStatus = ReportStatusEnum.WEAVING;
                        // Outside the cycle-table view, a report that was not accepted but belongs
                        // to a cycle table counts as a failure for that cycle table.
                        flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId != null);
                        break;
                    // 上报
                    case "baritemap_submit":
                        // Submit needs a complete cycle table only when cycle-table status is
                        // shown.
                        isContinue = !isDoCt || ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                        opName = ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin");
                        verifySubmitStatus(operationResult, template, status, successIds, reportid, isContinue, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, opName);
                        reportStatus = ReportStatusEnum.COMMIT;
                        flag.set(!successIds.contains(reportid) && !successIdsForCt.contains(reportid) && ctId != null);
                        break;
                    // 打回
                    case "baritemap_return":
                        // In the cycle-table view, return needs a committed cycle table.
                        if (isDoCt) {
                            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }else {
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }

                        opName = ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin");
                        verifyBackStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, wrongStatusCycleTableName, failCtList, opName);
                        reportStatus = ReportStatusEnum.BACK;
                        flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId != null);
                        break;
                    default:
                        break;
                }
                // 初始化该组织 + 管理报表的报表校验结果
                if(!orgCtCheckTemplateResult.containsKey(pair1)){
                    orgCtCheckTemplateResult.put(pair1,Pair.onePair(new ArrayList<>(16), new ArrayList<>(16)));
                }
                // 初始化该组织 + 管理报表的模板校验结果
                if(!orgCtTemplateResult.containsKey(pair1)){
                    orgCtTemplateResult.put(pair1,Pair.onePair(new ArrayList<>(16), new ArrayList<>(16)));
                }
                // Only existing reports allowed by the cycle-table status enter the per-org
                // results. Failures also record the cycle table name in failCtList.
                if (reportid != 0L && isContinue){
                    if(flag.get()){
                        orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                        failCtList.add(cycleTableName);
                        orgCtTemplateResult.get(pair1).p2.add(id);
                    }else {
                        orgCtCheckTemplateResult.get(pair1).p1.add(reportid);
                        orgCtTemplateResult.get(pair1).p1.add(id);
                        if ((!successIds.contains(reportid) || !successIdsForCt.contains(reportid))){
                            successIdsForCt.add(reportid);
                        }
                    }
                }
                // 报表未生成时按检查结果分到成功或失败列表
                if (reportid == 0L && srcItemKey.equals("baritemap_ok")){
                    if(result == CheckResultenum.FAIL){
                        orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                        orgCtTemplateResult.get(pair1).p2.add(id);
                    }else {
                        orgCtTemplateResult.get(pair1).p1.add(id);
                    }
                }
            }
            // This holds the name from the last template that reached the switch. It stays empty
            // when every template was skipped.
            this.getPageCache().put("opName",opName);
            // Cycle-table results are merged only for complete and submit.
            if ("baritemap_ok".equals(srcItemKey) || "baritemap_submit".equals(srcItemKey)) {
                mergeOperationResult(pairMap,orgCtCheckTemplateResult,operationResult,temNameMap,allCtNameMap,
                        NotSaveTemplate,orgCtTemplateResult,wrongStatusCycleTableName,failCtList);
            }
            //用户任务维度权限校验
            if ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey)) {
                buildUserTaskParams(Boolean.TRUE);
                String errorMsgByUsertask = TaskReportHelper.checkCommitByUserTask(isTabUserTask(), isCycleTablesView(), isShowCTStatus(), getPageCache(), orgCtCheckTemplateResult,
                        orgCtReportMap, "baritemap_submit".equals(srcItemKey));
                if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
                    dealOperationResult(operationResult, errorMsgByUsertask, opName);
                    // 校验不通过时不再处理任何报表
                    if (!isCycleTablesView()) {
                        successIds.clear();
                    } else {
                        // 移除后续不需要处理的表
                        orgCtCheckTemplateResult.clear();
                    }
                }
            }
            // Some templates have unsaved reports, so the state is kept in the page cache. It is
            // finished either now, when the global skip-prompt parameter is on, or by the
            // "confirm_allcompletereport" confirm callback. Cycle-table entries are cached only
            // when all their maps are non-empty and cycle-table status applies.
            if (!NotSaveTemplate.isEmpty()) {
                getPageCache().put("saveReportIds", SerializationUtils.toJsonString(successIds));
                getPageCache().put("notSaveTemplate", ObjectSerialUtil.toByteSerialized(NotSaveTemplate));
                getPageCache().put("WrongStatusTemplateName", SerializationUtils.toJsonString(WrongStatusTemplateName));
                getPageCache().put("CheckErrorTemplateName", SerializationUtils.toJsonString(CheckErrorTemplateName));
                getPageCache().put("wrongStatusCycleTableName", SerializationUtils.toJsonString(wrongStatusCycleTableName));
                getPageCache().put("operationResult",  ObjectSerialUtil.toByteSerialized(operationResult));
                if (!orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty() && !ctOrgRptStatusMap.isEmpty() && isDoCt){
                    getPageCache().put("ct_org_rptstatusmap", SerializationUtils.serializeToBase64(ctOrgRptStatusMap));
                    getPageCache().put("org_ct_reportList", SerializationUtils.serializeToBase64(orgCtReportMap));
                    getPageCache().put("org_ct_template_result", SerializationUtils.serializeToBase64(orgCtCheckTemplateResult));
                    getPageCache().put("org_ctnumber_faillist", SerializationUtils.toJsonString(failCtList));
                    getPageCache().put("org_select_list", SerializationUtils.toJsonString(orgSet));
                    getPageCache().put("saveReportIdsforct", SerializationUtils.toJsonString(successIdsForCt));
                    getPageCache().put("pairMap" , ObjectSerialUtil.toByteSerialized(pairMap));
                    getPageCache().put("orgCtTemplateResult" , ObjectSerialUtil.toByteSerialized(orgCtTemplateResult));
                    getPageCache().put("temNameMap" , ObjectSerialUtil.toByteSerialized(temNameMap));
                    getPageCache().put("allCtNameMap", ObjectSerialUtil.toByteSerialized(allCtNameMap));
                }
                if (ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt")) {
                    this.completereport();
                } else {
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？",
                                            "ReportListPlugin_47", "fi-bcm-formplugin"),
                                    MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener("confirm_allcompletereport"));
                }
            } else {
                actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult,reportStatus,srcItemKey,wrongStatusCycleTableName,failCtList,data);
                if (isDoCt && !orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty()){
                    if (!successIdsForCt.isEmpty()) {
                        // The cycle-table report ids are merged into successIds before the
                        // cycle-table step, so the status refresh below also covers them.
                        successIds.addAll(successIdsForCt);
                    }
                    actionCompleteForCtrpt(reportStatus,orgCtCheckTemplateResult,orgCtReportMap,successIds,orgSet,srcItemKey);
                }else {
                    // Without a cycle-table step, the cached list selection is dropped.
                    getPageCache().remove("billlist_chose_cache");
                }
                // Statuses are refilled only after submit or return changed at least one report.
                if (!successIds.isEmpty() && ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey))) {
                    fillReportStatus(baseEntityIdSet.stream().collect(Collectors.toSet()));
                }
            }
        }
    }






    /**
     * This loads, once per batch, the data the per-report checks would otherwise query one by one,
     * and puts it in ThreadCache. It must run on the same thread before those checks, which read
     * it back by the same keys.
     */
    private void initBatchOperationData(DynamicObject[] templates, DynamicObject sceneObj, DynamicObject yearObj, DynamicObject period) {

        //提交，退回，完成，取消 需rpt_excuting的多线程数据进行批量校验。
        Set<Long> tmpIds = Arrays.stream(templates).map(t ->t.getLong("template.id")).collect(Collectors.toSet());
        QFilter templateFilter = new QFilter("id", "in", tmpIds);

        // These are the template settings (check status and unchecked entities) for the selected
        // templates only. They are keyed by id for the submit check.
        DynamicObjectCollection tmps = QueryServiceHelper.query("bcm_templateentity", "id,ischeckstatus,uncheckentity", new QFilter[]{templateFilter});
        //模板的配置属性缓存
        Map<Long, DynamicObject> id2Tmps = tmps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        //填报组织 -> 父级组织
        Set<Long> orgIds = Arrays.asList(templates).stream().map(k -> k.getLong("entity.id")).collect(Collectors.toSet());
        // The parent org and copyfrom of every selected org are fetched in one query. The
        // send-back check and the storage-org mapping use them.
        DynamicObjectCollection orgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,copyfrom", new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, DynamicObject> orgId2Dys = orgDys.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // The storage org is copyfrom when it is set, else the org itself. For example, id 100
        // with copyfrom 0 gives 100, and id 101 with copyfrom 100 also gives 100.
        Set<Long> storageOrgIds = orgDys.stream().map(k -> k.getLong("copyfrom") == 0 ? k.getLong("id") : k.getLong("copyfrom")).collect(Collectors.toSet());

        //已开始执行的数据
        DynamicObjectCollection excutingRds = ReportServiceHelper.getExcutingRecords(tmpIds, this.getModelId(), sceneObj.getLong("id"), yearObj.getLong("id"), period.getLong("id"), storageOrgIds);
        // The key is the org id text followed directly by the template id text, with no separator,
        // and readers must build it the same way. toMap throws IllegalStateException if two
        // executing records give the same key.
        Map<String, DynamicObject> excuting2Dys = excutingRds.stream().collect(Collectors.toMap(k -> k.getString("org") + k.getString("template.id"), v -> v));


        //报表组织 -> 存储组织
        Map<Long, Long> org2_sorgs = orgDys.stream().collect(Collectors.toMap(k->k.getLong("id"), v -> v.getLong("copyfrom") == 0 ? v.getLong("id") : v.getLong("copyfrom")));


        //提交使用
        ThreadCache.put("ReportServiceHelper.verifySubmitStatusAboutLedger",  id2Tmps);

        //退回校验使用
        ThreadCache.put("ReportListPlugin.verifyBackStatus",  orgId2Dys);

        //是否开始执行校验
        ThreadCache.put("ReportListPlugin.checkIsExcute", excuting2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute_org2_sorgs", org2_sorgs);
    }


    //完成 取消 退回 提交 基本逻辑过程都一致 ，只要一个方法封装。
    private void verifyCompleteStatus(BCMOperationResult operationResult, DynamicObject template, String status, List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt, String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName, CheckResultenum result, List<String> CheckErrorTemplateName, AtomicBoolean flag, List<DynamicObject> NotSaveTemplate, List<String> WrongStatusTemplateName,String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        long modelId = this.getModelId();
        Map<String,Object> temp = ReportServiceHelper.getMap(template);
        String message = null;
        if (isDoCt) {
            // The isContinue passed in is replaced here. A cycle table already in COMPLETE or
            // COMMIT stops this report and records the table name and message.
            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if(!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message,opName);
            }

        }
        if(isContinue) {
            if (result == CheckResultenum.FAIL) {
                CheckErrorTemplateName.add(template.getString("template.name"));
                flag.set(true);
            } else {
                message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, isContinue, cycleTableName);
                if (message != null) {
                    dealOperationResult(operationResult, message,opName);
                } else {
                    // Only WEAVING or BACK reports count as succeeded. UNWEAVE (not saved) reports
                    // are collected so that mergeOperationResult does not let them block the cycle
                    // table, and any other status is treated as wrong.
                    if (ReportStatusEnum.WEAVING.status().equals(status) || ReportStatusEnum.BACK.status().equals(status)) {
                        successIds.add(reportid);
                        operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                    } else {
                        if (ReportStatusEnum.UNWEAVE.status().equals(status)) {
                            NotSaveTemplate.add(template);
                        } else {
                            WrongStatusTemplateName.add(template.getString("template.name"));
                            // This overwrites the shared flag, so the last report handled decides
                            // its value. It stays false only for a COMPLETE or COMMIT report
                            // inside a cycle-table operation, and only those ids go to
                            // successIdsForCt.
                            flag.set(!ReportStatusEnum.COMPLETE.status().equals(status) && !ReportStatusEnum.COMMIT.status().equals(status) || !isDoCt);
                            if (!flag.get()) {
                                successIdsForCt.add(reportid);
                            }
                        }
                    }
                }
            }
        }
    }

    //取消 基本逻辑过程都一致 ，只要一个方法封装。
    private void verifyCancelStatus(BCMOperationResult operationResult, DynamicObject template, String status, List<Object> successIds, Long reportid, boolean isContinue, boolean isDoCt, String cycleTableName, Set<String> wrongStatusCycleTableName,String opName) {
        // For a cycle-table operation only the wrong-status table name is recorded. No service
        // check runs and no success id is added here.
        if(isDoCt){
            //对数据权限校验结果进行统计
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
            }
        }else{
            DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
            // The property name is resolved per template through getDTProperty, so the same code
            // works for whichever entity layout the row comes from.
            long entityId =  template.getLong(this.getDTProperty("bcm_reportlistentity", "entity.id",template)); //必然有entity字段
            long modelId = this.getModelId();
            DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, entityId, template.getString(this.getDTProperty("bcm_reportlistentity","currency.number",template)));
            Map<String,Object> temp = ReportServiceHelper.getMap(template);
            //对数据权限校验结果进行统计
            if (!isContinue) {
                String message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message,opName);
            } else {
                String warningInfo = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo,opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    //完成 取消 退回 提交 基本逻辑过程都一致 ，只要一个方法封装。
    private void verifyBackStatus(BCMOperationResult operationResult, DynamicObject template, String status, List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt, String cycleTableName, Set<String> wrongStatusCycleTableName, Set<String> failCtList,String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        long modelId = this.getModelId();
        long eneityId = template.getLong("entity.id");
        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, eneityId, template.getString("currency.number"));
        // When the batch map from initBatchOperationData is present, the entity must be in it, or
        // dy is null and the getLong below throws. Without the batch map, each entity is loaded
        // once and cached under its id text for the rest of the thread.
        Object orgId2Dys = ThreadCache.get("ReportListPlugin.verifyBackStatus");
        DynamicObject dy = orgId2Dys == null ?  ThreadCache.get((eneityId + ""), () -> {
            return BusinessDataServiceHelper.loadSingle(eneityId, "bcm_entitymembertree");})
                : ((Map<Long, DynamicObject>)orgId2Dys).get(eneityId);

        long pid = dy.getLong("parent.id");

        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The CM021 syncrptcommit parameter is read once per model per thread. When it is on, the
        // permission check includes the parent org; otherwise 0L is passed instead of a parent.
        boolean boolFiledParam = ThreadCache.get("CM021_P1_" + modelId,
                 () ->  {return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber(),"syncrptcommit");});
        if(boolFiledParam){
            MemberPermHelper.checkEntityMemberPerm(pid, eneityId, modelId, dimensionId);
        }else{
            MemberPermHelper.checkEntityMemberPerm(0L, eneityId, modelId, dimensionId);
        }


        if (isDoCt) {
            // A cycle table can only be sent back from COMMIT. Other statuses put its name in both
            // wrongStatusCycleTableName and failCtList.
            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if(!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                failCtList.add(cycleTableName);
            }

        }  else {
            Map<String,Object> temp = ReportServiceHelper.getMap(template);
            //对数据权限校验结果进行统计
            if (!isContinue) {
                //此处不记录套表信息
                String message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message,opName);
            } else {
                this.buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo,opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    //完成 取消 退回 提交 基本逻辑过程都一致 ，只要一个方法封装。
    private void verifySubmitStatus(BCMOperationResult operationResult, DynamicObject template, String status, List<Object> successIds, Long reportid, boolean isContinue, boolean isDoCt, String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(this.getModelId(), template.getLong("entity.id"), template.getString("currency.number"));
        Map<String,Object> temp = ReportServiceHelper.getMap(template);
        if(isContinue) {
            // Only reports in COMPLETE status can be submitted.
            if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
                // A COMMIT report in a cycle-table operation is still reported as not submittable,
                // but its id is kept for the cycle-table result.
                if (ReportStatusEnum.COMMIT.status().equals(status) && isDoCt) {
                    successIdsForCt.add(reportid);
                }

                dealOperationResult(operationResult, String.format(ResManager.loadKDString("%s:只可上报编制完成状态的报表。","ReportListPlugin_114","fi-bcm-formplugin",new Object[0]), template.getString("template.name")),opName);
            } else {
                this.buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifySubmitStatus(temp, status, this.getModelId(), this.getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, this.getModel().getValue("cslscheme"), isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo,opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }else{
            wrongStatusCycleTableName.add(cycleTableName);
            String message = ReportServiceHelper.verifySubmitStatus(temp, status, this.getModelId(), this.getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, this.getModel().getValue("cslscheme"), isContinue, cycleTableName);
            dealOperationResult(operationResult, message,opName);
        }
    }

    private String getSuccessMsgFromTemplate(DynamicObject template) {
        BigDecimal versionnumber = template.getBigDecimal("template.versionnumber");
        // A missing version shows as V1.0. Otherwise one decimal is kept with half-up rounding, so
        // 2 gives V2.0 and 1.25 gives V1.3. The default locale sets the decimal separator.
        String version = versionnumber == null ?"V1.0" : String.format("V%.1f",versionnumber);
        return template.getString("entity.name") + " " + template.getString("template.name") + " "+version;
    }


    /**
     * 合并套表操作与报表操作结果
     * @param orgCtCheckTemplateResult 重写操作结果的校验时，需更新失败对象的列表
     * @param temNameMap 记录各个报表模板名称
     * @param allCtNameMap 记录各个套表名称
     * @param NotSaveTemplate 未保存的报表不阻止套表的退回、提交、完成状态的改变
     */
    private void mergeOperationResult(Map<Pair<Long, Long>, Set<Long>> pairMap, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult, OperationResult operationResult, Map<Long, String> temNameMap, Map<Long, String> allCtNameMap, List<DynamicObject> NotSaveTemplate,  Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult, Set<String> wrongStatusCycleTableName, Set<String> failCtList) {
        // This does nothing unless the list is in cycle-table view with cycle-table status shown.
        if(this.isCycleTablesView() && this.isShowCTStatus()){
            // This groups the ids of unsaved templates by org id, so each cycle table can skip its
            // own unsaved reports.
            Map<Long,List<Long>> notSaveTemplateMap = new HashMap<>(16);
            if (!NotSaveTemplate.isEmpty()) {
                //每个组织下套表所拥有的报表模板
                NotSaveTemplate.forEach(dynamicObject -> {
                    long entityId = dynamicObject.getLong("entity.id");
                    if(!notSaveTemplateMap.containsKey(entityId)){
                        notSaveTemplateMap.put(entityId,new ArrayList<>(16));
                    }
                    List<Long> list = notSaveTemplateMap.get(entityId);
                    long templateId = dynamicObject.getLong("template.id");
                    list.add(templateId);
                });
            }
            //报表操作结果
            orgCtTemplateResult.entrySet().forEach(entry ->{
                Pair<Object, Object> key = entry.getKey();
                //去除所有组织中套表不存在的下属报表组织
                if(pairMap.containsKey(key)){
                    Long orgId = (Long) key.p1;
                    List<Long> notSaveTemplates = new ArrayList<>(16);
                    if(notSaveTemplateMap.containsKey(orgId)){
                        notSaveTemplates = notSaveTemplateMap.get(orgId);
                    }
                    Set<Long> templates = pairMap.get(key);
                    Pair<List<Long>, List<Long>> pair = entry.getValue();
                    //每个组织套表,成功操作、失败操作的ID
                    List<Long> successIds = pair.p1;
                    List<Long> errorIds =  pair.p2;
                    List<Long> finalErrorIds = errorIds;
                    StringBuffer errTemplateName = new StringBuffer();
                    List<Long> finalNotSaveTemplates = notSaveTemplates;
                    Pair<List<Long>, List<Long>> finalPair = pair;
                    //报表校验结果
                    Pair<List<Long>, List<Long>> pair1 = orgCtCheckTemplateResult.get(key);
                    //遍历整个套表包含的所有报表的ID
                    templates.forEach(id ->{
                        //该套表中报表既不是未保存也不是成功操作时的ID
                        if(!successIds.contains(id) && !finalErrorIds.contains(id) && !finalNotSaveTemplates.contains(id)){
                            String name = "";
                            if(temNameMap.containsKey(id)){
                                //报表名称
                                name = temNameMap.get(id);
                            }
                            // Each name is followed by a comma, including the last one. An id with
                            // no known name adds an empty entry.
                            errTemplateName.append(name).append(",");
                            //更新校验失败操作的报表ID
                            if(pair1 != null){
                                pair1.p2.add(id);
                            }
                        }
                    });
                    //更新校验失败操作的套表下报表ID
                    orgCtCheckTemplateResult.put(key,pair1);
                    //存在管理范围外的操作
                    if(errTemplateName.length() != 0){
                        String errCtName = "";
                        //套表名
                        if(allCtNameMap.containsKey(key.p2)){
                            errCtName = allCtNameMap.get(key.p2);
                        }
                        // No permission error is added for a cycle table already reported with a
                        // wrong status. After the error is added, the name is taken out of
                        // failCtList.
                        if (!wrongStatusCycleTableName.contains(errCtName)){
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("“%1$s”套表下存在您无编辑权限的报表“%2$s”，套表操作失败。","ReportListPlugin_107","fi-bcm-formplugin",new Object[0]), errCtName, errTemplateName));
                            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                            operationResult.addErrorInfo(operateErrorInfo);
                            failCtList.remove(errCtName);
                        }
                    }
                    //更新套表下的报表操作成功ID、失败ID
                    errorIds = templates.stream().filter(id -> !successIds.contains(id)).collect(Collectors.toList());
                    pair = Pair.onePair(successIds,errorIds);
                }
            });
        }

    }


    /***
     * 预处理数据：准备周期表下，组织可查询模板映射关系数据。
     */
    private Map<Pair<Long, Long>/* orgId, cycleTableId */, Set<Long>/* orgId可查询模板*/> preDataForCtView(Set<Long> orgrange,
                                                                                              Map<Long, String> temNameMap/*模板权限到数据权限展示用*/) {
        Map<Pair<Long, Long>, Set<Long>> map = new HashMap<>(16);
        // Outside the cycle-table view with status shown, an empty map is returned.
        if (isShowCTStatus() && isCycleTablesView()) {
            QFilter filter = new QFilter("id", "in", getSelectedPks());
            BillList billList = getView().getControl("billlistap");
            Map<Long/*entity*/, List<Long>/*cycleTableId*/> orgCtMap = new HashMap<>(16);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), "cycletable.id,entity.id",
                    new QFilter[]{ filter });
            if (!dynamicObjectCollection.isEmpty()) {
                Set<Long> ctSet = new HashSet<>(16);
                dynamicObjectCollection.forEach(dyo -> {
                    long ctId = dyo.getLong("cycletable.id");
                    ctSet.add(ctId);
                    long entityId = dyo.getLong("entity.id");
                    // Entity ids are reduced to their base member, so rows for different members
                    // of the same org merge under one key.
                    entityId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                    if (!orgCtMap.containsKey(entityId)) {
                        orgCtMap.put(entityId, new ArrayList<>(16));
                    }
                    List<Long> ctList = orgCtMap.get(entityId);
                    ctList.add(ctId);
                });
                //所有模板
                Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
                //模板分发并过滤无权限模板
                Map<Long, Set<Long>> disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                disMaps = delNoOrgMember(disMaps, orgrange);
                Set<Long> tempIds = disMaps.keySet();
                //模板版本号+当前权限
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);
                if (f7IdMap != null) {
                    Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"),
                            f7IdMap.get("periodf7id"), tempIds);
                    List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
                    // Source templates are swapped for the ids valid for the current model, year
                    // and period, and only those are checked against the view dimensions.
                    rTempIds = new HashSet<>(source2Right.values());
                    List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
                    //按权限剔除无权限的模板
                    for (TemplateModel templateModel : templateModelList) {
                        // A template is kept only when this check returns false and it is not a
                        // query-only template; kept ones also get their name recorded in
                        // temNameMap.
                        boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
                        if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                            temNameMap.put(templateModel.getId(), templateModel.getName());
                        } else {
                            rTempIds.remove(templateModel.getId());
                        }
                    }
                }
                //周期表下分配模板
                Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), ctSet);
                // rTempIds and disMaps are reassigned above, so effectively final copies are
                // needed inside the lambdas.
                Set<Long> finalRTempIds = rTempIds;
                Map<Long, Set<Long>> finalDisMaps = disMaps;
                orgCtMap.entrySet().forEach(entry -> {
                    Long orgId = entry.getKey();
                    List<Long> value = entry.getValue();
                    cycleTablesDetail.entrySet().forEach(entry1 -> {
                        Long ctId = entry1.getKey();
                        if (value.contains(ctId)) {
                            Set<Long> finaTemplates = new HashSet<>(16);
                            Set<Long> tempSet = entry1.getValue().stream().filter(id -> finalRTempIds.contains(id)).collect(Collectors.toSet());
                            tempSet.forEach(id -> {
                                if (finalDisMaps.get(id) != null && finalDisMaps.get(id).contains(orgId)) {
                                    finaTemplates.add(id);
                                }
                            });
                            // A pair is stored even when no template is left, so an empty set
                            // means the cycle table applies to the org but nothing in it is
                            // visible.
                            map.put(Pair.onePair(orgId, ctId), finaTemplates);
                        }
                    });
                });
            }
        }
        return map;
    }

    /**
     * 权重性业务：提交或回退
     */
    private void actionCommitOrCallback(String actionId, Object[] PKS) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rptdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only the first selected key is used, so PKS must hold at least one element; entity,
        // fyear and period must be present in the data and parse as numbers.
        Map<String, String> data = ReportServiceHelper.getDataMap(Long.valueOf(PKS[0].toString()));
        Object currency = DimensionUtil.getOrgCurrency((DynamicObject) getModel().getValue("currency"), Long.valueOf(data.get("entity")),
                Long.valueOf(data.get("fyear")), Long.valueOf(data.get("period")));
        // The org currency is added before the status check so the dialog gets it in its
        // serialized data.
        data.put("currency", currency.toString());
        // 校验报表状态
        if (checkReportStatus(actionId, data)) {
            formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
            // The action id is the callback key, so the close handler can tell submit from reject.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 校验报表状态是否可提交/打回
     *
     * @param actionId action id
     * @param data     报表数据
     * @return true:通过 false：未通过
     */
    private boolean checkReportStatus(String actionId, Map<String, String> data) {
        // Submit needs a completed report; any other action id is treated as a reject and needs a
        // submitted report.
        if ("commit_callback".equals(actionId)) {
            if (!ReportStatusEnum.COMPLETE.status().equals(data.get("reportstatus"))) {
                getView().showTipNotification(ResManager.loadKDString("只可上报编制完成状态的报表。", "ReportListPlugin_39", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        } else {
            if (!ReportStatusEnum.COMMIT.status().equals(data.get("reportstatus"))) {
                getView().showTipNotification(ResManager.loadKDString("只可打回已上报状态的报表。", "ReportListPlugin_43", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private void autoCommitOrgProcess(Set<Long> orgIds) {
        if (!isCycleTablesView() || !isShowCTStatus()) {
            return;
        }
        // Auto-submit runs only when model parameter CM036 is on and the user-task tab is not the
        // active one.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM036") && !isTabUserTask()) {
            Map<Long, Set<Long>> cycleTablesDisByOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgIds);
            Map<Long, Set<Long>> map = new HashMap<>(cycleTablesDisByOrg.size());
            Set<Long> ctSet = new HashSet<>(16);
            QFilter qFilter = new QFilter("belongtask", "=", CycleTableTaskEnum.ONLYREJECT.getCode());
            qFilter.and("model", "=", getModelId());
            HashMap<String, Long> f7id = getF7id(null);
            if (f7id != null) {
                qFilter.and("scenario", "=", f7id.get("scenariof7id"));
            }
            // Cycle tables of the only-reject task in this model, narrowed to the current scenario
            // when the F7 values are present; with none there is nothing to submit.
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("bcm_cycletable", new QFilter[]{qFilter}, "number", -1);
            if (list.isEmpty()) {
                return;
            }
            //组织周期表作用关系，作用周期表为仅打回任务。
            cycleTablesDisByOrg.forEach((orgId, ctIds) -> {
                if (ctIds != null && !ctIds.isEmpty()) {
                    ctIds.forEach(id -> {
                        if (list.contains(id)) {
                            if (!map.containsKey(orgId)) {
                                map.put(orgId, new HashSet<>(16));
                            }
                            map.get(orgId).add(id);
                            ctSet.add(id);
                        }
                    });
                }
            });
            // Nothing to check when no org is linked to an only-reject cycle table.
            if (ctSet.isEmpty() || map.isEmpty()) {
                return;
            }
            QFilter statusFilter = new QFilter("cycletabstatus", "=", ReportStatusEnum.COMMIT.status());
            QFilter orgFilter = new QFilter("entity", "in", map.keySet());
            QFilter ctQfilter = new QFilter("cycletable", "in", ctSet);
            // Only submitted reports count; a report that is filled in but not submitted still
            // blocks auto-submit.
            DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport", "id,entity.id,cycletable.id",
                    new QFilter[]{ getFilter(getF7id(null)), statusFilter, orgFilter, ctQfilter });
            if (objects == null || objects.isEmpty()) {
                return;
            }
            //只清除已经提交上报的数据，未来填写完不等于提交上报，不应包括在内。
            objects.forEach(dyo -> {
                if (map.get(dyo.getLong("entity.id")) != null) {
                    map.get(dyo.getLong("entity.id")).remove(dyo.getLong("cycletable.id"));
                }
            });
            Set<Long> commitOrgs = new HashSet<>(orgIds.size());
            //仅打回周期表全部已上报的组织。
            map.forEach((key, value) -> {
                if (value == null || value.isEmpty()) {
                    commitOrgs.add(key);
                }
            });
            if (commitOrgs.isEmpty()) {
                return;
            }
            HashMap<String, Long> F7idMap = getF7id(null);
            if (F7idMap == null) {
                return;
            }
            Long modelId = F7idMap.get("modelf7id");
            Long scenarioId = F7idMap.get("scenariof7id");
            Long yearId = F7idMap.get("yearf7id");
            Long periodId = F7idMap.get("periodf7id");
            String modelNumber = MemberReader.findModelNumberById(modelId);
            String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber();
            String yearNumber = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
            String periodNumber = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
            commitOrgs.forEach(orgId -> {
                McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
                String orgNumber = orgNode.getNumber();
                //周期表提交
                FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(scenarioId, sceneNumber),
                        SimpleItem.newOne(yearId, yearNumber), SimpleItem.newOne(periodId, periodNumber));
                List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
                fixedItem.setOrgList(orgList);
                MergeControlService mergeControlService = MergeControlService.getInstance();
                // Orgs whose flow is already submitted are skipped, so repeated runs never submit
                // the same org twice.
                if (!mcStatus.getFlow().isSubmit()) {
                    // Leaf orgs that still need calculation are calculated synchronously first, so
                    // the submit that follows works on calculated figures; parent orgs never get
                    // this step.
                    if (mcStatus.getCalculate().isNeeded() && orgNode.isLeaf()) {
                        MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
                        mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
                    }
                    Map<String, Object> stageConditionMap = new HashMap<>(16);
                    stageConditionMap.put("stepid", null);
                    stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "ReportListPlugin_138",
                            "fi-bcm-formplugin", new Object[0]));
                    // Child orgs are included in the submit.
                    stageConditionMap.put("includeson", "1");
                    stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
                    stageConditionMap.put("isEc", "EC");
                    ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
                    if (!resultBox.isSuccess()) {
                        List<MessageInfo> messageList = resultBox.getMessageList();
                        List<String> errorMsg = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                        // Argument positions 1 to 4 are org, year, period and scenario, and 5 is
                        // the joined error list, matching the placeholders in the text.
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("本位币流程提交失败：%5$s。（组织：%1$s，年：%2$s，期间：%3$s，情景：%4$s）。",
                                        "ReportListPlugin_126", "fi-bcm-formplugin", new Object[0]),
                                orgNode.getName(),
                                MemberReader.findFyMemberById(modelNumber, yearId).getName(),
                                MemberReader.findPeriodMemberById(modelNumber, periodId).getName(),
                                MemberReader.findScenaMemberById(modelNumber, scenarioId).getName(),
                                String.join(",", errorMsg)));
                    } else {
                        getView().showSuccessNotification(String.format(
                                ResManager.loadKDString("本位币流程已经提交（组织：%1$s，年：%2$s，期间：%3$s，情景：%4$s）。",
                                        "ReportListPlugin_99", "fi-bcm-formplugin", new Object[0]),
                                orgNode.getName(),
                                MemberReader.findFyMemberById(modelNumber, yearId).getName(),
                                MemberReader.findPeriodMemberById(modelNumber, periodId).getName(),
                                MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()));
                    }
                }
            });
        }
    }

    public void dealOperationResult(OperationResult operationResult, String message, String title) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(title);
        operateErrorInfo.setMessage(message);
        // The entry is added at error level; the caller decides how the result is shown.
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(operateErrorInfo);
    }

    public void getCtReportRecord(Map<Pair<Object, Object>, DynamicObject> orgCtReportMap,
                                  Map<Pair<Object, Object>, Long> ctOrgRptStatusMap, Map<Long, Long> entityMap, Map<Long, Pair<Long, String>> orgId2CyDys) {
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        BillList billList = getView().getControl("billlistap");
        // True when the cycle-table status view is off; then only template ids are read from the
        // selected rows and the records come from bcm_cycletablereport instead.
        boolean flag = !isShowCTStatus() || !isCycleTablesView();
        String select = "";
        if (flag) {
            select = "template.id";
        } else {
            select = "cycletable,cycletable.id,cycletable.number,cycletable.name,entity.id,template.id,reportstatus,"
                    + "cycletablerpt.id,model.id,scene.id,fyear.id,period.id,currency.id";
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), select,
                new QFilter[]{ filter });
        List<DynamicObject> objectList = dynamicObjectCollection.stream().collect(Collectors.toList());
        if (flag) {
            Set<Long> ids = new HashSet<>(dynamicObjectCollection.size());
            dynamicObjectCollection.forEach(dynamicObject -> ids.add(dynamicObject.getLong("template.id")));
            QFilter templateFilter = new QFilter("report_entry.template.id", "in", ids);
            QFilter orgFilter = new QFilter("entity.id", "in", entityMap.values());
            DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
            // 是否是报表填报币种
            boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
            QFilter currencyfilter = null;
            // 非公币报表的过滤当前查询币种的过滤 or 公币才全部过滤
            if (!isEcCurrency) {
                currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
            } else {
                // Always-true condition keeps the filter array free of null when no currency
                // filter applies.
                currencyfilter = new QFilter("1", "=", 1);
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport", (String) ("id,entity,entity.id,cycletable,cycletable.name,"
                    + "cycletabstatus,report_entry,report_entry.template,currency.id"), (QFilter[]) new QFilter[]{templateFilter,getFilter(getF7id(null)), orgFilter, currencyfilter});
            // The list is replaced by a copy of the loaded records; the copy from Arrays.asList is
            // fixed-size.
            objectList.clear();
            objectList = Arrays.asList(objects.clone());
            // For EC or DC, only records in the org's own currency (p1 of orgId2CyDys) are kept;
            // orgs missing from that map are dropped.
            if (isEcCurrency) {
                objectList = objectList
                                .stream().filter(
                                        dyn -> orgId2CyDys.get(dyn.getLong("entity.id")) != null && orgId2CyDys.get(dyn.getLong("entity.id")).p1 == dyn.getLong("currency.id"))
                                .collect(Collectors.toList());
            }
        }
        objectList.forEach(dynamicObject -> {
            Long ctId = dynamicObject.getLong("cycletable.id");
            // Records without a cycle table carry no status and are skipped.
            if (ctId == null || ctId == 0L) {
                return;
            }
            Long orgId = dynamicObject.getLong("entity.id");
            // In the cycle-table view the row's entity id is mapped through entityMap before it is
            // used as a key.
            if (!flag) {
                orgId = entityMap.get(orgId);
            }
            orgCtReportMap.put(Pair.onePair(orgId, ctId), dynamicObject);
            // 周期表可以维护模板列表
            Set<Long> templateIdSet = this.getSelectTemplateIdSet(ctId.toString());
            // Outside the cycle-table view, when no template list is kept for the cycle table, the
            // templates of the report entries are used instead.
            if (!this.isCycleTablesView() && (templateIdSet == null || templateIdSet.isEmpty())
                    && dynamicObject.getDynamicObjectCollection("report_entry") != null) {
                templateIdSet = new HashSet<>(16);
                for (DynamicObject dyo : dynamicObject.getDynamicObjectCollection("report_entry")) {
                    templateIdSet.add(dyo.getLong("template.id"));
                }
            }
            if (!templateIdSet.isEmpty()) {
                for (Long id : templateIdSet) {
                    // Keyed by org and template; if a template sits in several cycle tables of one
                    // org, the last record read wins.
                    ctOrgRptStatusMap.put(Pair.onePair(orgId, id), dynamicObject.getLong("cycletable.id"));
                }
            }
        });
    }


	/**
	 * 循环表报表在编制完成、取消编制完成、上报、打回后更新状态并记录日志
	 */
	private void actionCompleteForCtrpt(ReportStatusEnum reportStatus, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
										Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, List<Object> successIds, Set<Long> orgSet, String itemkey) {
		// With no check results, the method returns early. It writes no log, leaves
		// billlist_chose_cache in place and does not refresh the list.
		if (orgCtCheckTemplateResult == null || orgCtCheckTemplateResult.isEmpty()) {
			return;
		}
		// 循环表模板下必须通过全部审核的报表才算成功
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bcm_reportentity", "id,template.id", new QFilter("id", "in", successIds).toArray());
		List<DynamicObject> notSaveCtFail = new ArrayList<>(16);
		List<DynamicObject> notSaveCt = new ArrayList<>(16);
		List<Long> saveCtFail = new ArrayList<>(16);
		List<Long> saveCtFailAll = new ArrayList<>(16);
		List<Long> saveCt = new ArrayList<>(16);
		// Only pairs whose checks all passed get an entry here. The same map is passed to every
		// save and update call below.
		Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList = new HashMap<>(16);
		List<String> failCtNumberList=new ArrayList<>(16);
		orgCtCheckTemplateResult.entrySet().forEach(entry -> {
			Pair<Object, Object> pair = entry.getKey();
			List<Long> failList = entry.getValue().p2;
			List<Long> successList = entry.getValue().p1;
			// Pairs with neither passed nor failed checks are skipped entirely, so they are
			// neither saved nor logged as failed.
			if (failList.isEmpty() && successList.isEmpty()) {
				return;
			}
			DynamicObject dynamicObject = orgCtReportMap.get(pair);
			// A cycletablerpt.id of 0 means no cycle-table report record exists yet for this org
			// and cycle-table pair, so the pair is saved as a new record instead of having its
			// status updated.
			boolean isNotExitCtreport = dynamicObject.getLong("cycletablerpt.id") == 0;
			if (failList.isEmpty()) {
				if (!orgCtReportList.containsKey(pair)) {
					orgCtReportList.put(pair, new ArrayList<>(16));
				}
				// 构建审核通过的报表记录
				successList.forEach(id -> orgCtReportList.get(pair).add(objectMap.get(id)));
				if (isNotExitCtreport) {
					notSaveCt.add(dynamicObject);
				} else {
					saveCt.add(dynamicObject.getLong("cycletablerpt.id"));
				}
			} else {
				if (successList.isEmpty()) {
				    failCtNumberList.add(dynamicObject.getString("cycletable.number"));
					if (isNotExitCtreport) {
						notSaveCtFail.add(dynamicObject);
					} else {
						saveCtFailAll.add(dynamicObject.getLong("cycletablerpt.id"));
					}
				} else {
				    failCtNumberList.add(dynamicObject.getString("cycletable.number"));
					if (isNotExitCtreport) {
						notSaveCtFail.add(dynamicObject);
					} else {
						saveCtFail.add(dynamicObject.getLong("cycletablerpt.id"));
					}
				}
			}
		});
		if (!saveCtFailAll.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFailAll.toArray(), CheckResultEnum.FAIL.index, orgCtReportList);
		}
		if (!notSaveCtFail.isEmpty()) {
			ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCtFail, ReportStatusEnum.WEAVING, orgCtReportList);
		}
		if (!notSaveCt.isEmpty()) {
			ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCt, ReportStatusEnum.COMPLETE, orgCtReportList);
		}
		if (!saveCtFail.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFail.toArray(), CheckResultEnum.OTHER.index, orgCtReportList);
		}
		if (!saveCt.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCt.toArray(), CheckResultEnum.SUCCESS.index, orgCtReportList);
		}
		String billChoseCache = (String) this.getPageCache().get("billlist_chose_cache");
		// Without a cached selection no operation log is written, but statuses are still updated
		// above.
		if (StringUtils.isNotEmpty(billChoseCache)) {
			Map<String, ArrayList<Object>> listMap = (Map<String, ArrayList<Object>>) SerializationUtils.fromJsonString(billChoseCache, Map.class);
			List<Object> selectIds = new ArrayList<>(16);
			String yearNum=((DynamicObject)getModel().getValue("year")).getString("number");
			String periodNum=((DynamicObject)getModel().getValue("period")).getString("number");
			Iterator<Map.Entry<String, ArrayList<Object>>> it = listMap.entrySet().iterator();
			while(it.hasNext()){
				selectIds.add(it.next().getKey());
			}
			for(Object selectId : selectIds){
				// Only selection entries with exactly five values are logged as cycle-table rows.
				// Index 0 holds the org, 2 the number and 3 the name.
				boolean isCt =listMap.get(selectId.toString()).size()==5;
				if(isCt){
					Object org=listMap.get(selectId.toString()).get(0);
					Object number=listMap.get(selectId.toString()).get(2);
					Object name=listMap.get(selectId.toString()).get(3);
					if("baritemap_cancel".equals(itemkey)) {
						// Success or failure in the log depends only on whether the cycle-table
						// number is in failCtNumberList. A number that failed under any org is
						// logged as failed for every selected row with that number.
						if(!failCtNumberList.contains(number)){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("取消编制完成","ReportListPlugin_38", "fi-bcm-formplugin","cancelComplete"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,取消编制完成成功","ReportListPlugin_53", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
						else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("取消编制完成","ReportListPlugin_38", "fi-bcm-formplugin","cancelComplete"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,取消编制完成失败","ReportListPlugin_54", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
					}
					if("baritemap_ok".equals(itemkey)) {
						if(!failCtNumberList.contains(number)){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成","ReportListPlugin_36", "fi-bcm-formplugin","complete"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,编制完成成功","ReportListPlugin_55", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
						else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成","ReportListPlugin_36", "fi-bcm-formplugin","complete"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,编制完成失败","ReportListPlugin_56", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
					}
					if("baritemap_submit".equals(itemkey)) {
						if(!failCtNumberList.contains(number)){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("上报","ReportListPlugin_40", "fi-bcm-formplugin","submit"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,上报成功","ReportListPlugin_139", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
						else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("上报","ReportListPlugin_40", "fi-bcm-formplugin","submit"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,上报失败","ReportListPlugin_140", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
					}
					if("baritemap_return".equals(itemkey)) {
						if(!failCtNumberList.contains(number)){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("打回","ReportListPlugin_44", "fi-bcm-formplugin","return"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回成功","ReportListPlugin_45", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
						else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("打回","ReportListPlugin_44", "fi-bcm-formplugin","return"),
											new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回失败","ReportListPlugin_46", "fi-bcm-formplugin",
												OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] { yearNum, periodNum, org, number, name})));
						}
					}
				}
			}
		}
		// The selection cache is cleared even when it was empty, so a later call cannot log the
		// same selection again.
		this.getPageCache().remove("billlist_chose_cache");

		// Auto-commit runs only on submit, and only when at least one existing record passed every
		// check. Pairs saved as new COMPLETE records do not trigger it.
		if ("baritemap_submit".equals(itemkey) && !saveCt.isEmpty()) {
			autoCommitOrgProcess(orgSet);
		}
		refreshList();
	}

	/**
	 * Returns entity.copyfrom when it is non-zero, otherwise entity.id.
	 */
	public Long entityStoredOrShared(DynamicObject template) {
		if(template.getLong("entity.copyfrom") !=0){
			return template.getLong("entity.copyfrom");
		} else {
			return template.getLong("entity.id");
		}
	}


	/**
	 * Applies the new status to the reports that passed, then collects per-row errors, shows the
	 * result, refreshes the views and writes one operation log per cached selection.
	 */
	private void actionComplete(List<Object> successIds, List<String> WrongStatusTemplateName,
			List<String> CheckErrorTemplateName, OperationResult operationResult, ReportStatusEnum reportStatus,
			String itemkey, Set<String> wrongStatusCycleTableName, Set<String> failCtList, Map<String, String> data) {
		List<String> tipMsg = new ArrayList<>(10);
		String opName = getPageCache().get("opName");
		if (!successIds.isEmpty()) {
			// The status update, the description save and the task sync share one transaction. Any
			// failure rolls all of them back and is rethrown as a KDBizException carrying only the
			// message.
			try (TXHandle tx = TX.required()) {
				try {
					tipMsg = ReportServiceHelper.updateReportStatus(reportStatus, successIds.toArray());

					if (((itemkey.equals("baritemap_submit")) || (itemkey.equals("baritemap_return")))
							&& data != null) {
						ReportServiceHelper.updateDescription(successIds.toArray(), data);
						ReportServiceHelper.saveDescriptionData(getModelId(), successIds.toArray(), data, itemkey);
					}

					// The task sync only needs the ids, so each record is a new "bcm_reportentity"
					// object with just "id" set.
					DynamicObject[] successRec = new DynamicObject[successIds.size()];
					for (int i = 0; i < successIds.size(); i++) {
						DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
						report.set("id", successIds.get(i));
						successRec[i] = report;
					}

					MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
				} catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
		}

		// This runs even when nothing succeeded, and outside the transaction above. An error it
		// returns is added to the operation result rather than thrown.
		if ((itemkey.equals("baritemap_submit")) || (itemkey.equals("baritemap_return"))) {
			long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
			String errorMsgByUsertask = TaskReportHelper.commitByUserTask(orgId, isTabUserTask(), this.getPageCache(),
					"baritemap_submit".equals(itemkey));
			if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
				dealOperationResult(operationResult, errorMsgByUsertask, opName);
			}
		}

		int error = 0;
		for (String ss : WrongStatusTemplateName) {
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setTitle(opName);
			operateErrorInfo.setMessage(String.format(
					ResManager.loadKDString(" %s:只可对状态为编制中、已打回的报表执行编制完成操作。", "ReportListPlugin_51",
							"fi-bcm-formplugin", new Object[0]),
					ss));
			operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
			operationResult.addErrorInfo(operateErrorInfo);
		}
		for (String ss : CheckErrorTemplateName) {
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setTitle(opName);
			operateErrorInfo.setMessage(String.format(
					ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportListPlugin_52",
							"fi-bcm-formplugin", new Object[0]),
					ss));
			operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
			operationResult.addErrorInfo(operateErrorInfo);
		}
		// Counts every selected row that did not succeed. For example, 5 selected rows with 3
		// successes gives 2. The loops above add messages only and do not change this count.
		error = getSelectedPks().length - successIds.size();

		for (Object obj : successIds) {
			operationResult.addSuccessPkId(obj);
		}
		String message = null;
		switch (itemkey) {
		case "baritemap_ok":
			message = String.format(ResManager.loadKDString("%s: 只能对状态为未编制、编制中和已打回的套表执行编制完成操作。",
					"ReportListPlugin_91", "fi-bcm-formplugin", new Object[0]), "");
			break;
		case "baritemap_cancel":
			message = String.format(ResManager.loadKDString("%s: 只能对状态为编制完成的套表执行取消编制完成的操作。",
					"ReportListPlugin_92", "fi-bcm-formplugin", new Object[0]), "");
			break;
		case "baritemap_submit":
			message = String.format(ResManager.loadKDString("%s: 只能上报编制完成状态的套表。", "ReportListPlugin_93",
					"fi-bcm-formplugin", new Object[0]), "");
			break;
		case "baritemap_return":
			message = String.format(ResManager.loadKDString("%s: 只能打回已上报状态的套表。", "ReportListPlugin_94",
					"fi-bcm-formplugin", new Object[0]), "");
			break;
		default:
			break;
		}
		if (this.isCycleTablesView() && isShowCTStatus()) {
			error += failCtList.size();
			failCtList.forEach(failNumber -> {
				// Cycle tables already reported in wrongStatusCycleTableName get no generic
				// failure message here. Both groups still raise the error count.
				if ((wrongStatusCycleTableName == null) || (wrongStatusCycleTableName.isEmpty())
						|| (!wrongStatusCycleTableName.contains(failNumber))) {
					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
					operateErrorInfo.setMessage(
							String.format(
									ResManager.loadKDString("套表“%s”：执行失败。", "ReportListPlugin_97",
											"fi-bcm-formplugin", new Object[0]),
									failNumber));
					operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
					operationResult.addErrorInfo(operateErrorInfo);
				}
			});
			for (String ss : wrongStatusCycleTableName) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				// The status message was formatted with an empty argument, so it starts with ": ".
				// Prefixing the table name gives "name: ...".
				operateErrorInfo.setMessage(ss + message);
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
				error++;
			}
		}
		// Pads the success ids with the indexes 0..count-1 so that successes plus errors add up to
		// the bill count. For example, with 5 bills, 2 successes and 1 error, the ids 0 and 1 are
		// added.
		if ((failCtList.isEmpty()) && (this.isCycleTablesView()) && (this.isShowCTStatus())) {
			int count = operationResult.getBillCount() - operationResult.getSuccessPkIds().size()
					- operationResult.getAllErrorInfo().size();
			if (count > 0)
				for (int i = 0; i < count; i++)
					operationResult.addSuccessPkId(i);
		}
		// When this global parameter is on and nothing failed, a brief notification replaces the
		// detailed result dialog.
		boolean skip = ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt");
		if ("baritemap_ok".equals(itemkey)) {
			// In the cycle-table view the error count for "baritemap_ok" is rebuilt from the error
			// infos. Entries whose error code equals the UNWEAVE status do not count, so they
			// alone never block the short success notification.
			if ((this.isCycleTablesView()) && (this.isShowCTStatus())) {
				error = 0;
				for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
					if ((errorInfo.getErrorCode() == null)
							|| (!ReportStatusEnum.UNWEAVE.status().equals(errorInfo.getErrorCode()))) {
						error++;
					}
				}
			}
			if ((skip) && (error <= 0))
				getView().showSuccessNotification(getSuccessPrompt(itemkey));
			else
				ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, getView(), null, error, 5);
		} else {
			// For the other operations, the short notification needs every bill counted as a
			// success.
			if ((skip) && (operationResult.getBillCount() <= operationResult.getSuccessPkIds().size())) {
				getView().showSuccessNotification(getSuccessPrompt(itemkey));
			} else {
				ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, getView(), null);
			}

		}

		if (("baritemap_submit".equals(itemkey)) || ("baritemap_return".equals(itemkey))) {
			String currentTab = getPageCache().get("tabSelected");
			// The tree is refreshed only on the cycle-table tab, or when the user-task tab commits
			// by user task. The bill list below is always refreshed.
			if (((currentTab != null) && ("tabpageap_cycletables".equals(currentTab)))
					|| ((isTabUserTask()) && (TaskReportHelper.isCommitByUserTask()))) {
				refreshTree(this.getModelId());
			}
		}
		refreshBillList(getF7id(null));

		// Tip messages come only from the status update, so they stay empty when nothing
		// succeeded.
		if (("baritemap_submit".equals(itemkey)) && (!tipMsg.isEmpty())) {
			StringBuilder allTipMsg = new StringBuilder();
			for (String msg : tipMsg) {
				allTipMsg.append(msg).append('\n');
			}
			getView().showTipNotification(allTipMsg.toString());
		}
		boolean flag = (this.isCycleTablesView()) && (this.isShowCTStatus());

		HashMap<String, String> reportIdMap = new HashMap<>(16);
		// In the cycle-table view rows come from "bcm_reportentity" by "id"; otherwise they come
		// from "bcm_reportlistentity" by "report.id".
		QFilter filter = new QFilter(flag ? "id" : "report.id", "in", successIds);
		DynamicObjectCollection collection = QueryServiceHelper.query(flag ? "bcm_reportentity" : "bcm_reportlistentity",
				flag ? "template.id,id,entity.number" : "template.id, report.id,entity.number",
				new QFilter[] { filter });
		for (DynamicObject col : collection) {
			// Keys are the template id and the entity number joined by "_", for example "101_E01".
			// A cached row with no report id is looked up by its selection key, so those keys must
			// use the same form.
			reportIdMap.put(String.join("_", new CharSequence[] { col.getString("template.id"),
					col.getString("entity.number") }), flag ? col.getString("id") : col.getString("report.id"));
		}

		List selectIds = new ArrayList();
		String billChoseCache = getPageCache().get("billlist_chose_cache");
		if (StringUtils.isNotEmpty(billChoseCache)) {
			// Each cache entry maps a selection key to [org, report id, number, name], with a
			// fifth element only for cycle-table rows. Rows with five elements get no operation
			// log.
			Map<String, ArrayList<Object>> listMap = (Map) SerializationUtils.fromJsonString(billChoseCache, Map.class);
			Iterator<Map.Entry<String, ArrayList<Object>>> it = listMap.entrySet().iterator();
			while (it.hasNext()) {
				selectIds.add(it.next().getKey());
			}
			// Year and period must be set on the model, because their numbers are read without a
			// null check.
			String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
			String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
			for (Object selectId : selectIds) {
				Object org = listMap.get(selectId.toString()).get(0);
				Object number = listMap.get(selectId.toString()).get(2);
				Object name = listMap.get(selectId.toString()).get(3);

				Object reportId = listMap.get(selectId.toString()).get(1) == null ? reportIdMap.get(selectId.toString())
						: listMap.get(selectId.toString()).get(1);

				// A fifth element marks a cycle-table row.
				boolean isCt = listMap.get(selectId.toString()).size() == 5;

				if (!isCt) {
					if ("baritemap_cancel".equals(itemkey))
						if ((!successIds.isEmpty()) && (reportId != null)
								&& (successIds.toString().contains(reportId.toString())))
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin",
											"cancelComplete"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,取消编制完成成功",
											"ReportListPlugin_53", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
						else
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin",
											"cancelComplete"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,取消编制完成失败",
											"ReportListPlugin_54", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
					if ("baritemap_ok".equals(itemkey))
						if ((!successIds.isEmpty()) && (reportId != null)
								&& (successIds.toString().contains(reportId.toString()))) {
							writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36",
									"fi-bcm-formplugin", "complete"), new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s %4$s %5$s,编制完成成功", "ReportListPlugin_55",
									"fi-bcm-formplugin", OPDescMultiLangEnumBridge.genObjectBridgeArgs(
											new Object[] { yearNum, periodNum, org, number, name })));
						} else
							writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36",
									"fi-bcm-formplugin", "complete"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,编制完成失败",
											"ReportListPlugin_56", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
					if ("baritemap_submit".equals(itemkey))
						if ((!successIds.isEmpty()) && (reportId != null)
								&& (successIds.toString().contains(reportId.toString()))) {
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin",
											"submit"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,上报成功",
											"ReportListPlugin_139", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
						} else
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin",
											"submit"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,上报失败",
											"ReportListPlugin_140", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
					if ("baritemap_return".equals(itemkey))
						if ((!successIds.isEmpty()) && (reportId != null)
								&& (successIds.toString().contains(reportId.toString()))) {
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin",
											"return"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回成功",
											"ReportListPlugin_45", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
						} else
							writeMultiLangLog(
									new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin",
											"return"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回失败",
											"ReportListPlugin_46", "fi-bcm-formplugin",
											OPDescMultiLangEnumBridge.genObjectBridgeArgs(
													new Object[] { yearNum, periodNum, org, number, name })));
				}
			}
		}
		// The selection cache is kept in the cycle-table view and cleared everywhere else.
		if (!flag) {
			getPageCache().remove("billlist_chose_cache");
		}
	}

	/**
	 * The subject is "套表" in the cycle-table view and "报表" otherwise. An unknown key falls back to
	 * the generic "操作成功" text.
	 */
	protected String getSuccessPrompt(String key) {
		String operate = (this.isCycleTablesView()) && (this.isShowCTStatus())
				? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]);
		String message = ResManager.loadKDString("%s操作成功。", "ReportListPlugin_145", "fi-bcm-formplugin", new Object[0]);
		switch (key) {
		case "baritemap_submit":
			message = ResManager.loadKDString("%s上报成功。", "ReportListPlugin_149", "fi-bcm-formplugin", new Object[0]);
			break;
		case "baritemap_cancel":
			message = ResManager.loadKDString("%s取消编制完成成功。", "ReportListPlugin_148", "fi-bcm-formplugin",
					new Object[0]);
			break;
		case "baritemap_ok":
			message = ResManager.loadKDString("%s编制完成成功。", "ReportListPlugin_147", "fi-bcm-formplugin",
					new Object[0]);
			break;
		case "baritemap_return":
			message = ResManager.loadKDString("%s打回成功。", "ReportListPlugin_146", "fi-bcm-formplugin",
					new Object[0]);
			break;
		default:
			break;
		}
		return String.format(message, operate);
	}

	/**
	 * Reuses an open check-report tab keyed by "checkReport" plus the main page id, refreshing and
	 * activating it. Without a main view the key uses this page's id, and a new tab is always
	 * opened.
	 */
	private void actionResult() {
		IFormView mainPageView = getView().getMainView();
		if (mainPageView != null) {
			String pageId = "checkReport" + mainPageView.getPageId();
			IFormView childView = mainPageView.getView(pageId);
			if (childView != null) {
				updateChkReportF7(childView);
				childView.updateView();
				childView.activate();
				getView().sendFormAction(childView);

			} else {
				openNewTabView(pageId);
			}
		} else {
			openNewTabView("checkReport" + getView().getPageId());
		}
		writeOperationLog(ResManager.loadKDString("查看检查报告", "ReportListPlugin_156", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("成功", "ReportListPlugin_157", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Every unset filter value is passed as null except "cslscheme", which is passed as 0. The
	 * model id is sent under both "model" and "KEY_MODEL_ID".
	 */
	private void openNewTabView(String pageId) {
		Object model = getModel().getValue("model");
		Object cslscheme = getModel().getValue("cslscheme");
		Object scenario = getModel().getValue("scenario");
		Object year = getModel().getValue("year");
		Object period = getModel().getValue("period");
		Object currency = getModel().getValue("currency");
		Map<String, Object> values = new HashMap<>();
		values.put("page", "reportlist");
		values.put("model", model == null ? null : ((DynamicObject) model).getString("id"));
		values.put("KEY_MODEL_ID", model == null ? null : ((DynamicObject) model).getString("id"));
		values.put("cslscheme", cslscheme == null ? Long.valueOf(0L) : ((DynamicObject) cslscheme).getString("id"));
		values.put("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
		values.put("year", year == null ? null : ((DynamicObject) year).getString("id"));
		values.put("period", period == null ? null : ((DynamicObject) period).getString("id"));
		values.put("currency", currency == null ? null : ((DynamicObject) currency).getString("id"));
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParams(values);
		showParameter.setPageId(pageId);
		// The new tab is parented to this view's parent when there is one, otherwise to this view.
		if (getView().getParentView() != null)
			showParameter.setParentPageId(getView().getParentView().getPageId());
		else {
			showParameter.setParentPageId(getView().getPageId());
		}
		showParameter.setFormId("bcm_chkspeechlist");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}



    /**
     * Controls whether captions include the period name.
     */

    /**
     * 将当前维度过滤值带入子页面
     */
    private void updateChkReportF7(IFormView childView) {
        Object model = this.getModel().getValue(ReportListPlugin.model);
        Object cslscheme = this.getModel().getValue("cslscheme");
        Object scenario = this.getModel().getValue("scenario");
        Object year = this.getModel().getValue("year");
        Object period = this.getModel().getValue("period");
        this.getModel().getValue("currency");
        IDataModel childViewModel = childView.getModel();
        // Values are set between beginInit and endInit so they are loaded as initial data rather
        // than as user edits.
        childViewModel.beginInit();
        childViewModel.setValue(ReportListPlugin.model, model == null ? null : ((DynamicObject) model).getString("id"));
        // Unlike the other dimensions, an empty scheme is passed as 0 instead of null.
        childViewModel.setValue("cslscheme", cslscheme == null ? Long.valueOf(0L) : ((DynamicObject) cslscheme).getString("id"));
        childViewModel.setValue("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        childViewModel.setValue("year", year == null ? null : ((DynamicObject) year).getString("id"));
        childViewModel.setValue("period", period == null ? null : ((DynamicObject) period).getString("id"));
        childViewModel.endInit();
    }

    private void checkUpChk() {
        List<String> otherDim = Lists.newArrayList(ReportListPlugin.model, "scenario", "year", "period", "currency");
        Map<String, String> map = getCurrentFilterParam(otherDim, "number");
        // A null map means the dimension members are not all chosen. The check is not started.
        if (map == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The consolidation scheme must be selected here, or this call fails.
        long cslschemeId = ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        // 周转模式下进行校验由状态过滤
        if (isCycleTablesView() && isShowCTStatus()) {
            filter.and("reportstatus", "not in", new String[]{ReportStatusEnum.COMPLETE.status(),
                    ReportStatusEnum.COMMIT.status()});
        }
        DynamicObjectCollection reportlist = QueryServiceHelper.query("bcm_reportlistentity", "entity,template,cycletable,template.id,template.number", new QFilter[]{filter});
        CalContext ctx = new CalContext(map.get(ReportListPlugin.model), null, map.get("year"),
                map.get("period"), map.get("scenario"), map.get("currency"));
        ctx.setProperty("selecttemplatelist", reportlist);
        ctx.setProperty("cslSchemeId", cslschemeId);
        ctx.setProperty("reporttype", ReportServiceHelper.getReportType(isCsl(), isCWPReport(), isFromReportQuery()));
        ctx.setProperty("clickCheck", true);
        //将要批量审核的表单编号转为字符串
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(reportlist)) {
            ctx.setProperty("batchChkTmp", reportlist.stream().map(t -> t.getString("template.number")).collect(Collectors.joining(",")));
            ChkCheckTaskHelper.createTask(getPlugin(), Collections.singletonList(ctx), 2);
        }
    }

    private void openNoFinanaialPage(DynamicObject template, String menuPageID, IFormView parentView) {
        //已有非财务数据时以编辑态打开，并带上reportid
        BaseShowParameter base = new BaseShowParameter();
        base.setPageId(menuPageID);
        base.setFormId("bcm_nofinancialentity");
        base.setParentPageId(parentView.getPageId());
        Long NoFinanaialPK = getNoFinanaialPK(template);
        // A non-zero primary key means non-financial data already exists, so the page opens in
        // edit mode on that record. Otherwise it opens without a record id.
        if (NoFinanaialPK != 0) {
            base.setPkId(NoFinanaialPK);
            base.setStatus(OperationStatus.EDIT);
            base.setCustomParam("reportid", template.getLong("report.id"));
        }
        base.setParentFormId(parentView.getEntityId());
        base.setCustomParam("listid", template.getLong("id"));
        base.setCustomParam("template_id", template.getLong("template.id"));
        base.setCustomParam("listPageID", this.getView().getPageId());
        base.setCustomParam("dimensionPk", getDimensionPK(template));
        base.setCaption(String.format(ResManager.loadKDString("编制非财务信息-%s", "ReportListPlugin_58",
                "fi-bcm-formplugin", new Object[0]), template.getString("template.name")));
        base.getOpenStyle().setShowType(ShowType.NewTabPage);
        base.getOpenStyle().setTargetKey("_submaintab_");
        parentView.showForm(base);
        this.getView().sendFormAction(parentView);
    }

    /**
     * 多页签打开报表编制页
     */
    private void openMultTabReportProcessPage(DynamicObject[] templates) {
        // A null selection does nothing; an empty one reaches the openers with empty lists.
        if (templates == null) {
            return;
        }
        List<DynamicObject> notFinList = new ArrayList<>();
        List<DynamicObject> finList = new ArrayList<>();
        for (DynamicObject template : templates) {
            boolean isfintemplate = template.getBoolean("template.isfintemplate");
            boolean isoldtemplate = template.getBoolean("template.isoldtemplate");
            // A single old template anywhere in the selection stops the whole action. No tab is
            // opened, not even for templates already sorted.
            if (isoldtemplate) {
                SaveTemplateUtil.showOldTemplateTips(getModelId(), this.getView());
                return;
            }
            if (isfintemplate) {
                finList.add(template);
            } else {
                notFinList.add(template);
            }
        }
        // 打开非财务表页签
        handleOpenNotFinTemplate(notFinList);

        // 打开财务表页签
        LinkedHashMap<Long, List<DynamicObject>> linkedHashMap = TemplateUtil.groupTemplate(finList, isSelectEntityTab());
        if (linkedHashMap != null) {
            linkedHashMap.forEach((k, v) -> handleOpenFinTemplate(v));
        }
    }

    /**
     * 单页签打开一组报表
     */
    private void handleOpenFinTemplate(Collection<DynamicObject> templates) {
        // 需要预编制的财务表
        AbstractReportPostman postman = null;
        Long templateId = null;
        for (DynamicObject template : templates) {
            if (templateId == null) {
                templateId = template.getLong("template.id");
            }
            // 创建postman
            if (postman == null) {
                // The first template of the group decides the postman type, and with it the sort
                // mode, for the whole group.
                postman = ReportPostmanFactory.getReportPostman(isSelectEntityTab(), template);
            }
            // 将页签和报表的ID放入postman的pairs中
            if (postman.isSortByEntity()) {
                postman.addPair(template.get("template.id"), template.get("report.id"));
            } else {
                postman.addPair(template.get("entity.id"), template.get("report.id"));
            }

            postman.addReportListId(template.getLong("id"));
        }

        // 用于标识打开的填报页，如果相同的pageId存在视为已打开，直接激活
        if (postman != null) {
            String menuPageID = getMenuPageId(postman);
            // 页面互斥隔离标识
            String mutexisolation = menuPageID;
            String openPageId ="";
            //记录点开的什么模式
            String cacheOpenPageId =this.getPageCache().get("openPageId");
            //缓存中有记录且页面已打开时，沿用缓存的页面
            if(StringUtils.isNotEmpty(cacheOpenPageId)&&this.getView()!=null&&this.getView().getMainView()!=null&&this.getView().getMainView().getView(menuPageID)!=null){
                openPageId=cacheOpenPageId;
            }else {
                if (ConfigServiceHelper.getBoolParam(this.getModelId(),"CM055")) {
                    openPageId = "bcm_unrefreshreport"; //参考报表
                    getPageCache().put("openPageId",openPageId);
                } else {
                    openPageId = "bcm_cslreportprocess"; //报表编制页
                    getPageCache().put("openPageId",openPageId);
                }
            }

            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            // Both the open check and the save check must pass before the open lock is taken. If
            // either fails, the user gets a tip and no page is opened or activated.
            if (!BcmDLockUtil.tryOpenReport(menuPageID) || !BcmDLockUtil.tryOpenReportWhenSave(menuPageID)) {
                this.getView().showTipNotification(ResManager.loadKDString("前一报表操作未完成，请稍后重试。", "ReportListPlugin_134",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            BcmDLockUtil.lockOpenReport(menuPageID);
            // For an already open page, the new reports are handed to plugins that implement
            // IIncreaseReportTab, which add them as tabs. No new form is shown.
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                //将要打开的页面 已经打开
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childFormView.getService(FormViewPluginProxy.class);
                // The lambda needs an effectively final copy, because postman is reassigned inside
                // the loop above.
                AbstractReportPostman pm = postman;
                pluginProxy.getPlugIns().forEach(e -> {
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                        ((IIncreaseReportTab) e).increaseReportTab(pm);
                    }
                });
                this.getView().sendFormAction(childFormView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                String selectedNodeId = this.getPageCache().get("entityselectedNodeId");
                formShowParameter.setCustomParam("ruleentity", selectedNodeId);
                // The page is read-only when the period is not a leaf, or when opened from report
                // query.
                formShowParameter.setCustomParam("isonlyquery", String.valueOf(!isLeafPeriod() || isFromReportQuery()));
                formShowParameter.setCustomParam("isselectentitytab", isSelectEntityTab());
                formShowParameter.setPageId(menuPageID);
                if (isCWPReport()) {// 表式调整
                    String moduleName = ResManager.loadKDString("表式调整", "ReportListPlugin_60",
                            "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    formShowParameter.setFormId("bcm_cwpportproces");
                    mutexisolation = "bcm_cwpportproces";
                } else if (isCsl()) { // 合并录入
                    formShowParameter.setFormId(openPageId);
                    String moduleName = ResManager.loadKDString("合并录入", "ReportListPlugin_61",
                            "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    formShowParameter.setCustomParam("processtype", "cste");
                    mutexisolation = "bcm_cslreportprocess";
                } else if (isFromReportQuery()) { // 报表查询
                    formShowParameter.setFormId(openPageId);
                    String moduleName = ResManager.loadKDString("报表查询", "ReportListPlugin_62",
                            "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCustomParam("processtype", "query");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                } else {
                    formShowParameter.setFormId(openPageId);
                    String moduleName = ResManager.loadKDString("报表编制", "ReportListPlugin_63",
                            "fi-bcm-formplugin", new Object[0]);
                    DynamicObject entity = getOpenFormDynamicObject(postman);
                    DynamicObject model = (DynamicObject) this.getModel().getValue(ReportListPlugin.model);
                    String number = model.getString("number");
                    formShowParameter.setCustomParam("model_number", number);
                    formShowParameter.setCaption(surgeCaption(moduleName, entity.getString("name"), postman));
                    if (postman.isSortByEntity()) {
                        formShowParameter.setCustomParam("orgpermvalue",
                                this.getOrgMemberPerm(entity.getString("id")).toString());
                    } else {
                        formShowParameter.setCustomParam("orgpermvalue",
                                this.getOrgMemberPerm(((Pair) postman.getPairs().get(0)).p1.toString()).toString());
                    }
                    formShowParameter.setCustomParam("processtype", "rpt");
                    formShowParameter.setCustomParam("menutype", "report");
                    mutexisolation = "bcm_reportlist";
                }

                formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(this.getModelId()));
                formShowParameter.setCustomParam("mutexisolation", mutexisolation);
                // The postman is passed to the child page as serialized bytes, so it must stay
                // serializable.
                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                if (isCM() && this.getModel().getValue("cslscheme") != null) {
                    formShowParameter.setCustomParam("cslscheme", ((DynamicObject) this.getModel().getValue("cslscheme")).getString("id"));
                }
                formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
                //将页面的组id传递进去
                formShowParameter.setCustomParam("groupId", this.getPageCache().get("groupId"));
                formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "quit_process"));
                // The page opens in the parent view only when both parent and main views exist.
                // Otherwise it opens from this view.
                if (parentView != null && mainPageView != null) {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                } else {
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * 拼装子标签名
     */
    protected String surgeCaption(String moduleName, String caption, AbstractReportPostman postman) {
        // With multi-period open, the period name goes into the caption: "moduleName-periodName :
        // caption". Otherwise it is "moduleName : caption".
        if (isOpenMultiPeriodReport) {
            String modelNum = getModelNum();
            // 获取报表期间的名称
            return String.format("%s-%s : %s",
                    moduleName,
                    MemberReader.findPeriodMemberById(modelNum, (Long) postman.getPeriodPK()).getName(),
                    caption);
        }
        return moduleName + " : " + caption;
    }

    /**
     * 查询打开的form表单信息
     */
    protected DynamicObject getOpenFormDynamicObject(AbstractReportPostman pm) {
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=", ConvertUtil.convertObjToLong(pm.getSortViewPK()))});
        // Template rows are returned as queried. Other sort entities go through org-version
        // filtering.
        if (("bcm_templateentity").equals(pm.getTabSort().getEntityNumber())) {
            return entity;
        } else {
            DynamicObject year = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObjectCollection dys = new DynamicObjectCollection();
            dys.add(entity);
            // Version filtering needs year, period and scenario. If any one is empty, the
            // filtering is skipped.
            if (year != null && period != null && scene != null) {
                EntityVersioningUtil.filterVersionOrgTree(dys, this.getModelId(), year.getLong("id"), period.getLong("id"), scene.getLong("id"));
            }
        }
        return entity;
    }

    /**
     * 打开选中的非财务表
     */
    private void handleOpenNotFinTemplate(List<DynamicObject> templates) {
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        for (DynamicObject template : templates) {
            // Plain string concatenation: template 10, parent page "p" and entity 20 give "10p20".
            // One tab is kept per template, entity and parent page.
            String menuPageID = template.get("template.id") + parentView.getPageId() + template.getLong("entity.id");
            if (mainPageView.getView(menuPageID) == null) {
                openNoFinanaialPage(template, menuPageID, parentView);
            } else {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }
    }

    /**
     * 生成填报页的页面标识
     */
    protected String getMenuPageId(AbstractReportPostman pm) {
        // The same prefix, sort key, list page and dimension numbers always give the same id, so a
        // repeat open activates the existing tab instead of adding a second one. For example,
        // "Prefix_Ent_" + 1001 + "p1" + "S-Y-P-C" gives "Prefix_Ent_1001p1S-Y-P-C".
        return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + this.getView().getPageId() + isolationByPageFilterInfo(pm);
    }

    /**
     * 将过滤条件加入到页面标识中，实现过滤条件页面隔离
     */
    private String isolationByPageFilterInfo(AbstractReportPostman pm) {
        // Order is scenario, year, period, currency, joined with '-', e.g. "S-Y-P-C". Changing the
        // order changes every page id.
        String modelNum = ((DynamicObject) this.getModel().getValue(ReportListPlugin.model)).getString("number");
        List<String> otherDim = Lists.newArrayList(
                MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber());
        return Joiner.on('-').join(otherDim);
    }

    /**
     * 侧边导航页面隔离前缀
     */
    private String getMenuPagePrefix() {
        // Keeps entity-tab and template-tab page ids apart when the PKs are the same.
        return isSelectEntityTab() ? "Prefix_Ent_" : "Prefix_Template_";
    }



	/**
	 * Dispatches on the action id of a closed child page or task and shows the outcome, writes the
	 * operation log or refreshes the list.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object data = evt.getReturnData();

		// Read before the switch. convert_confirm and mergeTaskCloseBack dereference these without
		// null checks.
		DynamicObject modelDy = (DynamicObject)getModel().getValue("model");
		DynamicObject sceneDy = (DynamicObject)getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
		// A null action id would throw here, since a switch on a String dereferences it. Cases
		// ending in return skip callbackCopyHis; only quit_process and bcm_confirm_copyhis fall
		// through to it.
		switch (actionId) {

			case "rpaexecuteparam":
				if (data != null && "Start_RPA_OK".equals(data)) {
					// RPA启动成功
					this.getView().showSuccessNotification(ResManager.loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin", new Object[0]));
				}
				return;
			case "calculateTaskCloseBack":
			case "convertTaskCloseBack":
				if(data != null){
					String opName = actionId.equals("convertTaskCloseBack") ?ResManager.loadKDString("折算", "ReportListPlugin_65",
							"fi-bcm-formplugin", new Object[0]):ResManager.loadKDString("计算", "ReportListPlugin_66",
							"fi-bcm-formplugin", new Object[0]);



					Map<String,String> result = (Map<String, String>) data;
					String taskInfoJson = result.get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					Map<String, String> param = getCurrentFilterParam(Lists.newArrayList("scenario", "year", "period"), "number");
					String orgNum = "";
					DynamicObject selectedEntity = getSelectedEntity();
					if(selectedEntity!=null) {
						orgNum =  selectedEntity.getString("number");
					}
					// Prefix is scenario|year|period|org. With no selected entity the org part is
					// empty, for example "A|B|C|： ".
					StringBuilder tips = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", param.get("scenario"), param.get("year"),
							param.get("period"), orgNum));
					if(taskInfo.getJSONObject("data").getBoolean("success")){
						tips.append(String.format(ResManager.loadKDString("报表%s成功。", "ReportListPlugin_67",
								"fi-bcm-formplugin", new Object[0]), opName));
						this.getView().showSuccessNotification(tips.toString());

						String opName_En = actionId.equals("convertTaskCloseBack") ?"covert":"calculate";

						// Both branches log the same description; only the operation name differs
						// between convert and calculate.
						if (actionId.equals("convertTaskCloseBack") ){

							writeMultiLangLog(new OpNameMultiLangEnumBridge("折算", "ReportListPlugin_65",
									"fi-bcm-formplugin", opName_En),new OPDescMultiLangEnumBridge(
									"%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。","ReportListPlugin_671",
											"fi-bcm-formplugin", new String[]{param.get("scenario"), param.get("year"), param.get("period"), orgNum,opName}));

						}else {

							writeMultiLangLog(new OpNameMultiLangEnumBridge("计算", "ReportListPlugin_66",
									"fi-bcm-formplugin", opName_En),new OPDescMultiLangEnumBridge(
									"%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。","ReportListPlugin_671",
											"fi-bcm-formplugin", new String[]{param.get("scenario"), param.get("year"), param.get("period"), orgNum,opName}));

						}

					}else{
						String msg = taskInfo.getJSONObject("data").getString("msg");
						this.getView().showMessage(String.format(ResManager.loadKDString("报表%s存在问题", "ReportListPlugin_64",
								"fi-bcm-formplugin", new Object[0]),opName),msg, MessageTypes.Default);
						tips.append(String.format(ResManager.loadKDString("报表%s失败。", "ReportListPlugin_69",
								"fi-bcm-formplugin", new Object[0]), opName));

						String opName_En = actionId.equals("convertTaskCloseBack") ?"covert":"calculate";
						if (actionId.equals("convertTaskCloseBack")){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("折算", "ReportListPlugin_65",
									"fi-bcm-formplugin", opName_En),new OPDescMultiLangEnumBridge(
									"%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。","ReportListPlugin_691",
											"fi-bcm-formplugin", new String[]{param.get("scenario"), param.get("year"), param.get("period"), orgNum,opName}));

						}else{

							writeMultiLangLog(new OpNameMultiLangEnumBridge("计算", "ReportListPlugin_66",
									"fi-bcm-formplugin", opName_En),new OPDescMultiLangEnumBridge(
									"%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。","ReportListPlugin_691",
											"fi-bcm-formplugin", new String[]{param.get("scenario"), param.get("year"), param.get("period"), orgNum,opName}));

						}
					}


				}
				return;

			case "convert_confirm":
				if (data != null){
					ReportConvertParam convertParam = (ReportConvertParam)data;
					List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();
					DynamicObject selectorg = this.getSelectedEntity();
					// Without a selected organization nothing is converted.
					if(selectorg == null){
						return;
					}
					Long yearId = yearDy.getLong("id");
					Long periodId = periodDy.getLong("id");
					Pair<Long, String> entity = Pair.onePair(selectorg.getLong("id"),selectorg.getString("number"));
					// Narrows the chosen conversion paths to the selected entity for the current
					// year and period.
					List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths,entity.p1,yearId,periodId);
					ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(Pair.onePair(modelDy.getLong("id"),modelDy.getString("number")),
							Pair.onePair(sceneDy.getLong("id"),sceneDy.getString("number")),Pair.onePair(yearId,yearDy.getString("number")),Pair.onePair(periodId,periodDy.getString("number")),entity);
					covertCtx.setNowPaths(nowPaths);
					covertCtx.setCvtScope(convertParam.getCvtScope());
					// For a single-org conversion with no usable exchange rate, the user must
					// confirm before the task is created.
					if(ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope()) && ConvertUtil.checkFromReportAndNoExchange(covertCtx)){// 报表折算，且无汇率可用
						this.getView().showConfirm(ResManager.loadKDString("没有维护折算前币种到折算币种的汇率，确认继续执行折算(业务规则)？",
								"ReportConvertPlugin_4", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_continuebizrule", this));
						// The context is serialized into the page cache so the
						// confirm_continuebizrule callback can resume the conversion. Returning
						// here means no task is created until the user confirms.
						this.getPageCache().putBigObject("covertctx",ObjectSerialUtil.toByteSerialized(covertCtx));
						return;
					}
					ReportMergeTaskHelper.createTask(this,covertCtx,"2");
				}
				return;
			case "quit_process":
				if (data != null) {
					Map<Long, Map<String, Object>> refleshRecords = (Map<Long, Map<String, Object>>) data;
					Set<Long> ids = new HashSet<>(refleshRecords.size());
					refleshRecords.keySet().forEach(id-> ids.add(id));
					if(!ids.isEmpty()) {
						try {
							// Only the element the HashSet iterator yields first is tested. A 0
							// there means reload the whole list instead of patching rows.
							if(ids.iterator().next() == 0L) {
								refreshList();
								// This break leaves the switch, not just the try block, so
								// callbackCopyHis still runs after the full refresh.
								break;
							}
							Map<Object, DynamicObject> reportlists = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_reportlistentity");
							// Each cached row gets every field/value pair from the returned map
							// for its id, so the map keys must match the loaded ids.
							reportlists.entrySet()
									.forEach(entry -> refleshRecords.get(entry.getKey()).entrySet().forEach(r -> entry.getValue().set(r.getKey(), r.getValue())));
							// This new object is created only to supply the data entity type that
							// save needs.
							DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
							BusinessDataWriter.save(dynamicObject.getDataEntityType(), reportlists.values().toArray());
							doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
						} catch (Exception e) {
							refreshList();
						}
					}
				}
				break;
			case "bcm_confirm_copyhis":
				break;
			case "copy_data":
				if (data != null) {
					getView().showSuccessNotification(data.toString(), 3000);
				}
				return;
			case "openMultiPeriodReport": //多周期汇总打开报表
				if (data != null) {
					ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
					// Lists.transform returns a lazy view, so each primary key is cast to Long
					// when read, not here.
					List<Long> periods = Lists.transform(rows, row -> (Long) row.getPrimaryKeyValue());
					openMultiPeriodReport(periods);
				}
				return;

			case "mergeByTemplate":
				if(data != null){
					execMergeByTemplate((Boolean)data);

				}

				return;
			case "mergeTaskCloseBack":

				if(data != null){
					String yearNum = yearDy.getString("number");
					String periodNum = periodDy.getString("number");
					Map<String,String> result = (Map<String, String>) data;
					String taskInfoJson = result.get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					String orgName = taskInfo.getJSONObject("data").getString("orgName");
					boolean isContainNotMergeMember = taskInfo.getJSONObject("data").getBoolean("isContainNotMergeMember");
					JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
					// Template numbers are space-joined for the log, for example ["T1","T2"] gives
					// "T1 T2".
					String successTmpNumberJoin = String.join(" ",successTmpArray.toJavaList(String.class));

					if(taskInfo.getJSONObject("data").getBoolean("success")){
						this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。", "ReportListPlugin_106",
								"fi-bcm-formplugin", new Object[0]));


						if (isContainNotMergeMember){
							writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127",
									"fi-bcm-formplugin", "reportmerge"),new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功, 包含不参与合并的数据。","ReportListPlugin_167",
											"fi-bcm-formplugin", new String[]{yearNum,periodNum,orgName,successTmpNumberJoin}));
						}else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127",
									"fi-bcm-formplugin", "reportmerge"),new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。","ReportListPlugin_128",
											"fi-bcm-formplugin", new String[]{yearNum,periodNum,orgName,successTmpNumberJoin}));
						}

					}else{
						JSONArray numberArray = taskInfo.getJSONObject("data").getJSONArray("number");

						StringBuilder allErrorMsg = new StringBuilder();

						// One line per rejected template number, each ending in CRLF.
						numberArray.forEach(s->{
							allErrorMsg.append(s).append(":").append(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并。", "ReportListPlugin_109",
									"fi-bcm-formplugin", new Object[0])).append("\r\n");
						});


						String msg = ResManager.loadKDString("按报表合并汇总，存在未汇总的模板详情。", "ReportListPlugin_108",
								"fi-bcm-formplugin", new Object[0]);
						this.getView().showMessage(msg,allErrorMsg.toString(), MessageTypes.Default);

						String errorTmpNumberJoin = String.join(" ",numberArray.toJavaList(String.class));

						if (isContainNotMergeMember){

							writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127",
									"fi-bcm-formplugin", "reportmerge"),new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败, 包含不参与合并的数据。","ReportListPlugin_166",
											"fi-bcm-formplugin", new String[]{yearNum,periodNum,orgName,errorTmpNumberJoin}));
						}else{
							writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127",
									"fi-bcm-formplugin", "reportmerge"),new OPDescMultiLangEnumBridge(
									"%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。","ReportListPlugin_129",
											"fi-bcm-formplugin", new String[]{yearNum,periodNum,orgName,errorTmpNumberJoin}));
						}

					}


				}
				return;
			case "commit_callback":
				if(data != null){
					Map orgdentifyMap = (Map) data;
					templatesStatusClickEvent("baritemap_submit", orgdentifyMap);
				}
				return;
			case "sendback_callback":
				if(data != null){
					Map orgdentifyMap = (Map) data;
					templatesStatusClickEvent("baritemap_return", orgdentifyMap);
				}
				return;
			case "chkTask":
				if(data != null){
					Map<String,String> result = (Map<String, String>) data;
					String taskInfoJson = result.get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					JSONObject custData = taskInfo.getJSONObject("data");

					Map<String, List<String>> map = getChklogMessageMap();

					// The same year and period values as yearDy and periodDy above, read from the
					// model again.
					String yearNum  =  ((DynamicObject)this.getModel().getValue("year")).getString("number");
					String periodNum  =  ((DynamicObject)this.getModel().getValue("period")).getString("number");
					this.getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin", new Object[0]));
					String chkResult = custData.getString("result");
					Map<Pair<Long,Long>, CheckResultenum> result1 = null;
					if(StringUtils.isNotEmpty(chkResult)) {
						try {
							result1 = (Map) deSerializedBytes(chkResult);
							result1.forEach((k,v)->{
								if(v.getIndex() == CheckResultenum.FAIL.getIndex() || v.getIndex() == CheckResultenum.SUCCESS.getIndex() || v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
									// Keys in map are "p1|p2" of the result pair. Each value holds
									// org name, number and name at indexes 0, 1 and 2.
									List<String> msgList = map.get(k.p1 + "|" + k.p2);
									if(msgList!=null) {
										String orgName = msgList.get(0);
										String number = msgList.get(1);
										String name = msgList.get(2);

										if(v.getIndex() == CheckResultenum.FAIL.getIndex()){

											writeMultiLangLog(new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26",
													"fi-bcm-formplugin", "chcheck"),new OPDescMultiLangEnumBridge(
													"%1$s %2$s %3$s %4$s %5$s,勾稽检查失败","ReportListPlugin_159",
													"fi-bcm-formplugin",
													OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum,periodNum,orgName,number,name})));
										}
										// NOFORMULA is logged as a successful check, the same as
										// SUCCESS.
										if(v.getIndex() == CheckResultenum.SUCCESS.getIndex() || v.getIndex() == CheckResultenum.NOFORMULA.getIndex()){

											writeMultiLangLog(new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26",
													"fi-bcm-formplugin", "checkup"),new OPDescMultiLangEnumBridge(
													"%1$s %2$s %3$s %4$s %5$s,勾稽检查成功","ReportListPlugin_160",
															"fi-bcm-formplugin",
													OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum,periodNum,orgName,number,name})));
										}

										// Removing the logged entry keeps the loop below from
										// logging it a second time as a failure.
										map.remove(k.p1 + "|" + k.p2);
									}
								}
							});
						} catch (Exception e) {
						}
					}

					// Whatever is still in map is logged as a failure. This covers entries with no
					// result, results other than FAIL, SUCCESS or NOFORMULA, and the case where
					// chkResult was empty.
					map.forEach((k,v)->{
						String orgName = v.get(0);
						String number = v.get(1);
						String name = v.get(2);

						writeMultiLangLog(new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26",
								"fi-bcm-formplugin", "checkup"),new OPDescMultiLangEnumBridge(
								"%1$s %2$s %3$s %4$s %5$s,勾稽检查失败","ReportListPlugin_159",
										"fi-bcm-formplugin",
								OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum,periodNum,orgName,number,name})));
					});

					// Refresh runs after all check logs are written, whether or not a result was
					// present.
					refreshBillList(getF7id(null));


				}
				return;
			case "stageop":
				stageOp(evt);
				return;
			default:
				return;

		}
		callbackCopyHis(evt);
	}




    /**
     * 是否打开多期间报表
     */
    
    private void stageOp(ClosedCallBackEvent evt) {
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
        if (resultMap == null) {
            return;
        }
        
        String opType = (String) resultMap.get("stageoptype");
        StageOpTypeEnum opEnum = StageOpTypeEnum.getEnumByCode(opType);
        
        // Every code other than BACK, including an unknown one, uses the commit button key for the
        // checks.
        String itemKey = StageOpTypeEnum.BACK == opEnum ? "btn_stageback" : "btn_stagecommit";
        
        // 获取环境信息
        Map<String, Long> idParams = new HashMap<String, Long>(16);
        Map<String, String> numberParams = new HashMap<String, String>(16);
        beforeCheck(idParams, numberParams, itemKey);
        
        // beforeCheck leaves a map empty when its checks fail. Nothing runs then.
        if (idParams.isEmpty() || numberParams.isEmpty()) {
            return;
        }
        
        // The entity is used three times: as the member, as the org, and as the only element of
        // the org list.
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
                SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
                SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
                SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
                SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));
        
        // 非本位币种或上级公司币种不能执行合并流程
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        String defaultCur = treeNode.getCurrency();
        StringBuilder msg;
        String opTypeText = "";
        String stageId = (String) resultMap.get("stageId");
        if (StringUtils.isNotBlank(stageId)) {
            DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
            msg = new StringBuilder(
                    String.format("%1$s|%2$s|%3$s|%4$s|%5$s： ", numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                            numberParams.get("entity"), stage.getString("name")));
        } else {
            msg = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                    numberParams.get("entity")));
        }
        // With an unknown code only the header text is built. Nothing is executed, shown or
        // logged.
        if (opEnum != null) {
            String parentC = "";
            IDNumberTreeNode parent = treeNode.getParent();
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                parentC = parent.getCurrency();
            }
            opTypeText = opEnum.getText();
            // The selected currency must be the entity's own currency, EC, DC, or the parent's
            // currency. Otherwise the call stops before the merge service runs. With no parent,
            // parentC stays "", which matches no currency number.
            if (!Sets.newHashSet(defaultCur, "EC", "DC").contains(numberParams.get("currency"))
                    && (parentC == null || !parentC.equals(numberParams.get("currency")))) {
                getView().showTipNotification(ResManager.loadKDString("非本位币种或上级公司币种，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The stage operation runs through MethodOpProxy under the operation item of opEnum.
            ResultBox result = MethodOpProxy.createInstance(getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem())
                    .executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
            OPDescMultiLangEnumBridge descBridge;
            if (result.isSuccess()) {
                msg.append(String.format(ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                if (StringUtils.isNotBlank(stageId)) {
                    DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s|%5$s： %6$s成功。", "ReportListPlugin_373", 
                            "fi-bcm-formplugin", new String[] {numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                            numberParams.get("entity"), stage.getString("name"), opEnum.getText()});
                } else {
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s成功。", "ReportListPlugin_372", 
                            "fi-bcm-formplugin", new String[] {numberParams.get("scenario"), numberParams.get("year"),
                            numberParams.get("period"), numberParams.get("entity"), opEnum.getText()});
                }
                getView().showSuccessNotification(msg.toString());
            } else {
                msg.append(String.format(ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                // The dialog gets the failure text as a separate detail, so it is shown before
                // being appended to msg.
                getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
                msg.append(result.getMessageText());
                if (StringUtils.isNotBlank(stageId)) {
                    DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
                    descBridge = new OPDescMultiLangEnumBridge(
                            "%1$s|%2$s|%3$s|%4$s|%5$s： %6$s失败。%7$s", "ReportListPlugin_592", "fi-bcm-formplugin", new String[] { numberParams.get("scenario"),
                            numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), stage.getString("name"), opEnum.getText(), result.getMessageText() });
                } else {
                    descBridge = new OPDescMultiLangEnumBridge(
                            "%1$s|%2$s|%3$s|%4$s： %5$s失败。%6$s", "ReportListPlugin_593", "fi-bcm-formplugin", new String[] { numberParams.get("scenario"),
                            numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), opEnum.getText(), result.getMessageText() });
                }
            }
            // One log entry is written for both success and failure.
            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(), opEnum.getCode()), descBridge);
        }
    }

    private void openMultiPeriodReport(List<Long> periods) {
        // The flag is set even when no periods are given and the method returns at once.
        isOpenMultiPeriodReport = true;
        if (periods == null || periods.isEmpty()) {
            return;
        }
        DynamicObjectCollection periodsObj = QueryServiceHelper.query("bcm_periodmembertree", "name", new QFilter[] {new QFilter("id", "in", periods)}, "number");
        String periodsTemp = "";
        if (periodsObj != null && !periods.isEmpty()) {
            // This strips brackets and the "PlainObject" text from the collection's toString,
            // leaving a readable period list for the log text.
            periodsTemp = periodsObj.toString().replaceAll("(?:\\[|\\]|PlainObject)", "");
        }

        DynamicObject[] templates = getSelectTemplates(true);
        Map<String, Long> filter = getF7id(null);
        List<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id")).collect(Collectors.toList());
        Table<Long, Long, Long> result = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVBatchPeriod(getModelId(), filter.get("yearf7id"), periods, tmpIds, false);
        
        DynamicObject periodDyna = (DynamicObject) getModel().getValue("period");
        // Removing the current period mutates the caller's list. From here on periods holds only
        // the other periods, and the flag records whether the current one was asked for.
        boolean includeCurrentPeriod = periods.remove(Long.valueOf(periodDyna.getLong("id")));

        // TreeMultimap keeps one value per key among values this comparator calls equal, so in the
        // entity tab two rows with the same template number under one key collapse to one. In the
        // template tab the same happens for rows with the same entity id, compared as strings.
        Comparator<DynamicObject> cp = isSelectEntityTab() ?
                (d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number")) :
                (d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id"));
        // Keys are compared as plain strings. For the entity tab a key is "periodNumber|entityId",
        // for the template tab "periodNumber|templateNumber", so firstEntry below is the
        // lexicographically smallest key.
        TreeMultimap<String, DynamicObject> period2Templates = TreeMultimap.create(Ordering.natural(), cp);
        // 当前期间的打开方式和以前一样
        Map<String, DynamicObject> templateNumMap = new HashMap<>(templates != null ? templates.length : 10);
        if (templates != null) {
            for (DynamicObject t : templates) {
                templateNumMap.put(t.getString("template.number"), t);
                // Current-period rows come straight from the selected list rather than from a
                // query.
                if(includeCurrentPeriod){
                    period2Templates.put(packPeriodAndOrgKey(t), t);
                }
            }
        }
        if(!periods.isEmpty()){
            Set<Long> templateIds = new HashSet<>(10);
            HashMultimap<Long, String> selectOrg2TmplMap = HashMultimap.create();
            Set<Long> selectOrgIds = new HashSet<>(8);
            for (DynamicObject t : templates) {
                selectOrgIds.add(t.getLong("entity.id"));
            }
            // The map is keyed by base member ids. selectOrg2TmplMap, orgrange and the report
            // queries below all work on these base ids, not on the selected entity ids.
            Map<Long, Long> base2ShareOrgMap = getEntityBaseMemberIds(selectOrgIds);
            for (DynamicObject t : templates) {
                selectOrg2TmplMap.put(base2ShareOrgMap.get(t.getLong("entity.id")), t.getString("template.number"));
            }
           for (DynamicObject template : templates) {
                templateIds.add(template.getLong("template.id"));
            }
            Map<String, Long> templateNumber2Id = kd.fi.bcm.business.util.TemplateUtil.getTemplateNumbersByIds(templateIds);
            Set<Long> orgrange = new HashSet<>(base2ShareOrgMap.values());

            if (filter != null) {
                Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(filter.get("modelf7id"), orgrange, filter.get("yearf7id"), filter.get("periodf7id"));
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", filter.get("modelf7id"));
                qf.and("fyear", "=", filter.get("yearf7id"));
                qf.and("period", "in", periods);
                qf.and("scene", "=", filter.get("scenariof7id"));
                qf.add("template.number", "in", templateNumber2Id.keySet());
                boolean isEC = isSelectEC();
                String selector = getRptSelector();
                for (Long org : orgrange) {
                    QFBuilder qftemp = new QFBuilder();
                    qftemp.add("entity", "=", org);
                    // In EC mode each org is queried in its own currency from org_curr. Otherwise
                    // every org uses the single selected currency.
                    qftemp.and("currency", "=", isEC ? Long.valueOf(org_curr.get(org).getLong("id")) : filter.get("currencyf7id"));
                    qftemp.and(qf);
                    // One query is sent per org in orgrange.
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity", selector, qftemp.toArray(), null);
                    for (DynamicObject rpt : reportColls) {
                        period2Templates.put(packPeriodAndOrgKey(rpt), trans2ReportListRecord(rpt));
                    }
                }
            }
            aligningTemplate(period2Templates, periods, orgrange, templateNumMap, selectOrg2TmplMap);

            // This runs after alignment, which compares entity ids against the base ids in
            // orgrange.
            change2OriginalEntity(new ArrayList<>(period2Templates.values()));
        }
        period2Templates.asMap().values().forEach(e -> {
            List<DynamicObject> fe = new ArrayList<>(e.size());
            for (DynamicObject report : e) {
                // Only rows whose (period id, template id) has an entry in the table from
                // getRightTplIdByVBatchPeriod are opened. A key whose rows are all filtered out
                // still opens a page with an empty array.
                if (result.get(report.getLong("period.id"), report.getLong("template.id")) != null) {
                    fe.add(report);
                }
            }
            openMultTabReportProcessPage(fe.toArray(new DynamicObject[0]));
        });

        // Only the rows under the first key are logged, not every opened page.
        Collection<DynamicObject> value = period2Templates.asMap().firstEntry().getValue();
        if(value != null && !value.isEmpty()){
            for (DynamicObject item : value) {
                writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.OPEN_MUTIPERIOD_REPORT.getMultiLangEnumBridge(), OpItemEnum.OPEN_MUTIPERIOD_REPORT.getCode()),
                        new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s%5$s%6$s%7$s%8$s", "ReportListPlugin_672", "fi-bcm-formplugin",
                                new String[] {item.getString("entity.number"), item.getString("entity.name"), item.getString("template.number"), item.getString("template.name"),
                                        OpItemEnum.OPEN_MUTI_PERIOD.getName(), periodsTemp, OpItemEnum.REPORT.getName(), ResultStatusEnum.SUCCESS.getName()}));
            }
        }
    }

    /**
     * 将报表业务对象转换为报表列表对象。
     * @param report 报表业务对象
     */
    private DynamicObject trans2ReportListRecord(DynamicObject report) {
        // Each base data value is a fresh object carrying only the listed fields. It is enough for
        // list display, not a loaded record.
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        trans2ObjectByGivenAndSet(reportListObject, "model", PairList.newWithParam("id", report.getLong("model.id")));
        trans2ObjectByGivenAndSet(reportListObject, "scene", PairList.newWithParam("id", report.getLong("scene.id")));
        trans2ObjectByGivenAndSet(reportListObject, "fyear", PairList.newWithParam("id", report.getLong("fyear.id")));
        trans2ObjectByGivenAndSet(reportListObject, "period", PairList.newWithParam("id", report.getLong("period.id")));
        trans2ObjectByGivenAndSet(reportListObject, "currency", PairList.newWithParam("id", report.getLong("currency.id")));
        trans2ObjectByGivenAndSet(reportListObject, "report",  PairList.newWithParam("id", report.getLong("id")));
        trans2ObjectByGivenAndSet(reportListObject, "entity",  PairList.newWithParam("id", report.get("entity.id")).addPair("number", report.get("entity.number")));
        trans2ObjectByGivenAndSet(reportListObject, "template",PairList.newWithParam("id", report.get("template.id")).addPair("number", report.get("template.number"))
                .addPair("isfintemplate", report.get("template.isfintemplate")));
        return reportListObject;
    }

    private void trans2ObjectByGivenAndSet(DynamicObject target, String tarPropName, PairList<String, Object> values) {
        // The target property must be a BasedataProp, or the cast fails.
        String entity = ((BasedataProp) target.getDataEntityType().getProperties().get(tarPropName)).getBaseEntityId();
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(entity);
        // Only the given pairs are set. All other fields stay at their defaults.
        values.forEach(v -> dyna.set(v.p1, v.p2));
        target.set(tarPropName, dyna);
    }

    /**
     * 将多期间模式下打开的报表按照期间顺序用不打开的模板和公司补齐，其中包含当前期间
     * @param period2Templates
     * @param period
     * @param orgrange
     * @param selectTmplNumMap
     * @param selectOrg2TmplMap
     */
    private void aligningTemplate(TreeMultimap<String, DynamicObject> period2Templates, List<Long> period, Set<Long> orgrange
             , Map<String, DynamicObject> selectTmplNumMap, HashMultimap<Long, String> selectOrg2TmplMap) {
        // The periods list no longer holds the current period, so only the other periods are
        // aligned. Each pair is [periodId, orgId] in the entity tab or [periodId, templateNumber]
        // in the template tab.
        List<List<Object>> cartesList = Lists.cartesianProduct(period, isSelectEntityTab() ? new ArrayList(orgrange) : new ArrayList(selectTmplNumMap.keySet()));//实际选中的公司和模板
        //为每一个期间提供补齐的模板或公司，是它们的笛卡尔集
        CloneUtils clone = new CloneUtils(true, true);
        List<DynamicObject> notExistRecords = null;
        // A template id without an entry here has no distribution limit and applies to every org.
        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(getModelId(),new HashSet<>(Lists.transform(new ArrayList<>(selectTmplNumMap.values()), d -> d.getLong("template.id"))), orgrange);
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(getModelId());
        Map<Long, List<DynamicObject>> templateGroups = kd.fi.bcm.business.util.TemplateUtil.getAllInPeriodTmpl(selectTmplNumMap.values().stream().map(t -> t.getLong("template.id")).collect(Collectors.toSet()));
        String yearNum = ((DynamicObject)getModel().getValue("year")).getString("number");
        Map<Long, DynamicObject> id2Periods = EntityVersioningUtil.mapIdPeriod2Entity(getModelId());
        for (List<Object> item : cartesList) { //这里item的格式为 [periodid， templatenumber| orgid]
            // This key must have the same format as packPeriodAndOrgKey, or filler rows would land
            // under keys the queried reports never use.
            String key = joiner(Arrays.asList(getPeriodNumber((Long) item.get(0)), item.get(1)));
            Map<Object, DynamicObject> templateNumber2DynaMap = templateNumber2DynaMap(period2Templates.get(key));
            if (isSelectEntityTab()) {
                notExistRecords = selectTmplNumMap.values().stream().filter(p -> !templateNumber2DynaMap.containsKey(p.getString("template.number"))).collect(Collectors.toList());
                notExistRecords.forEach(r -> {
                    Set<Long> dispenseOrgIds1 = distributeMap.get(r.getLong("template.id"));
                    // Precedence is (a && b) || c. A template with distribution rows is skipped
                    // for orgs outside them, and any template not selected for this org is
                    // skipped. HashMultimap.get returns an empty set for an unknown org, so that
                    // org is skipped too.
                    if (dispenseOrgIds1 != null && !dispenseOrgIds1.contains(item.get(1)) || !selectOrg2TmplMap.get((Long)item.get(1)).contains(r.getString("template.number"))) {
                        return;
                    }
                    DynamicObject copy = (DynamicObject) clone.clone(r);
                    // A null report id marks a filler row with no saved report behind it.
                    copy.set("report.id", null);
                    copy.set("period.id", item.get(0));
                    copy.set("entity.id", item.get(1));
                    period2Templates.put(key, copy);
                    //处理分割模板
                    for (DynamicObject t : templateGroups.get(r.getLong("template.id"))) {
                        DynamicObject periodDo = id2Periods.get(item.get(0));
                        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
                        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
                        if( TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), firstDate, lastDate, t , periodDo, null)){
                            copy.set("template.id", Long.valueOf(t.getLong("id")));
                        }
                    }
                });
            } else {
                List<Long> notExistOrgRecords = orgrange.stream().filter(p -> !templateNumber2DynaMap.containsKey(p)).collect(Collectors.toList());
                Set<Long> dispenseOrgIds = null;
                for (Long org : notExistOrgRecords) {
                    DynamicObject copy;
                    DynamicObject template = selectTmplNumMap.get(item.get(1));
                    dispenseOrgIds = distributeMap.get(template.getLong("template.id"));
                    if (dispenseOrgIds != null && !dispenseOrgIds.contains(org) || !selectOrg2TmplMap.get(org).contains(template.getString("template.number"))) {
                        continue;
                    }
                    copy = (DynamicObject) clone.clone(template);
                    copy.set("report.id", null);
                    copy.set("period.id", item.get(0));
                    copy.set("entity.id", org);
                    period2Templates.put(key, copy);
                }
            }
        }
    }

    /**
     * 将查询得到的报表或通过报表映射的dynamicobject对象转换为key为其id或number（根据是否是entity-tab或template-tab页的模式而定），即将一个dynamic应对多个模板
     * @param it 报表或者报表模型对象
     */
    private Map<Object, DynamicObject>  templateNumber2DynaMap(Iterable<DynamicObject> it){
        Map<Object, DynamicObject> templateNumMap = new HashMap<>(16);
        // Within one key, a later row with the same template number or entity id replaces the
        // earlier.
        it.forEach(dyna -> templateNumMap.put(isSelectEntityTab() ? dyna.getString("template.number") : dyna.getLong("entity.id"), dyna));
        return templateNumMap;
    }

    /**
     * 由期间编码和组织id或模板编码组合成字符串
     * @param dyna
     */
    private String packPeriodAndOrgKey(DynamicObject dyna){
        // A period numbered "P01" gives "P01|1001" for entity id 1001 in the entity tab, and
        // "P01|T01" for template number "T01" in the template tab.
        return joiner(Arrays.asList(getPeriodNumber(dyna.getLong("period.id")),isSelectEntityTab() ?  dyna.getLong("entity.id") : dyna.getString("template.number")));
    }

    private String getModelNum(){
        return((DynamicObject)getModel().getValue("model")).getString("number");
    }

    private String getPeriodNumber(Long periodId){
        // Period numbers are resolved through the member cache of the model currently selected on
        // the form.
        return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
    }

    private String joiner(List<?> keys){
        return Joiner.on('|').join(keys);
    }

    private String getRptSelector() {
        return "id,template.id,template.number,template.isfintemplate,scene.id,period.id,period.number,fyear.id,fyear.number,model.id,entity.id,entity.number,currency.id,currency.number";
    }

    private boolean isSelectEC() {
        DynamicObject currencyDyna = (DynamicObject) getModel().getValue("currency");
        if (currencyDyna != null) {
            // With no currency selected this returns false, so the single currency from the filter
            // is used.
            return CurrencyEnum.EC.number.equals(currencyDyna.getString("number"));
        }
        return false;
    }



	
	/**
	 * Only an Integer return of 1 or 2 starts the copy. Any other return, including none, is
	 * ignored.
	 */
	private void callbackCopyHis(ClosedCallBackEvent evt) {
		Object rt = evt.getReturnData();
		if (rt instanceof Integer) {
			int type = (Integer) rt;
			if (type == 1 || type == 2) {
				executeCopyHis(type);
			}
		}
	}

	private void executeCopyHis(int type) {
		DynamicObject obj = (DynamicObject) getSelectedEntity();
		if (obj == null) {
			return;
		}
		// Nothing happens without a selected org. Each getPair call throws when its filter is
		// empty.
		Pair<Long, String> entityPair = Pair.onePair(obj.getLong("id"), obj.getString("number"));
		Pair<Long, String> modelPair = this.getPair("model");
		Pair<Long, String> scenePair = this.getPair("scenario");
		Pair<Long, String> yearPair = this.getPair("year");
		Pair<Long, String> periodPair = this.getPair("period");
		Pair<Long, String> currencyPair = this.getPair("currency");
		Map<String, Long> orgNumToIdMap = new HashMap<>(16);
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", this.getPair("model").p1);
		qf.add("isexchangerate", "=", "1");
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number",
				qf.toArray());
		EntityVersioningUtil.filterVersionOrgTree(dcs, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
		dcs.forEach(e -> orgNumToIdMap.put(e.getString("number"), e.getLong("id")));
		// Type 1 adds only the selected org to the exchange-rate orgs. Type 2 adds the selected
		// org and every org below it in the long number, that is, the whole subtree.
		if (1 == type) {
			orgNumToIdMap.put(entityPair.p2, entityPair.p1);
		} else {
			DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(entityPair.p1.toString(),
					"bcm_entitymembertree");
			DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree",
					"id, number, parent.number",
					new QFilter[] { new QFilter("longnumber", "like", org.getString("longnumber") + "!%")
							.or(new QFilter("longnumber", "=", org.getString("longnumber"))),
							new QFilter("model", "=", this.getPair("model").p1) });
			EntityVersioningUtil.filterVersionOrgTree(result, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
			result.forEach(e -> {
				orgNumToIdMap.put(e.getString("number"), e.getLong("id"));
				// Each descendant is stored twice: under its own number and under "parent_number",
				// for example "E1" and "P1_E1", both with the same id.
				orgNumToIdMap.put(e.getString("parent.number") + "_" + e.getString("number"), e.getLong("id"));
			});
		}
		OperationResult operationResult = new OperationResult();
		Set<Long> templateids = new HashSet<>(10);
		qf.clear();
		qf.add("id", "in", this.getSelectedPks());
		// The bill count is the number of selected list rows, not the number of reports found.
		operationResult.setBillCount(this.getSelectedPks().length);
		QueryServiceHelper.query("bcm_reportlistentity", "id, template", qf.toArray())
				.forEach(e -> templateids.add(e.getLong("template")));
		qf.clear();
		qf.add("template.id", "in", templateids);
		qf.and("entity.number", "in", orgNumToIdMap.keySet());
		qf.add("model", "=", modelPair.p1);
		qf.and("fyear", "=", yearPair.p1);
		qf.and("scene", "=", scenePair.p1);
		qf.and("period", "=", periodPair.p1);
		// For EC and DC no currency filter is applied, so reports in any currency match.
		if (!"EC".equals(currencyPair.p2) && !"DC".equals(currencyPair.p2)) {
			qf.and("currency", "=", currencyPair.p1);
		}
		// Only complete or submitted reports are fetched, so every row below becomes an error
		// entry. Those orgs are also excluded from the carry per template.
		qf.and("reportstatus", "in", new String[] { ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status() });
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity",
				"id, template,template.name,template.number,template.id,entity.number, entity.name,reportstatus",
				qf.toArray());
		DynamicObjectCollection error = new DynamicObjectCollection();
		col.forEach(e -> {
			if (e.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status())
					|| e.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo
						.setMessage(String.format(
								ResManager.loadKDString("%s: 编制完成或已上报的报表无法执行此操作。", "ReportListPlugin_141",
										"fi-bcm-formplugin", new Object[0]),
								e.getString("template.name")));
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
				error.add(e);
			}
		});
		qf.clear();
		Set<String> changetypes = new HashSet<>();
		qf.add("model", "=", modelPair.p1);
		qf.add("ismerge", "=", false);
		// Only non-merge change types that have a data source are carried. If there are none,
		// nothing is carried and only the messages and logs follow.
		qf.add("datafrom", "!=", Character.valueOf(DataFromEnum.NULL.getValue()));
		QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray())
				.forEach(e -> changetypes.add(e.getString("number")));
		if (!changetypes.isEmpty()) {
			Map<Long, Set<String>> confirmedOrgsMap = new HashMap<>();
			col.forEach(e -> {
				Set<String> confirmedOrgs = confirmedOrgsMap.get(e.getLong("template"));
				if (null == confirmedOrgs) {
					confirmedOrgs = new HashSet<>();
					confirmedOrgsMap.put(e.getLong("template"), confirmedOrgs);
				}
				confirmedOrgs.add(e.getString("entity.number"));
			});
			templateids.forEach(templateid -> {
				Set<String> confirmedOrgs = confirmedOrgsMap.get(templateid);
				Map<String, Long> orgs = new HashMap<>(16);
				orgNumToIdMap.forEach((entityNum, entityId) -> {
					// A key stays only if it ends with none of the org numbers that already have a
					// complete or submitted report for this template. This drops both the plain
					// "E1" key and the "P1_E1" key of such an org. With no such report for the
					// template, every org is kept.
					if (null == confirmedOrgs || !confirmedOrgs.stream().anyMatch(org -> entityNum.endsWith((String) org))) {
						orgs.put(entityNum, entityId);
					}
				});
				if (orgs.size() > 0) {
					this.carryByTemplate(templateid, modelPair, entityPair, scenePair, yearPair, periodPair,
							currencyPair, changetypes, orgs);
				}
			});
		}
		ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null, error.size(), 5);

		Map<String, ArrayList<String>> errorReports = new HashMap<>(16);
		for (DynamicObject dy : error) {
			ArrayList<String> errorReportInfo = new ArrayList<>(16);
			errorReportInfo.add(dy.getString("entity.name"));
			errorReportInfo.add(dy.getString("template.number"));
			errorReportInfo.add(dy.getString("template.name"));
			// The key is "templateId_entityNumber". A log-map entry with the same key is skipped
			// in the success loop and logged as a failure instead.
			errorReports.put(dy.getString("template.id") + "_" + dy.getString("entity.number"), errorReportInfo);
		}

		HashMap<String, ArrayList<Object>> map = null;
		// Failures while writing the operation log are only logged, so they never undo or
		// interrupt the carry that has already run.
		try {
			map = getlogMessageMap();
			String yearNum = (String) yearPair.p2;
			String periodNum = (String) periodPair.p2;
			Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ArrayList<Object>> next = iterator.next();
				if (errorReports.containsKey(next.getKey()))
					continue;
				ArrayList<Object> value = next.getValue();
				// Log-map values hold org name at index 0 and template number and name at 2 and 3.
				// Error values hold them at 0, 1 and 2.
				String orgName = (String) value.get(0);
				String number = (String) value.get(2);
				String name = (String) value.get(3);
				this.writeMultiLangLog(
						new OpNameMultiLangEnumBridge("获取上年同期数", "ReportListPlugin_70",
								"fi-bcm-formplugin", "getLastYearCurrentPeriodData"),
						new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,获取上年同期数成功",
								"ReportListPlugin_71", "fi-bcm-formplugin",
								new String[] { yearNum, periodNum, orgName, number, name }));
			}
			for (Map.Entry<String, ArrayList<String>> entry : errorReports.entrySet()) {
				ArrayList<String> value = entry.getValue();
				String orgName = (String) value.get(0);
				String number = (String) value.get(1);
				String name = (String) value.get(2);
				this.writeMultiLangLog(
						new OpNameMultiLangEnumBridge("获取上年同期数", "ReportListPlugin_70",
								"fi-bcm-formplugin", "getLastYearCurrentPeriodData"),
						new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,获取上年同期数失败",
								"ReportListPlugin_169", "fi-bcm-formplugin",
								new String[] { yearNum, periodNum, orgName, number, name }));
			}
		} catch (Exception e) {
			ReportListPlugin.logger.error(e);
		}
	}

	private void carryByTemplate(Long templateid, Pair<Long, String> modelPair, Pair<Long, String> entityPair,
			Pair<Long, String> scenePair, Pair<Long, String> yearPair, Pair<Long, String> periodPair,
			Pair<Long, String> currencyPair, Set<String> changetypes, Map<String, Long> orgs) {
		Set<String> accounts = new HashSet<>(16);
		Set<String> cts = new HashSet<>(16);
		TemplateModel templateModel = kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid);
		List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(
				SpreadMemUtil.querySpreadManager(templateid),
				kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid),
				new String[] { DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber() });
		// Only sheet areas whose change-type members meet the carried change types contribute. All
		// accounts of such an area are taken.
		scope.forEach(e -> {
			if (e.get(PresetConstant.CHANGETYPE_DIM) != null
					&& e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
				accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
				cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
			}
		});
		// Change types from the sheet that are not carried are dropped. If none remain, this
		// template is not carried.
		cts.removeIf(e -> changetypes.stream().noneMatch(e::equals));
		if (!cts.isEmpty()) {
			// With a translated currency, each org may map to a different target currency, so orgs
			// are grouped and each group is carried separately.
			if (CurrencyTool.isTransCurrency((String) currencyPair.p2)) {
				String process = null;
				for (ViewPointDimensionEntry viewPointDimensionEntry : templateModel.getViewPointDimensionEntries()) {
					if (DimTypesEnum.PROCESS.getNumber().equals(viewPointDimensionEntry.getDimension().getNumber())) {
						process = viewPointDimensionEntry.getMember().getNumber();
						break;
					}
				}
				// When the template viewpoint has no process member, "EIRpt" is used for the
				// translation lookup.
				if (process == null) {
					process = "EIRpt";
				}
				// 按折算后的币别对组织分组，每组分别结转
				Map<String, Set<String>> currencyEntityGroup = new HashMap<>();
				String finalProcess = process;
				Pair<String, String> defaultCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
						entityPair.p1.longValue(), process, (String) currencyPair.p2, 0L, 0L);
				orgs.forEach((num, id) -> {
					Pair<String, String> transCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
							id.longValue(), finalProcess, (String) currencyPair.p2, 0L, 0L);
					// An org with no translated currency falls back to the currency derived for
					// the selected org.
					if (transCurrencyPair.p2 == null) {
						transCurrencyPair = new Pair<>(transCurrencyPair.p1, defaultCurrencyPair.p2);
					}
					currencyEntityGroup.putIfAbsent(transCurrencyPair.p2, new HashSet<>());
					currencyEntityGroup.get(transCurrencyPair.p2).add(num);
				});
				// The currency pair has a null id, so only the currency number identifies the
				// target.
				currencyEntityGroup.forEach((currency, entities) -> CarryServiceHelper.carry(new CarryContext(modelPair,
						entityPair, scenePair, yearPair, periodPair, Pair.onePair(null, currency), entities, accounts,
						cts)));
				return;
			}
			// For a currency that is not translated, all orgs are carried in one call with the
			// selected currency.
			Pair<Long, String> processedCurrencyPair = currencyPair;
			CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair,
					processedCurrencyPair, orgs.keySet(), accounts, cts));
		}
	}
   
   /**
    * Returns the id and number of a filter field. It throws a business exception when the field is
    * empty, so callers stop before any query.
    */
   private Pair<Long, String> getPair(String field) {
		DynamicObject obj = (DynamicObject) this.getModel().getValue(field);
		if (obj == null) {
			throw new KDBizException(ResManager.loadKDString("请选择通用过滤条件。", "ReportListPlugin_72", "fi-bcm-formplugin", new Object[0]));
		}
		return Pair.onePair(obj.getLong("id"), obj.getString("number"));
	}
   
   
   private Long getNoFinanaialPK(DynamicObject template) {
		DynamicObject dobyear = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("year");
		DynamicObject dobperiod = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("period");
		DynamicObject dobcurrency = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("currency");
		Long entityid = template.getLong("entity.id");
		Long modelid = template.getLong("model.id");
		Long templateid = template.getLong("template.id");
		QFilter qf1 = new QFilter("year", "=", dobyear.getLong("id"));
		QFilter qf2 = new QFilter("period", "=", dobperiod.getLong("id"));
		QFilter qf3 = new QFilter("currency", "=", dobcurrency.getLong("id"));
		QFilter qf4 = new QFilter("entity", "=", entityid);
		QFilter qf5 = new QFilter("model", "=", modelid);
		QFilter qf6 = new QFilter("template", "=", templateid);
		DynamicObjectCollection dyob = QueryServiceHelper.query("bcm_nofinancialentity", "id",
				new QFilter[] { qf1, qf2, qf3, qf4, qf5, qf6 });
		// 0L means no non-financial record exists. If several match, the first row is used.
		if (dyob == null || dyob.isEmpty()) {
			return 0L;
		}
		return dyob.get(0).getLong("id");
	}
   
   /**
    * Builds JSON with scenario, year, period and currency ids from the filter, plus the template
    * row's entity id and its model id as a string.
    */
   private String getDimensionPK(DynamicObject template) {
		List<String> dimKeys = Lists.newArrayList("scenario", "year", "period", "currency");
		JSONObject dimInfoMap = new JSONObject();
		for (String key : dimKeys) {
			DynamicObject dimObj = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(key);
			dimInfoMap.put(key, dimObj.getLong("id"));
		}
		dimInfoMap.put("entity", template.getLong("entity.id"));
		dimInfoMap.put("model", template.getString("model.id"));
		return dimInfoMap.toJSONString();
	}
	
	/**
	 * Selected keys come serialized from the page cache. Outside the cycle-table status view the
	 * queried rows are returned as they are. Otherwise the rows are queried again by the ids of
	 * the updated report list. Null means nothing is selected, and a tip is shown only when
	 * isCanNoSelect is true.
	 */
	public DynamicObject[] getSelectTemplates(boolean isCanNoSelect) {
		if(null != this.getPageCache().get("PKS")){
			Object[] PKS = (Object[])ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));// 反序列化得到主键数组
			if(null != PKS && PKS.length != 0){
				QFilter filter = new QFilter("id", "in", PKS);
				BillList billList = (BillList) this.getView().getControl("billlistap");// 获得列表数据源
				DynamicObject[] dynamicObjects = QueryServiceHelper.query(billList.getEntityType().getName(),
						this.getSelector(), new QFilter[] {filter}, getListEntryOrderBy()).toArray(new DynamicObject[0]);
				List<DynamicObject> objectList =  ctTransformReport(dynamicObjects);
				if(objectList == null || objectList.isEmpty()) {
					return dynamicObjects;
				}
				List<Long> pkList = new ArrayList<Long>(objectList.size());
				objectList.forEach(dyo -> {
					pkList.add(dyo.getLong("id"));
				});
				return QueryServiceHelper.query(billList.getEntityType().getName(),
						this.getSelector(), new QFilter("id", "in", pkList).toArray(), getListEntryOrderBy()).toArray(new DynamicObject[0]);
			}

		}
		if (isCanNoSelect) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
		}
		return null;


	}


	private List<DynamicObject> ctTransformReport(DynamicObject[] dynamicObjects) {
		List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
		if(dynamicObjects == null || dynamicObjects.length == 0) {
			return dynamicObjectList;
		}
	   // An empty list here tells the caller to keep its own rows.
	   if(!isCycleTablesView() || !isShowCTStatus()){
		   return dynamicObjectList;
	   }
		Set<Long> selectTemplateIdSet = new HashSet<>(dynamicObjects.length);
		Set<Long> orgrange = new HashSet<>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			orgrange.add(dynamicObject.getLong("entity.id"));
			selectTemplateIdSet.addAll( getSelectTemplateIdSet(dynamicObject.getString("cycletable.id")) );
		}
		List<DynamicObject> reportList = createReportList(getF7id(null), selectTemplateIdSet, orgrange);
		// No report for the selected cycle tables and orgs means the list is stale, so the
		// operation stops and asks for a refresh.
		if (reportList == null || reportList.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("列表数据发生变更，请刷新界面后重试。", "ReportListPlugin_125", "fi-bcm-formplugin", new Object[0]));
		}
		dynamicObjectList = updateReportList(reportList,false);
		return dynamicObjectList;
	}
 
	
	
	private String getSelector() {
		String selectFiled = "id,template.id,template.number,template.name,template.versionnumber,report.id,report.template.number,model.number,model.id,reportstatus,model.reporttype,entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,template.isfintemplate,template.isoldtemplate,scene.id,fyear.id,period.id,currency.id,currency.number,checkresult,cycletable,cycletable.id,cycletable.number,cycletable.name,cycletablerpt.id";
		return selectFiled;
	}


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
    	// The description column opens its own dialog instead of the report pages. Nothing is
    	// logged for it.
    	if ("description".equals(args.getFieldName())) {
    		ShowDescription();
    		args.setCancel(true);
    		return;
    	}

        // The OLAP data source must be reachable before any report page opens. Otherwise the click
        // fails with a message.
        if (!OlapServiceHelper.checkConnection(getModelNum())) {
            throw new KDBizException(ResManager.loadKDString("数据源连接失败，请检查体系数据源配置。",
                    "ReportListPlugin_124", "fi-bcm-formplugin", new Object[0]));
        }

        // 检验系统参数
        HashMap<String, Long> F7idMap = getF7id(null);
        // A null result means the system parameters are not usable. The click is cancelled without
        // opening anything.
        if (F7idMap == null) {
            args.setCancel(true);
            return;
        }

        openMultTabReportProcessPage(getSelectTemplates(true));
        // Cancelling stops the list's default hyperlink handling, because the report pages were
        // already opened above.
        args.setCancel(true);
        BillList billlistap = (BillList) getView().getControl("billlistap");
        billlistap.clearSelection();

        // 日志
        HashMap<String, ArrayList<Object>> map = getlogMessageMap();
        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();

        String yearNum = ((DynamicObject) this.getModel().getValue("year"))
                .getString("number");
        String periodNum = ((DynamicObject) this.getModel().getValue("period"))
                .getString("number");

        while (iterator.hasNext()) {
            ArrayList<Object> value = iterator.next().getValue();
            String orgName = (String) value.get(0);
            String number = (String) value.get(1);
            String name = (String) value.get(2);
            // Entries without an org name are not logged.
            if (orgName != null) {
                // Log arguments are year, period, org name, then list items 1 and 2 (report id and
                // number).
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge(
                                "查看",
                                "ReportListPlugin_75",
                                "fi-bcm-formplugin",
                                "view"
                        ),
                        new OPDescMultiLangEnumBridge(
                                "%1$s %2$s %3$s %4$s %5$s,查看成功",
                                "ReportListPlugin_76",
                                "fi-bcm-formplugin"
                                ,
                                OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum, periodNum, orgName, number, name})
                        )
                );
            }
        }
    }

    private void ShowDescription() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_showdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        formShowParameter.setCustomParam("reportRecordId", currentSelectedRowInfo.getPrimaryKeyValue());
        String entityId = getView().getEntityId();
        formShowParameter.setCustomParam("entityId", entityId);
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        formShowParameter.setCustomParam("currency", SerializationUtils.serializeToBase64(currency));
        //判断选中的表是否为已填报状态，已填报为true,未填报为false
        DynamicObject[] reportRecord = BusinessDataServiceHelper.load(new Object[]{currentSelectedRowInfo.getPrimaryKeyValue()}, billList.getEntityType());
        // The dialog gets isCommit true when the report is committed or the org is submitted in
        // the MC flow.
        boolean reportstatus = reportRecord[0].getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
        //判断选中的表是否为MC系统中的提交状态，提交为true,未提交为false
        boolean isSubmit = this.checkMCStatus();
        formShowParameter.setCustomParam("isCommit", reportstatus || isSubmit);
        getView().showForm(formShowParameter);
    }

    /**
     * Builds one log entry per selected report. The key is "<template or cycle table id>_<org
     * number>", so 1001 with org A01 gives "1001_A01". A repeated key keeps only the last entry.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        ArrayList selectIdList = new ArrayList<>();
        BillList billlistap = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        for (DynamicObject dynamicObject : load
        ) {
            ArrayList<Object> list = new ArrayList<>();
            String orgName = dynamicObject.getString("entity.name");
            String orgNum = dynamicObject.getString("entity.number");
            list.add(orgName);
            // Entry layout: 0 org name, 1 report id, 2 number, 3 name, plus a trailing
            // "cycletable" marker for cycle table rows.
            list.add(dynamicObject.getString("report.id"));
            // In the cycle table view, a row with template id 0 stands for a whole cycle table.
            // Each template selected inside it gets its own entry as well.
            if (isCycleTablesView() && dynamicObject.getLong("template.id") == 0l) {
                list.add(dynamicObject.getString("cycletable.number"));
                list.add(dynamicObject.getString("cycletable.name"));
                list.add("cycletable");
                map.put(dynamicObject.getString("cycletable.id") + "_" + orgNum, list);
                Set<Long> templateIdSet = getSelectTemplateIdSet(dynamicObject.getString("cycletable.id"));
                if (templateIdSet == null || templateIdSet.isEmpty()) {
                    continue;
                }
                TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
                // Without the cached cycle table tree, only the cycle table entry itself is
                // logged.
                if (treeModel != null) {
                    templateIdSet.forEach(id -> {
                        ArrayList<Object> list1 = new ArrayList<>(10);
                        list1.add(orgName);
                        list1.add(dynamicObject.getString("report.id"));
                        // Every selected template id is expected to exist in the cached tree as a
                        // TemplateTreeNode.
                        TemplateTreeNode nodeId = (TemplateTreeNode) treeModel.searchByNodeId(Long.toString(id));
                        list1.add(nodeId.getNumber());
                        list1.add(nodeId.getName());

                        map.put(nodeId.getId() + "_" + orgNum, list1);
                    });
                }

            } else {
                list.add(dynamicObject.getString("template.number"));
                list.add(dynamicObject.getString("template.name"));
                map.put(dynamicObject.getString("template.id") + "_" + orgNum, list);
            }
        }
        return map;
    }

    /**
     * Builds log data for the selected reports, keyed by "entityId|templateId". The LinkedHashMap
     * keeps the query's row order.
     */
    private Map<String, List<String>> getChklogMessageMap() {
        List<Object> selectIdList = new ArrayList<>();
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        String selectFields = "entity.id,entity.name,template.number,template.name,report.id,template.id";
        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(),
                selectFields, new QFilter[]{new QFilter("id", "in", selectIdList)});
        //log拼装数据
        Map<String, List<String>> map = new LinkedHashMap<>(load.size());
        for (DynamicObject dynamicObject : load) {
            List<String> list = new ArrayList<>();
            // 组织名称，表样编码，表样名称,报表ID
            list.add(dynamicObject.getString("entity.name"));
            list.add(dynamicObject.getString("template.number"));
            list.add(dynamicObject.getString("template.name"));
            list.add(dynamicObject.getString("report.id"));
            map.put(dynamicObject.getString("entity.id") + "|" + dynamicObject.getString("template.id"), list);
        }
        return map;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        this.openMultTabReportProcessPage(this.getSelectTemplates(true));
        evt.setCancel(true);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        Object[] PKS = evt.getListSelectedRowCollection().getPrimaryKeyValues();
        // The selected keys are cached in serialized form so later requests in the same page can
        // read them.
        getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
        // organization check
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // 当前选中行
        Set<Long> ids = ConvertUtil.convertArrayToLong(evt.getListSelectedRowCollection().getPrimaryKeyValues());
        this.rowClickEvent(billList, ids);

    }

    /**
     * Enables or disables the toolbar for the clicked rows. An archived period counts as committed
     * for both the normal flow and the PC flow, so archiving locks the same buttons that
     * submission does.
     */
    private void rowClickEvent(BillList billList, Set<Long> ids) {
        boolean isContainReadOnlyOrg = false;
        // 是否有组织已经提交
        boolean hasCommit = false;
        boolean hasPCCommit = false;
        boolean hasArchive = this.getArchiveStatus();
        // 检验系统参数
        HashMap<String, Long> F7idMap = this.getF7id(null);
        if (F7idMap == null) {
            return;
        }
        if (!ids.isEmpty()) {
            //根据TEMPLATE的Id获取组织的Id
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObject[] tpls = (DynamicObject[]) QueryServiceHelper.query(billList.getEntityType().getName(), "entity.id", new QFilter[]{filter}).toArray(new DynamicObject[0]);
            if (tpls != null && tpls.length > 0) {
                for (DynamicObject dy : tpls) {
                    // One read-only org is enough to mark the whole selection. Checking stops at
                    // the first one found.
                    if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
                        isContainReadOnlyOrg = true;
                        break;
                    }
                }
                Set<Long> orgIds = new HashSet<>(16);
                for (DynamicObject dy : tpls) {
                    orgIds.add(dy.getLong("entity.id"));
                }
                //判断组织是否提交
                if (F7idMap != null) {
                    Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), orgIds,
                            F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
                    // hasCommit is true when any selected org is submitted in the normal flow.
                    hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry ->
                    {
                        if (statusEntry.getValue().getFlow().isSubmit()) {
                            return true;
                        }
                        return false;
                    });
                    hasCommit = hasCommit || hasArchive;
                    // hasPCCommit is true when any selected org is submitted in the PC flow.
                    hasPCCommit = mcStatus.entrySet().stream().anyMatch(statusEntry ->
                    {
                        if (statusEntry.getValue().getPcFlow().isSubmit()) {
                            return true;
                        }
                        return false;
                    });
                    hasPCCommit = hasPCCommit || hasArchive;
                    // 货币判断
                    DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
                    String currencyNum = currencyF7model.getString("number");
                    Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id"),
                            orgIds, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
                    // Only one organisation decides the currency comparison. orgIds is a HashSet,
                    // so with several orgs selected, which one is used does not follow the
                    // selection order.
                    String orgCurrencyNum = org_curr.get(orgIds.toArray()[0]).getString("number");

                    // With currency DC or EC, or the org's own currency, the buttons follow the
                    // normal submit flow. Any other currency leaves them as they were.
                    if ("DC".equals(currencyNum) ||
                            "EC".equals(currencyNum) ||
                            currencyNum.equals(orgCurrencyNum)) {
                        this.getView().setEnable(!hasCommit,
                                new String[]{"baritemap_ok", "baritemap_cancel", "baritemap_return", "baritemap_submit",
                                        "baritemap_checkup", "btn_delete",
                                        "btn_ybcarried", "btn_copyhis", "onekeymerge",
                                        "btn_report_merge",
                                        "btn_datacollect"});
                        // When the model parameter isResetStatus is on, delete stays available
                        // even after the org has been submitted.
                        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isResetStatus")) {
                            this.getView().setEnable(true, new String[]{"btn_delete"});
                        }


                    }
                    DynamicObject org = OrgCurrencyServiceHelper
                            .getParentOrgModelAndCurrency(LongUtil.toLong(orgIds.toArray()[0]),
                                    F7idMap.get("yearf7id"),
                                    F7idMap.get("periodf7id"));
                    // Parent-level orgs (level 3 or deeper) are also gated by the PC flow, but
                    // only when the parent org's currency matches the chosen currency.
                    if (org.getInt("level") >= 3) {
                        // A parent with no currency is treated as a configuration error and stops
                        // the click handling.
                        if (org.get("currency.number") == null) {
                            throw new KDBizException("not found org currency");
                        }
                        String parentCurrencyNum = org.getString("currency.number");
                        if (parentCurrencyNum.equals(currencyNum)) {
                            this.getView().setEnable(!hasPCCommit, new String[]{"baritemap_ok", "baritemap_cancel",
                                    "baritemap_return", "baritemap_submit", "baritemap_checkup", "btn_delete",
                                    "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge"});

                        }
                        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isResetStatus")) {
                            this.getView().setEnable(true, new String[]{"btn_delete"});
                        }

                    }
                }
            }
        }
        // The read-only rule only applies when nothing is committed. Otherwise the commit-based
        // enabling above stays in force.
        if (!hasCommit) {
            // 只读组织不可操作
            this.setBtnEnable(!isContainReadOnlyOrg);
        }

        // Only the first selected row is checked against the merge structure. The buttons end up
        // disabled when its org falls outside the structure for the chosen scenario, year and
        // period.
        if (!ids.isEmpty()) {
            Optional<Long> orgId = ids.stream().findFirst();
            if (orgId.isPresent()) {
                //根据TEMPLATE的Id获取组织的Id
                QFilter filter = new QFilter("id", "=", orgId.get());
                DynamicObject tpl = QueryServiceHelper.queryOne(billList.getEntityType().getName(), "entity.id", new QFilter[]{filter});
                // The row may be gone by now. The earlier enabling is then kept as is.
                if (tpl == null) {
                    return;
                }
                if (!hasCommit && !isContainReadOnlyOrg) {//如果不是提交/只读状态
                    DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree",
                            "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                            new QFBuilder().add("id", "=", tpl.getLong("entity.id")).toArray());
                    FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(),
                            ((DynamicObject) this.getModel().getValue("scenario")).getLong("id"),
                            ((DynamicObject) this.getModel().getValue("year")).getString("number"),
                            ((DynamicObject) this.getModel().getValue("period")).getLong("id"));
                    // 按合并结构过滤组织
                    EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
                    setBtnEnable(!orgTree.isEmpty());
                }
            }
        }
    }

    /**
     * 判断归档状态
     *
     * @return true：归档  false：未归档
     */
    public boolean getArchiveStatus() {

        try {
            ReportListContextProvider provider = new ReportListContextProvider(this, false);
            ReportListContext context = provider.getReportListContext(this);
            String sceneNum = MemberReader.findScenaMemberById(Long.valueOf(context.modelId), Long.valueOf(context.scenceId)).getNumber();
            String yearNum = MemberReader.findFyMemberById(Long.valueOf(context.modelId), Long.valueOf(context.yearId)).getNumber();
            String periodNum = MemberReader.findPeriodMemberById(Long.valueOf(context.modelId), Long.valueOf(context.periodId)).getNumber();
            return LockScopeServiceHelper.isExistArchiving(context.modelId, sceneNum, yearNum, periodNum);
        } catch (Exception e) {
            //忽略异常
            log.error(e);
        }
        return false;
    }

    /**
     * 重新加载列表数据
     */
    @Override
    public void refreshList() {
        refreshBillList(getF7id(null));
    }

    /**
     * 校验体系、情景、财年、期间和组织是否已选择
     */
    private void checkmodel() {
        //需要判断 组织是否为空
        checkmodel(true);
    }

    /**
     * 校验体系、情景、财年、期间是否已选择
     *
     * @param needOrg 是否同时校验组织
     */
    private void checkmodel(boolean needOrg) {
        // Checks run in order: model, scenario, year, period, then org. The first missing value
        // throws, and the later ones are not checked.
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin", new Object[0]));
        }
        IDataModel dataModel = this.getModel();
        Object scenceDyn = dataModel.getValue("scenario");
        if (scenceDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择情景。", "ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));
        }
        Object yearDyn = dataModel.getValue("year");
        if (yearDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择财年。", "ReportListPlugin_79", "fi-bcm-formplugin", new Object[0]));
        }

        Object periodDyn = dataModel.getValue("period");
        if (periodDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择期间。", "ReportListPlugin_80", "fi-bcm-formplugin", new Object[0]));
        }

        if (needOrg) {
            DynamicObject object = this.getSelectedEntity();
            if (object == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择组织。", "ReportListPlugin_81", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    /**
     * 检索成员/表间的数据
     *
     * @param text     输入的关键字
     * @param isentity true成员 false 表间
     */
    private void searchMember(String text, boolean isentity) {
        // Finds tree nodes whose name contains the text. The entity tree, the cycle table tree or
        // the template tree is chosen by isentity and the current view.
        List<String> list = new ArrayList<>(10);
        TreeView treeView;
        TreeModel<AbstractTreeNode<Object>> treeModel;
        if (isentity) {
            treeView = (TreeView) this.getControl("treeview_entity");
            treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        } else {
            if (isCycleTablesView()) {
                treeView = (TreeView) this.getControl("treeview_cycletables");
                treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
            } else {
                treeView = (TreeView) this.getControl("treeview_template");
                treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treetemplate");
            }
        }
        // No cached tree means the tree was never loaded, so there is nothing to search.
        if (treeModel == null) {
            this.getView().showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        ITreeNode root = treeModel.getRoot();
        // Both sides are lower-cased with Locale.ENGLISH, so the match does not depend on the
        // server's default locale.
        List<? extends AbstractTreeNode<Object>> lists = treeModel
                .seekAllChildrenIf(root.getId(), p -> p.getName().toLowerCase(Locale.ENGLISH)
                        .contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            // The entity root has no parent and is never offered as a match.
            if (isentity && node.getParent() == null) {
                continue;
            }
            list.add(node.getId());
        }
        // Matched ids go under a key per tree (llist, clist, rlist), and the focus index starts at
        // 0 on the first match.
        if (!list.isEmpty()) {
            if (isentity) {
                getPageCache().put("llist", SerializationUtils.toJsonString(list));
                getPageCache().put("lfocus", "0");
            } else {
                if (isCycleTablesView()) {
                    getPageCache().put("clist", SerializationUtils.toJsonString(list));
                    getPageCache().put("cfocus", "0");
                } else {
                    getPageCache().put("rlist", SerializationUtils.toJsonString(list));
                    getPageCache().put("rfocus", "0");
                }
            }

            // 选中节点
            String focusnode = list.get(0);
            // 获取父节点
            ITreeNode<Object> parent = ((AbstractTreeNode<Object>) treeModel.searchByNodeId(focusnode)).getParent();
            String parentId = parent == null ? null : parent.getId();
            // 定位展开成员树
            if (!isentity) {
                // 聚焦
                treeView.focusNode(new TreeNode(parentId, focusnode, ""));
                treeView.treeNodeClick(parentId, focusnode);
                // 展开表样树
                String temp;
                // Walks up from the parent and expands each ancestor until a node without a parent
                // is reached.
                while (parentId != null) {
                    temp = parentId;
                    treeView.expand(temp);
                    if (((AbstractTreeNode<Object>) treeModel.searchByNodeId(temp)).getParent() == null) {
                        break;
                    }
                    parentId = ((AbstractTreeNode<Object>) treeModel.searchByNodeId(temp)).getParent().getId();
                }
            } else {
                // The entity tree is rebuilt to three levels, and only the path to the match is
                // expanded below that.
                TreeNode rootTreeNode = treeModel.buildEntryTreeLimitLevel(treeView, 3);
                // 展开选中节点
                treeModel.expandSelectNode(treeView, focusnode, rootTreeNode);
                // 展开为选中
                expandAllSelected(treeModel, treeView, rootTreeNode);
                // 聚焦
                treeView.focusNode(new TreeNode(parentId, focusnode, ""));
                treeView.treeNodeClick(parentId, focusnode);
            }
        } else {
            // Only the entity match list is cleared here. clist and rlist keep their earlier
            // results.
            getPageCache().remove("llist");
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82", "fi-bcm-formplugin", new Object[0]));
        }
    }



	/**
	 * 获取树的遍历列表
	 */
	public static Queue<ITreeNode<Object>> getQueue(ITreeNode<Object> root) {
		// 初始化已遍历的结果集， 待遍历的节点队列
		Queue<ITreeNode<Object>> queue = new LinkedList<>();
		// Breadth-first order with the root first. For root A with children B and C, where B has
		// child D, the result is A, B, C, D.
		Queue<ITreeNode<Object>> result = new LinkedList<>();
		queue.add(root);
		// 遍历待遍历的列表
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll(); // 取出节点
			result.add(node);
			// 获取所有孩子节点
			List<ITreeNode<Object>> children = node.getChildren();
			// getChildren is expected to return a non-null list; only emptiness is checked.
			if (!children.isEmpty()) {
				for (ITreeNode<Object> child : children) {
					queue.add(child);
				}
			}
		}
		return result;
	}



	private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember){

		Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();

		distributeMap.forEach( (p,v) -> {
			if (v == null || v.isEmpty()){
				return;
			}
			// retainAll changes the sets held by distributeMap in place. Entries with a null or
			// empty set are dropped, but entries that only become empty here are kept. For
			// example, {1:{10,11}, 2:{}, 3:{12}} with range {10} gives {1:{10}, 3:{}}.
			v.retainAll(orgRangeBaseMember);
			distributeMapTemp.put(p, v);
		});

		return distributeMapTemp;
	}


	/**
	 * 获取范围内基础成员
	 */
	private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds){

		Set<Long> realOrgIdSet = getOrgRangeBaseMemberIn(allOrgIds);
		// Null means none of the selected base members are in allOrgIds. Callers always get a
		// non-null set back.
		if (realOrgIdSet == null){
			return  new HashSet<>(16);
		}

		return realOrgIdSet;
		
	}


	/**
	 * 获取范围内基础成员
	 */
	private Set<Long> getOrgRangeBaseMemberIn(Set<Long> allOrgIds){

		// The cache key does not include allOrgIds, so within one thread cache lifetime every call
		// returns the result of the first call, whatever set is passed later.
		return (Set<Long>)ThreadCache.get("getOrgRangeBaseMember", () -> {
			Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(getOrgRange());
			Set<Long> realOrgIdSet = new HashSet<>(16);
			
			for (Long orgId : selectOrgIdSet){
				if (allOrgIds.contains(orgId)){
					realOrgIdSet.add(orgId);
				}
			}
			// An empty intersection is reported as null; getOrgRangeBaseMember turns that null
			// into an empty set.
			if (realOrgIdSet.isEmpty()){
				return null;
			}
			
			return realOrgIdSet;
		});

	}

	private Set<Long> getOrgRange(){

		// Without an org tree, the range is just the selected entity's id, or empty when nothing
		// is selected.
		if (withoutOrgTree){
			DynamicObject selectedEntity = getSelectedEntity();
			if (selectedEntity == null){
				return new HashSet(16);
			}else {
				return Sets.newHashSet(selectedEntity.getLong("id"));
			}
		}


		Set<Long> orgRange= new HashSet<Long>();
		String scope_cache = (String) getValue("combofield");
		TabInfo orgTabInfo = getTabInfo("orgTabInfo");
		long selectOrgId = orgTabInfo.id;

		// The "me" scope returns only the selected node and never reads the cached tree.
		if (StringUtil.equals("me", scope_cache)){
			orgRange.add(selectOrgId);
			return orgRange;
		}

		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		OrgTreeNode root = (OrgTreeNode) tm.getRoot();
		ITreeNode<Object> treeNode = root.getTreeNode(String.valueOf(selectOrgId), 99);//查询组织或单据所选节点
		// When the selected node is missing from the cached tree, every scope yields an empty
		// range.
		if ("alllevel".equals(scope_cache)){
			if (treeNode != null) {
				this.getAllChildren(treeNode, orgRange);
			}
		}else if ("allleaf".equals(scope_cache)){
			if (treeNode != null){
				this.getAllLeafChildren(treeNode, orgRange);
			}
		}else {
			// The default scope takes direct children only and leaves out the selected node
			// itself.
			if (treeNode == null) {
				return orgRange;
			}
			List<ITreeNode<Object>> children = treeNode.getChildren();
			children.forEach( e -> {
				orgRange.add(ConvertUtil.convertStrToLong(e.getId()));
			});
		}
		
		return orgRange;
	}

	// The result includes the root. Children are added both here and when they are visited, and
	// the set keeps each id once.
	public void getAllChildren(ITreeNode<Object> root, Set<Long> set){

		// 先获取所有节点
		root.iterate(999, v ->{
			set.add(ConvertUtil.convertStrToLong(v.getId()));
			if (!v.isLeaf()) {
				List<ITreeNode<Object>> children = v.getChildren();
				for (Iterator<ITreeNode<Object>> iterator = children.iterator(); iterator.hasNext();) {
					ITreeNode<Object> child = iterator.next();
					set.add(ConvertUtil.convertStrToLong(child.getId()));
				}
			}
		});
	}

	// Only leaves are collected. A root that is itself a leaf is included.
	public void getAllLeafChildren(ITreeNode<Object> root, Set<Long> set){

		// 先获取所有节点
		root.iterate(999, v ->{
			if (v.isLeaf()) {
				set.add(ConvertUtil.convertStrToLong(v.getId()));
			}
			if (!v.isLeaf()) {
				List<ITreeNode<Object>> children = v.getChildren();
				for (Iterator<ITreeNode<Object>> iterator = children.iterator(); iterator.hasNext();) {
					ITreeNode<Object> child = iterator.next();
					if (child.isLeaf()){
						set.add(ConvertUtil.convertStrToLong(child.getId()));
					}
				}
			}
		});
		
	}

	public  TabInfo getTabInfo(String tabKey) {
		String tabCache = this.getPageCache().get(tabKey);
		if (StringUtils.isNotEmpty(tabCache)){
			return (TabInfo) SerializationUtils.fromJsonString(tabCache, TabInfo.class);
        }
		// A missing cache entry yields a new TabInfo rather than null.
		return new TabInfo(tabKey);
	}

	/**
	 * 缓存组织树或模板树中点击的节点信息
	 */
	private void treeNodeClickCache(String selectedNodeId, String treeviewId){
		// Any tree other than the template, cycle-table and stage trees is handled as the org
		// tree.
		if (!"treeview_template".equals(treeviewId) && !"treeview_cycletables".equals(treeviewId)
				&& !"treeview_stage".equals(treeviewId)){
			TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
			AbstractTreeNode<Object> treeNode = (AbstractTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
			if (treeNode == null){
				return;
			}
			OrgTreeNode orgNode = (OrgTreeNode) (Object) treeNode;
			if (orgNode != null){
				boolean isSelectRoot = orgNode.getParent() == null;
				// Node id "root" maps to 0. Any other id must parse as a long, otherwise parseLong
				// throws NumberFormatException.
				getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(new TabInfo(
						"root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), orgNode.getName(), isSelectRoot)));
			}
		}else {
			Map<String, String> tabMap = getTabMap(getTabPageAp());
			TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
			AbstractTreeNode<Object> tempNode = (AbstractTreeNode) tempTreeModel.searchByNodeId(selectedNodeId);
			if (tempNode == null){
				return;
			}
			// For template trees the stored flag is the inverse of isIstemplate, while for the org
			// tree it marks a parentless node.
			boolean isSelectRoot = ((TemplateTreeNode) (Object) tempNode).isIstemplate();
			if (isSelectRoot && isShowCTStatus()){
				getModel().setValue("combofield_ct", "templatestatus");
			}
			getPageCache().put(getTabLabelInfo(), SerializationUtils.toJsonString(new TabInfo(
					"root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), tempNode.getName(), !isSelectRoot)));
		}
	}

	/**
	 * 刷新未选中页签的树缓存
	 */
	private void refreshNoSelectedTabTreeCache(String currentTab){
		// This rebuilds the tab that is not shown. From the entity tab it rebuilds the current
		// template-side tab; from any other tab it rebuilds the entity tree.
		AbstractTreeNode root = StringUtils.equals(currentTab, "tabpageap_entity") ? buildTreeCache(getTabPageAp())
				: buildTreeCache("tabpageap_entity");
		if (root != null){
			cacheTabInfo(root, StringUtils.equals(currentTab, "tabpageap_entity") ? getTabPageAp() : "tabpageap_entity");
		}
	}

	private boolean hasSelectOrg(){
		// An id of 0 is what a click on the "root" node stores, so selecting the root counts as no
		// org selected.
		return getTabInfo("orgTabInfo") != null && getTabInfo("orgTabInfo").id != 0L
				&& getPageCache().get("cache_treeentity") != null;
	}

	private void fillReportStatus(OrgTreeNode root){
		if (isShowReportStatus()){
			HashMap<String, Long> f7IdMap = getF7id(null);
			if (f7IdMap != null){
				// Every f7 id key must be present, because longValue on a missing entry throws
				// NullPointerException.
				RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id").longValue(),
						f7IdMap.get("scenariof7id").longValue(), f7IdMap.get("yearf7id").longValue(),
						f7IdMap.get("periodf7id").longValue(), f7IdMap.get("currencyf7id").longValue(), true);
				params.setOrgIds(new HashSet<>());
				kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
			}
		}
	}

	private void fillReportStatus(Set<Long> orgId){
		// Nothing is done for an empty org set.
		if (isShowReportStatus() && org.apache.commons.collections.CollectionUtils.isNotEmpty(orgId)){
			HashMap<String, Long> f7IdMap = getF7id(null);
			if (f7IdMap != null){
				String currentTab = getPageCache().get("tabSelected");
				RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id").longValue(),
						f7IdMap.get("scenariof7id").longValue(), f7IdMap.get("yearf7id").longValue(),
						f7IdMap.get("periodf7id").longValue(), f7IdMap.get("currencyf7id").longValue(), true);
				TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
				if (tm == null || tm.getRoot() == null){
					return;
				}
				OrgTreeNode root = (OrgTreeNode) tm.getRoot();
				params.setOrgIds(orgId);
				Set<String> ids = kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
				// The root is cached again after the statuses are filled, so the cached tree
				// carries them.
				cacheRoot("tabpageap_entity", (AbstractTreeNode) root);
				if ("tabpageap_entity".equals(currentTab)){
					Map<String, String> tabMap = getTabMap(currentTab);
					if (tabMap == null || tabMap.isEmpty()){
						return;
					}
					// The visible org tree is only re-rendered when some status was set; other
					// tabs refresh their tab info instead.
					if (org.apache.commons.collections.CollectionUtils.isNotEmpty(ids)){
						// 重新渲染组织树
						TreeView treeView = (TreeView) getControl(tabMap.get("tree_key"));
						TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel((ITreeNode) root);
						TreeNode rootTreeNode = ((TreeModel) treemodel).buildEntryTreeLimitLevel(treeView, 3);
						expandAllSelected(treemodel, treeView, rootTreeNode);
						if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isBuildOrgTreeNodeIcon")){
							buildOrgTreeNodeIcon((AbstractTreeNode) root, treemodel, rootTreeNode);
						}
					}
				}else {
					refreshTabInfo(currentTab);
				}
			}
		}
	}

	/**
	 * 递归收集id在集合中的树节点
	 */
	private void findTreeNodeByIds(List<TreeNode> nodes, Set<String> ids, TreeNode treeNode){
		// Pre-order: a matching parent is added before its matching descendants.
		if (ids.contains(treeNode.getId())){
			nodes.add(treeNode);
		}
		if (treeNode.getChildren() != null && !treeNode.getChildren().isEmpty()){
			treeNode.getChildren().forEach(e -> findTreeNodeByIds(nodes, ids, e));
		}
	}

	private boolean isShowReportStatus(){
		// Report query pages never show report status.
		return !isFromReportQuery() && ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM050");
	}

	/**
	 * 构建并缓存页签对应的树
	 */
	private AbstractTreeNode<Object> buildTreeCache(String currentTab){
		String showType = getShowType();
		// Every tab outside the four template-style tabs builds the org tree.
		if (!StringUtils.equals("tabpageap_template", currentTab) && !StringUtils.equals("tabpageap_stage", currentTab)
				&& !StringUtils.equals("tabpageap_cycletables", currentTab)
				&& !StringUtils.equals("tabpageap_usertask", currentTab)){
			showType = getPageCache().get("showorgtype");
			OrgTreeNode root = initOrgTree(getModelId(), showType, false, true);
			if (root == null){
				showNullTreeTip(currentTab);
				return null;
			}
			fillReportStatus(root);
			// When the root is the entity dimension node itself, its first child is opened instead
			// of the root.
			if (DimTypesEnum.ENTITY.getNumber().equals(root.getNumber()) && root.getChildren() != null
					&& !root.getChildren().isEmpty()){
				TreeBuilder.setOpen((ITreeNode) root.getChildren().get(0));
			}else {
				TreeBuilder.setOpen((ITreeNode) root);
			}
			cacheRoot(currentTab, (AbstractTreeNode) root);
			return (AbstractTreeNode) root;
		}

		DynamicObjectCollection rootNodecollection = getTreeListORM(currentTab, getModelId());
		if (rootNodecollection != null && !rootNodecollection.isEmpty()){
			AbstractTreeNode<Object> root = (AbstractTreeNode) new TemplateTreeNode("root",
					ResManager.loadKDString("\u5168\u90e8", "ReportListPlugin_83", "fi-bcm-formplugin", new Object[0]));
			if (!StringUtils.equals("tabpageap_template", currentTab)
					&& !StringUtils.equals("tabpageap_cycletables", currentTab)){
				if (StringUtils.equals("tabpageap_stage", currentTab)){
					if ("root".equals(root.getId())){
						root = (AbstractTreeNode) new TemplateTreeNode("0", root.getName(), "root", false);
					}
					root = (AbstractTreeNode) TreeBuilder.getStageTreeRoot(rootNodecollection,
							(TemplateTreeNode) (Object) root, showType);
				}
			}else {
				QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(true, getModelId(), true);
				GuidePageUtils.filterCatalogTree(getView(), qFilter);
				HashMap<String, Long> f7IdMap = getF7id(null);
				Set<Long> rTempIds = new HashSet<>(16);
				boolean isCycleTables = StringUtils.equals("tabpageap_cycletables", currentTab);
				boolean flag = false;
				// Cycle tables skip this filter. Their template ids are worked out below once an
				// org is selected.
				if (f7IdMap != null && !isCycleTables){
					flag = true;
					TemplatePermCrossUtil.getTemplateQFilterForReportList(qFilter, rTempIds, f7IdMap);
				}
				Set<Long> orgrange = new HashSet<>(10);
				Map<Long, Set<Long>> disMaps = new HashMap<>(16);
				// For cycle tables, the candidate templates are those distributed to the org range
				// plus those that already have reports for it.
				if (hasSelectOrg() && isCycleTables){
					TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
					OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
					Set<Long> orgIds = getSelectedOrgIds(orgroot);
					orgrange = getOrgRangeBaseMember(orgIds);
					Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
					disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
					disMaps = delNoOrgMember(disMaps, orgrange);
					Set<Long> tempIds = new HashSet<>(disMaps.keySet());
					DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
							"bcm_reportentity", "id,template.id",
							new QFilter[]{new QFilter("entity", "in", orgrange), getFilter(getF7id(null)),
									getReportTypeFilter()}, null);
					if (reportColls != null){
						Set<Long> exitReportTmpIds = (Set) reportColls.stream().map(r -> r.getLong("template.id"))
								.collect(Collectors.toSet());
						tempIds.addAll(exitReportTmpIds);
					}
					// rTempIds starts empty again, and it stays empty when there are no f7 ids.
					rTempIds = new HashSet<>(16);
					if (f7IdMap != null){
						Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(
								f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
						Set<Long> orgrange_final = new HashSet<>(orgIds);
						orgrange_final.addAll(orgrange);
						// The returned value is not read here; the call fills the thread cache
						// under "org_curr" for the org ids and their base members.
						ThreadCache.get("org_curr", () -> DimensionUtil.getCurrencyDynasByModelId(getModelId(),
								orgrange_final, f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id")));
						// The versioned right template ids replace the source ids.
						rTempIds = new HashSet<>(source2Right.values());
						handleTemplates(rTempIds);
						flag = true;
					}
				}
				TemplatePermCrossUtil.filterNoPermTemplates(qFilter, rTempIds, getModelId(), isCycleTables,
						isCycleTables ? isFromReportQuery() : true, flag);
				if (withoutOrgTree){
					root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection,
							(TemplateTreeNode) (Object) root, showType);
				}else if (isCycleTables){
					Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
					Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
					QFilter currencyfilter = (QFilter) booleanQFilterPair.p2;
					boolean isEcCurrency = (Boolean) booleanQFilterPair.p1;
					root = (AbstractTreeNode) TreeBuilder.getCycleTablesTree(rootNodecollection,
							(TemplateTreeNode) (Object) root, () -> new QFilter[]{qFilter}, showType, null,
							getModelId(), orgrange, getFilter(getF7id(null)), rTempIds, isEcCurrency, org_curr,
							currencyfilter, isFromReportQuery());
				}else {
					root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection,
							(TemplateTreeNode) (Object) root, () -> new QFilter[]{qFilter}, showType, null);
					// An empty template tree still gets cached after the tip is shown.
					if (root != null && root.getChildren().isEmpty()){
						showNullTreeTip(currentTab);
					}
				}
				root = (AbstractTreeNode) (TemplateTreeNode) TreeBuilder.setOpen(root);
			}
			cacheRoot(currentTab, root);
			return root;
		}
		// With no rows at all, nothing is cached and null is returned.
		showNullTreeTip(currentTab);
		return null;
	}

	private String getShowType(){
		if (isCycleTablesView()){
			return getPageCache().get("showcttype");
		}
		if (isStageView()){
			// Stage view always uses show type "2".
			return "2";
		}
		return getPageCache().get("showtmptype");
	}

	/**
	 * 移除页面维不匹配的模板
	 */
	private void handleTemplates(Set<Long> rTempIds){
		List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), false);
		for (TemplateModel templateModel : templateModelList){
			// This removes templates whose page dimensions fail the check from the caller's set in
			// place.
			boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
			if (flag){
				rTempIds.remove(templateModel.getId());
			}
		}
	}



    /**
     * 树为空时清空树节点并给出提示
     *
     * @param currentTab 当前选择的tab
     */
    private void showNullTreeTip(String currentTab) {
        // The user-task tab has no tree of its own to clear, so it never gets the empty-tree tip.
        if ("tabpageap_usertask".equals(currentTab)) {
            return;
        }
        Map<String, String> tabMap = getTabMap(currentTab);

        // The page cache can name a different entity tree; when nothing is cached, the default
        // entity tree is used.
        String treeId = getPageCache().get("treeEntity");
        treeId = StringUtil.isEmptyString(treeId) ? "treeview_entity" : treeId;
        TreeView tree = this.getControl(treeId);

        // The tree is cleared only when it is the tree that belongs to the current tab.
        if (tabMap != null && treeId.equals(tabMap.get("tree_key")))
            tree.deleteAllNodes();
        // The tip shows at most once per thread, and not at all while the page cache holds
        // "isnotips".
        if ((getPageCache().get("isnotips") == null) && ThreadCache.get("istiped") == null) {
            if ("treeview_entity".equals(currentTab))
                getView().showTipNotification(isCycleTablesView() ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有套表权限。请前往报表模板页面进行设置。", "ReportListPlugin_144", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            else
                getView().showTipNotification(isCycleTablesView() ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有套表权限。请前往报表模板页面进行设置。", "ReportListPlugin_144", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("当前用户无可编制的报表。", "ReportListPlugin_143", "fi-bcm-formplugin", new Object[0]));
            ThreadCache.put("istiped", 1);
        }
    }

    /**
     * 缓存树
     *
     * @param currentTab
     * @param root
     */
    private void cacheRoot(String currentTab, AbstractTreeNode<Object> root) {
        // A null root leaves both the page cache and the tree untouched.
        if (root != null) {
            // 缓存左侧选择的树节点
            cacheTabInfo(root, currentTab);

            root.SetIsOpened(true);

            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            // The tree model is stored under the tab's "cache_key", for example
            // "cache_treetemplate" for the template tab.
            treemodel.ache2page(getPageCache(), this.getTabMap(currentTab).get("cache_key"));
        }
    }

    /**
     * 处理EC/DC币别
     *
     * @param orgrange 组织范围
     */
    private Pair<Boolean, QFilter> dealEcOrDc(Set<Long> orgrange, Map<Long, Pair<Long, String>> org_curr) {
        // The returned map holds "modelf7id", "yearf7id" and "periodf7id". When it is null, or no
        // currency is selected, org_curr stays as it was and the result is (false, 1=1).
        HashMap<String, Long> map = getF7id(null);
        boolean isEcCurrency = false;
        // This is an always-true filter, so EC/DC and "no currency" both leave the query
        // unrestricted by currency.
        QFilter currencyfilter = new QFilter("1", "=", 1);
        if (map != null) {
            IDataModel dataModel = this.getModel();
            DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
            if (currencyDyn != null) {
                DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
                // The number matching either EC or DC counts as the EC case.
                isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
                if (!isEcCurrency) {
                    // 不是ec/dc,指定id
                    currencyfilter.clearNests();
                    currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
                    // Every org in the range is mapped to the one selected currency, overwriting
                    // any earlier entry.
                    orgrange.forEach(id -> {
                        Pair pair = org_curr.put(id, Pair.onePair(currencyF7model.getLong("id"), currencyF7model.getString("number")));
                    });

                } else {
                    // For EC/DC each org gets its own currency for that model, year and period.
                    // Orgs missing from the lookup keep whatever entry they already had.
                    Map<Long, DynamicObject> currencyDynasByModelId = DimensionUtil.getCurrencyDynasByModelId(map.get("modelf7id"), orgrange, map.get("yearf7id"), map.get("periodf7id"));
                    currencyDynasByModelId.entrySet().forEach(entry -> {
                        DynamicObject dynamicObject = entry.getValue();
                        org_curr.put(entry.getKey(), Pair.onePair(dynamicObject.getLong("id"), dynamicObject.getString("number")));
                    });
                }
            }
        }
        return Pair.onePair(isEcCurrency, currencyfilter);
    }

    /**
     * 缓存左侧tab选中的节点
     *
     * @param root
     * @param cacheTab
     */
    private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
        TreeNode treeNode = findCacheNode(root, cacheTab, null);

        // 缓存左侧选择的树节点
        String cacheTabinfo = this.getTabMap(cacheTab).get("tabinfo_key");
        TabInfo tabInfo = this.getTabInfo(cacheTab);

        // The synthetic "root" node is not saved. Any other node id must parse as a long, or
        // parseLong throws.
        if (!treeNode.getId().equals("root")) {
            tabInfo.id = Long.parseLong(treeNode.getId());
            tabInfo.name = treeNode.getText();
            try {
                // A failure to serialise is only logged, so the previous tab info stays in the
                // page cache.
                this.getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
            } catch (KDException e) {
                log.error(e);
            }
            if (!"tabpageap_entity".equals(cacheTab)) {
                Label orgLabel = (Label) getView().getControl("templatelabel");
                if (orgLabel != null) {
                    String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin", new Object[0]);
                    String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
                    // The label shows the tab info of the label's tab, which is not always
                    // cacheTab.
                    orgLabel.setText((isCycleTablesView() ? ctMessage : tempMessage) + this.getTabInfo(this.getTabLabelInfo()).name);
                }
            } else if (ThreadCache.get("itemclick_refresh")!=null) {
                this.refreshTabInfo(this.getPageCache().get("tabSelected"));
                ThreadCache.remove("itemclick_refresh");
            }
        }
    }

    /**
     * 根据页签找到缓存的主键
     *
     * @param tabpageap
     * @return
     */
    private Map<String, String> getTabMap(String tabpageap) {
        // For an unknown tab every value is null, but the map itself is never null.
        Map<String, String> map = new HashMap<>(10);
        String tree = null;
        String tabInfo = null;
        String cache = null;
        String rowcache = null;
        String focus = null;
        switch (tabpageap) {
            case "tabpageap_template":
                tabInfo = "tempTabInfo";
                tree = "treeview_template";
                cache = "cache_treetemplate";
                // The template and stage tabs share the "rlist" row cache and the "rfocus" focus
                // key.
                rowcache = "rlist";
                focus = "rfocus";
                break;

            case "tabpageap_entity":
                tabInfo = "orgTabInfo";
                tree = "treeview_entity";
                cache = "cache_treeentity";
                rowcache = "llist";
                focus = "lfocus";
                break;

            case "tabpageap_stage":
                tabInfo = "stageTabInfo";
                tree = "treeview_stage";
                cache = "cache_treestage";
                rowcache = "rlist";
                focus = "rfocus";
                break;

            case "tabpageap_cycletables":
                tabInfo = "ctTabInfo";
                tree = "treeview_cycletables";
                cache = "cache_treecycletables";
                rowcache = "clist";
                focus = "cfocus";
                break;

            case "tabpageap_usertask":
                tabInfo = "tabpageap_usertask_tabinfo";
                tree = "tabpageap_usertask_tree";
                cache = "tabpageap_usertask_cache";
                rowcache = "tabpageap_usertask_rowcache";
                focus = "tabpageap_usertask_focus";
                break;

            default:
        }

        map.put("tree_key", tree);
        map.put("tabinfo_key", tabInfo);
        map.put("cache_key", cache);
        map.put("focus_key", focus);
        map.put("rowcache_key", rowcache);

        return map;
    }

    private boolean checkMCStatus() {
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");

        DynamicObject orgDy = getSelectedEntity();
        // With no org selected the check passes. Otherwise it follows whether the org's flow is
        // submitted.
        boolean result = true;
        if (orgDy != null) {
            String orgId = orgDy.getString("id");
            McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
            result = mcStatus.getFlow().isSubmit();
        }
        return result;
    }

    /**
     * 将状态为未编制/编制中/驳回的报表按模板存入缓存all4Import
     *
     * @param reportList 所有报表list
     */
    private void setAllReportStatus4Import(List<DynamicObject> reportList) {
        // The old value is cleared first. An empty report list then stores "{}".
        this.getPageCache().put("all4Import", null);
        Map<Long, String> all4Import = new HashMap<>(16);
        for (DynamicObject report : reportList) {
            if (ReportStatusEnum.UNWEAVE.status().equals(report.getString("reportstatus")) ||
                    ReportStatusEnum.WEAVING.status().equals(report.getString("reportstatus")) ||
                    ReportStatusEnum.BACK.status().equals(report.getString("reportstatus"))) {
                // The map is keyed by template id, so when two reports share a template the later
                // one in the list wins.
                all4Import.put(report.getLong("template"), report.getString("reportstatus"));
            }
        }
        this.getPageCache().put("all4Import", JSON.toJSONString(all4Import));
    }

    private boolean checkDimOfUserSelected(boolean needOrg) {
        // The model comes from the page cache, while scenario, year and period come from the form
        // model.
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            return false;
        }
        IDataModel dataModel = getModel();
        DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
        if (scenceDyn == null) {
            return false;
        }
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        if (yearDyn == null) {
            return false;
        }
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        if (periodDyn == null) {
            return false;
        }
        if (needOrg && getSelectedEntity() == null) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        LocalDate now = LocalDate.now();
        // Month and day are not zero-padded. For example, 5 March gives "35" and 1 November gives
        // "111".
        String fileName = String.format(ResManager.loadKDString("引出列表_报表编制_%1$s%2$s", "ReportListPlugin_117", "fi-bcm-formplugin", new Object[0]) , now.getMonthValue(), now.getDayOfMonth());
        e.setFileName(fileName);
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        if (file != null) {
            Workbook wb = null;
            FileOutputStream out = null;
            try {
                try {
                    // The whole workbook is read into memory here, which is why the same file can
                    // be rewritten below.
                    try (FileInputStream fis = new FileInputStream(file)) {
                        wb = new XSSFWorkbook(fis);
                        XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(0);

                        PairList<String, String> exportPageInfo = getExportPageInfo();
                        // Rows are inserted at the top so that row 0 can carry the page context
                        // above the exported list.
                        SXSSFUtil.insertRows(sheet, 0, 2, 0, exportPageInfo.size());

                        for (int i = 0; i < exportPageInfo.size(); i++) {
                            // Each cell reads "label:value", one pair per column, in the order
                            // that getExportPageInfo builds them.
                            String value = exportPageInfo.getPair(i).p1 + ":" + exportPageInfo.getPair(i).p2;
                            sheet.getRow(0).getCell(i).setCellValue(value);
                        }
                        out = new FileOutputStream(file);
                        wb.write(out);
                        out.flush();
                    }
                } catch (Throwable e2) {
                    // Any failure, including I/O and POI errors, reaches the user as a business
                    // exception that carries only the message.
                    throw new KDBizException(e2.getMessage());
                }
            } finally {
                // Closing and the operation log run whether or not the rewrite succeeded.
                SXSSFUtil.close(wb, out);
                writeMultiLangLog(new OpNameMultiLangEnumBridge("导出",
                                "AbstractMultiReportPlugin_80",
                                "fi-bcm-formplugin",
                                "export"),
                        new OPDescMultiLangEnumBridge("引出列表_报表编制",
                                "ReportListPlugin_86",
                                "fi-bcm-formplugin"));
            }

        }
    }
    private PairList<String, String> getExportPageInfo() {
        // The org comes from the node id cached for the entity tree. A missing member, or any of
        // the F7 fields below being empty, throws a NullPointerException.
        Long orgId = LongUtil.toLong(this.getPageCache().get("entityselectedNodeId"));
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(getModelNum(), orgId);

        PairList<String, String> pageInfo = new PairList<String, String>();
        // The order here fixes the column order of the header row: model, entity, scenario, year,
        // period, currency.
        pageInfo.add(Pair.onePair(ResManager.loadKDString("体系", "ReportListPlugin_111", "fi-bcm-formplugin", new Object[0]), ((DynamicObject) this.getModel().getValue("model")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.ENTITY.getName(), entityMember.getName()));
        pageInfo.add(Pair.onePair(DimTypesEnum.SCENARIO.getName(), ((DynamicObject) this.getModel().getValue("scenario")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.YEAR.getName(), ((DynamicObject) this.getModel().getValue("year")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.PERIOD.getName(), ((DynamicObject) this.getModel().getValue("period")).getString("name")));
        pageInfo.add(Pair.onePair(DimTypesEnum.CURRENCY.getName(), ((DynamicObject) this.getModel().getValue("currency")).getString("name")));
        return pageInfo;
    }

    public IDataEntityProperty getEntitypro(DynamicObject obj) {
        // The property is resolved from the first object passed and then reused, so later callers
        // must pass objects of the same type.
        if (entitypro == null) {
            entitypro = obj.getDataEntityType().getProperties().get("entity");
        }
        return entitypro;
    }

    public IDataEntityProperty getCurrencypro(DynamicObject obj) {
        if (currencypro == null) {
            currencypro = obj.getDataEntityType().getProperties().get("currency");
        }
        return currencypro;
    }

    public IDataEntityProperty getTemplate_grouppro(DynamicObject obj) {
        if (template_grouppro == null) {
            template_grouppro = obj.getDataEntityType().getProperties().get("template.group");
        }
        return template_grouppro;
    }

    public IDataEntityProperty getTemplatepro(DynamicObject obj) {
        if (templatepro == null) {
            templatepro = obj.getDataEntityType().getProperties().get("template");
        }
        return templatepro;
    }

    public IDataEntityProperty getDTProperty(String form, String key, DynamicObject obj) {
        IDataEntityProperty ori_property;
        if (obj == null) {
            // If the form has no property with this name, get() throws NoSuchElementException.
            ori_property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
        } else {
            ori_property = obj.getDataEntityType().getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
        }

        // The cache key is the name plus the ordinal. For example, "entity" at ordinal 3 is stored
        // under "entity3", so two types that place the same name at different ordinals do not
        // collide.
        IDataEntityProperty property = form2key2DTProps.get(form, key + ori_property.getOrdinal());
        if (property == null) {
            if (obj == null) {
                property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
            } else {
                property = obj.getDataEntityType().getProperties().get(key);
            }
            form2key2DTProps.put(form, key + property.getOrdinal(), property);
        }
        return property;
    }

    public String getDescription() {
        // The text is loaded once, on first use, and then cached on the instance.
        if (description == null) {
            description = ResManager.loadKDString("注释", "ReportListPlugin_105", "fi-bcm-formplugin", new Object[0]);
        }
        return description;
    }
    private boolean isTabUserTask(){
        return "tabpageap_usertask".equals(getPageCache().get("tabSelected"));
    }
    private String getTemplateTreeRootId(){
        // The cycle-tables view keeps its tree under its own cache key. The method returns null
        // when no tree is cached yet.
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
        return null != treeModel ? treeModel.getRoot().getId() : null ;
    }
    private void buildUserTaskParams(boolean toTemplateByCycle){
        // The parameters are set only on the user-task tab. They reach later code in the same
        // thread through ThreadCache.
        if(isTabUserTask()){
            Map<String, Object> params = new HashMap<>(4);
            params.put("usertaskinfoId", TaskReportHelper.getUsertaskinfoId(getPageCache()));
            params.put("toTemplateByCycle", toTemplateByCycle);
            ThreadCache.put("ReportServiceHelper_userTaskInfo", params);
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Both handlers act only on commands from the user-task side. A template change reloads
        // the tree and list using the current F7 ids.
        TaskReportHelper.setTemplateIdByUserTask(getView(), com, e -> refreshTreeAndBillList(getF7id(null)));
        TaskReportHelper.updateShowCTTypeByUserTask(getView(), com, isCTStatus -> this.setValue("combofield_ct", isCTStatus ? "ctstatus" : "templatestatus"));
    }

    /**
     * This is stored in the page cache as JSON under the tab's "tabinfo_key". The id defaults to 0
     * and isSelcectRoot defaults to true until a node is chosen.
     */
    static class TabInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonProperty
        private long id;
        @JsonProperty
        private String name;
        @JsonProperty
        private boolean isSelcectRoot = true;

        TabInfo() {
            this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
        }

        TabInfo(boolean isCt) {
            this.name = isCt ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
        }

        /**
         * A key outside the three cases, "orgTabInfo" among them, leaves the name null.
         */
        TabInfo(String tabKey) {
            switch (tabKey) {
                case "tempTabInfo":
                    this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "ctTabInfo":
                    this.name = ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]);
                    break;
                case "stageTabInfo":
                    this.name = ResManager.loadKDString("阶段", "ReportListPlugin_173", "fi-bcm-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }
        }

        TabInfo(long id, String name, boolean isSelcectRoot) {
            this.id = id;
            this.name = name;
            this.isSelcectRoot = isSelcectRoot;
        }

        public static long getSerialVersionUID() {
            return serialVersionUID;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelcectRoot() {
            return isSelcectRoot;
        }

        public void setSelcectRoot(boolean isSelcectRoot) {
            this.isSelcectRoot = isSelcectRoot;
        }
    }
}
