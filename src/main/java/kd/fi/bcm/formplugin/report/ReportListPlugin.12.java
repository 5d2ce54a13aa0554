package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * class 执行报表列表
 *
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
    // 日志
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);
    private final MergeControlService mergeService = MergeControlService.getInstance();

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


}
