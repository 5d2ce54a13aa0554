/*
 * Links each saved member, new or overridden, to the permission class given in its import row,
 * using the member's saved id and the model from the shared import context.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.List;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.PageHasPermClassAllowInValidator;

/**
 * 引入文件有权限类列时，成员关联到该行的权限类（空值为取消关联）
 */
public class PermClassImportHandler implements IDimensionImportHandler {

    private final DimensionImportContext context;

    public PermClassImportHandler(DimensionImportContext context) {
        this.context = context;
    }

    @Override
    public void postInsert(List<PersistEntry> persistEntries) {
        persistEntries.forEach(x -> savePermClass(x.getBillWrap().getBill(), x.getMemberTreeDy().getLong("id")));
    }

    @Override
    public void postOverride(List<OverrideResultEntry> overrideEntries) {
        overrideEntries.forEach(x -> savePermClass(x.getBillWrap().getBill(), x.getOverridDy().getLong("id")));
    }

    private void savePermClass(ImportBillData bill, long memberId) {
        // When the template maps no permission-class column, the member's existing association is
        // left untouched.
        if (!bill.getEntityMapping().getCols().containsKey(PageHasPermClassAllowInValidator.PERMCLASS)) {
            return;
        }
        // An absent extension value becomes null below, which is passed on as no permission class.
        Optional<Object> permClass = RowDataExtUtil.getExtObject(bill, PageHasPermClassAllowInValidator.EXT_PERMCLASS);
        PermClassEntityHelper.savePermClass(context.getEntityName(), memberId, context.getImportModel().getLong("id"), permClass.orElse(null));
    }
}
