/*
 * Checks import rows that are not share members. A filled storage type must equal the index of
 * some StorageTypeEnum constant. An existing member whose stored type is not UNSHARE may not be
 * switched to UNSHARE while a share member with the same number exists. Share-type rows return at
 * once and are left to the share-member checks. The existing record comes from RowDataExtUtil, and
 * the member list comes from PersistProxy.instance.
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
 * 非共享成员行：存储类型须为已知类型；已被共享的成员不能改为“从不共享”
 */
public class NonShareMemberValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 790;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (ImportHelper.isShareType(bill.getData())) {
            return Optional.empty();
        }
        Object storageType = bill.getData().get("storagetype");
        // A null or empty storage type passes; only a non-empty index that matches no constant is
        // rejected.
        if (storageType != null && !storageType.toString().isEmpty() && !isKnownStorageType(storageType.toString())) {
            return Optional.of(ImportMsgUtils.storageTypeIllegal());
        }
        Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
        // Fires only when an existing member is being changed to UNSHARE; new members and members
        // already UNSHARE skip the member scan.
        if (existing.isPresent() && storageType != null && StorageTypeEnum.UNSHARE.index.equals(storageType.toString())
                && !StorageTypeEnum.UNSHARE.index.equals(existing.get().getString("storagetype"))) {
            // Numbers are compared ignoring case, so a share member numbered "a01" blocks the
            // change of member "A01".
            boolean shared = PersistProxy.instance.listMemberByFilter(x -> ImportHelper.isShareType(x.getString("storagetype"))
                    && ImportHelper.getNumber(existing.get()).equalsIgnoreCase(ImportHelper.getNumber(x))).size() > 0;
            if (shared) {
                return Optional.of(ImportMsgUtils.noPermitToChangeStoreType());
            }
        }
        return Optional.empty();
    }

    /**
     * Scans the enum constants linearly, comparing index strings exactly and case-sensitively.
     */
    private static boolean isKnownStorageType(String index) {
        for (StorageTypeEnum type : StorageTypeEnum.values()) {
            if (type.index.equals(index)) {
                return true;
            }
        }
        return false;
    }
}
