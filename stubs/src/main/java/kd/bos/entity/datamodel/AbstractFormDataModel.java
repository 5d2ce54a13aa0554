// Stand-in for the platform's AbstractFormDataModel (kd.bos.entity.datamodel): the data model of a form: one data entity, its entry rows, and change events to the view.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;
    private Consumer<Consumer<IFormPlugin>> plugins = e -> { };

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    /** Where the model's events (property changed, rows added / deleted) go: the view's plug-ins. */
    public void setPlugins(Consumer<Consumer<IFormPlugin>> plugins) {
        this.plugins = plugins;
    }

    /** Replaces the data entity (a bill opened on a saved record). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key, row);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    /** Sets a value (a head field when row is -1); a changed value fires before/after propertyChanged unless in init. */
    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key, row);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("stand-in: no row " + row + " in entry " + entry + " for field " + key);
        }
        IDataEntityProperty p = getProperty(key);
        Object old = target.get(key);
        Object v = p instanceof DynamicCollectionProperty ? value : convert(value, p == null ? null : p.getPropertyType());
        if (v == null && p instanceof kd.bos.entity.property.TextProp && p.getPropertyType() == String.class) {
            // a text field given nothing holds empty text
            v = "";
        }
        if (p instanceof kd.bos.entity.property.ComboProp && (v instanceof Number || v instanceof Character)) {
            // a drop-down holds its item value as text
            v = String.valueOf(v);
        }
        if (!(p instanceof DynamicCollectionProperty) && Objects.equals(old, v)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(entry == null ? 0 : row, target, old, v)});
        if (initLevel == 0) {
            plugins.accept(pl -> pl.beforePropertyChanged(args));
        }
        if (p instanceof DynamicCollectionProperty && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
            rows.clear();
            for (Object id : value instanceof Object[] ? (Object[]) value : value == null ? new Object[0] : new Object[] {value}) {
                rows.addNew().set("fbasedataid", id);
            }
        } else if (value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection && value != old) {
            // a multi-select field keeps its own rows: the given rows' references are copied in
            DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
            java.util.List<Object> refs = new java.util.ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) value) {
                refs.add(r.get("fbasedataid"));
            }
            rows.clear();
            refs.forEach(ref -> rows.addNew().set("fbasedataid", ref));
        } else {
            target.set(key, v);
        }
        dataChanged = true;
        if (initLevel == 0) {
            PropertyChangedArgs after = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(entry == null ? 0 : row, target, old, target.get(key))});
            plugins.accept(pl -> pl.propertyChanged(after));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored in this stub, which returns the same in-memory entity either
        // way; on the platform, true asks for the entry rows to be included.
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : type.getProperties()) {
            if (e instanceof EntryProp && ((EntryProp) e).getProperty(key) != null) {
                return ((EntryProp) e).getProperty(key);
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int n = getEntryRowCount(entryKey);
        int row = currentRows.getOrDefault(entryKey, 0);
        // an empty entry keeps its focus row (0 at first), as the platform does
        return n == 0 ? Math.max(row, 0) : Math.min(row, n - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        dataChanged = true;
        int row = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, row);
        rowsAdded(entryKey, new int[] {row});
        return row;
    }

    /** The plug-ins hear afterAddRow for new rows of an entry. */
    private void rowsAdded(String entryKey, int[] rows) {
        RowDataEntity[] added = new RowDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            added[i] = new RowDataEntity(rows[i], getEntryRowEntity(entryKey, rows[i]));
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs((EntryProp) type.getProperty(entryKey), added);
        plugins.accept(pl -> pl.afterAddRow(e));
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        // a row made by getEntryEntity(key).addNew() is already in the entry: it becomes the new row, not a second copy
        int at = indexOfSame(rows, rowData);
        if (at < 0) {
            rows.add(rowData);
            at = rows.size() - 1;
        }
        dataChanged = true;
        currentRows.put(entryKey, at);
        rowsAdded(entryKey, new int[] {at});
        return at;
    }

    private static int indexOfSame(DynamicObjectCollection rows, DynamicObject rowData) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == rowData) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(at, rowData);
        dataChanged = true;
        currentRows.put(entryKey, at);
        rowsAdded(entryKey, new int[] {at});
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            getEntryEntity(entryKey).addNew();
            rows[i] = getEntryRowCount(entryKey) - 1;
        }
        dataChanged |= count > 0;
        if (count > 0) {
            rowsAdded(entryKey, rows);
        }
        return rows;
    }

    /** Adds one row per row of the setter, with its values (no change events, as the platform does). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int count = values == null ? 0 : values.getCount();
        int[] rows = batchCreateNewEntryRow(entryKey, count);
        for (int i = 0; i < count; i++) {
            DynamicObject r = getEntryRowEntity(entryKey, rows[i]);
            for (Map.Entry<String, Object> v : values.getRow(i).entrySet()) {
                IDataEntityProperty p = getProperty(v.getKey());
                r.set(v.getKey(), convert(v.getValue(), p == null ? null : p.getPropertyType()));
            }
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = new DynamicObject(rows.getDynamicObjectType());
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, r);
        dataChanged = true;
        rowsAdded(entryKey, new int[] {at});
        return at;
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int row, int count) {
        // the new rows go right after the given (parent) row, as its children in a tree entry
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = insertEntryRow(entryKey, row + 1 + i);
        }
        return rows;
    }

    /** Copies rows (values other than the row id; with copySubEntry their sub-entry rows too, new ids) to new rows at the end of the entry. */
    @Override
    public int[] copyEntryRow(String entryKey, int[] rows, boolean copySubEntry) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] added = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject src = coll.get(rows[i]);
            DynamicObject copy = coll.addNew();
            for (IDataEntityProperty p : coll.getDynamicObjectType().getProperties()) {
                if (p instanceof DynamicCollectionProperty && copySubEntry) {
                    for (DynamicObject sub : src.getDynamicObjectCollection(p.getName())) {
                        copy.getDynamicObjectCollection(p.getName()).add((DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(sub, false, true));
                    }
                } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !(p instanceof DynamicCollectionProperty)) {
                    copy.set(p, src.get(p));
                }
            }
            added[i] = coll.size() - 1;
        }
        dataChanged |= rows.length > 0;
        return added;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /** Deletes rows: beforeDeleteRow (a plug-in may cancel), the rows (the rows left are numbered 1..n again), afterDeleteRow. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        EntryProp entry = (EntryProp) type.getProperty(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rows);
        plugins.accept(pl -> pl.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < coll.size()) {
                coll.remove(sorted[i]);
                dataChanged = true;
            }
        }
        if (coll.getDynamicObjectType() != null && coll.getDynamicObjectType().getProperty("seq") != null) {
            for (int i = 0; i < coll.size(); i++) {
                coll.get(i).set("seq", i + 1);
            }
        }
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry, rows);
        plugins.accept(pl -> pl.afterDeleteRow(after));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        dataChanged |= !rows.isEmpty();
        rows.clear();
        currentRows.remove(entryKey);
    }

    /** Drops entry rows whose fields all hold nothing (null, "" or zero). */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                getEntryEntity(p.getName()).removeIf(AbstractFormDataModel::isEmptyRow);
            }
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /** The stand-in keeps the model in memory: nothing to push. */
    @Override
    public void updateCache() {
    }

    /** References load when first read: the row itself is loaded (null when pk has no row). */
    @Override
    public Object loadReferenceData(DynamicObjectType type, Object pk) {
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(new Object[] {pk}, type);
        return rows.length == 0 ? null : rows[0];
    }

    /** The entry holding field key, or null for a head field (or an entry key itself). */
    /** With a row, the head's primary key name ("id") means an entry field of that name (as the platform's field keys). */
    private String entryOf(String key, int row) {
        if (row >= 0 && type.getPrimaryKey() != null && key.equals(type.getPrimaryKey().getName())) {
            for (IDataEntityProperty e : type.getProperties()) {
                if (e instanceof EntryProp && ((EntryProp) e).getProperty(key) != null) {
                    return e.getName();
                }
            }
        }
        return entryOf(key);
    }

    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        // "<basedata>_id": the id of a reference field, on the head or on an entry row (as on the platform)
        if (key.endsWith("_id") && getProperty(key.substring(0, key.length() - 3)) != null) {
            return entryOf(key.substring(0, key.length() - 3));
        }
        IDataEntityProperty p = getProperty(key);
        if (p != null) {
            return p.getParent().getName();
        }
        throw new IllegalArgumentException("stand-in: form " + type.getName() + " has no field " + key + " (add it to the form registry)");
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if ("id".equals(p.getName()) || "seq".equals(p.getName()) || p instanceof DynamicCollectionProperty) {
                continue;
            }
            Object v = row.get(p);
            boolean empty = v == null || "".equals(v) || (v instanceof Number && ((Number) v).doubleValue() == 0) || Boolean.FALSE.equals(v);
            if (!empty) {
                return false;
            }
        }
        return true;
    }

    /** A String value (as typed on the command line) turned into the field's type. */
    static Object convert(Object v, Class<?> t) {
        if (!(v instanceof String) || t == null || t == String.class || t == Object.class) {
            return v;
        }
        String s = ((String) v).trim();
        if (t == BigDecimal.class) {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } else if (t == Integer.class || t == int.class) {
            return s.isEmpty() ? 0 : Integer.valueOf(s);
        } else if (t == Long.class || t == long.class) {
            return s.isEmpty() ? 0L : Long.valueOf(s);
        } else if (t == Boolean.class || t == boolean.class) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (t == Date.class) {
            try {
                return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("stand-in: not a date: " + s, e);
            }
        }
        return v;
    }
}
