/*
 * Drives a report form that queries extended-field data of a consolidation model and can switch to
 * a pivot-analysis view of the same filter. Setup runs through initialize, registerListener and
 * afterCreateNewData, which fill the model, a default non-equity extended model and the user's
 * saved dimension members. beforeBindData serializes the chosen ExtendsModel into the page cache
 * under "extendsModel_<id>". afterBindData, getMappedToCol and verifyQuery read it back from
 * there, so binding must happen before any of them. verifyQuery validates the filter and passes
 * the extended model and dimension members to the query through custom params.
 * reportListBeforeQuery builds the columns, packageData and preProcessExportData rewrite member
 * codes as "number | name", and the page cache also carries "total", "extendDataEntity" and
 * "choise_model" between requests.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * The class is its own row-selection and F7-selection listener, and getPlugin returns this
 * instance for the shared single-member F7 setup of BCMBaseFunction.
 */
public class ExtendDataRptFormPlugin extends AbstractReportFormPlugin implements SelectRowsEventListener, BeforeF7SelectListener, BCMBaseFunction {

    /**
     * Prefix of the multi-select dimension fields: the key for a dimension is MUL plus its key,
     * e.g. "mulyear"; getDim2Mems and showAnalysisView recognise these fields by the prefix.
     */
    protected static final String MUL = "mul";

    /**
     * Key used both as a report column and as a dimension-field mapping; getDimFieldMapped adds it
     * as org to org, and getMappedToCol resolves its values against the entity dimension.
     */
    protected static final String ORG = "org";

    /**
     * 维度编码
     */
    protected static final String scenario = "scenario";
    protected static final String year = "year";
    protected static final String period = "period";
    protected static final String model = "model";
    protected static final String cslscheme = "cslscheme";
    protected static final String entity = "entity";
    protected static final String currency = "currency";
    /**
     * The process field key carries a "_new" suffix; getDim2Mems and showAnalysisView remove
     * "_new" to get the plain key "process".
     */
    protected static final String process = "process_new";
    protected static final String audittrail = "audittrail";

    /**
     * Dimensions shown as multi-select pickers. verifyQuery skips the required-check for their
     * single-value fields, beforeBindData moves a single value into the multi field, and each one
     * except entity also gets a fixed report column.
     */
    private final static List<String> DIM_KEYS = Lists.newArrayList(
            scenario,
            year,
            period,
            currency,
            entity
    );

    /**
     * Keys registered as COMMON single-member F7 pickers in initialize and built on demand in
     * onGetControl.
     */
    private final static List<String> NO_LEAF_KEYS = Lists.newArrayList(
            audittrail,
            process
    );

    /**
     * Suffix of the fixed dimension report columns, e.g. year gives the column "year_fix".
     */
    protected final static String FIX = "_fix";

    protected final static String EXTEND_MODEL = "extendmodel";

    /**
     * Container of the list view; click and beforeQuery show it while hiding FLEX_PANEL_AP3.
     */
    protected final static String FLEX_PANEL_AP2 = "flexpanelap2";

    /**
     * Container that hosts the embedded pivot form opened by showAnalysisView; it is hidden
     * whenever the list view is active.
     */
    protected final static String FLEX_PANEL_AP3 = "flexpanelap3";


    protected final static String LIST_MODEL = "listmodel";

    protected final static String ANALYSIS_MODEL = "analysismodel";

    /**
     * Single-member F7 controls already built by onGetControl, keyed case-insensitively by page
     * key so later calls for the same key reuse them.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap();

    /**
     * Lazily filled by getDimKeysFromCache from the page cache entry "dimKeyMap2Type"; once set it
     * is never re-read.
     */
    private Map<String, SingleF7TypeEnum> map;


    /**
     * 编码到表格字段级别标识的映射
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";
    /**
     * Report field key to dimension number, built lazily by getMappedToCol and cleared in
     * propertyChanged when the extended model changes, so the next call rebuilds it.
     */
    private Map<String, String> mappedToCol = new HashMap<>(8);

    /**
     * 日志
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtendDataRptFormPlugin.class);


    @Override
    public void initialize() {
        super.initialize();

        //初始化维度键值关系
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Every key in NO_LEAF_KEYS goes into this local map as a COMMON single-member F7. The
        // local map is distinct from the field map, which getDimKeysFromCache fills from the page
        // cache.
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);

        Map<String, String> f7Key2Dim = new HashMap<>(16);
        // The process field "process_new" is tied to the process dimension number, so onGetControl
        // builds its F7 under the dimension key instead of the field key.
        f7Key2Dim.put(process, DimTypesEnum.PROCESS.getNumber());
        // Kept serialized in the page cache, where onGetControl deserializes it on each control
        // request.
        getPageCache().put(F7KEY2DIM, toByteSerialized(f7Key2Dim));

        BCMBaseFunction.super.initSingleMemberF7(map);
        //初始化模型展示方式
        Vector listModel = getControl(LIST_MODEL);
        // Both view toggles route their clicks to click, which switches between list and analysis
        // panels.
        listModel.addClickListener(this);
        Vector analysisModel = getControl(ANALYSIS_MODEL);
        analysisModel.addClickListener(this);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model picker and the extended-model picker both route to beforeF7Select, which adds
        // their list filters.
        BasedataEdit basedataEdit = getControl(getModelSign());
        BasedataEdit extendModel = getControl(EXTEND_MODEL);
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if (null != extendModel) {
            extendModel.addBeforeF7SelectListener(this);
        }

        // Each multi-select dimension is filtered to the current model; getModelId yields 0 when
        // no model is set, so the filter is then model = 0.
        for (String dimKey : DIM_KEYS) {
            MulBasedataEdit mulBasedataEdit = getControl(MUL + dimKey);
            mulBasedataEdit.addBeforeF7SelectListener(this);
            QFilter modelFilter = new QFilter(model, QCP.equals, getModelId());
            if (dimKey.equals(entity)) {
                mulBasedataEdit.setQFilters(Lists.newArrayList(modelFilter));
            } else {
                // Dimensions other than entity only offer members with isleaf = "1"; entity offers
                // every member of the model, including non-leaf ones.
                mulBasedataEdit.setQFilters(Lists.newArrayList(modelFilter, new QFilter("isleaf", QCP.equals, "1")));
            }
        }

        // Toolbar buttons arrive in itemClick, and row selection on the report list comes back to
        // this plugin.
        addItemClickListeners("toolbarap");
        ReportList reportList = this.getControl("reportlistap");
        reportList.addSelectRowsListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ReportList reportList = getControl("reportlistap");
        // Row count stored by afterQuery; it stays empty until a query has returned an amount, and
        // both buttons do nothing while it is empty.
        String total = getPageCache().get("total");

        if ("btn_all".equals(itemKey)) {
            log.info("ExtendDataRptFormPlugin: total: " + total + " pageRows: "
                    + reportList.getEntryState().getPageRows());
            if (StringUtils.isNotEmpty(total)) {
                //能进来说明说有数据
                int rows = Integer.parseInt(total);
                // With total 3 this selects rows [1, 2, 3] and passes 4 as the second argument.
                // Rows beyond the current page are selected too, because the selection is keyed by
                // row number rather than by page.
                int[] selects = IntStream.range(1, rows + 1).toArray();
                //过滤的时候都选择，导出的时候再具体判断.
                reportList.selectRows(selects, rows + 1);
            }

        } else if ("btn_cancel".equals(itemKey)) {

            if (StringUtils.isNotEmpty(total)) {
                //能进来说明说有数据
                int rows = Integer.parseInt(total);
                // Selects nothing first, then clears the selection. A failure in clearSelection is
                // only logged, so the click itself still completes.
                reportList.selectRows(new int[0], rows);

                try {
                    reportList.clearSelection();
                } catch (Throwable e) {
                    log.error(e.getMessage());
                }

            }
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        //转换维度显示为编码 | 名称
        super.packageData(packageDataEvent);
        DynamicObject rowData = packageDataEvent.getRowData();
        Map<String, String> mappedToCol = getMappedToCol();
        for (Map.Entry<String, String> entry :
                mappedToCol.entrySet()) {
            String field = entry.getKey();
            String entityNum = entry.getValue();
            String modelNum = MemberReader.findModelNumberById(getModelId());
            if (StringUtils.isNotEmpty(rowData.getString(field))) {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, entityNum, rowData.getString(field));
                if (member != IDNumberTreeNode.NotFoundTreeNode) {
                    // Entity codes containing "_" also show the parent's name: an entity value
                    // "A_B" becomes "A_B | <parent name>_<member name>".
                    if (entityNum.equals(SysDimensionEnum.Entity.getNumber()) && rowData.getString(field).contains("_")) {
                        rowData.set(field, rowData.getString(field) + " | " + member.getParent().getName() + "_" + member.getName());
                    } else {
                        rowData.set(field, rowData.getString(field) + " | " + member.getName());
                    }
                }
            }
        }

    }

    /**
     * 获取字段-维度的映射关系
     *
     * @return map
     */
    private Map<String, String> getMappedToCol() {
        //初始化映射关系
        if (mappedToCol.isEmpty()) {
            // The lookup maps dimension number to physical field, and the loop below reverses it
            // into physical field to dimension number for each dimension field of the extended
            // model.
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            Object extendmodel = getModel().getValue(EXTEND_MODEL);
            if (extendmodel != null) {
                long extendModelId = ((DynamicObject) extendmodel).getLong("id");
                // Reads the ExtendsModel cached by beforeBindData, so this map can only include
                // the extended model's dimension fields after binding.
                ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(getPageCache().get("extendsModel_" + extendModelId));
                for (DimFieldEntry fieldEntry : extendsModel.getDimFieldEntry()) {
                    String mapped = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                    mappedToCol.put(mapped, fieldEntry.getDimension().getNumber());
                }
            }
            // The source-entity and org columns both hold entity members; each fixed column such
            // as "year_fix" maps to its system dimension. Entity has no fixed column and is
            // skipped.
            mappedToCol.put("src_entity", DimTypesEnum.ENTITY.getNumber());
            mappedToCol.put(ORG, DimTypesEnum.ENTITY.getNumber());
            for (String dimKey : DIM_KEYS) {
                if (!entity.equals(dimKey) && SysDimensionEnum.getEnumByLowerCaseNumber(dimKey) != null)
                    mappedToCol.put(dimKey.toLowerCase(Locale.ENGLISH) + FIX, SysDimensionEnum.getEnumByLowerCaseNumber(dimKey).getNumber());
            }
        }
        return mappedToCol;
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
                                     NumberFormatProvider numberFormatProvider) {
        //预处理导出数据，仅导出选中数据
        ReportList reportList = getControl("reportlistap");
        ArrayList selRows = (ArrayList) reportList.getEntryState().get("selRows");
        int pageRows = reportList.getEntryState().getPageRows();
        // Rows are filtered only when something is selected and the selection count differs from
        // the page size. For example, 50 page rows with selRows [2, 5] keep only the rows whose
        // fseq is 2 or 5, while an empty selection exports everything.
        if (!data.isEmpty() && !selRows.isEmpty() && pageRows != selRows.size()) {
            Iterator iterator = data.iterator();
            while (iterator.hasNext()) {
                DynamicObject dyo = (DynamicObject)iterator.next();
                int fseq = (Integer) dyo.get("fseq");
                if (!selRows.contains(fseq)) {
                    iterator.remove();
                }
            }
        }
        //转换成编码 | 名称
        Map<String, String> mappedToCol = getMappedToCol();
        for (DynamicObject rowData : data) {
            for (Map.Entry<String, String> entry :
                    mappedToCol.entrySet()) {
                String field = entry.getKey();
                String entityNum = entry.getValue();
                String modelNum = MemberReader.findModelNumberById(getModelId());
                if (StringUtils.isNotEmpty(rowData.getString(field))) {
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, entityNum, rowData.getString(field));
                    if (member != IDNumberTreeNode.NotFoundTreeNode) {
                        rowData.set(field, member.getNumber() + " | " + member.getName());
                    }
                }
            }
        }
        // An operation-log entry is written for every export that reaches this point, whether or
        // not rows were filtered.
        writeLog(ResManager.loadKDString("导出", "ExtendDataRptFormPlugin_7", "fi-bcm-formplugin"),
                ResManager.loadKDString("导出拓展数据成功", "ExtendDataRptFormPlugin_8", "fi-bcm-formplugin"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ApplicationTypeEnum application;
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), model);
        if (StringUtils.isNotEmpty(modelId)) {
            // Values set between beginInit and endInit are loaded as initial data, so the model
            // change here does not trigger the dimension reset done in propertyChanged.
            this.getModel().beginInit();

            this.getModel().setValue(model, modelId);
            // Picks one non-equity extended model of this model as the default; the field is left
            // empty when none is found.
            DynamicObject defaultExtendModel = getDefaultExtendModel(modelId);
            if (defaultExtendModel != null) {
                this.getModel().setValue(EXTEND_MODEL, defaultExtendModel);
            }
            //设置默认用户选择器
            application = ModelUtil.queryApp(this.getView());
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject("issummury,id," +
                    "model,model.id,isadjustlisttype,application,entity,year,period,scenario," +
                    "currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application);
            // The user's saved dimension choices apply only when they were saved for this same
            // model.
            if (userSelect != null && modelId.equals(userSelect.getString("model"))) {
                this.getModel().setValue(scenario, userSelect.getLong("scenario"));
                this.getModel().setValue(year, userSelect.getLong("year"));
                this.getModel().setValue(period, userSelect.getLong("period"));
                this.getModel().setValue(currency, userSelect.getLong("currency"));
                // The saved entity is restored only if it still exists in the model's entity tree;
                // otherwise the entity field is cleared.
                if (MemberReader.findEntityMemberById(LongUtil.toLong(modelId), userSelect.getLong("entity")) != IDNumberTreeNode.NotFoundTreeNode) {
                    this.getModel().setValue(entity, userSelect.getLong("entity"));
                } else {
                    this.getModel().setValue(entity, null);
                }
            }
            // Defaults the audit trail to the member numbered "ATTotal" and the process to the
            // member numbered "EIRpt".
            setDefaultAudittrail(modelId);
            this.getModel().setValue(process, MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                    PresetConstant.PROCESS_DIM, "EIRpt").getId());

            this.getModel().endInit();

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The extended model is cached and the filter grid is rebuilt on every bind, so the grid
        // always offers the fields of the model currently selected.
        Object extendmodel = getModel().getValue(EXTEND_MODEL);
        if (extendmodel != null) {
            FilterGrid filterGrid = getView().getControl("filtergridap");
            long extendModelId = ((DynamicObject) extendmodel).getLong("id");
            ExtendsModel extendsModel = new ExtendsModel(extendModelId);
            //股权类拓展模型不在此查询，清空选择
            if(ExtendDimGroupType.EQUITY.getIndex().equals(extendsModel.getExtendsGroupType())){
                getModel().setValue(EXTEND_MODEL,null);
                return;
            }
            // Cached so that afterBindData, getMappedToCol and verifyQuery can read the model
            // without loading it again.
            getView().getPageCache().put("extendsModel_" + extendModelId, toByteSerialized(extendsModel));
            String extendDataEntity = "bcm_extenddata";
            //交易业务类型的拓展字段模型在独立表中保存
            if(ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
            	// Transaction-type extended models store their rows in a separate entity, and
            	// verifyQuery passes this entity name on to the query.
            	extendDataEntity = "bcm_extenddata_bus";
            }
            getView().getPageCache().put("extendDataEntity", extendDataEntity);

            // A different entity number is assigned first, so the following assignment never
            // equals the previous one, even when the same data entity is chosen again.
            filterGrid.setEntityNumber("random");
            filterGrid.setEntityNumber(extendDataEntity);
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            List<String> keys = new ArrayList<>(10);
            // Dimension fields contribute their physical field from getDimFieldMapped, and
            // extended fields contribute their own mapped field; entries of any other field type
            // add no filter key.
            for (FieldEntry fieldEntry : fieldEntries) {
                if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                    String dataField = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                    keys.add(dataField);
                } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    String dataField = fieldEntry.getExtField().getMapped();
                    keys.add(dataField);
                }
            }
            filterGrid.setFilterFieldKeys(keys);
        }
        String modelNum = MemberReader.findModelNumberById(getModelId());
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(getView().getEntityId()).getProperties();
        for (String dimKey : DIM_KEYS) {
            // A dimension whose single-value field exists on the form and holds a member is moved
            // into its multi-select field as a one-entry collection, and the single field is then
            // cleared.
            if (properties.containsKey(dimKey) && getValue(dimKey) instanceof DynamicObject) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                // The new entry carries a fresh base-data object with only its id set to the
                // selected member's primary key.
                DynamicObject tempDyObj = new DynamicObject(getModel().getDataEntity(true).getDynamicObjectCollection(MUL + dimKey).getDynamicObjectType());
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(MemberReader.getEntityNumberByDim(modelNum, dimKey));
                dyn.set("id", ((DynamicObject) getValue(dimKey)).getPkValue());
                tempDyObj.set("fbasedataid", dyn);
                collection.add(tempDyObj);
                getModel().setValue(MUL + dimKey, collection);
                getModel().setValue(dimKey, null);

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object extendmodel = getModel().getValue(EXTEND_MODEL);
        if (extendmodel != null) {
            long extendModelId = ((DynamicObject) extendmodel).getLong("id");
            ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(getPageCache().get("extendsModel_" + extendModelId));
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            //位置：number-name
            Map<String, String> markToNumber = new HashMap<>(16);
            for (FieldEntry fieldEntry : fieldEntries) {
                String dataField = "";
                if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                    dataField = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    dataField = fieldEntry.getExtField().getMapped();
                }
                markToNumber.put(dataField, fieldEntry.getNumber() + "-" + fieldEntry.getName());
            }
            FilterGrid filterGrid = getView().getControl("filtergridap");
            //列名展示为 编码-名称 加字段类型
            List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
            for (Map<String, Object> col : filterColumns) {
                // compute returns the field name unchanged and is used only to run setColName. A
                // column bound to a dimension's physical field gets the "dimension member code"
                // caption; any other known field gets the "extended field value" caption, e.g.
                // "F1-Amount" plus that label.
                col.compute("fieldName", (key, fieldName) -> {
                    String value = markToNumber.get(fieldName);
                    if (value != null) {
                        setColName(col, dimFieldMapped.containsValue(fieldName) ?
                                String.format(ResManager.loadKDString("%s 维度成员编码", "ExtendDataRptFormPlugin_1", "fi-bcm-formplugin"), value) :
                                String.format(ResManager.loadKDString("%s 拓展字段值", "ExtendDataRptFormPlugin_2", "fi-bcm-formplugin"), value));
                    }
                    return fieldName;
                });
            }
        }
        // Binding always returns the page to list mode: the analysis panel is hidden and the mode
        // is recorded in the page cache.
        getView().setVisible(Boolean.FALSE, FLEX_PANEL_AP3);
        getPageCache().put("choise_model",LIST_MODEL);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Changing the extended model empties the filter condition and drops the field mapping, so
        // both are rebuilt for the new model's fields.
        if(name.equals(EXTEND_MODEL)){
            FilterGrid filterGrid = getView().getControl("filtergridap");
            filterGrid.SetValue(new FilterCondition());
            getView().updateView();
            mappedToCol.clear();
        }else if (name.equals(getModelSign())) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), getModelSign());
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // The model cannot be cleared: an empty new value puts the previous model back.
            if (newValue == null) {
                this.setValue(getModelSign(), oldValue);
            } else {
                // A new model resets the extended model to its default and clears every
                // multi-select dimension, the audit trail and the process. Afterwards only the
                // audit trail is given its default again.
                DynamicObject defaultExtendModel = getDefaultExtendModel(modelId);
                this.getModel().setValue(EXTEND_MODEL, defaultExtendModel);
                //选择体系时，清除所有维度
                this.getModel().setValue(MUL + scenario, null);
                this.getModel().setValue(MUL + year, null);
                this.getModel().setValue(MUL + period, null);
                this.getModel().setValue(MUL + currency, null);
                this.getModel().setValue(MUL + entity, null);
                this.getModel().setValue(audittrail, null);
                this.getModel().setValue(process, null);
                setDefaultAudittrail(modelId);
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The model picker keeps whatever QFilters the control already has and adds the filter
        // from ModelUtil.getModelFilter.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(this.getModelSign())) {
            if (StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        } else if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(EXTEND_MODEL)) {
            Object model = this.getModel().getValue(this.getModelSign());
            if (model == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
            } else {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(new QFilter("model", QCP.equals, ((DynamicObject) model).getLong("id")), new QFilter("extendsgroup.grouptype", "in", getNoEquityExtendGroupType())), null));
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String f7Key = e.getKey();
        String pagekey = e.getKey();

        // Only keys registered in the page-cached F7 map get a custom control; any other key keeps
        // the default control.
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Map<String, String> f7Key2Dim = null;
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                f7Key2Dim = (Map<String, String>) deSerializedBytes(getPageCache().get(F7KEY2DIM));
                // 有对应的维度标识时，改用维度标识
                f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;
            }

            Control ctrl = cacheControls.get(f7Key);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(
                        this.getView(),
                        this.getModel(),
                        getModelId(),
                        f7Key, pagekey,
                        ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev),
                        false,
                        type);
                f7.setDisplayProp("name");
                f7.setCustomData(getF7CustomData(f7Key));
                String finalF7Key = f7Key;
                f7.addBasedataFuzzySearchListener(new BasedataFuzzySearchListener() {
                    @Override
                    public void handleData(BasedataFuzzySearchEvent fuzzySearchEvent) {
                        List<Object> queryData = fuzzySearchEvent.getQueryData();
                        // The fuzzy-search filter applies to non-admin users on any key except
                        // "account", and only when the resolved key names a system dimension.
                        // Members the user has no permission on are removed, using the first
                        // element of each result row as the member id.
                        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(
                                Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
                        if (!e.getKey().equals("account")) {
                            if (!isAdmin) {
                                SysDimensionEnum entityEnum = SysDimensionEnum.getEnumByLowerCaseNumber(finalF7Key);
                                if (entityEnum != null) {
                                    List<Long> ids = queryData.stream().map(data -> ConvertUtil.convertObjToLong(((List) data).get(0))).collect(Collectors.toList());
                                    Set<Long> noPermIds = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(
                                            getDimId(entityEnum.getNumber()), entityEnum.getMemberTreemodel(),
                                            ids);
                                    queryData = queryData.stream().filter(data -> !noPermIds.contains(ConvertUtil.convertObjToLong(((List) data).get(0)))).collect(Collectors.toList());
                                    fuzzySearchEvent.setQueryData(queryData);
                                }
                            }
                        }
                        if (queryData != null && !queryData.isEmpty()) {
                            // Result rows that are lists are ordered by their second element as a
                            // string; rows of any other type compare as equal and keep their
                            // relative order.
                            queryData.sort(new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    if (o1 instanceof AbstractList
                                            && o2 instanceof AbstractList) {// 代表是列表.
                                        AbstractList<String> o1temp = (AbstractList<String>) o1;
                                        AbstractList<String> o2temp = (AbstractList<String>) o2;
                                        return o1temp.get(1).compareTo(o2temp.get(1));
                                    }
                                    return 0;
                                }
                            });
                        }

                    }
                });
                e.setControl(f7);
                // Stored under the page key, the same key the next onGetControl call receives as
                // e.getKey().
                cacheControls.put(pagekey, f7);
            }
        }
    }

    /**
     * Field key of the model picker; beforeF7Select, propertyChanged and registerListener all use
     * this key to recognise the model field.
     */
    public String getModelSign() {
        return "model";
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }


    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {

        // Loaded once per plugin instance. When the cache entry is absent an empty map is kept, so
        // this instance never sees entries written later.
        if (map == null) {

            String serialDimKeys = this.getPageCache().get("dimKeyMap2Type");

            map = StringUtils.isNotEmpty(serialDimKeys) ? (Map) deSerializedBytes(serialDimKeys) : new HashMap<>(0);


        }

        return map;
    }

    /**
     * Hook for extra custom data on each single-member F7; this class supplies none.
     */
    protected Map<String, Object> getF7CustomData(String f7Key) {
        return null;
    }

    private long getDimId(String number){
        return MemberReader.getDimensionIdByNum(getModelId(), number);
    }


    private void setColName(Map<String, Object> col, String name) {
        // The caption is replaced by the locale value of a LocaleString built from the given text.
        col.compute("fieldCaption",
                (key, caption) -> new LocaleString(name).getLocaleValue());
    }


    private DynamicObject getDefaultExtendModel(String modelId) {
        DynamicObject defaultExtendModel = null;
        if (StringUtils.isNotEmpty(modelId)) {
            // Loads one extended model of the given model whose group type is not equity. An empty
            // model id skips the query and returns null.
            defaultExtendModel = BusinessDataServiceHelper.loadSingle(
                    "bcm_extendsmodel",
                    "id,number,name",
                    new QFilter("model", QCP.equals, Long.parseLong(modelId)).and("extendsgroup.grouptype", "in", getNoEquityExtendGroupType()).toArray()
            );
        }
        return defaultExtendModel;
    }

    /**
     * 设置默认审计跟踪
     *
     * @param modelId
     */
    private void setDefaultAudittrail(String modelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The audit trail is left unchanged when the model has no member numbered "ATTotal".
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.AuditTrail.getNumber(), "ATTotal");
        if (memberByNumber != IDNumberTreeNode.NotFoundTreeNode) {
            this.getModel().setValue(audittrail, memberByNumber.getId());
        }
    }

    /**
     * 获取维度与物理字段的映射
     *
     * @return 维度到字段的映射
     */
    private Map<String, String> getDimFieldMapped() {
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        long modelId = getModelId();
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        Map<String, String> dimsLoadMap;
        // 使用页面缓存，避免重复加载
        String mappingStr = getPageCache().get("dimMapping_" + modelId);
        // The dimension-to-field map is queried only once per model id and then served from the
        // page cache under "dimMapping_<id>". Collectors.toMap throws if two dimensions share a
        // number.
        if (StringUtils.isEmpty(mappingStr)) {
            dimsLoadMap = Arrays.stream(
                            BusinessDataServiceHelper.load("bcm_dimension", "number, fieldmapped", new QFilter[]{filter}))
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("fieldmapped")));
            getPageCache().put("dimMapping_" + modelId, toByteSerialized(dimsLoadMap));
        } else {
            dimsLoadMap = (Map<String, String>) deSerializedBytes(mappingStr);
        }
        dimsLoadMap.forEach((k, v) -> {
            String mapped = v;
            // A dimension with no stored field mapping falls back to the sign of the system
            // dimension with that number.
            if (StringUtils.isEmpty(v)) {
                mapped = SysDimensionEnum.getEnumByNumber(k).getSign();
            }
            fieldMapped.put(k, mapped);
        });
        // The org entry is added on every call, after the per-model dimensions.
        fieldMapped.put(ORG, ORG);
        return fieldMapped;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        //数据校验：模型、扩展字段模型、维度成员都必填...
        String entityId = this.getView().getEntityId();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Every single-value and multi-value base-data field on the form must be filled, except
        // the single-value fields of DIM_KEYS. An empty one aborts the query with its display
        // name, e.g. "请选择" followed by the field's caption.
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (DIM_KEYS.contains(name)) {
                continue;
            }
            if (property instanceof BasedataProp) {
                if (getModel().getValue(name) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3", "fi-bcm-formplugin"),
                            property.getDisplayName()));
                }
            } else if (property instanceof MulBasedataProp) {
                if (getModel().getValue(name) == null
                        || ((DynamicObjectCollection) getModel().getValue(name)).isEmpty()
                ) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3", "fi-bcm-formplugin"),
                            property.getDisplayName()));
                }
            }
        }
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Depends on beforeBindData having cached the selected extended model under its id.
        ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(
                getPageCache().get("extendsModel_" + ((DynamicObject) getModel().getValue(EXTEND_MODEL)).getLong("id")));
        customParam.put("extendDataEntity", getView().getPageCache().get("extendDataEntity"));
        customParam.put("extendsModel", extendsModel);
        //判断组织是否被删除
        boolean anyMatch = ((DynamicObjectCollection) getModel().getValue("mulentity")).stream().anyMatch(ent -> IDNumberTreeNode.NotFoundTreeNode == MemberReader.findMemberById(getModelId(),
                "bcm_entitymembertree", ent.getLong("fbasedataid_id")));
        if (anyMatch) {
            throw new KDBizException(ResManager.loadKDString("组织已经被删除，请重新选择组织", "ExtendDataRptFormPlugin_6", "fi-bcm-formplugin"));
        }
        Object extendmodel = getModel().getValue(EXTEND_MODEL);
        //校验拓展字段是否映射到系统表相同字段
        if (extendmodel != null) {
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            //校验拓展字段映射是否重复
            Set<String> fieldMaps = new HashSet<>();
            // Two extended fields mapped to the same physical column fail here: the second add
            // returns false and the query is aborted.
            for (FieldEntry fieldEntry : fieldEntries) {
                if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    boolean addStatus = fieldMaps.add(fieldEntry.getExtField().getMapped());
                    if (!addStatus) {
                        throw new KDBizException(ResManager.loadKDString("拓展模型字段与后台物理表字段映射存在重复错误。", "ExtendDataRptFormPlugin_5", "fi-bcm-formplugin"));
                    }
                }
            }
        }

        // 列表取数插件按体系和各维度成员取数
        customParam.put(model, getModel().getValue(model));
        // The query side receives the model plus, per dimension, the member numbers built from the
        // filter items.
        customParam.put("dim2Mems", getDim2Mems(queryParam.getFilter().getFilterItems()));

        return super.verifyQuery(queryParam);
    }

    /**
     * 过滤条件的维度成员：组织为 id-编码，其它多选维度为编码列表，过程、审计线索为编码
     *
     * @return 维度到成员的映射
     */
    private Map<String, Object> getDim2Mems(List<FilterItemInfo> filterItems) {
        // Multi-select fields keep their "mul" key. Entity becomes id to number, e.g. {101:
        // "E01"}, and the other multi fields become number lists. Process and audit trail become
        // single numbers under "process" and "audittrail", and all other filter items are ignored.
        Map<String, Object> dim2Mems = new HashMap<>(16);
        for (FilterItemInfo filterItem : filterItems) {
            String propName = filterItem.getPropName();
            if (propName.startsWith(MUL)) {
                List<DynamicObject> mems = (DynamicObjectCollection) filterItem.getValue();
                dim2Mems.put(propName, (MUL + entity).equals(propName) ? mems.stream().collect(Collectors.toMap(mem -> mem.getLong("id"), mem -> mem.getString("number")))
                        : mems.stream().map(mem -> mem.getString("number")).collect(Collectors.toList()));
            } else if (process.equals(propName) || audittrail.equals(propName)) {
                dim2Mems.put(propName.replace("_new", ""), ((DynamicObject) filterItem.getValue()).getString("number"));
            }
        }
        return dim2Mems;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // 初始化控件显示
        this.getView().setVisible(Boolean.FALSE, FLEX_PANEL_AP3);
        this.getView().setVisible(Boolean.TRUE, FLEX_PANEL_AP2);
        this.getPageCache().put("choise_model",LIST_MODEL);
        reportListBeforeQuery(queryParam);
    }


    private void reportListBeforeQuery(ReportQueryParam queryParam) {
        ReportList reportList = getControl("reportlistap");
        try {
            // A failure while pre-selecting all rows is only logged, so the query still runs.
            reportList.setSelectedAll(true);
        } catch (Throwable e) {
            log.error(e.getMessage());
        }
        List<AbstractReportColumn> columns = reportList.getColumns();
        // Reads the ExtendsModel that verifyQuery placed in the custom params, so verifyQuery must
        // have run for this query first.
        ExtendsModel extendsModel = (ExtendsModel) getQueryParam().getCustomParam().get("extendsModel");
        Map<String, String> dimFieldMapped = getDimFieldMapped();
        // Column order is fixed: organization, source organization, the fixed dimension columns in
        // DIM_KEYS order without entity, then one column per extended-model field entry.
        columns.add(addDefineColumn(ORG, new LocaleString(ResManager.loadKDString("组织", "ExtendDataRptFormPlugin_11", "fi-bcm-formplugin")), "text"));
        columns.add(addDefineColumn("src_entity", new LocaleString(ResManager.loadKDString("来源组织", "ExtendDataRptFormPlugin_4", "fi-bcm-formplugin")), "text"));
        for (String dimKey : DIM_KEYS) {
            if (!(dimKey.equals(entity)))
                columns.add(addDefineColumn(dimKey.toLowerCase(Locale.ENGLISH) + FIX, new LocaleString(MemberReader.getDimensionNameById(MemberReader.getDimensionIdByNum(getModelId(), DimEntityNumEnum.getNumberByLowercaseNumber(dimKey)))), "text"));
        }
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            ReportColumn reportColumn;
            // Dimension fields become text columns keyed by their physical field. The column type
            // of an extended field follows its mapped name: "numext" gives decimal, "dateext"
            // gives date, and anything else gives text.
            if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                String name = fieldEntry.getDimension().getName();
                reportColumn = addDefineColumn(dimFieldMapped.get(fieldEntry.getDimension().getNumber()), new LocaleString(name), "text");
            } else {
                ExtField extField = fieldEntry.getExtField();
                if (extField.getMapped().contains("numext")) {
                    reportColumn = addDefineColumn(extField.getMapped(), new LocaleString(extField.getName()), "decimal");
                } else if (extField.getMapped().contains("dateext")) {
                    reportColumn = addDefineColumn(extField.getMapped(), new LocaleString(extField.getName()), "date");
                } else {
                    reportColumn = addDefineColumn(extField.getMapped(), new LocaleString(extField.getName()), "text");
                }
            }
            columns.add(reportColumn);
        }
        super.beforeQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // A row count left in the thread cache under "amount" becomes the page's "total", which
        // btn_all and btn_cancel use to size the selection.
        Object amount = ThreadCache.get("amount");
        if (amount != null) {
            this.getPageCache().put("total", amount.toString());
        }
        writeLog(ResManager.loadKDString("查询", "ExtendDataRptFormPlugin_9", "fi-bcm-formplugin"),
                ResManager.loadKDString("查询拓展数据成功", "ExtendDataRptFormPlugin_10", "fi-bcm-formplugin"));
    }

    /**
     * 获取所有非股权拓展字段组
     *
     * @return 非股权拓展字段组的类型过滤条件
     */
    private List<String> getNoEquityExtendGroupType() {
        // Indexes of every extended group type except equity, used to filter both the
        // extended-model picker and the default extended model.
        return Arrays.stream(ExtendDimGroupType.values()).filter(value -> value != ExtendDimGroupType.EQUITY).map(ExtendDimGroupType::getIndex).collect(Collectors.toList());
    }

    private void writeLog(String opName, String opDescription) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log entry records the operation name and description together with the current model
        // id and the form's entity name.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), getModel().getDataEntityType().getName());
        logService.addLog(logInfo);
    }

    private ReportColumn addDefineColumn(String label, LocaleString localeString, String type) {
        ReportColumn reportColumn = new ReportColumn();
        // Decimal columns use 16 decimal places without showing trailing zeros and carry a summary
        // setting; every column is centered and 100px wide.
        if ("decimal".equals(type)) {
            reportColumn = new DecimalReportColumn();
            reportColumn.setScale(16);
            reportColumn.setNoDisplayScaleZero(true);
            ((DecimalReportColumn) reportColumn).setSummary(1);
        }
        reportColumn.setCaption(localeString);
        reportColumn.setWidth(new LocaleString("100px"));
        reportColumn.setFieldKey(label);
        reportColumn.setFieldType(type);
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("center");
        reportColumn.setStyle(columnStyle);
        return reportColumn;
    }

    @Override
    public long getModelId() {
        // Returns 0 when no model is selected, and callers such as registerListener then filter by
        // model 0.
        return this.getModel().getValue(model) instanceof DynamicObject ? ((DynamicObject) this.getModel().getValue(model)).getLong("id") : 0;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case LIST_MODEL:
                getView().setVisible(Boolean.FALSE, FLEX_PANEL_AP3);
                getView().setVisible(Boolean.TRUE, FLEX_PANEL_AP2);
                getPageCache().put("choise_model",LIST_MODEL);
                break;
            case ANALYSIS_MODEL:
                // Analysis needs the filter items of a completed query; without them a tip is
                // shown and the page stays in list mode.
                if (getQueryParam().getFilter().getFilterItems().size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先点击查询，查出分析必要的数据。", "ExtendDataRptFormPlugin_12", "fi-bcm-formplugin"));
                    return;
                }
                // Analysis is refused when any multi-select dimension in the query holds more than
                // one member.
                if(getQueryParam().getFilter().getFilterItems().stream().filter(x -> x.getPropName().startsWith(MUL) && x.getValue() != null).anyMatch(x -> ((DynamicObjectCollection) x.getValue()).size() > 1)){
                    getView().showTipNotification(ResManager.loadKDString("数据分析功能暂不支持维度成员多选。", "ExtendDataRptFormPlugin_13", "fi-bcm-formplugin"));
                    return;
                }
                getView().setVisible(Boolean.FALSE, FLEX_PANEL_AP2);
                getView().setVisible(Boolean.TRUE, FLEX_PANEL_AP3);
                getPageCache().put("choise_model",ANALYSIS_MODEL);
                showAnalysisView();
                break;
            default:
                break;
        }
    }

    private void showAnalysisView() {
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        if (filterItems.size() > 0) {
            // Maps each dimension's short number to its members, each given as a number plus a
            // range of VALUE_10.
            Map<String, List<Map<String, String>>> dimMap = new HashMap<>(16);
            for (FilterItemInfo filterItem : filterItems) {
                String propName = filterItem.getPropName();
                if(process.equals(propName)){
                    propName = propName.replace("_new","");
                }
                // The model and extended-model filters are not dimensions and stay out of dimMap;
                // process is renamed to "process" first so its system dimension can be found.
                if (!model.equalsIgnoreCase(propName) && !EXTEND_MODEL.equalsIgnoreCase(propName)) {
                    Object value = filterItem.getValue();
                    if (value != null) {
                        DynamicObjectCollection dimMems = null;
                        if (propName.startsWith(MUL)) {
                            dimMems = (DynamicObjectCollection) value;
                        } else {
                            dimMems = new DynamicObjectCollection();
                            dimMems.add((DynamicObject) value);
                        }
                        List<Map<String, String>> list = new ArrayList<>(10);
                        for (DynamicObject dimMem : dimMems) {
                            Map<String, String> rangeMap = new HashMap<>(16);
                            rangeMap.put("number", dimMem.getString("number"));
                            rangeMap.put("range", String.valueOf(RangeEnum.VALUE_10.getNumber()));
                            list.add(rangeMap);
                        }
                        // Removing the three-letter prefix turns "mulyear" into "year", whose
                        // system dimension supplies the short number used as the key.
                        propName = propName.startsWith(MUL) ? propName.substring(3) : propName;
                        dimMap.put(SysDimensionEnum.getEnumByNumberIgnoreCase(propName).getShortnumber(), list);
                    }

                }
            }
            FormShowParameter fs = new FormShowParameter();
            fs.setFormId("far_pivot");
            // The pivot form opens inside FLEX_PANEL_AP3 and is told it serves analysis only.
            fs.getOpenStyle().setShowType(ShowType.InContainer);
            fs.getOpenStyle().setTargetKey(FLEX_PANEL_AP3);
            fs.setCustomParam("onlyAnalysis", Boolean.TRUE);
            Map<String, QFilter> commFilter = getQueryParam().getFilter().getCommFilter();
            if(commFilter.size() > 0 ){
                // 只会取第一个范围进行分析
                QFilter value = commFilter.entrySet().iterator().next().getValue();
                fs.setCustomParam("filter", value == null ? null : value.toSerializedString());
            }
            fs.setCustomParam("modelId", getModelId());
            fs.setCustomParam("dimMap", dimMap);
            List<ExtFieldEntry> extFieldEntries = (List<ExtFieldEntry>) ((ExtendsModel) getQueryParam().getCustomParam().get("extendsModel")).get("extfieldentry");
            // Passes the set of extended-field numbers of the current extended model, together
            // with that model's id and number.
            fs.setCustomParam("fmoney",extFieldEntries.stream().map(x->((ExtField)x.get("extfield")).get("number").toString()).collect(Collectors.toSet()));
            fs.setCustomParam("extendsModelId",((ExtendsModel) getQueryParam().getCustomParam().get("extendsModel")).get("id"));
            fs.setCustomParam("extendsModelNumber",((ExtendsModel) getQueryParam().getCustomParam().get("extendsModel")).get("number"));
            // The close callback has the action id "close", which closedCallBack checks.
            fs.setCloseCallBack(new CloseCallBack(this, "close"));
            getView().showForm(fs);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // When the embedded pivot form closes with the "close" action, this report view closes as
        // well.
        if (key.equals("close")) {
            getView().close();
        }
    }
}
