/*
 * Registers each new non-share row's number in the import context and fails a row whose number was
 * registered earlier in the same import.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Locale;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 最后一步：其他校验都通过的新非共享成员登记其编码（不分大小写）；同一次引入中编码已登记过的行失败（各批并行校验也只有一行能登记）
 */
public class LastLogicValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        // The lowest weight among these checks, so it runs last.
        return 10;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (ImportHelper.isShareType(bill.getData()) || RowDataExtUtil.getExistingRecord(bill).isPresent()) {
            return Optional.empty();
        }
        String number = bill.getData().get("number").toString().trim();
        // Keys are lowercased with the English locale, so "AB01" and "ab01" collide; the first row
        // to register wins, and the map keeps its original spelling.
        String previous = ImportContextHolder.getImportContext().getNewMembNums().putIfAbsent(number.toLowerCase(Locale.ENGLISH), number);
        return previous == null ? Optional.empty() : Optional.of(ImportMsgUtils.existNumber());
    }
}
