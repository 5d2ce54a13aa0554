// Stand-in for the sibling base library's BaseDynamicTreeBuilder (kd.epm.epbs.common.member.f7.tree): the member tree of an F7
// from rows (id, number, name, parent.id, isleaf) of the dimension's member entity; nodes whose id is a "parent" can be expanded.
package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public abstract class BaseDynamicTreeBuilder extends BaseTreeBuilder {

    protected BaseDynamicTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    /** The members of the entity that pass the F7's tree filters, ordered as the F7 asks. */
    protected List<Map<String, Object>> getFilterData(String entityNumber) {
        return queryMembers(entityNumber);
    }

    private List<Map<String, Object>> queryMembers(String entityNumber) {
        AbstractMemberF7Parameter param = getF7Parameter();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject dy : QueryServiceHelper.query(entityNumber, "id,number,name,parent.id,isleaf", param.buildFilters(true),
                param.getOrderBy() == null ? "longnumber" : param.getOrderBy())) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("id", dy.getLong("id"));
            row.put("number", dy.getString("number"));
            row.put("name", dy.getString("name"));
            row.put("parent.id", dy.getLong("parent.id"));
            row.put("isleaf", dy.getBoolean("isleaf"));
            rows.add(row);
        }
        return rows;
    }

    /** The ids of the rows that have children. */
    protected Set<String> queryInitParentData(List<Map<String, Object>> memberTreeData) {
        return parentsOf(memberTreeData);
    }

    private static Set<String> parentsOf(List<Map<String, Object>> memberTreeData) {
        Set<String> parents = new LinkedHashSet<>();
        for (Map<String, Object> row : memberTreeData) {
            if (!Boolean.TRUE.equals(row.get("isleaf"))) {
                parents.add(String.valueOf(row.get("id")));
            }
        }
        return parents;
    }

    @Override
    public List<TreeNode> buildTree() {
        AbstractMemberF7Parameter param = getF7Parameter();
        List<Map<String, Object>> data = getFilterData(getEntityNumber(param));
        if (data == null) {
            data = queryMembers(getEntityNumber(param));
        }
        Set<String> parents = queryInitParentData(data);
        if (parents == null) {
            parents = parentsOf(data);
        }
        Map<String, TreeNode> nodes = new HashMap<>(data.size() * 2);
        for (Map<String, Object> row : data) {
            String id = String.valueOf(row.get("id"));
            TreeNode node = new TreeNode(String.valueOf(row.get("parent.id")), id, row.get("number") + " " + row.get("name"), parents.contains(id));
            nodes.put(id, node);
        }
        List<TreeNode> roots = new ArrayList<>();
        for (Map<String, Object> row : data) {
            TreeNode node = nodes.get(String.valueOf(row.get("id")));
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null || (param.getRootMemberId() != null && node.getId().equals(String.valueOf(param.getRootMemberId())))) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return roots;
    }
}
