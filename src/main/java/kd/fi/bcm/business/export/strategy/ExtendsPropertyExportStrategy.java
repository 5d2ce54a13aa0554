/*
 * Loads the members of one user extension dimension of a model, optionally only the selected ids.
 * It writes number, name, parent, data type and mapped field with the plain sheet layout.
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
 * 拓展维度成员引出：参数 modelId、userDimId(拓展维度)、selectData(选中成员 id，没有时全部)
 */
public class ExtendsPropertyExportStrategy implements IExportStrategy {

    @Override
    public String export(String routeAppId, Long templateId, String entityNameImp, String entityName, Map<String, Object> params) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(params.get("modelId")))
                .and("dimension", "=", LongUtil.toLong(params.get("userDimId")));
        Object selected = params.get("selectData");
        // Only a non-empty Collection narrows the load; otherwise every member of the dimension is
        // exported.
        if (selected instanceof Collection && !((Collection<?>) selected).isEmpty()) {
            filter.and("id", "in", selected);
        }
        // Rows are ordered by level, then by dseq; the sheet and the file take entityNameImp.
        DynamicObject[] members = BusinessDataServiceHelper.load(entityName, "number,name,parent,datatype,fieldmapped",
                filter.toArray(), "level,dseq");
        return ExportUtil.export(members, templateId, routeAppId, entityNameImp, entityNameImp + ".xlsx");
    }
}
