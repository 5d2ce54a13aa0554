/*
 * Builds a two-level scheme tree: an opened root with the localized title, and one child per
 * scheme row in the order given.
 */
package kd.fi.bcm.formplugin.tree.datatrace;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * 由方案查询结果（id,number,name,isdefault，按 seqnum 排好序）构建方案树：一个根节点，方案为其子节点
 */
public class DataTraceSchemeTreeBuilder {

    /**
     * Id of the root node, which carries no number and is not marked default.
     */
    public static final String ROOT_ID = "0";

    private DataTraceSchemeTreeBuilder() {
    }

    public static AbstractTreeNode<Object> buildSchemeTree(DynamicObjectCollection schemes) {
        DataTraceSchemeTreeNode root = new DataTraceSchemeTreeNode(ROOT_ID,
                ResManager.loadKDString("穿透方案", "DataTraceSchemeTreeBuilder_0", "fi-bcm-formplugin"), null, false);
        root.setIsOpened(true);
        // Each child takes its id, name, number and isdefault flag straight from its row.
        for (DynamicObject scheme : schemes) {
            root.addChild(new DataTraceSchemeTreeNode(scheme.getString("id"), scheme.getString("name"),
                    scheme.getString("number"), scheme.getBoolean("isdefault")));
        }
        return root;
    }
}
