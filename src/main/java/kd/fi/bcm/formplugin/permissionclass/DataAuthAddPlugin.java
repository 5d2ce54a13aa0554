/*
 * Backs a form for granting data permissions in bulk. The user picks users, user groups and
 * permission classes into two entry grids, and the form saves one permission record for each user
 * and class pair. Toolbar items open hidden multi-select basedata fields, beforeF7Select shapes
 * those pickers, and closedCallBack hands the picked rows to setDataEntry, which appends only rows
 * not already present. On OK, saveData queries the bcm_auth_info records already stored for the
 * same model, builds only the missing pairs, batch-saves them and writes operation logs. Each call
 * decides from the show parameter's app id whether it works on a FIDM/FAR model or a report model.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BcmDMLServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.GrantPermUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 新增数据权限：选择多个用户、用户组及权限类并保存授权
 **/
public class DataAuthAddPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
    // 用户
    public static final String USERENTRY = "userentry";
    // 权限类
    public static final String AUTHENTRY = "authentry";
    // 名称
    public static final String NAME = "name";
    // id
    public static final String ID = "id";
    public static final String SHOWNUMBER = "shownumber";
    // 按钮
    public static final String BTN_OK = "btn_ok";
    /**
     * Custom parameter key and field name that hold the report model id, used when the app is
     * neither FIDM nor FAR.
     */
    public static final String MODEL = "model";

    /**
     * Custom parameter key and field name that hold the model id for FIDM and FAR apps.
     */
    public static final String FIDMMODEL = "fidmmodel";
    public static final String MODELTYPE = "fidmmodeltype";
    public static final String APP = "app";
    // 主键字段Id
    private static final String MID = "mid";
    // 用户id
    private static final String USERS = "users";
    /**
     * Dotted id path of the users field, used only in the duplicate-check filter in saveData.
     */
    private static final String USERS_ID = "users.id";
    // 用户类型
    private static final String USERTYPE = "usertype";

    // 用户或用户组
    private static final String EUSERS = "eusers";
    // 用户或用户组类型
    private static final String ETYPE = "etype";
    // 数据权限标识
    private static final String DATA_AUTH = "data_auth";
    // 权限类id
    private static final String AUTHCLASS = "authclass";
    /**
     * Dotted id path of the authclass field, used only in the duplicate-check filter in saveData.
     */
    private static final String AUTHCLASS_ID = "authclass.id";
    // 权限类编码
    private static final String NUMBER = "number";
    // 描述
    private static final String REMARK = "remark";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 工具栏按钮
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1", "addusergroup", "adduser", "deluser", "selectauth", "delauth");
        // 保存按钮
        this.addClickListeners("btn_ok");

        // The three basedata fields are hidden on the form, so registering this plugin as their F7
        // listener lets beforeF7Select attach close callbacks and filters before the pickers open.
        BasedataEdit user = this.getControl("baseuser");
        user.addBeforeF7SelectListener(this);
        BasedataEdit usergroup = this.getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);
        BasedataEdit auth = this.getControl("baseauth");
        auth.addBeforeF7SelectListener(this);
    }

    /**
     * @Description 功能描述: 打开表单前校验是否有报表体系
     **/
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        String parFormId = parameter.getParentFormId();
        // A parent form whose id starts with bcm passes the model under model, and any other
        // parent passes it under fidmmodel; a resulting id of 0 cancels the open with a message.
        long modelId = parFormId.startsWith("bcm") ? LongUtil.toLong(parameter.getCustomParam("model")) : LongUtil.toLong(parameter.getCustomParam(FIDMMODEL));
        if (modelId == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无任何报表体系权限，请联系体系管理员。", "UserSelectUtil_0", "fi-bcm-formplugin",new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // These fields serve only as pickers opened from the toolbar, so their own editors stay
        // hidden.
        this.getView().setVisible(false, "baseauth"); // 隐藏权限类
        this.getView().setVisible(false, "mid"); // 隐藏主键
        this.getView().setVisible(false, "baseuser"); // 隐藏用户
        this.getView().setVisible(false, "baseusergroup"); // 隐藏用户组
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                // The form closes only at the end of a successful saveData; every early return in
                // it leaves the form open.
                this.saveData();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 选择用户组
            case "addusergroup":
                // Clicking the hidden multi-select field opens its picker, and the selection comes
                // back through closedCallBack with the action id baseusergroup.
                MulBasedataEdit userGroup = this.getControl("baseusergroup");
                userGroup.click();
                break;
            // 选择用户
            case "adduser":
                MulBasedataEdit user = this.getControl("baseuser");
                user.click();
                break;
            // 删除用户或用户组
            case "deluser":
                EntryGrid userentry = (EntryGrid) this.getView().getControl(USERENTRY);
                int[] selectRows = userentry.getSelectRows();
                // Deletion acts only on grid rows the user has selected; with none selected a tip
                // is shown and the model is left unchanged.
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "DataAuthAddPlugin_3", "fi-bcm-formplugin",new Object[0]));
                } else {
                    this.getModel().deleteEntryRows(USERENTRY, selectRows);
                }
                break;
            // 选择权限类
            case "selectauth":
                MulBasedataEdit auth = this.getControl("baseauth");
                auth.click();
                break;
            // 删除权限类
            case "delauth":
                // Same selection rule as for the user grid.
                EntryGrid authentry = (EntryGrid) this.getView().getControl(AUTHENTRY);
                int[] select = authentry.getSelectRows();
                if (select.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "DataAuthAddPlugin_3", "fi-bcm-formplugin",new Object[0]));
                } else {
                    this.getModel().deleteEntryRows(AUTHENTRY, select);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @Description 功能描述: 增加数据权限数据保存
     **/
    private void saveData() {
        // Both lists hold every row of each entry grid, not just the selected ones.
        List<DynamicObject> userList = this.getEntrySelectedAndResultList(USERENTRY);
        List<DynamicObject> authList = this.getEntrySelectedAndResultList(AUTHENTRY);
        if (userList.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的用户组/用户。", "DataAuthAddPlugin_0", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        if (authList.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的权限类。", "DataAuthAddPlugin_1", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        // Columns read back from bcm_auth_info; users, authclass and usertype make up the
        // duplicate key built below.
        String selectFields = USERS + "," + AUTHCLASS + "," + USERTYPE + "," + AUTHCLASS + ".number";

        // 查找已经授予的权限的过滤条件
        QFBuilder authInfoFilter = new QFBuilder();
        DynamicObject model;
        // FIDM/FAR saves read the model from fidm_model and narrow the lookup to permission
        // classes of the current app; other apps read bcm_model and filter by model only.
        if (isFIDMorFAR()) {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(FIDMMODEL);
            model = BusinessDataServiceHelper.loadSingle(modelId, "fidm_model");
            authInfoFilter.add(new QFilter(FIDMMODEL, "=", modelId));
            //过滤本应用的权限类
            authInfoFilter.add(new QFilter(AUTHCLASS+".app","=",this.getView().getFormShowParameter().getAppId()));
        } else {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
            model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
            authInfoFilter.add(new QFilter(MODEL, "=", modelId));
        }
        // Rows whose user field is null or has id 0 are left out of the id set, matching the rows
        // buildApprovalAuthority skips.
        authInfoFilter.and(USERS_ID, "in",userList.stream().filter(u -> Objects.nonNull(u.getDynamicObject(EUSERS)) && !Objects.equals(u.getDynamicObject(EUSERS).getLong("id"), 0L)).map(u -> u.getDynamicObject(EUSERS).getLong("id")).collect(Collectors.toSet()));
        // mid on a class row holds the permission class id, as set in setDataEntry.
        authInfoFilter.and(AUTHCLASS_ID, "in",authList.stream().map(a -> a.getLong(MID)).collect(Collectors.toSet()));
        DynamicObjectCollection authorizedFromDB = QueryServiceHelper.query("bcm_auth_info", selectFields, authInfoFilter.toArray());
        // 已经授予权限的键集合
        Set<String> dataAuthRepeatKey = authorizedFromDB.stream().map(d -> String.join(SystemSeparatorChar.S_SPLIT.toString(), d.getString(USERS), d.getString(AUTHCLASS), d.getString(USERTYPE))).collect(Collectors.toSet());
        //过滤已经授予的权限
        List<DynamicObject> authorityList = this.buildApprovalAuthority(userList, authList, dataAuthRepeatKey);
        // Class numbers joined by spaces, so A01 and A02 give "A01 A02"; that same text appears in
        // each user's log line.
        String authComb=authList.stream().map(auth -> auth.getString(NUMBER)).collect(Collectors.joining(" "));
        String opName=ResManager.loadKDString("新增保存", "DataAuthAddPlugin_8", "fi-bcm-formplugin",new Object[0]);
        try {
            // All new records go in one batch call, and the logs below are written only after it
            // returns.
            BcmDMLServiceHelper.batchSave(authorityList);
            // Without a loaded model no operation log is written, but the saved records remain.
            if (Objects.nonNull(model)) {
                String modelNumber;
                // FIDM/FAR models are named in the log by number, report models by shownumber.
                if (isFIDMorFAR()) {
                    modelNumber = (model.getString("number"));
                } else {
                    modelNumber = (model.getString("shownumber"));
                }

                // One log line per user row, with user or user-group wording chosen from etype;
                // each line names the model, that user and all selected classes.
                List<String> opDes = userList.stream().map(user -> {
                    if ("bos_user".equals(user.getString(ETYPE))) {
                        return String.format(ResManager.loadKDString("%1$s %2$s 用户 %3$s 权限类 %4$s 数据权限新增保存成功。", "DataAuthAddPlugin_4", "fi-bcm-formplugin", new Object[0]), modelNumber, model.getString("name"), user.getDynamicObject(EUSERS).getString("name"), authComb);
                    } else {
                        return String.format(ResManager.loadKDString("%1$s %2$s 用户组 %3$s 权限类 %4$s 数据权限新增保存成功。", "DataAuthAddPlugin_6", "fi-bcm-formplugin", new Object[0]), modelNumber, model.getString("name"), user.getDynamicObject(EUSERS).getString("name"), authComb);
                    }
                }).collect(Collectors.toList());
                OperationLogUtil.batchWriteOperationLog(opName, opDes, null, "bcm_data_auth_new");
            }
            // 用户id与编码
            HashMap<Long, String> users = new HashMap<>(userList.size());
            // 权限类id与编码
            HashMap<Long, String> auths = new HashMap<>(authList.size());
            // These maps turn ids on the saved records back into numbers for the data permission
            // log.
            for (DynamicObject user : userList) {
                users.put(user.getLong("eusers.id"), user.getString("eusers.number"));
            }

            for (DynamicObject member : authList) {
                auths.put(member.getLong(MID), member.getString("number"));
            }
            // 只记录报表的数据权限
            if (!isFIDMorFAR()) {
                // One data permission log per newly built record rather than per selected pair, so
                // pairs that were already granted are not logged again; model id, user id and
                // username come from the record itself.
                String bizAppId = getBizAppId();
                ArrayList<DynamicObject> logs = new ArrayList<>(authList.size());
                for (DynamicObject dynamicObject : authorityList) {
                    String permClassNumber = auths.get(dynamicObject.getLong(AUTHCLASS));
                    DynamicObject log = DataPermLogHelper.newDataPermControlLog(
                            dynamicObject.getLong(MODEL),
                            "3",
                            permClassNumber,
                            DataPermLogMultiLangEnum.DataPerm_AddNew.getOperateName(), users.get(dynamicObject.getLong(USERS)), dynamicObject.getString("username"), bizAppId);
                    logs.add(log);
                }
                // Skipped when every pair already existed and nothing was built.
                if (logs.size() > 0) {
                    DataPermLogHelper.batchInsertDataPermLog(logs);
                }
            }
        } catch (KDException e) {
            // Only KDException is caught here. It leads to an error message and a failure log line
            // per user, and the form stays open.
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            if (Objects.nonNull(model)) {
                String modelNumber;
                if (isFIDMorFAR()) {
                    modelNumber = (model.getString("number"));
                } else {
                    modelNumber = (model.getString("shownumber"));
                }

                List<String> opDes = userList.stream().map(user -> {
                    if ("bos_user".equals(user.getString(ETYPE))) {
                        return String.format(ResManager.loadKDString("%1$s %2$s 用户 %3$s 权限类 %4$s 数据权限新增保存失败。", "DataAuthAddPlugin_5", "fi-bcm-formplugin", new Object[0]), modelNumber, model.getString("name"), user.getDynamicObject(EUSERS).getString("name"), authComb);
                    } else {
                        return String.format(ResManager.loadKDString("%1$s %2$s 用户组 %3$s 权限类 %4$s 数据权限新增保存失败。", "DataAuthAddPlugin_7", "fi-bcm-formplugin", new Object[0]), modelNumber, model.getString("name"), user.getDynamicObject(EUSERS).getString("name"), authComb);
                    }
                }).collect(Collectors.toList());
                // Failure lines go to the bcm_analysishelper entity, while success lines go to
                // bcm_data_auth_new.
                OperationLogUtil.batchWriteOperationLog(opName, opDes, null, "bcm_analysishelper");

            }
            return;
        }
        // This runs only on the success path. It does not run after the KDException path or the
        // early returns for an empty user or class list, so those leave the form open.
        this.getView().close();
    }

    /**
     * Builds a new, unsaved bcm_auth_info record for every user row and class row pair whose key
     * is not in the stored set; the initial capacity is only a starting size.
     */
    private List<DynamicObject> buildApprovalAuthority(List<DynamicObject> userList, List<DynamicObject> authList, Set<String> dataAuthRepeatKey) {
        List<DynamicObject> authorityList = Lists.newArrayListWithCapacity(userList.size());
        // 循环用户
        for (DynamicObject user : userList) {
            // 选中的用户或用户组
            DynamicObject userEt = user.getDynamicObject(EUSERS);
            // Rows with no chosen user, or with a primary key of 0, produce no records.
            if (Objects.isNull(userEt) || Objects.equals(userEt.getPkValue(), 0L)){
                continue;
            }
            // 循环权限类，就是实体权限类
            for (DynamicObject auth : authList) {
                // The key must match the one saveData builds: the primary key, mid and etype as
                // strings with the same separator. If any part differed, existing grants would not
                // be recognised and would be built again.
                if (dataAuthRepeatKey.contains(String.join(SystemSeparatorChar.S_SPLIT.toString(), user.getDynamicObject(EUSERS).getPkValue().toString(), auth.getString(MID), user.getString(ETYPE)))) {
                    // 存在，跳过
                    continue;
                }
                // 数据装载
                DynamicObject approvalauthority = BusinessDataServiceHelper.newDynamicObject("bcm_auth_info");
                approvalauthority.set(USERS, user.getDynamicObject(EUSERS).getPkValue());
                approvalauthority.set(USERTYPE, user.getString(ETYPE));
                approvalauthority.set("username", user.getDynamicObject(EUSERS).getString(NAME));
                approvalauthority.set(AUTHCLASS, auth.getLong(MID));
                // The model id comes from the same custom parameter saveData used for its filter,
                // so the stored records and the new ones refer to one model.
                if (isFIDMorFAR()) {
                    Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(FIDMMODEL);
                    approvalauthority.set(FIDMMODEL, modelId);
                } else {
                    Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
                    approvalauthority.set(MODEL, modelId);
                }
                // data_auth is copied from the entry row, which setDataEntry sets to 1 for new
                // class rows.
                approvalauthority.set(DATA_AUTH, auth.getInt(DATA_AUTH));
                authorityList.add(approvalauthority);
            }
        }
        return authorityList;
    }

    /**
     * Returns the whole entry collection from the model; grid selection plays no part, despite the
     * method name.
     */
    private List<DynamicObject> getEntrySelectedAndResultList(String entityid) {
        return this.getModel().getEntryEntity(entityid);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // The user and user group pickers skip the base class handling, while every other field,
        // including baseauth, goes through it first.
        String name = evt.getProperty().getName();
        if (!"baseuser".equals(name) && !"baseusergroup".equals(name)) {
            super.beforeF7Select(evt);
        }
        if ("baseuser".equals(name) || "baseusergroup".equals(name)) {
            // The callback's action id is the field name, which closedCallBack uses to route the
            // returned rows.
            CloseCallBack closeCallBack = new CloseCallBack(this, name);
            evt.getFormShowParameter().setCloseCallBack(closeCallBack);
            evt.getFormShowParameter().setHasRight(true);
            // The picker is told to merge rows and, from global parameter P006, whether the org
            // base admin setting applies.
            evt.getFormShowParameter().setCustomParam("ismergerows", true);
            evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", ConfigServiceHelper.getGlobalBoolParam("P006"));
        }
        if ("baseauth".equals(name)) {
            List<QFilter> afList = Lists.newArrayListWithExpectedSize(10);
            // FIDM/FAR classes are limited to the current model and the current app.
            if (isFIDMorFAR()) {
                QFilter qFilter = new QFilter(FIDMMODEL, "=", Long.valueOf(getView().getFormShowParameter().getCustomParam(FIDMMODEL).toString()));
                QFilter appFilter=new QFilter(APP,"=",getView().getFormShowParameter().getAppId());
                afList.add(qFilter);
                afList.add(appFilter);
            } else {
                QFilter qFilter = new QFilter(MODEL, "=", Long.valueOf(getView().getFormShowParameter().getCustomParam(MODEL).toString()));
                //开启了分配权限，则过滤当前人具备的权限类
                if (ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm") && !PermissionServiceImpl.getInstance(LongUtil.toLong(getView().getFormShowParameter().getCustomParam(MODEL).toString())).isAdmin()) {
                    Set<Long> permClass = GrantPermUtil.getPermClass(Long.valueOf(getView().getFormShowParameter().getCustomParam(MODEL).toString()));
                    if (CollectionUtils.isNotEmpty(permClass)) {
                        afList.add(new QFilter(ID, "in", permClass));
                    } else {
                        //没有可分配的权限类时不显示任何权限类
                        afList.add(new QFilter("1", "!=", 1));
                    }
                }
                afList.add(qFilter);
            }
            // The model filter is always in the list; the grant-permission filter is added only in
            // the case above.
            evt.setCustomQFilters(afList);
            CloseCallBack closeCallBack = new CloseCallBack(this, name);
            evt.getFormShowParameter().setCloseCallBack(closeCallBack);
            evt.getFormShowParameter().setHasRight(true);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Routes by the action id set in beforeF7Select; the base type passed here becomes the
        // etype stored on user rows.
        switch (actionId) {
            case "baseuser":
                this.setDataEntry(((ListSelectedRowCollection) (evt.getReturnData())), "bos_user", USERENTRY);
                break;
            case "baseusergroup":
                this.setDataEntry(((ListSelectedRowCollection) (evt.getReturnData())), "bos_usergroup", USERENTRY);
                break;
            case "baseauth":
                this.setDataEntry(((ListSelectedRowCollection) (evt.getReturnData())), "bcm_permissionclass", AUTHENTRY);
                break;
            default:
                break;
        }
    }

    /**
     * 将选中的用户、用户组或权限类带入分录。
     *
     * @param returnData 选中的数据
     * @param baseType 基础资料类型
     * @param dataType 分录标识
     */
    private void setDataEntry(ListSelectedRowCollection returnData, String baseType, String dataType) {
        // Null return data leaves the grid unchanged.
        if (returnData == null) {
            return;
        }
        EntryGrid userentry = (EntryGrid) this.getControl(dataType);
        // 获取表格之前选定的行
        int[] selectRows = userentry.getSelectRows();
        // 获取表格已有的唯一性序字段
        ArrayList<Object> oids = this.getOldDisNumbers(dataType);
        Set<Integer> listRows = new HashSet<>(returnData.size());
        //用户时为true,权限类时false
        boolean isUserEntry = Objects.equals(dataType, USERENTRY);
        // 返回的权限类number和remark,key为权限类Id
        Map<Long, Pair<String, String>> permClassIdWithNumberName = isUserEntry ? new HashMap<>(1) : QueryServiceHelper.query("bcm_permissionclass", "id,number,remark", new QFBuilder("id", "in", returnData.stream().map(p -> ConvertUtil.convertObjToLong(p.getPrimaryKeyValue())).collect(Collectors.toList())).toArray()).stream().collect(Collectors.toMap(p -> p.getLong("id"), p -> Pair.onePair(p.getString("number"), p.getString("remark"))));
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(dataType);
        for (ListSelectedRow row : returnData) {
            if (!oids.contains(row.getPrimaryKeyValue())) {
                DynamicObject dynamicObject = entryEntity.addNew();
                if (isUserEntry) {
                    dynamicObject.set(ETYPE, baseType);
                    // The user or group is held as an in-memory object carrying only id and name,
                    // which serves the display, the duplicate check and the saved record.
                    DynamicObject user = BusinessDataServiceHelper.newDynamicObject(baseType);
                    user.set(ID, row.getPrimaryKeyValue());
                    user.set(NAME, row.getName());
                    dynamicObject.set(EUSERS, user);
                } else {
                    Pair<String, String> permClassNumberName = permClassIdWithNumberName.get(ConvertUtil.convertObjToLong(row.getPrimaryKeyValue()));
                    dynamicObject.set(NUMBER, permClassNumberName.p1);
                    dynamicObject.set(REMARK, permClassNumberName.p2);
                    // New class rows start with data_auth 1, which buildApprovalAuthority copies
                    // into the saved record.
                    dynamicObject.set(DATA_AUTH, 1);
                    dynamicObject.set(MID, row.getPrimaryKeyValue());
                }
                // 记录新增的行索引
                listRows.add(entryEntity.size() - 1);
            }
        }
        // The grid is refreshed before selecting, so it already shows the new rows.
        this.getView().updateView(dataType);
        setDefaultSelectRows(userentry, listRows, selectRows);
    }

    /**
     * 功能描述: 获取表格里原数据的唯一性字段（权限类id，用户id）
     *
     * @param dataType 分录标识
     * @return 已有的id
     */
    private ArrayList<Object> getOldDisNumbers(String dataType) {
        ArrayList<Object> ids = Lists.newArrayListWithExpectedSize(10);
        // User rows contribute the user or group primary key, skipping empty ones, and class rows
        // contribute mid read as a long.
        this.getModel().getDataEntity(true).getDynamicObjectCollection(dataType).forEach(p -> {
            if (USERENTRY.equals(dataType)) {
                DynamicObject eusers = p.getDynamicObject(EUSERS);
                if (Objects.nonNull(eusers) && !Objects.equals(eusers.getPkValue(), 0L)){
                    ids.add(eusers.getPkValue());
                }
            } else {
                ids.add(p.getLong(MID));
            }
        });
        return ids;
    }

    /**
     * 功能描述: 选中新增的行及原先选中的行
     *
     * @param entryGrid 表格
     * @param listRows 新增的行索引
     * @param selectRows 原先选中的行
     */
    private void setDefaultSelectRows(EntryGrid entryGrid, Set<Integer> listRows, int[] selectRows) {
        // Merges the previous selection into the new rows, and the set drops duplicates. Example:
        // an earlier selection {1} and new rows {3,4} end with rows 1, 3 and 4 selected.
        for (int selectRow : selectRows) {
            listRows.add(selectRow);
        }
        if (listRows.size() == 0) {
            return;
        }
        int[] rows = new int[listRows.size()];
        int index = 0;
        for (Integer row : listRows) {
            rows[index++] = row;
        }
        // The focus row is the first in the set's iteration order, which need not be the lowest
        // index.
        entryGrid.selectRows(rows, rows[0]);
    }

    /**
     * 功能描述: 返回报表体系实体
     *
     * @return java.lang.String
     */
    private String getModelEntity() {
        // modeltype 2 maps to epm_model; any other value, including a missing one, maps to
        // bcm_model.
        String modeltype = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
        if ("2".equals(modeltype)) {
            return "epm_model";
        }
        return "bcm_model";
    }
    /**
    * @Description 功能描述: 当前应用是否为FIDM或FAR
    */
    private boolean isFIDMorFAR(){
        // Compared with each enum's appnum; an app id matching neither sends the callers down the
        // report model path.
        String appId=getView().getFormShowParameter().getAppId();
        return Objects.equals(ApplicationTypeEnum.FIDM.appnum, appId)|| Objects.equals(ApplicationTypeEnum.FAR.appnum, appId);
    }
}
