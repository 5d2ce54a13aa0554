/*
 * Drives the form for creating or editing a model dimension. It seeds defaults on new records and
 * builds the storage-type dropdown from the dynamic-compute flag. It shows, hides or locks the
 * hide, default-member, stage and number fields according to member model, status and existing
 * data. It also manages a custom-attribute grid, where added rows get audit fields and a row
 * cannot be deleted while a member holds a value for it. Two page-cache keys link the steps:
 * afterDoOperation writes "status"=success after a successful save, which click on the confirm
 * button reads before it finishes, and "save_btn" tells beforeClosed whether to warn about deleted
 * rows.
 */
package kd.fi.bcm.formplugin.selfdefine;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.bcmdimmap.BcmISDimMapUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CreateDynDimensionPlugin extends AbstractBaseBasicPlugIn implements ClickListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call here, so all tip texts
     * resolve from the same bundle.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String NUMBER = "number";

    private static final String STATUS = "status";

    private static final String SUCCESS = "success";
    /**
     * Key of the confirm button; beforeClick checks it before the save, and click checks it again
     * afterwards to finish up.
     */
    private static final String BAR_CONFIRM = "bar_confirm";

    private static final String STORAGE_TYPE = "storagetype";
    private static final String ISEXCDYCOMPUTE = "isexcdycompute";
    private static final String ISHIDE = "ishide";
    private static final String ISUSEDDATAPERM = "isuseddataperm";

    /**
     * 隐藏维度默认显示成员字段。
     */
    private static final String HIDEDEFAULTS = "hidedefaults";

    /**
     * Custom-attribute grid key, shared by row add/delete, entry-number locking and the
     * unsaved-deletion check in beforeClosed.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Without these registrations itemClick would never receive the addrow/delrow keys from
        // either toolbar.
        addItemClickListeners("toolbarap","advcontoolbarap");
        // 隐藏资产类型字段
        this.getView().setVisible(false, "asstacttype");
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 增加单据界面button的控件监听事件
        this.addClickListeners("bar_confirm", "bar_cancel");

        // The null check lets the form work when the default-member field is not in the layout;
        // when present, beforeF7Select narrows its lookup list.
        BasedataEdit hideDefaults = (BasedataEdit) this.getControl(HIDEDEFAULTS);
        if(hideDefaults != null){
            hideDefaults.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从参数中获取模型ID，然后设置值到新实体上
        String mid = (String) this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only new records get the model, a sequence one past the current maximum (max 12 gives
        // 13) and status C. The dynamic-compute check after this block runs in every status and
        // needs KEY_MODEL_ID to parse as a long.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue("model", mid);
            this.getModel().setValue("dseq", QueryDimensionServiceHelper.getMaxDseq(mid) + 1);
            // 新增状态设置为 C
            this.getModel().setValue(STATUS, "C");
        }
        // 动态计算
        if(!ModelServiceHelper.isDynamicComputing(Long.parseLong(mid))){
            this.getView().setVisible(false, ISEXCDYCOMPUTE);
        }
    }

    /**
     * 期间动态计算已开启
     */
    private boolean isPeriodDimDynamicComputingOtherOpen(boolean isPeriodDim, String mid) {
        // True only for the period dimension of a model that already has period info;
        // afterBindData then hides the dynamic-compute field.
        if (isPeriodDim) {
            return UpgradeUtil.existPeriodInfoForModel(LongUtil.toLong(mid));
        }
        return false;
    }



    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        ComboEdit edit = (ComboEdit) this.getControl(STORAGE_TYPE);
        // The dropdown always holds label, storage and non-shared, and gains the dynamic option
        // only while the entity's dynamic-compute flag is true; propertyChanged rebuilds the same
        // list the same way.
        List<ComboItem> items = new ArrayList<>(10);
        getStorageTypeItems(items);
        if (this.getModel().getDataEntity().getBoolean(ISEXCDYCOMPUTE)) {
            // 存储类型增加动态
            items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
        }
        edit.setComboItems(items);
        // String.valueOf turns a missing value into "null", which matches no member-model key, so
        // such a record is treated as not user-defined.
        String memberModel = String.valueOf(this.getModel().getValue("membermodel"));

        boolean isHide = getModel().getDataEntity().getBoolean(ISHIDE);

        // A new record starts with dynamic compute on and storage type dynamic.
        // setDataChanged(false) keeps these defaults from counting as user edits. Hide and
        // default-member stay hidden until the dimension exists.
        if (OperationStatus.ADDNEW.equals(status)) {
            // 动态计算默认则为动态
            this.getModel().setValue(ISEXCDYCOMPUTE,true);
            this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.DYNAMIC.getOIndex());
            this.getModel().setDataChanged(false);
            this.getView().setVisible(false, ISHIDE);
            this.getView().setVisible(false, HIDEDEFAULTS);
            this.getView().setVisible(true, "isstage");
        }else {
            if(!"bcm_userdefinedmembertree".equals(memberModel)){
                this.getView().setVisible(false, ISHIDE);
                this.getView().setVisible(false, HIDEDEFAULTS);
            }
            // 当期企业模型无权限时，是否启用数据权限默认不可编辑
            Set<Long> adminIds = MemberPermHelper.getLimitedModelListByUser();
            if(CollectionUtils.isEmpty(adminIds) || !adminIds.contains(this.getModelId())){
                this.getView().setEnable(false,ISUSEDDATAPERM);
            }

            // The stage (lock-free) switch is shown for edits only on account and user-defined
            // member models.
            this.getView()
                .setVisible("bcm_accountmembertree".equals(memberModel) || "bcm_userdefinedmembertree".equals(memberModel), "isstage");
        }

        // Default-member is editable only while the hide flag is on; propertyChanged keeps this in
        // step when the flag is toggled.
        if(!isHide){
            getView().setEnable(false, HIDEDEFAULTS);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = this.getModel().getValue(NUMBER).toString();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        QFilter mFilter = new QFilter("model", "=", this.getModelId());
        QFilter sFilter = new QFilter("isstage", "=", true);

        if (!OperationStatus.ADDNEW.equals(status)) {
            // 非新增状态时编码、简码不可修改
            this.getView().setEnable(false, NUMBER, "shortnumber");

            // canDy is false only for the entity dimension under isCM(). The field shows only when
            // parameter CM006 is on, canDy holds and this is not a period dimension whose model
            // already has period info.
            boolean canDy = !isCM() || !DimTypesEnum.ENTITY.getNumber().equals(number);
            boolean isPeriodDim = DimTypesEnum.PERIOD.getNumber().equals(number);
            // 按参数 CM006、维度类型及期间动态计算是否已开启决定是否显示动态计算字段
            this.getView().setVisible(ConfigServiceHelper.getBoolParam(getModelId(), "CM006") && canDy && !isPeriodDimDynamicComputingOtherOpen(isPeriodDim,String.valueOf(getModelId())),
                ISEXCDYCOMPUTE);

            // filter2 excludes this dimension, so the exists query finds some other stage
            // dimension. At most one dimension per model is meant to carry isstage, and a
            // dimension already used by a data-lock plan cannot change it either.
            long dimensionId=Long.parseLong(this.getModel().getValue("id").toString());
            QFilter filter1 = new QFilter("dimension", "=", dimensionId);
            QFilter filter2 = new QFilter("id", "!=", dimensionId);
            // 判断是否存在无锁维度
            boolean isExists = QueryServiceHelper.exists("bcm_dimension", new QFilter[]{mFilter, sFilter,filter2});

            // 若存在无锁维度或者该维度存在于锁定规则中，无锁维度不可修改
            if (isExists || QueryServiceHelper.exists("bcm_datalockplanentity", new QFilter[]{mFilter, filter1})) {
                this.getView().setEnable(false, "isstage");
            }
        } else {
            // For a new record, any existing stage dimension in the model locks the switch, since
            // there is no own id to exclude.
            if (QueryServiceHelper.exists("bcm_dimension", new QFilter[]{mFilter, sFilter})) {
                // 若存在无锁维度,无锁维度不可修改
                this.getView().setEnable(false, "isstage");
            }
        }


        // Advanced settings apply only to the entity dimension.
        if(!DimTypesEnum.ENTITY.getNumber().equals(number)) {
            this.getView().setVisible(false, "advconap");
        }
        // Only rows loaded at bind time are locked; rows added later through addrow keep an
        // editable number.
        setStatusOfEntryNumber();
    }

    /**
     * 设置积累属性编码不可编辑
     */
    private void setStatusOfEntryNumber() {
        // Each existing row's number is disabled cell by cell because enablement is set per row
        // index.
        int rowCount = this.getModel().getEntryEntity(ENTRY_ENTITY).getRowCount();
        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(false, i, "entrynumber");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Turning dynamic compute on adds the dynamic option and selects it. Turning it off moves
        // a dynamic value back to storage ("2") and leaves label ("1") or non-shared ("4")
        // unchanged, so the field never holds an option that is no longer listed.
        if (propName.equals(ISEXCDYCOMPUTE)) {
            // 动态计算变更时,如果动态计算没有选中上,不允许选择动态存储类型
            ComboEdit edit = (ComboEdit) this.getControl(STORAGE_TYPE);
            List<ComboItem> items = new ArrayList<>();
            getStorageTypeItems(items);
            if (this.getModel().getDataEntity().getBoolean(ISEXCDYCOMPUTE)) {
                // 存储类型增加动态
                items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
                this.getModel().setValue(STORAGE_TYPE,StorageTypeEnum.DYNAMIC.getOIndex());
            } else {
                // 如果之前的值为动态，则设置为存储，否则不变
                Object storagetype = this.getModel().getValue(STORAGE_TYPE);
                if (storagetype != null && storagetype.toString().equals(StorageTypeEnum.DYNAMIC.getOIndex())) {
                    this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.STORAGE.getOIndex());
                }
            }
            edit.setComboItems(items);
        } else if(propName.equals(ISHIDE)){
            // Clearing hide also empties the default member, so beforeClick never checks a stale
            // default.
            if(getModel().getDataEntity().getBoolean(ISHIDE)){
                getView().setEnable(true, HIDEDEFAULTS);
            }else{
                getView().setEnable(false, HIDEDEFAULTS);
                getModel().setValue(HIDEDEFAULTS,"");
            }
        }else if(propName.equals("isstage")){
            // Only the first change entry is read; unboxing assumes the new value is a non-null
            // Boolean.
            ChangeData[] datas = e.getChangeSet();
            boolean isStage = (Boolean)datas[0].getNewValue();
            // Enabling stage is rolled back with a tip when the OLAP store cannot support data
            // locking; turning it off is always accepted.
            if(isStage && !OlapServiceHelper.canOpenDataLock(this.getModelId())){
                this.getView().showTipNotification(ResManager.loadKDString("当前多维库版本不支持数据锁定功能，请升级多维库。","CreateDynDimensionPlugin_12",FI_BCM_FORMPLUGIN));
                this.getModel().setValue("isstage",false);
                this.getView().updateView("isstage");
            }
        }
    }


    /**
     * 存储类型集合
     */
    private void getStorageTypeItems(List<ComboItem> items){
        // Option values are the strings "1", "2" and "4"; the dynamic value comes from
        // StorageTypeEnum.getOIndex and is appended by callers.
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标签", "CreateDynDimensionPlugin_0",FI_BCM_FORMPLUGIN)), "1"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("存储", "CreateDynDimensionPlugin_1",FI_BCM_FORMPLUGIN)), "2"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不共享", "CreateDynDimensionPlugin_2",FI_BCM_FORMPLUGIN)), "4"));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Runs before the confirm button's save, so values set or cancellations made here affect
        // that save.
        String key = ((Control) evt.getSource()).getKey();
        if (BAR_CONFIRM.equals(key)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            Object hideDefaults = getModel().getValue(HIDEDEFAULTS);
            boolean isHide = getModel().getDataEntity().getBoolean(ISHIDE);
            String number = getModel().getDataEntity().getString(NUMBER);
            // membermodel is read before the new-record branch overwrites it, so only status
            // decides that branch.
            String membermodel = String.valueOf(this.getModel().getValue("membermodel"));

            // A new dimension is always created with the user-defined member model, table and
            // form, and a mapped field sequence from DimensionUtil for the model. For an existing
            // user-defined dimension, hiding without a default member cancels the save with a 3000
            // ms tip; otherwise updateHide writes the hide flag.
            if (OperationStatus.ADDNEW.equals(status)) {
                // 新增时设置成员模型等默认值
                this.getModel().setValue("membermodel", "bcm_userdefinedmembertree");
                this.getModel().setValue("membertable", "t_bcm_structofdefined");
                this.getModel().setValue("memberform", "bcm_userdefinedmembertree");

                String fieldmapped = DimensionUtil.getMappedSeq(this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
                this.getModel().setValue("fieldmapped", fieldmapped);

            } else if ("bcm_userdefinedmembertree".equals(membermodel)) {
                if(isHide){
                    if(hideDefaults == null){
                        this.getView().showTipNotification(ResManager.loadKDString("当设置维度为隐藏时，需要设置隐藏维度的默认值成员。","CreateDynDimensionPlugin_6",FI_BCM_FORMPLUGIN),3000);
                        // 中断保存操作
                        evt.setCancel(true);
                    }else{
                        QueryDimensionServiceHelper.updateHide(getModelId(),number,isHide);
                    }
                }else{
                    QueryDimensionServiceHelper.updateHide(getModelId(),number,isHide);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The current user is recorded as both creator and modifier of any added row.
        long currUserId = RequestContext.get().getCurrUserId();
        switch (key) {
            case "addrow":
                int rowCount = this.getModel().getEntryEntity(ENTRY_ENTITY).getRowCount();
                // At 50 rows the add is refused with a tip, so the grid cannot go past 50 rows
                // through this button.
                if(rowCount >= 50){
                    this.getView().showTipNotification(ResManager.loadKDString("维度自定义基础资料不能超过50个","CreateDynDimensionPlugin_7",FI_BCM_FORMPLUGIN));
                    break;
                }
                // The row object is filled before createNewEntryRow, so creator, modifier and both
                // timestamps share one "now" value.
                DynamicObject bizRow = this.getModel().getEntryEntity(ENTRY_ENTITY).addNew();
                Date now = TimeServiceHelper.now();
                bizRow.set("cuscreator", currUserId);
                bizRow.set("cusmodifier", currUserId);
                bizRow.set("cuscreatetime", now);
                bizRow.set("cusmodifytime", now);
                this.getModel().createNewEntryRow(ENTRY_ENTITY, bizRow);
                break;
            case "delrow":
                // An empty selection is a no-op; no check or query runs.
                int[] selectRows = ((EntryGrid) getControl(ENTRY_ENTITY)).getSelectRows();
                if (selectRows.length == 0) {
                    break;
                }
                // A non-empty message means at least one selected attribute is in use, and then
                // none of the selected rows are deleted.
                String msg = checkIsHaveDataOfCusPro(selectRows);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    break;
                }
                this.getModel().deleteEntryRows(ENTRY_ENTITY, selectRows);
                // The dirty flag is reset after deletion, so beforeClosed detects deleted rows by
                // comparing counts with the stored record instead.
                this.getModel().setDataChanged(false);
                break;
            case "moveup":
            case "movedown":
            default:
                break;

        }

    }


    /**
     * 检測是否能删除
     */
    private String checkIsHaveDataOfCusPro(int[] selectRows) {
        // 判断保存成员是否可以删除
        long modelId = Long.parseLong(this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
        // Row ids are the custom-attribute ids whose stored values are queried below; new unsaved
        // rows contribute their current id.
        long dimensionId = Long.parseLong(this.getModel().getValue("id").toString());
        // 自定义属性ID集合
        List<Long> cusIds = new ArrayList<>(10);
        for (int selectRow : selectRows) {
            cusIds.add(this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow).getLong("id"));
        }

        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", dimensionId);
        qf.and("custompro", "in", cusIds);

        // Value rows with an empty value are ignored, so an attribute only blocks deletion when
        // some member actually has a value.
        DynamicObjectCollection memRefers = QueryServiceHelper.query("bcm_dimcustompro_value", "member, value", qf.toArray());
        List<DynamicObject> memRefersFilter = (List<DynamicObject>) memRefers.stream()
            .filter(x -> StringUtils.isNotEmpty(x.getString("value"))).collect(Collectors.toList());

        // Referencing member ids are mapped to numbers through the member cache of the dimension's
        // member model and joined with commas, e.g. members A1 and A2 give "【A1,A2】" in the
        // message, in set order.
        if (memRefersFilter.size() > 0) {
            Set<Long> memIds = memRefersFilter.stream().map(x -> x.getLong("member")).collect(Collectors.toSet());
            Map<Long, IDNumberTreeNode> allMemDys = MemberReader
                .getAllNodeFromCache(MemberReader.getDimensionDynById(dimensionId).getString("membermodel"), modelId);
            Set<String> members = allMemDys.values().stream().filter(x -> memIds.contains(x.getId()))
                .map(y -> y.getNumber()).collect(Collectors.toSet());
            return String.format(ResManager.loadKDString("自定义扩展属性已经被【%s】成员引用，不能删除","CreateDynDimensionPlugin_8",FI_BCM_FORMPLUGIN), String.join(",", members));
        }
        // An empty string tells itemClick the rows may be deleted.
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // 点保存触发
        if ("save".equals(key)) {
            // The success flag is set only on a successful save, but save_btn is set either way,
            // which stops beforeClosed from asking about deleted rows after any save attempt.
            if (evt.getOperationResult().isSuccess()) {
                this.getPageCache().put(STATUS, SUCCESS);
            }
            this.getPageCache().put("save_btn", "save");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Runs after beforeClick and the save. Nothing happens unless afterDoOperation has stored
        // the success flag.
        if (BAR_CONFIRM.equals(((Control) evt.getSource()).getKey())) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            String shortnumber = String.valueOf(this.getModel().getValue("shortnumber"));

            long modelId = Long.parseLong(this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
            String membermodel = String.valueOf(this.getModel().getValue("membermodel"));

            // After a new save: register the load rule for user-defined models, notify, return
            // "addNew" to the parent and close. After an edit: register the rule, log the save
            // with the localized name (empty when null) and close. Any other status does nothing.
            if (OperationStatus.ADDNEW.equals(status)) {
                if (SUCCESS.equals(this.getPageCache().get(STATUS))) {
                    // 注册自定义动态字段维度值加载规则
                    if("bcm_userdefinedmembertree".equals(membermodel)){
                        setUserDimMapTargDef(modelId, membermodel, shortnumber);
                    }

                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CreateDynDimensionPlugin_4",FI_BCM_FORMPLUGIN));
                    // 回写到父界面并关闭
                    this.getView().returnDataToParent("addNew");
                    this.getView().close();
                }
            } else if (OperationStatus.EDIT.equals(status)) {
                if (SUCCESS.equals(this.getPageCache().get(STATUS))) {
                    // 注册自定义动态字段维度值加载规则
                    if("bcm_userdefinedmembertree".equals(membermodel)){
                        setUserDimMapTargDef(modelId, membermodel, shortnumber);
                    }

                    writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "OpItemEnum_73", "fi-bcm-common", "Save"),
                            new OPDescMultiLangEnumBridge("%s 保存成功", "CreateDynDimensionPlugin_11", "fi-bcm-formplugin", new String[]{ (null == name ? "" :  name.getLocaleValue())}));
                    this.getView().close();
                }
            }
        }

    }

    /**
     * 设置自定义动态字段的值加载规则
     */
    private void setUserDimMapTargDef(long modelId, String entityNum, String dimShortNum){
        // Finds this dimension's member whose number is the short number plus "None" in the
        // member-model entity, and passes its id to BcmISDimMapUtil as the dimension's default
        // mapping target.
        long dimensionId = Long.parseLong(this.getModel().getValue("id").toString());
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("number","=",dimShortNum +"None");
        qFilter.and("dimension","=",dimensionId);
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(entityNum, "id", new QFilter[] {qFilter});
        BcmISDimMapUtil bcmISDimMapUtil = new BcmISDimMapUtil();
        bcmISDimMapUtil.setDimMapTargDef(modelId, dimensionId, dot.getLong("id"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 隐藏维度默认值选择时过滤
        if(((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals(HIDEDEFAULTS) &&
                StringUtils.isNotEmpty(HIDEDEFAULTS) && getControl(HIDEDEFAULTS) != null){
            // The field's existing filters are kept and a dimension-and-model filter is added, so
            // the lookup only lists members of this dimension in the current model.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl(HIDEDEFAULTS)).getQFilters();
            if(qFilterList == null){
                qFilterList = new ArrayList<>();
            }
            Object dimensionId = getModel().getDataEntity().getPkValue();
            QFilter qFilter = new QFilter("dimension", "=", dimensionId);
            qFilter.and("model", "=", getModelId());
            qFilterList.add(qFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // An empty save_btn means neither a save nor a confirmed discard has happened on this
        // page.
        String confirmButton = this.getPageCache().get("save_btn");
        String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
        // 组织维度删除了自定义扩展属性行且未保存时，关闭前确认
        if("bcm_entitymembertree".equals(membermodel) && StringUtils.isEmpty(confirmButton)){
            // Only the row count is compared with the stored dimension. Fewer rows means some were
            // deleted, which delrow hides from the dirty flag; added or edited rows are not
            // detected by this check.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
            QFilter qf = new QFilter("id", "=", this.getModel().getValue("id"));
            DynamicObject dimDy = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,entryentity", qf.toArray());
            DynamicObjectCollection oldCus = dimDy.getDynamicObjectCollection(ENTRY_ENTITY);
            if(oldCus != null && oldCus.size() > 0){
                if(entryEntity.size() < oldCus.size()){
                    // The close is cancelled and the confirm's close_cacel callback id routes the
                    // answer to confirmCallBack.
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。","CreateDynDimensionPlugin_9", FI_BCM_FORMPLUGIN),
                            ResManager.loadKDString("自定义扩展属性行被删除","CreateDynDimensionPlugin_10", FI_BCM_FORMPLUGIN),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("close_cacel", this));
                    // 中断关闭操作
                    e.setCancel(true);
                }

            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // 只处理点击"是"
        if(!MessageBoxResult.Yes.equals(evt.getResult())){
            return;
        }
        // Setting save_btn before closing makes beforeClosed skip its check, so the confirm is not
        // shown again.
        if("close_cacel".equals(callBackId)){
            // 标记已确认，避免关闭时再次提示
            this.getView().getPageCache().put("save_btn", "cancel");
            // 关闭界面
            this.getView().close();
        }
    }
}
