/*
 * Compares each row's number with members already in the cache and, in a dry run, the preview
 * store. The rules depend on the import type and on whether the row is a share.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 编码与已有成员的关系：新增的非共享成员编码不能已存在；覆盖的成员须已存在；
 * 新增的共享成员在同一上级下不能已有同编码的共享成员
 */
public class MemberNumExistValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 1010;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        ImportOperateType importType = ImportContextHolder.getImportType();
        String number = bill.getData().get("number").toString().trim();
        if (ImportHelper.isShareType(bill.getData())) {
            if (ImportOperateType.NEW == importType) {
                String parentNum = ImportHelper.getImportBillProp(bill, "parent.number").toString().trim();
                // Passing "" as longNumber makes the lookup compare parent numbers, so a share
                // with the same number under the same parent counts as a duplicate.
                if (PersistProxy.instance.getEditableShareMember(number, parentNum, "").isPresent()) {
                    return Optional.of(ImportMsgUtils.duplicateNumOnSameParent());
                }
            }
            // Share rows in override imports pass this check.
            return Optional.empty();
        }
        // Reads without reloading and relies on what the cache already holds.
        if (ImportOperateType.NEW == importType && PersistProxy.instance.getNonShareMember(number, false).isPresent()) {
            return Optional.of(ImportMsgUtils.existNumber());
        }
        // Override rows must match an existing record; any other import type passes the non-share
        // checks.
        if (ImportOperateType.OVERRIDE == importType && !RowDataExtUtil.getExistingRecord(bill).isPresent()) {
            return Optional.of(ImportMsgUtils.notExistOverrideMember());
        }
        return Optional.empty();
    }
}
