/*
 * Drives the edit form for an integration scheme that pairs a source product with a target product
 * inside a model. Form events set up required fields, F7 filters, defaults and field visibility,
 * and each choice of source shows or hides fields, fixes the target and resets dependent values.
 * The page cache holds three values shared between handlers: the source number under "issrc", the
 * attachment status and the model id. Save is checked in beforeDoOperation, with different rules
 * for new and existing schemes. afterDoOperation enables document and import schemes, writes a
 * multi-language operation log and closes the form when it was opened from a list.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * Registers itself as listener for attachment uploads, operation logging and F7 selection, so one
 * instance handles all of this form's events.
 */
public class ISSchemeEditPlugin extends AbstractBasePlugIn implements UploadListener,IOperationLog, BeforeF7SelectListener {

    /**
     * Also used as the page cache key for the selected source number, which checkAttach and
     * checkNgModelPassWord read back.
     */
    private final static String IS_SRC = "issrc";
    private final static String IS_TAG = "istarg";
    private final static String MODEL = "model";
    private final static String TEMPLATECATALOG= "templatecatalog";
    private final static String ISSCHEMEID = "isscheme";
    private final static String MIDDLELIB = "middlelib";
    private static final String LOCATION = "location";
    private final static String MULTICURRENCY = "multicurrency";
    private final static String ONLYNOTICEFAILED = "onlynoticefailed";
    private final static String ID = "id";
    private final static String NAME = "name";
    private final static String NUMBER = "number";
    private final static String EFFECTIVEDATE = "effectivedate";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Page cache key set to "false" by afterUpload and by remove, and read by click before the
     * form closes.
     */
    private static final String ATTACHMENT_SAVE_STATUS = "attachment_save_status";
    private static final String FALSE_STR = "false";
    private static final String JQ = "JQ";
    private final static String ISSRCMODEL = "issrcmodel";
    private final static String SYNBASE = "synbase";
    private final static String CUSTOMSERVICE = "customservice";

    private final static String EXTENDSMODEL = "extendsmodel";
    private final static String EXTENDSTABLE = "extendstable";
    private final static String SERVICEFLOW = "serviceflow";

    private final static String USEDC = "usedc";
    private final static String CALCULATE = "calculate";
    private final static String FORMATENUM = "formatenum";
    private final static String COMASSIST = "comassist";
    private final static String PERM_CLASS = "permclass";

    /**
     * Returns the localized name of the save operation.
     */
    public static String getOperationSave() {
        return ResManager.loadKDString("保存", "ISSchemeEditPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * Returns the localized word for a successful operation.
     */
    public static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ISSchemeEditPlugin_5", "fi-bcm-formplugin");
    }

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit src = this.getControl(IS_SRC);
        BasedataEdit TAG = this.getControl(IS_TAG);
        // Source and target are marked required on every open, before any data is loaded.
        src.setMustInput(true);
        TAG.setMustInput(true);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel panel = getView().getControl(ATTACHMENTPANELAP);
        panel.addUploadListener(this);
        this.addClickListeners("cancel");
        final BasedataEdit issrcmodel = this.getControl(ISSRCMODEL);
        // The same listener serves issrcmodel, extendsmodel and issrc, and beforeF7Select tells
        // them apart by property name.
        issrcmodel.addBeforeF7SelectListener(this);

        final BasedataEdit extendsmodel = this.getControl(EXTENDSMODEL);
        extendsmodel.addBeforeF7SelectListener(this);

        final BasedataEdit issrc = this.getControl(IS_SRC);
        issrc.addBeforeF7SelectListener(this);
        //集成方案字段将过滤权限类别
        BasedataEdit permClass = this.getControl(PERM_CLASS);
        // Applies the permission class filter only when the field exists on this layout and a
        // model is already set.
        if(permClass != null) {
            Object modelObj = this.getModel().getValue(MODEL);
            if (modelObj != null) {
                Long modelId = ((DynamicObject) modelObj).getLong("id");
                PermClassEntityHelper.setPermClassFilter(permClass, modelId);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object id = this.getModel().getValue(ID);

        // A null id or "0" means the scheme was never saved, so there are no stored attachments to
        // check and the form closes at once.
        if (id == null || id.toString().equals("0")) {
            this.getView().close();
        } else {
            // Passing null means checkAttach only shows its tip and cancels nothing; a false
            // result just keeps the form open.
            boolean isRight = checkAttach(null);
            if (!isRight) {
                return;
            }
            String saveStatus = getPageCache().get(ATTACHMENT_SAVE_STATUS);
            // "false" means an attachment was uploaded or removed since the form was opened, so
            // the user is asked to save first.
            if (FALSE_STR.equals(saveStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("附件有修改，请保存。", "ISSchemeListPlugin_43", "fi-bcm-formplugin"), 1500);
            } else {
                this.getView().close();
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // Runs only when the caller passes a template catalog, which is the path for creating a
        // new scheme from a catalog.
        if (null != map && map.containsKey(TEMPLATECATALOG) ) {
            getModel().setValue(MODEL, map.get("KEY_MODEL_ID"));
            // The catalog parameter is a JSON string, and only its "id" property is used.
            JSONObject obj = JSONObject.parseObject(map.get(TEMPLATECATALOG).toString());
            String catalogId = obj.getString("id");
            getModel().setValue(TEMPLATECATALOG, catalogId);
            // The effective date defaults to the start date of the model passed in KEY_MODEL_ID.
            getModel().setValue(EFFECTIVEDATE, EntityVersioningUtil.getModelBeginDate(map.get("KEY_MODEL_ID")));
            getView().setEnable(false, new String[]{MIDDLELIB, IS_TAG});
            getView().setVisible(false, new String[]{ ATTACHMENTPANELAP, MIDDLELIB, ISSRCMODEL, EXTENDSMODEL,
                    EXTENDSTABLE, SERVICEFLOW ,MULTICURRENCY,USEDC,FORMATENUM,COMASSIST});
            //单据公有云隐藏选中位置
            if(!ConfigServiceHelper.isHwApp()){
                getView().setVisible(false,new String[]{LOCATION});
            }
            // Clears the dirty flag so these defaults do not count as user edits.
            this.getModel().setDataChanged(false);
            // Keeps the model id for later handlers of this page.
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Everything below applies only to existing schemes opened to edit or view; it assumes
        // source and target are filled.
        if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {  // 编辑模式进入

            String issrc = ((DynamicObject) this.getModel().getValue(IS_SRC)).getString(NUMBER);
            boolean isExtendSrc = IntegrateProductEnum.XExtendProduct.getNumber().equals(issrc);
            // Document sources share one layout: scheme, middle table and extension fields are
            // hidden, with a few shown per type.
            if (JQ.equals(issrc)||"EXCEL".equals(issrc)||"JQONLINE".equals(issrc)) {
                this.getPageCache().put(IS_SRC,JQ);
                if ("JQONLINE".equals(issrc)) {
                    this.getView().setVisible(false, new String[]{ ATTACHMENTPANELAP});
                }
                // This overwrites the JQ value put just above, so the cache always ends up holding
                // the real source number; other sources reach the cache only through
                // propertyChanged.
                this.getPageCache().put(IS_SRC, issrc);
                getView().setVisible(false,
                        new String[]{ISSCHEMEID, MIDDLELIB, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY,
                                USEDC, COMASSIST, ONLYNOTICEFAILED});
                getView().setVisible(JQ.equals(issrc), new String[]{FORMATENUM});
                getView().setVisible("EXCEL".equals(issrc), new String[]{CALCULATE});
                if ("EXCEL".equals(issrc)) {
                    this.getPageCache().put(IS_SRC,"EXCEL");
                }
            }  else {
                //集成云方案添加控制
                if (IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(issrc)||IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(issrc)||
                        IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(issrc) ) {
                    this.getView().setVisible(false,
                            new String[]{ISSCHEMEID, MIDDLELIB, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY,
                                    USEDC, FORMATENUM, COMASSIST});
                    // 设为不可编辑
                    this.getView().setEnable(false, new String[]{ISSRCMODEL});
                } else if (isExtendSrc) {
                    this.getView().setVisible(false,
                            new String[]{MIDDLELIB, ISSRCMODEL, ATTACHMENTPANELAP, SYNBASE, CUSTOMSERVICE,
                                    ISSCHEMEID, MULTICURRENCY, USEDC, FORMATENUM,CALCULATE,COMASSIST});
                } else if (IntegrateProductEnum.EASREPProduct.getNumber().equals(issrc)) {
                    this.getView().setVisible(false,
                            new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,  MIDDLELIB, MULTICURRENCY,USEDC
                                    ,FORMATENUM,COMASSIST,ONLYNOTICEFAILED});
                    this.getView().setVisible(true, new String[]{ISSCHEMEID});
                } else if ("EASACC".equals(issrc)) {
                    this.getView().setVisible(false,
                            new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE,  MIDDLELIB, MULTICURRENCY
                                    ,FORMATENUM,COMASSIST});
                    this.getView().setVisible(true, new String[]{ISSCHEMEID,USEDC,SERVICEFLOW});
                } else if ("NGACC".equals(issrc)) {
                    this.getView().setVisible(false,
                            new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,  MIDDLELIB,
                                    ISSCHEMEID,USEDC,FORMATENUM});
                    this.getView().setEnable(false, new String[]{MULTICURRENCY,COMASSIST});
                } else if ("NGACC-C".equals(issrc)) {
                    this.getView().setVisible(false,
                            new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,  MIDDLELIB,
                                    ISSCHEMEID,USEDC,FORMATENUM,MULTICURRENCY,SYNBASE,COMASSIST});
                }else if("MIDLIB".equals(issrc)){
                    this.getView().setVisible(false,
                            new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE,USEDC,FORMATENUM,COMASSIST});
                    this.getView().setVisible(true, new String[]{ ISSCHEMEID, MIDDLELIB, SERVICEFLOW,MULTICURRENCY});
                }else {
                    this.getView().setVisible(false,
                            new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,
                                    MULTICURRENCY, USEDC, FORMATENUM, COMASSIST});
                    this.getView().setVisible(true, new String[]{ISSCHEMEID, MIDDLELIB});
                }

            }

            //是否同步基础数据,不为集团或者是拓展数据方案不显示
            String is_tag = ((DynamicObject) this.getModel().getValue(IS_TAG)).getString(NUMBER);
            // synbase is shown only when the target is the NG product and the source is not the
            // extension product.
            this.getView().setVisible(IntegrateProductEnum.NGProduct.getNumber().equals(is_tag)&&!isExtendSrc,new String[]{SYNBASE});

            // 修改版本号的显示
            BigDecimal versionnumber = (BigDecimal) this.getModel().getValue("versionnumber");

            IDataModel dataModel = this.getModel();

            //改变此处版本号显示
            dataModel.setValue("versionnum", String.format("V%.1f", versionnumber.floatValue()));
            // Resets the dirty flag set by the display value; otherwise checkEnable would treat an
            // enabled but untouched scheme as modified and block save.
            this.getModel().setDataChanged(false);
            // 编辑模式进入不允许修改
            getView().setEnable(false, new String[]{NUMBER, IS_SRC, IS_TAG, ISSCHEMEID, MIDDLELIB});

            //公有云隐藏选中位置
            if(!ConfigServiceHelper.isHwApp()){
                getView().setVisible(false,new String[]{LOCATION});
            }
            //将权限类别展示
            DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_isscheme", (Long)this.getModel().getValue("id"), this.getModel().getValue("model_id"));

            //表单上的权局赋值不需要改变界面状态
            if(perm != null){
                this.getModel().setValue(PERM_CLASS, perm.get("permclass"));
                // Filling the permission class is display only, so the dirty flag is cleared
                // again.
                this.getModel().setDataChanged(false);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so the handler treats each change as one
        // row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case IS_SRC:
                // Sources in this list always get the NG product as target, with the target locked
                // and the scheme field enabled.
                List<String> list = Arrays.asList("MIDLIB","EASREP","EASACC",JQ,"JQONLINE","EXCEL",
                        IntegrateProductEnum.NGBGMODELProduct.getNumber(),IntegrateProductEnum.NGCMMODELProduct.getNumber(),IntegrateProductEnum.NGFRMODELProduct.getNumber(),IntegrateProductEnum.XExtendProduct.getNumber());
                if (newValue != null) {
                    DynamicObject isSrc = (DynamicObject) newValue;
                    String number = isSrc.getString(NUMBER);
                    // JQONLINE hides the attachment panel and synbase, while JQ and EXCEL keep
                    // both visible; calculate appears only for EXCEL.
                    if (JQ.equals(number)||"EXCEL".equals(number)||"JQONLINE".equals(number)) {
                        boolean isjqOnline = "JQONLINE".equals(number);
                        this.getView().setVisible(!isjqOnline, new String[]{ATTACHMENTPANELAP});
                        this.getView().setVisible(!isjqOnline, new String[]{SYNBASE});
                        this.getView().setVisible("EXCEL".equals(number),new String[]{CALCULATE});
                        getView().setVisible(false, new String[]{ISSCHEMEID, MIDDLELIB, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY, USEDC, COMASSIST,ISSRCMODEL,
                        ONLYNOTICEFAILED
                        });
                    }
                    else if (IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(number)||IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number)
                            ||IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)) {//隐藏控件
                        // The NG model sources also restrict the issrcmodel F7 by app type; see
                        // setControlAttr.
                        setControlAttr(number);
                    } else if (IntegrateProductEnum.XExtendProduct.getNumber().equals(number)) {
                        this.getView().setVisible(false,
                                new String[]{MIDDLELIB, ISSRCMODEL,ATTACHMENTPANELAP, SYNBASE, CUSTOMSERVICE,
                                        ISSCHEMEID, MULTICURRENCY, USEDC,CALCULATE,COMASSIST});
                        this.getView().setVisible(true, new String[]{EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,ONLYNOTICEFAILED});
                    } else if ("NGACC".equals(number)) {
                        this.getView().setVisible(false,
                                new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,  ISSCHEMEID,
                                        USEDC });
                        this.getView().setVisible(true, new String[]{MIDDLELIB,MULTICURRENCY,COMASSIST,CALCULATE,ONLYNOTICEFAILED});
                    } else if ("NGACC-C".equals(number)) {
                        this.getView().setVisible(false,
                                new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,  ISSCHEMEID,
                                        USEDC,MULTICURRENCY,SYNBASE,COMASSIST});
                        this.getView().setVisible(true, new String[]{MIDDLELIB,CALCULATE,ONLYNOTICEFAILED});
                    } else if ("EASACC".equals(number)) {
                        this.getView().setVisible(false,
                                new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE,
                                         MULTICURRENCY,COMASSIST});
                        this.getView().setVisible(true, new String[]{ISSCHEMEID,MIDDLELIB,USEDC,SERVICEFLOW,CALCULATE,ONLYNOTICEFAILED});
                    } else if("MIDLIB".equals(number)){
                        this.getView().setVisible(false,
                                new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, USEDC,COMASSIST});
                        this.getView().setVisible(true, new String[]{ISSCHEMEID, MIDDLELIB, SERVICEFLOW,CALCULATE,ONLYNOTICEFAILED,MULTICURRENCY});
                    } else if("EASREP".equals(number)) {
                        this.getView().setVisible(false,
                                new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,  MULTICURRENCY,USEDC,COMASSIST,ONLYNOTICEFAILED
                                        });
                        this.getView().setVisible(true, new String[]{ISSCHEMEID, MIDDLELIB});
                    }else {
                        this.getView().setVisible(false,
                                new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,  MULTICURRENCY,USEDC,COMASSIST
                                      });
                        this.getView().setVisible(true, new String[]{ISSCHEMEID, MIDDLELIB,ONLYNOTICEFAILED});
                    }
                    this.getView().setVisible(JQ.equals(number),new String[]{FORMATENUM});
                    this.getPageCache().put("issrc",number);
                    // Target rules: listed sources get NG, NGACC and NGACC-C also get NG but with
                    // the scheme cleared and locked, and the NG source gets EASREP; any other
                    // source leaves the target editable.
                    if (list.contains(number)) {// 集团产品
                        // getISTarget returns 0 when no product with that number exists, and 0 is
                        // then written to the target.
                        getModel().setValue(IS_TAG, getISTarget("NG"));
                        getView().setEnable(false, new String[]{IS_TAG});
                        getView().setEnable(true, new String[]{ISSCHEMEID});
                    }else if("NGACC".equals(number)||"NGACC-C".equals(number)){//对接NG账套
                        getModel().setValue(IS_TAG, getISTarget("NG"));
                        getModel().setValue(ISSCHEMEID, null);// 清空
                        getView().setEnable(false, new String[]{IS_TAG,ISSCHEMEID});
                    }else if("NG".equals(number)){
                        getModel().setValue(IS_TAG, getISTarget("EASREP"));
                        getView().setEnable(false, new String[]{IS_TAG});
                        getView().setEnable(true, new String[]{ISSCHEMEID});
                    }
                    // Runs after every branch above, so middle table visibility finally depends
                    // only on whether the number equals the MIDLIB product's number.
                    getView().setVisible(IntegrateProductEnum.MIDLIBProduct.getNumber().equals(number),new String[]{MIDDLELIB});
                } else {
                    // Clearing the source clears the target and unlocks both target and scheme so
                    // a new pair can be chosen.
                    getModel().setValue(IS_TAG, null);// 清空
                    getView().setEnable(true, new String[]{IS_TAG});
                    getView().setEnable(true, new String[]{ISSCHEMEID});
                }

            // With no break above, a source change also runs this case, so the default name,
            // middle table and synbase are recomputed for the new source.
            case IS_TAG:
                Object srcDy = getModel().getValue(IS_SRC);
                if (srcDy != null && getModel().getValue(IS_TAG) != null) {
                    OrmLocaleValue lan = (OrmLocaleValue) getModel().getValue(NAME);
                    // The name is filled only when it is empty or blank, so a name the user typed
                    // is kept; for source "A" and target "B" it becomes "A-B".
                    if (lan == null || lan.getLocaleValue() == null || "".equals(lan.getLocaleValue().trim())) {
                        getModel().setValue(NAME, ((DynamicObject) srcDy).getString(NAME) + "-" + ((DynamicObject) getModel().getValue(IS_TAG)).getString(NAME));
                    }
                }
                if (srcDy != null && ((DynamicObject) srcDy).getString(NUMBER).equals("MIDLIB")) {
                    // 源选择中间表时给中间表设置默认元模板
                    getModel().setValue(MIDDLELIB, getDefaultDataTable());
                    getView().updateView(MIDDLELIB);
                } else {
                    // Any other source clears and disables the middle table, which drops a value
                    // kept from an earlier MIDLIB choice.
                    getModel().setValue(MIDDLELIB, null);
                    getView().setEnable(false, new String[]{MIDDLELIB});
                    getView().updateView(MIDDLELIB);
                }
                if(srcDy != null && ((DynamicObject) srcDy).getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber())){
                    this.getView().setVisible(false,new String[]{SYNBASE});
                }else{
                    DynamicObject istarget = (DynamicObject) getModel().getValue(IS_TAG);
                    // synbase is reset to false on every target change, so it never carries over
                    // from an earlier target that did not support it.
                    this.getModel().setValue(SYNBASE,false);
                    if(istarget != null && IntegrateProductEnum.NGProduct.getNumber().equals(istarget.getString(NUMBER))){
                        boolean isJQOnline = false;
                        Object jqOnline = getModel().getValue(IS_SRC);
                        if(jqOnline != null && IntegrateProductEnum.JQONLINEProduct.getNumber().equals(((DynamicObject) jqOnline).getString(NUMBER))){
                            isJQOnline = true;
                        }
                        if (!isJQOnline) {
                            this.getView().setVisible(true,new String[]{SYNBASE});
                        }
                    }else{
                        this.getView().setVisible(false,new String[]{SYNBASE});
                    }
                }
                break;
            case EXTENDSMODEL:
                DynamicObject extendsModel = (DynamicObject)newValue;
                if(extendsModel != null){
                    String number=extendsModel.getString("number");
                    // The table name is "T_DS_" plus at most 19 characters of the model number:
                    // "ABC" gives "T_DS_ABC", and a 25-character number keeps its first 19, giving
                    // 24 in all.
                    if(number.length() > 19){
                        number = "T_DS_".concat(number.substring(0,19));
                    }else{
                        number = "T_DS_".concat(number);
                    }
                    this.getModel().setValue(EXTENDSTABLE,number);
                }
                break;
            default:
        }
    }

    private void setControlAttr(String number) {
        this.getView().setVisible(false,
                new String[]{ISSCHEMEID, MIDDLELIB, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,
                        MULTICURRENCY, USEDC,COMASSIST,ATTACHMENTPANELAP});
        this.getView().setVisible(true, new String[]{ISSRCMODEL,CALCULATE,ONLYNOTICEFAILED});
        // App type "3" is the default for NGBGMODEL, NGCMMODEL maps to "1" and NGFRMODEL to "2";
        // the value filters the issrcmodel F7.
        String appType = "3";
        if (IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number)) {
            appType = "1";
        }else if(IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)){
            appType = "2";
        }

        final BasedataEdit itemclass = this.getControl(ISSRCMODEL);
        QFilter qf = new QFilter("apptype", "=", appType);
        itemclass.setQFilter(qf);
    }

    /**
     * Looks up a product by number and returns its id, or 0 when none matches.
     */
    private long getISTarget(String number) {
        DynamicObject middle = BusinessDataServiceHelper.loadSingle("bcm_isproduct", "id", new QFilter[]{new QFilter("number", "=", number)});
        if (middle != null) {
            return middle.getLong("id");
        }
        return 0;
    }

    /**
     * Returns the id of the form metadata numbered "bcm_dsmddata" as a string, or null when it is
     * not found.
     */
    private String getDefaultDataTable() {
        DynamicObject middle = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id", new QFilter[]{new QFilter("number", "=", "bcm_dsmddata")});
        if (middle != null) {
            return middle.getString("id");
        }
        return null;
    }

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The permission check runs for every operation on this form, not only save, and throws to
        // abort when the user lacks permission.
        this.checkSavePrem();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (args.getSource() instanceof Save && OperationStatus.ADDNEW.equals(status)) { // 增加时进行的校验
            // 编码校验输入校验
            if (!doNumberCheck() || !checkNumber()||!checkTargetAndSource()||!checkIsscheme()||!checkExtendsTable()) {
                args.setCancel(true);
                return;
            }
        }else if(args.getSource() instanceof Save && (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status))){
            //启用状态下，禁止保存
            if(checkEnable()){
                args.setCancel(true);
                return;
            }
            //平台权限验证：没有写权限，禁止保存
            long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            long schemeId = (long)this.getModel().getValue("id");
            // Edit or view mode also needs write permission on this scheme within its model.
            if(!DIIntegrationUtil.isWriteSchemePerm(schemeId, modelId)){
                this.getView().showTipNotification(ResManager.loadKDString("当前用户只能查看，没有修改权限。", "ISSchemeEditPlugin_23", "fi-bcm-formplugin"), 1500);
                args.setCancel(true);
                return;
            }
        }

        // This check applies to every operation that reaches here, not just save.
        if (this.getModel().getValue(EFFECTIVEDATE) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“生效日期”。", "ISSchemeEditPlugin_2", "fi-bcm-formplugin"), 1500);
            args.setCancel(true);
            return;
        }
        // Neither check below returns early, so both may show a tip and cancel the same operation.
        checkAttach(args);

        //增加账套密码校验
        checkNgModelPassWord(args);

    }

    private Boolean doNumberCheck() {
        String newNumber = (String) this.getModel().getValue(NUMBER);
        // \w matches ASCII letters, digits and underscore, so "AB_1" passes while "AB-1" or an
        // empty number fails.
        String regEx = "^\\w+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newNumber);
        if (!matcher.matches()) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符，请修改后重试。", "ISSchemeEditPlugin_6", "fi-bcm-formplugin"), 5000);
            return false;
        }
        return true;
    }

    private boolean checkEnable() {
        boolean dataChanged = getModel().getDataChanged();
        // Blocks only when the form has unsaved changes and the status is "1"; an unchanged
        // enabled scheme passes.
        if (dataChanged && "1".equals(getModel().getValue("status"))) {
            this.getView().showTipNotification(ResManager.loadKDString("方案已启用不能修改。", "ISSchemeEditPlugin_22", "fi-bcm-formplugin"), 1500);
            return true;
        }
        return false;
    }

    private void checkNgModelPassWord(BeforeDoOperationEventArgs args){
        // Reads the source from the page cache, which propertyChanged and afterLoadData fill,
        // rather than from the model.
        String isSrc = getPageCache().get("issrc");
        if ("NGCMMODEL".equals(isSrc)||"NGBGMODEL".equals(isSrc)||"NGFRMODEL".equals(isSrc)) {
            DynamicObject nomodel = (DynamicObject) getModel().getValue("issrcmodel");
            if (nomodel == null){
                return ;
            }
            // Reloads the full source model record, since the F7 value may not hold password and
            // data center fields.
            nomodel = BusinessDataServiceHelper.loadSingle(nomodel.getLong("id"), "bcm_isngmodel");
            String accountId = RequestContext.get().getAccountId();
            //命中以下条件时校验密码是否有效
            if ("2".equals(nomodel.getString("usertype")) || !accountId.equals(nomodel.getString("datasource"))){
                String passWord = nomodel.getString("password");
                String phoneNumber = nomodel.getString("phonenumber");
                KAESEncrypter ken = new KAESEncrypter();
                // The stored password is decoded with KAESEncrypter before it is used to request a
                // login token.
                passWord = ken.decode(passWord);
                try {
                    Long tdpdatacenterId = null;
                    Object tdpdatacenterObj = nomodel.get("tdpdatacenterid");
                    // The data center field may come back as a DynamicObject or a bare id, so both
                    // forms are handled; any other value leaves the id null.
                    if (tdpdatacenterObj instanceof DynamicObject) {
                        tdpdatacenterId = ((DynamicObject) tdpdatacenterObj).getLong("id");
                    } else if (tdpdatacenterObj instanceof Long) {
                        tdpdatacenterId = (Long) tdpdatacenterObj;
                    }

                    // 查询 TDP 数据中心的相关字段
                    DynamicObject tdpdatacenter = QueryServiceHelper.queryOne("bcm_tdp_datacenter",
                            "appid, password, address, datasource",
                            new QFilter[] { new QFilter("id", "=", tdpdatacenterId) });

                    DimMappingHelper.getLoginTokenWithPass(phoneNumber,passWord, tdpdatacenter);
                } catch (Exception e) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前源体系连接失败，请检查此源体系账号密码等信息是否正确。",
                            "ISSchemeListPlugin_48", "fi-bcm-formplugin"),1500);
                    if (args != null) {
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    private boolean checkAttach(BeforeDoOperationEventArgs args) {
        String isSrc = getPageCache().get("issrc");
        // Only JQ and EXCEL need attachments; JQONLINE does not.
        if (JQ.equals(isSrc)||"EXCEL".equals(isSrc)) {
            AttachmentPanel atmp = (AttachmentPanel) this.getControl(ATTACHMENTPANELAP);
            List<Map<String, Object>> attachmentData = atmp.getAttachmentData();
            int xmlAttachCount = 0;
            if (attachmentData.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("必须上传附件。", "ISSchemeListPlugin_41", "fi-bcm-formplugin"), 1500);
                if (args != null) {
                    args.setCancel(true);
                }
                return false;
            } else {
                for (Map<String, Object> attach : attachmentData) {
                    // Names are lower-cased with Locale.ENGLISH so ".XML" also counts, whatever
                    // the server locale.
                    if (attach.get("name").toString().toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                        xmlAttachCount++;
                    }
                    // Fails as soon as a second xml is seen: "a.XML" then "b.xml" gives a count of
                    // 2 and is rejected, while any number of non-xml files is allowed.
                    if (xmlAttachCount > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能上传一个xml文件。", "ISSchemeEditPlugin_8", "fi-bcm-formplugin"), 1500);
                        if (args != null) {
                            args.setCancel(true);
                        }
                        return false;
                    }
                }
            }
        }
        //集成云产品校验必输源体系
        if(IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(isSrc)
                ||IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(isSrc)
                ||IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(isSrc)){
            if( getModel().getValue("issrcmodel") == null ){
                this.getView().showTipNotification(ResManager.loadKDString("请填写源体系。", "ISSchemeListPlugin_47", "fi-bcm-formplugin"), 1500);
                if (args != null) {
                    args.setCancel(true);
                }
                return false;
            }
        }
        return true;
    }

    private boolean checkIsscheme() {
        DynamicObject isscheme = (DynamicObject) getModel().getValue("isscheme");
        DynamicObject src = (DynamicObject) getModel().getValue(IS_SRC);
        // A null source passes here because checkTargetAndSource runs earlier in the save chain
        // and rejects it.
        if(src == null ){
            return true;
        }
        String srcNumber = src.getString(NUMBER);
        // These sources have no integration cloud scheme, so the scheme field is not required for
        // them.
        if(srcNumber.equals(IntegrateProductEnum.JQProduct.getNumber())||
        srcNumber.equals(IntegrateProductEnum.EXCELIMPORTProduct.getNumber())||srcNumber.equals(IntegrateProductEnum.NGBGMODELProduct.getNumber())
                ||srcNumber.equals(IntegrateProductEnum.NGCMMODELProduct.getNumber())||srcNumber.equals(IntegrateProductEnum.NGFRMODELProduct.getNumber())
                 ||IntegrateProductEnum.JQONLINEProduct.getNumber().equals(srcNumber)
            ||srcNumber.equals(IntegrateProductEnum.XExtendProduct.getNumber())){
            return true;
        }
        // NGACC and NGACC-C are exempt too, since propertyChanged clears and locks the scheme for
        // them.
        if(!src.getString(NUMBER).equals(IntegrateProductEnum.NGACCProduct.getNumber()) && !src.getString(NUMBER).equals(IntegrateProductEnum.NGACC_CProduct.getNumber()) && isscheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“集成云方案”。", "ISSchemeEditPlugin_4", "fi-bcm-formplugin"),1500);
            return false;
        }
        return true;

    }




    private void checkSavePrem() {
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int permResult = BcmBasePluginUtil.checkPermission(userId, modelId,
                AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId(), "bcm_isschemelist", "4715a0df000000ac");
        // A result of 0 falls back to a root permission check on the model; only a user without it
        // gets the exception.
        if (permResult == 0) {
            boolean userHasPermission = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
            if (!userHasPermission) { // 不是特权用户
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_0", "fi-bcm-formplugin"));
            }
        }
    }

    private boolean checkTargetAndSource() {
        DynamicObject tar = (DynamicObject) getModel().getValue(IS_TAG);
        DynamicObject src = (DynamicObject)  getModel().getValue(IS_SRC);
        if(tar != null && src != null){
            // Source and target are compared by id, so the same product on both sides is rejected.
            if(tar.getString(ID).equals(src.getString(ID))){
                this.getView().showTipNotification(ResManager.loadKDString("目标和源不能相同。", "ISSchemeEditPlugin_3", "fi-bcm-formplugin"), 1500);
                return false;
            }
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("目标或源不能为空。", "ISSchemeEditPlugin_12", "fi-bcm-formplugin"), 1500);
            return false;
        }
        return true;
    }

    private boolean checkNumber() {
        String newnumber = (String)getModel().getValue(NUMBER);
        QFBuilder qf = new QFBuilder("model", "=", ((DynamicObject)getModel().getValue(MODEL)).getLong("id"));
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "number", qf.toArray());
        // Numbers are compared ignoring case within the same model, so "abc" clashes with an
        // existing "ABC"; this runs only for new schemes, so the record's own number is not yet
        // stored.
        if (schemes.stream().anyMatch(scheme -> newnumber.equalsIgnoreCase(scheme.getString(NUMBER)))) {
            this.getView().showTipNotification(ResManager.loadKDString("方案编码重复，请修改。", "ISSchemeEditPlugin_1", "fi-bcm-formplugin"), 5000);
            return false;
        }
        return true;
    }

    private boolean checkExtendsTable() {
        DynamicObject srcDy = (DynamicObject) getModel().getValue(IS_SRC);
        if (srcDy != null && srcDy.getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber()) ) {
            // The extension product source requires an extension model and a table name.
            if (getModel().getValue(EXTENDSMODEL) == null){
                getView().showTipNotification(ResManager.loadKDString("请选择“拓展数据模型”。","ExtendDataModelSelectionPlugin_0","fi-bcm-formplugin"), 5000);
                return false;
            }
            String tableName = (String) getModel().getValue(EXTENDSTABLE);
            if(StringUtils.isBlank(tableName)){
                this.getView().showTipNotification(ResManager.loadKDString(" 请填写“数据表”。", "ISSchemeEditPlugin_7", "fi-bcm-formplugin"), 5000);
                return false;
            }
            // Only ASCII letters, digits and underscore are allowed, e.g. "t_ds_abc" passes and is
            // stored as "T_DS_ABC".
            String regEx = "^[_A-Za-z0-9]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(tableName);
            if (!matcher.matches()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据表编码只能由字母、数字和下划线组成。","ISSchemeEditPlugin_10","fi-bcm-formplugin"), 5000);
                return false;
            }
            String realTableName = tableName.toUpperCase(Locale.ENGLISH);
            this.getModel().setValue(EXTENDSTABLE,realTableName);
        }else{
            // beginInit and endInit wrap the clearing so that propertyChanged does not fire for
            // these fields.
            this.getModel().beginInit();
            this.getModel().setValue(EXTENDSMODEL,null);
            this.getModel().setValue(EXTENDSTABLE,null);
            // A null source becomes "", so the service flow is cleared in that case too.
            String  srcNumber = null ==srcDy?"":srcDy.getString(NUMBER);
            // Only the MIDLIB and EASACC sources keep their service flow.
            if(!srcNumber.equals(IntegrateProductEnum.MIDLIBProduct.getNumber()) && !srcNumber.equals(IntegrateProductEnum.EASACCProduct.getNumber()))this.getModel().setValue(SERVICEFLOW,null);
            this.getModel().endInit();
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //单据集成和导入集成保存后直接启用
            String issrc = ((DynamicObject) this.getModel().getValue(IS_SRC)).getString(NUMBER);
            // Document and import schemes are enabled right after a successful save, in a second
            // save of the reloaded record.
            if (JQ.equals(issrc)||"EXCEL".equals(issrc)||"JQONLINE".equals(issrc)) {
                // The first saved primary key is the scheme just saved.
                Long schemeId = (Long)afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId,"bcm_isscheme");
                scheme.set("enable", Boolean.valueOf(true));
                SaveServiceHelper.save(new DynamicObject[]{scheme});
            }
            // The model id is cached first because writeMultiLangLog reads it from the page cache
            // and writes nothing without it.
            this.getPageCache().put("modelid", ((DynamicObject) this.getModel().getValue("model")).getLong(ID) + "");
            writeMultiLangLog(
                    new OpNameMultiLangEnumBridge(
                            "保存",
                            "ISSchemeEditPlugin_0",
                            "fi-bcm-formplugin",
                            "Save"
                    ),
                    // 日志描述
                    new OPDescMultiLangEnumBridge(
                            "%s保存成功。",
                            "ISSchemeEditPlugin_25",
                            "fi-bcm-formplugin",
                            getModel().getValue("number").toString()+ " " + getModel().getValue("name").toString()
                    )
            );

            IFormView parentView = this.getView().getParentView();
            // The form closes only when opened from a list view; other parents keep it open after
            // save.
            if (parentView instanceof ListView) {
                this.getView().close();
            }
        }
    }

    /**
     * 写入支持多语言的日志
     *
     * @param opNameBridge 操作名称多语言桥接类
     * @param opDescBridge 操作描述多语言桥接类
     */
    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        String modelIdStr = this.getPageCache().get("modelid");
        // Nothing is logged when no model id is cached or it is 0.
        if (modelIdStr == null) {
            return;
        }
        long modelId = Long.parseLong(modelIdStr);
        if (modelId == 0) {
            return;
        }

        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log entry uses the form's entity name from getBizEntityNumber as its business
        // object.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                opNameBridge,
                opDescBridge,
                modelId,
                getBizEntityNumber()
        );
        logService.addLog(logInfo);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Reads the model id before any branch, so this assumes the model is set whenever an F7
        // opens.
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        if (EXTENDSMODEL.equals(key)) {
            List<QFilter> qfList = new ArrayList<>();
            qfList.add(new QFilter("model","=",modelId));
            // Extension models are limited to enabled ones in the current model, leaving out
            // "INTR_CONSOL".
            qfList.add(new QFilter(NUMBER, "!=", "INTR_CONSOL"));
            qfList.add(new QFilter("enable", "=", "1"));
            evt.setCustomQFilters(qfList);
        }else if(IS_SRC.equals(key)){
            List<QFilter> qfList = new ArrayList<>();
            // Source products whose number starts with "DI" and disabled products are left out of
            // the list.
            qfList.add(new QFilter(NUMBER, "not like", "DI%"));
            qfList.add(new QFilter("isenable", "=", "1"));
            evt.setCustomQFilters(qfList);
        }
    }


    @Override
    public void afterUpload(UploadEvent evt) {
        // Any upload marks the attachments as unsaved for the close check in click.
        getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR);
    }

    @Override
    public void remove(UploadEvent evt) {
        String issrc = ((DynamicObject) this.getModel().getValue(IS_SRC)).getString("number");
        // Removing is refused only for JQ or EXCEL sources whose status is "1"; in every other
        // case it is allowed and marked unsaved.
        if ((!JQ.equals(issrc) && !"EXCEL".equals(issrc)) ||  !"1".equals((String)this.getModel().getValue("status"))) {
            getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR);
        }else {
            // The removal is cancelled, then the exception stops the handler and shows its message
            // to the user.
            evt.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("当前集成方案已启用，不可执行该操作。", "ISDimMappingV2Plugin_0", "fi-bcm-formplugin"));
        }
    }
}
