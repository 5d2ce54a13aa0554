package kd.fi.bcm.business.papertemplate;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 底稿模板（bcm_papertemplate）
 */
public class PaperTemplateService {

    private PaperTemplateService() {
    }

    /**
     * 拓展维成员是否被底稿模板引用：模板字段（拓展模型字段的拓展维成员）或维度/拓展字段范围
     */
    public static boolean existsByExtMem(Set<Long> extMemIds) {
        if (extMemIds == null || extMemIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists("bcm_papertemplate",
                new QFilter("papertemplatefield.extmodelfield.extfield", "in", extMemIds).toArray())
                || QueryServiceHelper.exists("bcm_papertemplate", new QFilter("dimfieldscopeentry.extendfield", "in", extMemIds).toArray());
    }

    /**
     * 模板分组 groups 下除 ids 外的其它版本都移到目录 catalogId（体系 modelId），改动的行交 saver 保存
     */
    public static void moveAllVersion2Catalog(java.util.List<Long> ids, long modelId, long catalogId, Set<Long> groups,
                                              java.util.function.Consumer<Object[]> saver) {
        kd.bos.dataentity.entity.DynamicObject[] versions = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,templatecatalog", new QFilter("model", "=", modelId).and("group", "in", groups)
                        .and("id", "not in", ids).and("templatecatalog", "!=", catalogId).toArray());
        if (versions.length == 0) {
            return;
        }
        for (kd.bos.dataentity.entity.DynamicObject version : versions) {
            version.set("templatecatalog", catalogId);
        }
        saver.accept(versions);
    }
}
