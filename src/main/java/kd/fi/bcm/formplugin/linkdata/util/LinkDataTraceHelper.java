package kd.fi.bcm.formplugin.linkdata.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/** Helpers of the data trace opened on selected report cells. */
public final class LinkDataTraceHelper {

    /**
     * Only static use; the private constructor prevents instances.
     */
    private LinkDataTraceHelper() {
    }

    /**
     * The members of the selected cells (dimension → member, plus "cellValue") the current user may not read,
     * by dimension; every dimension of the cells has an entry (empty when all its members are readable).
     */
    public static Map<String, Set<String>> getNoPermMap(long modelId, List<Map<String, Object>> selectDimCell) {
        // Distinct member numbers per dimension across all cells; "cellValue" and null members are
        // skipped, so a dimension whose members are all null gets no entry.
        Map<String, Set<String>> members = new HashMap<>(16);
        for (Map<String, Object> cell : selectDimCell) {
            cell.forEach((dim, member) -> {
                if (!"cellValue".equals(dim) && member != null) {
                    members.computeIfAbsent(dim, k -> new HashSet<>()).add(member.toString());
                }
            });
        }
        PermissionServiceImpl permService = PermissionServiceImpl.getInstance(modelId);
        Map<String, Set<String>> noPerm = new HashMap<>(16);
        members.forEach((dim, numbers) -> {
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dim);
            // A dimension number the model does not know yields an empty set without a permission
            // lookup; every result is copied into a fresh set.
            Set<String> result = dimId == null ? null
                    : permService.matchNoPermMembersByNum(dimId, DimEntityNumEnum.getEntieyNumByNumber(dim), numbers);
            noPerm.put(dim, result == null ? new HashSet<>() : new HashSet<>(result));
        });
        return noPerm;
    }
}
