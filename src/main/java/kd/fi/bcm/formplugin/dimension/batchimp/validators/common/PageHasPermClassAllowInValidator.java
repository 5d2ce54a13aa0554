/*
 * Resolves the permission class number on a row to a bcm_permclass id within the current model and
 * stores that id on the row under EXT_PERMCLASS. The check runs only when the import mapping has a
 * permclass column. A blank value passes and stores nothing.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 引入文件有权限类列时：填写的权限类须已在体系中创建，其 id 记在行上（空值为取消关联）
 */
public class PageHasPermClassAllowInValidator extends AbstractDimensionImportValidator {

    public static final String PERMCLASS = "permclass";
    /**
     * Key under which RowDataExtUtil.addExtObject stores the resolved permission class id.
     */
    public static final String EXT_PERMCLASS = "extpermclass";

    @Override
    public int getWeight() {
        return 500;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (!bill.getEntityMapping().getCols().containsKey(PERMCLASS)) {
            return Optional.empty();
        }
        Object value = bill.getData().get(PERMCLASS);
        // A map-valued cell is read through its permclass.number property; any other value is read
        // as its text, with null treated as empty.
        String number = value instanceof java.util.Map ? ImportHelper.getImportBillProp(bill, PERMCLASS + ".number").toString()
                : value == null ? "" : value.toString();
        if (number.trim().isEmpty()) {
            return Optional.empty();
        }
        // Matches on the trimmed number within this model. A null result means no such class
        // exists and fails the row.
        DynamicObject permClass = QueryServiceHelper.queryOne("bcm_permclass", "id",
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", number.trim())});
        if (permClass == null) {
            return Optional.of(ImportMsgUtils.importInvalidPermClass());
        }
        RowDataExtUtil.addExtObject(bill, permClass.getLong("id"), EXT_PERMCLASS);
        return Optional.empty();
    }
}
