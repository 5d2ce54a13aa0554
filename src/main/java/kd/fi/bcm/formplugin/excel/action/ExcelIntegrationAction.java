/*
 * Reads integration metadata records (isc_metadata_schema) through the cached business data
 * service and maps them to DTOs for the Excel client. One call lists the objects flagged
 * is_init=1, optionally filtered by type. The other call returns the fields of one object. It
 * expands each field of data type REF one level deep with the fields of the schema whose number it
 * names.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.IntegrationObject;
import kd.fi.bcm.formplugin.excel.dto.IntegrationProperty;

public class ExcelIntegrationAction {

    private ExcelIntegrationAction() {
    }

    /**
     * 获取集成对象清单
     *
     * @param param
     * @return
     */
    public static List<IntegrationObject> getIntegrationObjects(Map<String, Object> param) {
        // Type is optional; when it is missing or empty, every initialized object is returned.
        String type = StringUtils.getStringValue(param.get("Type"));
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("is_init", "=", "1"));
        if (StringUtils.isNotEmpty(type)) {
            qFilters.add(new QFilter("type", "=", type));
        }
        // Only the listed fields are loaded, and these are all the DTO is filled from.
        // "group.name" reads the name of the referenced group.
        Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache("isc_metadata_schema",
                "id,type,group.name,number,name,full_name,table_name,state", qFilters.toArray(new QFilter[0]));
        // The list is presized to the number of records found.
        List<IntegrationObject> integrationObjects = new ArrayList<>(objects.size());
        for (DynamicObject obj : objects.values()) {
            IntegrationObject integrationObject = new IntegrationObject();
            integrationObject.setId(obj.getLong("id"));
            integrationObject.setType(obj.getString("type"));
            integrationObject.setGroup(obj.getString("group.name"));
            integrationObject.setNumber(obj.getString("number"));
            integrationObject.setName(obj.getString("name"));
            integrationObject.setFullName(obj.getString("full_name"));
            integrationObject.setTableName(obj.getString("table_name"));
            integrationObject.setState(obj.getString("state"));


            integrationObjects.add(integrationObject);
        }
        return integrationObjects;
    }

    /**
     * 获取集成对象字段清单
     *
     * @param param 参数
     * @return 字段集合（含子表）
     */
    public static List<IntegrationProperty> getIntegrationProperties(Map<String, Object> param) {
        // 获取入参
        long id = LongUtil.toLong(param.get("Id"));
        // Id must name an existing record, because the loaded object is used without a null check.
        DynamicObject integrateObject = BusinessDataServiceHelper.loadSingleFromCache(id, "isc_metadata_schema");
        DynamicObjectCollection integrateObjectProperties = integrateObject.getDynamicObjectCollection("prop_entryentity");
        List<IntegrationProperty> integrationProperties = new ArrayList<>(integrateObjectProperties.size());
        for (DynamicObject prop : integrateObjectProperties) {
            IntegrationProperty property = new IntegrationProperty();
            property.setId(prop.getLong("id"));
            property.setNumber(prop.getString("prop_name"));
            property.setName(prop.getString("prop_label"));
            property.setDataType(prop.getString("data_type"));
            property.setDataSchema(prop.getString("data_schema"));
            // Each field's position comes from prop_index, so clients can sort by dseq.
            property.setDseq(prop.getInt("prop_index"));

            // For a REF field, data_schema holds the number of another schema, which is looked up
            // by number. The child fields are not expanded further, so nesting stops at one level.
            if ("REF".equals(property.getDataType())) {
                DynamicObject integrationObjectChild = BusinessDataServiceHelper.loadSingleFromCache("isc_metadata_schema",
                        new QFilter[]{new QFilter("number", "=", property.getDataSchema())});
                // When no schema matches that number, the field is kept without children.
                if (integrationObjectChild != null) {
                    DynamicObjectCollection integrateObjectChildProperties = integrationObjectChild.getDynamicObjectCollection("prop_entryentity");
                    List<IntegrationProperty> integrationPropertyChildren = new ArrayList<>(integrateObjectChildProperties.size());
                    // Each child field is mapped with the same six properties as the parent field.
                    for (DynamicObject propChild : integrateObjectChildProperties) {
                        IntegrationProperty propertyChild = new IntegrationProperty();
                        propertyChild.setId(propChild.getLong("id"));
                        propertyChild.setNumber(propChild.getString("prop_name"));
                        propertyChild.setName(propChild.getString("prop_label"));
                        propertyChild.setDataType(propChild.getString("data_type"));
                        propertyChild.setDataSchema(propChild.getString("data_schema"));
                        propertyChild.setDseq(propChild.getInt("prop_index"));

                        integrationPropertyChildren.add(propertyChild);
                    }
                    property.setChildren(integrationPropertyChildren);
                }
            }
            integrationProperties.add(property);
        }
        return integrationProperties;
    }
}
