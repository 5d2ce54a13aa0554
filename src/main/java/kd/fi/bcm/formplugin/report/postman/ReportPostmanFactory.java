/*
 * Chooses between two package-private postman subclasses from a boolean and fills both from the
 * same seven keys. The keys are read either from a report data object's dotted id fields or from a
 * plain map. Unlike the entity-only postman, both subclasses keep the entity key and the template
 * key, so either can answer getTemplatePK and getEntityPK before any pair is added.
 */
package kd.fi.bcm.formplugin.report.postman;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按报表（或报表维度）创建 postman
 */
public class ReportPostmanFactory {

    private ReportPostmanFactory() {
    }

    /** report 需含 model.id、scene.id、fyear.id、period.id、currency.id、entity.id、template.id */
    public static AbstractReportPostman getReportPostman(boolean sortByEntity, DynamicObject report) {
        return create(sortByEntity, report.get("model.id"), report.get("scene.id"), report.get("fyear.id"),
                report.get("period.id"), report.get("currency.id"), report.get("entity.id"), report.get("template.id"));
    }

    /** 没有报表记录时按维度创建；map 键：model、scene、fyear、period、currency、entity、tem */
    public static AbstractReportPostman getReportPostmanNoReport(boolean sortByEntity, Map<String, Long> map) {
        // A missing map key passes null into the postman for that dimension; the template key is
        // read from "tem", not "template".
        return create(sortByEntity, map.get("model"), map.get("scene"), map.get("fyear"), map.get("period"),
                map.get("currency"), map.get("entity"), map.get("tem"));
    }

    private static AbstractReportPostman create(boolean sortByEntity, Object model, Object scene, Object year, Object period,
            Object currency, Object entity, Object template) {
        // The boolean only selects isSortByEntity; all seven keys are passed unchanged to
        // whichever subclass is built.
        return sortByEntity ? new ByEntity(model, scene, year, period, currency, entity, template)
                : new ByTemplate(model, scene, year, period, currency, entity, template);
    }

    /** 按组织排序：固定组织，页签为模板 */
    static class ByEntity extends AbstractReportPostman {

        private static final long serialVersionUID = 1L;

        ByEntity(Object model, Object scene, Object year, Object period, Object currency, Object entity, Object template) {
            super(model, scene, year, period, currency, entity, template);
        }

        @Override
        public boolean isSortByEntity() {
            return true;
        }
    }

    /** 按模板排序：固定模板，页签为组织 */
    static class ByTemplate extends AbstractReportPostman {

        private static final long serialVersionUID = 1L;

        ByTemplate(Object model, Object scene, Object year, Object period, Object currency, Object entity, Object template) {
            super(model, scene, year, period, currency, entity, template);
        }

        @Override
        public boolean isSortByEntity() {
            return false;
        }
    }
}
