/*
 * After a dimension save transaction ends, seeds the member tree of each saved dimension whose
 * member model is the user-defined member tree entity. A dimension that already has a top-level
 * member (parent 0) is left alone. Otherwise a root member and one default leaf under it are built
 * through newMember and saved.
 */
package kd.fi.bcm.business.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维度保存（bcm_dimension 的保存操作）：自定义维度保存后，成员树还没有根成员时，建根成员（编码、名称同维度）
 * 及其下的默认成员“简码None”（名称为“无”加维度名称）。
 */
public class DimensionSaveOpPlugin extends AbstractOperationServicePlugIn {

    private static final String USER_DEFINED = "bcm_userdefinedmembertree";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject dim : e.getDataEntities()) {
            if (!USER_DEFINED.equals(dim.getString("membermodel"))) {
                continue;
            }
            Object model = dim.get("model");
            // The model field may arrive as a loaded reference object or as a raw id, so both
            // forms are reduced to a long.
            long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : Long.parseLong(String.valueOf(model));
            long dimId = Long.parseLong(String.valueOf(dim.getPkValue()));
            if (QueryServiceHelper.exists(USER_DEFINED, new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("dimension", "=", dimId), new QFilter("parent", "=", 0L)})) {
                continue;
            }
            String number = dim.getString("number");
            String name = dim.getString("name");
            // The root is saved on its own first because the default member's parent id is read
            // from it afterwards.
            DynamicObject root = newMember(modelId, dimId, number, name, 0L, 1, false, number);
            SaveServiceHelper.save(new DynamicObject[]{root});
            // For short number "D" and number "DIM", the default member gets number "DNone" and
            // long number "DIM!DNone", at level 2 as a leaf.
            String noneNumber = dim.getString("shortnumber") + "None";
            SaveServiceHelper.save(new DynamicObject[]{newMember(modelId, dimId, noneNumber, "无" + name, root.getLong("id"), 2, true,
                    number + "!" + noneNumber)});
        }
    }

    private static DynamicObject newMember(long modelId, long dimId, String number, String name, long parentId, int level,
            boolean isLeaf, String longNumber) {
        // Sequence is fixed at 1 for every member built here, and the long number is taken as
        // passed in.
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(USER_DEFINED);
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimId);
        member.set("parent", parentId);
        member.set("level", level);
        member.set("isleaf", isLeaf);
        member.set("dseq", 1);
        member.set("longnumber", longNumber);
        return member;
    }
}
