/*
 * Collects all descendants of the given member numbers from one member tree, resolving the model
 * number once from the model id.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 勾稽检查用的维度成员查询
 */
public class DimMemberQueryUtil {

    private DimMemberQueryUtil() {
    }

    /**
     * 成员树实体（entityName）中各编码成员的全部下级成员 id（不含成员本身）
     */
    public static List<Long> findDimAllSonMembs(long modelId, String entityName, List<String> numbers) {
        // A LinkedHashSet drops ids shared by overlapping subtrees, such as a member listed
        // together with its own parent, and keeps the order in which they were first found.
        Set<Long> ids = new LinkedHashSet<>();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (String number : numbers) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, entityName, number);
            // Numbers that are not found are skipped silently.
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                node.getAllChildren().forEach(child -> ids.add(child.getId()));
            }
        }
        return new ArrayList<>(ids);
    }
}
