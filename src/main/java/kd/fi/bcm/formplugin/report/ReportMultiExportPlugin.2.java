package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

/**
 * Form plugin for batch export of reports. When the instance is a ReportMultiPrintPlugin, the same
 * handlers take the print path: the permission check is told it is not an export, and confirm
 * always refreshes the spread report.
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {


    /**
     * Holds the key of the period control fetched most recently. getPeriodLogo returns it, so it
     * starts as "startperiod" until onGetControl sees "endperiod".
     */
    protected String periodKey = "startperiod";

    /**
     * 输出 sheet 的规则编码的默认顺序
     */
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");

    /**
     * 输出 文件名称 的规则编码的默认顺序
     */
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");

    /**
     * These four fields are set by bar_confirm before the report refresh reads them. For example,
     * dataunit 4 gives divisor 10000, and scale 2 gives scaleStr ".00".
     */
    int viewDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    int scale = 2;


    /**
     * Fills the page cache with the file and sheet naming rules. A pending ruleId in the cache
     * wins. Otherwise the current user's rule for the cached plan detail is loaded, and plan -1
     * selects the rule that is tied to no plan.
     */
    public void bindUserSelectData() {
        String userId = RequestContext.getOrCreate().getUserId();
        String planDetailId = (String) getPageCache().get("planDetailId");
        String ruleId = (String) getPageCache().get("ruleId");
        QFilter filter = new QFilter("user", "=", Long.parseLong(userId));
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject dy = null;
        if (ruleId == null) {
            dy = BusinessDataServiceHelper.loadSingle("bcm_exportfilenamerule", "user,excelfiletype,filerule,sheetrule,filename,sheetname,fixvalue,sheetfixvalue,connectstr,sheetconnectstr,plan", new QFilter[]{filter});
        } else {
            dy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        Label sheetclicklabel = (Label) getView().getControl("sheetclick");
        Label fileclicklabel = (Label) getView().getControl("fileclick");
        if (dy != null) {
            Map<String, String> map = new HashMap<>(16);
            String filerule = dy.getString("filerule");
            String sheetrule = dy.getString("sheetrule");
            String joiner = dy.getString("connectstr");
            String sheetjoiner = dy.getString("sheetconnectstr");
            // Stored rule lists are serialized bytes. An empty field falls back to the defaults,
            // so the cache never holds an empty selection.
            List<String> filerules = StringUtils.isEmpty(filerule) ? fileDefaultRuleNumbers : (List<String>) deSerializedBytes(filerule);
            List<String> sheetrules = StringUtils.isEmpty(sheetrule) ? sheetDefaultRuleNumbers : (List<String>) deSerializedBytes(sheetrule);
            // Default names are always joined with "_" for files and "" for sheets. The stored
            // connectors only apply to a stored rule list. With the defaults this gives
            // "yearname_periodname_orgnumber".
            map.put("filerule", StringUtils.isEmpty(filerule) ? String.join("_", fileDefaultRuleNumbers) : String.join(joiner, filerules));
            map.put("sheetrule", StringUtils.isEmpty(sheetrule) ? String.join("", sheetDefaultRuleNumbers) : String.join(sheetjoiner, sheetrules));
            map.put("fileruletxt", StringUtils.isEmpty(dy.getString("fixvalue")) ? "" : dy.getString("fixvalue"));
            map.put("sheetruletxt", StringUtils.isEmpty(dy.getString("sheetfixvalue")) ? "" : dy.getString("sheetfixvalue"));
            map.put("fileruleselect", toByteSerialized(filerules));
            map.put("sheetruleselect", toByteSerialized(sheetrules));
            map.put("connectstr", joiner);
            map.put("sheetconnectstr", sheetjoiner);

            getPageCache().put(map);
            // Loading the stored file type is wrapped in beginInit/endInit so it counts as
            // initialization rather than a user edit.
            getModel().beginInit();
            getModel().setValue("excelfiletype", dy.getString("excelfiletype"));
            fileclicklabel.setText(StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin") : dy.getString("filename"));
            sheetclicklabel.setText(StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin") : dy.getString("sheetname"));
            getPageCache().put("sheetclick", StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin") : dy.getString("sheetname"));
            getPageCache().put("fileclick", StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin") : dy.getString("filename"));
            getModel().endInit();
        } else {
            fileclicklabel.setText(ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin"));
            sheetclicklabel.setText(ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin"));
            getPageCache().put("filerule", String.join("_", fileDefaultRuleNumbers));
            getPageCache().put("sheetrule", String.join("", sheetDefaultRuleNumbers));
            getPageCache().put("fileruletxt", "");
            getPageCache().put("sheetruletxt", "");
            getPageCache().put("fileruleselect", toByteSerialized(fileDefaultRuleNumbers));
            getPageCache().put("sheetruleselect", toByteSerialized(sheetDefaultRuleNumbers));

        }
    }

    /**
     * Rebuilds the report entry for a new scenario. Templates saved by dimension whose scenario
     * range excludes the scenario are dropped. Requires "templateIdList" in the page cache as a
     * JSON list.
     */
    private void refreshEntryOnScenario(Long scenario) {
        List<Object> cacheTempIdList = (List<Object>) SerializationUtils.fromJsonString(this.getPageCache().get("templateIdList"), List.class);
        Object[] tempIds = cacheTempIdList.toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        if (map.size() <= 0) {
            return;
        }
        List<Long> tempIdList = Arrays.asList(tempIds).stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toList());
        List<TemplateModel> templateModelList = ModelDataProvider.batchGetTemplateModel(tempIdList, LongUtil.toLong(getModelId()));
        for (TemplateModel templateModel : templateModelList) {
            if (templateModel.isSaveByDim() && !TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel, scenario, true))
                map.remove(Long.valueOf(templateModel.getId()));
        }
        EntryGrid reportEntryGrid = (EntryGrid) this.getView().getControl("reportentry");
        int currentSize = reportEntryGrid.getModel().getEntryRowCount("reportentry");
        // The grid is left untouched when the row count already matches the filtered count.
        if (currentSize == map.size())
            return;
        // 保持顺序不变
        Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
        for (Object id : tempIds) {
            if (map.get(id) != null) {
                sortMap.put(id, map.get(id));
            }
        }
        // The grid is cleared before the empty check, so if every template is filtered out the
        // entry ends up empty.
        reportEntryGrid.getModel().deleteEntryData("reportentry");
        if (sortMap.size() == 0) {
            return;
        }
        reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
        initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
    }

    /**
     * Fills the report entry from the "selecttemplate" custom parameter, keeping its order. When
     * "org" is non-empty, it also fills the org entry and shows the currency columns.
     */
    public void initEntry() {
        Long[] orgLongs = (Long[]) ((JSONArray) this.getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);
        Object[] tempIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
        // 查询模板数据，显示到报表模板列表
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        if (map.size() > 0) {
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id : tempIds) {
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = (EntryGrid) this.getView().getControl("reportentry");
            reportEntryGrid.getModel().deleteEntryData("reportentry");
            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        if (orgLongs != null && orgLongs.length > 0) {
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgLongs);
            getView().setVisible(Boolean.TRUE, new String[]{"cynumber"});
            getView().setVisible(Boolean.TRUE, new String[]{"org_ec"});
            EntryGrid orgEntryGrid = (EntryGrid) this.getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);

            // initShowFiledControl runs before the currency codes are written into the org rows.
            initShowFiledControl();
            DynamicObjectCollection doc = getModel().getEntryEntity("orgentry");
            for (DynamicObject value : doc) {
                // Orgs without a currency keep an empty cynumber.
                if (value.getDynamicObject("org_number").getDynamicObject("currency") == null) continue;
                // 设置币别代码
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber", cyNumber);
            }
            // cynumber is set directly on the entry objects, so the grid is refreshed explicitly
            // to show it.
            getView().updateView("orgentry");
        }
    }

    private Map<Object, DynamicObject> getBaseOrgMap(Object[] ids) {
        String selectField = "number,name,isleaf,currency.number";
        // Returns a map keyed by member id, and ids with no matching member are absent from it.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField, new QFilter[]{new QFilter("id", "in", ids)});
        return orgMap;
    }

    /**
     * Default filter state: every checkbox and box_all are checked, and pack_download starts
     * unchecked.
     */
    public void initFilterControl() {
        initDataModel();
        setAllCheckbox(true);
        setCheckbox("box_all", true);
        setCheckbox("pack_download", false);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if ("startperiod".equals(key) || "endperiod".equals(key)) {
            this.periodKey = key;
        }
        super.onGetControl(e);
    }

    @Override
    public String getPeriodLogo() {
        return this.periodKey;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String planDeatilId = "";
        // 导出前权限校验
        if (Lists.newArrayList("bar_confirm", "bar_plansave", "bar_plansaveas", "bar_planlist", "bar_download").contains(key)) {
            QueryAnalysisPermHelper.checkModelFunctionPermForExport(getModelId(), getBizAppId(),
                    !(this instanceof ReportMultiPrintPlugin), isFromWorkPaper());
        }
        switch (key) {
            case "bar_confirm":
                // dataunit is read as a power of ten. Together with scale, it drives how values
                // are divided and formatted.
                this.viewDataunit = Integer.parseInt(this.getModel().getValue("dataunit").toString());
                boolean isDealScale = isDealScale();
                if (isDealScale) {
                    this.scale = ((BigDecimal) this.getModel().getValue("scale")).intValue();
                } else {
                    // scale -1 marks that no scale handling applies. scaleStr is only rebuilt when
                    // scale is positive.
                    scale = -1;
                }
                // For example, viewDataunit 3 gives divisor 1000.
                this.divisor = BigDecimal.valueOf(Math.pow(10.0D, (double) this.viewDataunit));
                if (this.scale > 0) {
                    this.scaleStr = ".";
                    for (int i = 0; i < this.scale; ++i) {
                        this.scaleStr = this.scaleStr + "0";
                    }
                }
                // Printing always refreshes the spread report. Export skips the refresh when the
                // model's isExportV0 parameter is on.
                if (this instanceof ReportMultiPrintPlugin) {
                    initAndRefreshSpeadReport();
                } else {
                    boolean isExportV0 = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isExportV0");
                    if (!isExportV0) {
                        initAndRefreshSpeadReport();
                    }
                }
                IFormView parentView = this.getView().getParentView();
                // An operation log is written on the parent view only for the multi-print form.
                // Every other case is logged as an export.
                if (parentView != null && this.getView().getEntityId().equals("bcm_reportlistmultiprint")) {
                    OperationLogUtil.writeOperationLog(parentView, OpItemEnum.MULTIEXPORT.getName(), OpItemEnum.PRINTSUCCESS.getName(), Long.valueOf(this.getModelId()));
                } else {
                    writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(), OpItemEnum.EXPORT.getCode()), OPDescMultiLangEnumBridge.genOpDescBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge()));
                }

                break;
            case "bar_plansave":
                if (!checkData()) {
                    return;
                }
                // Save updates the cached plan detail when there is one. Otherwise it creates a
                // plan detail, and the id is cached so later saves update it.
                planDeatilId = (String) getPageCache().get("planDetailId");
                if (planDeatilId != null) {
                    updatePlan(planDeatilId);
                } else {
                    planDeatilId = getNewPlanDetailId(false);
                }
                openBillShowView("bcm_batchexportplan", "bar_plansave", planDeatilId, true);
                break;
            case "bar_plansaveas":
                if (!checkData()) {
                    return;
                }
                // Save-as always creates a new plan detail, even when one is cached.
                planDeatilId = getNewPlanDetailId(true);
                openBillShowView("bcm_batchexportplan", "bar_plansaveas", planDeatilId, false);
                break;
            case "bar_planlist":
                if (!checkData()) {
                    return;
                }
                openListShowView("bcm_planlist", "bar_planlist");
                break;
            case "bar_download":
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("bcm_exporturllist");
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                openStyle.setInlineStyleCss(css);
                showParameter.setMultiSelect(true);
                showParameter.setShowTitle(true);
                showParameter.setLookUp(false);
                //当前体系
                showParameter.setCustomParam("modelId", getModelId());
                // The download list shows only records of the current model that the current user
                // created, for the current export source.
                ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", Long.valueOf(getModelId())));
                //只加载本人创建的
                filters.add(new QFilter("creater", "=", Long.valueOf(getUserId())));
                //按导出来源加载导出记录
                int type = isFromWorkPaper() ? ExportPageSourceEnum.WORKPAPER.getIndex() : ExportPageSourceEnum.DEFAULT.getIndex();
                // The type filter compares against the index as a string.
                filters.add(new QFilter("type", "=", Integer.toString(type)));
                showParameter.setCustomParam("ExportPageSource", Integer.toString(type));
                showParameter.getListFilterParameter().setQFilters(filters);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Saves a new plan detail and caches its id. A pending naming rule is then bound to it.
     * Save-as binds a copy, so the original rule keeps its plan, while save moves the rule itself.
     * ruleId is removed afterwards so later loads look the rule up by plan.
     */
    private String getNewPlanDetailId(boolean isSaveOtherNew) {
        String planDetailId = savePlan();
        getPageCache().put("planDetailId", planDetailId);
        String ruleId = (String) getPageCache().get("ruleId");
        if (ruleId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
            if (dynamicObject != null) {
                if (isSaveOtherNew) {
                    DynamicObject copyNew = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
                    DynamicObjectUtils.copy(dynamicObject, copyNew);
                    copyNew.set("plan", planDetailId);
                    SaveServiceHelper.save(new DynamicObject[]{copyNew});
                    getPageCache().remove("ruleId");
                } else {
                    dynamicObject.set("plan", planDetailId);
                    SaveServiceHelper.update(dynamicObject);
                    getPageCache().remove("ruleId");
                }
            }
        } else {
            // With no pending rule, the labels are set from the current excel file type.
            String excelfiletype = String.valueOf(getModel().getValue("excelfiletype"));
            setLabelName(excelfiletype);
        }
        return planDetailId;
    }

    /**
     * 检查模型
     */
    private boolean checkData() {
        boolean result = true;
        DynamicObject obj = (DynamicObject) getModel().getValue("model");
        if (obj == null) {
            result = false;
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "ReportMultiExportPlugin_2", "fi-bcm-formplugin"));
        }
        return result;
    }

    /**
     * 打开批量导出方案单据界面
     *
     * @param formId
     */
    private void openBillShowView(String formId, String actionId, String planDeatilId, boolean isSave) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("批量导出方案", "ReportMultiExportPlugin_3", "fi-bcm-formplugin"));
        // 关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formShowParameter.setCloseCallBack(closeCallBack);
        // 传参数
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("planDeatilId", planDeatilId);
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ? "1" : "0");
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);
        formShowParameter.setCustomParam("isSave", isSave ? "1" : "0");
        formShowParameter.setShowTitle(true);
        switch (actionId) {
            case "bar_plansave":
                // 修改原来的
                Object planId = getPageCache().get("planId");
                // A plan id that no longer exists falls through to add-new rather than editing.
                boolean flag = QueryServiceHelper.exists("bcm_batchexportplan", planId);
                if (flag) {
                    formShowParameter.setPkId(planId);
                    formShowParameter.setStatus(OperationStatus.EDIT);
                    formShowParameter.setCustomParam("status", OperationStatus.EDIT);
                } else {
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                }
                break;
            case "bar_plansaveas":
                // 直接新增的
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                break;
            default:
                break;
        }
        getView().showForm(formShowParameter);
    }

}
