/*
 * Drives an editable grid of dimension mapping rows for one model and one data source, backed by
 * the bcm_dimensionmapnew records. initEntry rebuilds the grid from the records and clears the set
 * of changed ids in the page cache. Editing a saved row adds its id to that set through
 * addUpdateSet. On save, checkData runs first, then saveDimensionMapping compares the grid with a
 * fresh load and inserts, updates and deletes in one transaction. The "other dimension" and
 * reference pickers open modal forms whose results come back through closedCallBack into the
 * current row, and the enable and disable buttons write isenable straight to the selected records.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 维度映射界面
 *
 */

public class DimensionMappingPluginNew extends AbstractBaseListPlugin {

    public static final String BTN_SAVE= "btn_save";
    public static final String BTN_REFRESH = "btn_refresh";
    public static final String BTN_ENABLE = "btn_enable";
    public static final String BTN_DISABLE = "btn_disable";

    
    public static final String F7_MODEL = "model";

    public static final String ENTRYENTITY = "treeentryentity";
    public static final String FIELD_MAPPINGID = "mappingid";
    public static final String FIELD_DATASOURCE = "datasource";
    public static final String FIELD_MARKCODE = "markcode";
    public static final String FIELD_ISFLOAT = "isfloat";
    public static final String FIELD_OWNDIM = "owndim";
    public static final String FIELD_ASSTID = "asstid";
    public static final String FIELD_OTHERDIM = "otherdim";
    public static final String FIELD_FORMULA = "formula";
    public static final String FIELD_PARAM = "param";
    public static final String FIELD_REFTYPE = "reftype";
    public static final String FIELD_REFID = "refid";
    public static final String FIELD_REFDETAILID = "refdetailid";
    public static final String FIELD_REFDESC = "refdesc";
    public static final String FIELD_CREATORID = "creatorid";
    public static final String FIELD_CREATETIME = "createtime";
    public static final String FIELD_MODIFIERID = "modifierid";
    public static final String FIELD_MODIFIEDTIME = "modifiedtime";
    public static final String FIELD_ISENABLE = "isenable";
    
    public static final String DATASOURCE_1 = "1";
    public static final String DATASOURCE_2 = "2";
   
    public static final String STATUS_ENABLE = "1";
    public static final String STATUS_DISABLE = "0";
    
    public static final String UPDATE_MAPPINGID_SET = "updateMappingIdSet";

    
    /**
     * Mark codes already accepted in the current validation pass; checkData and initEntry clear
     * it, and checkMarkCode reads and fills it.
     */
    private Set<String> markCodeSet = new HashSet<>(10); 
    
    private String getOperationDimensionMapping(){
        return ResManager.loadKDString("公式取数-维度映射", "DimensionMappingPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }
    
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(FIELD_OTHERDIM,FIELD_REFDESC);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = this.getControl(FIELD_OWNDIM);
        if (edit != null)
            edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the caller's custom parameters; when it is absent or 0, the grid
        // is left empty until a model is picked.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId != null && modelId != 0) {
            this.getModel().setValue(F7_MODEL, modelId);
            this.initEntry();
        }
    }
    

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtil.equals(key, BTN_SAVE)) {
            // New rows keep mappingid 0 in the grid, so the reload after a save is what gives them
            // their stored ids; without it, a second save would insert them again.
            if (checkData()){
                this.saveDimensionMapping();
                this.initEntry();
            }
        }else if (StringUtil.equals(key, BTN_REFRESH)) {
            this.initEntry();
        }else if (StringUtil.equals(key, BTN_ENABLE)) {
            // Enabling or disabling is written to the database at once, and the reload then
            // refreshes the enabled label and the locked cells of each row.
            this.updateEnableStatus(DimensionMappingPluginNew.STATUS_ENABLE);
            this.initEntry();
        }else if (StringUtil.equals(key, BTN_DISABLE)) {
            this.updateEnableStatus(DimensionMappingPluginNew.STATUS_DISABLE);
            this.initEntry();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        
        // Changing the model or the data source rebuilds the grid from the database, so unsaved
        // edits in the grid are discarded.
        if(F7_MODEL.equals(key) || FIELD_DATASOURCE.equals(key)){
            this.initEntry();
        }else {
            if(FIELD_REFDESC.equals(key)) {
                // Clearing the reference description resets the reference type and both reference
                // ids, so convertDimensionMap and checkRefMapping see a row with no reference.
                int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                String refdesc = (String) this.getModel().getValue(FIELD_REFDESC, currentRow);
                if (StringUtils.isEmpty(refdesc)) {
                    this.getModel().setValue(FIELD_REFTYPE, "");
                    this.getModel().setValue(FIELD_REFID, 0L);
                    this.getModel().setValue(FIELD_REFDETAILID, 0L);
                }
            }
            // Any other field change marks the current row as changed, so that
            // saveDimensionMapping rewrites its whole record instead of only filling in a missing
            // mark code.
            this.addUpdateSet();
        }
    }
    

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Blocks a row delete when any selected row is enabled; the check compares against the
        // same localized "yes" label that initEntry writes into isenable, not against the stored
        // "1".
        if (args.getSource() instanceof DeleteEntry) {
            int[] selectIndexs = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
            for (int currentRow : selectIndexs) {
                String enable = (String) this.getModel().getValue(FIELD_ISENABLE, currentRow);
                String val = ResManager.loadKDString("是","SaveDimMemberHelper_8","fi-bcm-business",new Object[0]);
                if (StringUtils.equals(enable, val)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已启用的记录无法删除。", "DimensionMappingPlugin_28", "fi-bcm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }
    
    /**
     * 添加到变更的映射
     */
    private void addUpdateSet() {
        
        // The row is taken from the grid's current row index, not from the event arguments.
        int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        Long mappingId = (Long) this.getModel().getValue(FIELD_MAPPINGID, currentRow);
        // A mapping id of 0 marks a row that has not been saved yet; such rows are always inserted
        // on save, so they are not tracked.
        if (mappingId != 0) {
            
            // The page cache holds only strings, so the id set is parsed from JSON, extended and
            // written back; a missing entry parses to null and starts a new set.
            HashSet<Long> updateSet = (HashSet<Long>) JSON.parseObject(this.getPageCache().get(UPDATE_MAPPINGID_SET),
                    HashSet.class);
            if (updateSet == null) {
                updateSet = new HashSet<>(10);
            }
            if (!updateSet.contains(mappingId)) {
                updateSet.add(mappingId);
                this.getPageCache().put(UPDATE_MAPPINGID_SET, SerializationUtils.toJsonString(updateSet));
            }
        }
    } 
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
         
        
        if (StringUtil.equals(key, FIELD_OTHERDIM)) {
            this.clickOtherDimension();
        }else if(StringUtil.equals(key, FIELD_REFDESC)) {
            this.clickRefMapping();
        }
    }
    
    /**
     * 点击对方维度
     */
    private void clickOtherDimension() {
        // For data source 1 the other dimension comes from a modal picker that gets the model and
        // the row's isfloat value; for data source 2 a formula parameter picker opens instead.
        // Both return through closedCallBack under the otherdim action id.
        String datasource = (String)this.getModel().getValue(FIELD_DATASOURCE);
        if (StringUtil.equals(datasource, DATASOURCE_1)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_other_dimension");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCustomParam(FIELD_ISFLOAT, getModel().getValue(FIELD_ISFLOAT, currentRowIndex));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, FIELD_OTHERDIM));
            this.getView().showForm(formShowParameter);
        }else if(StringUtil.equals(datasource, DATASOURCE_2)) {
            DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
            
            // Builds a map from formula number to the parameter numbers already used. For example,
            // rows "Partner|P01" and "Account|A02" under formula F1 give {F1: [P01, A02]}.
            Map<String, List<String>> formual2param = new HashMap<>(10);
            for (DynamicObject data : datas) {
                String common = data.getString(FIELD_OTHERDIM);
                // Only values in the "name|number" form written by closedCallBack count; a value
                // with no bar, or with more than one, is skipped.
                if(!common.contains("|")){
                    continue;
                }
                String formulaNum = data.getString(FIELD_FORMULA);
                
                // The bar is escaped because split takes a regular expression, where an unescaped
                // bar means alternation.
                String[] split = common.split("\\|");
                if(split.length != 2) {
                    continue;
                }
                String param = split[1];

                formual2param.computeIfAbsent(formulaNum, e->new ArrayList<>(10)).add(param);
            }
            
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_formula_map");
            formShowParameter.setCaption(ResManager.loadKDString("内部交易对账取数公式参数", "DimensionMappingPlugin_23", "fi-bcm-formplugin", new Object[0]));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, FIELD_OTHERDIM));
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCustomParam("formula2param", formual2param);
            this.getView().showForm(formShowParameter);
        }
    }
    
    /**
     * 点击公共参考维度映射
     */
    private void clickRefMapping() {
        IDataModel dataModel = this.getModel();
        int currentRowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
        String markCode = (String) dataModel.getValue(FIELD_MARKCODE, currentRowIndex);
        Object ownDim = dataModel.getValue(FIELD_OWNDIM, currentRowIndex);
        Object otherDim = dataModel.getValue(FIELD_OTHERDIM, currentRowIndex);
        // A reference mapping can only be chosen once the row has a mark code, its own dimension
        // and an other dimension; otherwise a tip is shown and no form opens.
        if(StringUtils.isEmpty(markCode) || ownDim == null || otherDim == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("标识码、本方维度、对方维度不能为空。", "DimensionMappingPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reference_mapping");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long refId = (Long)dataModel.getValue(FIELD_REFID,currentRowIndex);
        Long refDetailId = (Long)dataModel.getValue(FIELD_REFDETAILID,currentRowIndex);
        formShowParameter.setCustomParam("model", getModelId());
        // The two reference ids are passed to the reference form as strings.
        formShowParameter.setCustomParam(FIELD_REFID, String.valueOf(refId));
        formShowParameter.setCustomParam(FIELD_REFDETAILID, String.valueOf(refDetailId));
        formShowParameter.setCustomParam(FIELD_REFTYPE, dataModel.getValue(FIELD_REFTYPE,currentRowIndex));
        formShowParameter.setCloseCallBack(new CloseCallBack(this,FIELD_REFDESC));
        this.getView().showForm(formShowParameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null result means the form was closed without a choice, so the row is left unchanged.
        if (returnData == null) {
            return;
        }
        IDataModel dataModel = this.getModel();
        int currentRowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
        if (FIELD_OTHERDIM.equals(actionId)) {
            DynamicObject dynamicObject = (DynamicObject) returnData;
            String datasource = (String)dataModel.getValue(FIELD_DATASOURCE);
            if (StringUtil.equals(datasource, DATASOURCE_1)) {
                String source = dynamicObject.getString("childsource");
                // In the picker's result, childsource "1" is an accounting dimension, stored by
                // its asstid with the FLOAT type; "2" is a common dimension, stored as JSON with
                // the COMMON type.
                if (StringUtil.equals(source, "1")) {
                    dataModel.setValue(FIELD_ASSTID, dynamicObject.getLong(FIELD_ASSTID), currentRowIndex);
                    String value = String.format(ResManager.loadKDString("核算维度：%1$s", "DimensionMappingPlugin_24", "fi-bcm-formplugin", new Object[0]),
                            dynamicObject.getString("name"));
                    dataModel.setValue(FIELD_OTHERDIM, value, currentRowIndex);
                    dataModel.setValue(FIELD_ISFLOAT, DimmensionMappingEnum.FLOAT.index, currentRowIndex);
                } else if (StringUtil.equals(source, "2")) {
                    //公共维度
                    Map<String, String> pojo = new HashMap<>();
                    pojo.put("commonAssistNumber", dynamicObject.getString("number"));
                    pojo.put("commonAssistName", dynamicObject.getString("name"));
                    pojo.put("accountTableNumber", dynamicObject.getString("accountTableNumber"));
                    pojo.put("accountTableName", dynamicObject.getString("accountTableName"));
                    pojo.put("commonAssistKey", dynamicObject.getString("commonAssistKey"));
                    // getCommonAssistsValue later reads commonAssistName from this JSON, and
                    // convertDimensionMap saves the whole string into the commonassist field.
                    dataModel.setValue("commonassistpojo", JSON.toJSONString(pojo), currentRowIndex);
                    String value = String.format(ResManager.loadKDString("公共维度：%1$s", "DimensionMappingPlugin_25", "fi-bcm-formplugin", new Object[0]),
                            dynamicObject.getString("name"));
                    dataModel.setValue(FIELD_OTHERDIM, value, currentRowIndex);
                    dataModel.setValue(FIELD_ISFLOAT, DimmensionMappingEnum.COMMON.index, currentRowIndex);
                }
            } else if(StringUtil.equals(datasource, DATASOURCE_2)) {
                String paramnumber = dynamicObject.getString("paramnumber");
                // Joins name and number with a bar, e.g. "Partner" and "P01" give "Partner|P01";
                // clickOtherDimension later takes the part after the bar as the parameter number.
                // The same text goes into both otherdim and param.
                String name2number = dynamicObject.getString("paramname")+"|"+paramnumber;
                dataModel.setValue(FIELD_OTHERDIM, name2number, currentRowIndex);
                dataModel.setValue(FIELD_FORMULA, dynamicObject.get("formulanumber"), currentRowIndex);
                dataModel.setValue(FIELD_PARAM, name2number, currentRowIndex);
                dataModel.setValue(FIELD_ISFLOAT, DimmensionMappingEnum.FORMULA.index, currentRowIndex);
            }
        } else if(FIELD_REFDESC.equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // The reference form returns a map with the keys refType, refdesc, refid and
            // refdetailid, and each is copied into the current row.
            dataModel.setValue(FIELD_REFTYPE, returnMap.get("refType"), currentRowIndex);
            dataModel.setValue(FIELD_REFDESC, returnMap.get("refdesc"), currentRowIndex);
            dataModel.setValue(FIELD_REFID, returnMap.get("refid"), currentRowIndex);
            dataModel.setValue(FIELD_REFDETAILID, returnMap.get("refdetailid"), currentRowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        List<QFilter> qFilters = listParameter.getQFilters();
        String key = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        if (StringUtil.equals(key,FIELD_OWNDIM)) {
            qFilters.add(new QFilter(F7_MODEL, "=", getModelId()));
            if(getModelId() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("体系不能为空。", "MemberMappingPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return ;
            }
        }
    }
    
    /**
     * Rebuilds the grid from the database for the current model and data source. It also sets
     * which columns are visible and locks cells on enabled rows.
     */
    private void initEntry() {
        // The mark code set is cleared here as well, so a validation pass never starts with codes
        // left from the grid that was just discarded.
        markCodeSet.clear();
        
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRYENTITY);
        
        // The prefix for generated mark codes is "S" for data source 1 and "F" for any other
        // value. Data source 1 shows the reference column and hides the formula column; other
        // sources do the reverse.
        String prifix=  "S";
        String datasource = (String)this.getModel().getValue(FIELD_DATASOURCE);
        if(StringUtil.equals(datasource, DATASOURCE_1)) {
            this.getView().setVisible(false, FIELD_FORMULA);
            this.getView().setVisible(true, FIELD_REFDESC);
        }else {
            this.getView().setVisible(true, FIELD_FORMULA);
            this.getView().setVisible(false, FIELD_REFDESC);
            prifix="F";
        }
        DynamicObject[] dimensionObjects = this.loadDimensionMapFromDB();
        // With no stored records, the grid stays empty after its rows were deleted.
        if (dimensionObjects == null || dimensionObjects.length == 0) {
            return;
        }
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, dimensionObjects.length);
        for (int i = 0; i < dimensionObjects.length; i++){
            int rowNum = rows[i];
            DynamicObject dimensionMember = dimensionObjects[i];
            model.setValue(FIELD_MAPPINGID, dimensionMember.get("id"), rowNum);
            String markCode =  dimensionMember.getString(FIELD_MARKCODE);
            if(StringUtils.isEmpty(markCode)){
                // A record without a mark code gets the prefix plus its 1-based row number, e.g.
                // the third row under data source 2 gets "F3". saveDimensionMapping writes this
                // code back to unchanged records whose stored code is empty.
                markCode = prifix + (rowNum + 1);
            }
            model.setValue(FIELD_MARKCODE, markCode, rowNum);
            // The mark code cell is locked on every loaded row, whatever its enabled state.
            this.getView().setEnable(Boolean.valueOf(false), rowNum, FIELD_MARKCODE);
            // The stored type is trimmed before the enum lookup, so padded values still match.
            String floatType = ((String) dimensionMember.get(FIELD_ISFLOAT)).trim();
            DimmensionMappingEnum mappingEnum = DimmensionMappingEnum.getDescByIndex(floatType);
            model.setValue(FIELD_ISFLOAT, floatType, rowNum);
            model.setValue(FIELD_OWNDIM, dimensionMember.get("dimension"), rowNum);
            // The type decides where the other dimension is read from: the dimensionmap reference
            // for FLOAT and UNFLOAT, the commonassist JSON for COMMON, and the commonassist text
            // plus the formula number for FORMULA.
            switch (mappingEnum) {
                case FLOAT:
                case UNFLOAT:
                    Long asstactTypeId = dimensionMember.getLong("dimensionmap.id");
                    model.setValue(FIELD_OTHERDIM, this.getAsstactTypeValue(asstactTypeId), rowNum);
                    model.setValue(FIELD_ASSTID, asstactTypeId, rowNum);
                    break;
                case COMMON:
                    String commonassist = dimensionMember.getString("commonassist");
                    model.setValue("commonassistpojo", commonassist, rowNum);
                    model.setValue(FIELD_OTHERDIM, this.getCommonAssistsValue(commonassist), rowNum);
                    break;
                case FORMULA:
                    model.setValue(FIELD_PARAM, dimensionMember.get("commonassist"), rowNum);
                    model.setValue(FIELD_FORMULA, dimensionMember.get("formula"), rowNum);
                    model.setValue(FIELD_OTHERDIM, dimensionMember.get("commonassist"), rowNum);
                    break;
            }
            
            model.setValue(FIELD_REFDESC, dimensionMember.get("refdesc"), rowNum);
            model.setValue(FIELD_REFTYPE, dimensionMember.get("reftype"), rowNum);
            model.setValue(FIELD_REFID, dimensionMember.get("refid"), rowNum);
            model.setValue(FIELD_REFDETAILID, dimensionMember.get("refdetailid"), rowNum);
            
            
            model.setValue(FIELD_CREATORID, dimensionMember.get("creatorid"), rowNum);
            model.setValue(FIELD_CREATETIME, dimensionMember.get("createtime"), rowNum);
            model.setValue(FIELD_MODIFIERID, dimensionMember.get("modifierid"), rowNum);
            model.setValue(FIELD_MODIFIEDTIME, dimensionMember.get("modifiedtime"), rowNum);
            
            String enable = dimensionMember.getString(FIELD_ISENABLE);
            // Only a non-empty value other than "1" shows the row as disabled. An empty or null
            // isenable counts as enabled, and then the own dimension, other dimension and
            // reference cells are locked.
            if (!StringUtils.isEmpty(enable) && !StringUtils.equals(enable, "1")) {
                model.setValue(FIELD_ISENABLE, ResManager.loadKDString("否", "SaveDimMemberHelper_7", "fi-bcm-business", new Object[0]), rowNum);
            }else {
                model.setValue(FIELD_ISENABLE, ResManager.loadKDString("是",  "SaveDimMemberHelper_8","fi-bcm-business", new Object[0]), rowNum);
                this.getView().setEnable(Boolean.valueOf(false), rowNum, FIELD_OWNDIM);
                this.getView().setEnable(Boolean.valueOf(false), rowNum, FIELD_OTHERDIM);
                this.getView().setEnable(Boolean.valueOf(false), rowNum, FIELD_REFDESC);
            }
        }
        
        // Removing the change set after the rebuild means the next save starts with no saved row
        // marked as changed.
        this.getPageCache().remove(UPDATE_MAPPINGID_SET); 
    }

    /**
     * Looks up the accounting dimension type by id and returns its name inside the localized
     * label; it returns null when no record has that id.
     */
    private String getAsstactTypeValue(Long asstactTypeId) {
        String selectFields = "id,number,name";
        QFilter qFilter = new QFilter("id", "=", asstactTypeId);
        DynamicObjectCollection assts = QueryServiceHelper.query("bd_asstacttype", selectFields, new QFilter[]{qFilter}, "number");
        if(assts == null || assts.size() == 0) {
            return null;
        }
        String value = String.format(ResManager.loadKDString("核算维度：%1$s", "DimensionMappingPlugin_24", "fi-bcm-formplugin", new Object[0]), assts.get(0).getString("name"));
        return value;
    }
    
    /**
     * Parses the JSON that closedCallBack built for a common dimension and puts its
     * commonAssistName into the localized label.
     */
    private String getCommonAssistsValue(String commonassist) {
        JSONObject dataObj = (JSONObject) JSONObject.parse(commonassist);
        String value = String.format(ResManager.loadKDString("公共维度：%1$s", "DimensionMappingPlugin_25", "fi-bcm-formplugin", new Object[0]), dataObj.getString("commonAssistName"));
        return value;
    }

    /**
     * Loads the stored mappings of the current model, ordered by mark code. Data source 1 takes
     * the types "0", "1" and "2"; any other value, including none, takes only "3".
     * saveDimensionMapping uses the same filter, so a save only changes records of the source on
     * screen.
     */
    private DynamicObject[] loadDimensionMapFromDB() {
        QFBuilder builder = new QFBuilder(F7_MODEL, "=", this.getModelId());
        
        String datasource = (String)this.getModel().getValue(FIELD_DATASOURCE);
        if(StringUtil.equals(datasource, DATASOURCE_1)) {
            builder.add(new QFilter(FIELD_ISFLOAT, "in", new String[] {"0", "1", "2"}));
        }else {
            builder.add(new QFilter(FIELD_ISFLOAT, "in", new String[] {"3"}));
        }
        DynamicObject[] datas = BusinessDataServiceHelper.load("bcm_dimensionmapnew",
                "id,model,isfloat,dimension,dimensionmap,commonassist,formula,markcode,reftype,refid,refdetailid,refdesc,creatorid,createtime,modifierid,modifiedtime,isenable", builder.toArray(),
                "markcode");
        return datas;
    }

    /**
     * 保存公式取数维度映射逻辑
     * 
     */
    private void saveDimensionMapping() {
        List<DynamicObject> addMappings = new ArrayList<>(16);
        List<DynamicObject> updateMappings = new ArrayList<>(16);

        // The records are reloaded at save time, and each grid row that keeps its id removes that
        // id from this map. Ids still left afterwards belong to records that were removed from the
        // grid and are deleted. For example, stored ids {10, 11, 12} and grid ids 10, 12 and 0
        // give one insert, the deletion of 11, and updates only for 10 or 12 if they changed.
        DynamicObject[] oldDimension = this.loadDimensionMapFromDB();

        Map<Long, DynamicObject> oldDimensionMap = Arrays.stream(oldDimension)
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        
        DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);

        for (DynamicObject dimension : datas) {
            Long id = dimension.getLong(FIELD_MAPPINGID);
            if (id == 0) {
                DynamicObject addObject = BusinessDataServiceHelper.newDynamicObject("bcm_dimensionmapnew");
                convertDimensionMap(addObject, dimension);

                addObject.set(FIELD_CREATORID, RequestContext.get().getCurrUserId());
                addObject.set(FIELD_CREATETIME, new Date());

                addObject.set(FIELD_MODIFIERID, RequestContext.get().getCurrUserId());
                addObject.set(FIELD_MODIFIEDTIME, new Date());
    
                // New records always start disabled, whatever the grid showed.
                addObject.set(FIELD_ISENABLE, STATUS_DISABLE);
                
                addMappings.add(addObject);
                continue;
            }

            DynamicObject updateObject = oldDimensionMap.remove(id);
            HashSet<Long> updateSet = (HashSet<Long>) JSON.parseObject(this.getPageCache().get(UPDATE_MAPPINGID_SET),
                    HashSet.class);
            // Only rows recorded by addUpdateSet are copied in full and stamped with the current
            // user and time.
            if (updateSet != null && updateSet.contains(id)) {
                // 发生变化才更新
                convertDimensionMap(updateObject, dimension);
                
                updateObject.set(FIELD_MODIFIERID, RequestContext.get().getCurrUserId());
                updateObject.set(FIELD_MODIFIEDTIME, new Date());
                updateMappings.add(updateObject);
                continue;
            }
            // An unchanged row is still written when its stored mark code is empty, so that the
            // code generated by initEntry is kept.
            if (StringUtils.isEmpty(updateObject.getString(FIELD_MARKCODE))) {
                updateObject.set(FIELD_MARKCODE, dimension.get(FIELD_MARKCODE));
                updateMappings.add(updateObject);
            }
        }

        // Update, insert and delete run in one transaction. Any exception marks the whole
        // transaction for rollback, is logged and is thrown again.
        try (TXHandle tx = TX.required()) {
            try {
                // 更新
                if (updateMappings.size() > 0) {
                    SaveServiceHelper.update(updateMappings.toArray(new DynamicObject[updateMappings.size()]));
                }
                // 新增
                if (addMappings.size() > 0) {
                    SaveServiceHelper.save(addMappings.toArray(new DynamicObject[addMappings.size()]));
                }
                // 删除
                if (oldDimensionMap.size() > 0) {
                    DeleteServiceHelper.delete("bcm_dimensionmapnew",
                            new QFilter("id", "in", oldDimensionMap.keySet()).toArray());
                }

                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("公式取数-维度映射", "DimensionMappingPlugin_0",
                        "fi-bcm-formplugin", "Formula retrieval dimension mapping"),
                        new OPDescMultiLangEnumBridge("维度映射保存成功",
                                "DimensionMappingPlugin_18", "fi-bcm-formplugin", null));
            } catch (Exception e) {
                tx.markRollback();
                log.error(ThrowableHelper.toString(e));
                throw new RuntimeException(e);
            }
        }
        // This notice only appears when the transaction finished, since every exception inside it
        // is thrown again.
        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "MemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * 转换
     * 
     * @param tableObject 数据库级
     * @param dataObject UI级
     */
    private void convertDimensionMap(DynamicObject tableObject, DynamicObject dataObject) {

        // Copies a grid row into a record. Only the fields of the row's own type are set; fields
        // that belong to other types keep what the record already held.
        String isfloat = (String) dataObject.get(FIELD_ISFLOAT);
        tableObject.set(FIELD_ISFLOAT, isfloat);

        tableObject.set(F7_MODEL, this.getModelId());
        tableObject.set("dimension", dataObject.get(FIELD_OWNDIM));

        if (StringUtil.equals(isfloat, String.valueOf(DimmensionMappingEnum.UNFLOAT.index))
                || StringUtil.equals(isfloat, String.valueOf(DimmensionMappingEnum.FLOAT.index)))
            tableObject.set("dimensionmap",dataObject.getLong(FIELD_ASSTID));
        else if (StringUtil.equals(isfloat, String.valueOf(DimmensionMappingEnum.COMMON.index)))
            tableObject.set("commonassist",dataObject.get("commonassistpojo"));
        else if (StringUtil.equals(isfloat, String.valueOf(DimmensionMappingEnum.FORMULA.index))) {
            tableObject.set("commonassist",dataObject.get(FIELD_PARAM));
            tableObject.set(FIELD_FORMULA,dataObject.get(FIELD_FORMULA));
        }
        tableObject.set(FIELD_MARKCODE,dataObject.get(FIELD_MARKCODE));
        String refdesc = dataObject.getString(FIELD_REFDESC);
        // An empty reference description clears the reference type, description and both ids in
        // the record, so a removed reference is never left stored.
        if(StringUtils.isEmpty(refdesc)) {
            tableObject.set(FIELD_REFTYPE, "");
            tableObject.set(FIELD_REFDESC, "");
            tableObject.set(FIELD_REFID, 0L);
            tableObject.set(FIELD_REFDETAILID, 0L);
        }else {
            tableObject.set(FIELD_REFTYPE, dataObject.get(FIELD_REFTYPE));
            tableObject.set(FIELD_REFDESC, dataObject.get(FIELD_REFDESC));
            tableObject.set(FIELD_REFID, dataObject.get(FIELD_REFID));
            tableObject.set(FIELD_REFDETAILID, dataObject.get(FIELD_REFDETAILID));
        }
    }
    
    
    /**
     * 保存前的数据校验
     * 
     */
    private boolean checkData() {

        // Rows are checked in grid order and checking stops at the first failure, so at most one
        // tip is shown per save attempt.
        markCodeSet.clear();
        DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);

        for (DynamicObject dimension : datas) {
            String markCode = dimension.getString(FIELD_MARKCODE);

            if (!this.checkMarkCode(markCode)) {
                return false;
            }
            if (!this.checkRefMapping(dimension)){
                return false;
            }
        }
        return true;
    }
    
    /**
     * 校验引用的公共映射维度是否和维度映射保持一致
     */
    private boolean checkRefMapping(DynamicObject dimension) {
        
        String refDesc = dimension.getString(FIELD_REFDESC);
        if(StringUtils.isEmpty(refDesc)) {
            return true;
        }
        String isFloat = dimension.getString(FIELD_ISFLOAT);
        if (StringUtils.equals(isFloat, String.valueOf(DimmensionMappingEnum.COMMON.index))) {
            return true;
        }
        // Strips any label before the last full-width colon, then anything before the last space.
        // For example, "label：Entity->Customer" becomes "Entity->Customer" and splits into
        // "Entity" and "Customer".
        int refIndex = refDesc.lastIndexOf("：");
        if (refIndex != -1) {
            refDesc = refDesc.substring(refIndex + 1);
        }
        refIndex = refDesc.lastIndexOf(" ");
        if (refIndex != -1) {
            refDesc = refDesc.substring(refIndex + 1);
        }
        String[] refArray = refDesc.split("->");
        // A description that does not split into exactly two parts fails without a tip.
        if (refArray.length != 2) {
            return false;
        }
        String refOwnDim = refArray[0];
        String refOtherDim = refArray[1];
        
        DynamicObject owndim = (DynamicObject) dimension.get(FIELD_OWNDIM);
        String owndimName = owndim.getString("name");
        
        // For an accounting or common dimension, otherdim holds a localized label before a
        // full-width colon, so only the name after it is compared; values without a colon are
        // compared whole.
        String otherDimName = dimension.getString(FIELD_OTHERDIM);
        refIndex = otherDimName.lastIndexOf("：");
        if (refIndex != -1) {
            otherDimName = otherDimName.substring(refIndex + 1);
        }
        
        if (!StringUtils.equals(refOwnDim, owndimName) || !StringUtils.equals(refOtherDim, otherDimName)) {
            this.getView().showTipNotification(ResManager.loadKDString("引用的公共映射维度映射需与维度映射保持一致。",
                    "DimensionMappingPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    
    /**
     * 校验标识码是否存在
     * 
     * @param markCode 标识码
     */
    private boolean checkMarkCode(String markCode) {
        // A duplicate is found only against codes already checked in this pass, because the set is
        // cleared at the start of each check.
        if (markCodeSet.contains(markCode)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("标识码不能重复，请重新输入。", "DimensionMappingPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // A code is added to the set only after both the uniqueness check and the BCMNumberRule
        // format check pass.
        if(!BCMNumberRule.checkNumber(markCode)) {
        	this.getView().showTipNotification(
        					ResManager.loadKDString("标识码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。","DimensionMappingPlugin_5","fi-bcm-formplugin",new Object[0]));
        	return false;
        }
        markCodeSet.add(markCode);
        return true;
    }
    
    
    /**
     * 更改启用状态
     * 
     * @param status 状态 1 启用 0 禁用
     */
    private void updateEnableStatus(String status) {
        // Needs at least one selected row; otherwise a tip is shown and nothing is saved.
        int[] selectIndexs = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        IDataModel dataModel = this.getModel();

        Set<Object> mappingIdSet = new HashSet<Object>(16);

        for (int row : selectIndexs) {
            // Unsaved rows carry mappingid 0, which matches no record, so they are not changed by
            // enabling or disabling.
            mappingIdSet.add(dataModel.getValue(FIELD_MAPPINGID, row));
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", mappingIdSet);
        qfBuilder.add(F7_MODEL, "=", getModelId());

        // Only records of the current model are loaded, and only the three fields that change are
        // selected before the save.
        DynamicObject[] datas = BusinessDataServiceHelper.load("bcm_dimensionmapnew",
                "modifierid,modifiedtime,isenable", qfBuilder.toArray());

        for (DynamicObject data : datas) {
            data.set(FIELD_MODIFIERID, RequestContext.get().getCurrUserId());
            data.set(FIELD_MODIFIEDTIME, new Date());
            data.set(FIELD_ISENABLE, status);
        }
        SaveServiceHelper.save(datas);
        if (StringUtil.equals(STATUS_ENABLE, status)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("启用成功。", "CheckUpChkListPlugin_24", "fi-bcm-formplugin", new Object[0]));
        } else
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("禁用成功。", "CheckUpChkListPlugin_23", "fi-bcm-formplugin", new Object[0]));
    }

}
