/*
 * Blocks changes to preset members. A row that matches an existing system member is rejected. A
 * new row is rejected when its recorded parent is a system member that is a leaf. Both records
 * come from RowDataExtUtil, so the result depends on what earlier steps stored on the row.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 系统预置成员（issysmember 为预置）不能覆盖，其明细成员下不能新增成员
 */
public class SystemMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 900;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
        // Rows with an existing record return here either way, so the parent check runs only for
        // new members.
        if (existing.isPresent()) {
            return isSysMember(existing.get()) ? Optional.of(ImportMsgUtils.isSysMember()) : Optional.empty();
        }
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        if (parent.isPresent() && isSysMember(parent.get()) && parent.get().getBoolean("isleaf")) {
            return Optional.of(ImportMsgUtils.notAllowAppendChildForSysMember());
        }
        return Optional.empty();
    }

    private static boolean isSysMember(DynamicObject member) {
        // Entities without an issysmember property never count as system members, so the field is
        // read only where it exists.
        return member.getDataEntityType().getProperties().containsKey("issysmember")
                && member.getInt("issysmember") == DimMemTypeEnum.SYSMEM.getIndex();
    }
}
