/*
 * Maintains the bcm_bdconfig records in an editable grid: on form load and on each refresh it
 * queries every record and rebuilds the grid rows, filling blank field-id, field-number and
 * field-name values with id, number and name. Clicking a field-number or field-name cell reads
 * that row's entity form metadata, lists its fields and opens the bcm_selectbdconfig modal, whose
 * returned choice is written back through the addJoin close callback. Toolbar buttons enable or
 * disable the selected records, save the edited field columns, or reload the grid. A successful
 * write is followed by a re-query, so the grid shows what was stored.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Implements CellClickListener to open the field picker, and IOperationLog so that enable, disable
 * and save actions are written through writeOperationLog.
 */
public class BDConfigPlugin extends AbstractBaseFormPlugin implements CellClickListener, IOperationLog {
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISENABLE = "btn_disenable";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_SAVE = "btn_save";
    /**
     * Serves both as the grid control key and as the name of the entry collection on the data
     * entity, so the grid and the model rows share one index.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Action id that routes the picker modal's close callback to addJoin in closedCallBack.
     */
    private static final String ADD_JOIN = "addJoin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would never receive the toolbar button clicks.
        this.addItemClickListeners("toolbarap");
        EntryGrid eg = getView().getControl(ENTRY_ENTITY);
        eg.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Checks a permission item on bcm_dimensionmanager for the current user within the form's
        // service app.
        boolean havePer = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                getView().getFormShowParameter().getServiceAppId(), "bcm_dimensionmanager", "3E7+2X6S09FC");
        if (!havePer){
            getView().showTipNotification(ResManager.loadKDString("您无此页面操作权限。", "SetMappingListPlugin_1", "fi-bcm-formplugin"));
            // Disables all toolbar buttons and returns before the grid is filled, so a user
            // without permission sees an empty, read-only page.
            getView().setEnable(false,BTN_ENABLE,BTN_DISENABLE,BTN_SAVE,"btn_add","btn_delete","btn_refresh");
            return;
        }
        // Rows come only from the bcm_bdconfig query, so add and delete are hidden.
        getView().setVisible(false,"btn_delete","btn_add");
        DynamicObjectCollection bdData = queryBDConfig();
        fillBDData(bdData);
    }

    @Override
    public void cellClick(CellClickEvent e) {
        super.click(e);
        initItemBind(e);
    }

    private void initItemBind(CellClickEvent e) {
        // Only the two mapped columns open the picker; clicks on any other cell are ignored.
        if (!"fieldnumber".equals(e.getFieldKey()) && !"fieldname".equals(e.getFieldKey())) {
            return;
        }
        int rowIndex = e.getRow();
        // A negative row index is not a data row, so there is nothing to read.
        if (rowIndex < 0) {
            return;
        }
        // getDataEntity(true) loads the entry rows, so the clicked row index can be read from the
        // collection.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection objs = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicObject dyn = objs.get(rowIndex);
        String entityNumber = dyn.getString("number");
        // Without an entity number the form metadata cannot be looked up, so no picker is shown.
        if (entityNumber == null) {
            return;
        }
        // Each item has the form "fieldKey;localized name", for example a field with key number
        // and name Code becomes "number;Code".
        List<String> comList = setMetaData(entityNumber);
        FormShowParameter bs = new FormShowParameter();
        bs.setFormId("bcm_selectbdconfig");
        bs.setCustomParam("comboItems", comList);
        // The row index and the clicked column key travel with the modal; addJoin later reads key
        // from the returned map.
        bs.setCustomParam("rowIndex", rowIndex);
        bs.setCustomParam("key", e.getFieldKey());
        bs.getOpenStyle().setShowType(ShowType.Modal);
        bs.setCloseCallBack(new CloseCallBack(this, ADD_JOIN));
        getView().showForm(bs);
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case ADD_JOIN:
                addJoin(evt);
                break;
        }
    }

    private void addJoin(ClosedCallBackEvent evt) {
        // A null return means the modal closed without a choice.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) returnData;
        // A missing key or any cancel entry means nothing is written to the grid.
        if (map.get("key") == null || map.get("cancel") != null) {
            return;
        }
        // key names the column to set and joinfield holds its new value; setValue is called
        // without a row index.
        this.getModel().setValue(map.get("key").toString(), map.get("joinfield"));
    }

    private void fillBDData(DynamicObjectCollection bdData) {
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        // Clearing first keeps a refresh from appending duplicate rows.
        entryEntity.clear();
        for (DynamicObject bdDatum : bdData) {
            // 往实体里面赋值
            DynamicObject addNew = entryEntity.addNew();
            addNew.set("id", bdDatum.getString("id"));
            addNew.set("number", bdDatum.getString("number"));
            addNew.set("name", bdDatum.getString("name"));
            // Blank stored values fall back to defaults: a record with an empty fieldid shows id,
            // an empty fieldnumber shows number, an empty fieldname shows name.
            addNew.set("fieldid", StringUtil.isEmptyString(bdDatum.getString("fieldid")) ? "id" : bdDatum.getString("fieldid"));
            addNew.set("fieldnumber", StringUtil.isEmptyString(bdDatum.getString("fieldnumber")) ? "number" : bdDatum.getString("fieldnumber"));
            addNew.set("fieldname", StringUtil.isEmptyString(bdDatum.getString("fieldname")) ? "name" : bdDatum.getString("fieldname"));
            addNew.set("belongcloud", bdDatum.getString("belongcloud"));
            addNew.set("belongapp", bdDatum.getString("belongapp"));
            addNew.set("source", bdDatum.getString("source"));
            addNew.set("issys", bdDatum.getString("issys"));
            addNew.set("enable", bdDatum.getString("enable"));
        }
        // Pushes the rebuilt entry collection to the client grid.
        getView().updateView(ENTRY_ENTITY);
    }

    public DynamicObjectCollection queryBDConfig() {
        // The 1 = 1 condition matches every record, so enabled and disabled configs are both
        // listed.
        QFBuilder filter = new QFBuilder("1", "=", 1);
        DynamicObjectCollection bdData = QueryServiceHelper.query("bcm_bdconfig",
                "id,number,name,source,fieldid,fieldnumber,fieldname,belongcloud,belongapp,creator,createtime,modifier,modifiedtime,issys,enable", filter.toArray());
        return bdData;
    }

    private List<String> setMetaData(String entityNumber) {

        // Resolves the entity type by number, then finds and reads its runtime form metadata by
        // the type's name.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String idByNumber = MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form);
        FormMetadata taskMeta = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        List<ControlAp<?>> items = taskMeta.getItems();
        List<String> comList = new ArrayList<>(16);
        for (ControlAp<?> controlAp : items) {
            // Only field controls are offered; other controls in the form are skipped.
            if (!(controlAp instanceof FieldAp)) {
                continue;
            }
            FieldAp fieldAp = (FieldAp) controlAp;
            String comStr = fieldAp.getKey() + ";" + fieldAp.getName().getLocaleValue();
            comList.add(comStr);
        }
        return comList;
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        EntryGrid grid = (EntryGrid) getControl(ENTRY_ENTITY);
        // Selected grid row indexes, which match positions in the entry collection.
        int[] rows = grid.getSelectRows();

        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        List<Long> ids = new ArrayList<Long>(rows.length);
        // Ids are collected for every button, not just enable and disable; each row's id string
        // must parse as a long.
        for (int row : rows) {
            ids.add(Long.parseLong(String.valueOf(entryEntity.get(row).getString("id"))));
        }
        switch (itemKey) {
            case BTN_ENABLE:
            case BTN_DISENABLE:
                // Enable and disable need at least one selected row.
                if (rows.length < 1) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("请选择具体行。", "ISSchemeSheetMappingListPlugin_9", "fi-bcm-formplugin"));
                    return;
                }
                // Status "1" marks records enabled, "0" marks them disabled.
                String status = BTN_ENABLE.equals(itemKey) ? "1" : "0";
                // changeCanEnable must run first: it throws when a disable would hit a referenced
                // record, which stops changeEnable and the refresh, so nothing is saved.
                changeCanEnable(status, ids);
                changeEnable(status, ids);
                refreshEntity();
                break;
            case BTN_SAVE:
                // Saving writes the edited field columns, then the re-query shows the stored
                // values.
                saveBDData();
                refreshEntity();
                break;
            case BTN_REFRESH:
                refreshEntity();
                break;
        }
    }

    private void changeCanEnable(String status, List<Long> ids) {
        // Only disabling is checked; enabling always proceeds.
        if ("0".equals(status)) {
            // Finds bcm_bdmapping entries whose config points at any selected id.
            QFilter filters = new QFilter("entryentity.config.id", "in", ids);
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bdmapping",
                    "number,entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
            if (query != null && query.size() > 0) {
                StringBuilder sb = new StringBuilder(16);
                sb.append("[");
                // Numbers are joined as "[A;B;]", one per returned row, so the message lists every
                // mapping that references the selection.
                for (DynamicObject obj : query) {
                    sb.append(obj.getString("number")).append(";");
                }
                sb.append("]");
                // The exception ends the click handler and its text shows the mapping numbers.
                throw new KDBizException(String.format(ResManager.loadKDString("选中数据被%1$s引用，不能失效。", "BDConfigPlugin_3", "fi-bcm-formplugin"), sb.toString()));
            }
        }
    }

    private void saveBDData() {
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        Map<Long, Tuple<String, String, String>> saveDate = new HashMap<>(8);
        // Builds a map from record id to the grid's field id, number and name values.
        for (DynamicObject dyn : entryEntity) {
            String id = null;
            String number = null;
            String name = null;
            if (dyn.getString("fieldid") != null) {
                id = dyn.getString("fieldid");
            }
            if (dyn.getString("fieldnumber") != null) {
                number = dyn.getString("fieldnumber");
            }
            if (dyn.getString("fieldname") != null) {
                name = dyn.getString("fieldname");
            }
            // Rows where all three values are empty are left out of the save.
            if (!StringUtils.isNotEmpty(id) && !StringUtils.isNotEmpty(number) && !StringUtils.isNotEmpty(name)) {
                continue;
            }
            saveDate.put(dyn.getLong("id"), Tuple.create(id, number, name));
        }
        if (saveDate.size() > 0) {
            Set<Long> ids = saveDate.keySet();
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "in", ids);
            // Loads only the records that have values, and only the columns that will be changed.
            DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_bdconfig", "id,fieldid,fieldnumber,fieldname,modifier,modifiedtime", qfBuilder.toArray());
            // The list and iterator walk the same objects held in dos, so the changes made here
            // are what SaveServiceHelper.save stores.
            List<DynamicObject> dynamicObjectList = new ArrayList<>(Arrays.asList(dos));
            Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
            while (iterator.hasNext()) {
                DynamicObject dy = iterator.next();
                // Every loaded id came from the map's key set, so the tuple is found for each
                // record.
                Tuple<String, String, String> tuple = saveDate.get(dy.getLong("id"));
                // An empty value leaves the stored column unchanged, so saving cannot blank a
                // column.
                if (StringUtils.isNotEmpty(tuple.p1)) {
                    dy.set("fieldid", tuple.p1);
                }
                if (StringUtils.isNotEmpty(tuple.p2)) {
                    dy.set("fieldnumber", tuple.p2);
                }
                if (StringUtils.isNotEmpty(tuple.p3)) {
                    dy.set("fieldname", tuple.p3);
                }
                // Stamps the current user and time as last modifier on each saved record.
                dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dy.set("modifiedtime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(dos);
            // The success message shows only when at least one record was loaded and saved.
            if (dos.length > 0) {
                getView().showSuccessNotification(getSaveNotification());
            }
        }
        // The save log entry is written even when no row had values to save.
        writeOperationLog(getOperationSave(), "", ResManager.loadKDString("列表", "ISSchemeEditPlugin_24", "fi-bcm-formplugin"),
                getOperationStstusSuccess());
    }

    private void refreshEntity() {
        DynamicObjectCollection bdData = queryBDConfig();
        fillBDData(bdData);
    }

    private void changeEnable(String status, List<Long> ids) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", ids);
        // Loads the selected records with the columns needed to change status and to name them in
        // the log.
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_bdconfig", "id,number,name,enable,modifier,modifiedtime", qfBuilder.toArray());
        List<DynamicObject> dynamicObjectList = new ArrayList<>(Arrays.asList(dos));
        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dy = iterator.next();
            dy.set("enable", status);
            dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            dy.set("modifiedtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(dos);
        // Writes one log entry per record, named by the record's name, as disable or enable
        // according to status.
        for (DynamicObject dy : dos) {
            writeOperationLog("0".equals(status) ? getOperationDisable() : getOperationEnable(), "",  dy.getString("name"),
                    getOperationStstusSuccess());
        }
        if (dos.length > 0) {
            // Status "0" shows the selected-metadata-disabled message from getEnableNotification,
            // status "1" the enabled message from getAbleNotification.
            getView().showSuccessNotification("0".equals(status) ? getEnableNotification() : getAbleNotification());
        }
    }


    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ISSchemeSheetMappingListPlugin_2", "fi-bcm-formplugin");
    }

    /**
     * Static and public, returning the multi-language save operation name used for the save log
     * entry.
     */
    public static OpNameMultiLangEnumBridge getOperationSave(){
        return new OpNameMultiLangEnumBridge("保存","ISSchemeEditPlugin_0","fi-bcm-formplugin","Save");
    }

    private OpNameMultiLangEnumBridge getOperationEnable(){
        return new OpNameMultiLangEnumBridge("生效","ISSchemeSheetMappingListPlugin_0","fi-bcm-formplugin","Enable");
    }
    private OpNameMultiLangEnumBridge getOperationDisable(){
        return new OpNameMultiLangEnumBridge("失效","ISSchemeSheetMappingListPlugin_1","fi-bcm-formplugin","Disable");
    }

    private String getAbleNotification() {
        return ResManager.loadKDString("操作成功，所选元数据已生效。", "BDConfigPlugin_0", "fi-bcm-formplugin");
    }

    private String getEnableNotification() {
        return ResManager.loadKDString("操作成功，所选元数据已失效。", "BDConfigPlugin_1", "fi-bcm-formplugin");
    }

    private String getSaveNotification() {
        return ResManager.loadKDString("保存成功。", "BDConfigPlugin_2", "fi-bcm-formplugin");
    }
}
