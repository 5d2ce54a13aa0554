/*
 * Checks only rows of share type. The non-share member with the same number must exist and must
 * not be UNSHARE, and the parent recorded on the row must not be UNSHARE. The parent comes from
 * RowDataExtUtil.getParent, and the parent check is skipped when none is recorded.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 共享成员行：源成员（同编码的非共享成员）须存在且可共享（不是“从不共享”），上级也不能是“从不共享”的成员
 */
public class ShareMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 800;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (!ImportHelper.isShareType(bill.getData())) {
            return Optional.empty();
        }
        // The source member is found by the row's own trimmed number.
        Optional<DynamicObject> source = PersistProxy.instance.getNonShareMember(bill.getData().get("number").toString().trim(), false);
        // A missing source and an UNSHARE source get the same message.
        if (!source.isPresent() || StorageTypeEnum.UNSHARE.index.equals(source.get().getString("storagetype"))) {
            return Optional.of(ImportMsgUtils.sourceMemberNotExistOrNonShareType());
        }
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        // An UNSHARE parent fails only after the source check has passed, so a row reports the
        // source problem first.
        if (parent.isPresent() && StorageTypeEnum.UNSHARE.index.equals(parent.get().getString("storagetype"))) {
            return Optional.of(ImportMsgUtils.parentMemberIsNonShareType());
        }
        return Optional.empty();
    }
}
