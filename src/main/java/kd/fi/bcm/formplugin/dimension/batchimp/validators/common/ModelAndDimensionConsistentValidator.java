/*
 * Compares the model and dimension written on each row with the ones chosen for this import,
 * failing on the first mismatch.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 行上填写的体系、维度须是本次引入所选的（编码或显示编码，不分大小写）；未填写时不校验
 */
public class ModelAndDimensionConsistentValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        // The highest weight among these checks, so a row from another model or dimension is
        // rejected first.
        return 1200;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        // The row value is trimmed, so whitespace alone counts as not filled.
        String modelNum = ImportHelper.getImportBillProp(bill, "model.number").toString().trim();
        DynamicObject model = context.getImportModel();
        // Either the model's number or its display number may match; for example, a row model of
        // "m01" passes when the model number is M01.
        if (!modelNum.isEmpty() && !modelNum.equalsIgnoreCase(model.getString("number"))
                && !modelNum.equalsIgnoreCase(model.getString("shownumber"))) {
            return Optional.of(ImportMsgUtils.inconsistentModelWithReportHead());
        }
        String dimNum = ImportHelper.getImportBillProp(bill, "dimension.number").toString().trim();
        // The dimension is compared by number only.
        if (!dimNum.isEmpty() && !dimNum.equalsIgnoreCase(ImportHelper.getNumber(context.getImportDimension()))) {
            return Optional.of(ImportMsgUtils.importDimensionNumberError());
        }
        return Optional.empty();
    }
}
