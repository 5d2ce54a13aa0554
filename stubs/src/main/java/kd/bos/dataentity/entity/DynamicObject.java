// Stand-in for the platform's DynamicObject (kd.bos.dataentity.entity): property values by name, paths through references, lazy references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.StandInOrm;

public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();
    /** The properties set since the object was created, read or saved. */
    private final java.util.List<IDataEntityProperty> lastDirty = new java.util.ArrayList<>();
    /** Only the key is known yet: the rest is read from the database when first asked for. */
    private boolean lazy;

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this.type = type;
        if (pk != null) {
            setPkValue(pk);
        }
    }

    /** A reference to the row with this key, read when one of its other properties is asked for. */
    public static DynamicObject lazyReference(DynamicObjectType type, Object pk) {
        DynamicObject o = new DynamicObject(type, pk);
        o.lazy = true;
        o.state.setFromDatabase(true);
        return o;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The stand-in has no init mode: values set between beginInit and endInit are plain values. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    private void ensureLoaded() {
        if (lazy) {
            lazy = false;
            StandInOrm.fill(this);
        }
    }

    private String pkName() {
        ISimpleProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? "id" : pk.getName();
    }

    @Override
    public Object getPkValue() {
        ISimpleProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? values.get("id") : get(pk);
    }

    public void setPkValue(Object pk) {
        values.put(pkName(), pk);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty p) {
        String name = p.getName();
        if (lazy && !name.equals(pkName())) {
            ensureLoaded();
        }
        Object v = values.get(name);
        if (v == null) {
            if (p instanceof DynamicCollectionProperty) {
                v = ((DynamicCollectionProperty) p).createCollection(this);
                values.put(name, v);
            } else if (!values.containsKey(name) && p instanceof DynamicProperty && p.getPropertyType() == ILocaleString.class
                    && ((DynamicProperty) p).getDefaultValue() == null) {
                // an unset multi-language text holds an empty value of its own, as on the platform
                v = new OrmLocaleValue();
                values.put(name, v);
            } else if (!values.containsKey(name) && p instanceof DynamicProperty) {
                v = ((DynamicProperty) p).getDefaultValue();
            }
        }
        return v;
    }

    public Object get(String name) {
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object o = get(ref);
                return o == null ? 0L : ((DynamicObject) o).getPkValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head == null) {
                return null;
            }
        }
        throw new IllegalArgumentException("DynamicObject " + type + ": no property " + name);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("DynamicObject " + type + ": no property " + name);
        }
        set(p, value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        if (lazy) {
            ensureLoaded();
        }
        Object v = value;
        if (p instanceof DynamicComplexProperty) {
            if (v != null && !(v instanceof DynamicObject)) {
                long id = toLong(v);
                v = id == 0L ? null : lazyReference(((DynamicComplexProperty) p).getComplexType(), id);
            }
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
            if (v instanceof DynamicObjectCollection && itemType != null && !((DynamicObjectCollection) v).isEmpty()
                    && ((DynamicObjectCollection) v).get(0).getDataEntityType() != null
                    && !String.valueOf(itemType.getAlias()).equals(String.valueOf(((DynamicObjectCollection) v).get(0).getDataEntityType().getAlias()))) {
                // rows of another entity's collection (e.g. a form's multi-select field) are taken over as rows of this property's type
                DynamicObjectCollection own = new DynamicObjectCollection(itemType, this);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject copy = new DynamicObject(itemType);
                    for (IDataEntityProperty ip : itemType.getProperties()) {
                        if (ip != itemType.getPrimaryKey() && row.getDataEntityType().getProperty(ip.getName()) != null) {
                            copy.set(ip, row.get(ip.getName()));
                        }
                    }
                    own.add(copy);
                }
                v = own;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.setParent(this);
                }
            }
        } else if (p.getPropertyType() == ILocaleString.class && v != null && !(v instanceof OrmLocaleValue)) {
            OrmLocaleValue lv = new OrmLocaleValue();
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    lv.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            } else {
                lv.setLocaleValue(v.toString());
            }
            v = lv;
        } else if (p.getPropertyType() == Long.class && v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
            // a whole-number field keeps a number given as text as its Long value, as the platform's simple property converts it
            v = Long.valueOf((String) v);
        }
        values.put(p.getName(), v);
        if (!lastDirty.contains(p)) {
            lastDirty.add(p);
        }
    }

    public java.util.List<IDataEntityProperty> getLastDirty() {
        return lastDirty;
    }

    /** Forgets the changes (the object now matches its row). */
    public void clearDirty() {
        lastDirty.clear();
    }

    /** Puts a value as read from the database, without conversion (used by the stand-in ORM). */
    public void putValue(String name, Object value) {
        values.put(name, value);
    }

    public String getString(int index) {
        return getString(type.getProperties().get(index));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(int index) {
        return getInt(type.getProperties().get(index).getName());
    }

    public boolean getBoolean(int index) {
        return getBoolean(type.getProperties().get(index).getName());
    }

    public BigDecimal getBigDecimal(int index) {
        return getBigDecimal(type.getProperties().get(index).getName());
    }

    public Date getDate(int index) {
        return (Date) get(index);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public String getString(IDataEntityProperty p) {
        Object v = get(p);
        return v == null ? null : v.toString();
    }

    public long getLong(IDataEntityProperty p) {
        return toLong(get(p));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return (DynamicObject) get(p);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return (DynamicObjectCollection) get(p);
    }

    /** A reference's text is its id (the stored value of the reference field). */
    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : (int) toLong(v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    @Override
    public String toString() {
        return (type == null ? "DynamicObject" : type.getName()) + (lazy ? "{id=" + getPkValue() + "}" : values.toString());
    }
}
