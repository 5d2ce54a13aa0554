/*
 * Drives the dialog opened before a stage commit, approval or return: the user picks a flow step,
 * a commit method and a stage, and the choices are handed back to the caller. afterCreateNewData
 * reads the action and the model, scenario, year and period ids from the show parameters. It fills
 * the stage list from the data-lock plan when stages are shown, fills the step list when
 * approving, and sets captions to match the action. propertyChanged keeps the stage list editable
 * only for commit method 2, and click validates the input, returns a result map to the parent and
 * closes.
 */
package kd.fi.bcm.formplugin.flow;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 提交，打回选择审批流环节
 */
public class FlowStepSelectFormPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok is registered, so the click handler below serves the confirm button.
        addClickListeners("btn_ok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //切换byStage变化后，stage下拉列表的不可编辑状态
        if ("commitmethod".equals(e.getProperty().getName())) {
            // Method "2" is the one that uses a stage; any other value disables the stage list.
            String method = (String) e.getChangeSet()[0].getNewValue();
            getView().setEnable(Boolean.valueOf("2".equals(method)), "stage");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String action = (String) getView().getFormShowParameter().getCustomParam("stageaction");
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        Long sceneId = (Long) getView().getFormShowParameter().getCustomParam("sceneId");
        Long yearId = (Long) getView().getFormShowParameter().getCustomParam("yearId");
        Long periodId = (Long) getView().getFormShowParameter().getCustomParam("periodId");
        // Unboxed directly, so the caller must pass isShowStage; when it is false, the method tip
        // and its flex panel stay hidden and no stage data is loaded.
        boolean isShowStage = (Boolean) getView().getFormShowParameter().getCustomParam("isShowStage");
        getView().setVisible(isShowStage, new String[]{"methodtip", "methodflex"});
        if (isShowStage) {
            ComboEdit comboStage = (ComboEdit) this.getControl("stage");
            List<ComboItem> data = new ArrayList<>(16);
            Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, sceneId, yearId, periodId);
            // Each tuple becomes an option whose caption is p3 and whose value is p1 converted to
            // text.
            for (Tuple tuple : dataLockPlanInfo.p2) {
                data.add(new ComboItem(new LocaleString((String) tuple.p3), ((Long) tuple.p1).toString()));
            }
            comboStage.setComboItems(data);
            // The first stage is preselected in both the control and the data entity, so the stage
            // field is filled unless the plan returns no stages.
            if (data.size() > 0) {
                comboStage.selectedStore(data.get(0));
                this.getModel().getDataEntity().set("stage", ((ComboItem) data.get(0)).getValue());
            }
            // This page-cache flag tells click that stage validation applies; setting commitmethod
            // to 2 makes the stage-based method the default whenever stages are shown.
            getPageCache().put("isShowStage", "1");
            this.getModel().setValue("commitmethod", "2");
        }


        // Approval loads the model's flow steps as choices (caption flowstatus, value id) and uses
        // approval wording on the labels and radio captions; the radio controls are null-checked
        // in case the form does not contain them.
        if (StageOpTypeEnum.APPR.getCode().equals(action)) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("flowstep");
            List<ComboItem> data = new ArrayList<>(16);
            DynamicObjectCollection flowSteps = FlowStepServiceHelper.getBeforeFlowSteps(modelId);
            for (DynamicObject step : flowSteps) {
                data.add(new ComboItem(new LocaleString(step.getString("flowstatus")), step.getString("id")));
            }
            comboEdit.setComboItems(data);

            kd.bos.form.control.Label labelAp = (kd.bos.form.control.Label) this.getControl("labelap");
            labelAp.setText(ResManager.loadKDString("审批范围", "FlowStepSelectFormPlugin_7", "fi-bcm-formplugin"));

            kd.bos.form.control.Label methodAp = (kd.bos.form.control.Label) this.getControl("methodtip");
            methodAp.setText(ResManager.loadKDString("审批方式", "FlowStepSelectFormPlugin_8", "fi-bcm-formplugin"));

            FieldEdit orgBtn = (FieldEdit) getView().getControl("orgradio");
            if (orgBtn != null) {
                orgBtn.setCaption(new LocaleString(ResManager.loadKDString("按组织审批", "FlowStepSelectFormPlugin_9", "fi-bcm-formplugin")));
            }

            FieldEdit stageBtn = (FieldEdit) getView().getControl("stageradio");
            if (stageBtn != null) {
                stageBtn.setCaption(new LocaleString(ResManager.loadKDString("按阶段审批", "FlowStepSelectFormPlugin_10", "fi-bcm-formplugin")));
            }
        } else {
            // Actions other than approval hide flexpanelap3; only BACK gets return wording, and
            // any other action keeps the captions defined on the form.
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});

            if (StageOpTypeEnum.BACK.getCode().equals(action)) {
                kd.bos.form.control.Label labelAp = (kd.bos.form.control.Label) this.getControl("labelap");
                labelAp.setText(ResManager.loadKDString("打回范围", "FlowStepSelectFormPlugin_3", "fi-bcm-formplugin"));

                kd.bos.form.control.Label methodAp = (kd.bos.form.control.Label) this.getControl("methodtip");
                methodAp.setText(ResManager.loadKDString("打回方式", "FlowStepSelectFormPlugin_4", "fi-bcm-formplugin"));

                FieldEdit orgBtn = (FieldEdit) getView().getControl("orgradio");
                if (orgBtn != null) {
                    orgBtn.setCaption(new LocaleString(ResManager.loadKDString("按组织打回", "FlowStepSelectFormPlugin_5", "fi-bcm-formplugin")));
                }

                FieldEdit stageBtn = (FieldEdit) getView().getControl("stageradio");
                if (stageBtn != null) {
                    stageBtn.setCaption(new LocaleString(ResManager.loadKDString("按阶段打回", "FlowStepSelectFormPlugin_6", "fi-bcm-formplugin")));
                }

            }
        }


        // 提交方式
        String commitMethod = (String) getModel().getValue("commitmethod");
        // Applies the same enable rule as propertyChanged to whatever method value is set once
        // setup ends.
        getView().setEnable(Boolean.valueOf("2".equals(commitMethod)), new String[]{"stage"});

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, Object> resultMap = new HashMap<>(10);
        String step = (String) getModel().getValue("flowstep");
        String opinion = (String) getModel().getValue("opinion");
        String includeSon = (String) getModel().getValue("includeson");
        String isEc = (String) getModel().getValue("ecpccommit");
        String action = (String) getView().getFormShowParameter().getCustomParam("stageaction");


        // 提交方式
        String commitMethod = (String) getModel().getValue("commitmethod");
        // 阶段
        String stage = (String) getModel().getValue("stage");
        // Approval cannot proceed without a flow step; the tip is shown and the dialog stays open.
        if (StageOpTypeEnum.APPR.getCode().equals(action)&& StringUtil.isEmptyString(step)) {
            getView().showTipNotification(ResManager.loadKDString("请选择审批环节。", "FlowStepSelectFormPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        // A stage is required only when stages were shown, method 2 is chosen and no stage is set;
        // the message names approval, commit or, for any other action, return.
        if (getPageCache().get("isShowStage") !=null && "2".equals(commitMethod) && StringUtil.isEmptyString(stage)) {
            if(StageOpTypeEnum.APPR.getCode().equals(action)){
                getView().showTipNotification(ResManager.loadKDString("请选择审批方式中的阶段选项。", "FlowStepSelectFormPlugin_11", "fi-bcm-formplugin"));
            }else if (StageOpTypeEnum.COMMIT.getCode().equals(action)){
                getView().showTipNotification(ResManager.loadKDString("请选择提交方式中的阶段选项。","FlowStepSelectFormPlugin_2" , "fi-bcm-formplugin"));
            }else{
                getView().showTipNotification(ResManager.loadKDString("请选择打回方式中的阶段选项。", "FlowStepSelectFormPlugin_12", "fi-bcm-formplugin"));
            }
            return;
        }


        // These keys make up what the parent receives; stepid and stageId may be null when those
        // fields were not used.
        resultMap.put("stepid", step);
        resultMap.put("opinion", opinion);
        resultMap.put("includeson", includeSon);
        resultMap.put("stageoptype", action);
        resultMap.put("isEc", isEc);
        resultMap.put("commitmethod", commitMethod);
        resultMap.put("stageId", stage);
        Boolean forceCommit = (Boolean) getView().getFormShowParameter().getCustomParam("forcecommit");
        // A missing forcecommit parameter is sent as false rather than null.
        resultMap.put("forcecommit", Boolean.TRUE.equals(forceCommit));
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

}
