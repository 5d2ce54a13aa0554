/*
 * Builds the filter that limits adjustment-entry catalogs to those the current user may access in
 * a model, and applies it to a base-data field's selection list. The F7 setter parses the model id
 * and passes it to the filter builder, which asks the template permission helper for the permitted
 * catalog rows.
 */
package kd.fi.bcm.formplugin.util;

import java.util.stream.Collectors;

import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;

/**
 * 调整分录目录(bcm_templatecatalog 中的分录目录)的过滤
 */
public class AdjustCatalogUtil {

    private AdjustCatalogUtil() {
    }

    /**
     * 体系下当前用户有权限的分录目录
     */
    public static QFilter getAdjustCatalogFilterWithPerm(long modelId) {
        QFilter adjust = new QFilter("catalogtype", "=", String.valueOf(TemplateCatalogTypeEnum.ADJCATALOG.getType()));
        // The catalog-type filter is passed to the permission query so only adjustment catalogs
        // come back. Their ids are collected into a set and turned into an "id in" filter.
        return new QFilter("id", "in", TemplatePermCrossUtil.hasPermCatalogs(modelId, "bcm_templatecatalog", adjust).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet()));
    }

    /**
     * 分录目录 F7 只列出有权限的分录目录
     */
    public static void setAdjustCatalogFilter(BasedataEdit edit, Object modelId) {
        if (edit != null && modelId != null) {
            // modelId is parsed from its string form, so 1001L and "1001" both work. A non-numeric
            // value throws NumberFormatException.
            edit.setQFilter(getAdjustCatalogFilterWithPerm(Long.parseLong(modelId.toString())));
        }
    }
}
