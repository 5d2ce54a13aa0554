/*
 * Shows a saved task record read-only. afterCreateNewData loads the record from the taskRecordId
 * custom parameter, finds its task template, and fills the template header, basic data, activity
 * grid and the year, period and scenario condition fields; initialize disables those four field
 * groups. Clicking an activity row reloads the activity detail panel, and selecting the
 * check-allocation or start-up policy tab loads that tab's data when it is opened. The page cache
 * carries state between requests: the serialized record model, the filter-dimension map, the
 * current activity id and a flag marking the activity panel as built. The distribution list rows
 * for the page's group are rebuilt along with that panel and deleted when the form closes.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateScene;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Both model fields below are per-instance caches only; when they are null, the getters restore or
 * reload them, so code that needs them must go through getTaskRecordModel and
 * getTaskTemplateModel.
 */
public class TaskRecordViewPlugin extends AbstractBaseListPlugin implements CellClickListener, TabSelectListener, TaskRecordCreateBase {

    /**
     * Key of the top tab container whose selection events are routed to tabSelected.
     */
    private final static String TAB_VIEW = "tabap";
    /**
     * Filled lazily by getTaskTemplateModel from the record's template id. buildActivityPanel
     * edits the template-entry lists inside this object in place, so later reads in the same
     * instance see the filtered ids.
     */
    private TaskTemplateModel taskTemplateModel;
    /**
     * Set by loadTaskRecordModel during afterCreateNewData; on later requests getTaskRecordModel
     * restores it from the page cache. loadTaskConditionData reads this field directly and so
     * depends on loadTaskRecordModel having run first.
     */
    private TaskRecordModel taskRecordModel;
    /**
     * 校验分派
     */
    private final static String CHECK_ALLOCATION = "checkallocation";
    /**
     * 启动规则
     */
    private final static String START_UP_POLICY = "startuppolicy";
    /*
     * 活动分录
     */
    private final static String ENTRYENTITY_ACT = "entryentity_act";
    /*
     * 活动id
     */
    private final static String ENTRYENTITY_ACTID = "entryentity_actid";
    /*
     * 活动名
     */
    private final static String ENTRYENTITY_ACTNAME = "entryentity_actname";
    /*
     * 缓存-活动id
     */
    private final static String KEY_ACTIVITY_ID = "KEY_ACTIVITY_ID";
    /**
     * 报表模板容器
     */
    private final static String BTN_REPORTTEMPLATE_PLAN = "tpldisflex";

    /*
     * 基础数据-模板编号
     */
    private final static String TEMPLATENUMBER = "templatenumber";
    /*
     * 基础数据-模板名称
     */
    private final static String TEMPLATENAME = "templatename";
    /*
     * 基础数据-类型
     */
    private final static String TYPE = "type";
    /*
     * 基础数据-场景
     */
    private final static String SCENE = "scene";
    /*
     * 基础数据-备注
     */
    private final static String REMARK = "remark";
    /*
     * 基础数据-分派维度
     */
    private final static String DISDIMENSIONITEM = "disdimensionitem";
    /*
     * 基础数据-配置设置容器
     */
    private final static String SETTINGPANEL = "settingpanel";
    /**
     * 活动名
     */
    private final static String ACTNAME = "actname";
    /**
     * 活动描述
     */
    private final static String DESCRIPTION = "description";
    /**
     * 活动类型
     */
    private final static String ACTTYPE = "acttype";
    /**
     * 流程不同是否分发单据
     */
    private final static String ISAPPLYDETAIL = "isapplydetail";
    /**
     * 工作项不同是否合并为同一工作项
     */
    private final static String ISAPPLYMERGE = "isapplymerge";
    /**
     * 上一活动完成且<任务启动|任务挂起>时是否重启
     */
    private final static String ISDEPENDLAST = "isdependlast";
    /**
     * 相关操作
     */
    private final static String RELEVANTOP = "relevantop";
    /**
     * 相关操作容器
     */
    private final static String RELEVANTOP_FLEX = "relevantopflex";
    /**
     * 参数锁定
     */
    private final static String PARAMLOCK = "paramlock";
    /**
     * 是否通知
     */
    private final static String ISNOTICE = "isnotice";
    /**
     * 通知分派方式
     */
    private final static String NOTICEDISMODE = "noticedismode";
    /**
     * 消息渠道
     */
    private final static String MESSAGECHANNEL = "messagechannel";
    /**
     * 消息内容
     */
    private final static String NOTICECONTENT = "noticecontent";
    /**
     * 消息接收人
     */
    private final static String MSGUSER = "msguser";
    /**
     * 消息接收组
     */
    private final static String MSGUSERGROUP = "msgusergroup";

    /**
     * Key of the report template button; click passes it on as the action id of the modal form's
     * close callback.
     */
    private final static String BTN_REPORTTEMPLATE = "btn_reporttemplate";
    /*
     * 任务条件内容-年
     */
    private final static String YEAR = "year";
    /*
     * 任务条件内容-期间
     */
    private final static String PERIOD = "period";
    /*
     * 任务条件内容-场景
     */
    private final static String SCENARIO = "scenario";
    /**
     * Second tab container; it is also registered with tabSelected, so its tab keys go through the
     * same switch.
     */
    private final static String TAB_CHECKTPL = "checktpltab";
    /**
     * Activity filter combo on the check-allocation tab; its item values are activity ids written
     * as strings by buildComboActivity.
     */
    private final static String COMBO_ACTIVITY = "activitylist";
    private final static String BILL_LIST_AP_ENTITY = "billlistapentity";
    /**
     * While this page-cache key is present, buildActivityPanel returns at once. It is set at the
     * end of a build and removed when a filter-dimension member changes, so the next
     * check-allocation visit rebuilds the panel.
     */
    private final static String INIT_ACTIVITY_FLAG = "INIT_ACTIVITY_FLAG";
    /**
     * Built fresh by each buildActivityPanel run and then written to the page cache; it is not
     * restored into this field on later requests.
     */
    private TaskActivityTabManager taskActivityTabManager;
    private final static String BTN_ADD_TPL = "addtpl";
    private final static String BTN_DELETE_TPL = "deletetpl";

    /**
     * Page-cache key of a serialized map from a view control key to a pair whose first value is a
     * dimension id; propertyChanged uses its key set to detect filter-dimension edits.
     */
    private final static String CACHE_TASK_TPL_FILTER_DIM_MAP = "filterDimMap";
    /**
     * Page-cache key holding the whole serialized TaskRecordModel between requests.
     */
    private final static String CACHE_TASK_RECORD_MODEL_KEY = "taskRecordModel";
    private final static String BEGINTIME = "begintime";
    private final static String ENDTIME = "endtime";
    private final static String CHANNEL = "channel";
    private final static String NOTICESWITCH = "noticeswitch";
    private final static String TASKNOTICECONTENT = "tasknoticecontent";
    private final static String PERMCLASS = "permclass";
    private final static String STARTMODE = "startmode";
    private final static String FORCECLOSE = "forceclose";


    /**
     * Field groups that initialize disables so the form only displays the template, activity,
     * condition and start-up data.
     */
    private static final String[] TEMPLATE_BASIC_DATA = {TEMPLATENUMBER, TEMPLATENAME, TYPE, DISDIMENSIONITEM, SCENE, REMARK};
    /**
     * 活动详情
     */
    private static final String[] TEMPLATE_ACTIVITY_DETAIL = {ACTNAME, DESCRIPTION, ACTTYPE, ISAPPLYDETAIL, ISAPPLYMERGE
            , ISDEPENDLAST, RELEVANTOP, PARAMLOCK, ISNOTICE, NOTICEDISMODE, MESSAGECHANNEL, MSGUSER, MSGUSERGROUP
            , NOTICECONTENT};
    /*
     * 任务条件内容
     */
    private static final String[] TASK_CONDITION_CONTENT = {YEAR, PERIOD, SCENARIO};
    /*
     * 启动规则内容
     */
    private static final String[] START_UP_POLICY_CONTENT = {STARTMODE, BEGINTIME, FORCECLOSE, ENDTIME, NOTICESWITCH, CHANNEL, TASKNOTICECONTENT, PERMCLASS};

    /**
     * Runs before any data is bound and disables all four groups; the notice and message-user
     * fields inside the activity group may be re-enabled later by refreshActBaseInfo and
     * setMsguserEnable.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().setEnable(Boolean.FALSE, TEMPLATE_BASIC_DATA);
        getView().setEnable(Boolean.FALSE, TEMPLATE_ACTIVITY_DETAIL);
        getView().setEnable(Boolean.FALSE, TASK_CONDITION_CONTENT);
        getView().setEnable(Boolean.FALSE, START_UP_POLICY_CONTENT);
    }


    /**
     * Both tab containers feed tabSelected, activity grid clicks feed cellClick, and the report
     * template button feeds click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab topTab = getControl(TAB_VIEW);
        topTab.addTabSelectListener(this);
        EntryGrid actGrid = getControl(ENTRYENTITY_ACT);
        actGrid.addCellClickListener(this);
        Tab checkTplTab = getControl(TAB_CHECKTPL);
        checkTplTab.addTabSelectListener(this);

        // 添加报表模板按钮单击事件
        addClickListeners(BTN_REPORTTEMPLATE);
    }


    /**
     * The order of steps matters: loadTaskRecordModel must come first, because
     * getTaskTemplateModel takes the template id from the record model and loadTaskConditionData
     * uses the taskRecordModel field without a null check.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadTaskRecordModel();

        // 初始化模型
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        // Stored as a string so that later requests can read the model id back from the page
        // cache.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        getPageCache().put("PAGE_FORMM_ID", "bcm_viewtaskrecord");
        this.setValue("model", modelId);
        // 加载模板数据
        loadTaskTemplateData();
        //加载任务条件内容
        loadTaskConditionData();
    }

    /**
     * 校验分配页签
     */
    private void loadCheckAllocationData() {
        // Called on every selection of the check-allocation tab. The list filter is reapplied each
        // time, but buildActivityPanel does its work only when INIT_ACTIVITY_FLAG is absent.
        String groupId = gainGroupId();
        this.refreshDisList(groupId);
        // 构建活动过滤下拉框
        buildActivityPanel();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        if (this.getFilterDimMapFromCache().containsKey(keyName)) {
            //过滤维度成员修改时，同步到任务记录Model
            updateTaskRecordModelFilterDimMember(keyName);
            return;
        }
        switch (keyName) {
            //当前活动
            case COMBO_ACTIVITY:
                // The new value is cast to String because buildComboActivity gives the combo items
                // string ids; after storing it, the template-distribution refresh flag is set and
                // the list is refiltered for the group.
                setCurrentActivityId(this.getPageCache(), (String) e.getChangeSet()[0].getNewValue());
                this.refreshTemplateDistributionPage(true);
                this.refreshDisList(gainGroupId());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 活动单元格默认选中第一行
        if (getModel().getEntryRowCount(ENTRYENTITY_ACT) > 0) {
            ((EntryGrid) getControl(ENTRYENTITY_ACT)).selectRows(0);
        }
    }

    /**
     * 同步过滤维度成员修改到 侧边栏记录任务模型TaskRecordModel
     *
     * @param key 视图控件 key
     */
    private void updateTaskRecordModelFilterDimMember(String key) {
        LinkedHashMap<String, Pair<Long, String>> filterDimMap = getFilterDimMapFromCache();
        Pair<Long, String> dimPair = filterDimMap.get(key);
        List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntry = getTaskRecordModel().getTaskRecordModelFilterMemEntry();
        //遍历，赋值新成员到 过滤维度成员
        for (TaskRecordModelFilterMemEntry entry : taskRecordModelFilterMemEntry) {
            if (Objects.equals(entry.getDimensionId(), dimPair.p1)) {
                DynamicObject value = (DynamicObject) getValue(key);
                entry.setMemberId(value == null ? 0L : value.getLong("id"));
            }
        }
        //记录到 缓存
        cacheTaskRecordModel(getTaskRecordModel());
        // Dropping the flag forces buildActivityPanel to recompute versions and scenarios with the
        // new members when the tab is next shown.
        getPageCache().remove(INIT_ACTIVITY_FLAG);
    }

    /**
     * Resolves in three steps: the instance field, then the page-cache copy, then an empty new
     * model. Changes to the returned object last beyond this request only after
     * cacheTaskRecordModel is called.
     */
    private TaskRecordModel getTaskRecordModel() {
        if (null != taskRecordModel) {
            return this.taskRecordModel;
        }
        String serial = getPageCache().get(CACHE_TASK_RECORD_MODEL_KEY);
        if (StringUtils.isNotEmpty(serial)) {
            taskRecordModel = (TaskRecordModel) deSerializedBytes(serial);
        } else {
            taskRecordModel = new TaskRecordModel();
        }
        return this.taskRecordModel;
    }

    /**
     * Serializes the entire model, so each call replaces the previous cached copy completely.
     */
    private void cacheTaskRecordModel(TaskRecordModel taskRecordModel) {
        this.getPageCache().put(CACHE_TASK_RECORD_MODEL_KEY, toByteSerialized(taskRecordModel));
    }

    /**
     * 从缓存获取 维度对象 Map
     *
     * @return
     */
    private LinkedHashMap<String, Pair<Long, String>> getFilterDimMapFromCache() {
        String serialStr = getPageCache().get(CACHE_TASK_TPL_FILTER_DIM_MAP);
        if (StringUtils.isNotEmpty(serialStr)) {
            return (LinkedHashMap<String, Pair<Long, String>>) ObjectSerialUtil.deSerializedBytes(serialStr);
        }
        return new LinkedHashMap<>();
    }

    /**
     * 刷新分派列表
     *
     * @param groupId 组ID
     */
    private void refreshDisList(String groupId) {
        BillList billList = getControl(BILL_LIST_AP_ENTITY);
        FilterParameter filterParameter = new FilterParameter();
        QFilter qFilter;
        filterParameter.getQFilters().clear();
        if (StringUtils.isNotEmpty(groupId)) {
            qFilter = new QFilter("groupid", "=", groupId);
        } else {
            qFilter = new QFilter("1", "=", 0);
        }
        filterParameter.getQFilters().add(qFilter);
        billList.setQueryFilterParameter(filterParameter);
        billList.clearSelection();
        // Column titles are set before refresh, so the reloaded rows appear under this model's
        // dimension names.
        setColumnDimName();
        billList.refresh();
        this.getView().setVisible(true, BILL_LIST_AP_ENTITY);
    }

    /**
     * The first getTaskTemplateModel call loads the template; the calls after it return the same
     * cached instance.
     */
    private void loadTaskTemplateData() {
        // 模板上层展示
        initTemplateName(getTaskTemplateModel());
        // 活动列表
        initActivityList(getTaskTemplateModel());
        // 基础数据
        initBasicData(getTaskTemplateModel());
        initComboItem();
    }

    /**
     * Maps the record's Scenario, Year and Period filter entries to the matching condition fields
     * by dimension number; entries with any other dimension number are ignored.
     */
    private void loadTaskConditionData() {
        List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntryList = taskRecordModel.getTaskRecordModelFilterMemEntry();
        for (TaskRecordModelFilterMemEntry taskRecordModelFilterMemEntry : taskRecordModelFilterMemEntryList) {
            String dimensionNumber = taskRecordModelFilterMemEntry.getDimensionNumber();
            long modelId = getModelId();
            Long memberId = taskRecordModelFilterMemEntry.getMemberId();
            switch (dimensionNumber) {
                //场景
                case "Scenario":
                    setValue(SCENARIO, MemberReader.findScenaMemberById(modelId, memberId).getId());
                    break;
                //年
                case "Year":
                    setValue(YEAR, MemberReader.findFyMemberById(modelId, memberId).getId());
                    break;
                //期间
                case "Period":
                    setValue(PERIOD, MemberReader.findPeriodMemberById(modelId, memberId).getId());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 启动规则
     */
    private void loadStartUpPolicyData() {
        Long taskRecordId = (Long) this.getFormCustomParam("taskRecordId");
        String findTemplateIdSql = "select fisnotice,fnoticecontent,fbegintime,fendtime,fmessagechannel,fstartmode,fisforceclose from t_bcm_taskrecord where fid = ?";
        SqlParameter[] params4Product = new SqlParameter[1];
        // Type code -5 is java.sql.Types.BIGINT, matching the Long record id.
        params4Product[0] = new SqlParameter(":fid", -5, taskRecordId);
        // The callback's return value is ignored; the lambda exists only to copy the columns into
        // the form fields.
        DB.query(BCMConstant.DBROUTE, findTemplateIdSql, params4Product, (ResultSet rs) -> {

            if (rs.next()) {
                setValue("noticeswitch", rs.getInt("fisnotice"));
                setValue("tasknoticecontent", rs.getString("fnoticecontent"));
                setValue("begintime", rs.getString("fbegintime"));
                setValue("endtime", rs.getString("fendtime"));
                setValue("channel", rs.getString("fmessagechannel"));
                setValue("startmode", rs.getInt("fstartmode"));
                setValue("forceclose", rs.getInt("fisforceclose"));
            }
            return null;
        });
        // The permission class does not come from the SQL above but from the dynamic object
        // generated out of the cached record model.
        DynamicObject taskRecordDyna = this.getTaskRecordModel().genDynamicObject();
        setValue(PERMCLASS, taskRecordDyna.getLong(PERMCLASS));
    }

    /**
     * When isRPT() is true only the types from getRptEnum are offered; otherwise every
     * TaskActivityTypeEnum value is offered, labelled by name and keyed by type.
     */
    private void initComboItem() {
        List<ComboItem> list = new ArrayList<>(TaskActivityTypeEnum.values().length);
        List<TaskActivityTypeEnum> enumList = this.isRPT() ? TaskActivityTypeEnum.getRptEnum() : Arrays.asList(TaskActivityTypeEnum.values());
        for (TaskActivityTypeEnum type : enumList) {
            list.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
        }
        ((ComboEdit) this.getControl(ACTTYPE)).setComboItems(list);
    }

    private void initBasicData(TaskTemplateModel taskTemplateModel) {
        this.setValue(REMARK, taskTemplateModel.getRemark());
        this.setValue(TEMPLATENUMBER, taskTemplateModel.getNumber());
        this.setValue(TEMPLATENAME, taskTemplateModel.getName());
        this.setValue(TYPE, taskTemplateModel.getType().getCode());
        // 场景
        loadScene();
        // 分派维度
        loadDisDimension();
    }

    /**
     * Each entity member that resolves is appended through RangeEnum.buildScopeShowName together
     * with its range; ids that cannot be found are skipped. The last character is dropped only
     * when something was appended.
     */
    private void loadDisDimension() {
        List<TaskTemplateDisdimEntry> taskTemplateDisdimList = this.getTaskTemplateModel().getTaskTemplateDisdim();
        StringBuilder sb = new StringBuilder();
        for (TaskTemplateDisdimEntry taskTemplateDisdimEntry : taskTemplateDisdimList) {
            int range = taskTemplateDisdimEntry.getRange();
            IDNumberTreeNode disDimensionTreeNode = MemberReader.findEntityMemberById(this.getModelId(), taskTemplateDisdimEntry.getMemberid());
            if (IDNumberTreeNode.NotFoundTreeNode != disDimensionTreeNode) {
                RangeEnum.buildScopeShowName(sb, disDimensionTreeNode.getName(), range);
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.setValue(DISDIMENSIONITEM, sb.toString());
    }

    /**
     * Example: scene names A and B build "A;B;", and the trailing ';' is removed to give "A;B";
     * scene ids that cannot be resolved add nothing.
     */
    private void loadScene() {
        List<TaskTemplateScene> taskTemplateSceneList = this.getTaskTemplateModel().getTaskTemplateScene();
        StringBuilder sb = new StringBuilder();
        for (TaskTemplateScene taskTemplateScene : taskTemplateSceneList) {
            IDNumberTreeNode scenaMemberById = MemberReader.findScenaMemberById(this.getModelId(), taskTemplateScene.getBasedataid());
            if (IDNumberTreeNode.NotFoundTreeNode != scenaMemberById) {
                sb.append(scenaMemberById.getName()).append(";");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.setValue(SCENE, sb.toString());
    }

    /**
     * 表头展示
     *
     * @param taskTemplateModel
     */
    private void initTemplateName(TaskTemplateModel taskTemplateModel) {
        String templateView = taskTemplateModel.getNumber() + "_" + taskTemplateModel.getName();
        ((Label) getControl("templateview")).setText(templateView);
        return;
    }

    /**
     * Loads by the template id held in the record model and also writes the serialized template to
     * the page cache, but this method never reads that cache entry back; it reloads whenever the
     * field is null.
     */
    private TaskTemplateModel getTaskTemplateModel() {
        if (taskTemplateModel != null) {
            return taskTemplateModel;
        }
        taskTemplateModel = TaskTemplateModel.dynToModel(this.getTaskRecordModel().getTaskTemplateModel().getId());
        getPageCache().put("CACHE_TASK_TPL_MODEL", toByteSerialized(taskTemplateModel));
        return taskTemplateModel;
    }

    /**
     * 初始化活动列表
     *
     * @param taskTemplate
     */
    private void initActivityList(TaskTemplateModel taskTemplate) {
        int currRow = getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        getModel().deleteEntryData(ENTRYENTITY_ACT);
        List<TaskTemplateActModel> list = taskTemplate.getTaskTemplateAct();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        getModel().batchCreateNewEntryRow(ENTRYENTITY_ACT, list.size());
        for (int i = 0; i < list.size(); i++) {
            TaskTemplateActModel act = list.get(i);
            setActEntry(i, act.getId(), act.getActName());
        }

        currRow = currRow < list.size() ? currRow : 0;
        refreshActBaseInfo(list.get(currRow), currRow);
        return;
    }

    /**
     * 活动详情：基本信息
     *
     * @param row 活动行号，小于0时不选中行
     */
    private void refreshActBaseInfo(TaskTemplateActModel act, int row) {
        if (null == act) {
            return;
        }

        if (row >= 0) {
            ((EntryGrid) getControl(ENTRYENTITY_ACT)).clickCell("1", row);
        }
        // Recording the id here is what lets getActivityModel() and the report template button
        // work on the activity now shown.
        getPageCache().put(KEY_ACTIVITY_ID, String.valueOf(act.getId()));

        getModel().beginInit();
        setValue(ACTNAME, act.getActName());
        setValue(DESCRIPTION, act.getDescription());
        setValue(ACTTYPE, act.getActType().getType());
        setValue(ISAPPLYDETAIL, act.isApplydetail());
        setValue(ISAPPLYMERGE, act.isApplymerge());
        setValue(ISDEPENDLAST, act.getIsdependlast());
        setValue(RELEVANTOP, act.getRelevantop().getCode());
        setValue(PARAMLOCK, act.getParamlock());
        setValue(ISNOTICE, act.isNotice());
        setValue(NOTICEDISMODE, act.getNoticedismode().getCode());
        setValue(MESSAGECHANNEL, act.getMessagechannel());
        setValue(NOTICECONTENT, act.getNoticecontent());
        // The user and group ids are passed as arrays to fill the multi-value receiver fields.
        setValue(MSGUSER, act.getMsguserId(TaskTemplateModel.UserTypeEnum.USER).toArray());
        setValue(MSGUSERGROUP, act.getMsguserId(TaskTemplateModel.UserTypeEnum.GROUP).toArray());
        setMsguserEnable(act);
        getModel().endInit();

        // 折叠展开面板
        this.getView().updateView(SETTINGPANEL);
        // 报表模板
        this.getView().setVisible(act.isReport(), BTN_REPORTTEMPLATE_PLAN);
        //通知相关
        if (!isEnable()) {
            this.getView().setEnable(act.isNotice(), NOTICEDISMODE, MESSAGECHANNEL);
        }
        // 相关操作
        initComboItemRelevantop(act);
        // 参数锁定
        initComboItemParamlock(act);
        return;
    }


    /**
     * 活动列表
     *
     * @param row
     * @param actId
     * @param actName
     */
    private void setActEntry(int row, Long actId, Object actName) {
        if (LongUtil.isvalidLong(actId)) {
            getModel().setValue(ENTRYENTITY_ACTID, actId, row);
        }

        if (Objects.nonNull(actName)) {
            getModel().setValue(ENTRYENTITY_ACTNAME, ((OrmLocaleValue) actName).getLocaleValue(), row);
        }
        return;
    }

    /**
     * 设置消息接收人和消息接收组可用状态
     *
     * @param act
     */
    private void setMsguserEnable(TaskTemplateActModel act) {
        boolean enable = act.isNotice() && act.getNoticedismode() == TaskTemplateModel.DismodeEnum.ASSIGN;
        if (!isEnable()) {
            this.getView().setEnable(enable, MSGUSER, MSGUSERGROUP);
        }
    }

    private boolean isEnable() {
        return this.getTaskTemplateModel().isEnable();
    }

    /**
     * 初始化关联操作下拉框
     *
     * @param act
     */
    private void initComboItemRelevantop(TaskTemplateActModel act) {
        // 关联操作
        List<ComboItem> list = new ArrayList<ComboItem>(TaskRelaOperEnum.values().length);
        List<TaskRelaOperEnum> operEnumList = TaskActivityTypeEnum.getRelaOper(act.getActType());
        //如果是报表任务,除报表活动外都过滤NULL(关联操作为无)
        boolean isReportTaskAndNotReportAct = isReportTask() && act.getActType() != TaskActivityTypeEnum.Report;
        // removeIf edits the list that getRelaOper returned, in place.
        operEnumList.removeIf(e -> isReportTaskAndNotReportAct && e != TaskRelaOperEnum.NULL);
        for (TaskRelaOperEnum type : operEnumList) {
            list.add(new ComboItem(new LocaleString(type.getName()), type.getCode()));
        }

        ((ComboEdit) getControl(RELEVANTOP)).setComboItems(list);
        this.getView().setVisible(operEnumList.size() > 1, RELEVANTOP_FLEX);
    }


    /**
     * 初始参数锁定下拉框
     *
     * @param act
     */
    private void initComboItemParamlock(TaskTemplateActModel act) {
        // 参数锁定
        Pair<List<String>, String> pair = TaskOpenMenuHelper.pageF7Map.get(act.getActType());
        List<ComboItem> list;
        if (null == pair) {
            list = Collections.emptyList();
        } else {
            list = new ArrayList<ComboItem>(pair.p1.size());
            Long modelId = getModelId();
            for (String param : pair.p1) {
                list.add(new ComboItem(new LocaleString(TaskCardHelper.getDimTitle(modelId, param)), param));
            }
        }

        ((MulComboEdit) getControl(PARAMLOCK)).setComboItems(list);
    }

    /**
     * 是否为上报任务
     *
     * @return 上报任务返回true
     */
    private boolean isReportTask() {
        return this.getTaskTemplateModel().isReportTask();
    }

    /**
     * Only clicks on the activity grid are handled; clicks from other grids or sources are
     * ignored.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        if (cellClickEvent.getSource() instanceof EntryGrid) {
            String eKey = ((EntryGrid) cellClickEvent.getSource()).getKey();
            switch (eKey) {
                case ENTRYENTITY_ACT:
                    cellClickByAct();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Reads the activity id from the grid's current row and refreshes the detail panel; an unknown
     * id yields null, which refreshActBaseInfo ignores.
     */
    private void cellClickByAct() {
        int row = getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY_ACT, row);
        Long activityId = rowEntity.getLong(ENTRYENTITY_ACTID);
        refreshActBaseInfo(getActivityModel(activityId), -1);
    }


    /**
     * Ids that LongUtil rejects return null without a search; otherwise the first activity with an
     * equal id is returned, or null if none matches.
     */
    private TaskTemplateActModel getActivityModel(Long activityId) {
        if (!LongUtil.isvalidLong(activityId)) {
            return null;
        }

        List<TaskTemplateActModel> list = getTaskTemplateModel().getTaskTemplateAct();
        return list.stream().filter(e -> Objects.equals(activityId, e.getId())).findFirst().orElseGet(() -> null);
    }

    private TaskTemplateActModel getActivityModel() {
        return getActivityModel(this.getActivityId());
    }

    /**
     * Returns 0 when no activity has been shown yet.
     */
    private Long getActivityId() {
        String serial = getPageCache().get(KEY_ACTIVITY_ID);
        return StringUtils.isNotEmpty(serial) ? Long.parseLong(serial) : 0L;
    }

    /**
     * Each selection reloads the chosen tab's data; tab keys other than the two handled ones do
     * nothing.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String currentTab = tabSelectEvent.getTabKey();
        // 选中分派校验或启动规则页签时加载对应数据
        switch (currentTab) {
            case CHECK_ALLOCATION:
                this.loadCheckAllocationData();
                break;
            case START_UP_POLICY:
                this.loadStartUpPolicyData();
                break;
            default:
                break;
        }
    }

    /**
     * Runs once until INIT_ACTIVITY_FLAG is cleared. For new records it discards the record's
     * activity-template entries and rebuilds them from the filtered report-activity templates.
     */
    private void buildActivityPanel() {
        if (null != getPageCache().get(INIT_ACTIVITY_FLAG)) {
            return;
        }

        TaskRecordModel taskRecordModel = getTaskRecordModel();
        if (isNew()) {
            //清除活动中报表列表
            taskRecordModel.getTaskRecordModelActTplEntry().clear();
        }

        TaskTemplateModel taskTemplateModel = getTaskTemplateModel();
        List<TaskTemplateActModel> taskTemplateAct = taskTemplateModel.getTaskTemplateAct();

        //选取报表活动
        List<TaskTemplateActModel> reportActivity = taskTemplateAct.stream().filter(r -> r.isReport()).collect(Collectors.toList());
        //获取版本映射
        Map<Long, Long> allSource2Right = filterTemplateByVersioned(reportActivity);
        //获取周期表格模板ids
        Set<Long> allCycleIdsByScenario = filterCycleByScenario(reportActivity);

        //构造活动对象
        taskActivityTabManager = new TaskActivityTabManager();
        for (TaskTemplateActModel actModel : reportActivity) {
            long actId = actModel.getId();
            String tabKey = actId + "";
            String actName = ((OrmLocaleValue) actModel.getActName()).getLocaleValue();

            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            //判断活动类型 -- 周期表or数据表
            boolean isCycleTable = CollectionUtils.isNotEmpty(taskTemplateActTpl) ? taskTemplateActTpl.get(0).isCycletable() : false;
            //筛选
            if (!isCycleTable) {
                // Data-table templates are kept only if they have a version mapping, and then
                // their ids are replaced by the mapped version. Example: ids 10 and 11 with
                // mapping {10 to 15} leave a single entry with id 15. The change is made on the
                // cached template model's lists.
                taskTemplateActTpl.removeIf(e -> !allSource2Right.containsKey(e.getTemplateid()));
                //设置为右版本
                taskTemplateActTpl.forEach(e -> e.setTemplateid(allSource2Right.get(e.getTemplateid())));
            } else {
                //筛选
                taskTemplateActTpl.removeIf(e -> !allCycleIdsByScenario.contains(e.getTemplateid()));
            }

            List<Long> reportTplIdList = taskTemplateActTpl.stream().map(r -> {
                return r.getTemplateid();
            }).collect(Collectors.toList());
            List<String> reportTplNumberList = taskTemplateActTpl.stream().map(r -> {
                return r.getTemplatenumber();
            }).collect(Collectors.toList());

            TaskActivityTabInfo info = taskActivityTabManager.addActivityTabInfo(tabKey, actName, actId,
                    reportTplIdList, reportTplNumberList);
            //设置活动模板类型
            info.setCycleTable(isCycleTable);

            // One record entry is added per remaining template id, flagged with the activity's
            // table kind; existing records keep their stored entries.
            if (isNew()) {
                //构造任务报表列表对象
                reportTplIdList.stream().forEach(e -> getTaskRecordModel().getTaskRecordModelActTplEntry().add(createRecordModelActTplEntry((long) actId, e, isCycleTable)));
            }
        }

        // Both objects are cached before the flag is set, so the flag never marks a build whose
        // results were not stored.
        cacheTaskActivityTabManager(taskActivityTabManager);
        cacheTaskRecordModel(getTaskRecordModel());

        getPageCache().put(INIT_ACTIVITY_FLAG, "true");
        if (CollectionUtils.isEmpty(reportActivity)) {
            this.getView().setEnable(false, BTN_ADD_TPL, BTN_DELETE_TPL);
        } else {
            this.getView().setEnable(true, BTN_ADD_TPL, BTN_DELETE_TPL);
        }
        //分派列表
        TaskRecordServiceHelper.deleteDisList(gainGroupId());
        if (CollectionUtils.isNotEmpty(reportActivity)) {
            TaskRecordServiceHelper.createDisList(this.getTaskTemplateModel(), gainGroupId());
        }
        //构建活动下拉框
        buildComboActivity(reportActivity);
    }

    /**
     * With no report activities the combo is emptied and cleared. Otherwise it lists each activity
     * by name with its id as the value and selects the first.
     */
    private void buildComboActivity(List<TaskTemplateActModel> reportActivity) {
        //构建活动下拉框
        ComboEdit edit = (ComboEdit) this.getControl(COMBO_ACTIVITY);
        List<ComboItem> items = new ArrayList<>(reportActivity.size());
        if (CollectionUtils.isEmpty(reportActivity)) {
            edit.setComboItems(items);
            this.setValue(COMBO_ACTIVITY, null);
            return;
        }
        for (TaskTemplateActModel act : reportActivity) {
            items.add(new ComboItem(new LocaleString(act.getActNameString()), String.valueOf(act.getId())));
        }
        edit.setComboItems(items);
        // Setting null before the first id makes the second assignment a real change of value even
        // when that id was already selected.
        this.setValue(COMBO_ACTIVITY, null);
        this.setValue(COMBO_ACTIVITY, reportActivity.get(0).getId());
        setCurrentActivityId(this.getPageCache(), String.valueOf(reportActivity.get(0).getId()));
    }

    /**
     * 筛选模板最新版本
     *
     * @return key:左版本 v:右版本
     */
    private Map<Long, Long> filterTemplateByVersioned(List<TaskTemplateActModel> reportActivity) {
        List<Long> pagememberSceneids = Lists.newArrayList(((DynamicObject) getValue(SCENARIO)).getLong("id"));
        //年、期间
        Long yearId = ((DynamicObject) this.getValue(YEAR)).getLong("id");
        Long periodId = ((DynamicObject) this.getValue(PERIOD)).getLong("id");
        //所有模板ids
        Set<Long> allTemplateIds = new HashSet<>(16);
        //遍历活动获取非周期表模板
        for (TaskTemplateActModel actModel : reportActivity) {
            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            boolean isCycleTable = CollectionUtils.isNotEmpty(taskTemplateActTpl) ? taskTemplateActTpl.get(0).isCycletable() : false;
            //设定筛选
            if (!isCycleTable) {
                allTemplateIds.addAll(taskTemplateActTpl.stream().map(e -> e.getTemplateid()).collect(Collectors.toSet()));
            }
        }
        // With no data-table templates the method returns an empty map without querying versions.
        if (CollectionUtils.isEmpty(allTemplateIds)) {
            return Collections.emptyMap();
        }
        //返回筛选对应版本后数据
        Map<Long, Long> allSource2Right = TemplateUtil.getRightTplIdByVersioned(this.getModelId(), yearId, periodId, allTemplateIds);
        //筛选场景
        Set<Long> templateIdsByScene = TaskRecordServiceHelper.filterTemplateByScenario(this.getModelId(), pagememberSceneids, allSource2Right.values());
        allSource2Right.entrySet().removeIf(e -> !templateIdsByScene.contains(e.getValue()));

        return allSource2Right;
    }

    /**
     * 筛选周期表格
     *
     * @param reportActivity
     * @return
     */
    private Set<Long> filterCycleByScenario(List<TaskTemplateActModel> reportActivity) {
        List<Long> pagememberSceneids = Lists.newArrayList(((DynamicObject) getValue(SCENARIO)).getLong("id"));
        //所有模板ids
        Set<Long> allCycleIds = new HashSet<>(16);
        //遍历活动获取周期表模板
        for (TaskTemplateActModel actModel : reportActivity) {
            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            boolean isCycleTable = CollectionUtils.isNotEmpty(taskTemplateActTpl) ? taskTemplateActTpl.get(0).isCycletable() : false;
            //设定筛选
            if (isCycleTable) {
                allCycleIds.addAll(taskTemplateActTpl.stream().map(e -> e.getTemplateid()).collect(Collectors.toSet()));
            }
        }
        if (CollectionUtils.isEmpty(allCycleIds)) {
            return Collections.emptySet();
        }
        //根据场景获取周期表
        DynamicObjectCollection dyns = TaskReportHelper.getCycleTableList(this.getModelId(), allCycleIds.stream().collect(Collectors.toList()), false, pagememberSceneids);
        return dyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Delegates to the overload that takes the page cache explicitly.
     */
    private void cacheTaskActivityTabManager(TaskActivityTabManager taskActivityTabManager) {
        cacheTaskActivityTabManager(this.getPageCache(), taskActivityTabManager);
    }

    /**
     * 清除分派列表数据
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭页面时清除分派表数据
        TaskRecordServiceHelper.deleteDisList(gainGroupId());
        super.beforeClosed(e);
    }

    /**
     * Treats the record as new only when the form was opened with the ADDNEW status.
     */
    private boolean isNew() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        return status == OperationStatus.ADDNEW;
    }

    /**
     * The entry is created with a null argument and then given the activity id, template id and
     * table kind.
     */
    private TaskRecordModelActTplEntry createRecordModelActTplEntry(Long activityId, Long templateId, boolean isCycleTable) {
        TaskRecordModelActTplEntry subEntry = new TaskRecordModelActTplEntry(null);
        subEntry.setActivityId(activityId);
        subEntry.setTemplateId(templateId);
        subEntry.setCycleTable(isCycleTable);
        return subEntry;
    }

    /**
     * The unboxing to long requires the taskRecordId custom parameter. The loaded model is cached
     * at once so that later requests can restore it through getTaskRecordModel.
     */
    private void loadTaskRecordModel() {
        long taskRecordModelId = (Long) this.getFormCustomParam("taskRecordId");
        taskRecordModel = TaskRecordModel.dynObjToTaskRecordModel(taskRecordModelId);
        taskRecordModel.setModelId(getModelId());
        cacheTaskRecordModel(taskRecordModel);
    }

    /**
     * Only the string form of the flag is stored under SUB_PAGEID_TPLDIS_REFRESH_FLAG; this class
     * always passes true.
     */
    private void refreshTemplateDistributionPage(boolean refresh) {
        this.getPageCache().put("SUB_PAGEID_TPLDIS_REFRESH_FLAG", String.valueOf(refresh));
    }

    /**
     * The scenario picker is limited to the scene ids configured on the template. The filter is
     * applied both to the F7 control and to the event's custom filters, and it relies on the
     * source being a BasedataEditSingleMemberF7.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (Objects.equals(SCENARIO, propName)) {
            Set<Long> scenarioIds = this.getTaskTemplateModel().getTaskTemplateScene().stream()
                    .map(e -> e.getBasedataid()).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", scenarioIds);
            ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(filter);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }

    /**
     * Sets the scene column title from the scenario dimension and the disnumber/disname column
     * titles from the entity dimension of the current model.
     */
    private void setColumnDimName() {
        TaskCommonHelper.setColumnDimName(this.getView(), this.getModelId(), SCENE, SCENARIO);
        TaskCommonHelper.setColumnDimNumAndName(this.getView(), this.getModelId(),
                new String[]{"disnumber", "disname"}, "entity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case BTN_REPORTTEMPLATE:
                openReportTemplate(eKey);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a tip and stops when no current activity resolves. Data-table activities pass their
     * stored template numbers; cycle-table activities look the numbers up from their template ids.
     * The enabled state of the template is passed as the read-only flag.
     */
    private void openReportTemplate(String eKey) {
        //场景
        List<Long> sceneIds = this.getTaskTemplateModel().getTaskTemplateScene().stream().map(e -> e.getBasedataid()).collect(Collectors.toList());
        TaskTemplateActModel act = this.getActivityModel();
        if (this.currentActNull(act)) {
            return;
        }
        List<TaskTemplateActTplEntry> tplList = act.getTaskTemplateActTpl();
        List<String> templateNumbers = !act.isCycletable() ? this.getTemplateNumbers() : TaskReportHelper.getTemplateNumbersByCycletable(this.getModelId(), tplList.stream().map(e -> e.getTemplateid()).collect(Collectors.toList()));
        openReportTemplate(this, eKey, this.getModelId(), templateNumbers, sceneIds, act.isCycletable(), this.isEnable(), null);
    }

    /**
     * 只弹出报表模板
     *
     * @param plugin
     * @param actionId
     * @param modelId
     * @param templateNumbers
     * @param sceneIds
     * @param iscycletable
     * @param readonly
     */
    public static void openReportTemplate(AbstractFormPlugin plugin, String actionId, Long modelId, List<String> templateNumbers, List<Long> sceneIds, boolean iscycletable, boolean readonly, Map<String, Long> f7IdMap) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tasktpl_acttplf7");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("rows", templateNumbers);
        formShowParameter.setCustomParam("pagememberids", sceneIds);
        formShowParameter.setCustomParam("iscycletable", iscycletable);
        formShowParameter.setCustomParam("readonly", readonly);
        formShowParameter.setCustomParam("ishideSearch", true);
        if (null != f7IdMap) {
            formShowParameter.setCustomParam("f7IdMap", f7IdMap);
        }
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        formShowParameter.setCaption(ResManager.loadKDString("报表模板", "TaskCommonHelper_2", "fi-bcm-formplugin", new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Returns true and shows the "create an activity first" tip when there is no activity, so the
     * caller can stop.
     */
    private boolean currentActNull(TaskTemplateActModel act) {
        if (null == act) {
            this.getView().showTipNotification(ResManager.loadKDString("请先创建活动。",
                    "TaskTemplateConfigPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * Reads the numbers from the current activity's entries; after buildActivityPanel in the same
     * instance these are the filtered entries, because the ids were changed but the numbers were
     * not.
     */
    private List<String> getTemplateNumbers() {
        TaskTemplateActModel act = this.getActivityModel();
        if (null == act) {
            return Collections.emptyList();
        }

        return act.getTaskTemplateActTpl().stream().map(e -> e.getTemplatenumber()).collect(Collectors.toList());
    }
}
