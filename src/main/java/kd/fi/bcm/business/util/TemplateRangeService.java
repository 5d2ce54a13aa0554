/*
 * Decides whether a member id lies inside a template's range, where a member counts if it is a
 * range id or has a range id among its ancestors in the cached member tree. isInnerRange checks
 * the per-entity ranges from getRanges. The handle methods check viewpoint and filter entries
 * instead, and record a failure in a shared RangeStatus. That status starts as in range and these
 * methods only ever set it to false, so running several of them on one status combines the checks
 * with AND.
 */
package kd.fi.bcm.business.util;

import java.util.Set;

import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * 判断维度成员是否在模板的适用范围内：范围成员本身及其下级都在范围内；模板未限定的维度不限范围。
 */
public class TemplateRangeService {

    private TemplateRangeService() {
    }

    public static boolean isInnerRange(String memberEntity, TemplateModel templateModel, Object memberId) {
        Set<Long> range = templateModel.getRanges().get(memberEntity);
        // A missing or empty range means the dimension is unrestricted, so this returns true even
        // for a null memberId.
        if (range == null || range.isEmpty()) {
            return true;
        }
        // The id is parsed from its text, so a Long or a numeric String both work; non-numeric
        // text throws NumberFormatException.
        return memberId != null && isSelfOrChild(templateModel.getModelId(), memberEntity, range, Long.valueOf(memberId.toString()));
    }

    /** 成员或其对应的另一个成员（如币种 EC/DC 对应的实际币种）在范围内 */
    public static boolean isInnerRange(String memberEntity, TemplateModel templateModel, Object memberId, Object otherId) {
        // otherId is consulted only when memberId fails, so either id being in range is enough.
        return isInnerRange(memberEntity, templateModel, memberId) || (otherId != null && isInnerRange(memberEntity, templateModel, otherId));
    }

    /** 币种为 EC/DC 时改按组织的实际币种 currencyId 判断 */
    public static boolean isInnerRangeNotAnalyCY(String memberEntity, TemplateModel templateModel, Long memberId, Long currencyId) {
        // Only currencyId is checked here.
        return isInnerRange(memberEntity, templateModel, currencyId);
    }

    /** 视点维度上的成员：模板视点固定了该维度时，成员须为该视点成员或其下级 */
    public static boolean isViewInnerRange(String memberEntity, TemplateModel templateModel, Long memberId) {
        RangeStatus status = new RangeStatus();
        handleViewPointRange(status, memberEntity, templateModel, memberId, null);
        return status.isInner();
    }

    public static void handleViewPointRange(RangeStatus status, String memberEntity, TemplateModel templateModel,
            Long memberId, Object unused) {
        handle(status, templateModel.getViewPointDimensionEntries(), memberEntity, templateModel, memberId);
    }

    /** 模板视点固定了成员实体 memberEntity 的维度（该维度的范围按视点处理） */
    public static boolean handleViewPointRange(String memberEntity, TemplateModel templateModel) {
        // True as soon as any viewpoint entry's dimension uses this member entity.
        for (BaseEntry entry : templateModel.getViewPointDimensionEntries()) {
            if (entry.getDimension() != null && memberEntity.equals(entry.getDimension().getMemberEntityNumber())) {
                return true;
            }
        }
        return false;
    }

    /** 过滤维度：成员须为过滤成员或其下级 */
    public static void handleFilterDimRange(RangeStatus status, String memberEntity, TemplateModel templateModel,
            Long memberId, Object unused) {
        handle(status, templateModel.getFilterDimensionEntries(), memberEntity, templateModel, memberId);
    }

    /** 过滤属性：成员须在模板对该维度登记的适用范围内 */
    public static void handleFilterPropRange(RangeStatus status, String memberEntity, TemplateModel templateModel,
            Long memberId, Object unused) {
        if (!isInnerRange(memberEntity, templateModel, memberId)) {
            status.setInner(false);
        }
    }

    private static void handle(RangeStatus status, java.util.List<? extends BaseEntry> entries, String memberEntity,
            TemplateModel templateModel, Long memberId) {
        for (BaseEntry entry : entries) {
            // Each matching entry is tested on its own, so with two entries for the same entity
            // the member must fall under both; entries with no dimension are ignored, and no
            // matching entry leaves the status unchanged.
            if (entry.getDimension() != null && memberEntity.equals(entry.getDimension().getMemberEntityNumber())
                    && !isSelfOrChild(templateModel.getModelId(), memberEntity,
                    java.util.Collections.singleton(entry.getMember().getId()), memberId)) {
                status.setInner(false);
            }
        }
    }

    private static boolean isSelfOrChild(long modelId, String memberEntity, Set<Long> rangeIds, Long memberId) {
        // A direct hit skips the tree lookup.
        if (rangeIds.contains(memberId)) {
            return true;
        }
        String dimNumber = DimEntityNumEnum.getNumberByEntieyNum(memberEntity);
        // An entity without a dimension number can only match by exact id.
        if (dimNumber == null) {
            return false;
        }
        IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(modelId), memberEntity, memberId);
        // Walks from the member itself up through its parents, e.g. range {10} and member 30 with
        // parent 20 and grandparent 10 returns true at 10; an unknown member yields
        // NotFoundTreeNode and so counts as outside the range.
        for (IDNumberTreeNode p = node; p != null && p != IDNumberTreeNode.NotFoundTreeNode; p = p.getParent()) {
            if (rangeIds.contains(p.getId())) {
                return true;
            }
        }
        return false;
    }

    /** 范围判断的结果，默认在范围内 */
    public static class RangeStatus {

        /**
         * Defaults to in range until some check sets it false.
         */
        private boolean inner = true;

        public boolean isInner() {
            return inner;
        }

        public void setInner(boolean inner) {
            this.inner = inner;
        }
    }
}
