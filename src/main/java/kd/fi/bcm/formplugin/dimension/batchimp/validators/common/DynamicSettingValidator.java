/*
 * Checks rows that set the dynamic storage type. The model's dynamic computing switch must be on.
 * An existing member may become dynamic only if it has non-share children in the cache or its
 * number is depended on in this import.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 存储类型为动态计算的行：体系须开启动态计算（参数 CM006）；已有的明细成员（没有下级、本次也没有行以它为上级）不能设为动态计算
 */
public class DynamicSettingValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 650;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Object storageType = bill.getData().get("storagetype");
        // Rows with any other storage type, or none, pass at once.
        if (storageType == null || !StorageTypeEnum.DYNAMIC.index.equals(storageType.toString())) {
            return Optional.empty();
        }
        // Checked before the member lookup, so with the switch off even new rows fail.
        if (!ModelServiceHelper.isDynamicComputing(getModelId())) {
            return Optional.of(ImportMsgUtils.storeTypeShouldBeStoreOnDynamicComputeIsClose());
        }
        Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
        // New members pass. An existing one fails only when both conditions hold, for example a
        // member with no cached children whose number nothing in this import depends on.
        if (existing.isPresent() && PersistProxy.instance.listChildMembers(existing.get().getLong("id")).isEmpty()
                && !ImportContextHolder.checkNumberIsDepended(ImportHelper.getNumber(existing.get()))) {
            return Optional.of(ImportMsgUtils.leafNodeShouldNotDynamic());
        }
        return Optional.empty();
    }
}
