/*
 * Creates and edits extension-dimension members in a form: level-2 business-group members and
 * level-3 field members, both stored in bcm_structofextend. The first save of a new member
 * validates code and name, caps the field members of each data type under the parent, picks a free
 * mapped column, and then writes a companion bcm_membofextend record and the tree member in one
 * transaction. Later saves, and saves in EDIT status, go through saveEditMemberData, which also
 * updates the shared copies whose copyfrom is the member. State passes between requests through
 * the page cache: model and dimension ids, newID after the first save, the enum combo map, the
 * chosen custom properties (rowidList) and the JSON of associated multi-dimension members. A
 * separate toolbar action repairs a field member whose mapped column prefix does not match its
 * data type and moves any stored values into the new column.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 拓展维度成员新增插件
 *
 */
public class ExtDimMemberEdit extends DimensionMemberBaseEdit implements BeforeF7SelectListener {
    /**
     * Used only by the catch blocks of the save transactions, which log the failure before rolling
     * back.
     */
    private static Log LOG = LogFactory.getLog(ExtDimMemberEdit.class);
    /**
     * Prefixes of mapped column names; extDimDataCheck appends a 1-based index, so the third text
     * column is built as "textext3".
     */
    private static final String textPrefix = "textext" ;
    private static final String numPrefix = "numext"  ;
    private static final String datePrefix = "dateext" ;
    private static final String DATA_TYPE = "datatype" ;
    /**
     * Page-cache key under which the enum combo index-to-id map is stored in serialized form.
     */
    private static final String INDEXTOIDS = "indexToIds" ;
    /**
     * Page-cache key for the member id passed in the show parameter.
     */
    private static final String MEMBERKEY = "memberid" ;
    /**
     * Custom parameter set to "true" on the page that openNewPage opens.
     */
    protected static final String ISEXTDIM = "isExtDim";
    protected static final String ASSO_DIM = "assodimension";
    protected static final String ASSO_MEMBER = "assomember";
    /**
     * Toolbar item that clears both the associated dimension and its members, including the cached
     * member JSON.
     */
    protected static final String CLEAR_DIM = "cleardim";
    protected static final String ASSO_DIM_MEMBER = "assodimmember";
    /**
     * Entry collection on a member that holds its associated multi-dimension members;
     * setAssoDimMemberValue rebuilds it on each save.
     */
    protected static final String ENTRY_ENTITY_ASSO = "entryentityasso";
    /**
     * Maps combo values "1", "2", ... to enum item ids. Only getValueItemIdMap fills it, from the
     * page cache, so every reader calls that method first.
     */
    private Map<String, Long> indexToIds;
    /**
     * Type keys passed to extDimDataCheck; each one selects the group of data types counted
     * against a limit and the column prefix used.
     */
    private static final String EXTFIELD_NUM = "ExtField_Num" ;
    private static final String EXTFIELD_TEXT = "ExtField_Text" ;
    private static final String EXTFIELD_DATE = "ExtField_Date" ;
    /**
     * Used with matches(), so the whole code must fit: the first character is a letter or digit,
     * and the rest are letters, digits or underscores.
     */
    private static Pattern pattern = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_]*");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar items; keys not handled here fall through to the base class at the
        // end.
        String key = evt.getItemKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Model id used for the permission check and for the cache-clear message sent after the
        // first save.
        Long modelId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        if ("bar_save".equals(key)) {
            if ("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString())) {
                // newID in the page cache means this page already created its member, so a second
                // save in ADDNEW status becomes an edit of that record instead of another insert.
                if (StringUtils.isEmpty(getPageCache().get("newID"))) {
                    DynamicObject dynamicObject = saveNewMemberData();
                    // saveNewMemberData returns null when validation or the limit checks fail; the
                    // page then stays unsaved and no cache entry is written.
                    if(dynamicObject != null){
                        getPageCache().put("newID", dynamicObject.get("id").toString());
                        adjustViewControlStatus(dynamicObject);
                        // Tells other readers to drop their cached bcm_structofextend members for
                        // this model so the new member is seen.
                        MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId),"bcm_structofextend");
                    }
                }else {
                    // Setting the id parameter lets saveEditMemberData load the record created by
                    // the first save.
                    getView().getFormShowParameter().setCustomParam("id", getPageCache().get("newID"));
                    saveEditMemberData();
                }
            } else if ("EDIT".equals(formShowParameter.getStatus().toString())) {
                saveEditMemberData();
            }
        } else if ("baritemaddlevel".equals(key)) {
            Long userId = LongUtil.toLong(RequestContext.get().getCurrUserId());
            String bizAppId = getBizAppId();
            // Permission is checked before anything else, and before the unsaved-changes prompt.
            BcmFunPermissionHelper.checkPerm(key, "bcm_dimensionmembertree", modelId, userId, bizAppId);
            // Only dirty fields trigger the prompt; the switch is then left to the confirm
            // callback with id chengepage instead of happening here.
            if (getModel().getDataChanged() && !getModel().getDataEntity().getLastDirty().isEmpty()) {
                getView().showConfirm(ResManager.loadKDString("数据已经改变，是否跳转至新页面？", "DimensionMemberBaseEdit_7", "fi-bcm-formplugin",
                    new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("chengepage", this));
                return;
            }
            openNewPage(key);
        } else if ("bar_close".equals(key)) {
            // On close, the custom property ids saved on the member are compared with the
            // selection in rowidList to detect unsaved property changes.
            List<String> oldIds = new ArrayList<>(16);
            String id = "";
            // A new page uses the id from its first save; newID is absent if nothing was saved
            // yet.
            if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
                id = getPageCache().get("newID");
            } else {
                id = (String)getView().getFormShowParameter().getCustomParam("id");
            }
            DynamicObjectCollection docs = queryProperty(id);
            if(docs.size() > 0){
                // The first getDefinedProperty().size() columns of the first row are read by
                // position; empty values and "0" mean no property is set.
                for (int i = 0; i < getDefinedProperty().size(); i++) {
                   String property = docs.get(0).getString(i);
                   if(StringUtils.isNotEmpty(property) && !"0".equals(property)){
                       oldIds.add(property);
                   }
                }
            }
            String rowidList = getPageCache().get("rowidList");
            if(StringUtils.isNotEmpty(rowidList)){
                // Each cached entry has a rowid of the form "valueId,fieldKey" and a display text.
                List<Map<String, String>> newIds = SerializationUtils.fromJsonString(rowidList, List.class);
                // Example: saved ids [101, 102] against cached rowids "101,dpropertyid1" and
                // "103,dpropertyid2". The counts match, but 103 is not saved, so the loop below
                // shows the save_comfirm prompt instead of closing.
                if(oldIds.size() != newIds.size()){
                    getView().showConfirm(ResManager.loadKDString("已选自定义属性值修改后未保存，是否继续退出？", "DimensionMemberBaseEdit_5", "fi-bcm-formplugin",
                            new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_comfirm", this));
                    return;
                }
                for (Map<String, String> map : newIds) {
                    if (!oldIds.contains(map.get("rowid").split(",")[0])) {
                        getView().showConfirm(ResManager.loadKDString("已选自定义属性值修改后未保存，是否继续退出？", "DimensionMemberBaseEdit_5",
                                        "fi-bcm-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("save_comfirm", this));
                        return;
                    }
                }
            }
            getView().close();
        } else if ("datatypecorrect".equals(key)) {
            dataTypeCorrectOfMappingError();
        } else if (CLEAR_DIM.equals(key)) {
            getModel().setValue(ASSO_DIM, null);
            getModel().setValue(ASSO_MEMBER, null);
            getPageCache().remove(ASSO_MEMBER);
        } else {
            super.itemClick(evt);
        }
    }

    /**
     * 保存新增成员后，锁定不可再修改的字段
     *
     * @param dynamicObject
     */
    private void adjustViewControlStatus(DynamicObject dynamicObject) {
        // After the first save the code, parent, storage type and group type no longer change. A
        // group member also locks its data type, while a field member keeps its data type
        // editable. Clearing the dirty flag stops the close and add-level actions from prompting.
        int level = dynamicObject.getInt("level");
        if(level == 2){
            getView().setEnable(false,"number","parentname","storagetype","datatype","grouptype");
        }
        if(level == 3){
            getView().setEnable(false,"number","storagetype","parentname","grouptype");
        }
        getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * 保存在数据库中
     *
     * @return
     */
    private DynamicObject[] saveInExtDimMemb() {
        // Creates the companion bcm_membofextend record whose id saveNewMemberData stores in the
        // tree member's member field. dimensionID must be a numeric string, or Long.parseLong
        // throws.
        DynamicObject extDimMemb = BusinessDataServiceHelper.newDynamicObject("bcm_membofextend");
        extDimMemb.set("name", getModel().getValue("name"));
        extDimMemb.set("number", getModel().getValue("number"));
        extDimMemb.set("simplename", getModel().getValue("simplename"));
        extDimMemb.set("dimension", Long.parseLong((String) getView().getFormShowParameter().getCustomParam("dimensionID")));
        extDimMemb.set("model", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        extDimMemb.set("creator", currUserId);
        extDimMemb.set("createtime", date);
        extDimMemb.set("modifier", currUserId);// 修改人
        extDimMemb.set("modifytime", date);// 修改时间
        // New records start with status "C" and enable "1", the same values that saveNewMemberData
        // gives the tree member.
        extDimMemb.set("status", "C");
        extDimMemb.set("enable", "1");
        return SaveServiceHelper.save(new DynamicObject[]{extDimMemb});
    }

    /**
     * 重写父类的方法，返回拓展维度的树
     *
     * @return 拓展维度的树
     */
    @Override
    protected String getTreeModelType() {
        // The base class builds its tree from this entity.
        return "bcm_structofextend";
    }

    /**
     * 重写父类的方法
     * <p>
     * 新增情况下，设置数据实体的信息
     * 修改情况下，从网页回调读取属性。
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // level is required in both states: "2" is a business-group member and "3" is a field
        // member. level.equals throws if the parameter is missing.
        String level = (String) formShowParameter.getCustomParam("level");
        String parName = getParentName(formShowParameter);
        // Ids go into the page cache because later requests (afterBindData, extDimDataCheck,
        // searchProperty) read them from there.
        getPageCache().put(dimensionKey, (String) formShowParameter.getCustomParam("dimensionID"));
        getPageCache().put(MEMBERKEY, (String) formShowParameter.getCustomParam("id"));

        getPageCache().put("KEY_MODEL_ID", (String) formShowParameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue("dimension", formShowParameter.getCustomParam("dimensionID"));
        getModel().setValue("model", formShowParameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue("id", formShowParameter.getCustomParam("id"));
        getModel().setValue("member", formShowParameter.getCustomParam("member"));
        if ("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString())) {
            // A new group member is a label with text data type; data type, storage type and
            // parent are locked, and the group type is copied only when the caller passed one.
            if (level.equals("2")) {
                getView().setVisible(false, "exchange", "entryrate", "value");
                getView().setEnable(false, DATA_TYPE, "storagetype", "parentname", "baritemaddlevel", "isaccountoffset");
                getModel().setValue("parentname", parName);
                getModel().setValue("storagetype", StorageTypeEnum.LABEL.getOIndex());
                getModel().setValue(DATA_TYPE, DataTypeEnum.TXT.getOIndex());
                Object grouptype = formShowParameter.getCustomParam("grouptype");
                if(!Objects.isNull(grouptype)){
                    getModel().setValue("grouptype", grouptype);
                }
            }
            // A new field member is a storage member that inherits its group type from the caller;
            // its data type stays editable.
            if (level.equals("3")) {
                getView().setVisible(false, "isparticipmerge", "isaccountoffset", "grouptype", "value");
                getView().setEnable(false, "storagetype", "parentname", "baritemaddlevel");
                getModel().setValue("parentname", parName);
                getModel().setValue("storagetype", StorageTypeEnum.STORAGE.getOIndex());
                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));
            }
            // Builds the custom property tree for the dimension before the base class refreshes
            // its members.
            searchProperty();
            refreshMembers();
        }
        // In EDIT status the fields are filled from the show parameters, not by reading the record
        // again.
        if ("EDIT".equals(getView().getFormShowParameter().getStatus().toString())) {
            getModel().setValue("name", formShowParameter.getCustomParam("name"));
            getModel().setValue("number", formShowParameter.getCustomParam("number"));
            getModel().setValue("simplename", formShowParameter.getCustomParam("simplename"));
            getModel().setValue("description", formShowParameter.getCustomParam("description"));
            getModel().setValue(DATA_TYPE, formShowParameter.getCustomParam(DATA_TYPE));
            getModel().setValue("storagetype", formShowParameter.getCustomParam("storagetype"));
            getModel().setValue("parentname", parName);
            if (level.equals("2")) {
                // isparticipmerge must be present for a level-2 edit, because it is unboxed in the
                // test below.
                Boolean isparticipmerge = (Boolean) formShowParameter.getCustomParam("isparticipmerge");
                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));
                getModel().setValue("isparticipmerge", formShowParameter.getCustomParam("isparticipmerge"));
                getModel().setValue("isaccountoffset", formShowParameter.getCustomParam("isaccountoffset"));
                getView().setVisible(true, "isparticipmerge", "isaccountoffset", "grouptype");
                getView().setVisible(false, "exchange", "entryrate", "fieldmapped", "value");
                getView().setEnable(false, "parentname", "storagetype", DATA_TYPE, "grouptype");
                // Account offset makes sense only for a group that takes part in merge;
                // propertyChanged applies the same rule when the box is toggled.
                if (!isparticipmerge) {
                    getView().setEnable(false, "isaccountoffset");
                }
            }
            if (level.equals("3")) {
                getModel().setValue("entryrate", formShowParameter.getCustomParam("entryrate"));
                getModel().setValue("fieldmapped", formShowParameter.getCustomParam("fieldmapped"));
                getModel().setValue("enumitem", formShowParameter.getCustomParam("enumitem"));
                getModel().setValue("grouptype", formShowParameter.getCustomParam("grouptype"));
                getView().setVisible(true, "exchange", "entryrate", "fieldmapped");
                // Data type "6" is an enum: the combo is rebuilt and the entry whose id equals the
                // value parameter is selected. That parameter must be a non-null Long because
                // setValueItem takes a long.
                if ("6".equals(formShowParameter.getCustomParam(DATA_TYPE))) {
                    this.initEnumValueCtrl();
                    this.setValueItem((Long) getView().getFormShowParameter().getCustomParam("value"));
                    getView().setVisible(false, "isparticipmerge", "isaccountoffset", "grouptype");
                    getView().setEnable(false, "storagetype", "parentname", "grouptype");
                } else {
                    getView().setVisible(false, "isparticipmerge", "isaccountoffset", "grouptype", "value");
                    getView().setEnable(false, "storagetype", "parentname", "grouptype", "value");
                }
                String number = (String) formShowParameter.getCustomParam("number");
                // These two fixed member codes keep data type and value locked.
                if ("INTR_000".equals(number) || "INTR_001".equals(number)) {
                    getView().setEnable(false, DATA_TYPE, "value");
                }
                String datatype = (String) formShowParameter.getCustomParam(DATA_TYPE);
                String exchange = (String) formShowParameter.getCustomParam("exchange");
                // Exchange can be chosen only for the numeric types other than proportion; text,
                // date and proportion members are forced to "0".
                if (!(DataTypeEnum.TXT.getOIndex().equals(datatype) ||
                        DataTypeEnum.DATETP.getOIndex().equals(datatype) ||
                        DataTypeEnum.PROPORTION.getOIndex().equals(datatype))) {
                    getView().setEnable(true, "exchange");
                    getModel().setValue("exchange", exchange);
                } else {
                    getView().setEnable(false, "exchange");
                    getModel().setValue("exchange", "0");
                }
            }
            initDproperty();
            // A shared member (storage type SHARE) has its whole base-info panel disabled.
            if(StorageTypeEnum.SHARE.getOIndex().equals(formShowParameter.getCustomParam("storagetype"))){
                getView().setEnable(false, "fs_baseinfo");
            }
        }
    }

    /**
     * 数据绑定完成后，设置下固定项是否可见
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reads the model id that afterCreateNewData put in the page cache.
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        // The data-type correction button appears only when the model parameter isOpenExtDtCorrect
        // is on.
        if (!ConfigServiceHelper.getBoolParam(modelId, "isOpenExtDtCorrect")) {
            getView().setVisible(false, "datatypecorrect");
        }
        initExchangeCombs();
        setStatusOfAssoDim();
        echoAssoDimMemberValue();
    }

    /**
     * 回显成员关联多维成员按钮的值
     */
    private void echoAssoDimMemberValue() {
        // Shown only for saved members with a code. It loads the stored association by member code
        // and model, fills the dimension and display text, and caches the member list as JSON for
        // the save and change checks. The dirty flag is reset because loading is not a user edit.
        String number = (String)getModel().getValue("number");
        if (OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus() || StringUtils.isEmpty(number)) {
            return;
        }
        MultiF7Results results = ExtDataUtil.getMultiF7ValueByExtMem(number, getModelId());
        getModel().setValue(ASSO_DIM, results.getDimDy());
        getModel().setValue(ASSO_MEMBER, results.getShowText());
        getPageCache().put(ASSO_MEMBER, SerializationUtils.toJsonString(results.toList()));
        getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * 设置成员关联多维成员按钮的状态
     */
    private void setStatusOfAssoDim() {
        Object datatype = getModel().getValue(DATA_TYPE);
        Object level = getView().getFormShowParameter().getCustomParam("level");
        // Association is offered only to text-type field members: the button is hidden for any set
        // non-text data type and for every group member.
        if ((datatype != null && !DataTypeEnum.TXT.getOIndex().equals(datatype)) || "2".equals(level)) {
            getView().setVisible(Boolean.FALSE, ASSO_DIM_MEMBER);
        }
        // Shared members may see the association but cannot change it.
        if (StorageTypeEnum.SHARE.getOIndex().equals(getModel().getValue("storagetype"))) {
            getView().setEnable(Boolean.FALSE, ASSO_DIM_MEMBER);
        }
    }

    /**
     * Combo order is terminal, average, user-defined, then one item per extension rate (display
     * name, value = rate number), then ONE and NONE.
     */
    private void initExchangeCombs() {
        ComboEdit exchangeCombs = (ComboEdit) getControl("exchange");
        List<ComboItem> items = new ArrayList<>(10);
        items.add(new ComboItem(new LocaleString(ExchangeEnum.TERMINAL.getName()), ExchangeEnum.TERMINAL.index));
        items.add(new ComboItem(new LocaleString(ExchangeEnum.AVERAGE.getName()), ExchangeEnum.AVERAGE.index));
        items.add(new ComboItem(new LocaleString(ExchangeEnum.UserdefinedRate.getName()), ExchangeEnum.UserdefinedRate.index));
        DynamicObjectCollection rateOfExtend = getRateOfExtend();
        if (CollectionUtils.isNotEmpty(rateOfExtend)) {
            for (DynamicObject account : rateOfExtend) {
                items.add(new ComboItem(new LocaleString(account.getString("name")), account.getString("number")));
            }
        }
        items.add(new ComboItem(new LocaleString(ExchangeEnum.ONE.getName()), ExchangeEnum.ONE.index));
        items.add(new ComboItem(new LocaleString(ExchangeEnum.NONE.getName()), ExchangeEnum.NONE.index));
        exchangeCombs.setComboItems(items);
    }

    private String getParentName(FormShowParameter formShowParameter) {
        // Returns "" when no parent is passed. A parent id with no matching row makes getString
        // fail on a null result.
        Object parent = formShowParameter.getCustomParam("parent");
        if (parent != null) {
            QFilter qFilter = new QFilter("id", "=", parent);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "name,number", new QFilter[]{qFilter});
            return dynamicObject.getString("name");
        }
        return "";
    }

    /**
     * 验证该数据类型字段成员是否超过上限。
     */
    private boolean extDimDataCheck(List<String> dataFieldArray, DynamicObject extDimMemb, String type, int maxNum) {
        // Counts the level-3 members under the same parent, model and dimension whose data type is
        // in the group for type, plus enum members under that parent whose enum item has such a
        // type. It returns false when that count reaches maxNum. Otherwise it sets fieldmapped to
        // prefix + i for the first i whose array entry dataFieldArray[i-1] is not an existing
        // mapping. If every entry is taken, fieldmapped is left as it was and true is still
        // returned.
        QFilter qf = new QFilter("level", "=", Integer.valueOf(3));
        qf.and(new QFilter("model", "=", Long.parseLong(getPageCache().get("KEY_MODEL_ID"))));
        qf.and(new QFilter("dimension", "=", Long.parseLong(getPageCache().get(dimensionKey))));

        // The edit and correction paths pass loaded objects, whose parent is a reference, so they
        // use parent.id.
        Long parentId = 0l;
        // 对于第一次新增的，dynamicObject 中还没有value值，只能从其它项取父成员Id，其余的则可以用父项的Id字段直接取
        if ("ADDNEW".equals(getView().getFormShowParameter().getStatus().toString()) && 0 == extDimMemb.getLong("id")) {
            parentId = extDimMemb.getLong("parent");
        } else {
            parentId = extDimMemb.getLong("parent.id");
        }
        qf.and(new QFilter("parent", "=", parentId));

        List<String> dataTypeEnums = new ArrayList<>(16);
        // Groups: text alone; currency, non-currency, proportion and default together as numbers;
        // date alone. An unknown type key leaves the list empty.
        switch (type) {
            case EXTFIELD_TEXT:
                dataTypeEnums.add(DataTypeEnum.TXT.getOIndex());
                break;
            case EXTFIELD_NUM:
                dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(),
                        DataTypeEnum.PROPORTION.getOIndex(), DataTypeEnum.DEFAULT.getOIndex()));
                break;
            case EXTFIELD_DATE:
                dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
                break;
            default:
                break;
        }
        qf.and(new QFilter("datatype", "in", dataTypeEnums));
        // Runs before calcEnumDatatypeAmount removes "0" from the shared list, so this query still
        // uses the full number group.
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_structofextend", "fieldmapped", qf.toArray());
        DynamicObjectCollection dynamicObjects = calcEnumDatatypeAmount(parentId, dataTypeEnums);

        // 若未超过成员上限，还需校验有无重复的字段映射
        List<String> fieldmapped = results.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList());
        // Example: maxNum 5, three direct siblings and one enum sibling give sum 4, so a slot
        // remains; with one more sibling, sum 5 returns false.
        int sum = results.size();
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            sum += dynamicObjects.size();
            fieldmapped.addAll(dynamicObjects.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList()));
        }
        if (sum >= maxNum) {
            return false;
        }
        // textPrefix：textext ; numPrefix: numext ; datePrefix: dateext
        if (EXTFIELD_TEXT.equals(type)) {
            // Example: if the first two array entries are already mapped and the third is free,
            // fieldmapped becomes "textext3".
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", textPrefix + i);
                    return true;
                }
            }
            return true;
        } else if (EXTFIELD_NUM.equals(type)) {
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", numPrefix + i);
                    return true;
                }
            }
            return true;
        } else {
            for (int i = 1; i <= dataFieldArray.size(); i++) {
                if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                    extDimMemb.set("fieldmapped", datePrefix + i);
                    break;
                }
            }
            return true;
        }
    }

    /**
     * 查询和计算枚举类型的成员的数量
     * @param parentId
     * @param dataTypeEnums
     * @return
     */
    private DynamicObjectCollection calcEnumDatatypeAmount(Long parentId, List<String> dataTypeEnums) {
        // Removes "0" from the caller's list before matching enum item data types, so an enum item
        // of that type is not counted. Only the parent and data type "6" filter the query.
        if (dataTypeEnums.contains("0")) {
            dataTypeEnums.remove("0");
        }
        QFilter qf = new QFilter("parent", "=", parentId);
        qf.and(new QFilter("datatype", "=", "6"));
        qf.and(new QFilter("enumitem.datatype", "in", dataTypeEnums));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_structofextend",
                "fieldmapped", qf.toArray());
        return dynamicObjects;
    }

    /**
     * 检查成员编码， 是否为空、存不存在等
     * @param modelId 模型ID
     * @return 消息提示
     */
    private String checkMember(String modelId, boolean isCheckNum) {
        // 1.编码非空,重复性判断
        if (isCheckNum) {
            // Only new members check the code, because saveEditMemberData never writes number.
            String number = (String) getModel().getValue("number");
        if (number == null || "".equals(number)) {
            return ResManager.loadKDString("请输入编码。", "ExtDimEditPlugin_18", "fi-bcm-formplugin", new Object[0]);
        }
        // 成员编码合法性校验
            if (!formatYes(number)) {
            return ResManager.loadKDString("编码不可包含半角数字、半角字母和下划线以外的字符，不可以下划线开头，请修改后重试。",
                "ExtDimEditPlugin_33", "fi-bcm-formplugin", new Object[0]);
        }

        // A code must be unique in the model across both extension members and dimensions.
        QFilter qf = new QFilter("model", "=", Long.valueOf(modelId));
        qf.and(new QFilter("number", "=", number));
            if (QueryServiceHelper.exists("bcm_structofextend", new QFilter[]{qf}) || QueryServiceHelper
                    .exists("bcm_dimension", new QFilter[]{qf})) {
            return ResManager.loadKDString("编码重复", "ExtDimEditPlugin_19", "fi-bcm-formplugin", new Object[0]);
        }
        }
        // 名称非空
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        // Only the value for the current locale is checked.
        if (StringUtils.isEmpty(name.getLocaleValue())) {
            return ResManager.loadKDString("请输入名称", "ExtDimEditPlugin_20", "fi-bcm-formplugin", new Object[0]);
        }

        // 如果选择关联维度，则多维成员必填
        Object assoDim = getModel().getValue(ASSO_DIM);
        Object assoMem = getModel().getValue(ASSO_MEMBER);
        // Choosing an associated dimension makes the member list mandatory; an empty display text
        // counts as missing.
        if (assoDim != null && (assoMem == null || StringUtils.isEmpty(assoMem.toString()))) {
            return ResManager.loadKDString("请选择关联成员", "ExtDimEditPlugin_210", "fi-bcm-formplugin", new Object[0]);
        }
        // null means every check passed; callers test only for a non-empty message.
        return null;
    }

    /**
     * 重写父类的方法。数据类型变更后刷新加载枚举数据
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String property = e.getProperty().getName();
        // The data type is read for every property change, since the text-type check below needs
        // it too.
        String value = (String) getModel().getValue(DATA_TYPE);
        if (DATA_TYPE.equals(property)) {
            if ("6".equals(value)) {
                // Enums are scoped by model and, unless the model parameter isOpenNewEnum is on,
                // also by this dimension; they are ordered by dseq.
                QFilter filter = new QFilter("model", "=", getModelId());
                if (!ConfigServiceHelper.getBoolParam(getModelId(), "isOpenNewEnum")) {
                    String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
                    filter.and(new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimensionId)));
                }
                DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem_new", "id,name", filter.toArray(), "dseq");
                Map<String, Long> indexToIds = new HashMap<>();
                // With no enums, the tip is shown and the data type reverts to its old value; the
                // resetdatatype flag is cached before each revert.
                if (dcs == null || dcs.size() <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("当前维度不存在任何枚举，请先维护枚举。", "ExtDimEditPlugin_32", "fi-bcm-formplugin",
                        new Object[0]), 3000);
                    ChangeData[] dataArray = e.getChangeSet();
                    for (ChangeData changeData : dataArray) {
                        getPageCache().put("resetdatatype","true");
                        getModel().setValue(DATA_TYPE, changeData.getOldValue());
                    }
                    return;
                }
                // Combo values are positions: enums A (id 900) and B (id 901) become "1" -> A and
                // "2" -> B, and the code below then selects "1" with enumitem 900.
                int i = 1;
                ComboEdit comboEdit = (ComboEdit) getControl("value");
                List<ComboItem> items = new ArrayList<>();
                for (DynamicObject dynamicObject : dcs) {
                    String name = dynamicObject.get("name").toString();
                    items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                    indexToIds.put(String.valueOf(i), (dynamicObject.getLong("id")));
                    i++;
                }
                comboEdit.setComboItems(items);
                getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
                getView().setEnable(Boolean.TRUE, "value");
                getView().setVisible(Boolean.TRUE, "value");
                // The local map shadows the field, so the field is reloaded from the cache just
                // written before the first entry is read.
                getValueItemIdMap();
                getModel().setValue("enumitem", this.indexToIds.get("1"));
                getModel().setValue("value", "1");
            } else {
                // Leaving the enum type clears value and enumitem and disables the combo.
                getModel().beginInit();
                getModel().setValue("value", "");
                getModel().setValue("enumitem", "");
                getModel().endInit();
                getView().setEnable(Boolean.FALSE, "value");
            }
            // Only text members keep the association; any other type clears the dimension, members
            // and cached JSON.
            if (DataTypeEnum.TXT.getOIndex().equals(value)) {
                getView().setVisible(Boolean.TRUE, ASSO_DIM_MEMBER);
            } else {
                getModel().setValue(ASSO_DIM, null);
                getModel().setValue(ASSO_MEMBER, null);
                getView().setVisible(Boolean.FALSE, ASSO_DIM_MEMBER);
                getPageCache().remove(ASSO_MEMBER);
            }
        } else if ("value".equals(property)) {
            // Maps the chosen position to its enum item id, stores it as enumitem, and sets the
            // exchange style from that enum item's own data type in bcm_enumitem.
            if (getModel().getValue("value") != null) {
                getValueItemIdMap();
                getModel().setValue("enumitem", this.indexToIds.get(getModel().getValue("value")));
                Long id = this.indexToIds.get(this.getModel().getValue("value"));
                getModel().setValue("enumitem", id);
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{new QFilter("id", "=", id)});
                String datatype = dynamicObject.getString(DATA_TYPE);
                setExchangeStyle(datatype, false);
            }
        } else if ("isparticipmerge".equals(property)) { // 参与合并的业务分组，控制是否勾选抵消
            Boolean isparticipmerge = (Boolean) getModel().getValue("isparticipmerge");
            // Leaving merge also unticks and locks account offset.
            if (!isparticipmerge) {
                getModel().setValue("isaccountoffset", false);
                getView().setEnable(false, "isaccountoffset");
            } else {
                getView().setEnable(true, "isaccountoffset");
            }
        } else if (ASSO_DIM.equals(property)) {
            // A new or cleared dimension always empties the member text, so a stale selection from
            // another dimension never remains.
            setStatusOfAssoMember();
        }
    }

    /**
     * 设置关联成员按钮的必填设置
     */
    private void setStatusOfAssoMember() {
        // The member field is mandatory exactly when a dimension is chosen.
        TextEdit textEdit = (TextEdit) this.getControl(ASSO_MEMBER);
        if (getModel().getValue(ASSO_DIM) != null) {
            textEdit.setMustInput(Boolean.TRUE);
        } else {
            textEdit.setMustInput(Boolean.FALSE);
        }
        // An empty new value leads beforePropertyChanged to drop the cached member JSON.
        getModel().setValue(ASSO_MEMBER, null);
    }

    private void getValueItemIdMap() {
        // If nothing is cached, the field keeps its previous value, which may be null.
        if (getPageCache().get(INDEXTOIDS) != null) {
            indexToIds = ((Map<String, Long>)ObjectSerialUtil.deSerializedBytes(getPageCache().get(INDEXTOIDS)));
        }
    }

    /**
     * 查询自定义属性值并以树结构展示
     */
    private void searchProperty() {
        // Builds one root with a child node per custom property of the dimension, focuses the
        // first child and caches its id under definedpropertyKey.
        String dimensionID = getPageCache().get(dimensionKey);
        DynamicObjectCollection dcs = getProperty(dimensionID);
        if (dcs != null && dcs.size() > 0) {
            TreeView tree = (TreeView) getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            for (DynamicObject task : dcs) {
                TreeNode definedpropertyNode = new TreeNode();
                definedpropertyNode.setId(task.getString("id"));
                definedpropertyNode.setText((String) task.get("name"));
                definedpropertyNode.setData(task);
                root.addChild(definedpropertyNode);
            }
            tree.addNode(root);
            tree.expand("root");
            tree.focusNode((TreeNode) root.getChildren().get(0));
            getPageCache().put(definedpropertyKey, (((TreeNode) root.getChildren().get(0)).getId()));
            Label label = (Label) getControl("labelap");
            label.setText("");
            if(getPageCache().get("rowidList") != null){
                // The label lists the chosen property texts, each followed by ';', for example
                // "Red;Large;".
                List<Map<String, String>> rowidList = SerializationUtils.fromJsonString(getPageCache().get("rowidList"), List.class);
                if(rowidList != null){
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> maplist : rowidList) {
                        sb.append(maplist.get("text")).append(';');
                    }
                    label.setText(sb.toString());
                }
            }
        } else {
            // With no custom properties, only the label text is set and no tree is built.
            Label label = (Label) getControl("labelap");
            label.setText(ResManager.loadKDString("当前维度不存在任何自定义属性，请先维护自定义属性。", "DimensionMemberBaseEdit_0",
                    "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 打开新的拓展维度
     *
     * @param key
     */
    private void openNewPage(String key) {
        // Every property of the current data entity is copied into a map and passed to the new
        // page as base64 under "map".
        DataEntityPropertyCollection procol = (getModel().getDataEntityType()).getProperties();
        DynamicObject dot = getModel().getDataEntity();
        Map<String, Object> teMap = new HashMap<>(procol.size());

        for (int i = 0; i < procol.size(); i++) {
            teMap.put(procol.get(i).getName(), dot.get(procol.get(i).getName()));
        }

        String dimensionid = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
        String selectFields = "name,number,model";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionid));
        QFilter[] filters = new QFilter[]{fdimenId};

        // Nothing opens, and this page stays open, when the extension dimension is not found.
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
        if (dcs != null) {
            String dimensionName = dcs.getString("name");
            String entityId = "bcm_structofextend";
            String modelId = dcs.getString("model");
            QFilter numberQf = new QFilter("number", "=", getModel().getValue("number"));
            QFilter modelQf = new QFilter("model", "=", LongUtil.toLong(modelId));
            QFilter qFilterDimId = new QFilter("dimension", "=", LongUtil.toLong(dimensionid));
            // The member is found again by code, model and dimension, so an unsaved code gives an
            // empty id.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{modelQf, qFilterDimId, numberQf});
            String id = dynamicObject != null ? dynamicObject.getString("id") : "";
            // 创建打开的页面
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("id", id);
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("nodeId", getView().getFormShowParameter().getCustomParam("nodeId"));
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);
            showParameter.setCustomParam("actionName", key);
            showParameter.setCustomParam("dimensionID", dimensionid);
            showParameter.setCustomParam("lastNumber", getPageCache().get("lastNumber"));
            showParameter.setCustomParam("map", SerializationUtils.serializeToBase64(teMap));
            showParameter.setCustomParam(ISEXTDIM, Boolean.TRUE.toString());
            showParameter.setCustomParam("parent", getView().getFormShowParameter().getCustomParam("parent"));
            // The second query reads the member found above. A group member passes its own group
            // type and a field member passes its parent's; level and caption follow.
            selectFields = "level,number,issysmember,grouptype,parent.grouptype";
            fdimenId = new QFilter("id", "=", LongUtil.toLong(id));
            filters = new QFilter[]{fdimenId};
            dcs = QueryServiceHelper.queryOne(entityId, selectFields, filters);
            if (dcs != null) {
                int level = dcs.getInt("level");
                if (2 == level) {
                    showParameter.setCustomParam("grouptype", dcs.getString("grouptype"));
                    showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
                } else if (3 == level) {
                    showParameter.setCustomParam("grouptype", dcs.getString("parent.grouptype"));
                    showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
                }
                showParameter.setCustomParam("level", String.valueOf(level));
            }
            // The new page opens in ADDNEW status on a main tab, and this page then closes.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            this.getView().showForm(showParameter);
            this.getView().close();
        }
    }

    /**
     * 获取枚举值
     */
    private void setValueItem(long value) {
        // Zero means no enum is linked, so the combo is only disabled. Otherwise the combo and map
        // are rebuilt and the position whose id equals value is selected.
        if (value != 0) {
            this.initEnumValueCtrl();
            this.getValueItemIdMap();
            for (Map.Entry<String, Long> entry : this.indexToIds.entrySet()) {
                if (value == entry.getValue()) {
                    this.getModel().setValue("value", entry.getKey());
                }
            }
        } else {
            getView().setEnable(false, "value");
        }
    }

    /**
     * Same enum scoping and ordering as propertyChanged. The combo becomes mandatory, and the map
     * is cached even when empty so later lookups find an empty map instead of a stale one.
     */
    private void initEnumValueCtrl() {
        getView().setEnable(true, "value");
        getView().setVisible(true, "value");
        QFilter filter = new QFilter("model", "=", getModelId());
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "isOpenNewEnum")) {
            String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
            filter.and(new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimensionId)));
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem_new", "id,name", filter.toArray(), "dseq");
        Map<String, Long> indexToIds = new HashMap<>();
        if (dcs != null && dcs.size() > 0) {
            int i = 1;
            ComboEdit comboEdit = (ComboEdit) getControl("value");
            comboEdit.setMustInput(true);
            List<ComboItem> items = new ArrayList<>();
            for (DynamicObject dy : dcs) {
                String name = dy.get("name").toString();
                items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                indexToIds.put(String.valueOf(i), dy.getLong("id"));
                i++;
            }
            comboEdit.setComboItems(items);
        }
        getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
    }

    /**
     * 保存新成员数据
     */
    private DynamicObject saveNewMemberData() {
        // Validates, builds a new bcm_structofextend member from the form, applies the column
        // limits and mapping for field members, and then saves everything in one transaction. It
        // returns the saved member, or null after showing a tip.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("KEY_MODEL_ID");
        String message = checkMember(modelId, true);
        if (StringUtils.isNotEmpty(message)) {
            getView().showTipNotification(message);
            return null;
        }
        // level must be "2" or "3"; any other value skips both level-specific blocks.
        int level = Integer.parseInt((String) formShowParameter.getCustomParam("level"));
        // 最终该成员被保存在拓展维度表中
        DynamicObject extDimMemb = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        extDimMemb.set("name", getModel().getValue("name"));
        extDimMemb.set("number", getModel().getValue("number"));
        // Long code is the parent's long code, '!' and the new code, for example "G!G01" + "!" +
        // "F01" gives "G!G01!F01". It throws when the parent id is not found.
        setLongNumber((Long) formShowParameter.getCustomParam("parent"), extDimMemb, (String) getModel().getValue("number"));// 设置长编码
        extDimMemb.set("level", level);
        extDimMemb.set("simplename", getModel().getValue("simplename"));
        extDimMemb.set("parent", formShowParameter.getCustomParam("parent"));
        extDimMemb.set("description", getModel().getValue("description"));
        extDimMemb.set("model", Long.parseLong(modelId));
        extDimMemb.set("issysmember", 0);
        // A chosen enum item is a DynamicObject; null or "" stores 0.
        Object enumitem = getModel().getValue("enumitem");
        if (enumitem != null && !"".equals(enumitem)) {
            extDimMemb.set("enumitem", ((DynamicObject) enumitem).getLong("id"));
        } else {
            extDimMemb.set("enumitem", 0L);
        }
        extDimMemb.set("dimension", Long.parseLong((String) getView().getFormShowParameter().getCustomParam("dimensionID")));
        extDimMemb.set("creator", currUserId);// 创建人
        extDimMemb.set("createtime", date);// 创建时间
        extDimMemb.set("modifier", currUserId);// 修改人
        extDimMemb.set("modifytime", date);// 修改时间
        extDimMemb.set("status", "C");
        extDimMemb.set("enable", "1");// 使能
        extDimMemb.set("isleaf", "1");// 1是叶子成员
        ExtDimensionHelper.setSeqValue(extDimMemb, Lists.newArrayList());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        // The parent is loaded once; its group type drives the limits and column checks, and its
        // leaf flag is updated after the save.
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(extDimMemb.getString("parent"), dataEntityType);
        Object grouptype = null;
        // addtext records which action opened the page.
        if ("baritemaddlevel".equals(formShowParameter.getCustomParam("actionName"))) {
            extDimMemb.set("addtext", "baritemaddlevel");
        } else {
            extDimMemb.set("addtext", "baritemaddsub");
        }

        grouptype = getModel().getValue("grouptype");
        // 若为业务分组成员，固定项设置
        if (level == 2) {
            extDimMemb.set("grouptype", grouptype);
            extDimMemb.set("storagetype", StorageTypeEnum.LABEL.getOIndex());
            extDimMemb.set("isparticipmerge", getModel().getValue("isparticipmerge"));
            extDimMemb.set("isaccountoffset", getModel().getValue("isaccountoffset"));
        } else if (level == 3) {
            // 若为字段成员，固定项设置
            extDimMemb.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
            extDimMemb.set("exchange", getModel().getValue("exchange"));
            extDimMemb.set("entryrate", getModel().getValue("entryrate"));
            // The parent is marked non-leaf in the save transaction below, after the limit and
            // mapping checks.

        }
        String datatype = (String) getModel().getValue(DATA_TYPE);
        if ("6".equals(datatype)) {
            QFilter qFilter = new QFilter("id", "=", extDimMemb.get("enumitem"));
            datatype = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{qFilter}).getString(DATA_TYPE);
        }

        boolean flag = false;
        if (level == 3) {
            // Group type "3" fields get no column mapping. For the other types the limits come
            // from the parent's group type: p1 numbers, p2 text, p3 dates.
            if (!"3".equals(grouptype)) {
                Integer numMax = 0, textMax = 0, dateMax = 0;
                // 获取最大上限根据不同的业务分组。
                Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax,
                        dynamicObject.getString("grouptype"));
                numMax = tuple.p1;
                textMax = tuple.p2;
                dateMax = tuple.p3;
                if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), extDimMemb, EXTFIELD_TEXT, textMax);
                } else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                        || datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), extDimMemb, EXTFIELD_NUM, numMax);
                } else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), extDimMemb, EXTFIELD_DATE, dateMax);
                }
                // flag is also false when the data type matches no family, so such a member gets
                // the same limit tip.
                if (!flag) {
                    getView().showTipNotification(ResManager.loadKDString("该数据类型字段成员已达到上限。", "ExtDimEditPlugin_9", "fi-bcm-formplugin",
                        new Object[0]));
                    return null;
                } else {
                    // 校验有无重复的字段映射
                    if (!ExtDimensionHelper.checkIsExistOfField(extDimMemb.getString("fieldmapped"), dynamicObject.getString("grouptype"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ExtDimEditPlugin_205", "fi-bcm-formplugin",
                            new Object[0]));
                        return null;
                    }
                }
            } else {
                extDimMemb.set("fieldmapped", "");
            }
            extDimMemb.set(DATA_TYPE, getModel().getValue(DATA_TYPE));
        } else if (level == 2) {
            extDimMemb.set(DATA_TYPE, getModel().getValue(DATA_TYPE));
        }
        // 设置关联多维字段的成员，若关联多维成员按钮为空不做处理
        setAssoDimMemberValue(Lists.newArrayList(extDimMemb), OperationStatus.ADDNEW);
        try (TXHandle tx = TX.required()) {
            try {
                // Log, companion record, member link, custom properties, member save, parent leaf
                // flag and preset shared members all run in one transaction; any exception rolls
                // back and is rethrown as KDBizException.
                SaveDimMemberHelper.saveLog(extDimMemb);
                DynamicObject[] dynamicObjects = saveInExtDimMemb();
                extDimMemb.set("member", dynamicObjects[0].getLong("id"));
                // Writes the cached property selection into the model first, so the copy of
                // dpropertyid1..dpropertyid10 below sees it.
                addValueOfCustomProperty();
                for (int i = 1; i < 11;i++){
                    extDimMemb.set("dpropertyid" + i, getModel().getValue("dpropertyid" + i));
                }
                DynamicObject[] results = SaveServiceHelper.save(new DynamicObject[] {extDimMemb});
                if (level == 3) {
                    changeIsLeafStatus(dynamicObject);
                }
                // Only a group member of group type "2" gets preset shared members.
                if ("2".equals(extDimMemb.getString("grouptype")) && level == 2) {
                    ExtDimensionHelper.savePreSharedMembers(Lists.newArrayList(extDimMemb));
                }
                getModel().setDataChanged(false);
                getView().setEnable(Boolean.TRUE, "baritemaddlevel");
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExtDimEditPlugin_11", "fi-bcm-formplugin", new Object[0]));
                // itemClick stores this saved object's id as newID.
                return results[0];
            } catch (Exception e1) {
                LOG.error("ext_preset_dim_save, error:" + e1.getMessage(), e1);
                tx.markRollback();
                throw new KDBizException(e1, ErrorCodeUtils.getSystemErrorCode("Failed to save data: " + e1.getMessage()));
            }
        }
    }

    /**
     * 设置关联其它维度的成员
     *
     * @param extDimMembs 拓展维度成员
     * @param status 操作状态
     */
    private void setAssoDimMemberValue(List<DynamicObject> extDimMembs, OperationStatus status) {
        // With no cached member JSON, an edit clears every member's entries and a new member is
        // left as is. With JSON, each member's entries are replaced by one row per cached result.
        // An empty cached list leaves entries unchanged.
        if (CollectionUtils.isEmpty(extDimMembs)) {
            return;
        }
        // 保存多维成员选择框中字段
        String jsonStr = getPageCache().get(ASSO_MEMBER);
        if (StringUtils.isEmpty(jsonStr)) {
            if (OperationStatus.EDIT == status) {
                for (DynamicObject member : extDimMembs) {
                    member.getDynamicObjectCollection(ENTRY_ENTITY_ASSO).clear();
                }
            }
        } else {
            // 保存关联维度
            Object assoDim = getModel().getValue(ASSO_DIM);
            List<Map<String, String>> results = SerializationUtils.fromJsonString(jsonStr, List.class);
            if (CollectionUtils.isNotEmpty(results)) {
                // The entry type is taken from the first member; the original and its shared
                // copies all get identical rows.
                DynamicObjectType entryDyType = extDimMembs.get(0).getDynamicObjectCollection(ENTRY_ENTITY_ASSO).getDynamicObjectType();
                for (DynamicObject member : extDimMembs) {
                    List<DynamicObject> entryDys = new ArrayList<>(10);
                    int seq = 1;
                    for (Map<String, String> multiF7 : results) {
                        DynamicObject entryDy = new DynamicObject(entryDyType);
                        entryDy.set("assodim", assoDim);
                        entryDy.set("assomem", multiF7.get("id"));
                        // Example: results [{id:5}, {id:6, pid:9}] give rows (assomem 5, dproperty
                        // 0, subtype "0", seq 1) and (assomem 6, dproperty 9, subtype "1", seq 2).
                        entryDy.set("dproperty", (multiF7.get("pid") == null) ? 0 : multiF7.get("pid"));
                        entryDy.set("scope", multiF7.get("scope"));
                        entryDy.set("subtype", multiF7.get("pid") == null ? "0" : "1");
                        entryDy.set("seq", seq);
                        entryDys.add(entryDy);
                        seq++;
                    }
                    DynamicObjectCollection entryAssoDys = member.getDynamicObjectCollection(ENTRY_ENTITY_ASSO);
                    entryAssoDys.clear();
                    entryAssoDys.addAll(entryDys);
                }
            }
        }
    }

    /**
     * 更新保存修改后的成员数据。
     */
    private void saveEditMemberData() {
        // Loads the member and, for field members, its shared copies, applies the form values to
        // all of them, and blocks data-type or association changes when data already exists.
        // Everything is saved together only after every check passes.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("KEY_MODEL_ID"));
        Long id = Long.parseLong((String) formShowParameter.getCustomParam("id"));
        // Code checks are skipped because the code is never written here.
        String message = checkMember(String.valueOf(modelId), false);
        if (StringUtils.isNotEmpty(message)) {
            getView().showTipNotification(message);
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        DynamicObject load = BusinessDataServiceHelper.loadSingle(id, dataEntityType);
        DynamicObject[] allMemTrees = null;
        if ("3".equals(load.getString("level"))) {
            // 查询该成员的共享成员
            DynamicObjectCollection shareMems = QueryServiceHelper.query("bcm_structofextend", "id", new QFilter("copyfrom", "=", id).toArray());
            Set<Long> copyIds = shareMems.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] copyMems = BusinessDataServiceHelper.load(copyIds.toArray(), dataEntityType);
            // Slot 0 holds the original and slots 1..n hold the copies, so two copies give an
            // array of length 3.
            allMemTrees = new DynamicObject[copyMems.length + 1];
            copyArrays(copyMems, allMemTrees);
            allMemTrees[0] = load;
        } else {
            allMemTrees = new DynamicObject[]{load};
        }
        // 父成员
        DynamicObject parent = BusinessDataReader.loadSingle(load.getLong("parent.id"), dataEntityType);
        String level = (String) formShowParameter.getCustomParam("level");
        String datatype = (String) getModel().getValue(DATA_TYPE);
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        long currUserId = RequestContext.get().getCurrUserId();// 修改人
        Date date = new Date();// 修改时间
        Object enumitem = getModel().getValue("enumitem");
        Long enumitemId = 0L;
        // The enum link is kept only for enum type; any other type stores 0 and so drops it.
        if (enumitem != null && !"".equals(enumitem)) {
            if("6".equals(datatype)){
                enumitemId = ((DynamicObject) enumitem).getLong("id");
            }
        }
        for (DynamicObject memTree : allMemTrees) {
            memTree.set("name", getModel().getValue("name"));
            memTree.set("simplename", getModel().getValue("simplename"));
            memTree.set("description", getModel().getValue("description"));
            if ("2".equals(level)) {
                memTree.set("isparticipmerge", getModel().getValue("isparticipmerge"));
                memTree.set("isaccountoffset", getModel().getValue("isaccountoffset"));
            } else if ("3".equals(level)) {
                memTree.set("exchange", getModel().getValue("exchange"));
                memTree.set("entryrate", getModel().getValue("entryrate"));
            }
            String grouptype = parent.getString("grouptype");
            // A change means the data type differs, or both are enum and the chosen enum item's
            // data type differs from the stored one.
            if (!datatype.equals(memTree.getString(DATA_TYPE)) || ("6".equals(datatype) && ("6".equals(memTree.getString(DATA_TYPE)) &&
                    enumitem != null && !((DynamicObject) enumitem).getString("datatype").equals(memTree.getString("enumitem.datatype"))))) {
                // 非业务数据分组的数据类型进行修改时，满足以下条件时不能修改
                if (Arrays.asList("1", "2").contains(grouptype) && ExtDataServiceHelper.isExistDataOfExt(modelShowNumber,
                        Collections.singletonList(Long.valueOf((String) formShowParameter.getCustomParam("id"))), parent)) {
                    getView().showTipNotification(ResManager.loadKDString("该字段成员或其共享成员已有数据，不能修改数据类型。", "ExtDimEditPlugin_72", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                if ("3".equals(grouptype)
                        && ExtDataServiceHelper.isExistDataOfInvestExtMem(modelShowNumber, "", Collections.singletonList(load.getString("number")))) {
                    getView().showTipNotification(ResManager.loadKDString("该字段成员或其共享成员已有数据，不能修改数据类型。", "ExtDimEditPlugin_72", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                // 成员数据类型是否动态变更
                if (!updateDatetypeOrEnum(memTree, datatype, level, enumitemId)) {
                    return;
                }
            }

            memTree.set("enumitem", enumitemId);
            memTree.set("modifier", currUserId);// 修改人
            memTree.set("modifytime", date);// 修改时间
            // Runs on each pass but writes the same cached selection each time.
            addValueOfCustomProperty();
            for (int i = 1; i < 11; i++){
                memTree.set("dpropertyid" + i, getModel().getValue("dpropertyid" + i));
            }
        }
        // 已有数据时，不能取消或修改关联多维成员
        if (checkAssoDimMembers(modelShowNumber, Arrays.asList(allMemTrees), parent)) {
            getView().showTipNotification(ResManager.loadKDString("该字段成员或其共享成员已有数据，不能取消或修改关联多维成员。",
                    "ExtDimMemberEdit_07", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        setAssoDimMemberValue(Lists.newArrayList(allMemTrees), OperationStatus.EDIT);
        try (TXHandle tx = TX.required()) {
            try {
                SaveDimMemberHelper.batchSaveLog(allMemTrees, DimMemberOperateTypeEnum.EDIT);
                SaveServiceHelper.save(allMemTrees);
            } catch (Exception e1) {
                LOG.error("ext_preset_dim_save, error:" + e1.getMessage(), e1);
                tx.markRollback();
                throw new KDBizException(e1, ErrorCodeUtils.getSystemErrorCode("Failed to save data: " + e1.getMessage()));
            }
        }
        getModel().setDataChanged(false);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExtDimEditPlugin_11", "fi-bcm-formplugin", new Object[0]));
        // 通知公共数据清除
        MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId),"bcm_structofextend");
        ExtConvertServiceHelper.clearExtGroupCache(modelId, parent.getLong("id"));
    }

    /**
     * 判断关联多维成员有变更时，成员是否已有数据
     *
     * @param modelSNum
     * @param existDys
     * @param parent
     * @return
     */
    private boolean checkAssoDimMembers(String modelSNum, List<DynamicObject> existDys, DynamicObject parent) {
        // Stamps the chosen dimension id on each cached result and compares the results with the
        // original member's stored entries. When the helper returns true, existing data for any
        // member id or code blocks the change.
        List<Map<String, String>> results;
        String jsonStr = getPageCache().get(ASSO_MEMBER);
        if (StringUtils.isEmpty(jsonStr)) {
            results = new ArrayList<>(10);
        } else {
            results = SerializationUtils.fromJsonString(jsonStr, List.class);
        }
        Object assoDim = getModel().getValue(ASSO_DIM);
        if (assoDim != null) {
            DynamicObject dimDy = (DynamicObject) assoDim;
            for (Map<String, String> result : results) {
                result.put("dimId", dimDy.getString("id"));
            }
        }

        // 有旧数据时，需要校验共享成员是否有差异
        if (ExtDataUtil.compareAssoDimMembers(results, existDys.get(0))) {
            boolean existDataOfExt = ExtDataServiceHelper.isExistDataOfExt(modelSNum,
                    existDys.stream().map(x -> x.getLong("id")).collect(Collectors.toList()), parent);
            boolean existDataOfInvestExtMem = ExtDataServiceHelper.isExistDataOfInvestExtMem(modelSNum, "",
                    existDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
            return existDataOfExt || existDataOfInvestExtMem;
        } else {
            return false;
        }
    }

    private void copyArrays(DynamicObject[] copyMems, DynamicObject[] allMemTrees) {
        for (int i = 0; i < copyMems.length; i++) {
            // Copies start at index 1, leaving slot 0 for the original.
            allMemTrees[i + 1] = copyMems[i];
        }
    }

    /**
     * 判断成员数据类型是否动态变更
     */
    private boolean updateDatetypeOrEnum(DynamicObject load, String datatype, String level, Long enumitemId) {
        // Only field members are checked; other levels return true with no change. The parent is
        // read per member, so a shared copy is checked against its own group, which the limit tip
        // names.
        if ("6".equals(datatype)) {
            QFilter qFilter = new QFilter("id", "=", enumitemId);
            datatype = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{qFilter}).getString(DATA_TYPE);
        }
        boolean flag = false;
        if ("3".equals(level)) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "grouptype", new QFilter("id", "=", load.getLong("parent.id")).toArray());
            String grouptype = dynamicObject.getString("grouptype");
            Integer numMax = 0, textMax = 0, dateMax = 0;
            // 获取最大上限根据不同的业务分组。
            Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax, grouptype);

            numMax = tuple.p1;
            textMax = tuple.p2;
            dateMax = tuple.p3;
            // Group type "3", or a change inside the same column family, keeps the mapping and
            // only stores the new data type.
            if (!"3".equals(grouptype) && judgeIsChangeType(load, datatype)) {
                if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
                    // extDimDataCheck may replace fieldmapped with a free column of the new family
                    // before the column-exists check.
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), load, EXTFIELD_TEXT, textMax);
                } else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                        || datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), load, EXTFIELD_NUM, numMax);
                } else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
                    flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), load, EXTFIELD_DATE, dateMax);
                }
                if (!flag) {
                    getView().showTipNotification(ResManager.loadKDString("当前业务分组或共享成员的业务分组中，该数据类型字段成员已达到上限。", "ExtDimEditPlugin_207", "fi-bcm-formplugin",
                            new Object[0]));
                    return false;
                } else {
                    // 校验有无重复的字段映射
                    if (!ExtDimensionHelper.checkIsExistOfField(load.getString("fieldmapped"), dynamicObject.getString("grouptype"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ExtDimEditPlugin_205", "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }
                    load.set(DATA_TYPE, getModel().getValue(DATA_TYPE));
                    return true;
                }
            } else {
                load.set(DATA_TYPE, getModel().getValue(DATA_TYPE));
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * 判断数据类型字段类型是否变化（文本、 日期、 枚举）
     *
     * @param load
     * @param datatype
     * @return
     */
    private boolean judgeIsChangeType(DynamicObject load, String datatype) {
        // Families: text {"3"}, numbers {"0","1","2","5"}, date {"4"}; a stored enum is resolved
        // to its enum item's type. Example: stored "1" and new "5" share a family and return
        // false; stored "3" and new "4" return true, as does any value outside the three lists.
        List<String> textList = Collections.singletonList("3");
        List<String> numList = Arrays.asList("0", "1", "2", "5");
        List<String> dateList = Collections.singletonList("4");
        String dt = load.getString(DATA_TYPE);
        if ("6".equals(dt)) {
            // A stored enum type needs a non-null enumitem reference here.
            QFilter qFilter = new QFilter("id", "=", ((DynamicObject) load.get("enumitem")).getLong("id"));
            dt = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[]{qFilter}).getString(DATA_TYPE);
        }
        if (textList.contains(dt) && textList.contains(datatype)) {
            return false;
        } else if (numList.contains(dt) && numList.contains(datatype)) {
            return false;
        } else if (dateList.contains(dt) && dateList.contains(datatype)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 选中的自定义属性设置相关字段值
     */
    private void addValueOfCustomProperty(){
        // Each rowid "valueId,fieldKey", for example "1001,dpropertyid2", sets field dpropertyid2
        // to "1001". Every other defined property field of the extension dimension is then set to
        // null. Nothing changes when rowidList is not cached.
        if(getPageCache().get("rowidList") != null) {
            List<Map<String, String>> rowidList = SerializationUtils.fromJsonString(getPageCache().get("rowidList"), List.class);
            if (rowidList != null) {
                Set<String> set = new HashSet<>(rowidList.size());
                for (Map<String, String> map : rowidList) {
                    String[] rowid = map.get("rowid").split(",");
                    getModel().setValue(rowid[1], rowid[0]);
                    set.add(rowid[1]);
                }
                Long dimId = MemberReader.getDimensionIdByNum(getModelId(), DimEntityNumEnum.EXTENDS.getNumber());
                for (String s : DefinedPropertyUtil.getDefinedProperty(dimId)) {
                    // add returns true only for fields not chosen above, so only those are
                    // cleared.
                    boolean bl = set.add(s);
                    if (bl) {
                        getModel().setValue(s, null);
                    }
                }
            }
        }
    }

    /**
     * 由于新增了子成员，所以需要把父成员的isleaf字段修改为非叶子成员。
     */
    private void changeIsLeafStatus(DynamicObject dynamicObject) {

        // Saves only when the parent is still a leaf, so a parent that already has children is not
        // written again.
        if (dynamicObject.getBoolean("isleaf")) {
            dynamicObject.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }

    }

    /**
     * 设置拓展维度长编码。
     */
    private void setLongNumber(Long parentId, DynamicObject extDimMemb, String number) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_structofextend");
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(parentId, dataEntityType);
        // A missing parent stops the save with a KDBizException.
        if (dynamicObject != null) {
            extDimMemb.set("longnumber", dynamicObject.getString("longnumber") + '!' + number);// 设置长编码
        } else {
            throw new KDBizException(ResManager.loadKDString("设置长编码出错。", "ExtDimEditPlugin_67", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 编码校验
     *
     * @param number
     * @return
     */
    private boolean formatYes(String number) {
        // 编码规则：编码由数字、英文字母、下划线组成，不能以下划线开头
        Matcher matcher = pattern.matcher(number);
        // Example: "A_01" passes, while "_A01" and "A.1" fail the pattern.
        if (!matcher.matches()) {
            return false;
        } else if (number.contains("..") || number.startsWith(".")) {// 不能包含..
            return false;
        }
        return true;
    }

    /**
     * 数据类型字段映射错误矫正方法
     */
    private void dataTypeCorrectOfMappingError() {
        // Repairs a field member whose mapped column family differs from its data type. It assigns
        // a free column of the right family, moves stored values into it when leaving a text
        // column, and saves the member and the data together.
        Long id = (Long) getModel().getValue("id");
        Long pId = (Long) getView().getFormShowParameter().getCustomParam("parent");
        Long modelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));
        String modelNumber = MemberReader.findModelSNumberById(modelId);
        QFilter qfGroup = new QFilter("id", "=", pId);
        DynamicObject groupDy = QueryServiceHelper.queryOne("bcm_structofextend", "id, number, grouptype",
                qfGroup.toArray());
        String grouptype = groupDy.getString("grouptype");
        // Group type "3" has no column mapping, so there is nothing to repair and no message is
        // shown.
        if ("3".equals(grouptype)) {
            return;
        }
        QFilter qf = new QFilter("id", "=", id);
        DynamicObject extMem = BusinessDataServiceHelper.loadSingle("bcm_structofextend",
                "id, datatype, fieldmapped, enumitem, parent", qf.toArray());
        String fieldmapped = extMem.getString("fieldmapped");
        QFilter qf1 = new QFilter("parent", "=", pId);
        qf1.and("fieldmapped", "=", fieldmapped);
        DynamicObject[] sameMppedMems = BusinessDataServiceHelper.load("bcm_structofextend",
                "id, datatype, fieldmapped, enumitem.datatype, parent", qf1.toArray());
        // A repair is refused when another member under the same parent shares the mapped column.
        if (sameMppedMems.length > 1) {
            // 当前成员有错误，并且存在相同映射的其他多余成员
            getView().showTipNotification(
                    ResManager.loadKDString("成员映射重复，无法矫正。", "ExtDimMemberEdit_04", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String datatype = extMem.getString(DATA_TYPE);
        // An enum member is judged by its enum item's data type.
        if ("6".equals(datatype)) {
            datatype = extMem.getString("enumitem.datatype");
        }
        List<String> textList = Collections.singletonList("3");
        List<String> numList = Arrays.asList("0", "1", "2", "5");
        List<String> dateList = Collections.singletonList("4");

        boolean ifText = textList.contains(datatype);
        boolean ifNum = numList.contains(datatype);
        boolean ifDate = dateList.contains(datatype);
        // 枚举项中数据类型为数值或日期类型，字段映射为文本类型，mem和对应表中的字段映射名称都需要变更
        if ((ifNum || ifDate) && fieldmapped.startsWith(textPrefix)) {
            // judgeAndSetValue puts the new column into extMem's fieldmapped, which is read right
            // after.
            String msg = judgeAndSetValue(extMem, grouptype);
            if (StringUtils.isNotEmpty(msg)) {
                getView().showErrorNotification(msg);
                return;
            }

            String newFieldMapped = extMem.getString("fieldmapped");
            DynamicObject[] extDatas = ExtDataServiceHelper.queryDataOfMem(modelNumber, fieldmapped, groupDy,
                    newFieldMapped);
            if (extDatas != null && extDatas.length > 0) {
                for (DynamicObject extData : extDatas) {
                    if (ifNum) {
                        String data = extData.getString(fieldmapped);
                        // The text is trimmed and parsed, so "12.5 " becomes 12.5; non-numeric or
                        // null text throws and stops the repair.
                        extData.set(newFieldMapped, new BigDecimal(data.trim()));
                    } else {
                        try {
                            String dateStr = extData.getString(fieldmapped);
                            // A null date string is skipped, leaving the new column unset, though
                            // the old column is still cleared.
                            if (dateStr != null) {
                                Date date = null;
                                try {
                                    // Three date formats are tried in order. If the third also
                                    // fails, the finally block still sets the value (null) before
                                    // the exception becomes a KDBizException.
                                    date = DateTimeUtils.parseStrDate(dateStr);
                                } catch (ParseException e) {
                                    try {
                                        date = DateTimeUtils.parseStrDate2(dateStr);
                                    } catch (ParseException e1) {
                                        date = DateTimeUtils.parseStrDate3(dateStr);
                                    }
                                } finally {
                                    extData.set(newFieldMapped, date);
                                }
                            }
                        } catch (Exception e) {
                            throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
                        }
                    }
                    // The old text column is emptied after its value is copied.
                    extData.set(fieldmapped, "");
                }
                saveMemAndData(extMem, extDatas);
            } else {
                saveMemAndData(extMem, null);
            }
        } else if ((ifText || ifDate) && fieldmapped.startsWith(numPrefix)) {
            // 数据类型为文本或日期类型，字段映射为数值类型，只变更成员的字段映射
            String msg = judgeAndSetValue(extMem, grouptype);
            if (StringUtils.isNotEmpty(msg)) {
                getView().showErrorNotification(msg);
                return;
            }
            saveMemAndData(extMem, null);
        } else if ((ifText || ifNum) && fieldmapped.startsWith(datePrefix)) {
            // 数据类型为文本或数值类型，字段映射为日期类型，只变更成员的字段映射
            String msg = judgeAndSetValue(extMem, grouptype);
            if (StringUtils.isNotEmpty(msg)) {
                getView().showErrorNotification(msg);
                return;
            }
            saveMemAndData(extMem, null);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("数据类型正确，不需要矫正。", "ExtDimMemberEdit_03", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getView().showSuccessNotification(
                ResManager.loadKDString("矫正成功。", "ExtDimMemberEdit_01", "fi-bcm-formplugin", new Object[0]));
    }

    private void saveMemAndData(DynamicObject extMem, DynamicObject[] extDatas) {
        // A named transaction saves the member and, when given, the data rows; any failure rolls
        // back both and throws KDBizException.
        try (TXHandle tx = TX.required("saveMemAndData")) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {extMem});
                if (extDatas != null) {
                    SaveServiceHelper.save(extDatas);
                }
            } catch (Exception e1) {
                tx.markRollback();
                LOG.error(e1.getMessage(), e1);
                throw new KDBizException(e1, new ErrorCode("", ""), e1.getMessage());
            }
        }
    }

    /**
     * 获取最大上限根据不同的业务分组。校验映射字段重复性
     */
    private String judgeAndSetValue(DynamicObject dy, String grouptype) {
        // Returns "" on success or the tip text to show. On success dy's fieldmapped holds the
        // newly chosen column; limits come from the given group type and the member's own or enum
        // item data type.
        String sameDatatype = dy.getString(DATA_TYPE);
        if ("6".equals(sameDatatype)) {
            sameDatatype = dy.getString("enumitem.datatype");
        }
        boolean flag = false;
        Integer numMax = 0, textMax = 0, dateMax = 0;
        // 获取最大上限根据不同的业务分组。
        Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax,
                grouptype);
        numMax = tuple.p1;
        textMax = tuple.p2;
        dateMax = tuple.p3;
        // 校验数据类型改变后数据是否超上限
        if (sameDatatype.equals(DataTypeEnum.TXT.getOIndex())) {
            flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax), dy, EXTFIELD_TEXT, textMax);
        } else if (sameDatatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || sameDatatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                || sameDatatype.equals(DataTypeEnum.PROPORTION.getOIndex())
                || sameDatatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
            flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax), dy, EXTFIELD_NUM, numMax);
        } else if (sameDatatype.equals(DataTypeEnum.DATETP.getOIndex())) {
            flag = extDimDataCheck(ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax), dy, EXTFIELD_DATE, dateMax);
        }
        if (!flag) {
            return ResManager.loadKDString("该数据类型字段成员已达到上限。", "ExtDimEditPlugin_9", "fi-bcm-formplugin", new Object[0]);
        } else {
            // 校验有无重复的字段映射
            if (!ExtDimensionHelper.checkIsExistOfField(dy.getString("fieldmapped"), grouptype)) {
                return ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ExtDimEditPlugin_205", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * 获取拓展维度中的折算汇率
     *
     * @return
     */
    private DynamicObjectCollection getRateOfExtend() {
        // Returns null when no model is set, which leaves the exchange combo without rate items.
        Object model = getModel().getValue("model");
        if (model != null) {
            String modelId = ((DynamicObject) model).getString("id");
            if (modelId != null) {
                DynamicObjectCollection defineDyc = ExportUtil.getAllRatesOfExtend(Long.parseLong(modelId));
                return defineDyc;
            }
        }
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The associated-dimension picker lists dimensions of this model, ordered by dseq,
        // excluding the codes in ExtDataUtil.exceptDims.
        BasedataEdit bde = (BasedataEdit) this.getControl(ASSO_DIM);
        bde.addBeforeF7SelectListener(evt -> {
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter qf = new QFilter("model", "=", Long
                    .parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
            qf.and("number", "not in", ExtDataUtil.exceptDims);
            listFilterParameter.setFilter(qf);
            listFilterParameter.setOrderBy("dseq");
        });
        // Member text clicks open the member picker; the extra toolbar also needs item-click
        // events.
        this.addClickListeners(ASSO_MEMBER);
        this.addItemClickListeners("advcontoolbarap2");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (ASSO_MEMBER.equals(key)) {
            // The member picker needs a dimension first.
            if (getModel().getValue(ASSO_DIM) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择关联维度。", "ExtDimEditPlugin_211", "fi-bcm-formplugin",
                    new Object[0]));
                return;
            }
            openDimF7View(key);
        }
    }

    /**
     * 打开关联维度的F7界面
     * @param key 控件的Key
     */
    private void openDimF7View(String key) {
        Object assoDim = getModel().getValue(ASSO_DIM);
        if (assoDim == null) {
            return;
        }
        DynamicObject dimDy = (DynamicObject) assoDim;
        long dimensionID = dimDy.getLong("id");
        // The dimension's dseq is taken from the model's dimensions, with "-1" sent when it is not
        // found.
        List<String> dimSeq = MemberReader.getDimDyoByModelId(getModelId()).values().stream()
                .filter(x -> x.getLong("id") == dimensionID).map(x -> x.getString("dseq")).collect(Collectors.toList());
        String name = dimDy.getString("name");
        String dimNum = dimDy.getString("number");

        FormShowParameter para = new FormShowParameter();
        // The InternalCompany dimension uses its own picker form and a sign with the intercompany
        // suffix.
        if ("InternalCompany".equalsIgnoreCase(dimNum)) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
            para.setCustomParam("sign", ASSO_MEMBER + "_" + DimTypesEnum.INTERCOMPANY.getNumber());
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
            para.setCustomParam("sign", ASSO_MEMBER);
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("dimensionid", dimensionID);
        para.setCustomParam("dimension", dimSeq.size() > 0 ? dimSeq.get(0) : "-1");
        para.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID").toString());
        para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "ExtDimMemberEdit_06", "fi-bcm-formplugin",
            new Object[0]), name));

        // The control key becomes the callback action id, which closedCallBack matches.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (ASSO_MEMBER.equals(actionId)) {
            Object returnData = evt.getReturnData();
            // A null return means the picker was cancelled and nothing changes. An empty selection
            // stores "" in both the field and the cache, so a save treats it as no association.
            if (returnData == null) {
                return;
            }
            DynamicObjectCollection memScopes = (DynamicObjectCollection) evt.getReturnData();
            if (memScopes == null || memScopes.size() == 0) {
                getModel().setValue(actionId, "");
                getPageCache().put(actionId, "");
                return;
            }
            // Builds the display text and the member list from the chosen scopes; the JSON list is
            // what the save and checkAssoDimMembers read.
            MultiF7Results results = MultiF7Results.buildParam(memScopes, getModelId());
            getModel().setValue(actionId, results.getShowText());
            getPageCache().put(actionId, SerializationUtils.toJsonString(results.toList()));
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        if (ASSO_MEMBER.equals(name)) {
            // Clearing the member text also drops the cached JSON and showtext, so an edit save
            // then clears the association entries.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                getPageCache().remove(ASSO_MEMBER);
                getPageCache().remove("showtext");
            }
        }
    }
}
