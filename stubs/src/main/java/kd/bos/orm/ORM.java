// Stand-in for the platform's ORM (kd.bos.orm): entity types, new objects and queries on the stand-in database.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Hands entity types, new objects and queries on to EntityMetadataCache, StandInOrm and
 * QueryServiceHelper, and copies DataSet rows into plain objects whose properties are the
 * DataSet's fields, skipping the first start rows and stopping after length rows when length is
 * not negative.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(getDataEntityType(entityName));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StandInOrm.query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return StandInOrm.query(entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy, top);
    }

    /** The rows of a DataSet from start (0-based), at most length of them, as plain objects named by the fields. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int length) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (kd.bos.algo.Field f : ds.getRowMeta().getFields()) {
            type.addProperty(new DynamicSimpleProperty(f.getName(), f.getDataType().getJavaType(), null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        int i = 0;
        while (ds.hasNext()) {
            Row r = ds.next();
            if (i++ < start) {
                continue;
            }
            if (length >= 0 && rows.size() >= length) {
                break;
            }
            DynamicObject o = new DynamicObject(type);
            for (int c = 0; c < type.getProperties().size(); c++) {
                o.putValue(type.getProperties().get(c).getName(), r.get(c));
            }
            rows.add(o);
        }
        return rows;
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return toPlainDynamicObjectCollection(ds, 0, -1);
    }
}
