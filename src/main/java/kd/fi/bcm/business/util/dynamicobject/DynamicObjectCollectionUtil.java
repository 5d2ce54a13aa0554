/*
 * Pulls long field values or primary keys out of row collections and selected-row lists. The
 * deduplicating variants keep values in first-seen order.
 */
package kd.fi.bcm.business.util.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 从数据集合中取字段值
 */
public class DynamicObjectCollectionUtil {

    private DynamicObjectCollectionUtil() {
    }

    public static List<Long> getLongFieldList(Collection<DynamicObject> rows, String field) {
        List<Long> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Duplicates are kept and row order is preserved.
            list.add(row.getLong(field));
        }
        return list;
    }

    /** 字段值去重后的列表（保持首次出现的顺序） */
    public static List<Long> getPKList(Collection<DynamicObject> rows, String field) {
        // Deduplicates while keeping first occurrences, e.g. 5, 3, 5 gives [5, 3].
        return new ArrayList<>(new LinkedHashSet<>(getLongFieldList(rows, field)));
    }

    /** 字段值去重后的数组（保持首次出现的顺序） */
    public static Long[] getFieldPKArray(Collection<DynamicObject> rows, String field) {
        Set<Long> set = new LinkedHashSet<>(getLongFieldList(rows, field));
        return set.toArray(new Long[0]);
    }

    /** 多选 F7 选中行的主键 */
    public static List<Long> getMultiF7DyIds(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (kd.bos.entity.datamodel.ListSelectedRow row : rows) {
            // The key is parsed from its text, so non-numeric keys throw NumberFormatException.
            ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        }
        return ids;
    }

    public static Long[] getFieldPKArray(DynamicObject[] rows, String field) {
        // A null array returns null rather than an empty array.
        return rows == null ? null : getFieldPKArray(java.util.Arrays.asList(rows), field);
    }

    /** 行的副本集合(同一行类型)，排序、删减不影响原集合 */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getDynamicObjects(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        // Builds a new collection with the same row type and no parent, filled from the given
        // rows.
        return new kd.bos.dataentity.entity.DynamicObjectCollection(rows.getDynamicObjectType(), null, rows);
    }

    /** 各行的某字段值（去重，保持顺序） */
    public static Set<Object> getFieldSet(Collection<DynamicObject> rows, String field) {
        Set<Object> values = new LinkedHashSet<>(16);
        // Raw values are kept, including null, which appears at most once.
        rows.forEach(r -> values.add(r.get(field)));
        return values;
    }

    /** 各行的主键 */
    public static Long[] getPKArray(Collection<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        // Keys are parsed from their text, with duplicates and order kept.
        rows.forEach(r -> ids.add(Long.valueOf(String.valueOf(r.getPkValue()))));
        return ids.toArray(new Long[0]);
    }
}
