package kd.fi.bcm.formplugin.report;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckTaskHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    private static final String model = "model";
    private static final String entity = "entity";

    /**
     * Controls whether captions include the period name.
     */
    private boolean isOpenMultiPeriodReport = false;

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
}
