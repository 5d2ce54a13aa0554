/*
 * Imports general adjustment-entry paper templates for one model. beforeSave loads the model id,
 * the model number, the field-mapped dimensions and the business types; validateBillData, getDbOld
 * and buildDyn all read these, so beforeSave must run before them. For each record, the checks run
 * in turn and the first failing rule becomes its error. buildDyn either fills the existing record
 * or creates a new template that is its own group, rebuilds the common-member rows, and stores the
 * entry grid built by buildSheet as serialized bytes. After saving, saveBatch finds each saved
 * template's group in savedGroups by number and registers its scenario rows.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 通用分录模板引入插件：每条记录为一个通用分录底稿模板(编码为碰撞字段，体系内)，
 * 分录行(data)按维度映射字段放成员、借贷方放值或公式，存成模板的分录表格；公共维度成员(commembentry)、适用情景(tmplscenario)随模板保存
 */
public class AdjComTplBatchImportPlugin extends AbsCommonImport {

    /**
     * Resource project name passed to ResManager for the error messages.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String TEMPLATE = "bcm_papertemplate";
    /** 分录行上不是维度的列(依次排在维度列之后) */
    private static final String[] OTHER_COLS = {"description", "debit", "credit"};

    /**
     * modelId and modelNumber are set in beforeSave; queries filter by modelId, and member lookups
     * use modelNumber.
     */
    private long modelId;
    private String modelNumber;
    /** 体系的维度：映射字段 -> 维度(id、number、name、membermodel) */
    private final Map<String, DynamicObject> dimByField = new LinkedHashMap<>(16);
    /**
     * Business type codes of the model, filled in beforeSave; validateBillData checks only the
     * keys.
     */
    private Map<String, String> bizTypes = new HashMap<>(16);
    /** 本次保存的模板：编码 -> 分组(适用情景按分组登记) */
    private final Map<String, Long> savedGroups = new HashMap<>(16);

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        this.entityName = TEMPLATE;
        return this;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
        super.beforeSave(billData, logger);
        // The model id comes from import option BcmModelId. Dimensions are read in dseq order, and
        // those without a mapped field are left out, so they never get a grid column or pass as a
        // common dimension.
        this.modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        this.modelNumber = MemberReader.findModelNumberById(modelId);
        QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel,fieldmapped",
                new QFilter("model", "=", modelId).toArray(), "dseq").forEach(dim -> {
            if (StringUtils.isNotEmpty(dim.getString("fieldmapped"))) {
                dimByField.put(dim.getString("fieldmapped"), dim);
            }
        });
        this.bizTypes = AdjustBusinessTypeUtil.getBizType(modelId);
    }

    @Override
    public Map<Object, String> saveBatch(List<ImportBillData> billDataList) {
        // The loop below tests errors with the record's position i, and also skips records whose
        // number buildDyn did not put in savedGroups.
        Map<Object, String> errors = saveByImportType(billDataList);
        // 适用情景按模板分组登记，模板保存后替换
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            Long group = savedGroups.get(data.getString("number"));
            if (errors.containsKey(i) || group == null) {
                continue;
            }
            // Each scenario row becomes a map of member id, scope and isexcept; a record without
            // rows passes an empty list for its group.
            List<Map<String, Object>> items = new ArrayList<>(4);
            for (JSONObject row : rows(data, "tmplscenario")) {
                Map<String, Object> item = new HashMap<>(4);
                item.put("id", memberId("Scenario", ref(row, "scenario")));
                item.put("scope", row.getString("scope"));
                item.put("isexcept", row.getString("isexcept"));
                items.add(item);
            }
            PaperTemplateHelper.saveTmplScene(modelId, PaperTemplateTypeEnum.PRTADJUST, group, items);
        }
        return errors;
    }

    @Override
    public void beforeValidation(List<ImportBillData> rowdatas) {
        // Passes true for every import type except OVERRIDE.
        updateWithExistId(rowdatas, ImportHelper.getImportType(ctx) != ImportOperateType.OVERRIDE);
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        JSONObject data = bill.getData();
        // Checks run in order, and only the first failure is returned; an empty business type is
        // allowed.
        if (StringUtils.isEmpty(data.getString("number")) || StringUtils.isEmpty(data.getString("name"))) {
            return Optional.of(ResManager.loadKDString("编码和名称不能为空。", "AdjComTplBatchImportPlugin_0", FI_BCM_FORMPLUGIN));
        }
        String bizType = data.getString("bussnesstype");
        if (StringUtils.isNotEmpty(bizType) && !bizTypes.containsKey(bizType)) {
            return Optional.of(String.format(ResManager.loadKDString("业务类型%s不存在。", "AdjComTplBatchImportPlugin_1", FI_BCM_FORMPLUGIN), bizType));
        }
        for (JSONObject row : rows(data, "commembentry")) {
            // The dimension is matched by number, ignoring case, among field-mapped dimensions
            // only. The member number is read as the raw string, not through ref.
            DynamicObject dim = dimByNumber(ref(row, "comdimension"));
            if (dim == null || memberId(dim.getString("number"), row.getString("commembnumber")) == 0L) {
                return Optional.of(String.format(ResManager.loadKDString("公共维度成员%s不存在。", "AdjComTplBatchImportPlugin_2", FI_BCM_FORMPLUGIN),
                        ref(row, "comdimension") + ":" + row.getString("commembnumber")));
            }
        }
        for (JSONObject row : rows(data, "data")) {
            for (Map.Entry<String, DynamicObject> dim : dimByField.entrySet()) {
                String number = ref(row, dim.getKey());
                // Only non-blank cells are checked, and each must name an existing member of the
                // dimension mapped to that field.
                if (number != null && memberId(dim.getValue().getString("number"), number) == 0L) {
                    return Optional.of(String.format(ResManager.loadKDString("分录行的%1$s成员%2$s不存在。", "AdjComTplBatchImportPlugin_3", FI_BCM_FORMPLUGIN),
                            dim.getValue().getString("name"), number));
                }
            }
        }
        for (JSONObject row : rows(data, "tmplscenario")) {
            // A blank scenario gives id 0, so it is reported as missing.
            if (memberId("Scenario", ref(row, "scenario")) == 0L) {
                return Optional.of(String.format(ResManager.loadKDString("适用情景%s不存在。", "AdjComTplBatchImportPlugin_4", FI_BCM_FORMPLUGIN), ref(row, "scenario")));
            }
        }
        return Optional.empty();
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // Looks up by model, template type and number, then loads the full object by id, since the
        // query row carries only the id.
        DynamicObject dyn = QueryServiceHelper.queryOne(TEMPLATE, "id", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype()),
                new QFilter("number", "=", rowData.getData().getString("number"))});
        if (dyn != null) {
            return Optional.of(BusinessDataServiceHelper.loadSingle(dyn.getLong("id"), TEMPLATE));
        }
        return Optional.empty();
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        return buildDyn(billDataList);
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        return buildDyn(billDataList);
    }

    private DynamicObject[] buildDyn(List<ImportBillData> billDataList) {
        List<DynamicObject> records = new ArrayList<>(billDataList.size());
        for (ImportBillData bill : billDataList) {
            JSONObject data = bill.getData();
            // When existingRecordDy is absent a new template is created; otherwise the stored
            // object is updated in place.
            DynamicObject dyn = (DynamicObject) data.get("existingRecordDy");
            if (dyn == null) {
                // 新模板自成一个分组，放在体系的通用分录预置目录下
                dyn = BusinessDataServiceHelper.newDynamicObject(TEMPLATE);
                long id = GlobalIdUtil.genGlobalLongId();
                dyn.set("id", id);
                dyn.set("group", id);
                dyn.set("model", modelId);
                dyn.set("templatetype", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
                DynamicObject catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter[] {
                        new QFilter("model", "=", modelId), new QFilter("number", "=", TemplateCatalogEnum.PRTADJUST.getNumber())});
                // If the model has no preset catalog, the catalog stays null.
                dyn.set("templatecatalog", catalog == null ? null : catalog.get("id"));
                dyn.set("status", "0");
                dyn.set("versionnumber", BigDecimal.ONE);
            }
            // These header fields are overwritten for new and existing templates alike;
            // description is read from the desc column.
            dyn.set("number", data.getString("number"));
            dyn.set("name", data.getString("name"));
            dyn.set("bussnesstype", data.getString("bussnesstype"));
            dyn.set("executeorder", data.getBigDecimal("executeorder"));
            dyn.set("description", data.getString("desc"));
            DynamicObjectCollection coms = dyn.getDynamicObjectCollection("commembentry");
            // Common member rows are cleared and rebuilt, so rows absent from the import are
            // dropped.
            coms.clear();
            for (JSONObject row : rows(data, "commembentry")) {
                DynamicObject dim = dimByNumber(ref(row, "comdimension"));
                DynamicObject com = coms.addNew();
                // dim is used without a null check, so each comdimension must match a mapped
                // dimension, which validateBillData checks.
                com.set("comdimension", dim.getLong("id"));
                com.set("commembid", memberId(dim.getString("number"), row.getString("commembnumber")));
            }
            buildSheet(dyn, rows(data, "data"));
            // Existing templates keep their stored group; saveBatch reads it by number.
            savedGroups.put(data.getString("number"), dyn.getLong("group"));
            records.add(dyn);
        }
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * 分录表格：第 0 行表头(列标识 sign)，分录行中出现的维度列(按维度顺序)在前，再是摘要、借方、贷方；
     * 维度单元格记成员(entitysign、membnumber、membname、membid)，借贷方不是数值的为公式
     */
    private void buildSheet(DynamicObject dyn, List<JSONObject> rows) {
        List<String> fields = new ArrayList<>(16);
        // Only dimensions used in at least one row get a column, in dseq order: with mapped fields
        // f1, f2, f3 and rows using only f1 and f3, the columns are f1, f3, description, debit,
        // credit.
        dimByField.keySet().stream().filter(f -> rows.stream().anyMatch(r -> ref(r, f) != null)).forEach(fields::add);
        DynamicObjectCollection spreadDims = dyn.getDynamicObjectCollection("spreadmembentry");
        spreadDims.clear();
        // spreadmembentry is rebuilt to list the dimensions of those columns.
        fields.forEach(f -> spreadDims.addNew().set("spreaddimension", dimByField.get(f).getLong("id")));
        // With no rows there are no dimension columns either, so the grid data is cleared and
        // nothing is serialized.
        if (rows.isEmpty()) {
            dyn.set("data", null);
            return;
        }
        SpreadManager spread = new SpreadManager(dyn.getString("number"), new Book());
        Sheet sheet = spread.getBook().getSheet(0);
        for (String other : OTHER_COLS) {
            fields.add(other);
        }
        for (int c = 0; c < fields.size(); c++) {
            DynamicObject dim = dimByField.get(fields.get(c));
            // Row 0 is the header: dimension columns show the dimension name and carry its number
            // as sign, and other columns use their field name for both.
            Cell header = sheet.getCell(0, c, true);
            header.setUserObject("sign", dim == null ? fields.get(c) : dim.getString("number"));
            header.setValue(dim == null ? fields.get(c) : dim.getString("name"));
        }
        for (int r = 0; r < rows.size(); r++) {
            JSONObject row = rows.get(r);
            for (int c = 0; c < fields.size(); c++) {
                DynamicObject dim = dimByField.get(fields.get(c));
                String value = ref(row, fields.get(c));
                // A blank value leaves its cell uncreated; data row r is written to sheet row r +
                // 1.
                if (value == null) {
                    continue;
                }
                Cell cell = sheet.getCell(r + 1, c, true);
                if (dim != null) {
                    // The node is used directly; validateBillData requires each filled value to
                    // resolve to a member.
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim.getString("number"), value);
                    cell.setUserObject("entitysign", dim.getString("membermodel"));
                    cell.setUserObject("membnumber", node.getNumber());
                    cell.setUserObject("membname", node.getName());
                    cell.setUserObject("membid", node.getId());
                    cell.setValue(node.getName());
                } else if ("description".equals(fields.get(c))) {
                    cell.setValue(value);
                } else if (isNumber(value)) {
                    cell.setValue(new BigDecimal(value));
                } else {
                    // 不是数值的借贷方为公式(引出时写公式本身，可带“=”)
                    cell.setFormula(value.startsWith("=") ? value.substring(1) : value);
                }
            }
        }
        // The whole SpreadManager is stored as serialized bytes in data.
        dyn.set("data", ObjectSerialUtil.toByteSerialized(spread));
    }

    /**
     * Anything BigDecimal accepts counts, including exponent forms like "1E3"; ref has already
     * trimmed the value.
     */
    private static boolean isNumber(String value) {
        try {
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private DynamicObject dimByNumber(String number) {
        // Linear, case-insensitive search over mapped dimensions; a null number matches nothing
        // and yields null.
        return dimByField.values().stream().filter(d -> d.getString("number").equalsIgnoreCase(number)).findFirst().orElse(null);
    }

    /** 维度成员的 id，找不到为 0 */
    private long memberId(String dimNumber, String number) {
        if (StringUtils.isEmpty(number)) {
            return 0L;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
        // Maps the not-found sentinel to 0, which the checks above treat as missing.
        return node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    /** 字段的值：引用字段取编码，文本取其本身；空为 null */
    private static String ref(JSONObject row, String field) {
        Object value = row.get(field);
        // Reference fields arrive as objects, so their number is used: {"number": " E01 "} gives
        // "E01".
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).get("number");
        }
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    private static List<JSONObject> rows(JSONObject data, String entry) {
        JSONArray rows = data.getJSONArray(entry);
        // A missing entry yields an empty list, so the loops over it do nothing.
        return rows == null ? new ArrayList<>(0) : rows.toJavaList(JSONObject.class);
    }
}
