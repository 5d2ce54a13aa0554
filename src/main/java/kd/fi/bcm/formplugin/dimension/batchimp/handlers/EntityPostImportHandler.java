/*
 * Applies only when the imported dimension's number is Entity, ignoring case. For each overridden
 * organisation whose parent changed, it builds the derived member number for the new parent. It
 * creates all of these in the multidimensional store under the model and dimension numbers in one
 * call. It then groups them by organisation and adds them to the model's lock scope.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;

/**
 * 组织维度的覆盖引入：换了上级的组织，与新增组织一样在多维库中建其在新上级下的派生成员（组织_上级），并加入锁定范围
 */
public class EntityPostImportHandler implements IDimensionImportHandler {

    private final DimensionImportContext context;

    public EntityPostImportHandler(DimensionImportContext context) {
        this.context = context;
    }

    @Override
    public void postOverride(List<OverrideResultEntry> overrideEntries) {
        if (!"Entity".equalsIgnoreCase(ImportHelper.getNumber(context.getImportDimension()))) {
            return;
        }
        List<String> deriveNums = new ArrayList<>(16);
        for (OverrideResultEntry entry : overrideEntries) {
            // A null new parent means the row gave no parent and is skipped. A null old parent
            // with a non-null new parent counts as a change.
            if (entry.getNewParentNumber() != null && !Objects.equals(entry.getOldParentNumber(), entry.getNewParentNumber())) {
                deriveNums.add(OlapPresetHelper.getDeriveNum(entry.getOverridDy(), entry.getNewParentNumber()));
            }
        }
        if (deriveNums.isEmpty()) {
            return;
        }
        OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(context.getImportModel()),
                ImportHelper.getNumber(context.getImportDimension()), deriveNums.toArray(new String[0]));
        Map<String, Set<String>> orgMap = new HashMap<>(16);
        // Only derived numbers that split into exactly two parts at "_" are added to the lock
        // scope, as organisation to a set of parents. A number like A_B_C splits into three parts,
        // so it is created in the store but not added to the lock map.
        deriveNums.stream().filter(n -> n.contains("_")).forEach(n -> {
            String[] parts = n.split("_");
            if (parts.length == 2) {
                orgMap.computeIfAbsent(parts[0], k -> new HashSet<>(4)).add(parts[1]);
            }
        });
        LockScopeServiceHelper.addOrgToLockScope(context.getImportModel().getLong("id"), orgMap);
    }
}
