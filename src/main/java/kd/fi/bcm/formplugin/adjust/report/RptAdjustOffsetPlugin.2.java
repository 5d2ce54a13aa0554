package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Cell marks are cleared on every toolbar click, before the key is dispatched.
        clearCellMark();
        String key = evt.getItemKey();
        if ("btn_spiltscrean".equals(key)) {
            if (isSpiltScreanModel()) {
                this.getView().showTipNotification(ResManager.loadKDString("分屏模式已经开启，请勿重复打开。", "RptAdjustOffsetPlugin_63", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                Map<String, String> map = getPagePool(this.getPageCache());
                // Finds the page registered as the bottom template page in the page pool. If that
                // page holds report data not yet turned into entries, the user is asked first, and
                // the split screen is not opened on this click.
                Optional<String> pageIdOp = map.entrySet().stream().filter(p -> StringUtil.equals(p.getValue(), "bcm_adjustoffset_bottom")).map(p -> p.getKey()).findFirst();
                if (pageIdOp.isPresent()) {
                    IFormView bottomView = this.getView().getView(pageIdOp.get());
                    if (bottomView != null) {
                        FormViewPluginProxy proxy = (FormViewPluginProxy) bottomView.getService(FormViewPluginProxy.class);
                        Optional<IFormPlugin> pluginOp = proxy.getPlugIns().stream().filter(plugin -> plugin instanceof RptAdjustOffsetTemplatePlugin).findFirst();
                        if (pluginOp.isPresent()) {
                            RptAdjustOffsetTemplatePlugin plugin = (RptAdjustOffsetTemplatePlugin) pluginOp.get();
                            if (plugin.needUpdateListToMainPage()) {
                                this.getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "RptAdjustOffsetTemplatePlugin_1", "fi-bcm-formplugin",
                                        new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
                                return;
                            }
                        }
                    }
                }
                showSpiltScreanView();
            }
        } else if ("btn_last".equals(key) || "btn_next".equals(key)) {
            List<Long> adjustList = getShowAdjustList();
            int nowIndex = -1;
            // The loop has no break, so if the current id appears more than once, the last
            // matching position is used.
            for (int i = 0; i < adjustList.size(); i++) {
                if (this.getAdjustModel().getId() == (adjustList.get(i))) {
                    nowIndex = i;
                }
            }
            // An empty or absent navigation list, or one that lacks the current adjustment, ends
            // the click silently.
            if (nowIndex == -1) {
                return;
            }
            //上一条
            if ("btn_last".equals(key)) {
                if (nowIndex == 0) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("当前已经是第一条,无法执行上一条操作。", "RptAdjustOffsetPlugin_67", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                nowIndex--;
            }
            //下一条
            else if ("btn_next".equals(key)) {
                if (nowIndex == adjustList.size() - 1) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("当前已经是最后一条，无法执行下一条操作。", "RptAdjustOffsetPlugin_68", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                nowIndex++;
            }

            // Unsaved edits must be confirmed before switching. The target id is carried in the
            // callback key "refreshSpreadData_<id>" so the confirm handler knows which adjustment
            // to load.
            if (!isModifyStatus()) {
                // Loads the target adjustment, then rewrites the page's custom parameters to match
                // it, so code that reads them afterwards sees the new adjustment.
                adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustList.get(nowIndex));
                this.getView().getFormShowParameter().setCustomParam("isLinkPage", (ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(this.getAdjustModel().getSourceType()));
                this.getView().getFormShowParameter().setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
                this.getView().getFormShowParameter().setCustomParam("process", adjust.getProcess());
                this.getView().getFormShowParameter().setCustomParam("selectOrgId", Long.toString(this.getAdjustModel().getMergeId()));
                this.getView().getFormShowParameter().setCustomParam("templatecatalog", adjust.getTemplatecatalog());
                this.getView().getFormShowParameter().setCustomParam("bussinessType", adjust.getBussnesstype());
                this.getView().getFormShowParameter().setCustomParam("isRADJ", adjust.isRADJ());
                this.getView().getFormShowParameter().setCustomParam("scenarioId", adjust.getScenarioId());
                this.getView().getFormShowParameter().setCustomParam("yearId", adjust.getYearId());
                this.getView().getFormShowParameter().setCustomParam("perioId", adjust.getPeriodId());
                // Caches the show parameter so the rewritten custom parameters are kept for later
                // requests of this page.
                this.getView().cacheFormShowParameter();

                refresh();

            } else {
                this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[]{}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData_" + adjustList.get(nowIndex), this));
            }

        }
        //增加分录
        else if ("btn_addentry".equalsIgnoreCase(key)) {
            // Asks the bottom template page, by message, to hand over its entry data.
            CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
            sendMsg(this.getView(), com);
        }// 借贷格式
        else if ("btn_inputmode".equalsIgnoreCase(key)) {
            // The model value must not be null here, or toString throws. The mode switches between
            // "summoney" and "debit". The caption is set to the name of the other mode, the one
            // the next click switches to.
            String inputMode = this.getModel().getValue("inputmode").toString();
            Map<String, Object> captionInfo2 = new HashMap<String, Object>(16);
            if ("summoney".equals(inputMode)) {
                setInputMode(false);
                this.getModel().setValue("inputmode", "debit");
                //修改样式
                captionInfo2.put("text",new LocaleString(ResManager.loadKDString("金额式","RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[]{})));
            } else {
                setInputMode(true);
                this.getModel().setValue("inputmode", "summoney");
                //修改样式
                captionInfo2.put("text",new LocaleString(ResManager.loadKDString("借贷式","RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[]{})));
            }
            this.getView().updateControlMetadata("btn_inputmode", captionInfo2);
            setColumnVisble();
        }
        else if ("btn_showcalcount".equals(key) || "btn_showsamecolmun".equals(key)) {
            switchHoverBtn(key);
        } else if ("btn_back".equals(key) || "btn_audit".equals(key) || "btn_ratify".equals(key)) {
            // Back, audit and ratify change the adjustment's state, so money values, control
            // visibility and column visibility are recalculated.
            resetMoney();
            this.setVisible();
            setColumnVisble();
        } else if ("btn_sharesetting".equals(key)) {
            openShareSettingPage();
        } else if ("btn_shareentrysearch".equals(key)) {
            openShareSearchPage();
        } else if ("btn_saveastmp".equals(key)) {
            BaseShowParameter bs = new BaseShowParameter();
            bs.setFormId("bcm_adjusttemplate");
            bs.setCustomParam("KEY_MODEL_ID", this.getModelId());
            bs.setCustomParam("bussnesstype", this.getModel().getValue("bussnesstype"));
            bs.setCustomParam("balancetype", this.getModel().getValue("balancetype"));
            bs.setCustomParam("journaltype", this.getModel().getValue("journaltype"));
            bs.setCustomParam("cslscheme", this.getView().getFormShowParameter().getCustomParam("cslscheme"));
            bs.getOpenStyle().setShowType(ShowType.Modal);
            bs.setCloseCallBack(new CloseCallBack(this, "saveAsTmp"));
            this.getView().showForm(bs);
        } else if ("btn_adddiffentry".equals(key)) {
            // Unsaved entries trigger a save prompt. The difference entry is added only through
            // the "save_comfirm_adddiffentry" callback in that case.
            if (isModifyStatus()) {
                this.getView().showConfirm(ResManager.loadKDString("分录已变更，是否保存？", "RptAdjustOffsetPlugin_7", "fi-bcm-formplugin", new Object[]{}),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
            } else {
                adddiffentry();
            }
        } else if ("btn_showmorecurrency".equals(key)) {
            Map<String, Object> captionInfo = new HashMap<String, Object>(16);
            // The flag lives only in the page cache as "1" or "0", and a missing value counts as
            // hidden. The caption always names the action the next click performs.
            if ("1".equals(this.getPageCache().get("showMoreCurrencyValue"))) {
                this.getPageCache().put("showMoreCurrencyValue", "0");
                captionInfo.put("text", new LocaleString(ResManager.loadKDString("显示其他币种","RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[]{})));
            } else {
                this.getPageCache().put("showMoreCurrencyValue", "1");
                captionInfo.put("text",new LocaleString(ResManager.loadKDString("隐藏其他币种","RptAdjustOffsetPlugin_8", "fi-bcm-formplugin", new Object[]{})));
            }
            this.getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
            setColumnVisble();
        } else if ("btn_layout".equals(key)) {
            openDimSettingPage();
        } else if ("dcsort".equals(key)) {
            showSortDc(true);
        } else if ("cdsort".equals(key)) {
            showSortDc(false);
        } else if ("btn_set_style".equals(key)) {
            showSetStyle();
        } else if ("btn_refresh_style".equals(key)) {
            // A refresh would drop unsaved edits, so the user must confirm through the
            // "refreshSpreadData" callback.
            if (!this.isModifyStatus()) {
                refresh();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[]{})
                        , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));
            }
        } else if ("btn_viewcheckrecord".equals(key)) {
            openCheckDetailPage();
        } else if ("btn_checkTarLinkRepeat".equals(key)) {
            // The loading mask is hidden in finally, so a failing check never leaves the page
            // blocked.
            try {
                this.getView().showLoading(ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12", "fi-bcm-formplugin"));
                AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(),
                        this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), Collections.singletonList(this.getAdjustModel().getId()));
                tarLinkCheckService.excute();
                OperationResult result = tarLinkCheckService.getOperationResult();
                ShowOperationMsgUtil.showOperationResultMulti(result, "", this.getView(), null);
            } finally {
                this.getView().hideLoading();
            }
        } else if ("btn_recollectdata".equals(key)) {
            // The flag turns false only when recollectdata throws. The error is shown as a tip
            // instead of being rethrown, and the operation log records success or failure in
            // either case.
            boolean flag = true;
            try {
                this.getView().showLoading(ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13", "fi-bcm-formplugin"));
                recollectdata();
                this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "RptAdjustOffsetPlugin_48", "fi-bcm-formplugin", new Object[0]));
            } catch (Exception e) {
                flag = false;
                this.getView().showTipNotification(ResManager.loadKDString("重新取数失败：%s", "RptAdjustOffsetPlugin_49", "fi-bcm-formplugin", new Object[]{e.getMessage()}));
            } finally {
                this.getView().hideLoading();
                writeOperationLogForConsole(new OpNameMultiLangEnumBridge("重新取数", "RptAdjustOffsetPlugin_50", "fi-bcm-formplugin", "recollectdata"), flag);
            }
        } else if ("btn_attachment".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_adjustattchemt");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("pkId", this.getAdjustModel().getId());
            this.getView().showForm(showParameter);
        } else if ("btn_copy".equals(key)) {
            // Copying works from the stored record, so pending edits must be saved first or they
            // would not be in the copy.
            if (this.isModifyStatus()) {
                this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43",
                        "fi-bcm-formplugin", new Object[]{}));
                return;
            }
            openNewAdjustPageAfterCopy();
        }
    }

    private void refresh() {
        // Refresh is only meaningful for a stored adjustment. The spread model is cleared before
        // base and spread data are reloaded, and the modify flag is reset last, after the reload.
        if (!QueryServiceHelper.exists("bcm_rptadjust", this.getAdjustModel().getId())) {
            this.getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。", "AbstractRptAdjustDraftBasePlugin_47",
                    "fi-bcm-formplugin", new Object[]{}));
        } else {
            clearSpreadModel();
            refreshBaseData();
            refreshSpreadData();
            closeSpiltScreanPage();
            setModifyStatus(false);
        }
    }


    private List<Long> getShowAdjustList() {
        String showAdjustListStr = (String) getFormCustomParam("showAdjustList");
        // A null or empty parameter gives an empty list, which makes previous/next do nothing.
        return StringUtil.isEmptyString(showAdjustListStr) ? Collections.emptyList() : (List<Long>) ObjectSerialUtil.deSerializedBytes(showAdjustListStr);
    }

    private void openNewAdjustPageAfterCopy() {
        // Copy runs against the stored record, so an unsaved or deleted adjustment is refused
        // before any operation starts.
        if (!QueryServiceHelper.exists("bcm_rptadjust", this.getAdjustModel().getId())) {
            this.getView().showTipNotification(ResManager.loadKDString("分录复制失败，当前分录未保存或已被删除。", "RptAdjustOffsetPlugin_37",
                    "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        AdjustCopyOperation acs = new AdjustCopyOperation(this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(),
                this.getAdjustModel().getPeriodId(), Collections.singletonList(this.getAdjustModel().getId()), false);
        // The log record is loaded before excute and closed with endLog after it, so the log spans
        // the whole copy.
        acs.getAdjLog().loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(AdjustOperTypeEnum.COPYOPERATION, this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), 1));
        acs.excute();
        acs.getAdjLog().endLog();
        OperationResult operationResult = acs.getOperationResult();
        // Only one source id is passed, so the first target id in the map is taken. It stays 0
        // when the map is empty.
        Long newAdjustId = 0L;
        if (!acs.getSrc2tarAdjustIdMap().isEmpty()) {
            newAdjustId = acs.getSrc2tarAdjustIdMap().entrySet().iterator().next().getValue();
        }
        // Null or 0 means no new adjustment was produced. The result message and every Error-level
        // message are joined with ";". A generic failure text is shown only if both are empty.
        if (newAdjustId == null || newAdjustId == 0) {
            List<String> errorInfo = new ArrayList<String>(16);
            if (StringUtils.isNotEmpty(operationResult.getMessage())) {
                errorInfo.add(operationResult.getMessage());
            }
            if (operationResult.getAllErrorInfo() != null && !operationResult.getAllErrorInfo().isEmpty()) {
                operationResult.getAllErrorInfo().forEach(e -> {
                    if (e.getLevel() == ErrorLevel.Error) {
                        errorInfo.add(e.getMessage());
                    }
                });
            }
            if (!errorInfo.isEmpty()) {
                this.getView().showErrorNotification(String.join(";", errorInfo));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("复制失败。", "RptAdjustOffsetPlugin_66",
                        "fi-bcm-formplugin", new Object[]{}));
            }

        } else {
            new OpenAdjustPage(newAdjustId).openPage();
        }
    }

    private void showSpiltScreanView() {
        // Pairs this page with a newly generated global id. It runs before getSpiltScreanPageId
        // and getMainPageId are read for the container's parameters.
        this.setPageRelation(this.getView().getPageId(), GlobalIdUtil.genGlobalLongId() + "");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        formShowParameter.setFormId("bcm_adjust_container");
        formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
        formShowParameter.setCustomParam("name", this.getAdjustModel().getName());
        formShowParameter.setCustomParam("number", this.getAdjustModel().getNumber());
        formShowParameter.setCustomParam("spiltscrean_pageId", this.getSpiltScreanPageId());
        formShowParameter.setCustomParam("spiltscrean_pageId", this.getSpiltScreanPageId());
        formShowParameter.setCustomParam("mainview_pageId", this.getMainPageId());
        if (GuidePageUtils.isFromGuide(this.getView())) {
            formShowParameter.setCustomParam("from_guide_page", Boolean.TRUE);
        }
        this.getView().showForm(formShowParameter);
        // Marks the report panel as split only after the container form has been requested.
        this.setReportPanel(true);
    }

    @Override
    protected void invokeSaveEvent(String saveStatus) {
        // Saving can rebuild the grid, so column visibility is applied again after the base save.
        super.invokeSaveEvent(saveStatus);
        setColumnVisble();
    }

    /**
     * 获取悬浮按钮是否显示
     */
    private boolean isBtnKeyShow(String btnKey) {
        // Visibility is read from the page cache. A shown button is stored as "1", and a hidden
        // one has no cache entry at all.
        return ConfigServiceHelper.resolverConfigParam(getPageCache().get(btnKey));
    }

    /**
     * @Description 设置是否隐藏
     */
    private void setBtnKeyShow(String btnKey, boolean isShow) {
        if (isShow) {
            getPageCache().put(btnKey, "1");
        } else {
            // The key is removed rather than set to "0", so hidden and never-set read the same
            // way.
            getPageCache().remove(btnKey);
        }
    }

    private void switchHoverBtn(String btnKey) {
        // Flips the stored state, then reapplies columns, then sets the caption from the state
        // just stored, so the caption and the columns always agree.
        setBtnKeyShow(btnKey, !isBtnKeyShow(btnKey));
        setColumnVisble();
        setBtnKeyShowName(btnKey, isBtnKeyShow(btnKey));
    }

}
