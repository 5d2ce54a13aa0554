/*
 * Checks required fields and field lengths on each row, stopping at the first failure so a row
 * gets one message. Number, name and parent number are checked for blanks in that order. Then the
 * number and name lengths are checked against the member entity's metadata.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 编码、名称、上级编码必填，编码与名称不超过成员实体的字段长度
 */
public class CheckFieldNullValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        // Runs before lower-weighted checks such as MemberNumExistValidator (1010), which call
        // toString on the number.
        return 1100;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (isBlank(bill.getData().get("number"))) {
            return Optional.of(ResManager.loadKDString("编码不能为空。", "CheckFieldNullValidator_0", ImportMsgUtils.CUR_APP));
        }
        if (isBlank(bill.getData().get("name"))) {
            return Optional.of(ResManager.loadKDString("名称不能为空。", "CheckFieldNullValidator_1", ImportMsgUtils.CUR_APP));
        }
        // The parent number is read through ImportHelper rather than from the row map, unlike
        // number and name.
        if (isBlank(ImportHelper.getImportBillProp(bill, "parent.number"))) {
            return Optional.of(ResManager.loadKDString("上级编码不能为空。", "CheckFieldNullValidator_2", ImportMsgUtils.CUR_APP));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ImportContextHolder.getEntityName());
        // The length check applies only when the entity's number field is a text property.
        if (type.getProperty("number") instanceof TextProp && RowDataExtUtil.checkNumberLength(type, bill)) {
            return Optional.of(ImportMsgUtils.tooLongOfNumber());
        }
        if (type.getProperty("name") instanceof TextProp && RowDataExtUtil.checkNameLength(type, bill)) {
            return Optional.of(ImportMsgUtils.tooLongOfName());
        }
        return Optional.empty();
    }

    private static boolean isBlank(Object value) {
        // Whitespace-only values count as blank, so "  " fails while " A " passes.
        return value == null || value.toString().trim().isEmpty();
    }
}
