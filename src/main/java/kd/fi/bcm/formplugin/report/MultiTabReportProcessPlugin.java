/*
 * Form plugin for a multi-tab report opened for processing rather than consolidation, since isCsl
 * returns false. Before the form opens, preOpenForm builds a report postman from a report id when
 * the caller did not pass one, and stores it serialized in the custom params. afterCreateNewData
 * reads that postman back, sets up the tab environment and registers two custom spreadsheet
 * formulas with the client. initBtnState decides which toolbar buttons show, based on read-only
 * query mode, org versioning and flow submit or archive status. Loading the report and changing a
 * property both repaint the IC member background colours; most other overrides only delegate to
 * the base class.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiTabReportProcessPlugin extends AbstractMultiReportPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // When the "processtype" custom param is empty, the link-query, GL, detail-account,
        // voucher and data-collect buttons are hidden.
        if (StringUtil.isEmptyString((String)this.getView().getFormShowParameter().getCustomParam("processtype"))) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "linkquery", "linkgl", "linkdetailaccount", "linkvoucher", "btn_datacollect" });
        }
    }


    @Override
    protected void setPageComponentEnable() {
        // 实体不是可变维度时，设置页面上实体F7面板不可用。
        if (!this.isVarDimension("bcm_entitymembertree")) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "bcm_entitymembertree" });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    protected boolean willExecuteBizRule() {
        return super.willExecuteBizRule();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The base class handles the click first; copying history then only flags the list for
        // refresh.
        if (StringUtil.equals(evt.getItemKey(), "btn_copyhis")) {
            super.setRefreshListFlag();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Mocked creation stops after the base handling, so it needs no postman.
        if (isMockCreateNewData()) {
            return;
        }

        String postmanSerial = (String) getFormCustomParam("reportpostman");
        // The postman is normally put into the params by preOpenForm. Without it the tabs cannot
        // be built, so form creation fails with a business exception.
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }

        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
        // The tab environment is initialized from the deserialized postman before the formulas are
        // registered.
        initReportTabEnv(postman);

        registerFormula();

        // In the RPT application the scheme-collect button is hidden.
        if (ApplicationTypeEnum.RPT.appnum.equals(this.getBizAppId())) {
            getView().setVisible(Boolean.FALSE, new String[] { "btn_schemecollect" });
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Map<String, Object> cp = e.getFormShowParameter().getCustomParams();
        // The postman is built here only when the caller passed a report id but no postman. The id
        // must parse as a long.
        if (!cp.containsKey("reportpostman") && cp.containsKey("reportId")) {
            long reportid = Long.parseLong(cp.get("reportId").toString());
            // One query loads the report's dimension ids and template id, filtered by primary key.
            DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity",
                    "entity.id,scene.id,fyear.id,period.id,currency.id,model.id,template.id",
                    new QFilter[] { new QFilter("id", "=", reportid) });
            // A report record that no longer exists cancels the opening with a localized message
            // instead of failing later.
            if (report == null) {
                e.setCancel(true);
                e.setCancelMessage(String.format(
                        ResManager.loadKDString("报表记录已被删除，无法打开。", "MultiTabReportProcessPlugin_10", "fi-bcm-formplugin"), reportid));
                return;
            }
            // The postman pairs the template id with the report id and is serialized under
            // "reportpostman", the key that afterCreateNewData reads.
            AbstractReportPostman postman = ReportPostmanFactory.getReportPostman(true, report);
            postman.addPair(report.get("template.id"), reportid);
            cp.put("reportpostman", toByteSerialized(postman));
        }
    }

    @Override
    protected boolean isCsl() {
        return false;
    }

    @Override
    protected void initBtnState() {
        boolean isReadOnlyByOrgVersioning = isReadOnlyByOrgVersioning();
        String isOnlyQuery  = (String)this.getView().getFormShowParameter().getCustomParam("isonlyquery");
        //表单以只读形式显示
        if("true".equals(isOnlyQuery)){
        	this.getView().setEnable(Boolean.valueOf(false), new String[]{"attachmentpanelap"});
        	setBtnVisible(false);
        	this.getView().setVisible(false, new String[]{"btn_datacollect", "btn_mergesum"});
        	this.getView().setVisible(true, new String[]{"btn_refresh", "query_export"});
        }else{
            this.getView().setVisible(false, new String[]{"query_export"});
            if(isReadOnlyByOrgVersioning){
                setBtnVisible(false);
            }else{
                super.initBtnState();
            }
        }
        if(isRPT()){
            this.hideBtn("btn_mergeext");
        }
        // Whichever branch ran above, a flow commit, flow archive or stage archive status hides
        // the editing and merge buttons again. This overrides anything the base class made
        // visible.
        OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        if ( orgCommit2Archive.isFlowCommit || orgCommit2Archive.isFlowArchive || orgCommit2Archive.isStageArchive ) {
        	this.hideBtn("btn_mergeext");
        	this.getView().setVisible(false, new String[]{
        		"btn_save", "btn_complete", "btn_datacollect", "btn_weaving", "btn_commit", "btn_back",
        		"btn_copyhis", "btn_batchoprt", "btn_calculate", "btn_ybcarried"});
            this.getView().setVisible(false, new String[]{"btn_mergesum"});
        }
        hideLinkQueryBtn();

        // The business-rule button is hidden in every case before the guide-page setup runs.
        this.getView().setVisible(false, new String[]{"btn_exec_bizrule"});
        GuidePageUtils.afterCreateNewData4Rpt(this.getView());

    }

    /**
     * Shows or hides a fixed set of editing buttons together; the callers in this class pass
     * false.
     */
    private void setBtnVisible(boolean isVisible){
        this.getView().setVisible(isVisible, new String[]{  "btn_save", "btn_complete", "btn_datacollect", "btn_weaving", "btn_commit", "btn_back",
                "btn_copyhis", "btn_batchoprt", "btn_calculate", "btn_more_normal", "btn_convert"});
    }

    @Override
    public void actionSave() {
        super.actionSave();
    }

    @Override
    protected void afterLoadReport() {
        super.afterLoadReport();
        // Colours are reapplied after each load so they match the freshly loaded sheet.
        this.setICMemeberBackgroundColor();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reapplied after each property change so the colouring follows the current dimension
        // values.
        this.setICMemeberBackgroundColor();
    }

    private void registerFormula() {
        // 注册需要前端支持的自定义公式
        registerGetAttrFormula();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        super.beforeF7Select(arg0);
    }

    /**
     * 按公式编码注册自定义公式
     */
    private void registerGetAttrFormula() {
        registerFormular("get_dim_attr");
        registerFormular("getjlentry");
    }

    /**
     * Looks up the formula definition by number and sends a descriptor to the "report" sheet on
     * the client. The descriptor holds the name (the formula number), the argument count (the size
     * of the parameter list, e.g. 3 for three params) and a fixed return type of 1. It also holds
     * a description made of the formula name and its parameters.
     */
    private void registerFormular(String formulaStr) {
        Formula f = ResourcesLoaderUtil.getFormulaByNumber(formulaStr);
        Map<String, Object> formula = new HashMap<>();
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
        Map<String, Object> description = new HashMap<>();
        description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
        description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
        SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "report",
                Lists.newArrayList(formula));
    }
}
