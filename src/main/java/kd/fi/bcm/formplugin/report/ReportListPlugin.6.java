package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList, MainPage {
    private static final String entity = "entity";
    private PermPackageList permMap;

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
}
