/*
 * Rejects a row whose new parent would lie under the member being moved or, for a share row, under
 * its source member. It resolves the target parent, picks the member whose subtree must not
 * contain that parent, and asks DimensionCircleCheckAlgorithm for a path between them.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.DimensionCircleCheckAlgorithm;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 成环：覆盖的成员移到其自身的下级之下，或共享成员共享到其源成员的下级之下
 */
public class CircleValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 700;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Without a resolvable parent there is nothing to check here.
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        if (!parent.isPresent()) {
            return Optional.empty();
        }
        long sourceId;
        if (ImportHelper.isShareType(bill.getData())) {
            // For a share row, the subtree to guard belongs to the non-share member with the same
            // number; if none exists, the row passes here.
            Optional<DynamicObject> source = PersistProxy.instance.getNonShareMember(bill.getData().get("number").toString().trim(), false);
            if (!source.isPresent()) {
                return Optional.empty();
            }
            sourceId = source.get().getLong("id");
        } else {
            Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
            // An override that keeps the same parent cannot create a cycle, so only moves are
            // checked.
            if (!existing.isPresent() || ImportHelper.getBaseDataIdCompatible(existing.get(), "parent") == parent.get().getLong("id")) {
                return Optional.empty();
            }
            sourceId = existing.get().getLong("id");
        }
        // For example, with an existing A that has child B, a row moving A under B calls check(A's
        // id, B's id), which reports the path, and the row fails.
        Optional<String> circle = DimensionCircleCheckAlgorithm.check(ImportContextHolder.getModelId(), ImportContextHolder.getEntityName(),
                sourceId, parent.get().getLong("id"));
        return circle.map(ImportMsgUtils::existReferCircle);
    }
}
