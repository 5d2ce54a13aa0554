/*
 * Guards members that already hold multidimensional data. A new row fails when its parent is a
 * leaf with data. A row for an existing non-share member fails when it moves to another parent or
 * becomes a label while holding data. Each data check queries the OLAP service for one member
 * number within the import model and dimension.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Collections;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 多维数据的完整：有数据的明细成员下不能新增下级；有数据的成员不能改上级，不能改为标签
 */
public class DataIntegrationValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 600;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
        if (!existing.isPresent()) {
            // Both the leaf flag and data are needed to fail, so a leaf without data may still
            // receive children.
            if (parent.isPresent() && parent.get().getBoolean("isleaf") && hasData(ImportHelper.getNumber(parent.get()))) {
                return Optional.of(ImportMsgUtils.leafNodeAndHasOlapData());
            }
            return Optional.empty();
        }
        // Existing share members skip both checks.
        if (ImportHelper.isShareType(bill.getData())) {
            return Optional.empty();
        }
        boolean parentChanged = parent.isPresent()
                && ImportHelper.getBaseDataIdCompatible(existing.get(), "parent") != parent.get().getLong("id");
        Object storageType = bill.getData().get("storagetype");
        // Only a change into label counts; a member already stored as a label passes.
        boolean toLabel = storageType != null && StorageTypeEnum.LABEL.index.equals(storageType.toString())
                && !StorageTypeEnum.LABEL.index.equals(existing.get().getString("storagetype"));
        // Data is queried only after a parent move or label change is found; when both apply, the
        // parent message wins.
        if ((parentChanged || toLabel) && hasData(ImportHelper.getNumber(existing.get()))) {
            return Optional.of(parentChanged ? ImportMsgUtils.prohibitChangeParentWhenHasData() : ImportMsgUtils.prohibitSetLabelWhenHasData());
        }
        return Optional.empty();
    }

    private static boolean hasData(String memberNumber) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        // Model and dimension are passed by number, together with a one-element list holding the
        // member number.
        return OlapServiceHelper.hasOlapData(ImportHelper.getNumber(context.getImportModel()), Collections.singletonList(memberNumber),
                ImportHelper.getNumber(context.getImportDimension()));
    }
}
