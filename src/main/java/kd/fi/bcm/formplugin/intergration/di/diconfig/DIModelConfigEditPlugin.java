/*
 * Drives the edit form for one DI model configuration: the user picks a data center, an
 * application type and a source model, and the form checks and saves the record. On a new record
 * the data-center list is rebuilt with the value cleared, and the environment URL comes from the
 * current request. On load the lists are rebuilt with the stored values kept. Field changes
 * cascade. A new data center clears the app type and model fields, a new app type rebuilds the
 * model list, and a chosen model is split into number and name. The page cache holds the
 * same-data-source flag and account-id-to-name pairs between these events, and the save hook reads
 * the cached name back.
 */
package kd.fi.bcm.formplugin.intergration.di.diconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.enums.NgModelTypeEnum;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.intergration.scheme.ISNgModelEditPlugin;

/**
 * di模型配置 表单插件
 */
public class DIModelConfigEditPlugin extends AbstractBasePlugIn implements IOperationLog, BeforeF7SelectListener {

    /**
     * Used only when the data-center lookup in setDataCenterItems throws.
     */
    private static final Log LOG= LogFactory.getLog(ISNgModelEditPlugin.class);

    //保存按钮
    private static final String BTN_SAVE = "btn_save";
    //连接标识
    private static final String CONNECTTAG = "connecttag";
    //数据中心
    private static final String DATACENTER = "datacenter";
    //应用类型
    private static final String APPTYPE = "apptype";
    //选择体系
    private static final String MODELSELECTED = "modelselected";
    //环境地址
    private static final String USERURL = "userurl";
    //数据中心名称
    private static final String DATACENTERNAME = "datacentername";
    //源体系标识
    private static final String MODELNUM = "modelnum";
    //源体系名称
    private static final String MODELNAME = "modelname";
    //  模型是否同一数据源  是 true 否false
    private static final String IS_SAME_DATA_SOURCE = "is_same_data_source";
    //  返回结果 成功
    private static final String SUCCESS = "success";
    //  数据是否加载过
    private static final String ISLOAD = "isLoad";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CONNECTTAG);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新建数据构建数据中心下拉框
        setDataCenterItems("1");
        //环境地址
        getModel().setValue(USERURL, RequestContext.get().getClientFullContextPath());
        // The URL is locked here and set again from the request in beforeBindData when the source
        // is a Save.
        this.getView().setEnable(false,USERURL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In view mode the save button is disabled, so a read-only form cannot submit.
        if (OperationStatus.VIEW.equals( this.getView().getFormShowParameter().getStatus())){
            //保存按钮不可点
            this.getView().setEnable(false,BTN_SAVE);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 1、根据应用类型，进行体系的初始化
        String appType = (String) getModel().getValue(APPTYPE);
        // 2、展示数据中心名称
        // 更新对应的数据中心值
        setDataCenterItems("2");
        // This works only because mode "2" kept DATACENTER. Otherwise setModelItems would show the
        // "fill data center first" tip and blank the app type.
        setModelItems(appType);
        //表单是第一次加载时
        this.getPageCache().put(ISLOAD, "true");

        // The stored data center is compared with the logged-in account id. Equal means the same
        // data source. The other branch leaves the cached flag as it is.
        String dataCenter = (String) getModel().getValue(DATACENTER);
        String accountId = RequestContext.get().getAccountId();
        if (accountId.equals(dataCenter)) {
            // 相同数据源
            getPageCache().put(IS_SAME_DATA_SOURCE,"true");
        } else {
            // Looks for bcm_isscheme rows on this config's model whose issrcmodel is this record's
            // id. Any hit locks connection tag, app type, data center and URL, so a referenced
            // config cannot be re-pointed.
            QFilter qfModel = new QFilter("model", "=",((DynamicObject) getModel().getValue("model")).getLong("id"));
            QFilter qfId=new QFilter("issrcmodel","=",(Long) getModel().getValue("id"));
            DynamicObject[] exists = BusinessDataServiceHelper.load("bcm_isscheme",
                    "name", new QFilter[]{qfModel,qfId});
            if (exists.length > 0){
                this.getView().setEnable(false, CONNECTTAG, APPTYPE, DATACENTER, USERURL);
            }
            reSetModelSelectedCaption(appType);
        }

    }

    /**
     * Relabels the model field from the app type: CM and FR models show "source model code", a BG
     * model shows "source dataset code", and any other value leaves the caption alone.
     */
    private void reSetModelSelectedCaption(String type) {
        ComboEdit modelSelected =(ComboEdit)this.getControl(MODELSELECTED);
        // 原数据源切换字段名称
        if (NgModelTypeEnum.NGCMMODEL.getCode().toString().equals(type) ||
                NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
            modelSelected.setCaption(new LocaleString(ResManager.loadKDString("源体系编码", "DINgModelEditPlugin_0",
                    "fi-bcm-formplugin",new Object[0])));
        } else if (NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(type)) {
            modelSelected.setCaption(new LocaleString(ResManager.loadKDString("源数据集编码", "DINgModelEditPlugin_1",
                    "fi-bcm-formplugin",new Object[0])));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dispatches on the changed field's name. Fields not listed are ignored.
        String key = e.getProperty().getName();
        switch (key) {
            case DATACENTER:
                //  1、数据中心变化；变更模型选择；
                //  2、判断两个环境的值是否一致
                checkDataCenter(e);
                break;
            case APPTYPE:
                //  选择应用;触发源体系下拉框为赋值
                //  1、更新源体系下拉列表
                String type =
                        e.getChangeSet()[0].getNewValue() == null ? "" : String.valueOf(e.getChangeSet()[0].getNewValue());
                setModelItems(type);
                break;
            case MODELSELECTED:
                //  选择体系;触发源体系名称下拉框的赋值
                //  1、更新模型名称
                setNameNumber(e);
                break;
            case USERURL:
                //  环境地址变化；重新加载数据中心列表；
                setDataCenterItems("1");
                break;
        }
    }

    /**
     * Only delegates to the base class. The click listener on the connection tag adds no handling
     * of its own here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * The combo value is built by setModelItems as "shownumber:name". For example, "M01:Group"
     * sets number M01 and name Group. Only the first two pieces of the split are used, so
     * "M01:A:B" gives name "A". A cleared selection returns without touching either field.
     */
    private void setNameNumber(PropertyChangedArgs e) {
        String modelSelected =
                e.getChangeSet()[0].getNewValue() == null ? null : (String) e.getChangeSet()[0].getNewValue();
        if (null == modelSelected){
            return;
        }
        String[] split = modelSelected.split(":");
        String shownumber = split[0];
        String name = split[1];

        //  赋值对应的编码和名称
        getModel().setValue(MODELNUM, shownumber);
        getModel().setValue(MODELNAME, name);
    }

    /**
     * 获取模型列表，并处理下拉框
     *
     * @param type 类型
     */
    private void setModelItems(String type) {
        // An empty type (for example a cleared app type) leaves the model list untouched.
        if (StringUtils.isEmpty(type)) {
            return;
        }
        Object dataCenter = getModel().getValue(DATACENTER);
        // The model list depends on the data center. Without one, the app type is blanked so the
        // user chooses the data center first.
        if (dataCenter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“数据中心”。", "DINgModelEditPlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
            getModel().setValue(APPTYPE, "");
            return;
        }
        // The caption is relabelled only when the cache does not say "true"; a missing flag counts
        // as a different source.
        boolean isSameDataSource=checkIsSameDataSource();
        if (!isSameDataSource) {
            reSetModelSelectedCaption(type);
        }

        // Only CM and FR types fill the model list from bcm_model. Any other type keeps the
        // current items.
        if (NgModelTypeEnum.NGCMMODEL.getCode().toString().equals(type) ||
                NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
            // Starts from the CM report type and swaps in RPT when the type is FR, so an FR pick
            // queries twice.
            Map<String, Object> models = getModels(new String[]{ApplicationTypeEnum.CM.index});
            if (NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(type)) {
                models = getModels(new String[]{ApplicationTypeEnum.RPT.index});
            }
            List<ComboItem> comboItems = new ArrayList<>(16);
            // Caption and value are both "shownumber:name". The order follows HashMap iteration,
            // so the list is not sorted.
            models.values().forEach(x->{
                Map<String ,String> modelMap=(Map<String ,String>) x;
                String value=modelMap.get("shownumber")+":"+modelMap.get("name");
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(value));
                comboItem.setValue(value);
                comboItems.add(comboItem);
            });
            ComboEdit comboEdit = (ComboEdit) this.getControl(MODELSELECTED);
            comboEdit.setComboItems(comboItems);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        // The lookup is cancelled until an app type is set. BG and FR point the lookup form at
        // their application, and CM leaves its app id as is.
        String appType=(String) getModel().getValue(APPTYPE);
        if (StringUtils.isEmpty(appType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“应用”。", "DINgModelEditPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
            arg0.setCancel(true);
            return;
        }
        if (NgModelTypeEnum.NGBGMODEL.getCode().toString().equals(appType)) {
            arg0.getFormShowParameter().setAppId(ApplicationTypeEnum.BGMD.getAppnum());
        } else if (NgModelTypeEnum.NGFRMODEL.getCode().toString().equals(appType)) {
            arg0.getFormShowParameter().setAppId(ApplicationTypeEnum.RPT.getAppnum());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        // Save checks run in order: four required fields, a unique connection tag, the model
        // check, then the data-center name is copied in. Any failure cancels the save.
        if (source instanceof Save) {
            // 1、判断连接标识是否存在
            String accountId = (String) getModel().getValue(DATACENTER);
            String connecttag = (String) getModel().getValue(CONNECTTAG);
            String appType = (String) getModel().getValue(APPTYPE);
            String modelSelected = (String) getModel().getValue(MODELSELECTED);
            if (StringUtils.isEmpty(accountId) || StringUtils.isEmpty(connecttag) ||
                    StringUtils.isEmpty(appType) || StringUtils.isEmpty(modelSelected)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“连接标记”、“数据中心”、" +
                        "“应用”、“选择体系”。", "DINgModelEditPlugin_4", "fi-bcm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            QFilter qfConnect=new QFilter(CONNECTTAG,"=",connecttag);
            Long curId=(Long) getModel().getValue("id");
            // A new record has no id yet, so 0 is used. Every stored record with the same tag then
            // counts as a clash.
            curId=curId==null?0L:curId;
            QFilter qfId=new QFilter("id","!=",curId);
            // For example, editing record 5 with tag "A" clashes only if some other di_isngmodel
            // row also has tag "A".
            boolean exists = QueryServiceHelper.exists("di_isngmodel",new QFilter[]{qfConnect,qfId});
            if (exists){
                this.getView().showTipNotification(ResManager.loadKDString("连接标记已存在。", "DINgModelEditPlugin_5",
                        "fi-bcm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // 2、校验体系是否存在
            String exist=checkModelExist();
            // checkModelExist returns SUCCESS as written, so this step does not cancel the save.
            if (!SUCCESS.equals(exist)){
                e.setCancel(true);
                return;
            }
            //  更新缓存中的数据中心的名称
            getModel().setValue(DATACENTERNAME,this.getPageCache().get(accountId));
        }
    }
    /**
     * 检测体系是否存在
     *
     * @return  固定返回 success
     */
    private String checkModelExist() {
        return SUCCESS;
    }

    /**
     * Only the exact string "true" counts as the same data source.
     */
    private boolean checkIsSameDataSource() {
        String sameDataSource=(String)getPageCache().get(IS_SAME_DATA_SOURCE);
        return "true".equals(sameDataSource);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object source=e.getSource();
        // A failed or missing operation result keeps the form open. On success the parent view
        // shows the notice, because this form closes next.
        if (source instanceof Save && e.getOperationResult() != null && e.getOperationResult().isSuccess()){
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "DINgModelEditPlugin_8", "fi-bcm-formplugin",new Object[0]));
            this.getView().close();
        }
    }

    /**
     * Throws when the user has no permitted models, which aborts the calling event. beforeBindData
     * calls it, so the form never binds data for such a user.
     */
    private void checkPermByCur() {
        Set<Long> modelids = MemberPermHelper.getLimitedModelListByUser();
        if (modelids.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_17",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        checkPermByCur();
        Object source=e.getSource();
        // When binding is triggered by Save, the URL is refreshed from the current request so the
        // saved record holds the present environment.
        if (source instanceof Save){
            //  在数据保存时需要再次更新当前环境到模型中；防止多次变更
            getModel().setValue(USERURL,RequestContext.get().getClientFullContextPath());
        }
    }

    /**
     *  数据中心值变化时，清除所有模型选择值
     * @param e 切换事件
     */
    private void checkDataCenter(PropertyChangedArgs e) {
        // Model choices belong to the old data center, so they are cleared. updateView then shows
        // the blanks.
        getModel().setValue(APPTYPE,null);
        getModel().setValue(MODELSELECTED,null);
        getModel().setValue(MODELNAME,null);
        getModel().setValue(MODELNUM,null);
        this.getView().updateView();
        // A cleared data center gives String.valueOf(null) = "null", which never matches the
        // account id, so the flag becomes "false".
        String id = String.valueOf(e.getChangeSet()[0].getNewValue());
        String accountId = RequestContext.get().getAccountId();
        if (!accountId.equals(id)) {
            getPageCache().put(IS_SAME_DATA_SOURCE,"false");
        } else {
            getPageCache().put(IS_SAME_DATA_SOURCE,"true");
        }
    }

    /**
     * 获取并设置数据中心
     *
     * @param showType 1  清空数据中心值后构建列表  2  保留数据中心值构建列表
     */
    private void setDataCenterItems(String showType) {
        // Mode "1" clears the value, mode "2" keeps it. Either way the list holds only the current
        // login account. On any exception the tip is shown, the error is logged and the list is
        // left as it was.
        if ("1".equals(showType)) {
            getModel().setValue(DATACENTER,null);
        }
        try {
            String tenantId = RequestContext.get().getTenantId();
            List<Account> allAccounts = AccountUtils.getAllAccounts(tenantId);
            String accountId = RequestContext.get().getAccountId();
            List<ComboItem> comboItems = new ArrayList<>(16);
            // 只获取当前登录账套ID的数据底座
            for (Account account : allAccounts) {
                if (!accountId.equals(account.getAccountId())){
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(account.getAccountName()));
                comboItem.setValue(account.getAccountId());
                comboItems.add(comboItem);
                // The save hook later reads this cached name by account id to fill DATACENTERNAME.
                this.getPageCache().put(account.getAccountId(),account.getAccountName());
            }
            final ComboEdit comboEdit = (ComboEdit) this.getControl(DATACENTER);
            comboEdit.setComboItems(comboItems);
            
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。",
                    "DINgModelEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
            LOG.error("DINgModelEditPlugin get data center error",e);
        }
    }

    /**
     * 获取业务实体编码
     *
     * @return 业务实体编码
     */
    @Override
    public String getBizEntityNumber() {
        // The same entity is queried for the connection-tag clash on save.
        return "di_isngmodel";
    }

    /**
     * 获取业务应用id
     *
     * @return 业务应用id
     */
    @Override
    public String getBizAppId() {
        return "";
    }

    /**
     * 记录日志
     *
     * @param opName      操作名
     * @param opDescriotion 操作描述
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {

    }

    /**
     * Users with full permission on bcm_model get an always-true filter; others are limited to
     * their permitted model ids. The results are keyed by model number, and each value is a map of
     * shownumber, name and reporttype. A repeated number keeps the last row loaded.
     */
    private Map<String, Object> getModels(String[] apptypes) {
        HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs(
                LongUtil.toLong(RequestContext.get().getUserId()), "bcm_model");
        QFilter qf =
                result.hasAllDimObjPerm() ? new QFilter("1", "=", 1) : new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
        QFilter reporttype = new QFilter("reporttype", "in", apptypes);
        DynamicObject[] modelDyns =
                BusinessDataServiceHelper.load("bcm_model", "number,shownumber,name,reporttype", new QFilter[] {qf, reporttype});
        Map<String, Object> models = new HashMap<>(modelDyns.length);
        for (DynamicObject d : modelDyns) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("shownumber", d.getString("shownumber"));
            map.put("name", d.getString("name"));
            map.put("reporttype", d.getString("reporttype"));
            models.put(d.getString("number"), map);
        }
        return models;
    }
}
