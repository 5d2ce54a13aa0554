/*
 * Loads the organization-view members of one model and dimension, optionally narrowed by scheme
 * and by selected ids. It writes them with the plain sheet layout, named after the import-template
 * entity.
 */
package kd.fi.bcm.business.export.strategy;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 组织视图引出：参数 modelId、dimId、schemeId(为空时不按方案)、selectData(选中成员 id，为空时全部)
 */
public class DimOrgViewExportStrategy implements IExportStrategy {

    @Override
    public String export(String routeAppId, Long templateId, String entityNameImp, String entityName, Map<String, Object> params) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(params.get("modelId")))
                .and("dimension", "=", LongUtil.toLong(params.get("dimId")));
        Object schemeId = params.get("schemeId");
        // A null or empty scheme id leaves out the scheme condition.
        if (schemeId != null && !schemeId.toString().isEmpty()) {
            filter.and("cslscheme", "=", LongUtil.toLong(schemeId));
        }
        Object selected = params.get("selectData");
        // Only a non-empty Collection narrows the load to the selected ids; any other value
        // exports all members.
        if (selected instanceof Collection && !((Collection<?>) selected).isEmpty()) {
            filter.and("id", "in", selected);
        }
        // Rows are ordered by level, then by dseq.
        DynamicObject[] members = BusinessDataServiceHelper.load(entityName, "number,name,parent,storagetype,aggoprt,longnumber",
                filter.toArray(), "level,dseq");
        // Rows are read from entityName, but the sheet and the file take entityNameImp.
        return ExportUtil.export(members, templateId, routeAppId, entityNameImp, entityNameImp + ".xlsx");
    }
}
