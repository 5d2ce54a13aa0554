/*
 * Backs the edit form for one integration data source, whose header and entry rows mirror a record
 * of isc_metadata_schema. A new record opened with custom params is prefilled from that schema by
 * initData. The sync button rebuilds the entry rows from the schema's property list. Clicking a
 * row's joinfield cell opens a modal picker of the sub-item form's fields, and its answer returns
 * through closedCallBack under "addJoin". A row's hyperlink opens the referenced schema's own data
 * source form, passing this record's id as the parent. Saves are checked by checkData before they
 * run and logged by afterDoOperation after.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 数据源编辑插件
 */
public class DataSourceEditPlugin extends AbstractBasePlugIn implements HyperLinkClickListener, CellClickListener, IOperationLog {
    /**
     * Shared logger; syncField writes its caught failure here.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);
    /**
     * One key names both the entry grid control and the entry collection on the data entity.
     */
    private static final String ctl_entryentity = "entryentity";


    /**
     * Runs only for records being created, so a record loaded for edit is never prefilled from
     * custom params.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Grid hyperlinks route to hyperLinkClick and cell clicks route to cellClick below.
        EntryGrid eg = this.getView().getControl("entryentity");
        eg.addHyperClickListener(this);
        eg.addCellClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid grid = this.getControl(ctl_entryentity);
        grid.addPackageDataListener(this::packageData);
    }

    /**
     * When the record has a saved parent (parent id > 0), the subitem column is packaged without a
     * link, so hyperLinkClick is not offered from a child data source.
     */
    private void packageData(PackageDataEvent event) {
        DynamicObject model = getView().getModel().getDataEntity();
        if(model.getDynamicObject("parent")!=null&&model.getDynamicObject("parent").getLong("id")>0){
            event.getNoLinkKey().add("subitem");
        }

    }

    /**
     * 初始化数据
     */
    private void initData( ) {
        // These params are the ones openDataSource sets; without iscschemeId the new record is
        // left blank.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object iscschemeIdParam = customParams.get("iscschemeId");
        if(iscschemeIdParam==null){
            return;
        }
        // Each param is parsed through toString, so a Long or a numeric String both work. Once
        // iscschemeId is present, catelogId, modelId and parentId must be present too.
        Long iscschemeId = Long.parseLong(iscschemeIdParam.toString());
        DynamicObject iscSchema = BusinessDataServiceHelper.loadSingle(iscschemeId,"isc_metadata_schema");
        Long catelogId = Long.parseLong(customParams.get("catelogId").toString());
        Long modelId = Long.parseLong(customParams.get("modelId").toString());
        Long parentId = Long.parseLong(customParams.get("parentId").toString());
        IDataModel model = this.getView().getModel();
        // A schema type of "ENTITY" maps to "1"; any other value, null included, maps to "2".
        model.setValue("type","ENTITY".equals(iscSchema.getString("type"))?"1":"2");
        model.setValue("catalog",catelogId);
        model.setValue("number",iscSchema.getString("number"));
        model.setValue("name",iscSchema.getString("full_name"));
        model.setValue("tablename",iscSchema.getString("table_name"));
        model.setValue("cusname",iscSchema.getString("name"));
        model.setValue("model",modelId);
        model.setValue("iscschema",iscSchema.getLong("id"));
        model.setValue("parent",parentId);
        // The fields copied from the schema are locked, while cusname stays editable.
        // afterBindData locks the same set again on every bind.
        this.getView().setEnable(false,"type","catalog","number","name","tablename","synstatus");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_sync is handled here; other toolbar items are left to the base class.
        switch (key) {
            case "btn_sync":
                syncField();
                break;
        }
    }


    /**
     * 同步数据
     */
    private void syncField( ) {
        try {
            IDataModel model = this.getView().getModel();
            // The schema is reloaded by id so the sync reads the current property list rather than
            // the copy held on the model.
            DynamicObject iscschema = (DynamicObject)model.getValue("iscschema");
            DynamicObject iscSchema = BusinessDataServiceHelper.loadSingle(iscschema.getLong("id"),"isc_metadata_schema");
            DynamicObjectCollection properties = iscSchema.getDynamicObjectCollection("prop_entryentity");
            EntryGrid eg = this.getView().getControl(ctl_entryentity);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ctl_entryentity);
            // The entry count is made equal to the property count. For example, 3 rows with 5
            // properties creates 2 rows, and 7 rows with 5 properties deletes 2 rows from the end.
            if(dynamicObjectCollection.size() < properties.size()){
                this.getModel().batchCreateNewEntryRow(ctl_entryentity,properties.size()-dynamicObjectCollection.size());
            }else if(dynamicObjectCollection.size() > properties.size()){
                int size = dynamicObjectCollection.size()-properties.size();
                for (int i = 0; i < size; i++) {
                    // The size is read again on each pass, so as the collection shrinks each
                    // deletion removes the row that is then last.
                    this.getModel().deleteEntryRow(ctl_entryentity,dynamicObjectCollection.size()-1);
                }

            }
            // Row i is overwritten from property i by position, so values entered on a row before
            // a sync are replaced.
            for (int i = 0; i < properties.size(); i++) {
                this.getModel().setValue("field",properties.get(i).getString("prop_name"),i);//数据库列名称
                this.getModel().setValue("simpcode",properties.get(i).getString("prop_name"),i);//助记码
                this.getModel().setValue("itemname",properties.get(i).getString("prop_label"),i);//列说明
                this.getModel().setValue("datatype",properties.get(i).getString("data_type"),i);//数据类型
                this.getModel().setValue("basedata","0",i);//基础资料
                // A change to subitem goes through propertyChanged, which clears joinfield on that
                // row.
                this.getModel().setValue("subitem",null,i);//子级
                // A REF property names another schema by number. It is resolved to that schema's
                // id and marked preset "1", and initItemBind skips preset rows.
                if("REF".equals(properties.get(i).getString("data_type"))){
                    String schemaNumber = properties.get(i).getString("data_schema");
                    // If no schema has that number, the id read below fails, and the catch block
                    // marks the sync as failed.
                    DynamicObject dataSchema = QueryServiceHelper.queryOne("isc_metadata_schema","id",new QFilter[]{new QFilter("number","=",schemaNumber)});
                    // Setting subitemtype fires setBasedata, which stores basedata "0" for this
                    // type.
                    this.getModel().setValue("subitemtype","isc_metadata_schema",i);//子级类型
                    this.getModel().setValue("subitem",dataSchema.getLong("id"),i);//子级
                    this.getModel().setValue("preset","1",i);
                }else{
                    this.getModel().setValue("subitemtype",null,i);//子级类型
                    this.getModel().setValue("subitem",null,i);//子级
                    this.getModel().setValue("preset","0",i);
                }
                this.getModel().setValue("measure","0",i);//度量
            }
            // synstatus becomes "2" on success and "3" on any throwable. Rows filled before a
            // failure keep their new values.
            this.getModel().setValue("synstatus", "2");

        }catch(Throwable e){
            this.getModel().setValue("synstatus", "3");
            log.error("syncField error:",e);
        }
        // The view is refreshed on both the success and the failure path.
        this.getView().updateView();

    }

    @Override
    public void afterBindData(EventObject e) {
        // The header fields are relocked here because records loaded for edit never pass through
        // initData.
        this.getView().setEnable(false,"type","catalog","number","name","tablename","synstatus");

        // An OpStatus custom param of "view", or a record whose enable is "1", disables both save
        // and sync.
        if("view".equals(this.getView().getFormShowParameter().getCustomParam("OpStatus"))){
            this.getView().setEnable(false,"btn_save","btn_sync");
        }
        String enable = this.getModel().getDataEntity().getString("enable");
        if("1".equals(enable)){
            this.getView().setEnable(false,"btn_save","btn_sync");
        }
    }

    /**
     * Only clicks on the joinfield column of a real row (index ≥ 0) go on.
     */
    private void initItemBind(CellClickEvent e) {
        if(!"joinfield".equals(e.getFieldKey())){
            return;
        }
        int rowIndex = e.getRow();
        if(rowIndex < 0){
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection objs = dataEntity.getDynamicObjectCollection(ctl_entryentity);
        DynamicObject dyn = objs.get(rowIndex);
        String subitemtype = dyn.getString("subitemtype");
        DynamicObject subitem = dyn.getDynamicObject("subitem");
        String preset = dyn.getString("preset");
        // No picker opens for a row lacking either subitemtype or subitem, nor for a preset row
        // created by a REF sync.
        if(subitemtype == null || subitem == null || "1".equals(preset)){
            return;
        }
        // The default is the schema entity itself. For bcm_bdconfig, the form number is taken from
        // the sub-item's own number field.
        String entityNumber = "isc_metadata_schema";
        if("bcm_bdconfig".equals(subitemtype)){
            entityNumber = subitem.getString("number");
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String idByNumber = MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form);
        FormMetadata taskMeta = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        // Each field control of that runtime form becomes a "key;localized name" string, which
        // DataSourceJionPlugin splits on ';'.
        List<ControlAp<?>> items = taskMeta.getItems();
        List<String> comList = new ArrayList<String>(16);
        for(ControlAp<?> controlAp : items){
            if(!(controlAp instanceof FieldAp)){
                continue;
            }
            FieldAp fieldAp = (FieldAp)controlAp;
            String comStr = fieldAp.getKey()+";"+fieldAp.getName().getLocaleValue();
            comList.add(comStr);
        }
        FormShowParameter bs = new FormShowParameter();
        bs.setFormId("bcm_isdatasourcejion");
        bs.setCustomParam("comboItems",comList);
        // rowIndex travels to the picker, which sends it back alongside the chosen field.
        bs.setCustomParam("rowIndex",rowIndex);
        bs.getOpenStyle().setShowType(ShowType.Modal);
        bs.setCloseCallBack(new CloseCallBack(this, "addJoin"));
        this.getView().showForm(bs);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            // Only the "addJoin" action opened by initItemBind is handled.
            case "addJoin":
                addJoin(evt);
                break;
        }
    }

    private void addJoin(ClosedCallBackEvent evt) {
       Object returnData = evt.getReturnData();
       // The picker can close without returning data, and then nothing changes.
       if(returnData==null){
           return;
       }
       // The returned map holds joinfield and rowIndex, but only joinfield is read here.
       Map<String, Object> map = (Map)returnData;
       this.getModel().setValue("joinfield",map.get("joinfield"));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long dataId = dataEntity.getLong("id");
        // An id of 0 means the record is unsaved. The child needs this id as its parentId, so the
        // link is refused until the record is saved.
        if(dataId == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "DataSourceListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject dynamicObject = dataEntity.getDynamicObjectCollection(ctl_entryentity).get(rowIndex);
        String subitemtype = dynamicObject.getString("subitemtype");
        // Only rows that point to an isc_metadata_schema open a child; bcm_bdconfig rows do
        // nothing.
        if("isc_metadata_schema".equals(subitemtype)){
            Long modelId = dataEntity.getDynamicObject("model").getLong("id");
            long id = dynamicObject.getDynamicObject("subitem").getLong("id");
            Long catelogId = dataEntity.getDynamicObject("catalog").getLong("id");
            openDataSource(id,modelId,catelogId,dataId);
        }
    }

    /**
     *跳转到数据表页面
     */
    private void openDataSource(long id,long modelId,Long catelogId,Long dataId){
        // The param names match what initData reads, so a new child is prefilled from the
        // referenced schema.
        BaseShowParameter bs = new BaseShowParameter();
        bs.setFormId("bcm_isdatasource");
        bs.setCustomParam("iscschemeId",id);
        bs.setCustomParam("modelId",modelId);
        bs.setCustomParam("catelogId",catelogId);
        bs.setCustomParam("parentId",dataId);
        bs.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // A data source is looked up by model plus schema. A match opens that record in edit mode
        // by its id; otherwise a new record is created and filled by afterCreateNewData.
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter iscschemaQf = new QFilter("iscschema", "=", id);
        DynamicObject datasource = QueryServiceHelper.queryOne("bcm_isdatasource", "id", new QFilter[]{modelQf,iscschemaQf});
        if(datasource!=null){
            bs.setStatus(OperationStatus.EDIT);
            bs.setPkId(datasource.getLong("id"));
        }else{
            bs.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().showForm(bs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // subitemtype changes recompute basedata, and subitem changes reset the join field.
        switch (key) {
            case "subitemtype":
                setBasedata(e);
                break;
            case "subitem":
                clearJoin(e);
                break;
        }
    }

    private void clearJoin(PropertyChangedArgs e) {
        // The join field list depends on the sub-item, so the old choice is cleared. Only the
        // first entry of the change set is used.
        if (e.getChangeSet() == null || e.getChangeSet().length==0){
            return;
        }
        ChangeData changeData = Arrays.stream(e.getChangeSet()).findFirst().get();
        int rowIndex = changeData.getRowIndex();
        this.getModel().setValue("joinfield", null,rowIndex);
    }

    private void setBasedata(PropertyChangedArgs e) {
        if (e.getChangeSet() != null) {
            // For example, a new type of "bcm_bdconfig" stores basedata "1", and any other value
            // stores "0". The value is set directly on the entity, so no change event fires, and
            // the grid is refreshed to show it.
            ChangeData changeData =  Arrays.stream(e.getChangeSet()).findFirst().get();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection(ctl_entryentity);
            if("bcm_bdconfig".equals(changeData.getNewValue())){
                dys.get(changeData.getRowIndex()).set("basedata", "1");
            }else{
                dys.get(changeData.getRowIndex()).set("basedata", "0");
            }
            this.getView().updateView(ctl_entryentity);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Save operation is validated.
        if ((args.getSource() instanceof Save)) {
            checkData(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Save) {
            OperationResult operationResult = e.getOperationResult();
            // On success, the saved record's number and cusname name it in the log. A failed save
            // is logged with an empty name.
            if(operationResult.isSuccess()){
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                // queryOne yields a single row even if several primary keys succeeded.
                DynamicObject data = QueryServiceHelper.queryOne("bcm_isdatasource","number, cusname", new QFilter[]{new QFilter("id","in",successPkIds)});
                String name = data.getString("number") + " " + data.getString("cusname");
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("保存", "AdjustParamSettingPlugin_9", "fi-bcm-formplugin", "Save"),
                        new OPDescMultiLangEnumBridge("%s保存成功", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin",
                                new String[]{name})
                );
            }
            else {
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("保存", "AdjustParamSettingPlugin_9", "fi-bcm-formplugin", "Save"),
                        new OPDescMultiLangEnumBridge("%s保存失败", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin",
                                new String[]{""})
                );
            }
        }
    }

    private void checkData(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // A blank cusname cancels the save without any message.
        if(StringUtil.isEmptyString(dataEntity.getString("cusname"))){
            args.setCancel(true);
            return;
        }
        DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection(ctl_entryentity);
        // Each row where exactly one of subitemtype and subitem is filled cancels the save and
        // shows a tip. For example, subitemtype "bcm_bdconfig" with no subitem fails the check.
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject dy = dys.get(i);
            if((StringUtil.isEmptyString(dy.getString("subitemtype")) && !StringUtil.isEmptyString(dy.getString("subitem"))) || (!StringUtil.isEmptyString(dy.getString("subitemtype")) && StringUtil.isEmptyString(dy.getString("subitem")))){
                this.getView().showTipNotification(ResManager.loadKDString("请将数据模型设置完整。", "DataSourceListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent e) {
        super.click(e);
        // A cell click only starts the join-field picker check.
        initItemBind(e);
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public String getBizEntityNumber() {
        // The form's entity number is recorded as the business object of each log entry.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {

    }

    /**
     * 保存操作日志
     */
    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // A log entry is written only when the record has a model with a non-zero id; otherwise it
        // is dropped.
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        if(model==null){
            return;
        }
        long modelId = model.getLong("id");
        if(modelId == 0){
            return;
        }
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, this.getBizEntityNumber());
        logService.addLog(logInfo);

    }
}
