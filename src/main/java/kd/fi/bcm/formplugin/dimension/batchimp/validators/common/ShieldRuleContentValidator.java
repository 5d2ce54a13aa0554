/*
 * Validates the shielddim cell when the import mapping has that column: every comma-separated
 * dimension number must name a dimension of the current model. splitDims parses the cell, and
 * excelDimsFormatFilter keeps the entries that match the model's other dimensions. Whatever
 * remains after removing those matches and the imported dimension's own number fails the row.
 * excelDimsFormatFilter is public and static, so callers outside validation can use it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 汇总屏蔽列（shielddim）：逗号分隔的维度编码，须都是体系中的维度
 */
public class ShieldRuleContentValidator extends AbstractDimensionImportValidator {

    private static final String SHIELDDIM = "shielddim";

    @Override
    public int getWeight() {
        return 300;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (!bill.getEntityMapping().getCols().containsKey(SHIELDDIM)) {
            return Optional.empty();
        }
        // Both sets are built from the same cell, so their difference is exactly the unknown
        // entries.
        Set<String> cellDims = splitDims(bill.getData().get(SHIELDDIM));
        Set<String> validDims = excelDimsFormatFilter(bill.getData().get(SHIELDDIM), String.valueOf(getModelId()), ImportContextHolder.getDimensionId());
        cellDims.removeAll(validDims);
        // excelDimsFormatFilter drops the imported dimension, so its number is removed here to
        // keep it from counting as unknown; for example, "Entity,Foo" while importing Entity
        // leaves {Foo} and fails, while "Entity" alone passes.
        cellDims.remove(ImportContextHolder.getImportContext().getImportDimension().getString("number"));
        return cellDims.isEmpty() ? Optional.empty() : Optional.of(ImportMsgUtils.notExistOfDimNum());
    }

    /**
     * Splits on an ASCII or full-width comma, trims each part and drops blanks. Duplicates
     * collapse while first-seen order is kept, so "a, ，b,a" gives {a, b}. A null cell gives an
     * empty set.
     */
    private static Set<String> splitDims(Object shielddim) {
        Set<String> dims = new LinkedHashSet<>(8);
        if (shielddim == null) {
            return dims;
        }
        for (String dim : shielddim.toString().split("[,，]")) {
            if (!dim.trim().isEmpty()) {
                dims.add(dim.trim());
            }
        }
        return dims;
    }

    /**
     * 单元格中体系里存在的维度编码（按填写顺序，去掉成员所在的维度本身）
     */
    public static Set<String> excelDimsFormatFilter(Object shielddim, String modelId, long dimId) {
        Set<String> dims = splitDims(shielddim);
        Set<String> result = new LinkedHashSet<>(dims.size());
        // An empty cell returns before the dimension query runs.
        if (dims.isEmpty()) {
            return result;
        }
        Set<String> modelDims = new LinkedHashSet<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number",
                new QFilter[]{new QFilter("model", "=", Long.parseLong(modelId))})) {
            // Skips the dimension whose id is dimId, so its number never appears in the result.
            if (dim.getLong("id") != dimId) {
                modelDims.add(dim.getString("number"));
            }
        }
        for (String dim : dims) {
            // Matching is exact and case-sensitive against the stored dimension numbers.
            if (modelDims.contains(dim)) {
                result.add(dim);
            }
        }
        return result;
    }
}
