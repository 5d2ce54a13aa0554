/*
 * Keeps templates whose group has scene settings covering the given scene. It maps templates to
 * groups and loads the bcm_papertmplscene rows of those groups for the chain's model, and for its
 * type when one is set. It then reads the scene's long number and checks every row of each
 * template with covers: a covering not-applicable row excludes the template, and a covering
 * applicable row admits it. Groups with no rows follow the chain's includeNoScene flag.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;

/**
 * 按适用情景过滤：模板分组的适用情景（成员及范围）包含情景 sceneId、且不在不适用的情景中的模板留下；sceneId 为空时不过滤
 */
public class SceneFilter implements IPaperTmplFilter {

    private final Long sceneId;

    public SceneFilter(Long sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> tmplIds) {
        // A null or 0 scene returns the input set as it is, so the chain's copy passes through
        // unfiltered.
        if (sceneId == null || sceneId == 0L) {
            return tmplIds;
        }
        Map<Long, Long> tmpl2Group = new HashMap<>(tmplIds.size());
        QueryServiceHelper.query("bcm_papertemplate", "id,group", new QFilter("id", "in", tmplIds).toArray())
                .forEach(row -> tmpl2Group.put(row.getLong("id"), row.getLong("group")));
        // The type condition is added only when the chain has a type; otherwise rows of every
        // template type count.
        QFilter filter = new QFilter("model", "=", chain.getModelId()).and("groupid", "in", new HashSet<>(tmpl2Group.values()));
        if (chain.getType() != null) {
            filter.and("templatetype", "=", chain.getType().getType());
        }
        Map<Long, List<DynamicObject>> groupScenes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertmplscene", "groupid,scene.id,scene.longnumber,scope,isexcept", filter.toArray())) {
            groupScenes.computeIfAbsent(row.getLong("groupid"), k -> new ArrayList<>(4)).add(row);
        }
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "id,longnumber", new QFilter("id", "=", sceneId).toArray());
        // An unknown scene gets an empty long number, so descendant matches fail and only a row
        // for the same scene id, or a VALUE_300 scope, can cover it.
        String sceneLongnumber = scene == null || scene.getString("longnumber") == null ? "" : scene.getString("longnumber");
        Set<Long> result = new HashSet<>(tmplIds.size());
        for (Long tmplId : tmplIds) {
            List<DynamicObject> scenes = groupScenes.get(tmpl2Group.get(tmplId));
            if (scenes == null || scenes.isEmpty()) {
                if (chain.isIncludeNoScene()) {
                    result.add(tmplId);
                }
                continue;
            }
            boolean applicable = false;
            boolean except = false;
            for (DynamicObject row : scenes) {
                if (!covers(row, sceneLongnumber)) {
                    continue;
                }
                if (PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode().equals(row.getString("isexcept"))) {
                    except = true;
                } else {
                    applicable = true;
                }
            }
            // Exclusion wins: one covering not-applicable row drops the template even if other
            // rows cover it as applicable.
            if (applicable && !except) {
                result.add(tmplId);
            }
        }
        return result;
    }

    /** 适用情景行（成员及范围）是否包含当前情景 */
    private boolean covers(DynamicObject row, String sceneLongnumber) {
        // Long numbers use '!' as the separator, and descendant means the row's path is a strict
        // prefix of the scene's path ending at a separator.
        boolean self = sceneId == row.getLong("scene.id");
        String rowLongnumber = row.getString("scene.longnumber");
        boolean descendant = rowLongnumber != null && !rowLongnumber.isEmpty() && sceneLongnumber.startsWith(rowLongnumber + "!");
        // A blank scope defaults to RangeEnum.VALUE_10, and any scope not matched below ends at
        // the self-only check.
        int scope = row.getString("scope") == null || row.getString("scope").isEmpty() ? RangeEnum.VALUE_10.getValue() : Integer.parseInt(row.getString("scope"));
        if (scope == RangeEnum.VALUE_300.getValue()) {
            return true;
        }
        // A child has no further separator after the row's path; example: with row path A!B, scene
        // A!B!C is a child, while A!B!C!D is only a descendant.
        boolean child = descendant && sceneLongnumber.indexOf('!', rowLongnumber.length() + 1) < 0;
        if (scope == RangeEnum.VALUE_20.getValue()) {
            return child;
        }
        if (scope == RangeEnum.VALUE_30.getValue()) {
            return self || child;
        }
        if (scope == RangeEnum.VALUE_40.getValue()) {
            return descendant;
        }
        if (scope == RangeEnum.VALUE_50.getValue()) {
            return self || descendant;
        }
        return self;
    }
}
