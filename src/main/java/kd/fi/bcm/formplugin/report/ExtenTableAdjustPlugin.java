/*
 * Drives a dialog for table-style adjustment of extended data. It builds an entry grid from the
 * selected cells, loads stored values, lets the user edit adjustment or adjusted figures, and
 * saves the adjustments through ExtDataServiceHelper. On creation, afterCreateNewData sets up the
 * common dimension panel. Then createTable decides which numeric columns are adjustable and caches
 * those lists in the page cache, and fillData queries three data sets and fills one grid row per
 * selected cell. Each adjustable column carries four sibling fields named by suffixes, which
 * propertyChanged keeps in step, and collectSaveValue reads these fields together with the caches
 * written during loading.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 表式调整的调整插件
 */
public class ExtenTableAdjustPlugin extends BaseTableAdjustplugin {
    /**
     * Form custom parameter key holding the extended data model number used by every query and
     * save.
     */
    private static final String EXT_MODEL_NUMBER = "extModelNumber";
    /**
     * Custom parameter key for the extended data group number; the key string is used as it
     * stands.
     */
    private static final String EXT_GROUP = "extGroupr";
    /**
     * Page cache key for the serialized list of numeric columns that get the four adjustment
     * fields; createTable writes it, and loading and saving read it.
     */
    private static final String ADJ_COL_NUMS = "adjColNums";
    /**
     * Page cache key for numeric columns shown in the grid but not adjustable; each of them gets a
     * hidden companion field from dealAdjNum.
     */
    private static final String COL_NUMS_WITHOUT_ADJ = "colNumsWithOutAdj";
    /**
     * Suffix of the editable adjustment field of an adjustable column, e.g. column "amt" gives
     * "amtadjsuffix"; dealAdjNum also appends it for companion fields.
     */
    private static final String ADJ_COL_SUFFIX = "adjsuffix";
    /**
     * Suffix of the read-only field showing the non-table-style adjustment of an adjustable
     * column.
     */
    private static final String WITHOUT_CWP_SUFFIX = "without";
    /**
     * Suffix of the editable adjusted-figure field of an adjustable column.
     */
    private static final String AFTER_SUFFIX = "aftersuffix";
    /**
     * Prefix of a mapped storage field name that marks the column as numeric.
     */
    private static final String NUMBER_TTPE = "numext";
    /**
     * Prefix of a mapped storage field name that marks the column as a date, which is parsed
     * before filtering.
     */
    private static final String DATE_TYPE = "date";
    private static final String CUBE = "cube";
    /**
     * Custom parameter key for the serialized list of non-common dimensions that are read and
     * saved with each row.
     */
    private static final String FLOAT_DIM_NUMS = "floatDimNums";
    /**
     * Custom parameter key for the serialized String array of extended columns that queries select
     * and that save writes.
     */
    private static final String EXTCOLS = "extcols";
    /**
     * Custom parameter key of the parent organization number passed to queries and saves.
     */
    private static final String PARENT_ORG_NUM = "parentOrgNum";

    /**
     * Dimensions that getAdjExtDataQf matches to their common members, in addition to Process and
     * AuditTrail.
     */
    private static final List<String> DIMS = Arrays.asList("Entity",
            "Scenario",
            "Year",
            "Period",
            "Currency");

    /**
     * Keeps an adjustable column's adjustment and adjusted fields consistent when the user edits
     * one of them. The edited field is recognised by its suffix, and the column number is the part
     * of the key before that suffix.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        EntryGrid entity = (EntryGrid) this.getControl("entryentity");
        // Values are read from and written to the focused row, so with no focused row there is
        // nothing to recompute.
        int focusRow = entity.getEntryState().getFocusRow();
        if (focusRow == -1)
            return;

        // Editing the adjustment field recomputes the adjusted figure with the base helper add,
        // from the non-table-style adjustment, the new adjustment and the before-adjustment value.
        // Example: key "amtadjsuffix" gives column "amt"; the code reads "amtwithout" and "amt"
        // and writes "amtaftersuffix".
        if (key.contains(ADJ_COL_SUFFIX)) {
            int index = key.indexOf(ADJ_COL_SUFFIX);
            String col = key.substring(0, index);
            Object adjustValue = SpreadDataModelUtil.dealValue(model.getValue(col + ADJ_COL_SUFFIX, focusRow));
            Object afterAdjWithoutCwp = SpreadDataModelUtil.dealValue(model.getValue(col + WITHOUT_CWP_SUFFIX, focusRow));
            Object eirptValue = SpreadDataModelUtil.dealValue(model.getValue(col, focusRow));


            // Both writes happen between beginInit and endInit, and the grid is then refreshed
            // explicitly. The adjustment is written back as the value normalised by dealValue.
            model.beginInit();
            Object afterValue = add(afterAdjWithoutCwp, adjustValue, eirptValue);
            try {
                model.setValue(col + AFTER_SUFFIX, afterValue, focusRow);
                model.setValue(col + ADJ_COL_SUFFIX, adjustValue, focusRow);
            } catch (Exception ex) {
                log.error(ex);
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }

        // The reverse path: editing the adjusted figure derives the adjustment with the base
        // helper subtract. It uses the same two other fields that the add path uses.
        if (key.contains(AFTER_SUFFIX)) {
            int index = key.indexOf(AFTER_SUFFIX);
            String col = key.substring(0, index);
            Object afterData = SpreadDataModelUtil.dealValue(model.getValue(col + AFTER_SUFFIX, focusRow));
            Object afterAdjWithoutCwp = SpreadDataModelUtil.dealValue(model.getValue(col + WITHOUT_CWP_SUFFIX, focusRow));
            Object eirptValue = SpreadDataModelUtil.dealValue(model.getValue(col, focusRow));


            model.beginInit();
            Object adjValue = subtract(afterData, afterAdjWithoutCwp, eirptValue);
            try {
                model.setValue(col + ADJ_COL_SUFFIX, adjValue, focusRow);
                model.setValue(col + AFTER_SUFFIX, afterData, focusRow);
            } catch (Exception ex) {
                log.error(ex);
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }

    }

    /**
     * Builds the dialog from the form show parameters: the model id, the cube, the selected cells
     * (one map of column number to value per row) and the common dimension members. The
     * common-dimension setup runs before createTable, and createTable must run before fillData,
     * because fillData relies on the page cache entries and field mapping that createTable fills.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        //获取模型Id
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        String cube = (String) this.getView().getFormShowParameter().getCustomParam(CUBE);
        //获取选中的数据行
        List<Map<String, String>> selectDimCell = (List<Map<String, String>>) this.getView().getFormShowParameter().getCustomParam(SELECTCELL);
        //获取公共维度及其成员
        Map<String, String> commonMember = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("commonMember");

        QFilter filter = new QFilter("model", "=", modelId);

        //获取所有维度信息
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,membermodel,name,id", new QFilter[]{filter});

        //公共维度的成员及维度信息
        Map<String, IDNumberTreeNode> dim2mem = new HashMap<>(16);
        // A linked map, so the page view panel receives the common dimensions in sortPVDim order.
        Map<String, DynamicObject> commonDimModelNum2dimDy = new LinkedHashMap<>(16);

        // Dimension rows keyed by number; when two rows share a number, the first one wins.
        Map<String, DynamicObject> dimNum2Dy = dims.stream().collect(Collectors.toMap(dim -> dim.getString("number"), dim -> dim, (v1, v2) -> v1));

        //获取公共维度
        List<String> sortPVDim = getCols("sortPVDim");
        // Each sortPVDim entry is looked up among the model's dimensions and in commonMember. The
        // member is resolved from the cube and keyed by the dimension's member entity number,
        // which is the key setDefaultValue uses.
        for (String dimNum : sortPVDim) {
            DynamicObject dim = dimNum2Dy.get(dimNum);
            //获取公共维度的成员
            dim2mem.put(dim.getString("membermodel"), MemberReader.findMemberByNumber(cube, dimNum, commonMember.get(dimNum)));
            commonDimModelNum2dimDy.put(dim.getString("membermodel"), dim);
        }
        //初始化公共页面维度
        initNewStylePageViewPanel(commonDimModelNum2dimDy);
        //绑定维度控件映射
        bindCtrlMapping(commonDimModelNum2dimDy);

        //设置默认值
        setDefaultValue(dim2mem);

        List<String> sortCol = getCols("sortCol");
        // createTable fills this map with column number to mapped storage field name, and fillData
        // reuses it.
        Map<String, String> colsFieldMapped = new HashMap<>(16);
        //建表，增加列
        createTable(modelId, sortCol, colsFieldMapped);
        //填充数据，绑定调整数据
        fillData(commonMember, selectDimCell, sortCol, colsFieldMapped);

    }

    /**
     * Splits the extended model's fields into dimension and extended fields, classifies the
     * numeric columns by mapped field prefix, caches the result and builds the grid. A column in
     * "selects" that maps to a numeric field is adjustable; a numeric column that is only in
     * sortCol gets a hidden companion. Example: selects ["amt"] and sortCol ["amt","qty","name"],
     * with amt and qty numeric, give adjustable ["amt"] and companion ["qty"].
     */
    private void createTable(Long modelId, List<String> sortCol, Map<String, String> colsFieldMapped) {
        String extModelNumber = (String) getFormCustomParam(EXT_MODEL_NUMBER);
        //扩展数据模型
        ExtendsModel extendsModel = getExtendsModel(modelId, extModelNumber);

        Map<String, DynaEntityObject> rowCols = new LinkedHashMap<>(16);
        ArrayList<String> dimFields = new ArrayList<>(16);
        ArrayList<String> extFields = new ArrayList<>(16);
        collectFields(extendsModel, rowCols, dimFields, extFields);

        //记录选中字段中可以调整的列
        List<String> canAdjNums = new ArrayList<>(10);

        //记录当前数据实体中可以调整包含字段
        List<String> selectColNums = getCols("selects");

        //获取扩展数据模型映射的数据模型中的扩展数据组
        String extendsgroup = extendsModel.getExtendsGroupNumber();
        ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extendsgroup);

        // Only extended fields are mapped here, so dimension columns never count as numeric or
        // adjustable.
        colsFieldMapped.putAll(fieldMappedService.getColsFieldMapped(extFields.toArray(new String[0])));
        List<String> numberNumsWithOutAdj = new ArrayList<>(16);
        colsFieldMapped.forEach((k, v) -> {
            if (selectColNums.contains(k) && v.startsWith(NUMBER_TTPE)) {
                canAdjNums.add(k);
            } else if (v.startsWith(NUMBER_TTPE) && sortCol.contains(k)) {
                numberNumsWithOutAdj.add(k);
            }
        });
        // Both lists are stored serialized in the page cache, because later requests such as
        // property changes and save read them from there instead of recomputing.
        getPageCache().put(ADJ_COL_NUMS, ObjectSerialUtil.toByteSerialized(canAdjNums));
        getPageCache().put(COL_NUMS_WITHOUT_ADJ, ObjectSerialUtil.toByteSerialized(numberNumsWithOutAdj));

        Page page = new Page();
        DynamicEntry entity = genHearEntity(sortCol, rowCols, extFields, canAdjNums, numberNumsWithOutAdj);
        page.addEntry(entity);

        setPage(getView(), page);
        page.updatePage(getView());

    }

    /**
     * Builds the grid columns in sortCol order, each at 10% width. An adjustable column expands
     * into four fields: the before-adjustment value under its own number, the non-table-style
     * adjustment, the confirmed adjustment and the adjusted figure. Only the last two pass false
     * as the fifth argument and are coloured, and they are the fields propertyChanged reacts to.
     * The entry always ends with adjid and key fields.
     */
    private DynamicEntry genHearEntity(List<String> sortCol, Map<String, DynaEntityObject> rowCols, ArrayList<String> extFields, List<String> canAdjNums, List<String> numberNumsWithOutAdj) {
        DynamicEntry entity = new DynamicEntry("entryentity");
        LocaleString width = new LocaleString("10%");
        for (String col : sortCol) {
            // The Entity column is added even though rowCols may have no entry for it.
            if (DimTypesEnum.ENTITY.getNumber().equals(col)) {
                entity.addElement(createTextEditElement(DimTypesEnum.ENTITY.getName(), col, width, 0, true));
                continue;
            }
            // Columns unknown to the extended model are skipped and get no field.
            DynaEntityObject dy = rowCols.get(col);
            if (dy == null) {
                continue;
            }
            // The caption comes from the extended field name for extended columns, otherwise from
            // the dimension name.
            String dimName = extFields.contains(col) ? ((ExtFieldEntry) (Object) dy).getExtField().getName()
                    : ((DimFieldEntry) (Object) dy).getDimension().getName();
            if (canAdjNums.contains(col)) {
                TextEditElement textEditElement = createTextEditElement(String.format(ResManager.loadKDString("%s调整前报表数", "ExtTableAdjustPlugin_1", "fi-bcm-formplugin", new Object[0]), dimName), col, width, 0, true);
                TextEditElement withoutCwp = createTextEditElement(String.format(ResManager.loadKDString("%s非表式调整数", "ExtTableAdjustPlugin_6", "fi-bcm-formplugin", new Object[0]), dimName), col + WITHOUT_CWP_SUFFIX, width, 0, true);
                TextEditElement extAdjustElement = createTextEditElement(String.format(ResManager.loadKDString("%s确认表式调整数", "ExtTableAdjustPlugin_2", "fi-bcm-formplugin", new Object[0]), dimName), col + ADJ_COL_SUFFIX, width, 0, false);
                extAdjustElement.setColor(COLOR);
                TextEditElement afterData = createTextEditElement(String.format(ResManager.loadKDString("%s调整后报表数", "ExtTableAdjustPlugin_5", "fi-bcm-formplugin", new Object[0]), dimName), col + AFTER_SUFFIX, width, 0, false);
                afterData.setColor(COLOR);
                entity.addElement(textEditElement);
                entity.addElement(withoutCwp);
                entity.addElement(extAdjustElement);
                entity.addElement(afterData);
            } else if (numberNumsWithOutAdj.contains(col)) {
                // A numeric column without adjustment also gets a companion field, whose caption
                // and key are both the dealAdjNum name.
                entity.addElement(createTextEditElement(dimName, col, width, 0, true));
                TextEditElement extAdjustElement = createTextEditElement(dealAdjNum(col), dealAdjNum(col), width, 0, true);
                entity.addElement(extAdjustElement);

            } else {
                entity.addElement(createTextEditElement(dimName, col, width, 0, true));
            }
        }
        entity.addElement(createTextEditElement("adjid", "adjid", width, 0, true));
        entity.addElement(createTextEditElement("key", "key", width, 0, true));
        return entity;
    }

    /**
     * Puts every dimension and extended field into rowCols keyed by number, and records each
     * number in dimFields or extFields. Extended fields are put second, so a number present as
     * both keeps the extended entry in rowCols. Null or empty lists add nothing.
     */
    private static void collectFields(ExtendsModel extendsModel, Map<String, DynaEntityObject> rowCols, ArrayList<String> dimFields, ArrayList<String> extFields) {
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        if (dimFieldEntryList != null && !dimFieldEntryList.isEmpty()) {
            dimFieldEntryList.forEach(dimFieldEntry -> {
                ((Map) rowCols).put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry);
                dimFields.add(dimFieldEntry.getDimension().getNumber());
            });
        }
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        if (extFieldEntrys != null && !extFieldEntrys.isEmpty()) {
            extFieldEntrys.forEach(extFieldEntry -> {
                ((Map) rowCols).put(extFieldEntry.getExtField().getNumber(), extFieldEntry);
                extFields.add(extFieldEntry.getExtField().getNumber());
            });
        }
    }

    /**
     * Looks up the extended model row by model id and number, then loads the full model definition
     * by that row's id.
     */
    private static ExtendsModel getExtendsModel(Long modelId, String extModelNumber) {
        DynamicObject extModelDy = getExtModel(modelId, extModelNumber);
        //扩展数据模型
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extModelDy.getLong("id"));
        return extendsModel;
    }

    /**
     * Queries the single bcm_extendsmodel row matching the model id and number, returning its id
     * and extended group number.
     */
    private static DynamicObject getExtModel(Long modelId, String extModelNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", extModelNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.number", qFilter.toArray());
        return dynamicObject;
    }

    /**
     * Hides the companion fields of numeric columns without adjustment, plus the key and adjid
     * fields. It then loads rows inside beginInit/endInit and refreshes the grid once afterwards.
     * It reads the list that createTable cached, so it must run after it.
     */
    private void fillData(Map<String, String> commonMap, List<Map<String, String>> selectDimCell, List<String> sortCol, Map<String, String> colsFieldMapped) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        List<String> withoutNum = getPageCacheByNum(COL_NUMS_WITHOUT_ADJ);
        List<String> nums = new ArrayList<>(16);
        for (String num : withoutNum) {
            nums.add(dealAdjNum(num));
        }
        nums.add("key");
        nums.add("adjid");
        // 默认隐藏非表式调整数据列
        this.getView().setVisible(false, nums.toArray(new String[0]));

        buildDataEntity(commonMap, selectDimCell, sortCol, colsFieldMapped);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Runs three queries with the same fixed-dimension filters and selected dimensions. The first
     * returns the current page values without sums; the other two return summed totals with
     * Process ERpt or EIRpt and AuditTrail ATTotal. The current query supplies record ids, stored
     * adjustments and companion values, ERpt supplies the adjusted figures and EIRpt the
     * before-adjustment values. All three result sets are keyed by the unique columns so they line
     * up with the grid rows.
     */
    private void buildDataEntity(Map<String, String> commonMap, List<Map<String, String>> selectDimCell, List<String> sortCol, Map<String, String> colsFieldMapped) {
        //查询组装成需要的数据结构 查询当前页面的值
        EdQueryComInfo edQueryComInfo = getEdQueryComInfo(commonMap);
        //查询两个调整方案不同的TotalAUDIT
        EdQueryComInfo edQueryComInfo4Attotal = getEdQueryComInfo4Attotal(commonMap, "ERpt", "ATTotal".replace("_", ""));
        EdQueryComInfo edQueryComInfo4Eirpt = getEdQueryComInfo4Attotal(commonMap, "EIRpt", "ATTotal".replace("_", ""));
        //记录需要增加的维度
        List<String> floatDimNums = getCols(FLOAT_DIM_NUMS);

        //维度加上框选项，确定唯一，设置默认值无法组成唯一元素，需要加上参与构建的扩展字段
        List<String> uniq = getUniqByEdQueryComInfo(sortCol, colsFieldMapped, edQueryComInfo, floatDimNums);

        // uniqNum keeps the unique columns that map to numeric fields; for new records,
        // collectSaveValue keeps their grid values instead of writing zero.
        List<String> uniqNum = new ArrayList<>(16);
        for (String num : uniq) {
            if (colsFieldMapped.get(num) != null && colsFieldMapped.get(num).startsWith(NUMBER_TTPE)) {
                uniqNum.add(num);
            }
        }
        // These cache entries are how collectSaveValue later gets the unique numeric columns and
        // the field mapping, so they must be written before saving.
        getPageCache().put("uniqNum", ObjectSerialUtil.toByteSerialized(uniqNum));
        getPageCache().put("colsFieldMapped", ObjectSerialUtil.toByteSerialized(colsFieldMapped));

        //非公共维度
        Multimap<String, String> floatDim2Mems = HashMultimap.create();
        for (String floatDim : floatDim2Mems.keySet()) {
            edQueryComInfo.addDimFilter(floatDim, floatDim2Mems.get(floatDim).toArray(new String[0]));
            edQueryComInfo4Attotal.addDimFilter(floatDim, floatDim2Mems.get(floatDim).toArray(new String[0]));
            edQueryComInfo4Eirpt.addDimFilter(floatDim, floatDim2Mems.get(floatDim).toArray(new String[0]));

        }
        //获取需要的维度
        floatDimNums.add(DimTypesEnum.ENTITY.getNumber());
        edQueryComInfo.setDimselects(floatDimNums.toArray(new String[0]));
        edQueryComInfo4Attotal.setDimselects(floatDimNums.toArray(new String[0]));
        edQueryComInfo4Eirpt.setDimselects(floatDimNums.toArray(new String[0]));
        //获取抽取出的数据集
        EDResultSet rs = ExtDataServiceHelper.queryData(edQueryComInfo);

        HashMap<String, Map<String, BigDecimal>> adjKey2Value = new HashMap<>(16);
        HashMap<String, Long> adjKey2Id = new HashMap<>(16);

        //获取可调整的列和不可调整的数值列
        List<String> adjColNums = getAdjColNums();
        List<String> withoutAdj = getPageCacheByNum(COL_NUMS_WITHOUT_ADJ);
        // Current values are keyed by genKey; if two rows produce the same key, the later row
        // replaces the earlier one's id and values.
        for (EDRow row : rs.getRows()) {
            String sb = genKey(colsFieldMapped, uniq, row);
            adjKey2Id.put(sb, row.getPkId());
            Map<String, BigDecimal> value = new HashMap<>(16);
            for (String adjColNum : adjColNums) {
                value.put(adjColNum, row.getBigDecimal(adjColNum));
            }
            for (String withoutAdjColNum : withoutAdj) {
                value.put(withoutAdjColNum, row.getBigDecimal(withoutAdjColNum));
            }
            adjKey2Value.put(sb, value);
        }

        //抽取调整后的累计值
        HashMap<String, Map<String, BigDecimal>> adjKey2AttotalValue = new HashMap<>(16);
        EDResultSet attotalRows = ExtDataServiceHelper.queryData(edQueryComInfo4Attotal);
        // Only adjustable columns are taken from the summed totals.
        for (EDRow row : attotalRows.getRows()) {
            String sb = genKey(colsFieldMapped, uniq, row);
            Map<String, BigDecimal> value = new HashMap<>(16);
            for (String adjColNum : adjColNums) {
                value.put(adjColNum, row.getBigDecimal(adjColNum));
            }
            adjKey2AttotalValue.put(sb, value);
        }

        //抽取调整前的值
        HashMap<String, Map<String, BigDecimal>> adjKey2EirptlValue = new HashMap<>(16);
        EDResultSet eirptRows = ExtDataServiceHelper.queryData(edQueryComInfo4Eirpt);
        for (EDRow row : eirptRows.getRows()) {
            String sb = genKey(colsFieldMapped, uniq, row);
            Map<String, BigDecimal> value = new HashMap<>(16);
            for (String adjColNum : adjColNums) {
                value.put(adjColNum, row.getBigDecimal(adjColNum));
            }
            adjKey2EirptlValue.put(sb, value);
        }

        IDataModel model = getModel();
        // Creates one new row per selected cell; selection index i fills grid row i.
        int[] rows = model.batchCreateNewEntryRow("entryentity", selectDimCell.size());
        for (int i = 0; i < rows.length; i++) {
            Map<String, String> cellData = selectDimCell.get(i);
            StringBuilder sb = new StringBuilder();
            // The grid key concatenates the cell's raw strings in uniq order, skipping absent
            // columns, and must equal genKey's output for the data maps to match. Example: uniq
            // ["Entity","code"] with cell {Entity:"E01", code:"A"} gives "E01A".
            for (String col : uniq) {
                if (cellData.containsKey(col)) {
                    sb.append(cellData.get(col));
                }
            }
            String key = sb.toString();
            // A failure on one row is shown and logged, and the remaining rows are still filled.
            try {
                fillData(cellData, model, i, key, withoutAdj, adjKey2EirptlValue.get(key), adjColNums);
                //填充调整数据
                fillAdjExtData(adjColNums, adjKey2Id.get(key), adjKey2Value.get(key), model, i, withoutAdj, adjKey2AttotalValue.get(key), adjKey2EirptlValue.get(key));
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                log.error(e);
            }

        }
        // Removes the row whose index equals the selection count, the one right after the rows
        // filled at indexes 0 to n-1.
        model.deleteEntryRow("entryentity", selectDimCell.size());
    }

    /**
     * Builds the row key by concatenating the unique columns in order, with no separator. Numeric
     * mapped columns go through stripTrailingZeros and toPlainString, so 12.50 becomes "12.5" and
     * 100 stays "100". Other columns use their string form, and null contributes an empty string.
     */
    private static String genKey(Map<String, String> colsFieldMapped, List<String> uniq, EDRow row) {
        StringBuilder sb = new StringBuilder();
        String v = "";
        for (String uniqCol : uniq) {
            if (colsFieldMapped.get(uniqCol) != null) {
                if (colsFieldMapped.get(uniqCol).startsWith(NUMBER_TTPE)) {
                    v = row.getBigDecimal(uniqCol).stripTrailingZeros().toPlainString();
                } else {
                    v = row.getString(uniqCol);
                }
            } else {
                v = row.getString(uniqCol);
            }

            if (v == null) {
                v = "";
            }
            sb.append(v);
        }
        String key = sb.toString();
        return key;
    }

    /**
     * Builds an OR over the selected cells. Each side is an AND of equality conditions on the
     * mapped fields of the unique columns present in that cell, starting from the always-true 1 =
     * 1, so a cell with no unique columns matches everything. It also records each cell's floating
     * dimension members in floatDim2Mems. An empty selection returns null.
     */
    private static QFilter genCustomerFilter(List<Map<String, String>> selectDimCell, Map<String, String> colsFieldMapped, List<String> floatDimNums, List<String> uniq, Multimap<String, String> floatDim2Mems) {
        QFilter qFilter = null;
        for (Map<String, String> extDim2Mem : selectDimCell) {
            for (String floatDimNum : floatDimNums) {
                floatDim2Mems.put(floatDimNum, extDim2Mem.get(floatDimNum));
            }
            QFilter qf = new QFilter("1", "=", 1);
            for (String num : uniq) {
                if (extDim2Mem.containsKey(num)) {
                    String v = extDim2Mem.get(num);
                    // Date fields are parsed before comparison; an unparsable date stops the whole
                    // build with a KDBizException that names the value.
                    if (colsFieldMapped.get(num).startsWith(DATE_TYPE)) {
                        try {
                            qf.and(colsFieldMapped.get(num), "=", DateTimeUtils.parseStrDate(v));
                        } catch (ParseException e) {
                            String msg = String.format(ResManager.loadKDString("日期格式不正确不可表式调整 %s", "ExtTableAdjustPlugin_3", "fi-bcm-formplugin", new Object[0]), v);
                            throw new KDBizException(msg);
                        }
                    } else {
                        qf.and(colsFieldMapped.get(num), "=", v);
                    }

                }
            }
            if (qFilter == null) {
                qFilter = qf;
            } else {
                qFilter.or(qf);
            }
        }
        return qFilter;
    }

    /**
     * Chooses the columns that identify a row. The extended model's configured unique fields are
     * preferred, limited to those in sortCol. Without configuration it falls back to sortCol
     * columns mapped to non-numeric fields, plus any floating dimensions not already present.
     * Example: no configuration, sortCol ["code","amt"] with amt numeric and floating ["Dept"]
     * gives ["code","Dept"].
     */
    private static List<String> getUniqByEdQueryComInfo(List<String> sortCol, Map<String, String> colsFieldMapped, EdQueryComInfo edQueryComInfo, List<String> floatDimNums) {
        List<String> uniq = ExtDataQueryService.getExtModelUniqueFields(edQueryComInfo);
        if (uniq == null || uniq.isEmpty()) {
            uniq = sortCol.stream().filter(col -> colsFieldMapped.containsKey(col) && !colsFieldMapped.get(col).startsWith(NUMBER_TTPE)).collect(Collectors.toList());
            for (String floatDimNum : floatDimNums) {
                if (!uniq.contains(floatDimNum)) {
                    uniq.add(floatDimNum);
                }
            }
        } else {
            //过滤出确认能够区分数据的扩展字段
            uniq = uniq.stream().filter(col -> sortCol.contains(col)).collect(Collectors.toList());
            // Configured fields exist but none is shown, so the fallback uses the non-numeric
            // sortCol columns alone, without floating dimensions.
            if (uniq.isEmpty()) {
                //过滤出没有模型字段中没有配置唯一模型的兜底
                uniq = sortCol.stream().filter(col -> colsFieldMapped.containsKey(col) && !colsFieldMapped.get(col).startsWith(NUMBER_TTPE)).collect(Collectors.toList());
            }
        }
        return uniq;
    }

    /**
     * Query for the current page values. The extended model identity and selected columns come
     * from form parameters, and sums are off. Each fixed dimension is filtered to its common
     * member after dealProcessAndAudit applies the member cached under ADJUST_AT_MEM.
     */
    private EdQueryComInfo getEdQueryComInfo(Map<String, String> commonMap) {
        //获取模型Id
        Long modelId = (Long) getFormCustomParam("model");
        String extModelNumber = (String) getFormCustomParam(EXT_MODEL_NUMBER);
        //给sql协议赋值
        String extGroup = (String) getFormCustomParam(EXT_GROUP);

        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(MemberReader.findModelSNumberById(modelId), extGroup, extModelNumber);
        String[] extCols = (String[]) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam(EXTCOLS));
        edQueryComInfo.setExtselects(extCols);

        //从自定义参数获取父组织
        edQueryComInfo.setParentOrg((String) getFormCustomParam(PARENT_ORG_NUM));
        //设置不求和
        edQueryComInfo.setNeedSum(false);
        for (String fixDim : ExtDataUtil.fixDims) {
            String mem = commonMap.get(fixDim);
            mem = dealProcessAndAudit(fixDim, mem, getView().getPageCache().get(ADJUST_AT_MEM));
            edQueryComInfo.addDimFilter(fixDim, new String[]{mem});
        }
        return edQueryComInfo;
    }

    /**
     * Same setup as getEdQueryComInfo but summed. Process and AuditTrail, compared
     * case-insensitively, are forced to the given members, which default to ERpt and ATTotal when
     * empty. The other fixed dimensions keep their common members.
     */
    private EdQueryComInfo getEdQueryComInfo4Attotal(Map<String, String> commonMap, String process, String audit) {
        //获取模型Id
        Long modelId = (Long) getFormCustomParam("model");
        String extModelNumber = (String) getFormCustomParam(EXT_MODEL_NUMBER);
        //给sql协议赋值
        String extGroup = (String) getFormCustomParam(EXT_GROUP);

        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(MemberReader.findModelSNumberById(modelId), extGroup, extModelNumber);
        String[] extCols = (String[]) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam(EXTCOLS));
        edQueryComInfo.setExtselects(extCols);

        //从自定义参数获取父组织
        edQueryComInfo.setParentOrg((String) getFormCustomParam(PARENT_ORG_NUM));
        //设置求和
        edQueryComInfo.setNeedSum(true);
        for (String fixDim : ExtDataUtil.fixDims) {
            String mem = commonMap.get(fixDim);
            mem = dealProcessAndAudit(fixDim, mem, getView().getPageCache().get(ADJUST_AT_MEM));
            if ("Process".equalsIgnoreCase(fixDim)) {
                if (StringUtils.isEmpty(process)) {
                    process = "ERpt";
                }
                edQueryComInfo.addDimFilter(fixDim, new String[]{process});
            } else if ("AuditTrail".equalsIgnoreCase(fixDim)) {
                if (StringUtils.isEmpty(audit)) {
                    audit = "ATTotal".replace("_", "");
                }
                edQueryComInfo.addDimFilter(fixDim, new String[]{audit});

            } else {
                edQueryComInfo.addDimFilter(fixDim, new String[]{mem});
            }

        }
        return edQueryComInfo;
    }

    /**
     * Reads the extended group number of the extended model found by model id and number.
     */
    private static String getExtGroup(Long modelId, String extModelNumber) {
        DynamicObject extModelDy = getExtModel(modelId, extModelNumber);
        String extendsgroup = extModelDy.getString("extendsgroup.number");
        return extendsgroup;
    }

    /**
     * Writes a selected cell's values into grid row i. An empty value in a numeric column without
     * adjustment becomes "0". Adjustable columns ignore the cell value and show the normalised
     * EIRpt total instead, or "0" when there is none. The row key is written last.
     */
    private static void fillData(Map<String, String> cellData, IDataModel model, int i, String key, List<String> withoutAdj, Map<String, BigDecimal> eirptValues, List<String> adjColNums) {
        for (Map.Entry<String, String> entry : cellData.entrySet()) {
            String value = entry.getValue();
            String col = entry.getKey();
            if (withoutAdj.contains(col) && StringUtils.isEmpty(value)) {
                value = "0";
            }
            if (adjColNums != null && adjColNums.contains(col)) {
                if (eirptValues != null && eirptValues.containsKey(col)) {
                    value = eirptValues.get(col).stripTrailingZeros().toPlainString();
                } else {
                    value = "0";
                }
            }

            model.setValue(col, value, i);
        }
        model.setValue("key", key, i);
    }

    /**
     * Fills the derived fields of row i. With a stored record, the adjustment field shows the
     * stored value, the adjusted field shows the ERpt total, and subtract derives the
     * non-table-style field from those two and the before value. With only a total, the adjustment
     * field is left untouched and subtract gets an empty adjustment. With neither, nothing is set.
     */
    private static void fillAdjExtData(List<String> adjCols, Long id, Map<String, BigDecimal> adjValues, IDataModel model, int i, List<String> withoutAdj, Map<String, BigDecimal> attotalValues, Map<String, BigDecimal> eirptValues) {
        boolean hasAdj = adjValues != null;
        boolean hasAttotal = attotalValues != null;
        adjCols.forEach(extNum -> {
            //从eir表中抽出的调整前的值
            Object eirptValue;
            // When no EIRpt row matched, the before value defaults to "0"; a matched row that
            // lacks this column yields null.
            if (eirptValues == null) {
                eirptValue = "0";
            } else {
                eirptValue = eirptValues.get(extNum);
            }
            if (eirptValue instanceof BigDecimal) {
                eirptValue = ((BigDecimal) eirptValue).stripTrailingZeros().toPlainString();
            }
            if (hasAdj) {
                //1,先设置可调整列的调整项
                Object adjValue = adjValues.get(extNum);

                if (adjValue instanceof BigDecimal) {
                    adjValue = ((BigDecimal) adjValue).stripTrailingZeros().toPlainString();
                }
                model.setValue(extNum + ADJ_COL_SUFFIX, adjValue, i);

                //2,再设置Aftersuffix的值
                Object attotalValue = attotalValues.get(extNum);
                if (attotalValue instanceof BigDecimal) {
                    attotalValue = ((BigDecimal) attotalValue).stripTrailingZeros().toPlainString();
                }
                model.setValue(extNum + AFTER_SUFFIX, attotalValue, i);
                model.setValue(extNum + WITHOUT_CWP_SUFFIX, subtract(attotalValue, adjValue, eirptValue), i);
            } else if (hasAttotal) {
                //设置Aftersuffix的值
                Object attotalValue = attotalValues.get(extNum);
                if (attotalValue instanceof BigDecimal) {
                    attotalValue = ((BigDecimal) attotalValue).stripTrailingZeros().toPlainString();
                }
                model.setValue(extNum + AFTER_SUFFIX, attotalValue, i);
                model.setValue(extNum + WITHOUT_CWP_SUFFIX, subtract(attotalValue, "", eirptValue), i);
            }


        });
        // Only rows with a stored record get companion values and an adjid, which collectSaveValue
        // uses to choose update over insert.
        if (hasAdj) {
            for (String num : withoutAdj) {
                Object value = adjValues.get(num);
                if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }
                model.setValue(dealAdjNum(num), value, i);
            }
            model.setValue("adjid", id, i);
        }
    }

    /**
     * For each common dimension, builds a member object of the member entity type holding the id,
     * the number and a display name adjusted by dealProcessAndAuditname. It sets the object on the
     * F7 field whose key sugarF7Key derives from the member entity and dimension numbers.
     */
    private void setDefaultValue(Map<String, IDNumberTreeNode> dim2mem) {
        ORM orm = ORM.create();
        for (Map.Entry<String, IDNumberTreeNode> entry : dim2mem.entrySet()) {
            String dimModelNum = entry.getKey();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(dimModelNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            memberDyna.set("id", entry.getValue().getId());
            memberDyna.set("number", entry.getValue().getNumber());
            String name = entry.getValue().getName();
            name = dealProcessAndAuditname(entry.getKey(), adjAtName, name);
            memberDyna.set("name", name);
            this.getModel().getDataEntity().set(sugarF7Key(dimModelNum, entry.getValue().getDimNumber()), memberDyna);
        }
    }

    /**
     * On btn_save, builds the save request with the fixed dimensions, extended columns and
     * floating dimensions, then collects grid values and saves. A failure while collecting is
     * shown and logged, and the dialog stays open without saving. After a save, the parent
     * receives true and the dialog closes.
     */
    @Override
    public void click(final EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_save".equals(key)) {
            EDSaveComInfo edSaveComInfo = genSaveComInfo();
            String[] extCols = (String[]) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam(EXTCOLS));
            edSaveComInfo.setCols(extCols);
            List<String> floatDimNums = getCols(FLOAT_DIM_NUMS);

            edSaveComInfo.setDims(floatDimNums.toArray(new String[0]));
            //收集需要保存的值
            try {
                collectSaveValue(edSaveComInfo, extCols, floatDimNums);
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                log.error(e);
                return;
            }

            ExtDataServiceHelper.saveData(edSaveComInfo);
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }

    /**
     * Turns grid rows into update or insert values aligned with extCols and floatDimNums. Rows
     * whose adjustable columns are all empty are skipped. For new records, numeric columns that
     * are not unique get zero, other mapped columns keep the grid value and unmapped ones stay
     * null.
     */
    private void collectSaveValue(EDSaveComInfo edSaveComInfo, String[] extCols, List<String> floatDimNums) {
        DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
        List<String> adjColNums = getAdjColNums();
        List<String> withoutAdjColNums = getPageCacheByNum(COL_NUMS_WITHOUT_ADJ);
        //所有的字段和维度的值拼成的键，用于新增行去重

        Map<String, Pair<Object[], String[]>> addValue = new HashMap<>(16);

        List<String> uniqNum = getPageCacheByNum("uniqNum");

        Map<String, String> colsFieldMapped = new HashMap<>(16);
        String colsFieldMappedStr = getPageCache().get("colsFieldMapped");
        if (StringUtils.isNotEmpty(colsFieldMappedStr)) {
            colsFieldMapped.putAll((Map<String, String>) ObjectSerialUtil.deSerializedBytes(colsFieldMappedStr));
        }

        int adjSize = adjColNums.size();
        for (DynamicObject data : datas) {
            ArrayList<Object> uniqs = new ArrayList<>(16);
            //新增行与更新行的字段值
            Object[] addValueRow = new Object[extCols.length];
            Object[] updateValueRow = new Object[extCols.length];

            String[] dimValueRow = new String[floatDimNums.size()];
            // An adjid of 0 marks a row with no stored record, which is inserted rather than
            // updated.
            long adjId = data.getLong("adjid");
            StringBuilder sb = new StringBuilder();
            boolean canSave = false;
            for (int i = 0; i < extCols.length; i++) {
                String extCol = extCols[i];
                Object cellValue = data.get(extCol);
                // Every extended column value goes into the deduplication key for new rows, ahead
                // of the floating dimension values.
                uniqs.add(cellValue);
                if (!adjColNums.contains(extCol)) {
                    if (adjId == 0L) {
                        if (colsFieldMapped.containsKey(extCol)) {
                            String mapCol = colsFieldMapped.get(extCol);
                            if (mapCol.startsWith(NUMBER_TTPE) && !uniqNum.contains(extCol)) {
                                addValueRow[i] = new BigDecimal(0);
                            } else {
                                addValueRow[i] = cellValue;
                            }
                        }
                    } else {
                        // For existing records, numeric columns without adjustment take their
                        // companion field value, and other non-adjustable columns take the
                        // displayed value.
                        if (withoutAdjColNums.contains(extCol)) {
                            updateValueRow[i] = data.get(dealAdjNum(extCol));
                        } else {
                            updateValueRow[i] = cellValue;
                        }
                    }
                    continue;
                }
                Object adjValue = data.get(extCol + ADJ_COL_SUFFIX);
                // An empty adjustment is stored as "0" but does not make the row savable.
                if (adjValue == null || StringUtils.isEmpty(adjValue.toString())) {
                    adjValue = "0";
                    addValueRow[i] = adjValue;
                    updateValueRow[i] = adjValue;
                    // With exactly one adjustable column, an empty adjustment ends the column loop
                    // early, since the row is skipped in any case.
                    if (adjSize == 1) {
                        break;
                    } else {
                        continue;
                    }
                }
                canSave = true;
                addValueRow[i] = adjValue;
                updateValueRow[i] = adjValue;
            }
            if (!canSave) {
                continue;
            }
            // Floating dimension values come from the grid fields of the same number, with null
            // written as an empty string.
            for (int i = 0; i < floatDimNums.size(); i++) {
                String value = data.get(floatDimNums.get(i)) != null ? data.getString(floatDimNums.get(i)) : "";
                dimValueRow[i] = value;
                uniqs.add(value);
            }
            // Updates are keyed by record id and passed on only when checkValue accepts the
            // values.
            if (adjId != 0L) {
                if (edSaveComInfo.checkValue(updateValueRow)) {
                    edSaveComInfo.putUpdateValues(adjId, updateValueRow, dimValueRow);
                }
                continue;
            }
            // New rows with identical extended and dimension values collapse into one entry, and
            // the last such row read wins, so the same values are not inserted twice. Example: two
            // rows that both read "E01","A","5" share the key "E01A5".
            if (edSaveComInfo.checkValue(addValueRow)) {
                for (Object v : uniqs) {
                    sb.append(v == null ? "" : v.toString());
                }
                addValue.put(sb.toString(), new Pair<>(addValueRow, dimValueRow));
            }
        }
        for (Pair<Object[], String[]> value : addValue.values()) {
            edSaveComInfo.addValue(value.p1, value.p2);
        }
    }

    /**
     * Derives a companion field key by dropping underscores, lower-casing with the English locale
     * and appending the adjustment suffix, e.g. "Ext_Amt" becomes "extamtadjsuffix".
     */
    private static String dealAdjNum(String extCol) {
        return extCol.replace("_", "").toLowerCase(Locale.ENGLISH) + ADJ_COL_SUFFIX;
    }

    /**
     * Builds the save request for the extended model from the form parameters. Each fixed
     * dimension is set to its common member after dealProcessAndAudit, matching the filters in
     * getEdQueryComInfo.
     */
    private EDSaveComInfo genSaveComInfo() {
        //获取模型Id

        Long modelId = (Long) getFormCustomParam("model");
        String extModelNumber = (String) getFormCustomParam(EXT_MODEL_NUMBER);
        //给sql协议赋值
        String extGroup = (String) getFormCustomParam(EXT_GROUP);
        String showNum = MemberReader.findModelSNumberById(modelId);

        EDSaveComInfo edSaveComInfo = new EDSaveComInfo(showNum, extGroup, extModelNumber);
        Map<String, String> commonMember = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("commonMember");
        for (String fixDim : ExtDataUtil.fixDims) {
            String mem = commonMember.get(fixDim);
            mem = dealProcessAndAudit(fixDim, mem, getView().getPageCache().get(ADJUST_AT_MEM));
            edSaveComInfo.addfixedDimension(fixDim, mem);
        }
        //从自定义参数获取父组织
        String parentOrg = (String) getFormCustomParam(PARENT_ORG_NUM);
        edSaveComInfo.setParentOrg(parentOrg);
        return edSaveComInfo;
    }

    /**
     * Builds a filter for stored extended data of one data model: the model short number and data
     * model, each of the DIMS at its common member, plus the given Process and AuditTrail members.
     * Dimension names become storage fields through the field mapping of the extended group, which
     * is found by using dataModel as the extended model number.
     */
    private static QFBuilder getAdjExtDataQf(String adjProcess, String adjAudit, Map<String, String> commonMember, String dataModel, String showNumber, Long modelId) {

        String extGroup = getExtGroup(modelId, dataModel);
        ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extGroup);
        Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(commonMember.keySet().toArray(new String[0]));

        QFBuilder qfBuilder = new QFBuilder();
        QFilter qf = new QFilter("modelnumber", "=", showNumber);
        qf.and("datamodel", "=", dataModel);
        for (String dim : DIMS) {
            qf.and(dimsFieldMapped.get(dim), "=", commonMember.get(dim));
        }
        qf.and(dimsFieldMapped.get("Process"), "=", adjProcess);
        qf.and(dimsFieldMapped.get("AuditTrail"), "=", adjAudit);
        qfBuilder.add(qf);
        return qfBuilder;
    }

    private List<String> getAdjColNums() {
        return getPageCacheByNum(ADJ_COL_NUMS);
    }

    private List<String> getNumberColNumsWithOutAdj() {
        return getPageCacheByNum(COL_NUMS_WITHOUT_ADJ);
    }

    /**
     * Reads a serialized string list from the page cache; an absent or empty entry gives a new
     * empty list, so callers can iterate before anything was cached.
     */
    private List<String> getPageCacheByNum(String key) {
        String cloNamesCache = this.getPageCache().get(key);
        if (StringUtil.isEmptyString(cloNamesCache)) {
            return new ArrayList<>(20);
        }

        return (List<String>) ObjectSerialUtil.deSerializedBytes(cloNamesCache);
    }

    /**
     * Reads a serialized string list from a form custom parameter; an empty parameter gives a new
     * empty list.
     */
    private List<String> getCols(String arg) {
        String selects = (String) this.getFormCustomParam(arg);
        if (StringUtil.isEmptyString(selects)) {
            return new ArrayList<>(20);
        }
        return (List<String>) ObjectSerialUtil.deSerializedBytes(selects);

    }
}
