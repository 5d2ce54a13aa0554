package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.template.util.StatusReportExportService;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {



    private static final String model = "model";
    private static final String year = "year";
    private static final String period = "period";
    private String permEntity;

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

}
