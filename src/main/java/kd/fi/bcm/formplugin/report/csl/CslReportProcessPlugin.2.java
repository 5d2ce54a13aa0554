package kd.fi.bcm.formplugin.report.csl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

/**
 * Report-processing page for consolidation reports. Toolbar clicks first go through the pre-click
 * check and the parent handler, then the cases below.
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The check runs before the parent handler, so both the parent's handling and this class's
        // handling happen only after it.
        doCheckBeforeItemClick(evt.getItemKey());
        super.itemClick(evt);
        switch (evt.getItemKey()){
            case "btn_refresh":
                itemClickFresh();
                break;
            case "btn_showsource":
                showSourcePage();
                break;
            case "btn_newtap":
                showNewPage();
                break;
            case "btn_modify":
                super.switchTab(getPageCache().get("tabkey_selected"));
                super.loadReport();
                break;
            case "btn_offset":
                // Offset rows can be removed only when an audit trail dimension exists and the
                // view is on its total member; otherwise only a tip is shown.
                if (isExistAuditTrailDimension() && isATTotal()) {
                    ThreadCache.put("Offset",true);
                    // The cached spread model is dropped from both the page cache and the thread
                    // cache, so nothing below reads the pre-offset model.
                    getPageCache().remove(KEY_SPREAD_MODEL);
                    ThreadCache.remove(KEY_SPREAD_MODEL);
                    getCurrentTabModel().setSpreadJson(getTemplateModel().getRptSpreadJson(),getTemplateModel().getRptData());
                    getCurrentTabModel().cache();
                    // The spread is rebuilt from the template's report data. Only the current
                    // filter and the sheet's "dataunit" user object carry over from the old
                    // spread.
                    SpreadManager newsm = JsonSerializerUtil.toSpreadManager(getTemplateModel().getRptData());
                    newsm.setFilter(getSpreadModel().getFilter());
                    newsm.getBook().getSheet(0).getUserObject().put("dataunit", getEffectiveSheet().getUserObject("dataunit"));
                    spread = newsm;
                    reloadReportSchema();
                    refreshReport();
                    updateClientSpreadValues();
                    // The message depends on whether "cwp" is in the thread cache after the reload
                    // and refresh above, so this check must stay after them.
                    if (ThreadCache.get("cwp") != null) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CslReportProcessPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("当前报表没有指定抵销列或不存在可删除的已抵销行。", "CslReportProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    }
                    anchor();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先切换到数据汇总。", "CslReportProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_allclean":
                actionAllClean();
                break;
            case "btn_schemecollect":
            case "btn_collect":
                actionSchemeCollect();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;

            case "bar_formulalogview":
                beforeShowFormulaLogView();
                break;

            case "bar_cvtformulaview":
                beforeShowCvtFormulaView();
                break;
            case "ext_showmore":
                // A true result means a tip was shown and nothing was loaded. Returning here skips
                // the attachment-panel refresh at the end of this method.
                if (showMoreData(false)) return;
                break;
            case "b1tn_showall":
                if (showMoreData(true)) return;
                break;
            //执行扩展数据-进OLAP多维规则
            case "btn_extdata2olap":
                // The checks run in this order: period closed, stage archived, flow committed,
                // flow archived. The first one that applies stops the action before any rule runs.
                if(checkPeriodCanNotSave()){
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive =  checkECSubmitStatus();
                if(orgCommit2Archive.isStageArchive){
                    this.getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不可执行此操作。", "AbstractMultiReportPlugin_851", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if(orgCommit2Archive.isFlowCommit){
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行操作。", "CslReportProcessPlugin_2931", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if(orgCommit2Archive.isFlowArchive){
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行操作。", "CslReportProcessPlugin_2932", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                execExtData2OlapBizRule();
                // The page is refreshed so values written by the rule appear before the success
                // notice.
                itemClickFresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("执行完成，可在规则执行情况中查看日志。", "CslReportProcessPlugin_294", "fi-bcm-formplugin", new Object[0]));
                break;
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit7":
            case "btn_unit8":
                openAnalysisHelperView(true);
                // This hook is empty here.
                updateReportStausBar();
                break;
            case "btn_analysishelper":
                openAnalysisHelperView(false);
                break;
            case "btn_openexcel":      //excel op
                this.getView().showTipNotification(ResManager.loadKDString("请确认已安装WPS或Office和最新版本的EPM客户端。如无法打开，请联系系统管理员。", "ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));
                JSONObject reportObject = getEPMReportObject(Lists.newArrayList(getTemplateId()));
                String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, this.getModelId(), reportObject);
                this.getView().download(epmUrl);
                break;
            case "btn_mergeext":
                selectExtMergeType();
                break;
            case "btn_saveversion":
                beforeshowReportVersionSaveView();
                break;
            case "btn_viewversioindata": // 版本数据查看
                showReportVersionView();
                break;
            case "query_export":
            case "export":
                // A workbench report exports under the "bcm_report_workbenchback" entity. Any
                // other entity exports under its own number.
                invokeExportEvent("bcm_workbenchreport".equals(this.getBizEntityNumber()) ? "bcm_report_workbenchback" : this.getBizEntityNumber());
                break;
            case "btn_mergesum":
                if(isCM()){
                    // The permission check runs only in CM. The merge dialog opens after it in
                    // every case.
                    doCheckPermission("bcm_mergecontrollist","13X5UC=DY6XF",getModelId(), getBizAppId());
                }
                showMergeParma();
                break;
        }

        // Any case that returns early skips this refresh of the attachment panel.
        Tab reporttab = this.getControl("annotatetab");
        if ("attachment".equals(reporttab.getCurrentTab())) {
            showAttachmentPanel();
        }
    }

    @Override
    protected void autoCalculate() {
        // Pages opened by showSourcePage carry "issource" and never auto-calculate.
        if (null != getView().getFormShowParameter().getCustomParam("issource")) {
            return;
        }
        super.autoCalculate();
    }

    protected void updateReportStausBar() {
    }

    //打开新页面钻取来源信息表
    private void showSourcePage(){

        // Source drill-down needs the model's data-source measure field. Without it, only a tip is
        // shown.
        if (!OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            this.getView().showTipNotification(ResManager.loadKDString("未启用数据来源标记，如需使用请到体系界面修改启用。", "CslReportProcessPlugin_301", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter =  getNewPageParam();
        formShowParameter.setCaption(WorkBenchButtonEnum.BTN_SHOWSOURCE.getText());
        formShowParameter.setCustomParam("issource", true);//加一个标记，后续退出不用检查数据
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    public boolean isModified() {
        // A source page never reports itself as modified.
        if(isSource()){
            return false;
        } else {
            return super.isModified();
        }
    }

    private void showNewPage() {       // 显示新的分屏填报
        FormShowParameter formShowParameter = getNewPageParam();
        // This form id must be set after getNewPageParam, because getNewPageParam always sets
        // "bcm_cslreportprocess".
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM055")) {
            formShowParameter.setFormId("bcm_unrefreshreport");
        }
        formShowParameter.setCustomParam("isewtap", true);
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // A fresh page id per click lets several split-screen windows be open at once.
        formShowParameter.setPageId("newreporttap" + GlobalIdUtil.genGlobalLongId());//每次生成新的pageid
        getView().showForm(formShowParameter);
        this.writeMultiLangLog(
                new OpNameMultiLangEnumBridge(
                        "分屏填报",
                        "CslReportProcessPlugin_35",
                        "fi-bcm-formplugin",
                        "newtap"),
                new OPDescMultiLangEnumBridge(
                        ("%s 打开分屏填报。"),
                        "CslReportProcessPlugin_36",
                        "fi-bcm-formplugin", new String[]{getReportMsgForLog()}));
    }

    /**
     * Copies every custom param of the current page. It then replaces "reportpostman" with a copy
     * that holds exactly one pair: the template id or the org id, depending on the sort mode,
     * mapped to the current report record id.
     */
    private FormShowParameter getNewPageParam() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        AbstractReportPostman postman = (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("reportpostman"));
        postman.getPairs().clear();
        DynamicObject record = queryReportRecord(this.commonFilterMap());
        // The id is 0 when no report record matches the current filter.
        long repid = (record != null) ? record.getLong("id") : 0l;
        if (postman.isSortByEntity()) {
            postman.addPair(getTemplateId(), repid);
        } else {
            postman.addPair(getCurrentOrgId(), repid);
        }
        formShowParameter.getCustomParams().put("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        formShowParameter.setCustomParam("sourcepageselect", getReportTabInfoManager().getCurrSelectReportTabInfo().getPageViewFilterString());
        formShowParameter.setFormId("bcm_cslreportprocess");
        return formShowParameter;
    }

    /**
     * Returns true only when it stopped with a tip because the selection is outside a float or
     * extend area, or show-all was asked for on an extend area.
     */
    private boolean showMoreData(boolean isShowAll) {
        PositionInfo selPos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());
        if (selPos == null) {
            if (isShowAll)
                getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域的单元格，再点击显示全部数据。", "AbstractMultiReportPlugin_266", "fi-bcm-formplugin", new Object[0]));
            else
                getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域或拓展区域的单元格，再点击显示更多数据。", "AbstractMultiReportPlugin_265", "fi-bcm-formplugin", new Object[0]));
            return true;
        }

        if (selPos.getExtendInfo() != null) {
            if (isShowAll) {
                getView().showTipNotification(ResManager.loadKDString("拓展维区域暂不支持该功能。", "AbstractMultiReportPlugin_263", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
            extDataShowMore();
        } else {
            if (isShowAll)
                AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), -1);
            floatDataShowMore();
        }
        return false;
    }

    /**
     * The step order matters. Original float formulas are recorded before paging. The selected
     * position is looked up again after paging. Empty rows and columns are cleared before the
     * sequence column is rebuilt and formulas are copied back.
     */
    private void floatDataShowMore() {
        // The selection start is read before loading, and paging is anchored to it.
        int r = getSpreadSelector().getStartRow();
        int c = getSpreadSelector().getStartCol();

        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());  // 记录原浮动数据公式
        AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this, getView(), true);
        impl.setRelaMembSupplier(getOrgRelaMembSupplier());
        impl.setPeriodSupplier((IRelaMembSupplier) getPeriodRelaMembSupplier());
        impl.setSchemeId(getSchemeId());
        impl.nextPageFloat(this.isBase64Model(), r, c);

        // When the org range is handled through the view point, refresh uses the view-point org
        // supplier instead of the plain org supplier.
        boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", this.getTemplateModel());
        PositionInfo selPos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());
        new ReportDataRefleshService().refleshByPosition(getSpreadModel(), selPos, impl.getNextRangeModel(), getModelNumber(), isInner ? (IRelaMembSupplier) getViewpointOrgRelaMembSupplier() : getOrgRelaMembSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier());

        AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);

        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));

        ReportFormulaUtil.copyExcel(getSpreadModel(), getClientViewProxy(), "report");
        updateFrontFormulaToData();
        convertDateTypeCell();
        // "needCheckPerm" is set only for the client value push and removed right after it.
        ThreadCache.put("needCheckPerm", 1);
        updateClientSpreadValues();
        ThreadCache.remove("needCheckPerm");
        setICMemeberBackgroundColor();
        cacheSpreadModel();
        getView().hideLoading();
    }

    private void extDataShowMore() {
        int r = getSpreadSelector().getStartRow();
        int c = getSpreadSelector().getStartCol();

        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(), "report", this.getView());
        viewHandle.setPlugin(this);
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, getSpreadModel(),
                getTemplateModel(), viewHandle);
        modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));

        // Old sequence info is cleared before the next page is loaded, so the sequence column is
        // rebuilt from scratch.
        AutoFloatUtil.clearOldSeqInfo(getSpreadModel());  // 清理旧的序号信息

        modelHandle.nextPageExtDataFloat(getTemplateModel().getIsOnlyRead(), getSpreadModel(), r, c, getOrgRelaMembSupplier());

        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));

        // The model is cached before the button status is updated.
        cacheSpreadModel();
        // 添加按钮置灰
        EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
        handle.statusControl();
        getView().hideLoading();

    }

    @Override
    protected boolean isExtReport() {
        boolean isExtReport = false;
        // A report counts as an extend report only if it saves by dimension, has an area manager,
        // and at least one area has extend info.
        if (getTemplateModel().isSaveByDim() && getSpreadModel().getAreaManager() != null) {
            for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null)
                    isExtReport = true;
            }
        }
        return isExtReport;
    }

}
