/*
 * Loads field definitions and detail data for intercompany working papers. Template fields come
 * from the template's merge node, seller model or purchaser model, and initField binds each one to
 * a column of bcm_intrextdata. getDataFilter builds the report key shared by the reads here and by
 * the delete and write in IntrReportHelper, with process and audit trail fixed to PROCESS and
 * AUDITTRAIL. queryIntrDataConvertName and queryRowDataByCellValue both read through the columns
 * bound by initField.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;

/**
 * 内部交易数据查询帮助类
 */
public class QueryIntrDataHelper {

    private QueryIntrDataHelper() {
    }

    /**
     * 体系下按编码取拓展字段，带枚举项的取值(按 dseq)
     */
    public static List<IntrField> queryExtFieldByNumbers(Long modelId, Set<String> numbers) {
        // Fields come back in dseq order, not input order. Numbers with no match are simply
        // absent.
        List<IntrField> fields = new ArrayList<>(numbers.size());
        for (DynamicObject ext : QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype,enumitem.id as enumitemid",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", numbers)}, "dseq")) {
            IntrField field = new IntrField(ext.getLong("id"), ext.getString("number"), ext.getString("name"), ext.getString("datatype"));
            long enumItemId = ext.getLong("enumitemid");
            // An enum item id of 0 means no enum. Otherwise the item's values are loaded in dseq
            // order, one query per field.
            if (enumItemId != 0) {
                for (DynamicObject value : QueryServiceHelper.query("bcm_enumvalue_new", "enumvalue",
                        new QFilter[]{new QFilter("enumitemid", "=", enumItemId)}, "dseq")) {
                    field.getEunmList().add(value.getString("enumvalue"));
                }
            }
            fields.add(field);
        }
        return fields;
    }

    /** 明细数据中采购方填报的固定维度：过程、审计线索 */
    public static final String PROCESS = "ADJ";
    public static final String AUDITTRAIL = "EntityInput";
    /**
     * This is the same entity that IntrReportHelper writes to and deletes from.
     */
    private static final String DATA_ENTITY = "bcm_intrextdata";

    /**
     * 底稿模板的字段：卖方组织、买方组织及合并方数据模型（mergenode）的字段；维度字段带维度信息，各字段带明细数据中的列
     */
    public static List<IntrField> queryTemplateFields(long modelId, Long templateId) {
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "mergenode.id", new QFilter[]{new QFilter("id", "=", templateId)});
        List<IntrField> fields = new ArrayList<>(16);
        // An unknown template gives an empty list.
        if (tmpl == null) {
            return fields;
        }
        // Besides the merge node's own fields, the list includes the buyer and seller org fields.
        // Each field is prepared by initField before it is returned.
        for (IntrField field : kd.fi.bcm.business.papertemplate.ExtDimHelper.getTmpFieldInludeBuySelll(tmpl.getLong("mergenode.id"))) {
            initField(modelId, field);
            fields.add(field);
        }
        return fields;
    }

    /** 模板采购方数据模型（purchaser）的字段 */
    public static List<IntrField> queryBuyerFields(Long templateId) {
        return querySideFields(templateId, "purchaser");
    }

    /** 模板销售方数据模型（seller）的字段 */
    public static List<IntrField> querySellerFields(Long templateId) {
        return querySideFields(templateId, "seller");
    }

    private static List<IntrField> querySideFields(Long templateId, String side) {
        // side chooses which template reference is read, aliased as sideid.
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "model," + side + ".id as sideid", new QFilter[]{new QFilter("id", "=", templateId)});
        List<IntrField> fields = new ArrayList<>(16);
        // A missing template, or a side model that is not set, yields an empty list.
        if (tmpl == null || tmpl.getLong("sideid") == 0L) {
            return fields;
        }
        for (IntrField field : kd.fi.bcm.business.papertemplate.ExtDimHelper.getTmpFieldByExtModelId(tmpl.getLong("sideid"))) {
            // The model id comes from the template row, which is why this path needs no model
            // parameter.
            initField(tmpl.getLong("model"), field);
            fields.add(field);
        }
        return fields;
    }

    /** 维度字段取维度信息（显示为 F7）；拓展字段的明细列取其映射列（fieldmapped），维度字段为维度编码的小写 */
    private static void initField(long modelId, IntrField field) {
        // Dimension-referencing fields take dimension info and a bound column from
        // IntrReportHelper. All other fields are looked up as extension fields.
        if (kd.fi.bcm.business.papertemplate.ExtDimHelper.REF_DIM.equals(field.getExtFieldRefType())) {
            IntrReportHelper.getAndInitDimInfo(modelId, field);
            return;
        }
        DynamicObject ext = QueryServiceHelper.queryOne("bcm_structofextend", "fieldmapped", new QFilter[]{new QFilter("id", "=", field.getId())});
        String mapped = ext == null ? null : ext.getString("fieldmapped");
        // The column is lowercased either way. A mapped "Text01" binds to "text01"; with no
        // mapping, a field "Remark" binds to "remark".
        field.setBoundField(mapped == null || mapped.isEmpty() ? field.getNumber().toLowerCase() : mapped.toLowerCase());
    }

    /** 底稿的明细数据条件：体系、数据模型、组织、情景、财年、期间、币种，过程与审计线索为采购方填报 */
    public static QFilter getDataFilter(kd.fi.bcm.business.innertrade.model.IntrMergeParam param) {
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "mergenode.number", new QFilter[]{new QFilter("id", "=", param.getTemplateId())});
        // Every condition compares numbers, not ids. If the template is not found, the datamodel
        // condition uses an empty string in place of the merge node number.
        return new QFilter("modelnumber", "=", param.getModel().p2).and("datamodel", "=", tmpl == null ? "" : tmpl.getString("mergenode.number"))
                .and("org", "=", param.getEntity().p2).and("scenario", "=", param.getScenario().p2).and("year", "=", param.getYear().p2)
                .and("period", "=", param.getPeriod().p2).and("currency", "=", param.getCurrency().p2).and("process", "=", PROCESS)
                .and("audittrail", "=", AUDITTRAIL);
    }

    /** 底稿有没有明细数据 */
    public static boolean isExistIntrData(kd.fi.bcm.business.innertrade.model.IntrMergeParam param) {
        return QueryServiceHelper.exists(DATA_ENTITY, new QFilter[]{getDataFilter(param)});
    }

    /**
     * 底稿的明细数据：表头为模板字段，维度字段的值为 (编码, 名称)，按 id 排序
     */
    public static kd.fi.bcm.business.innertrade.model.IntrTable queryIntrDataConvertName(kd.fi.bcm.business.innertrade.model.IntrMergeParam param) {
        List<IntrField> head = queryTemplateFields(param.getModel().p1, param.getTemplateId());
        List<kd.fi.bcm.business.innertrade.model.IntrRow> rows = new ArrayList<>(16);
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection props = kd.bos.entity.EntityMetadataCache.getDataEntityType(DATA_ENTITY).getProperties();
        StringBuilder select = new StringBuilder("id");
        // Only bound columns that exist on the entity are selected after id, and each only once.
        head.stream().map(IntrField::getBoundField).filter(props::containsKey).distinct().forEach(c -> select.append(',').append(c));
        for (DynamicObject data : QueryServiceHelper.query(DATA_ENTITY, select.toString(), new QFilter[]{getDataFilter(param)}, "id")) {
            Map<String, Object> rowData = new java.util.LinkedHashMap<>(16);
            for (IntrField field : head) {
                // Fields with no real column are left out of the row map.
                if (!props.containsKey(field.getBoundField())) {
                    continue;
                }
                Object value = data.get(field.getBoundField());
                // Dimension values become a (number, name) pair, with the member looked up by the
                // dimension number. An unknown member uses the number as its name too, so "1001"
                // found as Head office gives ("1001", "Head office").
                if (value != null && field.getDimInfo() != null) {
                    kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(param.getModelNumber(),
                            field.getDimInfo().p2, value.toString());
                    value = kd.fi.bcm.common.Pair.onePair(value.toString(), node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? value.toString() : node.getName());
                }
                rowData.put(field.getNumber(), value);
            }
            rows.add(new kd.fi.bcm.business.innertrade.model.IntrRow(null, rowData));
        }
        return new kd.fi.bcm.business.innertrade.model.IntrTable(head, rows);
    }

    /**
     * 表格一行对应的明细数据（id）：各字段列的值（成员取编码）与明细列相等；没有时为 null
     */
    public static DynamicObject queryRowDataByCellValue(kd.fi.bcm.business.innertrade.model.IntrMergeParam param, List<kd.fi.bcm.spread.domain.Cell> row,
            Map<String, Integer> fieldIndexMap) {
        QFilter filter = getDataFilter(param);
        for (IntrField field : queryTemplateFields(param.getModel().p1, param.getTemplateId())) {
            Integer col = fieldIndexMap.get(field.getNumber());
            // A field adds no condition when it has no column in the sheet, its column is past the
            // row end, or its cell is empty.
            if (col == null || col >= row.size() || row.get(col) == null) {
                continue;
            }
            kd.fi.bcm.spread.domain.Cell cell = row.get(col);
            // The member number stored on the cell is preferred over the cell's displayed value.
            Object value = cell.getUserObject("number") != null ? cell.getUserObject("number") : cell.getValue();
            if (value == null || value.toString().trim().isEmpty()) {
                continue;
            }
            // Each usable cell narrows the match through its bound column. With no usable cells,
            // the filter is just the report key.
            filter.and(field.getBoundField(), "=", IntrConstantValue.of(field, value));
        }
        return QueryServiceHelper.queryOne(DATA_ENTITY, "id", new QFilter[]{filter});
    }

    /** 单元格值按字段类型转成明细列的值：数值字段为 BigDecimal，其余为文字 */
    static final class IntrConstantValue {
        private IntrConstantValue() {
        }

        static Object of(IntrField field, Object value) {
            // Numeric data types parse to BigDecimal, so " 3.50 " becomes 3.50. Text that does not
            // parse, such as "abc", is kept as the string.
            if (kd.fi.bcm.common.IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                try {
                    return new java.math.BigDecimal(value.toString().trim());
                } catch (NumberFormatException e) {
                    return value.toString();
                }
            }
            return value.toString();
        }
    }
}
