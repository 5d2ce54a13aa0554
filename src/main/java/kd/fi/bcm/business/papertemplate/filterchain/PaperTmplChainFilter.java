/*
 * Runs a list of template filters, in the order they were added, over a set of template ids for
 * one model and an optional template type. doFilter copies the given ids, or loads every template
 * of the model whose catalog maps to the type. It then passes the set to each filter in turn and
 * stops early once the set is empty. Filters receive the chain itself, so they can read the model
 * id, the type and the include-no-scene flag.
 */
package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * 底稿模板过滤链：体系、模板类型下的模板依次经过各过滤，得到留下的模板 id
 */
public class PaperTmplChainFilter {

    private final long modelId;
    private final PaperTemplateTypeEnum type;
    /** 没有设置适用情景的模板是否留下 */
    private final boolean includeNoScene;
    /**
     * The order of addFilter calls is the run order, and each later filter sees only what earlier
     * ones kept.
     */
    private final List<IPaperTmplFilter> filters = new ArrayList<>(4);

    public PaperTmplChainFilter(long modelId, PaperTemplateTypeEnum type) {
        this(modelId, type, false);
    }

    public PaperTmplChainFilter(long modelId, PaperTemplateTypeEnum type, boolean includeNoScene) {
        this.modelId = modelId;
        this.type = type;
        this.includeNoScene = includeNoScene;
    }

    public PaperTmplChainFilter addFilter(IPaperTmplFilter filter) {
        filters.add(filter);
        return this;
    }

    public void clearFilter() {
        filters.clear();
    }

    /**
     * 依次过滤 tmplIds；tmplIds 为 null 时从体系下该类型（类型为空时全部）的模板开始
     */
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // Because of the copy, the set handed back is never the caller's own set object.
        Set<Long> ids = tmplIds == null ? queryAllTmplIds() : new HashSet<>(tmplIds);
        for (IPaperTmplFilter filter : filters) {
            // An empty set ends the loop, so later filters never receive an empty set.
            if (ids.isEmpty()) {
                break;
            }
            ids = filter.filter(this, ids);
        }
        return ids;
    }

    private Set<Long> queryAllTmplIds() {
        QFilter filter = new QFilter("model", "=", modelId);
        Set<Long> ids = new HashSet<>(16);
        // The catalog long number decides the type through PaperTemplateService, and a null type
        // keeps every template of the model.
        QueryServiceHelper.query("bcm_papertemplate", "id,templatecatalog.longnumber", filter.toArray()).forEach(row -> {
            if (type == null || type.getType().equals(kd.fi.bcm.business.papertemplate.PaperTemplateService
                    .getTemplateTypeByLongnumber(row.getString("templatecatalog.longnumber")))) {
                ids.add(row.getLong("id"));
            }
        });
        return ids;
    }

    public long getModelId() {
        return modelId;
    }

    public PaperTemplateTypeEnum getType() {
        return type;
    }

    public boolean isIncludeNoScene() {
        return includeNoScene;
    }
}
