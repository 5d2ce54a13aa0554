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
}
