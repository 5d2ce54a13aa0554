package kd.fi.bcm.formplugin.report.csl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.util.DynamicUtils;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

    /**
     * 当前过程、审计线索成员不可整表清除时提示并返回true
     */
    @Override
    protected boolean isCanClearExtReport() {
        // A true result means clearing is refused and a tip has been shown. False means every
        // extension area passed, or the sheet has no extension areas. Only audit trail members in
        // this set count as input for the EIRpt and IRpt rules.
        Set<String> inputATs = Sets.newHashSet("EntityInput", "DataCollection");
        //处理审计线索成员
        DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[]{
                new QFilter("model.id", "=", getModelId())
        });
        // These are audit trail members whose data source equals the TABLEADJUSTMENT index; only
        // they let ERAdj or RAdj clear.
        Set<String> cwpAt = atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex())).map(m -> m.getString("number")).collect(Collectors.toSet());
        Map<DimTypesEnum, Object> commonIdParams = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
        Map<String, String> commonMemberMap = getCommonMemberMap();

        Long orgId = (Long) commonIdParams.get(DimTypesEnum.ENTITY);
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        Long sceneId = (Long) commonIdParams.get(DimTypesEnum.SCENARIO);
        Long yearId = (Long) commonIdParams.get(DimTypesEnum.YEAR);
        Long periodId = (Long) commonIdParams.get(DimTypesEnum.PERIOD);
        String currencyNum = (String) commonNumParams.get(DimTypesEnum.CURRENCY);
        String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
        // DC and EC are swapped for the org's real currency number for this year and period, so
        // the isEC test below compares real currency codes.
        if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber, currencyNum, yearId, periodId);
            currencyNum = pair.p2;
        }
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(orgNum, orgId));
        String at = commonMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String entyNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getModelNumber(), entyNum);
        boolean isEC = currencyNum.equals(orgNode.getCurrency());
        // Here the currency is translated with year and period passed as 0L. pair.p2 is read only
        // by the RAdj rule, against the org node's own currency.
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber, currencyNum, 0L, 0L);
        boolean isPOrg = this.isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), entyNum);
        boolean isCanClear;
        // Each area with extend info is judged on its own. The first area that fails ends the
        // method with true, so later areas are not checked.
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                String extGroup = positionInfo.getExtendInfo().getExtGroup();
                QFilter modelQF = new QFilter("model.id", "=", getModelId());
                QFilter numQF = new QFilter("number", "=", extGroup);
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge", new QFilter[]{modelQF, numQF});
                boolean isInMerge = dy.getBoolean("isparticipmerge");
                // The flag is reset per area so that an earlier area's permission never carries
                // over.
                isCanClear = false;
                if (!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)) {
                    isCanClear = true;
                }
                //父节点时清空断开了合并关系的存储单位
                if (isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at) && !isInMerge) {
                    isCanClear = true;
                }
                if (!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at)) {
                    isCanClear = true;
                }
                // For isPOrg under IRpt, auto conversion must also be off for this scenario, year,
                // period and org.
                if (isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert && !isInMerge) {
                    isCanClear = true;
                }
                if ("ERAdj".equals(processNumber) && (cwpAt.contains(at))) {
                    isCanClear = true;
                }

                //合并数据源为CSTE且参与合并的父单位，EIRpt过程下可清除
                Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(getModelId(), sceneId, yearId, periodId);
                String mdSource = mdsMap.get(orgNode.getId());
                if (isPOrg && MergeDataSourceEnum.CSTE.getIndex().equals(mdSource) && isInMerge
                        && "EIRpt".equals(processNumber) && "EntityInput".equals(at) && isEC) {
                    isCanClear = true;
                }
                // RAdj clears only when the org's currency differs from the currency translated at
                // 84.
                if (!orgNode.getCurrency().equals(pair.p2) && "RAdj".equals(processNumber) && (cwpAt.contains(at))) {
                    isCanClear = true;
                }
                if (!isCanClear) {
                    getView().showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。", "AbstractMultiReportPlugin_92", "fi-bcm-formplugin", new Object[0]));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void closeDataSetCache() {
        try {
            // The page cache holds JSON mapping an outer key to data model numbers and then to
            // dataset cache ids. Every id is closed before the keys are removed.
            String seriaStr = this.getPageCache().get("datamodel2datasetcacheid");
            if (StringUtils.isNotEmpty(seriaStr)) {
                Map<String, Map<String, String>> orgtemp2ModelNum2CacheId = (Map) SerializationUtils.fromJsonString(seriaStr, Map.class);
                for (Map<String, String> dataModelNum2CacheId : orgtemp2ModelNum2CacheId.values()) {
                    for (String value : dataModelNum2CacheId.values()) {
                        DataSetUtil.close(value);
                    }
                }
            }

            // The keys are dropped from both the page cache and ThreadCache, even when nothing was
            // stored.
            this.getPageCache().remove("datamodel2datasetcacheid");
            this.getPageCache().remove("originRange2Cursors");
            ThreadCache.remove("datamodel2datasetcacheid");
            ThreadCache.remove("originRange2Cursors");
        } catch (Exception e) {
            log.error(e);
        }

    }

    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();

        // Each .p1 throws if that dimension is absent from the common parameter map.
        Long orgId = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p1;
        Long sceneId = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long yearId = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber()).p1;
        Long periodId = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber()).p1;
        Long currencyId = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber()).p1;

        //"true"时为查询态(0)，否则为1
        String isOnlyQuery = (String) this.getView()
                .getFormShowParameter()
                .getCustomParam("isonlyquery");


        // Page members whose number is not found in the model are left out, not mapped to null.
        Map<String, Long> pageDimensions = new HashMap<>(16);
        this.getSpreadModel()
                .getFilter()
                .getPageDomain()
                .getAllMembers()
                .forEach(e -> {
                    String dimNum = e.getDimension().getNumber();
                    String number = e.getNumber();
                    IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
                    if (numberTreeNode != null) {
                        pageDimensions.put(dimNum, numberTreeNode.getId());
                    }
                });

        Map<String, Long> filterDimensions = new HashMap<>(16);
        this.getSpreadModel()
                .getFilter()
                .getFilterDomain()
                .getAllMembers()
                .forEach(e -> {
                    String dimNum = e.getDimension().getNumber();
                    String number = e.getNumber();
                    IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
                    if (numberTreeNode != null) {
                        filterDimensions.put(dimNum, numberTreeNode.getId());
                    }
                });


        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        reportObject.put("YearId", yearId);
        reportObject.put("PeriodId", periodId);
        reportObject.put("CurrencyId", currencyId);
        reportObject.put("ScenarioId", sceneId);
        // Only the exact string "true" gives 0; null or any other value gives 1.
        reportObject.put("ReportFormType", "true".equals(isOnlyQuery) ? 0 : 1);
        reportObject.put("PageDimensions", pageDimensions);
        reportObject.put("FilterDimensions", filterDimensions);
        return reportObject;
    }


    /**
     * Each early return skips rule execution without any log entry.
     */
    protected void execExtData2OlapBizRule() {
        //业务规则是否要执行
        if (!willExecuteBizRule()) {
            return;
        }
        //提交不触发业务规则
        if (isCommitNotExcuteRule()) {
            return;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param == null) {
            return;
        }

        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        if (processMemberPair == null) {
            return;
        }

        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        if (currencyMemberPair == null) {
            return;
        }


        String processNumber = processMemberPair.p2;
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // 单位本位币
        DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
                Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        // Without the entity's base currency no rule runs; only the id map is logged.
        if (currencyDynaObj == null) {
            log.warn(idMap.toString());
            return;
        }
        // EC
        if ((processNumber.equals("EIRpt")
                || processNumber.equals("ERAdj")
                || processNumber.equals("ERpt"))
                && !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            param = getBizRuleExecParam("EIRpt");
            log.info("Report_ExtData2OlapBizRule, EIRpt exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, EIRpt exec end");

            param = getBizRuleExecParam("ERAdj");
            log.info("Report_ExtData2OlapBizRule, ERAdj exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, ERAdj exec end");
            // IC
        } else if ((processNumber.equals("IRpt")
                || processNumber.equals("RAdj")
                || processNumber.equals("Rpt"))
                && !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            param = getBizRuleExecParam("IRpt");
            log.info("Report_ExtData2OlapBizRule, IRpt exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, IRpt exec end");

            param = getBizRuleExecParam("RAdj");
            log.info("Report_ExtData2OlapBizRule, RAdj exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, RAdj exec end");
        } else {
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
        }
        //添加操作日志
        try {
            writeMultiLangLog(new OpNameMultiLangEnumBridge("拓展数据同步多维", "CslReportProcessPlugin_291", "fi-bcm-formplugin", "extData2Olap"),
                    new OPDescMultiLangEnumBridge("%s :操作成功。", "CslReportProcessPlugin_28", "fi-bcm-formplugin", new String[]{getTemplateModel().getName()}));
        } catch (Exception e) {
            log.error(e);
        }


    }

    /**
     * 打开公式视图之前
     */
    private void beforeShowFormulaView() {
        Map<String, String> params = new HashMap<>();
        // The target method travels as a string, so renaming showFormulaView must be matched here.
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * 保存版本之前
     */
    private void beforeshowReportVersionSaveView() {
        Map<String, String> params = new HashMap<>();
        // The target method travels as a string, so renaming showReportVersionSaveView must be
        // matched here.
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showReportVersionSaveView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * 保存版本
     */
    public void showReportVersionSaveView(String json) {
        // The JSON returned from the client is passed to the modal as the "json" parameter.
        FormShowParameter formShowParameter = this.buildCommonFormShowParameter(json, ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本", "CslReportProcessPlugin_297", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setFormId("bcm_reportversion");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * 查看保存的版本
     */
    public void showReportVersionView() {
        FormShowParameter formShowParameter = this.buildCommonFormShowParameter("", ShowType.Modal);
        formShowParameter.setFormId("bcm_reportversionview");
        // This uses the same callback id as the save view, so closing either form reaches the same
        // close handling.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
        // The version lookup reads the built parameter, so it must run after
        // buildCommonFormShowParameter.
        DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
        if (verrpt == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表无版本数据。", "CslReportProcessPlugin_296", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The found version's id tells the view form which saved version to show.
        formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
        formShowParameter.setCustomParam("sheetname", getEffectiveSheet().getSheetName());
        this.getView().showForm(formShowParameter);
    }

    public void showFormulaView(String json) {
        FormShowParameter formShowParameter = this.buildCommonFormShowParameter(json, ShowType.Modal);
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setCustomParam("isreport", true);
        formShowParameter.setCustomParam("isfloat", DynamicUtils.isExtOrFloatReport(getSpreadModel()));//是否是浮动报表、拓展报表

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tempformula_view"));
        this.getView().showForm(formShowParameter);
    }

    public FormShowParameter buildCommonFormShowParameter(String json, ShowType showType) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(showType);

        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
        formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        formShowParameter.setCustomParam("json", json);
        // orgNum, period and year are member numbers, while the ids are added further down.
        formShowParameter.setCustomParam("orgNum", this.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
        // orgid is the base member id of the report entity, sent as a String. reportOrgId below is
        // the entity id as given, sent as a long.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(this.getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        formShowParameter.setCustomParam("orgid", Long.toString(orgId));
        formShowParameter.setCustomParam("tmpid", String.valueOf(this.getTemplateId()));
        formShowParameter.setCustomParam("modelNumber", this.getModelNumber());
        formShowParameter.setCustomParam("period", this.getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("year", this.getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR));

        formShowParameter.setCustomParam("reportStatus", this.getCurrentReportStatus());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());

        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        // Unboxing throws if any of these dimensions is missing from the id map.
        long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
        long sceneId = (Long) idparam.get(DimTypesEnum.SCENARIO);
        long reportOrgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        //get cyId
        long cyId = (Long) idparam.get(DimTypesEnum.CURRENCY);

        formShowParameter.setCustomParam("yearId", yearId);
        formShowParameter.setCustomParam("periodId", periodId);
        formShowParameter.setCustomParam("sceneId", sceneId);
        formShowParameter.setCustomParam("reportOrgId", reportOrgId);
        formShowParameter.setCustomParam("cyId", cyId);
        return formShowParameter;
    }

    /**
     * 数据比较
     */
    public void compareverdata() {
        FormShowParameter formShowParameter = this.buildCommonFormShowParameter("", ShowType.Modal);
        formShowParameter.setFormId("bcm_versiondatacompare");
        formShowParameter.setCustomParam("row", getSpreadSelector().getStartRow());
        formShowParameter.setCustomParam("col", getSpreadSelector().getStartCol());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_versiondatacompare"));
        // When no version exists only a tip is shown, and the form is never opened.
        DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
        if (verrpt == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表无版本数据。", "CslReportProcessPlugin_296", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            Integer row = selector.getStartRow();
            Integer col = selector.getStartCol();
            formShowParameter.setCustomParam("selrow", row);
            formShowParameter.setCustomParam("selcol", col);
            // The cell value comes from the effective sheet at the selection's start cell.
            formShowParameter.setCustomParam("value", getEffectiveSheet().getCell(row, col).getValue());

            Map<String, Object> cellInfo = getCellInfo(true, true);
            // showMessage is set only when cell info exists for the selection.
            if (cellInfo != null) {
                formShowParameter.setCustomParam("showMessage", cellInfo.get("infoText").toString());

            }
        }

        formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开公式日志视图之前
     */
    private void beforeShowFormulaLogView() {
        Map<String, String> params = new HashMap<>();
        // The target method travels as a string, so a rename of showFormulaLogView must be matched
        // here.
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaLogView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }
}
