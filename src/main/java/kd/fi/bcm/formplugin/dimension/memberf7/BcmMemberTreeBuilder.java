/*
 * Builds the member tree rows for the F7 dialog. For the intercompany entity, matched
 * case-insensitively, it skips the base query path and reads every node from the member cache, but
 * only when the parameter asks for a cut tree; otherwise both overrides return null. getFilterData
 * turns each cached node into a row map with the default field keys, and queryInitParentData
 * collects the ids of non-leaf nodes as parent ids. Every other entity falls through to the base
 * class behaviour.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseDynamicTreeBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

import org.jetbrains.annotations.NotNull;

public class BcmMemberTreeBuilder extends BaseDynamicTreeBuilder {

    public static BcmMemberTreeBuilder get(@NotNull AbstractMemberF7Parameter f7Parameter) {
        return new BcmMemberTreeBuilder(f7Parameter);
    }

    protected BcmMemberTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }


    @Override
    protected List<Map<String, Object>> getFilterData(String entityNumber) {
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        // 合并 内部交易的裁剪树
        if (isIc(entityNumber)) {
            if (!_f7Param.isCutTree()) {
                // Intercompany without a cut tree returns null rather than an empty list.
                return null;
            }
            log.info("begin-query-getFilterData.");
            Map<Long, IDNumberTreeNode> member = MemberReader.getAllNodeFromCache(entityNumber, _f7Param.getModelId());
            List<Map<String, Object>> filterData = transDataSet(member);
            log.info("end-query-getFilterData.");
            return filterData;
        }

        return super.getFilterData(entityNumber);
    }

    private static boolean isIc(String entityNumber) {
        return DimEntityNumEnum.INTERCOMPANY.getEntityNum().equalsIgnoreCase(entityNumber);
    }
    
    private List<Map<String, Object>> transDataSet(Map<Long, IDNumberTreeNode> ds) {
        List<Map<String, Object>> rst = new LinkedList<>();
        if (ds ==null || ds.isEmpty()){
            return rst;
        }

        for (Map.Entry<Long, IDNumberTreeNode> entry : ds.entrySet()) {
            IDNumberTreeNode v = entry.getValue();
            // Keys match DEFAULT_FIELDS in BcmMemberF7Parameter, so these rows have the same shape
            // as queried rows.
            Map<String, Object> rowObjs= new LinkedHashMap<>(5);
            rowObjs.put("id",v.getId());
            rowObjs.put("name",v.getName());
            rowObjs.put("number",v.getNumber());
            rowObjs.put("isleaf",v.isLeaf());
            // A node with no parent, or with the not-found marker as parent, gets parent.id 0L,
            // which marks it as a top-level row.
            if (v.getParent()!=null && v.getParent()!=IDNumberTreeNode.NotFoundTreeNode) {
                rowObjs.put("parent.id", v.getParent().getId());
            }else {
                rowObjs.put("parent.id", 0L);
            }

            rst.add(rowObjs);
        }
        return rst;
    }

    protected Set<String> getAllParentIdSetByLongNumber(AbstractMemberF7Parameter _f7Param, List<String> ids) {
        // Returns the given ids as a set without adding any ancestors; duplicate ids collapse.
        Set<String> parentsIdSet = new HashSet<>(ids);
        return parentsIdSet;
    }

    @Override
    protected Set<String> queryInitParentData(List<Map<String, Object>> memberTreeData) {
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        // 合并 内部交易的裁剪树
        if (isIc(_f7Param.getEntityNumber())) {
            if (!_f7Param.isCutTree()) {
                return null;
            }
            // Ids are stored as strings to fit Set<String>, in the cache map's iteration order.
            Set<String> parentData = Sets.newLinkedHashSetWithExpectedSize(1024);
            String entityNumber = getEntityNumber(_f7Param);
            log.info("begin-query-initParentData.");
            Map<Long, IDNumberTreeNode> member = MemberReader.getAllNodeFromCache(entityNumber, _f7Param.getModelId());
            member.forEach((k, v) -> {
                // Only non-leaf nodes count as parents.
                if (!v.isLeaf()) {
                    parentData.add("" + v.getId());
                }
            });
            log.info("end-query-initParentData.");
            return parentData;
        }

        return super.queryInitParentData(memberTreeData);
    }
}
