// Stand-in for the platform's ListDataProvider (kd.bos.mvc.list): reads a page of list rows (the listed entity's fields, with the list's filters and order).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private List<ListField> listFields = new ArrayList<>();

    /** What the list queries: set by the list before it asks for data. */
    public void setQuery(String entityName, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    /** Rows start..start+limit-1 of the list (id and the list fields; a reference shown by its number or name comes with itself too, as the platform's rows carry it). */
    public DynamicObjectCollection getData(int start, int limit) {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (ListField f : listFields) {
            String name = f.getFieldName();
            int dot = name.indexOf('.');
            if (dot > 0 && kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey(name.substring(0, dot))) {
                names.add(name.substring(0, dot));
            }
            names.add(name);
        }
        names.remove("id");
        String fields = "id" + names.stream().map(f -> "," + f).collect(Collectors.joining());
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, fields, filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
