/*
 * Resolves the row's parent number to a non-share member through PersistProxy and records it with
 * RowDataExtUtil.addParent. ShareMemberValidator and SystemMemberValidator read it back through
 * getParent.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 上级编码须是已有的非共享成员（本次先引入的成员已在缓存中），且不是该成员自己；找到后记在行上
 */
public class ParentNumberExistAndSetValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 1003;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Trimmed before lookup, so a padded cell such as " A01 " resolves to A01.
        String parentNum = ImportHelper.getImportBillProp(bill, "parent.number").toString().trim();
        Optional<DynamicObject> parent = PersistProxy.instance.getNonShareMember(parentNum, false);
        // The self-parent comparison ignores case, so number "a01" with parent "A01" gets the same
        // not-exist message as a missing parent.
        if (!parent.isPresent() || parentNum.equalsIgnoreCase(bill.getData().get("number").toString().trim())) {
            return Optional.of(ImportMsgUtils.notExistParentNumber());
        }
        RowDataExtUtil.addParent(bill, parent.get());
        return Optional.empty();
    }
}
