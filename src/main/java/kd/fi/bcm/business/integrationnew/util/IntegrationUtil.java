package kd.fi.bcm.business.integrationnew.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 数据集成工具
 */
public class IntegrationUtil {

    private IntegrationUtil() {
    }

    /**
     * 基础资料映射方案是否已启用（状态 1）：mappingSetId 为 0 时看体系下任一映射方案
     */
    public static Boolean checkMappingSetEnable(long mappingSetId, long modelId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId)
                .and(new kd.bos.orm.query.QFilter("status", "=", "1"));
        if (mappingSetId != 0L) {
            filter.and(new kd.bos.orm.query.QFilter("id", "=", mappingSetId));
        }
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_bdmapping", filter.toArray());
    }

    /** 智能合并默认币流程已提交（或已审批）或已归档的组织 */
    public static Set<Long> getMergeECFlowstatusOfOrgs(long modelId, long sceneId, long yearId, long periodId, Long[] orgIds) {
        Set<Long> result = new HashSet<>();
        Map<Long, McStatus> status = McStatus.batchGetMcStatus(modelId, Arrays.asList(orgIds), sceneId, yearId, periodId);
        status.forEach((org, s) -> {
            if (s.getFlow().isSubmitOrApproval() || s.getArchive().isArchive()) {
                result.add(org);
            }
        });
        return result;
    }

    /**
     * 基础资料映射方案变化后，清除所有体系缓存的基础资料-维度成员映射(键 dim-basedata-mapping_体系id)
     */
    public static void deleteSingMappingByAll() {
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("dim-basedata-mapping");
    }

    /**
     * 当前用户对维度成员的成员权限；维度或成员不存在时为无权限 (H-p4)
     */
    public static kd.fi.bcm.common.enums.PermEnum getMemePerm(long modelId, String dimNumber, String memberNumber) {
        kd.fi.bcm.common.cache.IDNumberTreeNode node = memberNode(modelId, dimNumber, memberNumber);
        Long dimId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, dimNumber);
        if (node == null || dimId == null) {
            return kd.fi.bcm.common.enums.PermEnum.NOPERM;
        }
        return kd.fi.bcm.business.permission.perm.PermissionServiceImpl.getInstance(modelId).getDimPermSet(dimId)
                .getPermEnum(node.getId());
    }

    /**
     * 当前用户对成员所属权限类的权限：成员没有权限类或用户在该权限类上没有设置时为读写 (H-p4)
     */
    public static kd.fi.bcm.common.enums.PermEnum getMemeClassPerm(long modelId, String dimNumber, String memberNumber) {
        kd.fi.bcm.common.cache.IDNumberTreeNode node = memberNode(modelId, dimNumber, memberNumber);
        if (node == null) {
            return kd.fi.bcm.common.enums.PermEnum.READWRITE;
        }
        String entity = kd.fi.bcm.common.enums.DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        kd.bos.dataentity.entity.DynamicObject link = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper
                .getPermissionClassEntity(entity, node.getId(), (Object) modelId);
        if (link == null || link.getLong("permclass.id") == 0L) {
            return kd.fi.bcm.common.enums.PermEnum.READWRITE;
        }
        String type = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.getDataPermission(
                String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()), 0,
                String.valueOf(link.getLong("permclass.id")), String.valueOf(modelId));
        if ("1".equals(type)) {
            return kd.fi.bcm.common.enums.PermEnum.NOPERM;
        }
        return "2".equals(type) ? kd.fi.bcm.common.enums.PermEnum.READONLY : kd.fi.bcm.common.enums.PermEnum.READWRITE;
    }

    private static kd.fi.bcm.common.cache.IDNumberTreeNode memberNode(long modelId, String dimNumber, String memberNumber) {
        String modelNum = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNum, dimNumber, memberNumber);
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? null : node;
    }
    /** 取数类型（bcm_fetchtype）按集成方案过滤 */
    public static kd.bos.orm.query.QFilter getFetchTypeFilter(kd.bos.dataentity.entity.DynamicObject scheme) {
        return new kd.bos.orm.query.QFilter("scheme", "=", scheme.getPkValue());
    }

    /**
     * 只留下在财年期间已生效的方案：生效日期晚于期间截止日的方案从 schemeIds 中去掉 (H-p1)
     */
    public static void filterSchemeByDate(Long modelId, String periodNum, String yearNum, Set<Long> schemeIds) {
        if (schemeIds.isEmpty()) {
            return;
        }
        java.util.Date end = kd.fi.bcm.common.util.PeriodUtils.calcStartAndEndDate(modelId, yearNum, periodNum)[1];
        for (kd.bos.dataentity.entity.DynamicObject scheme : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isscheme", "id,effectivedate",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "in", schemeIds)})) {
            java.util.Date effective = scheme.getDate("effectivedate");
            if (effective != null && effective.after(end)) {
                schemeIds.remove(scheme.getLong("id"));
            }
        }
    }
}
