// Stand-in for the platform's QueryServiceHelper (kd.bos.servicehelper): flat rows of an entity from the stand-in database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.StandInOrm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StandInOrm.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return StandInOrm.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return StandInOrm.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return StandInOrm.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return StandInOrm.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = StandInOrm.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !StandInOrm.query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return StandInOrm.queryPrimaryKeys(entityName, filters, orderBys, top);
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
        return StandInOrm.queryPrimaryKeys(entityName, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return toDataSet(StandInOrm.query(entityName, selectFields, filters, orderBys, top));
    }

    /** Query rows as a DataSet: the fields in select order, named as the rows name them. */
    public static DataSet toDataSet(DynamicObjectCollection rows) {
        List<IDataEntityProperty> props = rows.getDynamicObjectType().getProperties();
        Field[] fields = new Field[props.size()];
        for (int i = 0; i < fields.length; i++) {
            Class<?> c = props.get(i).getPropertyType();
            fields[i] = new Field(props.get(i).getName(), c == Long.class ? DataType.LongType : c == Integer.class ? DataType.IntegerType
                    : c == java.math.BigDecimal.class ? DataType.BigDecimalType : c == Boolean.class ? DataType.BooleanType
                    : c == java.util.Date.class ? DataType.DateType : c == String.class ? DataType.StringType : DataType.AnyType);
        }
        List<Object[]> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(props.get(i));
            }
            out.add(v);
        }
        return new MemoryDataSet(new RowMeta(fields), out);
    }
}
