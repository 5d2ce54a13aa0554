/*
 * Maintains a consolidation model on a form, with one path for creating a model and another for
 * editing one. In create mode the platform save operation runs, and afterDoOperation follows up on
 * config, OLAP rules, the log and the parent page. In edit mode the standard save button is hidden
 * and the edit-button click does all the writes in one transaction: the 13th period, extra
 * fiscal-year members, new period-granularity members, effective-date references, cube measures
 * and caches. The page cache links the steps: initEdit stores the original fiscal year and preset
 * year, propertyChanged sets a fiscal-year-changed marker, and the click handler reads both. The
 * source and lock measure flags are confirmed in dialogs, and Cancel puts the field back.
 */
package kd.fi.bcm.formplugin.model;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.predimensionhelper.DimensionXmlFactory;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.util.FormUtils;

/**
 * Listens for clicks on the edit button and the global dimension field, though click acts only on
 * the edit button. It also supplies the plugin, entity number and app id that the operation-log
 * interface uses.
 */
public class ModelEdit extends AbstractFormPlugin implements ClickListener, BCMBaseFunction, IOperationLog {
    /**
     * Receives the date-parse error and the template-update error from updateBeginDateReference.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ModelEdit.class);
    private static final String SYSPERIOD = "sysperiod";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String START_FY = "startfy";
    private static final String PRESENT_FY = "presetyear";
    private static final String DIMENSION = "dimension";
    private static final String BTN_EDIT = "btn_edit";
    private static final String GLOABLEDIMENSION = "gloabledimension";
    private static final String ISDETAILTOMONTH = "isdetailtomonth";
    private static final String MINCLUDEQRT = "mincludeqrt";
    private static final String MINCLUDEYEAR = "mincludeyear";
    private static final String MONTHINCLUDE13 = "monthinclude13";
    private static final String ISDETAILTOQRT = "isdetailtoqrt";
    private static final String QRTINCLUDEYEAR = "qrtincludeyear";
    private static final String ISDETAILTODAY = "isdetailtoday";
    private static final String QRTINCLUDEMOUTH = "qrtincludemouth";
    private static final String BEGINYEAROFMONTH = "beginyearofmonth";
    private static final String BEGINPERIOD = "beginperiod";
    private static final String ISSPPTMYCOMPANY = "isspptmycompany";
    private static final String ISDETAILTOHALFYEAR = "isdetailtohalfyear";
    /**
     * Each callback id ties one confirm dialog opened in propertyChanged to the branch in
     * confirmCallBack that reverts the flag when the user chooses Cancel.
     */
    private static final String CALLBACK_SAVE_SOURCE = "callback_save_source";
    private static final String CALLBACK_SAVE_SOURCE_CLOSE = "callback_save_source_close";
    private static final String CALLBACK_SAVE_LOCK = "callback_save_lock";
    private static final String CALLBACK_SAVE_UNLOCK = "callback_save_unlock";
    /**
     * Loads the localized failure label from resource key ModelEdit_2 of this plugin's resource
     * project.
     */
    private String getOperationStstusFail(){
        return ResManager.loadKDString("失败", "ModelEdit_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功", "ModelEdit_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationCreateNew(){
        return ResManager.loadKDString("新增保存", "ModelEdit_0", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    @Override
    public void initialize() {
        super.initialize();
        ComboEdit edit= (ComboEdit) this.getView().getControl(START_FY);
        LocalDate today = LocalDate.now();
        int curYear = today.getYear();
        int firstYear = 1997;
        int index = curYear - firstYear + 1;
        int startTitle = curYear - 50;
        int startValue = index - 50;
        // True for every locale except Simplified and Traditional Chinese. In that case titles are
        // the bare year number; otherwise the year suffix is appended.
        boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        List<String[]> keysAndValues = new ArrayList<>(56);
        // Always takes the zh_CN text of the suffix. It only appears in titles built for the two
        // Chinese locales.
        String yearLs = ResManager.getLocaleString("年", "ModelEdit_21", FI_BCM_FORMPLUGIN).getLocaleValue_zh_CN();
        for(int i=0;i<=55;i++)
        {
            String[] keysAndValue = new String[2];
            keysAndValue[0] = language ? String.valueOf(startTitle) : startTitle + yearLs;
            keysAndValue[1] = String.valueOf(startValue);
            keysAndValues.add(keysAndValue);
            startTitle++;
            startValue++;
        }
        // Replaces the combo's items with the generated title/value pairs.
        FormUtils.customDynamicEnum(keysAndValues,edit);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_EDIT,GLOABLEDIMENSION);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object propValue = changeSet[0].getNewValue();
        switch (propName){
            // Unchecking month granularity disables its three sub-options and also clears them, so
            // a model never keeps a month sub-option without month granularity.
            case ISDETAILTOMONTH:{
                if("true".equals(propValue.toString())){
                    this.getView().setEnable(Boolean.TRUE, MINCLUDEQRT);
                    this.getView().setEnable(Boolean.TRUE, MINCLUDEYEAR);
                    this.getView().setEnable(Boolean.TRUE, MONTHINCLUDE13);
                }else {
                    this.getView().setEnable(Boolean.FALSE, MINCLUDEQRT);
                    this.getView().setEnable(Boolean.FALSE, MINCLUDEYEAR);
                    this.getView().setEnable(Boolean.FALSE, MONTHINCLUDE13);
                    this.getModel().setValue(MINCLUDEQRT,Boolean.FALSE);
                    this.getModel().setValue(MINCLUDEYEAR,Boolean.FALSE);
                    this.getModel().setValue(MONTHINCLUDE13,Boolean.FALSE);
                }
                break;
            }

            // Quarter granularity follows the same rule for its single sub-option, QRTINCLUDEYEAR.
            case ISDETAILTOQRT:{
                if("true".equals(propValue.toString())){
                    this.getView().setEnable(Boolean.TRUE, QRTINCLUDEYEAR);
                }else {
                    this.getView().setEnable(Boolean.FALSE, QRTINCLUDEYEAR);
                    this.getModel().setValue(QRTINCLUDEYEAR,Boolean.FALSE);
                }
                break;
            }

            // Checking ISDETAILTODAY enables QRTINCLUDEMOUTH and also turns it on by default.
            // Unchecking disables it and clears it.
            case ISDETAILTODAY:{
                if("true".equals(propValue.toString())){
                    this.getView().setEnable(Boolean.TRUE, QRTINCLUDEMOUTH);
                    //默认周报包含月
                    this.getModel().setValue(QRTINCLUDEMOUTH,Boolean.valueOf(Boolean.TRUE));
                }else {
                    this.getView().setEnable(Boolean.FALSE, QRTINCLUDEMOUTH);
                    this.getModel().setValue(QRTINCLUDEMOUTH,Boolean.FALSE);
                }
                break;
            }
            // Rebuilds the begin-period month list. When the begin-year type equals
            // FyEnum.PRE.index, months 2 to 12 are offered (11 entries); otherwise months 1 to 12
            // are offered. The first entry becomes the selection, so switching the type resets
            // BEGINPERIOD to 2 or to 1.
            case BEGINYEAROFMONTH: {
                List<String[]> months = new ArrayList<>();
                if (FyEnum.PRE.index.equals(getModel().getValue(BEGINYEAROFMONTH))) {
                    for (int i = 2; i < 13; i++) {
                        months.add(new String[]{PeriodLangENEnum.getMouthByIndex(i), i + ""});
                    }
                } else {
                    for (int i = 1; i < 13; i++) {
                        months.add(new String[]{PeriodLangENEnum.getMouthByIndex(i), i + ""});
                    }
                }
                ComboEdit monthcom = (ComboEdit)this.getView().getControl(BEGINPERIOD);
                FormUtils.customDynamicEnum(months,monthcom);
                getModel().setValue(BEGINPERIOD,months.get(0)[1]);
                break;
            }
            // Handled only in edit mode, because initEdit fills the cached originals only there.
            // diff is the original index minus the new one. For example, original 28 and new 25
            // give diff 3, so the preset year also grows by 3. A later year gives a negative diff:
            // a tip is shown and the original index is written back to the data entity.
            case START_FY: {
                if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
                    String orify = this.getPageCache().get(START_FY);
                    String oldpresetyear = this.getPageCache().get(PRESENT_FY);
                    String fy = (String) this.getModel().getValue(START_FY);
                    // Both cached values must be integer strings; initEdit stores them before the
                    // user can change the field.
                    int diff = Integer.parseInt(orify) - Integer.parseInt(fy);
                    if (diff < 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许选择比原本大的财年。", "ModelEdit_4", FI_BCM_FORMPLUGIN, new Object[0]));
                        this.getModel().getDataEntity().set(START_FY, orify);
                    } else {
                        int presetyear = Integer.parseInt(oldpresetyear) + diff;
                        this.getModel().setValue(PRESENT_FY, presetyear);
                    }
                    //编辑状态下记录财年已变更，保存时据此更新生效日期的引用
                    this.getPageCache().put("startfyIsChange","true");
                }
                break;
            }
            // Writing the field back below fires propertyChanged again. The ThreadCache flag makes
            // that nested call return at once, so no dialog opens for the reverted value.
            case "issourcemeasure": {
                // 回写字段值会再次触发propertyChanged，此标记存在时直接返回
                if(ThreadCache.exists("issourcemeasure")){
                    return;
                }
                boolean isSourceMeasure = (boolean) this.getModel().getValue("issourcemeasure");
                // Before turning the flag on, the bound datasource must pass
                // OlapServiceHelper.canAddMeasure. If it fails, the field is set back to false and
                // an error is shown instead of the confirm dialog.
                if(isSourceMeasure){
                    DynamicObject ds = (DynamicObject) this.getModel().getValue("datasource");
                    if(ds != null && !OlapServiceHelper.canAddMeasure(ds.getLong("id"))){
                        ThreadCache.put("issourcemeasure", true);
                        this.getModel().setValue("issourcemeasure", false);
                        getView().showErrorNotification(ResManager.loadKDString( "当前多维库版本不支持开启，请升级多维库版本后再开启。", "OlapServiceHelper_22", "fi-bcm-business", new Object[0]));
                        return;
                    }
                    // OK leaves the new value in the form, where the edit save persists it and
                    // creates the source measure. Cancel is handled in confirmCallBack through
                    // CALLBACK_SAVE_SOURCE.
                    this.getView().showConfirm(ResManager.loadKDString( "启用数据来源标记后,会在多维库中增加一个名为FSOURCE的度量，用于记录多维数据的来源标记。确认开启？", "ModelEdit_12", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_SOURCE, this));
                }else{
                    this.getView().showConfirm(ResManager.loadKDString( "关闭数据来源标记后,不再记录多维数据的来源标记。确认关闭？", "ModelEdit_17", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_SOURCE_CLOSE, this));
                }
                break;
            }
            // Mirrors the source-measure branch for the lock flag, with its own ThreadCache guard
            // and callback ids.
            case "islockmeasure": {
                // 回写字段值会再次触发propertyChanged，此标记存在时直接返回
                if(ThreadCache.exists("islockmeasure")){
                    return;
                }
                boolean isLockmeasure = (boolean) this.getModel().getValue("islockmeasure");
                if(isLockmeasure){
                    DynamicObject ds = (DynamicObject) this.getModel().getValue("datasource");
                    if(ds != null && !OlapServiceHelper.canAddMeasure(ds.getLong("id"))){
                        ThreadCache.put("islockmeasure", true);
                        this.getModel().setValue("islockmeasure", false);
                        getView().showErrorNotification(ResManager.loadKDString( "当前多维库版本不支持开启，请升级多维库版本后再开启。", "OlapServiceHelper_22", "fi-bcm-business", new Object[0]));
                        return;
                    }
                    // The dialog says CM034 is forced on. The edit save and the create save both
                    // call ConfigServiceHelper.lockCM034 when this flag is stored as true.
                    this.getView().showConfirm(ResManager.loadKDString( "开启报表数据锁定标记后，会在多维库中增加一个名为FLOCK的度量，在报表上报时会写入锁定标记用于锁定报表数据；且开启后，CM034参数会强制开启，父级组织报表上报时要求下级组织报表必须先上报，且已上报的报表不允许执行状态重置。确认开启？", "ModelEdit_14", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_LOCK, this));
                }else{
                    this.getView().showConfirm(ResManager.loadKDString( "关闭报表数据锁定标记后，报表上报不再锁定数据，且需手工检查CM034参数设置，按需重新设置。确认关闭？",
                            "ModelEdit_16", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SAVE_UNLOCK, this));
                }
                break;
            }
            default:break;
        }
    }

    /**
     * Moves the first effective date of dependent records to the start of the fiscal year now
     * chosen. It runs only when the START_FY handler has marked a change. The year is index plus
     * 1996, minus one when the begin type is PRE, and the month comes from BEGINPERIOD. For
     * example, index 28 with month 4 gives 2024-4-01, or 2023-4-01 for PRE. Only rows with fseq 1,
     * the first record of each chain, are updated.
     */
    private void updateBeginDateReference(Object modelID) {
        if(getPageCache().get("startfyIsChange") == null){
            return;
        }
        long modelId =LongUtil.toLong(modelID);
        int firstYear = Integer.parseInt((String) this.getModel().getValue(START_FY)) + 1997 - 1;
        int firstMonth = Integer.parseInt((String) this.getModel().getValue(BEGINPERIOD));
        String beginYearType = (String) this.getModel().getValue(BEGINYEAROFMONTH);
        if(FyEnum.PRE.index.equals(beginYearType)){
            firstYear--;
        }
        // The "yyyy-M-dd" pattern accepts a one-digit month such as 4 as well as 10 to 12.
        String dateStr = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");
        long userId = getUserId();
        Date nowDate = TimeServiceHelper.now();
        // The parameter order matches the placeholders in every statement below: effective date,
        // modifier, modify time, model id. The same array is reused for all four updates.
        Object[] parms = new Object[4];

        try {
            parms[0] = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            log.error("error", e);
        }
        parms[1] = userId;
        parms[2] = nowDate;
        parms[3] =modelId;
        DBRoute route = new DBRoute("bcm");
        // A failure in any of the three organization-record updates becomes a KDBizException.
        // Because the edit click calls this method inside its transaction, the exception marks
        // that transaction for rollback.
        try {
            //1.更新组织的变更记录的生效日期的引用
            DB.execute(
                    route, "update t_bcm_entitybizrecord set feffdate = ?,FMODIFIER = ?,FMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
                    parms);
            DB.execute(
                    route, "update t_bcm_entitynamerecord set feffdate = ?,FMODIFIER = ?,FMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
                    parms);
            DB.execute(
                    route, "update t_bcm_currencyrecord set fcurrencyeffdate = ?,FCURRENCYMODIFIER = ?,FCURRENCYMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
                    parms);
        } catch (Exception e) {
           throw new KDBizException(ResManager.loadKDString("修改失败：更新组织的变更记录的生效日期的引用失败。", "ModelEdit_3", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        try {
            // 2.更新该模型下报表模板的生效日期
            Date newEffectiveDate = (Date)parms[0];
            // Only templates with version number 1 get the new effective date, together with the
            // modifier and modify time.
            QFilter qFilter=new QFilter("model", "=", ConvertUtil.convertObjToLong(modelID));
            qFilter.and("versionnumber", "=", 1);
            DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity", "effectivedate,modifier,modifytime", new QFilter[]{qFilter});
            if(templates!= null && templates.length>0){
                for (DynamicObject template : templates){
                    template.set("effectivedate",newEffectiveDate);
                    template.set("modifier", userId);
                    template.set("modifytime", nowDate);
                }
                SaveServiceHelper.save(templates);
            }
        } catch (Exception e) {
            log.error("error", e);
            throw new KDBizException(ResManager.loadKDString("修改失败：更新报表模板生效日期失败。", "ModelEdit_6", FI_BCM_FORMPLUGIN,new Object[0]));
        }
        // Intercompany change records are updated only when model parameter CM060 is on. Errors in
        // this block are only logged, so the save still completes.
        try{
            if (ConfigServiceHelper.getBoolParam(modelId,"CM060")){
                //更新往来组织变更记录首条的生效日期
                DB.execute(
                        route, "update t_bcm_icchangerecord set feffdate = ?,fmodifierid = ?,fmodifytime = ? where fseq = 1 and fid in (select fid from t_bcm_structoficentity where fmodelid = ?)",
                        parms);
                //处理缓慢变动维度
                BatchProcessHelper.handleAsync(() -> {
                    ICVersionServiceHelper.batchSynchroMemberSlowEvolving(modelId);
                });
            }
        }catch (Exception e){
            log.error(ResManager.loadKDString( "更新往来组织禁用记录的开始日期失败。", "ModelEdit_20", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // Clearing the marker stops the next save on the same page from repeating these updates
        // unless the fiscal year changes again.
        getPageCache().remove("startfyIsChange");
    }

    /**
     * Reads a field as a boolean through its string form. Null gives false, and so does any text
     * other than "true" in any letter case.
     */
    private boolean getPreperiod(String preperiod){
        Object isdetailtomonth = this.getModel().getValue(preperiod);
        if(isdetailtomonth != null)
            return Boolean.parseBoolean(isdetailtomonth.toString());
        return false;
    }

    private boolean isEDIT(){
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isdetailtomonth = getPreperiod(ISDETAILTOMONTH);
        this.getView().setEnable(isdetailtomonth, MINCLUDEQRT);
        this.getView().setEnable(isdetailtomonth, MINCLUDEYEAR);
        this.getView().setEnable(isdetailtomonth, MONTHINCLUDE13);
        boolean isdetailtoqrt = getPreperiod(ISDETAILTOQRT);
        this.getView().setEnable(isdetailtoqrt, QRTINCLUDEYEAR);
        boolean isdetailToWeek = getPreperiod(ISDETAILTODAY);
        this.getView().setEnable(isdetailToWeek, QRTINCLUDEYEAR);
        this.getView().setEnable(isdetailToWeek, QRTINCLUDEMOUTH);
        // 数据来源标记是否显示
        this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("isOpenDataSourceTemp"),"issourcemeasure");
        hideItems();
        initEdit();
        initGloableValue();
        setIsSpptMyCompanyEnable();
        this.getModel().setDataChanged(false);
    }

    /**
     * In edit mode the flag reflects whether the model already has the my-company dimension and
     * cannot be changed. Visibility depends on global parameter CM01 in both modes.
     */
    private void setIsSpptMyCompanyEnable() {
        if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
            this.getModel().setValue(ISSPPTMYCOMPANY, DimensionServiceHelper.existsMyCompanyDim((Long)this.getModel().getValue("id")));
            this.getView().setEnable(Boolean.FALSE,ISSPPTMYCOMPANY);
        }
        this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("CM01"), ISSPPTMYCOMPANY);
    }

    /**
     * In edit mode sysperiod becomes 2 when month granularity is on, 1 when only quarter is on,
     * and 0 otherwise. It then reloads the measure flags from the stored model and lists dimension
     * names. System dimensions go to the global text, except the hidden set, and currency is also
     * hidden when isspptproject is off. User dimensions go to a separate field. In create mode the
     * user-dimension field is hidden.
     */
    private void initGloableValue() {
        if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
            boolean ismonth = (boolean)this.getModel().getValue("isdetailtomonth");
            boolean isqrt = (boolean)this.getModel().getValue("isdetailtoqrt");
            int value = ismonth == true ? 2 : isqrt == true ? 1 : 0;
            this.getModel().setValue(SYSPERIOD, value);
            Object modelid = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
            if (modelid != null) {
                Long modelIdLong = Long.valueOf(modelid.toString());
                QFilter modelQfilter = new QFilter(MODEL, "=", modelIdLong);
                QFilter gloableQfilter = new QFilter("issysdimension", "=", "1");
                QFilter userdefiedQfilter = new QFilter("issysdimension", "=", "0");
                QFilter modelidQfilter = new QFilter("id", "=", modelIdLong);

                DynamicObject modelobj=QueryServiceHelper.queryOne("bcm_model", "issourcemeasure,islockmeasure,isspptproject", new QFilter[]{ modelidQfilter });
                Set<String> notseeItems = Sets.newHashSet(DimEntityNumEnum.SCENARIO.getNumber(),
                        DimEntityNumEnum.PROCESS.getNumber(),
                        DimEntityNumEnum.CHANGETYPE.getNumber(),
                        DimEntityNumEnum.AUDITTRIAL.getNumber(),
                        DimEntityNumEnum.DATETYPE.getNumber(),
                        DimEntityNumEnum.INTERCOMPANY.getNumber());
                if (!modelobj.getBoolean("isspptproject")){
                    notseeItems.add(DimEntityNumEnum.CURRENCY.getNumber());
                }
                boolean isSourcemeasure = modelobj.getBoolean("issourcemeasure");
                this.getModel().setValue("issourcemeasure",isSourcemeasure);

                boolean isLockMeasure = modelobj.getBoolean("islockmeasure");
                this.getModel().setValue("islockmeasure",isLockMeasure);
                DynamicObjectCollection gloableObjs = QueryServiceHelper.query("bcm_dimension","name, number",
                        new QFilter[]{ modelQfilter, gloableQfilter });
                //系统自带维度不能够显示在全局文本里面，在这里要把它滤掉
                DynamicObjectCollection userObjs = QueryServiceHelper.query("bcm_dimension","name",
                        new QFilter[]{ modelQfilter, userdefiedQfilter });
                StringBuilder sbGlo = new StringBuilder();
                StringBuilder sbUser = new StringBuilder();
                gloableObjs.forEach(e->{
                    String number = e.getString("number");
                    if (!notseeItems.contains(number)){
                        sbGlo.append(e.getString("name")).append('，');
                    }
                });
                userObjs.forEach(e->{sbUser.append(e.getString("name")).append('，');});
                // Names are joined with a full-width comma. The substring drops the trailing
                // separator, and an empty list leaves the field untouched.
                if(sbGlo.length()>0) this.getModel().setValue(GLOABLEDIMENSION,sbGlo.substring(0,sbGlo.length() - 1));
                if(sbUser.length()>0) this.getModel().setValue("userdimension",sbUser.substring(0,sbUser.length() - 1));
            }
        }else{
            this.getView().setVisible(Boolean.FALSE, "userdimension");
        }
    }

    /**
     * Edit mode swaps the save button for the edit button and caches the original START_FY and
     * PRESENT_FY for the fiscal-year check and the edit save. Granularities already on are
     * disabled, so they can only be added and never removed. This matches
     * updateSceneAndPeriodDimensionMembers, which generates members only for newly enabled
     * granularities.
     */
    private void initEdit() {
        if(isEDIT()){
            this.getView().setVisible(Boolean.TRUE, BTN_EDIT);
            this.getView().setVisible(Boolean.FALSE, "btn_save");
            //已开启13期的模型不允许再修改13期
            if(this.getModel().getValue(MONTHINCLUDE13).toString().equals("true")){
                this.getView().setEnable(Boolean.FALSE, MONTHINCLUDE13);
            }
            String fy = (String) this.getModel().getValue(START_FY);
            this.getPageCache().put(START_FY,fy);
            String presetyear = this.getModel().getValue(PRESENT_FY).toString();
            this.getPageCache().put(PRESENT_FY,presetyear);
            //设置修改状态，原有数据源应该可以更改。
            this.getView().setEnable(Boolean.TRUE,"datasource");
            Object datasource = this.getModel().getValue("datasource");
            if(datasource!=null){
                // Caches the id of the currently bound datasource as a string under datasource_id.
                this.getPageCache().put("datasource_id",((DynamicObject)datasource).getString("id"));
            }
            this.getView().setEnable(!getPreperiod(ISDETAILTODAY),"flexpanelap11");
            this.getView().setEnable(!getPreperiod(ISDETAILTOMONTH),MINCLUDEQRT, MINCLUDEYEAR,ISDETAILTOMONTH);
            this.getView().setEnable(!getPreperiod(ISDETAILTOQRT),"flexpanelap1");
            this.getView().setEnable(!getPreperiod(ISDETAILTOHALFYEAR),"flexpanelap3");
            //开启调整期或非月报时，不允许修改13期
            Object modelId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
            boolean isOpenAdjust = ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "isOpenAdjust");
            // The 13th period cannot be changed when the model parameter isOpenAdjust is on or
            // month granularity is off.
            if(isOpenAdjust || !getPreperiod(ISDETAILTOMONTH))
                this.getView().setEnable(Boolean.FALSE, MONTHINCLUDE13);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LocalDate today = LocalDate.now();
        int curYear = today.getYear();
        int firstYear = 1997;
        int index = curYear - firstYear + 1;
        this.getModel().setValue(START_FY, String.valueOf(index));
        long datasource = OlapServiceHelper.selectDatasource(false);
        if (datasource == 0) {
            this.getView().showTipNotification(ResManager.loadKDString( "无可用的OLAP服务，请联系系统管理员配置后重试。", "ModelEdit_7", FI_BCM_FORMPLUGIN, new Object[0]));
        }else{
            this.getModel().setValue("datasource", datasource);
        }
        hideItems();
        this.getView().setEnable(getPreperiod(ISDETAILTODAY),QRTINCLUDEMOUTH);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        /*
        以当前上下文应用类型为准
         */
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        switch (application){
            case RPT:
                this.getModel().setValue("reporttype", ApplicationTypeEnum.RPT.index);
                break;
            default:break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("save".equals(key)) {
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess()  && e.getOperationResult().isSuccess();
            if (issuccess) {
                //刷新父页面
                this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
                Long modelId =(Long) e.getOperationResult().getSuccessPkIds().get(0);
                //更新配置表
                ConfigServiceHelper.upgradeConfig(modelId);
                // Model parameter CM006 decides whether process shield rules are set on the OLAP
                // side for the model's number.
                if (ConfigServiceHelper.getBoolParam(modelId,"CM006")){
                    //设置公式过滤
                    DynamicObject model =  BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
                    if (model != null){
                        OlapServiceHelper.setProcessShieldRule(model.getString("number"));
                    }
                }
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "name,shownumber,number,islockmeasure", new QFilter[]{ new QFilter("id", "=", modelId)});
                if (dy.getBoolean("islockmeasure")){
                    ConfigServiceHelper.lockCM034(modelId);
                }
                //记录操作日志
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("新增保存", "ModelEdit_0", FI_BCM_FORMPLUGIN, "addSave");
                OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%1$s-%2$s成功。", "ModelEdit_27", FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(dy.getString("shownumber"),dy.getString("name")));
                writeMultiLangLog(opName, opDes);
                //关闭新增页面
                this.getView().close();
                OlapServiceHelper.addPartitions(MemberReader.findModelNumberById(modelId));
            } else {
                // On failure the log uses the name and show number from the page cache. A tip
                // appears only when there are no error or validation infos and the message does
                // not mention Olap or olap.
                List<IOperateInfo> errorInfos = e.getOperationResult().getAllErrorOrValidateInfo();
                StringBuilder message = new StringBuilder();
                //从页面缓存读取名称和编码
                String name = getPageCache().get("name");
                String shownumber = getPageCache().get("shownumber");
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("新增保存", "ModelEdit_0", FI_BCM_FORMPLUGIN, "addSave");
                OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%1$s-%2$s失败。", "ModelEdit_28", FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(shownumber,name));
                writeMultiLangLog(opName, opDes);
                if (errorInfos.isEmpty() && e.getOperationResult().getMessage() != null &&
                        ! (e.getOperationResult().getMessage().contains("Olap") || e.getOperationResult().getMessage().contains("olap"))) {
                    message.append(e.getOperationResult().getMessage());
                    getView().showTipNotification(message.toString());
                }

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CALLBACK_SAVE_SOURCE:
                if(MessageBoxResult.Cancel.equals(event.getResult())){
                    this.updateValue("issourcemeasure", false);
                }
                break;

            case CALLBACK_SAVE_LOCK:
                if(MessageBoxResult.Cancel.equals(event.getResult())){
                    this.updateValue("islockmeasure", false);
                }
                break;
                
            case CALLBACK_SAVE_SOURCE_CLOSE:
                if(MessageBoxResult.Cancel.equals(event.getResult())){
                    this.updateValue("issourcemeasure", true);
                }
                break;

            case CALLBACK_SAVE_UNLOCK:
                if(MessageBoxResult.Cancel.equals(event.getResult())){
                    this.updateValue("islockmeasure", true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes a value between beginInit and endInit so the write does not start another round of
     * propertyChanged and its dialog. updateView then redraws the field.
     */
    private void updateValue(String name, boolean value){
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(name, value);
        model.endInit();
        this.getView().updateView(name);
    }

    /**
     * Keeps sysperiod and the gloableflex panel hidden in both create and edit mode.
     */
    private void hideItems() {
        String[] hideitems = { SYSPERIOD, "gloableflex" };
        this.getView().setVisible(Boolean.FALSE, hideitems);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_EDIT.equals(key)) {
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            if (name == null) {
                throw new KDBizException(ResManager.loadKDString("名称不能为空。", "ModelEdit_8", FI_BCM_FORMPLUGIN,new Object[0]));
            }
            String orify = this.getPageCache().get(START_FY);
            String fy = this.getModel().getValue(START_FY).toString();
            long modelId = LongUtil.toLong(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
            String modelNum = model.getString("number");
            // Any Throwable inside marks the transaction for rollback and is rethrown as
            // KDBizException with error code Model_modifyError. The later notification and close
            // are then skipped.
            try (TXHandle tx = TX.required()) {
                try {
                    // The 13th period is added only when it is newly turned on, that is, checked
                    // on the form but false on the stored model.
                    if (Boolean.parseBoolean(this.getModel().getValue(MONTHINCLUDE13).toString()) && !model.getBoolean("monthinclude13")) {
                        saveM13Period(model);
                        model.set("monthinclude13", 1);

                    }
                    // A different fiscal year adds the missing earlier year members. It also moves
                    // the cached originals to the new values, so later comparisons on this page
                    // start from the new baseline.
                    if (!fy.equals(orify)) {
                        insertYear(orify, fy, model);
                        model.set(START_FY, fy);
                        model.set(PRESENT_FY, this.getModel().getValue(PRESENT_FY));
                        this.getPageCache().put(START_FY,fy);
                        this.getPageCache().put(PRESENT_FY,this.getModel().getValue(PRESENT_FY).toString());
                    }
                    String description = this.getModel().getValue("description").toString();
                    model.set("description", description);
                    if (this.getModel().getValue("datasource") == null) {
                        throw new KDBizException(ResManager.loadKDString("数据源不能为空。", "ModelEdit_9", FI_BCM_FORMPLUGIN, new Object[0]));
                    }

                    // The source flag and its operation time change only on a real transition.
                    // Each transition is written to the multi-language operation log under the
                    // model's localized name.
                    boolean isSourceMeasure = (boolean) this.getModel().getValue("issourcemeasure");
                    if(isSourceMeasure && !model.getBoolean("issourcemeasure")){
                        model.set("issourcemeasure", Boolean.TRUE);
                        model.set("sourcemeasureoptime", TimeServiceHelper.now());
                        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("修改", "ModelEdit_22", FI_BCM_FORMPLUGIN, "update");
                        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%s启用数据来源标记成功。", "ModelEdit_23", FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(name.getLocaleValue() == null ? name.toString() : name.getLocaleValue()));
                        writeMultiLangLog(opName, opDes);
                    }else if(!isSourceMeasure && model.getBoolean("issourcemeasure")){
                        model.set("issourcemeasure", false);
                        model.set("sourcemeasureoptime", TimeServiceHelper.now());
                        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("修改", "ModelEdit_22", FI_BCM_FORMPLUGIN, "update");
                        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%s关闭数据来源标记成功。", "ModelEdit_24", FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(name.getLocaleValue() == null ? name.toString() : name.getLocaleValue()));
                        writeMultiLangLog(opName, opDes);
                    }

                    // The lock flag follows the same transition, timestamp and log rule as the
                    // source flag.
                    boolean isLockMeasure = (boolean) this.getModel().getValue("islockmeasure");
                    if(isLockMeasure && !model.getBoolean("islockmeasure")){
                        model.set("islockmeasure", Boolean.TRUE);
                        model.set("lockmeasureoptime", TimeServiceHelper.now());
                        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("修改", "ModelEdit_22", FI_BCM_FORMPLUGIN, "update");
                        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%s启用报表数据锁定标记成功。", "ModelEdit_25", FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(name.getLocaleValue() == null ? name.toString() : name.getLocaleValue()));
                        writeMultiLangLog(opName, opDes);
                    }else if(!isLockMeasure && model.getBoolean("islockmeasure")){
                        model.set("islockmeasure", false);
                        model.set("lockmeasureoptime", TimeServiceHelper.now());
                        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("修改", "ModelEdit_22", FI_BCM_FORMPLUGIN, "update");
                        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("%s关闭报表数据锁定标记成功。", "ModelEdit_26", FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(name.getLocaleValue() == null ? name.toString() : name.getLocaleValue()));
                        writeMultiLangLog(opName, opDes);
                    }

                    model.set("datasource", this.getModel().getValue("datasource"));

                    model.set("modifier", RequestContext.get().getCurrUserId());
                    model.set("modifytime", TimeServiceHelper.now());
                    //期间粒度新增后，补充对应的期间维度成员
                    updateSceneAndPeriodDimensionMembers(model);
                    model.set("name", name);
                    BusinessDataWriter.save(model.getDataEntityType(), new Object[]{model});
                    //财年变更时更新生效日期的引用
                    updateBeginDateReference(modelId);
                    //清除目录缓存
                    ModelDataClearUtils.reMoveCatalogCache(model.getString(NUMBER));

                    // 同步表格多维库的度量
                    Set<String> measures = OlapServiceHelper.getCubeMeasures(modelNum);
                    if(isSourceMeasure && !measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField())){
                        OlapServiceHelper.createMeasureSchemes(modelNum, true, FacTabFieldDefEnum.FIELD_SOURCE.getField());
                        measures.add(FacTabFieldDefEnum.FIELD_SOURCE.getField());
                    }
                    if(isLockMeasure && !measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())){
                        OlapServiceHelper.createMeasureSchemes(modelNum, true, FacTabFieldDefEnum.FIELD_LOCK.getField());
                        measures.add(FacTabFieldDefEnum.FIELD_LOCK.getField());
                    }
                    // 锁定或者解锁度量
                    if(measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                        OlapServiceHelper.lockMeasure(modelNum, FacTabFieldDefEnum.FIELD_MONEY.getField(), isLockMeasure);
                        if(measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
                            OlapServiceHelper.lockMeasure(modelNum, FacTabFieldDefEnum.FIELD_SOURCE.getField(), isLockMeasure);
                        }
                    }
                    AppCacheServiceHelper.clearMeasureCache(modelNum);

                    GlobalCacheServiceHelper.getCommonCache().invalidateByKey("checkOlapDataSourceIsEffect"+model.getString("number"));
                } catch (Throwable e1) {
                    tx.markRollback();
                    throw new KDBizException(new ErrorCode("Model_modifyError",e1.getMessage()),e1);
                }
            }
            // 多维库锁定状态
            if((boolean)this.getModel().getValue("islockmeasure")){
                ConfigServiceHelper.lockCM034(modelId);
            }
            ModelSyncHelper.saveEpbsModel(modelId,model.getString("reporttype"));
            this.getModel().setDataChanged(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ModelEdit_10", FI_BCM_FORMPLUGIN, new Object[0]));
            this.getView().close();
        }

    }

    /**
     *  修改模型中期间粒度时，按新增的粒度补充期间维度成员树及多维库成员
     * @param model 模型
     */
    private void updateSceneAndPeriodDimensionMembers(DynamicObject model) {
        if (this.isEDIT()){
            DynamicObject modelCopy = (DynamicObject) OrmUtils.clone(model, model.getDataEntityType(), false, false);
            boolean oldisdetailtoday = !model.getBoolean(ISDETAILTODAY) && this.getPreperiod(ISDETAILTODAY);
            boolean oldisdetailtomonth = !model.getBoolean(ISDETAILTOMONTH) && this.getPreperiod(ISDETAILTOMONTH);
            boolean oldisdetailtoqrt = !model.getBoolean(ISDETAILTOQRT) && this.getPreperiod(ISDETAILTOQRT);
            boolean oldisdetailtohalfyear = !model.getBoolean(ISDETAILTOHALFYEAR) && this.getPreperiod(ISDETAILTOHALFYEAR);
            modelCopy.set(ISDETAILTODAY, oldisdetailtoday);
            modelCopy.set(ISDETAILTOMONTH, oldisdetailtomonth);
            modelCopy.set(ISDETAILTOQRT, oldisdetailtoqrt);
            modelCopy.set(ISDETAILTOHALFYEAR, oldisdetailtohalfyear);
            if(oldisdetailtoday){
                boolean qrtincludemouth = this.getPreperiod(QRTINCLUDEMOUTH);
                modelCopy.set(QRTINCLUDEMOUTH, qrtincludemouth);
                model.set(ISDETAILTODAY, true);
                model.set(QRTINCLUDEMOUTH, qrtincludemouth);

            }
            if(oldisdetailtomonth){
                boolean mincludeqrt = this.getPreperiod(MINCLUDEQRT);
                boolean mincludeyear = this.getPreperiod(MINCLUDEYEAR);
                modelCopy.set(MINCLUDEQRT, mincludeqrt);
                modelCopy.set(MINCLUDEYEAR, mincludeyear);
                model.set(ISDETAILTOMONTH, true);
                model.set(MINCLUDEQRT, mincludeqrt);
                model.set(MINCLUDEYEAR, mincludeyear);

            }
            if(oldisdetailtoqrt){
                boolean qrtincludeyear = this.getPreperiod(QRTINCLUDEYEAR);
                modelCopy.set(QRTINCLUDEYEAR, qrtincludeyear);
                model.set(ISDETAILTOQRT, true);
                model.set(QRTINCLUDEYEAR, qrtincludeyear);
            }

            if(oldisdetailtohalfyear){
                model.set(ISDETAILTOHALFYEAR, true);
            }
            // Scenario and period presets are computed from the copy, so they cover only the new
            // granularities.
            PreDimensionUtil.checkAndSetScenario(modelCopy);

            AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(DimTypesEnum.PERIOD.getNumber());
            treemodel.setModel(modelCopy);
            QFilter modelFilter = new QFilter("model", "=", model.getPkValue());
            QFilter dimensionFilter = new QFilter(NUMBER, "=",DimTypesEnum.PERIOD.getNumber());
            DynamicObject dimensionId = QueryServiceHelper.queryOne("bcm_dimension", "id",
                    (new QFilter[] {modelFilter, dimensionFilter }));
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(Long.valueOf(dimensionId.getLong("id")), "bcm_dimension");
            treemodel.setDimension(dimension);
            QFilter longdumFilter = new QFilter("longnumber", "=",DimTypesEnum.PERIOD.getNumber());
            DynamicObject dto = BusinessDataServiceHelper.loadSingleFromCache( "bcm_periodmembertree", new QFilter[] {modelFilter,longdumFilter});
            // Finds the root of the model's period tree: the row whose long number equals the
            // period dimension number.
            Long root = dto.getLong("id");
            // 构建一个父节点
            treemodel.setLongnumber(DimTypesEnum.PERIOD.getNumber());
            treemodel.setNumber(DimTypesEnum.PERIOD.getNumber());
            ((IInitSpecialTree)treemodel).initSpecialTrees();
            // The generated children are built from the copy but saved against the real model, so
            // the new members belong to it.
            treemodel.setModel(model);
            QFilter parentFilter = new QFilter("parent", "=",root);
            // max starts at the number of existing children under the root. New children take the
            // following sequence numbers: with 5 existing children, the new ones get 6, 7 and so
            // on.
            int max=BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", new QFilter[] {modelFilter,parentFilter}).size();
            for (AbstractDimensionMemTree treeDimensionModel : treemodel.getChildren()) {
                max++;
                treeDimensionModel.setDseq(max);
                treeDimensionModel.setParent(root);
                treeDimensionModel.actionSaveTreeMemAndOlap(true,true);
            }
            PreDimensionUtil.presetSPConfig(modelCopy);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String page = ((BaseView) e.getSource()).getFormShowParameter().getParentFormId();
        if ("bcm_modelview".equals(page) || "eb_modelview".equals(page)) {
            this.getView().returnDataToParent("success");
        }
    }
    /**
     * 模型编辑更新财年时自动插入多个年成员
     */
    private void insertYear(String orify, String fy, DynamicObject model) {
        int oldfy = 1997 + Integer.parseInt(orify) - 1;
        int newfy = 1997 + Integer.parseInt(fy) - 1;
        int num = oldfy - newfy;
        DynamicObject[] mem = new DynamicObject[num];
        DynamicObject[] memTree = new DynamicObject[num];
        QFilter qfmodel = new QFilter(MODEL, "=", model.get("id"));
        QFilter qfdim=new QFilter("parent.number","=","AllYear");
        // Loads the children of AllYear sorted by dseq descending. olds[0] is therefore the
        // highest-sequence year, and its dimension, level and parent are copied to every new row.
        DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_fymembertree","id,name,number,model,dimension,dseq,parent,parent.longnumber,level", new QFilter[] { qfdim,qfmodel },"dseq desc");
        boolean language=!Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        String yearLs =  ResManager.getLocaleString("年", "ModelEdit_21", FI_BCM_FORMPLUGIN).getLocaleValue_zh_CN();
        for(int i=0;i<num;i++){
            String number = "FY" + (newfy + i);
            String name=language ? String.valueOf(newfy+i): newfy+i+yearLs ;
            DynamicObject lastmemtree = olds[0];
            DynamicObject fymem = BusinessDataServiceHelper.newDynamicObject("bcm_fymember");
            fymem.set(NUMBER, number);
            fymem.set("id", GlobalIdUtil.genGlobalLongId());
            fymem.set("name", name);
            fymem.set(MODEL, model);
            fymem.set(DIMENSION, lastmemtree.get(DIMENSION));
            fymem.set("status", "C");
            fymem.set("enable", 1);
            fymem.set("modifier", RequestContext.get().getUserId());
            fymem.set("modifytime", TimeServiceHelper.now());
            fymem.set("creator",  RequestContext.get().getUserId());
            fymem.set("createtime", TimeServiceHelper.now());
            DynamicObject fymemtree = BusinessDataServiceHelper.newDynamicObject("bcm_fymembertree");
            fymemtree.set(MODEL, model);
            fymemtree.set(DIMENSION,lastmemtree.get(DIMENSION));
            fymemtree.set("member",fymem);
            fymemtree.set("aggoprt", AggOprtEnum.ADD.sign);
            fymemtree.set("storagetype",StorageTypeEnum.UNSHARE.index);
            fymemtree.set("level", lastmemtree.get("level"));
            fymemtree.set("isleaf", true);
            fymemtree.set(NUMBER, number);
            fymemtree.set("name", name);
            fymemtree.set("issysmember", 1);
            // New years take dseq values 1 to num. The existing children are shifted by num below,
            // so the new years come first in order.
            fymemtree.set("dseq", i+1);
            fymemtree.set("parent",lastmemtree.get("parent"));
            fymemtree.set("longnumber", lastmemtree.getString("parent.longnumber")+'!'+ number);
            fymemtree.set("status", "C");
            fymemtree.set("enable", 1);
            fymemtree.set("modifier", RequestContext.get().getUserId());
            fymemtree.set("modifytime", TimeServiceHelper.now());
            fymemtree.set("creator",  RequestContext.get().getUserId());
            fymemtree.set("createtime", TimeServiceHelper.now());
            mem[i] = fymem;
            memTree[i] = fymemtree;
        }
        // Members are saved before the tree rows, which point to them through the member field.
        BusinessDataWriter.save(mem[0].getDataEntityType(), mem);
        BusinessDataWriter.save(memTree[0].getDataEntityType(), memTree);
        for (DynamicObject obj : olds) {
            obj.set("dseq",obj.getInt("dseq")+num);
        }
        BusinessDataWriter.save(olds[0].getDataEntityType(), olds);
        // Each new year is also created in the cube's year dimension under AllYear.
        for(int i=0;i<num;i++){
            String number = "FY" + (newfy + i);
            OlapServiceHelper.createMember(model.getString(NUMBER),DimTypesEnum.YEAR.getNumber(), number,1,"AllYear");
        }
    }

    /**
     * 模型开启了13期时，自动添加13期成员
     * @param model 模型
     */
    private void saveM13Period(DynamicObject model) {
        QFilter qfmodel = new QFilter(MODEL, "=", model.get("id"));
        QFilter filter = new QFilter(NUMBER, "=", "M_M13");
        if (QueryServiceHelper.exists("bcm_periodmember", new QFilter[]{qfmodel, filter})){
            return;
        }
        QFilter qfdim=new QFilter(NUMBER,"=","M_M12");
        DynamicObject m12Mem = BusinessDataServiceHelper.loadSingle("bcm_periodmember", "id,name,number,model,dimension", new QFilter[] { qfdim,qfmodel });
        DynamicObject permem = BusinessDataServiceHelper.newDynamicObject("bcm_periodmember");
        permem.set(NUMBER, "M_M13");
        permem.set("name", ResManager.loadKDString("13期", "ModelEdit_11", FI_BCM_FORMPLUGIN, new Object[0]));
        permem.set(MODEL, model);
        permem.set(DIMENSION, m12Mem.get(DIMENSION));
        permem.set("status", "C");
        permem.set("enable", 1);
        permem.set("modifier", RequestContext.get().getUserId());
        permem.set("modifytime", TimeServiceHelper.now());
        BusinessDataWriter.save(permem.getDynamicObjectType(), new Object[] { permem });
        String all="id,name,number,model,dimension,dseq,parent,parent.number,parent.longnumber,level,expdate,effdate,expmonth,expday,effmonth,effday";
        DynamicObject m12MemTree = BusinessDataServiceHelper.loadSingle( "bcm_periodmembertree", all, new QFilter[] { qfdim,qfmodel});
        DynamicObject entityTree = BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree");
        entityTree.set(MODEL, model);
        entityTree.set(DIMENSION,m12MemTree.get(DIMENSION));
        entityTree.set("member",permem);
        entityTree.set("aggoprt", AggOprtEnum.SKIP.sign);
        entityTree.set("storagetype",StorageTypeEnum.STORAGE.index);
        entityTree.set("level", m12MemTree.get("level"));
        entityTree.set("isleaf", true);
        entityTree.set(NUMBER, "M_M13");
        entityTree.set("name", ResManager.loadKDString("13期", "ModelEdit_11", FI_BCM_FORMPLUGIN, new Object[0]));
        entityTree.set("issysmember", 1);
        entityTree.set("dseq", m12MemTree.getInt("dseq")+1);
        entityTree.set("parent",m12MemTree.get("parent"));
        entityTree.set("longnumber",new StringBuilder().append(m12MemTree.getString("parent.longnumber")).append('!').append("M_M13").toString());
        entityTree.set("status", "C");
        entityTree.set("enable", 1);
        entityTree.set("creator",  RequestContext.get().getUserId());
        entityTree.set("createtime", TimeServiceHelper.now());
        entityTree.set("modifier", RequestContext.get().getUserId());
        entityTree.set("modifytime", TimeServiceHelper.now());
        entityTree.set("expdate",m12MemTree.getString("expdate"));
        entityTree.set("effdate",m12MemTree.getString("expdate"));
        entityTree.set("expmonth",m12MemTree.getString("expmonth"));
        entityTree.set("expday",m12MemTree.getString("expday"));
        entityTree.set("effmonth",m12MemTree.getString("expmonth"));
        entityTree.set("effday",m12MemTree.getString("expday"));
        entityTree.set("relatednumber","M_M12");
        entityTree.set("isadjust","1");
        String yearNum = DimensionServiceHelper.getAllUseYear(model.getLong("id"));
        entityTree.set("useyear",yearNum);
        BusinessDataWriter.save(entityTree.getDynamicObjectType(), new Object[] { entityTree });
        // Creates the cube member under the parent number of M_M12.
        OlapServiceHelper.createMember(model.getString(NUMBER),DimTypesEnum.PERIOD.getNumber(), "M_M13",5,m12MemTree.getString("parent.number"));
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    @Deprecated
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Deprecated
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        writeLog(opName, objNumber + objName + "," + opName + result);
    }
}
