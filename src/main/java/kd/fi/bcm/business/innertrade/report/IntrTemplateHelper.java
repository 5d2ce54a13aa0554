/*
 * Reads template settings from bcm_papertemplate. It covers per-field dimension scopes, the
 * template versions that share a group id, and merge-node usage in other groups, and it pads a
 * template spread to its initial row count. getRightVerionTemplate and getGroupTmplIds both
 * resolve templates through the group link: the first picks one version for a period, the second
 * widens a set to whole groups.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 内部交易模板帮助类
 */
public class IntrTemplateHelper {

    private IntrTemplateHelper() {
    }

    /**
     * 模板的维度范围设置(分录 dimfieldscopeentry)：键为维度编码或拓展字段编码
     */
    public static Map<String, IntrTplDimScope> getDimScope(Long templateId) {
        Map<String, IntrTplDimScope> scopes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate",
                "dimfieldscopeentry.dimension.number as dimnum,dimfieldscopeentry.extendfield.number as fieldnum,"
                        + "dimfieldscopeentry.isfix as isfix,dimfieldscopeentry.enumscope as enumscope",
                new QFilter[]{new QFilter("id", "=", templateId)})) {
            // The extension field number wins over the dimension number. An entry with neither is
            // skipped, and a later entry with the same key replaces an earlier one.
            String key = StringUtils.isNotEmpty(row.getString("fieldnum")) ? row.getString("fieldnum") : row.getString("dimnum");
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            IntrTplDimScope scope = new IntrTplDimScope();
            scope.setFix(row.getBoolean("isfix"));
            String enumScope = row.getString("enumscope");
            if (StringUtils.isNotEmpty(enumScope)) {
                // enumscope is a comma-separated list with items trimmed and blanks dropped, so "
                // A, ,B" gives [A, B].
                for (String value : enumScope.split(",")) {
                    if (!value.trim().isEmpty()) {
                        scope.getEnumList().add(value.trim());
                    }
                }
            }
            scopes.put(key, scope);
        }
        return scopes;
    }

    /** 拓展维模型所在的拓展维字段分组，模型不存在或没有分组时为 null */
    public static Long getGroupIdByExtModelId(Long extModelId) {
        if (extModelId == null) {
            return null;
        }
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "extendsgroup",
                new QFilter[]{new QFilter("id", "=", extModelId)});
        // A group id of 0 means no group is set and is returned as null.
        return extModel == null || extModel.getLong("extendsgroup") == 0L ? null : extModel.getLong("extendsgroup");
    }

    /** 模板分组的各版本（id、number、mergenode、versionnumber），按版本号 */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getTemplateByGroup(long modelId, long group) {
        return QueryServiceHelper.query("bcm_papertemplate", "id,number,mergenode.id,versionnumber",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("group", "=", group)}, "versionnumber");
    }

    /**
     * 体系下别的模板分组已用作合并方数据模型的拓展维模型：模型 id -> 使用它的模板（内部交易模板）
     */
    public static Map<Long, kd.fi.bcm.business.innertrade.model.ExtTemplateDto> queryUsedExtDataModelIds(long modelId, long group) {
        Map<Long, kd.fi.bcm.business.innertrade.model.ExtTemplateDto> used = new HashMap<>(16);
        // Only templates outside the given group that have a merge node set are counted.
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id,number,name,mergenode.id mergenodeid",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("group", "!=", group), new QFilter("mergenode", "!=", 0L)})) {
            // putIfAbsent keeps the first template the unsorted query returns for each merge node.
            used.putIfAbsent(row.getLong("mergenodeid"), new kd.fi.bcm.business.innertrade.model.ExtTemplateDto(row.getLong("id"),
                    row.getString("number"), row.getString("name"), true));
        }
        return used;
    }

    /** 底稿模板（id、number、name、mergenode.number、group），没有时为 null */
    public static DynamicObject getTemplateInfo(long modelId, Long templateId) {
        return QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,name,group,mergenode.id,mergenode.number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "=", templateId)});
    }

    /**
     * 模板在财年期间生效的版本（id、data、spreadjson）；所在分组在期间内没有生效版本时为模板自身
     */
    public static DynamicObject getRightVerionTemplate(Long modelId, Long yearId, Long periodId, Long templateId) {
        // The template runs through the version filter for the given year and period, and the
        // first id returned is used.
        java.util.Set<Long> ids = new kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter(modelId, null)
                .addFilter(new kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter(yearId, periodId))
                .doFilter(java.util.Collections.singleton(templateId));
        // An empty filter result falls back to the template itself.
        Long versionId = ids.isEmpty() ? templateId : ids.iterator().next();
        return QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,data,spreadjson", new QFilter[]{new QFilter("id", "=", versionId)});
    }

    /** 模板表格补足到初始行数（IntrConstant.TMP_INIT_ROW_COUNT），填报的数据行都有单元格 */
    public static void repairTableRow(kd.fi.bcm.spread.domain.view.SpreadManager sm) {
        kd.fi.bcm.spread.domain.view.Sheet sheet = sm.getBook().getSheet(0);
        // The loop starts at the current max row count, so a sheet that already has
        // TMP_INIT_ROW_COUNT rows or more is left unchanged.
        for (int row = sheet.getMaxRowCount(); row < kd.fi.bcm.common.IntrConstant.TMP_INIT_ROW_COUNT; row++) {
            sheet.getCell(row, 0, true);
        }
    }

    /** 模板所在分组的各版本模板（含模板自身） */
    public static java.util.Set<Long> getGroupTmplIds(Long modelId, java.util.Set<Long> templateIds) {
        // Starting from the input ids keeps templates that have no group in the result.
        java.util.Set<Long> ids = new java.util.HashSet<>(templateIds);
        java.util.Set<Long> groups = new java.util.HashSet<>(4);
        QueryServiceHelper.query("bcm_papertemplate", "id,group", new QFilter[]{new QFilter("id", "in", templateIds)}).forEach(row -> {
            // Group 0 means no group and is skipped.
            if (row.getLong("group") != 0L) {
                groups.add(row.getLong("group"));
            }
        });
        if (!groups.isEmpty()) {
            // Only the group expansion is limited to the model. The input ids are kept as given.
            QueryServiceHelper.query("bcm_papertemplate", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("group", "in", groups)})
                    .forEach(row -> ids.add(row.getLong("id")));
        }
        return ids;
    }
}
