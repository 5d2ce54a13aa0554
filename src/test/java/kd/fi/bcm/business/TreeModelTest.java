/*
 * Builds a three-level template tree and stores it in a page cache under one key. It then reads
 * the tree back and checks that parent links, lookup by id and filtered search of descendants
 * still work. Reading a key that was never written gives null.
 */
package kd.fi.bcm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;

/**
 * 左树模型缓存到页面并读回后仍能按 id 查找、按条件找下级
 */
class TreeModelTest {

    @Test
    void cachedTreeIsReadBackAndSearched() {
        TemplateTreeNode root = new TemplateTreeNode("1", "全部");
        TemplateTreeNode catalog = new TemplateTreeNode("2", "财务报表", "TC01", false);
        catalog.addChild(new TemplateTreeNode("3", "BS01 资产负债表", "BS01", true));
        root.addChild(catalog);
        IPageCache cache = new PageCache("treemodeltest");
        // ache2page writes the tree into the cache under the key that toTreeModel reads back.
        new TreeModel<AbstractTreeNode<Object>>(root).ache2page(cache, "cache_treetemplate");
        TreeModel<AbstractTreeNode<Object>> back = TreeModel.toTreeModel(cache, "cache_treetemplate");
        assertEquals("2", back.searchByNodeId("3").getParent().getId());
        // Only the leaf's name contains 资产, so one node below the root matches.
        assertEquals(1, back.seekAllChildren("1", n -> n.getName().contains("资产")).size());
        assertNull(TreeModel.toTreeModel(cache, "cache_treeentity"));
    }
}
