/*
 * Runs a robot scheme in one of two modes, chosen by whether the form was opened with a Long
 * "rpaScheme" custom parameter. With that parameter, beforeBindData loads the scheme into the
 * page. OK then validates the inputs with checkParm and the template versions with checkReport.
 * initRpa then fills the state fields, copies them into a NewReportMultiExportService, and
 * dispatches that service as a background job; closedCallBack downloads the files it produces and
 * returns the results to the parent. Without the parameter, the user picks a scheme through the
 * F7, and OK resolves the permitted organisations and submits a task to the "rpac" RpaService.
 * Both modes share the page cache, so initPage must run before OK; it fills the "rpaschemeid",
 * "entity", "selectEntity" and "ISScheme" keys.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.vo.RpaFileModel;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.csv.ReportExportCsvFileTaskService;

/**
 * @description: 机器人方案执行界面
 */
public class ISRpaExecuteParamPlugin extends AbstractBaseFormPlugin {
    //已下载标记
    private static final String DOWNLOADED = "downloaded";
    //机器人方案id
    private static final String RPA_SCHEME = "rpaScheme";
    /**
     * Page-cache key holding the "scheme.id" of the loaded robot scheme. initPage writes it, and
     * checkParm and checkReport read it as the integration scheme id.
     */
    private static final String IS_SCHEME = "ISScheme";
    /**
     * Key of the scheme picker. beforeBindData hides it when the form is opened with a scheme
     * parameter, so users can pick a scheme only in the task-start mode.
     */
    private static final String RPA_SCHEME_F7 = "rpaschemef7";
    /**
     * Page-cache key for the selected robot scheme id, stored as a string. startRpa and
     * beforeF7Select read it through this constant, and confirmCallBack reads it through the
     * literal "rpaschemeid".
     */
    private static final String RPA_SCHEME_ID = "rpaschemeid";
    private static final String fyear = "year";//财年
    private static final String period = "period";//期间
    private static final String entity = "entity";//组织
    private static final String scenario = "scenario";//场景
    private static final String currency = "currency";//币种
    private static final String report = "report";//报表
    private static final String reportdata = "reportdata";
    private static final String ignoresuccessorg = "ignoresuccessorg";//忽略导出成功组织
    /**
     * Has the same value as entity, so both constants name the same field and the same page-cache
     * key.
     */
    private static final String entityMulit = "entity";//组织多选
    private static final String notifyuser = "notifyuser";
    private static final String BTN_OK = "btnok";

    /**
     * Matched against the "actionType" custom parameter in isFormReportList.
     */
    private static final String REPORTPAGE = "reportPage";

    /**
     * Page-cache key holding a JSON array of the entity ids expanded from the scheme's entries.
     * click checks it through the literal "selectEntity" before opening the picker, and
     * getSelectEntityList turns it into the picker's id filter.
     */
    private static final String SELECTENTITY = "selectEntity";
    /**
     * Carries the JSON of the permitted organisation numbers from startRpa to confirmCallBack
     * while the confirmation dialog is open.
     */
    private static final String SEND_RPA_ENTITY = "SendRpaEntity";
    /**
     * Year, scenario and period are registered in initialize as single-member pickers limited to
     * leaf members.
     */
    private static final List<String> f7keys = Lists.newArrayList(fyear, scenario, period);
    protected static final String MODEL = "model";
    protected static final String NUMBER = "number";
    /**
     * initFyPeriodPairs adds one year/period pair here each time it finds both values set;
     * buildService hands the list to the service.
     */
    private List<FYPeriodPair> fyPeriodPairs = new ArrayList<>(1);
    /**
     * Memo from member number to audit-trial member; initAuditMember fills it under "ATTotal".
     */
    private Map<String, DynamicObject> auditMap = new HashMap<>(16);
    /**
     * Memo from process number to process member, keyed by the number that getRealProcess chooses.
     */
    private Map<String, DynamicObject> processMap = new HashMap<>(16);
    /**
     * Maps each currency member number of the model to its member row; initCurrencyDy fills it.
     */
    private Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    /**
     * Entity ids taken from the earlier task log, which the export should skip. initUnExportOrgs
     * fills it only when ignoresuccessorg is ticked.
     */
    private final List<Long> unExportOrg = new ArrayList<>(10);
    /**
     * Set by initProcessMember and passed to the service in buildService.
     */
    private DynamicObject process;
    /**
     * Set by initAuditMember to the "ATTotal" member, which may be null when the query finds
     * nothing.
     */
    private DynamicObject audittrial;
    /**
     * Rows of the report entry, built by initTempDoc on a new bcm_batchexportplandetail object.
     */
    private DynamicObjectCollection tempDoc;
    /**
     * Rows of the organisation entry, built by initOrgDoc on a separate new
     * bcm_batchexportplandetail object.
     */
    private DynamicObjectCollection orgDoc;

    /**
     * Maps each key in f7keys to SingleF7TypeEnum.LEAF and passes the map to the base class, so
     * those pickers offer only leaf members.
     */
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(6);
        this.asMapF7toType(f7keys, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
    }

    /**
     * The scheme, year and period pickers get F7 listeners so beforeF7Select can filter or block
     * them. The entity field is handled as a click, because its picker is a custom modal form
     * rather than a basedata list.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", entity);
        BasedataEdit rpaschemef7 = (BasedataEdit) this.getControl(RPA_SCHEME_F7);
        rpaschemef7.addBeforeF7SelectListener(this);
        BasedataEdit yearf7 = (BasedataEdit) this.getControl(fyear);
        yearf7.addBeforeF7SelectListener(this);
        BasedataEdit periodf7 = (BasedataEdit) this.getControl(period);
        periodf7.addBeforeF7SelectListener(this);
    }


    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // The presence of this parameter selects the mode: export through a job when it is
            // present, or start a robot task through startRpa when it is null.
            Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
            if (rpaSchemeId != null) {
                // checkParm throws KDBizException on the first invalid input, so checkReport and
                // initRpa are never reached for bad input.
                this.checkParm();
                //提醒选择的成员的当前期间所属模板的版本未在rpa方案中进行任务映射
                if (checkReport()) {
                    initRpa(rpaSchemeId);
                }
            } else {
                this.startRpa();
            }
        } else if (entity.equals(key)) {
            // In report-list mode the picker's filter is built from the ids that initPage caches,
            // so the picker is refused until a scheme has been loaded.
            String selectEntity = this.getPageCache().get("selectEntity");
            if (selectEntity == null && this.isFormReportList()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一个方案。", "ISRpaExecuteParamPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // "Entity" is the dimension number that showMulTiF7 looks up to find the dimension's
            // sequence and caption.
            this.showMulTiF7(entity, "Entity");
        }
    }

    /**
     * Builds and dispatches the export job. The init methods must run before buildService because
     * buildService only reads the fields they fill.
     */
    private void initRpa(Long rpaSchemeId) {
        QFilter filter = new QFilter("id", "=", rpaSchemeId);
        // Only filetype is queried here; buildService loads the full scheme again for the other
        // settings.
        DynamicObject rpaScheme = QueryServiceHelper.queryOne("bcm_isrpascheme", "filetype", filter.toArray());
        final NewReportMultiExportService service;
        // 如果是csv格式，调整导出service
        if (rpaScheme.getString("filetype") != null && "4".equals(rpaScheme.getString("filetype"))) {
            service = new ReportExportCsvFileTaskService();
        } else {
            service = new NewReportMultiExportService();
        }
        // initFyPeriodPairs has no effect if year or period is empty, but checkParm has already
        // required both.
        this.initFyPeriodPairs();
        this.initAuditMember(auditMap);
        this.initProcessMember(processMap);
        this.initOrgDoc();
        this.initTempDoc();
        this.initCurrencyDy();
        this.initUnExportOrgs();
        this.buildService(service);
        // Clearing the flag lets closedCallBack handle the result of this new job exactly once,
        // even if an earlier job on the same page already set it.
        this.getPageCache().remove("downloaded");
        this.dispatch(service);
    }

    /**
     * getOrg returns p1, the permitted selected organisation numbers, and p2, the ids among them
     * that lack a mapping or an assignment. Equal sizes are treated as "all lacking", and two
     * empty sets count as equal. Example: with three permitted organisations of which one is
     * unmapped, p1 has 3 entries and p2 has 1, so the user is asked to confirm.
     */
    private void startRpa() {
        String idStr = this.getPageCache().get(RPA_SCHEME_ID);
        if (idStr == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择一个方案。", "ISRpaExecuteParamPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        Long id = Long.valueOf(idStr);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isrpascheme");
        // The id of the integration scheme referenced by the robot scheme is what getOrg uses to
        // look up mappings and assignments.
        Pair<Set<String>, Set<Long>> orgs = this.getOrg(scheme.getDynamicObject("scheme").getLong("id"));
        if (orgs.p1.size() == orgs.p2.size()) {
            throw new KDBizException(ResManager.loadKDString("所选组织全部未分配集成方案或者未在集成方案维度组合映射中维护，请检查。", "ISRpaExecuteParamPlugin_4", "fi-bcm-formplugin", new Object[0]));
        } else if (orgs.p2.size() > 0) {
            this.startRpaConfirm(orgs.p2);
            //把组织保存到缓存中
            this.getPageCache().put(SEND_RPA_ENTITY, JSONObject.toJSONString(orgs.p1));
        } else {
            // With nothing missing, the task is submitted at once and the form closes, without any
            // dialog.
            this.startProcess(id, JSONObject.toJSONString(orgs.p1));
            this.getView().close();
        }
    }

    /**
     * Lists each lacking organisation as "number:name" on its own line in the dialog's detail
     * text. The callback id "StartRpaConfirm" routes the answer to confirmCallBack.
     */
    private void startRpaConfirm(Set<Long> ids) {
        DynamicObjectCollection load = QueryServiceHelper.query("bcm_entitymembertree", "number,name", new QFilter[]{new QFilter("id", "in", ids)});
        StringBuilder msgDetail = new StringBuilder();
        for (DynamicObject dynamicObject : load) {
            msgDetail.append(dynamicObject.getString(NUMBER)).append(":").append(dynamicObject.getString("name")).append("\n");
        }
        String msg = ResManager.loadKDString("以下组织未分配集成方案或者未在集成方案维度组合映射中维护，是否确定执行?", "ISRpaExecuteParamPlugin_8", "fi-bcm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, msgDetail.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("StartRpaConfirm", this));
    }

    /**
     * Reads the process code from the scheme and asks the "rpac" RpaService for that process's
     * parameter list. It then fills in the values of the parameters it recognises by "Name" and
     * submits the list with addTask. Parameters whose names are not matched keep the value the
     * service returned.
     */
    private void startProcess(Long id, String orgs) {
        //财年
        DynamicObject year = (DynamicObject) this.getModel().getValue(fyear);
        Long modelId = this.getModelId();
        DynamicObject bcmModel = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        DynamicObject periodF7 = (DynamicObject) this.getModel().getValue(period);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isrpascheme");
        String proccode = scheme.getString("proccode");
        String runrobot = scheme.getString("runrobot");
        if (StringUtils.isEmpty(runrobot)) {
            // An empty robot setting falls back to "deptall".
            runrobot = "deptall";
        }
        String name = scheme.getString("name");
        //默认取第一个机器人
        runrobot = runrobot.split(",")[0];
        List<Map<String, String>> isRpaParams = null;
        try {
            log.info("RpaService.getProcessParms: " + proccode);
            // The returned object is cast unchecked to a list of name/value maps. A failure here
            // is logged and rethrown as KDBizException carrying the original message.
            isRpaParams = (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getProcessParms", new Object[]{proccode, null});
        } catch (Exception e) {
            log.error("RPA getProcessParms error", e);
            throw new KDBizException(e.getMessage());
        }

        // If fetching the process parameters fails, the error is logged and raised, and the
        // parent is not told "Start_RPA_OK".
        if (isRpaParams != null) {
            Iterator<Map<String, String>> it = isRpaParams.iterator();
            while (it.hasNext()) {
                Map<String, String> map = it.next();
                if (fyear.equals(map.get("Name"))) {
                    // Each matched parameter takes its number from the chosen member: year and
                    // period here, and the model's showNumber below.
                    map.put("Value", year.getString(NUMBER));
                } else if (period.equals(map.get("Name"))) {
                    map.put("Value", periodF7.getString(NUMBER));
                } else if ("modelnumber".equals(map.get("Name"))) {
                    map.put("Value", bcmModel.getString("showNumber"));
                } else if ("orgs".equals(map.get("Name"))) {
                    // orgs is the JSON array of permitted organisation numbers built by getOrg.
                    map.put("Value", orgs);
                } else if ("pattern".equals(map.get("Name"))) {
                    map.put("Value", "2");
                } else if ("rpaname".equals(map.get("Name"))) {
                    map.put("Value", name);
                } else if (ignoresuccessorg.equals(map.get("Name"))) {
                    // The field value is turned into text with String.valueOf before it is sent.
                    map.put("Value", String.valueOf(this.getModel().getValue(ignoresuccessorg)));
                } else if (notifyuser.equals(map.get("Name"))) {
                    // In report-list mode the notify user field is hidden by beforeBindData, so
                    // the current user id is sent instead; the same happens when the field is
                    // empty.
                    if (!this.isFormReportList() && this.getModel().getValue(notifyuser) != null) {
                        map.put("Value", String.valueOf(this.getModel().getValue(notifyuser)));
                    } else {
                        map.put("Value", RequestContext.get().getUserId());
                    }
                }
            }

            try {
                log.info("RpaService.addTask: " + proccode + " | " + runrobot + " | " + ObjectSerialUtil.toJson(isRpaParams));
                // The task is submitted with the parameter list changed in place. Any exception
                // becomes a KDBizException, which also stops the parent notification below.
                DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "addTask", new Object[]{proccode, runrobot, null, isRpaParams});
            } catch (Exception e) {
                log.error("RPA auto add Task error", e);
                throw new KDBizException(e.getMessage());
            }
        }

        // The parent also receives "Start_RPA_OK" when the service returned a null parameter list
        // and no task was submitted.
        this.getView().returnDataToParent("Start_RPA_OK");
    }

    /**
     * Handles both confirmations. "StartRpaConfirm" with Yes submits the task using the cached
     * scheme id and organisation numbers, then closes the form. "templateversion_confirm" with Yes
     * goes straight to initRpa, because checkParm already passed during the click.
     */
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (Objects.equals(callBackId, "StartRpaConfirm") && MessageBoxResult.Yes.equals(mbce.getResult())) {
            this.startProcess(Long.valueOf(this.getPageCache().get("rpaschemeid")), this.getPageCache().get(SEND_RPA_ENTITY));
            this.getView().close();
        }

        if ("templateversion_confirm".equals(callBackId) && MessageBoxResult.Yes == mbce.getResult()) {
            Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
            this.initRpa(rpaSchemeId);
        }

    }

    /**
     * Expands every cached selection entry into its member range, giving a map from number to id.
     * It keeps the numbers whose organisations the user may read or write. Example: if a selected
     * range covers A and B and the user has permission for B and C, the result is the numbers {B},
     * the ids {id of B}, and then the subset of those ids that is unmapped or unassigned.
     */
    private Pair<Set<String>, Set<Long>> getOrg(Long rpaSchmeId) {
        // The cached "entity" list comes from getSelectEntityNumber or from the entity picker.
        // Each entry holds id, number and scope as strings.
        List<Map<String, String>> list = JSON.parseObject(this.getPageCache().get(entity), List.class);
        //全限定编码-组织id
        Map<String, Long> orgMap = new HashMap<>();
        //展开所选组织范围
        for (Map<String, String> map : list) {
            MembRangeItem mri = new MembRangeItem("bcm_entitymembertree", Long.valueOf(Long.parseLong(map.get("id"))), map.get(NUMBER), RangeEnum.getRangeByVal(Integer.parseInt(map.get("scope"))), false, this.getModelId());
            // A number reached by several selected ranges is kept once, because the map is keyed
            // by number.
            mri.matchItems(c -> orgMap.put(c.getNumber(), c.getId()));
        }
        Set<Long> orgIds = this.getHavePemOrgs();
        // Permitted organisations are compared by number, since orgMap is keyed by the numbers the
        // expanded ranges produced.
        DynamicObjectCollection load = QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "in", orgIds)});
        Set<String> orgPemissionNumberSet = new HashSet<>();
        Set<Long> orgPemissionIdSet = new HashSet<>();
        //将拥有权限的组织的维度id放入集合中
        for (DynamicObject org : load) {
            String orgNumber = org.getString(NUMBER);
            if (orgMap.containsKey(orgNumber)) {
                orgPemissionNumberSet.add(orgNumber);
                orgPemissionIdSet.add(orgMap.get(orgNumber));
            }
        }
        //获取有权限却无映射或无分配的组织集合
        Set<Long> orgNoPemissionSet = this.getOrgNopemissionSet(orgPemissionIdSet, rpaSchmeId);
        //有权限的组织编码集合用于发送，有权限但未映射或未分配的组织id集合用于弹窗判断
        return Pair.onePair(orgPemissionNumberSet, orgNoPemissionSet);
    }

    /**
     * 1.获取全部的有权限的组织
     * 2.获取已经映射了的entity
     * 3.获取已分配的entity
     */
    private Set<Long> getOrgNopemissionSet(Set<Long> orgPemissionSet, Long rpaSchmeId) {

        //维度成员映射中的组织
        Set<Long> mappingOrgs = new HashSet<>(10);

        //分配组织的组织维度集合
        Set<Long> assignIds = new HashSet<>(10);

        // Collects the target members of all single mappings of the scheme; they form the "mapped"
        // set.
        QueryServiceHelper.query("bcm_issinglemap", "targmembid",
                        new QFilter[]{new QFilter("schemeid", "=", rpaSchmeId)})
                .forEach(dyn1 -> mappingOrgs.add(dyn1.getLong("targmembid")));

        //只获取当前RPA方案对应的集成方案下分配的组织
        DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range",
                new QFilter[]{new QFilter("model", "=", this.getModelId()),
                        new QFilter("scheme", "=", rpaSchmeId)});

        // Expands each assignment by its range, so that every member covered by an assigned range
        // counts as assigned.
        for (DynamicObject dyn : assignOrgs) {
            //按分配范围展开组织
            MembRangeItem mri = new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"),
                    dyn.getString("entity.number"), dyn.getInt("range"), false, this.getModelId());

            mri.matchItems(item -> {
                assignIds.add(LongUtil.toLong(item.id));
            });
        }

        // All three sets are turned into base node ids, so members that share a base node compare
        // as equal.
        Set<Long> orgPemissionSetNew = this.getBaseIdSet(orgPemissionSet);
        Set<Long> mappingOrgsNew = this.getBaseIdSet(mappingOrgs);
        Set<Long> assignIdsNew = this.getBaseIdSet(assignIds);

        // Removes the ids that are both mapped and assigned, leaving the ones missing at least
        // one. Example in base ids: permitted {1,2,3}, mapped {1,2}, assigned {2,3} gives {1,3}.
        orgPemissionSetNew.removeIf(id -> mappingOrgsNew.contains(id) && assignIdsNew.contains(id));
        return orgPemissionSetNew;
    }

    /**
     * The scheme picker shows only schemes of the current model and of the scenario passed as
     * "pageSceneod" that have status "1". It also leaves out schemes whose integration scheme the
     * current user has no permission for. The year and period pickers are refused until a scheme
     * id is cached.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (RPA_SCHEME_F7.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("model.id", "=", this.getModelId()));
            Long pageSceneod = (Long) this.getFormCustomParam("pageSceneod");
            qFilterList.add(new QFilter("scenario", "=", pageSceneod));
            qFilterList.add(new QFilter("status", "=", "1"));
            qFilterList.add(new QFilter("scheme.id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId())));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (fyear.equals(key) || period.equals(key)) {
            String idStr = this.getPageCache().get(RPA_SCHEME_ID);
            if (idStr == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择一个方案。", "ISRpaExecuteParamPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (RPA_SCHEME_F7.equals(propertyName)) {
            // Clearing the picker gives a null new value; the method then returns early, so the
            // previously loaded scheme's cache entries stay in place.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            Long rpaSchemeId = newValue.getLong("id");
            if (rpaSchemeId != null) {
                // initPage refills the report, scenario, currency and entity fields from the newly
                // chosen scheme.
                this.initPage(rpaSchemeId);
                this.getPageCache().put(RPA_SCHEME_ID, rpaSchemeId.toString());
            }
        }
    }

    /**
     * 多选F7
     *
     * @param key    界面标识
     * @param number 成员标识
     */
    private void showMulTiF7(String key, String number) {
        // Looks up the dimension by number in the current model. If the dimension is not found, no
        // picker opens.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getModelId(), number);
        if (dim == null) {
            return;
        }
        // A blank field also clears the cached selection, so a stale list cannot outlive what the
        // field shows.
        if (this.getModel().getValue(key) == null || StringUtils.isEmpty(this.getModel().getValue(key).toString())) {
            this.setValue(key, null);
            this.getPageCache().remove(key);
        }

        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(16);
        // The picker is told the dimension by its sequence number, as text, and is limited to leaf
        // members.
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        params.put("resourceKey", key);
        params.put("sign", key);
        params.put("onlyleaf", true);
        params.put("isHiddenLocalradio", Boolean.TRUE.toString());
        if (this.isFormReportList()) {
            // In report-list mode the picker is filtered to the ids cached by initPage, passed as
            // a serialized QFilter.
            List<Long> selectEntityList = this.getSelectEntityList();
            QFilter customFilter = new QFilter("id", "in", selectEntityList);
            params.put("customFilter", customFilter.toSerializedString());
        }
        params.put("pageFrom", "RPA");
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        // The action id "entity" sends the picker's result to the "entity" branch of
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, entity);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Expects the "selectEntity" cache to be set. Both callers reach this only in report-list
     * mode, after click has checked that the key is present. The cached JSON numbers are read as
     * strings and then parsed to Long.
     */
    private List<Long> getSelectEntityList() {
        String selectEntity = this.getPageCache().get("selectEntity");
        List<String> selectEntityList = JSONArray.parseArray(selectEntity, String.class);
        List<Long> selectEntityLongList = new ArrayList<>(10);
        for (String id : selectEntityList) {
            selectEntityLongList.add(Long.parseLong(id));
        }
        return selectEntityLongList;
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * With a scheme parameter, the page is filled from the scheme and the picker and the entity
     * tips are hidden. Otherwise year, period and scenario are preset from the page's custom
     * parameters, with 0 meaning "leave empty".
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
        if (rpaSchemeId != null) {
            this.initPage(rpaSchemeId);
            this.getView().setVisible(false, new String[]{RPA_SCHEME_F7});
            TextEdit entityText = (TextEdit) this.getControl(entity);
            entityText.hideTips();
        } else {
            Long pageYear = (Long) this.getView().getFormShowParameter().getCustomParam("pageYear");
            Long pagePeriod = (Long) this.getView().getFormShowParameter().getCustomParam("pagePeriod");
            Long pageSceneod = (Long) this.getView().getFormShowParameter().getCustomParam("pageSceneod");
            this.getModel().setValue(fyear, 0L == pageYear ? null : pageYear);
            this.getModel().setValue(period, 0L == pagePeriod ? null : pagePeriod);
            this.getModel().setValue(scenario, 0L == pageSceneod ? null : pageSceneod);
        }
        // These fields are filled from the scheme by initPage, so they are read-only in both
        // modes.
        this.getView().setEnable(Boolean.FALSE, new String[]{scenario, currency, reportdata, report});
        //如果是报表列表进入的  则不显示通知人  执行的时候默认通知当前人
        if (this.isFormReportList()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{notifyuser});
        }
    }

    /**
     * Report-list mode holds when actionType is "reportPage" or when the parent view's entity is
     * "bcm_report_list".
     */
    private boolean isFormReportList() {
        return REPORTPAGE.equals(this.getFormCustomParam("actionType")) ||
                ("bcm_report_list".equals(this.getView().getParentView().getEntityId()));
    }

    /**
     * Loads the scheme and fills the page from it. It caches the scheme id, the selectable entity
     * ids and the integration scheme id that click, checkParm and checkReport later depend on.
     */
    private void initPage(Long rpaSchemeId) {
        this.getPageCache().put(RPA_SCHEME_ID, rpaSchemeId.toString());
        String actionType = (String) this.getFormCustomParam("actionType");
        // In "man" mode the option to ignore successful organisations is hidden.
        if ("man".equals(actionType)) {
            this.getView().setVisible(false, new String[]{"ignoresuccessorg"});
        }

        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        DynamicObjectCollection multitemplate = rpaScheme.getDynamicObjectCollection("reportentry");
        DynamicObjectCollection template = rpaScheme.getDynamicObjectCollection("multitemplate");
        DynamicObjectType type = template.getDynamicObjectType();
        // Reads the scheme's reportentry rows and adds each one's basedatafield as a new row of
        // the multitemplate collection. The new rows are created with that collection's own row
        // type, so they fit the multi-select report field.
        for (DynamicObject dy : multitemplate) {
            DynamicObject dynamicObject = new DynamicObject(type);
            dynamicObject.set("fbasedataid", dy.get("basedatafield"));
            template.add(dynamicObject);
        }

        this.setValue(report, template);
        this.setValue(scenario, rpaScheme.get("scenario"));
        this.setValue(currency, rpaScheme.get("currency"));

        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection entitys = rpaScheme.getDynamicObjectCollection("entryentity");
        // Also writes the entity display text and the "entity" cache as side effects.
        Set<Long> selectEntityNumber = this.getSelectEntityNumber(entitys);

        // 缓存可选组织及集成方案ID
        this.getPageCache().put(SELECTENTITY, JSONObject.toJSONString(selectEntityNumber));
        getPageCache().put(IS_SCHEME, rpaScheme.getString("scheme.id"));
    }

    /**
     * 获取已经拥有权限的组织维度id集合
     */
    private Set<Long> getHavePemOrgs() {
        //模型(Model)过滤
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        // 权限过滤
        QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(MemberReader.getDimensionIdByNum(this.getModelId(), "Entity"), "bcm_entitymembertree","id");
        // Combines the model filter with the permission service's read-or-write filter on the
        // Entity dimension and returns the ids that are allowed.
        return QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[]{modelFilter, readOrWritePermFilter})
                .stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 选择包含下层的成员，有权限的组织才可以发送。
     *
     * @param entitys
     */
    private Set<Long> getSelectEntityNumber(DynamicObjectCollection entitys) {
        // Collects every expanded member id. For scopes "110", "90", "20" and "40" the entry's own
        // id is added as well, once the range matches any member.
        Set<Long> selectEntityId = new HashSet<>();
        //有权限的组织的维度id
        Set<Long> orgIds = this.getHavePemOrgs();
        List<Map<String, String>> list = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyn : entitys) {
            String id = dyn.getString("entity.id");
            String scope = dyn.getString("entityscope");
            String number = dyn.getString("entity.number");
            String name = dyn.getString("entity.name");
            MembRangeItem mri = new MembRangeItem("bcm_entitymembertree", Long.valueOf(Long.parseLong(id)), number, RangeEnum.getRangeByVal(Integer.parseInt(scope)), false, this.getModelId());
            // Only the first expansion is used for the permission test below. The extra "90"
            // expansion feeds only the returned set.
            Set<Long> tempIdSet = new HashSet<>();
            mri.matchItems(c -> {
                if ("110".equals(scope) || "90".equals(scope) || "20".equals(scope) || "40".equals(scope)) {
                    selectEntityId.add(Long.valueOf(id));
                }
                selectEntityId.add(c.getId());
                tempIdSet.add(c.getId());
            });
            // Scope "90" is expanded a second time with RangeEnum.VALUE_110, and every member
            // found is added to the returned set.
            if ("90".equals(scope)) {
                mri = new MembRangeItem("bcm_entitymembertree", Long.valueOf(id), number, RangeEnum.VALUE_110, false, this.getModelId());
                mri.matchItems(c -> {
                    selectEntityId.add(c.getId());
                });
            }
            // An entry is shown and cached only if at least one of its expanded members is
            // permitted. Example: expansion {5,6} with permitted {6} keeps it. With no permitted
            // member it is dropped from the field and the cache, but its ids stay in the returned
            // set.
            boolean iscontainsSelect = false;
            for (Long tempId : tempIdSet) {
                if (orgIds.contains(tempId)) {
                    iscontainsSelect = true;
                    break;
                }
            }
            if (iscontainsSelect) {
                Map<String, String> map = new HashMap<>();
                map.put("id", id);
                map.put("scope", scope);
                map.put(NUMBER, number);
                map.put("name", name);
                list.add(map);
                this.buildPageViewShowName(sb, dyn.getString("entity.name"), dyn.getInt("entityscope"));
            }
        }
        String entityShow = sb.toString();
        // Drops the trailing comma that buildPageViewShowName appends after every name.
        this.setValue(entity, StringUtils.isEmpty(entityShow) ? "" : entityShow.substring(0, entityShow.length() - 1));
        // getOrg, initOrgDoc, checkParm and closedCallBack later read this cache.
        this.getPageCache().put(entity, SerializationUtils.toJsonString(list));
        return selectEntityId;
    }

    /**
     * Looks the member up on the first call and memoises it in the map; later calls take it from
     * the map. A missing member is stored as null, so the next call queries again.
     */
    public void initAuditMember(Map<String, DynamicObject> map) {
        String number = "ATTotal";
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter(MODEL, "=", this.getModelId());
            QFilter filter2 = new QFilter(NUMBER, "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            this.audittrial = memDy;
        } else {
            this.audittrial = dy;
        }
    }

    /**
     * Works like initAuditMember, but looks up the process member whose number getRealProcess
     * chooses from the currency field.
     */
    public void initProcessMember(Map<String, DynamicObject> map) {
        String number = this.getRealProcess();
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter(MODEL, "=", this.getModelId());
            QFilter filter2 = new QFilter(NUMBER, "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            this.process = memDy;
        } else {
            this.process = dy;
        }

    }

    /**
     * Currency "EC" gives "EIRpt" and "DC" gives "ERpt"; any other currency, or an empty field,
     * gives "IRpt".
     */
    private String getRealProcess() {
        if (this.getModel().getValue(currency) == null) {
            return "IRpt";
        } else {
            String cyNum = ((DynamicObject) this.getModel().getValue(currency)).getString(NUMBER);
            String processNumber;
            if ("EC".equals(cyNum)) {
                processNumber = "EIRpt";
            } else if ("DC".equals(cyNum)) {
                processNumber = "ERpt";
            } else {
                processNumber = "IRpt";
            }
            return processNumber;
        }
    }

    /**
     * Builds one pair from the chosen year and period, keyed as "number|number". Example: numbers
     * Y and P give "Y|P". Each member is queried with id, number, name and the dimension's member
     * model.
     */
    private void initFyPeriodPairs() {
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject year = (DynamicObject) this.getModel().getValue(fyear);
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        if (year != null && period != null) {
            QFilter filter1 = new QFilter(MODEL, "=", this.getModelId());
            QFilter filter2 = new QFilter(NUMBER, "=", year.getString(NUMBER));
            QFilter filter3 = new QFilter(NUMBER, "=", period.getString(NUMBER));
            DynamicObject queryFy = QueryServiceHelper.queryOne("bcm_fymembertree", selectProperties, new QFilter[]{filter1, filter2});
            DynamicObject queryPeriod = QueryServiceHelper.queryOne("bcm_periodmembertree", selectProperties, new QFilter[]{filter1, filter3});
            FYPeriodPair pair = new FYPeriodPair(year.getString(NUMBER) + "|" + period.getString(NUMBER), queryFy, queryPeriod);
            this.fyPeriodPairs.add(pair);
        }

    }

    /**
     * Fills the export's organisation rows. When nothing is cached, every entry of the scheme is
     * used. Otherwise the cached selection is used, joined to the queried entity rows by id, each
     * row keeping its own scope.
     */
    private void initOrgDoc() {
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        DynamicObject exportBaseData = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        DynamicObjectCollection orgs = exportBaseData.getDynamicObjectCollection("orgentry");

        if (this.getPageCache().get(entity) == null) {
            DynamicObjectCollection entryentity = rpaScheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryentity) {
                DynamicObject newobj = orgs.addNew();
                newobj.set("org_number", dyn.getDynamicObject("entity"));
                newobj.set("org_number_id", dyn.getLong("entity.id"));
                newobj.set("membrange", dyn.getLong("entityscope"));
            }
        } else {
            List<Map<String, String>> list = JSON.parseObject(this.getPageCache().get(entity), List.class);
            List<Long> ids = list.stream().map(m -> Long.parseLong(m.get("id"))).collect(Collectors.toList());
            DynamicObjectCollection entityDyns = QueryServiceHelper.query("bcm_entitymembertree", "id,number,isleaf,orgcode,simplename,currency.id,currency.name,currency.number", new QFilter[]{new QFilter("id", "in", ids)});
            Map<Long, DynamicObject> org2IdMap = entityDyns.stream().collect(Collectors.toMap(dyn1 -> dyn1.getLong("id"), dyn1 -> dyn1));

            for (Map<String, String> map : list) {
                DynamicObject newobj = orgs.addNew();
                // An id that the query did not return leaves org_number null for that row.
                newobj.set("org_number", org2IdMap.get(Long.parseLong(map.get("id"))));
                newobj.set("org_number_id", map.get("id"));
                newobj.set("membrange", map.get("scope"));
            }
        }

        this.orgDoc = orgs;
    }

    /**
     * Takes the template ids from the report field, queries them with their catalog, and adds one
     * report row per template found.
     */
    private void initTempDoc() {
        DynamicObjectCollection selectReport = (DynamicObjectCollection) this.getModel().getValue(report);
        String selectProperties = "id,number,name,templatecatalog.number,templatecatalog.name";
        ArrayList<Long> longs = new ArrayList<>(16);
        for (DynamicObject dyn : selectReport) {
            longs.add(dyn.getDynamicObject("fbasedataid").getLong("id"));
        }
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", selectProperties, new QFilter[]{new QFilter("id", "in", longs)});
        DynamicObject orgEntry = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        DynamicObjectCollection temps = orgEntry.getDynamicObjectCollection("reportentry");
        for (DynamicObject temp : templates) {
            DynamicObject newobj = temps.addNew();
            newobj.set("report_number", temp);
            newobj.set("report_number_id", temp.getLong("id"));
        }

        this.tempDoc = temps;
    }

    private void initCurrencyDy() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter(MODEL, "=", this.getModelId());
        // Loads all currency members of the model from the cache. If two members share a number,
        // the later one wins in the map.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        for (DynamicObject value : map.values()) {
            this.cyNumber2Dy.put(value.getString(NUMBER), value);
        }

    }

    //不导出成功的组织
    private void initUnExportOrgs() {
        // The field value is unboxed; when it is false the method does nothing.
        boolean ignoreSuccessOrg = (Boolean) this.getModel().getValue(ignoresuccessorg);
        if (ignoreSuccessOrg) {
            Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
            DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
            String execparam = rpaScheme.getString("execparam");
            if (StringUtils.isEmpty(execparam)) {
                return;
            }
            String scenarioName = ((DynamicObject) this.getModel().getValue(scenario)).getString("name");
            String yearName = ((DynamicObject) this.getModel().getValue(fyear)).getString("name");
            String periodName = ((DynamicObject) this.getModel().getValue(period)).getString("name");
            // A plain substring test: a run counts as matching when all three names occur anywhere
            // in execparam.
            if (execparam.contains(scenarioName) && execparam.contains(yearName) && execparam.contains(periodName)) {
                DynamicObjectCollection lastTask = rpaScheme.getDynamicObjectCollection("rpataskid");
                List<Long> orgIds = new ArrayList<>(10);
                // Organisation ids come from the scheme's rpataskid rows. The log is then searched
                // for those organisations with status "1" or "3", and every matching row's entity
                // id is added.
                lastTask.forEach(e -> orgIds.add(e.getLong("orgid.id")));
                QFBuilder builder = new QFBuilder("rpascheme", "=", rpaSchemeId);
                builder.add("entity", "in", orgIds);
                builder.add("status", "in", Arrays.asList("1", "3"));
                DynamicObjectCollection lastTaskLog = QueryServiceHelper.query("bcm_rpaschemetask", "entity,rpataskid,status", builder.toArray());
                for (DynamicObject obj : lastTaskLog) {
                    this.unExportOrg.add(obj.getLong("entity"));
                }
            }
        }

    }

    /**
     * Copies the prepared state and form values into the service. The same year and period are
     * used as both start and end, so exactly one period is exported.
     */
    private void buildService(NewReportMultiExportService service) {
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        IDataModel iDataModel = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getModelId(), "bcm_model", NUMBER);
        service.setAuditMap(this.auditMap);
        service.setAudittrial(this.audittrial);
        service.setCsl(false);
        service.setCube(dynamicObject.getString(NUMBER));
        service.setCyNumber2Dy(this.cyNumber2Dy);
        service.setCyObj_view((DynamicObject) iDataModel.getValue(currency));
        service.setViewDataunit(1);
        service.setDivisor(BigDecimal.ONE);
        service.setExcelfiletype("0");
        // The zip name is made of the scheme name, year name, period name and a yyyyMMddHHmmss
        // timestamp, joined by underscores.
        String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // RpaFileModel supplies the file rule string as p1 and the sheet rule string as p2.
        Pair<String, String> codeStr = RpaFileModel.getCodeStr(rpaSchemeId);
        service.setFileruleStr(codeStr.p1);
        service.setZipFileName(rpaScheme.getString("name") + "_" + ((DynamicObject) this.getModel().getValue(fyear)).getString("name")
                + "_" + ((DynamicObject) this.getModel().getValue(period)).getString("name") + "_" + timeStr);
        service.setFloat(false);
        service.setFyPeriodPairs(this.fyPeriodPairs);
        service.setModelId(this.getModelId());
        service.setProcess(this.process);
        service.setProcessMap(this.processMap);
        service.setReport(false);
        service.setRptType("2");
        service.setSaveByDim(false);
        service.setScale(-1);
        service.setScaleStr("");
        service.setScene_view((DynamicObject) iDataModel.getValue(scenario));
        // The scenario member is reloaded in full by id, because the field only holds the selected
        // row.
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(((DynamicObject) iDataModel.getValue(scenario)).getLong("id"), "bcm_scenemembertree");
        service.setScene(scene);
        service.setSheetruleStr(codeStr.p2);
        String status = rpaScheme.getString("reportstatus");
        // The status list is comma separated. Removing "A" sets the unweave flag. Example: "A,B"
        // gives unweave true and statuses [B].
        List<String> reportStatus = Lists.newArrayList(status.split(","));
        boolean inculdeUnWeave = reportStatus.remove("A");
        service.setUnweave(inculdeUnWeave);
        service.setReportStatus(reportStatus);
        List<String> mcStatus = Lists.newArrayList(rpaScheme.getString("entityflowstatus").split(","));
        service.setMcStatus(mcStatus);
        service.setStartYear((DynamicObject) iDataModel.getValue(fyear));
        service.setStartPeriod((DynamicObject) iDataModel.getValue(period));
        service.setEndYear((DynamicObject) iDataModel.getValue(fyear));
        service.setEndPeriod((DynamicObject) iDataModel.getValue(period));
        service.setTempDoc(this.tempDoc);
        service.setOrgDoc(this.orgDoc);
        service.setUnExportOrgs(unExportOrg);
        service.setPageSourceEnum(ExportPageSourceEnum.RPA);
        service.setSchemeId(0L);
        service.setExcelfiletype("0");
        service.setIsSchemeId(rpaScheme.getLong("scheme.id"));
        service.setJQExport(true);
        service.setFiletype(StringUtils.isEmpty(rpaScheme.getString("filetype")) ? "0" : rpaScheme.getString("filetype"));
        String filetype = StringUtils.isEmpty(rpaScheme.getString("filetype")) ? "0" : rpaScheme.getString("filetype");
        service.setFiletype(filetype);
        // File type "4" turns on XML export with float display "3". Any other type uses the
        // scheme's INI flags and rule code.
        if ("4".equals(filetype)) {
            service.setExportXml(Boolean.TRUE);
            service.setFloatdispay("3");
        } else {
            boolean exportINI = rpaScheme.getBoolean("createinifile");
            service.setExportINI(exportINI);
            boolean mergeINI = rpaScheme.getBoolean("mergeinifile");
            service.setMergeINI(mergeINI);
            String iniRoleCole = this.getIniRuleCode(rpaScheme.getLong("scheme.id"));
            // When no INI rule rows exist, the code falls back to "enterpriseCode&reportTypeCode".
            if (iniRoleCole == null) iniRoleCole = "enterpriseCode&reportTypeCode";
            service.setIniRuleCode(iniRoleCole);
        }
        service.setPackDownload(true);
        service.setFileAddress(rpaScheme.getString("fileaddress"));

        //导出的报表编码
        DynamicObjectCollection reportDoc = rpaScheme.getDynamicObjectCollection("reportentry");
        service.setrNumbers(
                reportDoc.stream()
                        .map(r -> r.getDynamicObject("basedatafield").getString(NUMBER))
                        .collect(Collectors.toList()));
        //获取映射中的参数组
        Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
        Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);
        // Both maps start empty and are filled in place by IsRpaSchemeUtil from the integration
        // scheme's mappings before they are handed to the service.
        IsRpaSchemeUtil.buildJqExportParamMap(rpaScheme.getLong("scheme.id"), jqOrgMappingsingleMap, reportData2OrgMap);
        service.setJqOrgMappingsingleMap(jqOrgMappingsingleMap);
        service.setReportData2OrgMap(reportData2OrgMap);

    }


    /**
     * Joins the rule values of the scheme in ascending ordernum with "&". Example: "a" and "b"
     * give "a&b". No rows, or only empty values, give null.
     */
    private String getIniRuleCode(long id) {
        QFilter pf = new QFilter("scheme", "=", id);
        DynamicObjectCollection load = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
        if (load != null) {
            String joinStr = load.stream().map(r -> r.getString("value")).collect(Collectors.joining("&"));
            if (StringUtil.isNotEmpty(joinStr)) {
                return joinStr;
            }
        }
        return null;
    }

    /**
     * Wraps the service in a realtime job run as the current user. The service travels
     * byte-serialised in the "service" parameter, and the "taskcloseback" callback receives the
     * job's result.
     */
    private void dispatch(NewReportMultiExportService service) {

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.report.ReportMultiExportTask");
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", this.toByteSerialized(service));
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        this.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    /**
     * The progress form may move to the background and is attached to this page. JobForm.dispatch
     * starts the job and shows its progress.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "entity":
                // A null result, for example when the picker is closed without choosing, leaves
                // the field and cache as they were.
                DynamicObjectCollection doc = (DynamicObjectCollection) e.getReturnData();
                if (doc != null) {
                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<>(10);
                    for (DynamicObject dot : doc) {
                        Map<String, String> map = new HashMap<>();
                        // Row columns 4, 5, 2 and 3 supply id, scope, number and name, in the same
                        // shape that getSelectEntityNumber caches.
                        map.put("id", dot.get(4).toString());
                        map.put("scope", dot.get(5).toString());
                        map.put(NUMBER, dot.get(2).toString());
                        map.put("name", dot.get(3).toString());
                        this.buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
                        list.add(map);
                    }
                    // An empty selection clears both the field and the cache; otherwise the
                    // trailing comma is dropped and the new list is cached.
                    if (StringUtils.isEmpty(sb.toString())) {
                        this.setValue(actionId, sb.toString());
                        this.getPageCache().remove(actionId);
                    } else {
                        this.setValue(actionId, sb.substring(0, sb.length() - 1));
                        this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                    }
                }
                break;
            case "taskcloseback":
                if (e.getReturnData() != null) {
                    Object returnData = e.getReturnData();
                    Map<String, Object> result = (Map<String, Object>) returnData;
                    if (result.containsKey("taskinfo")) {
                        String taskInfoStr = (String) result.get("taskinfo");
                        if (StringUtils.isNotEmpty(taskInfoStr)) {
                            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                            // Acts once per job: only when the task has ended and "downloaded" is
                            // not yet set. The flag is set before the downloads are queued.
                            if (taskInfo.isTaskEnd() && this.getPageCache().get("downloaded") == null) {
                                String data = taskInfo.getData();
                                JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                                // The task data is a JSON object. Each entry of its "data" array
                                // is sent to the client as a download action, and "message", when
                                // present, is shown as a tip.
                                JSONArray urls = dataObj.getJSONArray("data");
                                String message = (String) dataObj.get("message");
                                this.getPageCache().put("downloaded", "1");
                                if (StringUtils.isNotEmpty(message)) {
                                    this.getView().showTipNotification(message);
                                }
                                //下载导出的文件
                                Iterator<Object> ito = urls.iterator();
                                while (ito.hasNext()) {
                                    final Object o = ito.next();
                                    ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", o.toString());
                                }
                                HashMap<String, Object> returnParam = new HashMap<>();
                                returnParam.put("fileList", dataObj.get("fileList"));
                                returnParam.put("actionType", this.getView().getFormShowParameter().getCustomParam("actionType"));
                                returnParam.put("rpaScheme", this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME));
                                returnParam.put("noEffOrgs", dataObj.get("noEffOrgs"));
                                returnParam.put("zipName", dataObj.get("zipName"));
                                returnParam.put("fileNm2OrgMap", dataObj.get("fileNm2OrgMap"));

                                DynamicObject year = (DynamicObject) this.getModel().getValue(fyear);
                                DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                                // Year and period ids are sent as 0 when the field is empty.
                                returnParam.put("year", year == null ? 0L : year.getLong("id"));
                                returnParam.put("period", period == null ? 0L : period.getLong("id"));

                                List<Map<String, String>> list = JSON.parseObject(this.getPageCache().get(entity), List.class);
                                // The parent receives the numbers of the cached selection entries,
                                // not of their expanded members.
                                Set<String> entityNumberSet = list.stream().map(m -> m.get(NUMBER)).collect(Collectors.toSet());
                                returnParam.put("entityNumberSet", entityNumberSet);
                                this.getView().setReturnData(returnParam);
                                this.getView().returnDataToParent(returnParam);
                                this.getView().close();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Range VALUE_10 shows the name alone. Other ranges append the localized connector and the
     * range name; for example, name N with range name R gives "N的R,". Every piece ends with a
     * comma.
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "TemplatePageSettingPlugin_5", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    /**
     * Checks, in this order: year, period, the entity text, the cached integration scheme id, the
     * user's permission on that scheme, and that both the integration scheme and the robot scheme
     * are enabled. Last, at least one selected organisation must be both mapped and assigned.
     */
    private void checkParm() {
        if (this.getModel().getValue(fyear) == null) {
            throw new KDBizException(ResManager.loadKDString("财年不允许为空。", "ISRpaExecuteParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else if (this.getModel().getValue("period") == null) {
            throw new KDBizException(ResManager.loadKDString("期间不允许为空。", "ISRpaExecuteParamPlugin_3", "fi-bcm-formplugin", new Object[0]));
        } else if (this.getModel().getValue(entity) != null && !"".equals(this.getModel().getValue(entity))) {
            String schemeIdStr = this.getPageCache().get(IS_SCHEME);
            if (StringUtils.isEmpty(schemeIdStr)) {
                throw new KDBizException(ResManager.loadKDString("所选机器人方案中的集成方案为空，请检查。", "ISRpaExecuteParamPlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
            long isSchemeId = Long.parseLong(schemeIdStr);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
            if (scheme != null && DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()).contains(isSchemeId)) {
                String error = String.format(ResManager.loadKDString("当前用户无编码为%s的集成方案权限，请联系管理员分配。", "ISRpaSchemeListPlugin_28", "fi-bcm-formplugin", new Object[0]), scheme.getString(NUMBER));
                throw new KDBizException(error);
            }
            if (scheme != null && !scheme.getBoolean("status")) {
                throw new KDBizException(ResManager.loadKDString("所选机器人方案中的集成方案为禁用状态，请检查。", "ISRpaSchemeListPlugin_24", "fi-bcm-formplugin", new Object[0]));
            }
            Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
            DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
            if (rpaScheme != null && !rpaScheme.getBoolean("status")) {
                throw new KDBizException(ResManager.loadKDString("所选方案已失效，请检查。", "ISRpaSchemeListPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            Set<Long> mappingOrgs = new HashSet<>(10);
            Set<Long> assignIds = new HashSet<>(10);
            Set<Long> selectOrgs = new HashSet<>(10);
            // The cached selection is expanded range by range, like the assignments, before the
            // comparison.
            List<?> orgs = SerializationUtils.fromJsonStringToList(this.getPageCache().get(entity), HashMap.class);
            QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[]{new QFilter("schemeid", "=", isSchemeId)}).forEach(dyn1 -> {
                mappingOrgs.add(dyn1.getLong("targmembid"));
            });
            DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range", new QFilter[]{new QFilter(MODEL, "=", this.getModelId()), new QFilter("scheme", "=", isSchemeId)});
            Iterator<?> it = assignOrgs.iterator();
            DynamicObject org;
            while (it.hasNext()) {
                org = (DynamicObject) it.next();
                new MembRangeItem("bcm_entitymembertree", org.getLong("entity.id"), org.getString("entity.number"), org.getInt("range"), false, this.getModelId()).matchItems(item -> {
                    assignIds.add(LongUtil.toLong(item.id));
                });
            }
            for (int i = 0; i < orgs.size(); i++) {
                HashMap<String, String> org2 = (HashMap) orgs.get(i);
                new MembRangeItem("bcm_entitymembertree", LongUtil.toLong(org2.get("id")),
                        org2.get(NUMBER), Integer.parseInt(org2.get("scope")), false, this.getModelId()).matchItems(item -> {
                    selectOrgs.add(LongUtil.toLong(item.id));
                });
            }
            //拿到成员的baseid,在进行过滤
            Set<Long> newSelectOrgs = this.getBaseIdSet(selectOrgs);
            Set<Long> newMappingOrgs = this.getBaseIdSet(mappingOrgs);
            Set<Long> newAssignIds = this.getBaseIdSet(assignIds);
            newSelectOrgs.removeIf(id -> !newMappingOrgs.contains(id) || !newAssignIds.contains(id));
            if (newSelectOrgs.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("所选组织全部未分配集成方案或者未在集成方案维度组合映射中维护，请检查。", "ISRpaExecuteParamPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("组织不允许为空。", "ISRpaExecuteParamPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Returns true when the job may be dispatched at once. Otherwise it shows one confirmation and
     * returns false, and on Yes confirmCallBack calls initRpa.
     */
    private boolean checkReport() {
        Boolean canDispatch = true;
        DynamicObject yearDyn = (DynamicObject) this.getModel().getValue(fyear);
        DynamicObject periodDyn = (DynamicObject) this.getModel().getValue(period);
        MulBasedataDynamicObjectCollection reports = (MulBasedataDynamicObjectCollection) this.getModel().getValue(report);
        List<String> templateNumbers = new ArrayList<>();
        for (DynamicObject report : reports) {
            templateNumbers.add(report.getDynamicObject("fbasedataid").getString(NUMBER));
        }
        QFilter filter = new QFilter(NUMBER, "in", templateNumbers);
        filter.and(MODEL, "=", this.getModelId());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,versionnumber", filter.toArray());
        // Every template row with a selected number takes part, across all its versions.
        // TemplateUtil then picks the version id that applies to the chosen year and period.
        Set<Long> templateIds = templates.stream().map(temp -> temp.getLong("id")).collect(Collectors.toSet());
        //获取当前期间适用的模板
        Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(this.getModelId(), yearDyn.getLong("id"), periodDyn.getLong("id"), templateIds);

        Set<String> exportTemplates = templates.stream().map(t -> t.getString(NUMBER)).collect(Collectors.toSet());
        String schemeIdStr = this.getPageCache().get(IS_SCHEME);
        if (StringUtils.isEmpty(schemeIdStr)) {
            throw new KDBizException(ResManager.loadKDString("所选机器人方案中的集成方案为空，请检查。", "ISRpaExecuteParamPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        long isSchemeId = LongUtil.toLong(schemeIdStr);
        //JQ在线产品的集成方案不校验映射版本
        if (isJqOnline(isSchemeId)) return true;
        //获取映射的版本
        Pair<Map<String, List<String>>, Map<String, Set<String>>> pair = queryMapTemplateVersion(exportTemplates, isSchemeId);
        Map<String, List<String>> templateVersionMap = pair.p1;
        Map<String, Set<String>> sheetTemplate = pair.p2;

        List<String> templateNums = new ArrayList<>(10);
        for (DynamicObject temp : templates) {
            String number = temp.getString(NUMBER);
            String versionNum = temp.getString("versionnumber");

            //非当前期间适用的模板不参与校验
            if (!id2Right.containsValue(temp.getLong("id"))) {
                sheetTemplate.values().forEach((set) -> set.remove(number + versionNum));
                continue;
            }

            List<String> versions = templateVersionMap.get(number);
            // An applicable template passes when its version appears among the mapped versions;
            // otherwise its number is listed in the message.
            if (versions != null && versions.contains(versionNum)) {
                continue;
            }
            templateNums.add(number);
        }

        String message = null;
        if (!templateNums.isEmpty()) {
            message = String.format(ResManager.loadKDString("当前期间报表模板%s对应版本未在集成方案映射，不能导出，是否继续？", "ReportMultiExportPlugin_48", "fi-bcm-formplugin", new Object[0]), String.join("、", templateNums));
        }

        // 当前版本有相同的sheet页不同的映射提示用户
        for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
            // A sheet mapped to more than one exported template version replaces the template
            // message. Only the first such sheet found is reported.
            if (entry.getValue().size() > 1) {
                message = String.format(ResManager.loadKDString("当前期间%s sheet页可能映射了不同模板，是否继续？", "ReportMultiExportPlugin_49", "fi-bcm-formplugin", new Object[0]), entry.getKey());
                break;
            }
        }

        if (StringUtils.isNotEmpty(message)) {
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("templateversion_confirm", this));
            // Cancel leaves the page as it is. Yes reaches initRpa through confirmCallBack.
            canDispatch = false;
        }

        return canDispatch;
    }

    /**
     * True only when the scheme exists and its source product number equals the JQ online product
     * number.
     */
    private boolean isJqOnline(long schemeId) {
        boolean flag = false;
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject product = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", filter.toArray());
        if (product != null && IntegrateProductEnum.JQONLINEProduct.getNumber().equals(product.getString("issrc.number"))) {
            flag = true;
        }
        return flag;
    }


    /**
     * Reads only mappings of the scheme with mapping status "1" and effect status "1". The first
     * map lists the mapped versions of every mapped template, duplicates included. The second
     * records, per sheet name, the "number+version" strings of the exported templates only, so a
     * sheet may end up with an empty set.
     */
    private Pair<Map<String, List<String>>, Map<String, Set<String>>> queryMapTemplateVersion(Set<String> exportTemplates, Long isSchemeId) {

        QFilter qf = new QFilter("scheme", "=", isSchemeId);
        qf.and("mappingstatus", "=", "1");
        qf.and("effectstatus", "=", "1");
        DynamicObjectCollection sheetMapping = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,mappingstatus,effectstatus,template.number,template.versionnumber,floatmapping", new QFilter[]{qf});

        //模板-映射版本
        Map<String, List<String>> sheetMap = new HashMap<>(sheetMapping.size());
        //sheet-模板关联集合（仅取需要导出的模板）
        Map<String, Set<String>> sheetTemplate = new HashMap<>(16);
        for (DynamicObject object : sheetMapping) {
            String templateNum = object.getString("template.number");

            String sheetNum = object.getString("sheetname");

            sheetMap.computeIfAbsent(templateNum, l -> new ArrayList<>());
            List<String> verions = sheetMap.get(templateNum);
            String versionNum = object.getString("template.versionnumber");
            verions.add(versionNum);

            sheetTemplate.computeIfAbsent(sheetNum, s -> new HashSet<>());
            Set<String> templates = sheetTemplate.get(sheetNum);
            if (exportTemplates.contains(templateNum)) {
                templates.add(templateNum + versionNum);
            }
        }
        return Pair.onePair(sheetMap, sheetTemplate);
    }

    /**
     * 拿到成员的baseId
     */
    private Set<Long> getBaseIdSet(Set<Long> orgIds) {
        // The model number is looked up before the empty check, so even an empty input costs one
        // lookup.
        String modelCube = MemberReader.findModelNumberById(getModelId());
        Set<Long> newSet = new HashSet<>(10);
        if (orgIds.size() == 0) return newSet;
        for (Long id : orgIds) {
            IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
            // Members whose lookup returns id -1 are dropped. Members that share a base node
            // collapse to one id.
            if (entityMemberById.getId() != -1) {
                newSet.add(entityMemberById.getBaseTreeNode().getId());
            }
        }
        return newSet;
    }
}
