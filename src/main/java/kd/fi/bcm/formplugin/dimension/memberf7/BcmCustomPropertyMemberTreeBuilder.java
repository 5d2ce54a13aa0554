/*
 * Builds a two-level tree for the member F7 from the parameter's model and dimension. One query
 * loads the dimension's custom properties ordered by number. A second query loads the values of
 * all those properties with a single IN filter, and each value is attached under its property
 * node. Nodes are kept in an insertion-ordered map keyed by property id, so the result follows
 * number order.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * 成员F7的自定义属性树：维度的自定义属性，其下为各属性值
 */
public class BcmCustomPropertyMemberTreeBuilder extends BaseTreeBuilder {

    public static BcmCustomPropertyMemberTreeBuilder get(@NotNull AbstractMemberF7Parameter f7Parameter) {
        return new BcmCustomPropertyMemberTreeBuilder(f7Parameter);
    }

    protected BcmCustomPropertyMemberTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    @Override
    public List<TreeNode> buildTree() {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        QFilter filter = new QFilter("model", "=", f7Param.getModelId()).and(new QFilter("dimension", "=", f7Param.getDimensionId()));
        Map<Long, TreeNode> properties = new LinkedHashMap<>(16);
        for (DynamicObject property : QueryServiceHelper.query("bcm_definedproperty", "id,number,name", new QFilter[]{filter}, "number")) {
            String id = property.getString("id");
            // Property nodes use parent id "0" and display text "number name".
            properties.put(property.getLong("id"), new TreeNode("0", id, property.getString("number") + " " + property.getString("name"), true));
        }
        // Skips the value query when there are no properties, which avoids an IN filter over an
        // empty set.
        if (!properties.isEmpty()) {
            QFilter valueFilter = new QFilter("propertyid", "in", properties.keySet());
            for (DynamicObject value : QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name,propertyid", new QFilter[]{valueFilter}, "number")) {
                // Values are filtered to these property ids, so the lookup finds a node for each
                // value.
                TreeNode parent = properties.get(value.getLong("propertyid"));
                // Values arrive ordered by number, so the children under each property stay in
                // number order.
                parent.addChild(new TreeNode(parent.getId(), value.getString("id"), value.getString("number") + " " + value.getString("name"), false));
            }
        }
        // Properties without values are still returned, as nodes with no children.
        return new ArrayList<>(properties.values());
    }
}
