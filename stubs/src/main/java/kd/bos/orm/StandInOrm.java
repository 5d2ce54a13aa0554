// Stand-in for the platform's ORM engine: turns entity queries (select paths, QFilter, order) into SQL on the stand-in
// database, loads and saves DynamicObjects (header, entries, multi-select references) through the entity mapping.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Turns entity queries into SQL: From resolves each dotted path into a column, adding one LEFT
 * JOIN per reference or entry passed through and reusing it by path. When a path runs through an
 * entry but no entry column is selected, rows are deduplicated by primary key and the top limit is
 * applied while reading instead of in SQL. load and fill read header rows with SELECT * by key,
 * then each entry level by its parent column, converting values with fromDb. save writes each row
 * with MERGE keyed on its primary key, taking a new id from ID.genLongId when the key is empty. It
 * then deletes the row's entry rows and saves the current ones again under that key, setting seq
 * wherever it is zero. delete removes child rows before the parent rows, and statements are
 * prepared on StandInDatabase's connection.
 */
public final class StandInOrm {

    private StandInOrm() {
    }

    // ------------------------------------------------------------------ queries

    /** One column of a query: where it is and the property it holds (null for the key). */
    static final class Col {
        final String sql;
        final IDataEntityProperty prop;
        final boolean many;

        Col(String sql, IDataEntityProperty prop, boolean many) {
            this.sql = sql;
            this.prop = prop;
            this.many = many;
        }
    }

    /** The FROM part of a query on one entity, growing a left join for every reference/entry a path goes through. */
    static final class From {
        final DynamicObjectType main;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new LinkedHashMap<>();
        final Set<String> manyAliases = new HashSet<>();
        boolean many;
        int n;

        From(DynamicObjectType main) {
            this.main = main;
            aliases.put("", "a");
        }

        String sql() {
            return main.getAlias() + " a" + joins;
        }

        String join(String key, String table, String on) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "j" + (++n);
                aliases.put(key, alias);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(on.replace("$", alias));
            }
            return alias;
        }

        Col column(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType type = main;
            String alias = "a";
            String key = "";
            boolean viaMany = false;
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i].trim();
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = property(type, seg);
                if (p == null && seg.endsWith("_id")) {
                    p = property(type, seg.substring(0, seg.length() - 3));
                    if (p instanceof DynamicComplexProperty && last) {
                        return new Col(alias + "." + p.getAlias(), p, viaMany);
                    }
                    p = null;
                }
                if (p == null) {
                    throw new IllegalArgumentException("stand-in ORM: entity " + main.getName() + ": no property " + seg + " in path " + path);
                }
                if (!(p instanceof DynamicComplexProperty) && !(p instanceof DynamicCollectionProperty)) {
                    if (!last) {
                        throw new IllegalArgumentException("stand-in ORM: entity " + main.getName() + ": " + seg + " is not a reference in path " + path);
                    }
                    return new Col(alias + "." + p.getAlias(), p, viaMany);
                }
                key = key + "." + seg;
                if (p instanceof DynamicComplexProperty) {
                    if (last || (i == segs.length - 2 && "id".equals(segs[i + 1].trim()))) {
                        return new Col(alias + "." + p.getAlias(), p, viaMany);
                    }
                    DynamicObjectType target = ((DynamicComplexProperty) p).getComplexType();
                    if (target.getAlias() == null) {
                        throw new IllegalArgumentException("stand-in ORM: path " + path + " goes through the undeclared entity " + target.getName());
                    }
                    alias = join(key, target.getAlias(), "$." + target.getPrimaryKey().getAlias() + " = " + alias + "." + p.getAlias());
                    if (manyAliases.contains(aliases.get(key.substring(0, key.lastIndexOf('.'))))) {
                        manyAliases.add(alias);
                    }
                    type = target;
                } else if (p instanceof DynamicCollectionProperty) {
                    EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                    alias = join(key, et.getAlias(), "$." + et.getParentColumn() + " = " + alias + "." + type.getPrimaryKey().getAlias());
                    manyAliases.add(alias);
                    many = true;
                    viaMany = true;
                    type = et;
                    if (last) {
                        return new Col(alias + "." + (p instanceof MulBasedataProp ? "fbasedataid" : et.getPrimaryKey().getAlias()), p instanceof MulBasedataProp ? et.getProperty("fbasedataid") : et.getPrimaryKey(), true);
                    }
                    String next = segs[i + 1].trim();
                    if (p instanceof MulBasedataProp && property(et, next) == null && !next.endsWith("_id") && !"pkid".equals(next)) {
                        // members.number reads the referenced row: go through fbasedataid
                        IDataEntityProperty ref = et.getProperty("fbasedataid");
                        if (i + 1 == segs.length - 1 && "id".equals(next)) {
                            return new Col(alias + ".fbasedataid", ref, true);
                        }
                        key = key + ".fbasedataid";
                        DynamicObjectType target = ((DynamicComplexProperty) ref).getComplexType();
                        alias = join(key, target.getAlias(), "$." + target.getPrimaryKey().getAlias() + " = " + alias + ".fbasedataid");
                        manyAliases.add(alias);
                        type = target;
                    } else if (p instanceof MulBasedataProp && "pkid".equals(next)) {
                        return new Col(alias + ".fpkid", et.getPrimaryKey(), true);
                    }
                }
                if (manyAliases.contains(alias)) {
                    viaMany = true;
                }
            }
            throw new IllegalArgumentException("stand-in ORM: bad path " + path);
        }
    }

    static IDataEntityProperty property(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            p = type.getProperty(name.toLowerCase(Locale.ROOT));
        }
        return p;
    }

    /** A select list: "id, number, model.number as modelnumber". */
    static List<String[]> selectItems(String fields) {
        List<String[]> items = new ArrayList<>();
        if (fields == null) {
            return items;
        }
        for (String f : fields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+|\\s+");
            items.add(new String[] { parts[0].trim(), parts.length > 1 ? parts[parts.length - 1].trim() : parts[0].trim() });
        }
        return items;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType main = EntityMetadataCache.getDataEntityType(entity);
        From from = new From(main);
        List<String[]> items = selectItems(selectFields);
        if (items.isEmpty()) {
            items.add(new String[] { "id", "id" });
            // an empty select list gives all the entity's fields, as the platform (references: id and x.id/number/name)
            for (IDataEntityProperty p : main.getProperties()) {
                if (p instanceof DynamicCollectionProperty || p.getName() == null || "id".equals(p.getName())) {
                    continue;
                }
                items.add(new String[] { p.getName(), p.getName() });
                if (p instanceof DynamicComplexProperty) {
                    DynamicObjectType t = ((DynamicComplexProperty) p).getComplexType();
                    items.add(new String[] { p.getName() + ".id", p.getName() + ".id" });
                    for (String sub : new String[] { "number", "name" }) {
                        if (t != null && t.getAlias() != null && property(t, sub) != null) {
                            items.add(new String[] { p.getName() + "." + sub, p.getName() + "." + sub });
                        }
                    }
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<Col> cols = new ArrayList<>();
        StringBuilder sel = new StringBuilder();
        boolean manySelected = false;
        Map<String, String> byAlias = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            Col c = from.column(items.get(i)[0]);
            cols.add(c);
            manySelected |= c.many;
            sel.append(i == 0 ? "" : ", ").append(c.sql).append(" AS c").append(i);
            byAlias.put(items.get(i)[1], c.sql);
            if (rowType.getProperty(items.get(i)[1]) == null) {
                // a query column is read from the database (its alias is its name), so CloneUtils(onlyDbProperty) copies it
                DynamicSimpleProperty column = new DynamicSimpleProperty(items.get(i)[1], valueClass(c.prop), null);
                column.setAlias(items.get(i)[1]);
                rowType.addProperty(column);
            }
        }
        sel.append(", a.").append(main.getPrimaryKey().getAlias()).append(" AS pk__");
        List<Object> params = new ArrayList<>();
        String where = where(from, filters, params);
        String order = orderBy(from, orderBy, byAlias);
        boolean dedupe = from.many && !manySelected;
        String sql = "SELECT " + sel + " FROM " + from.sql() + where + order + (top > 0 && !dedupe ? " LIMIT " + top : "");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        Set<Object> seen = new HashSet<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (dedupe && !seen.add(rs.getObject("pk__"))) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < cols.size(); i++) {
                    row.putValue(items.get(i)[1], fromDb(rs.getObject(i + 1), cols.get(i).prop, false));
                }
                rows.add(row);
                if (top > 0 && rows.size() >= top) {
                    break;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in ORM: " + e.getMessage() + "\n  sql: " + sql, e);
        }
        return rows;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entity, "id", filters, orderBy, -1);
        List<Object> pks = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (DynamicObject r : rows) {
            Object pk = r.get("id");
            if (seen.add(pk)) {
                pks.add(pk);
                if (top > 0 && pks.size() >= top) {
                    break;
                }
            }
        }
        return pks;
    }

    static String where(From from, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(p -> from.column(p).sql, (p, v) -> fitColumn(from.column(p).prop, v), params));
                }
            }
        }
        return sb.toString();
    }

    static String orderBy(From from, String orderBy, Map<String, String> byAlias) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String col = byAlias.containsKey(parts[0]) ? byAlias.get(parts[0]) : from.column(parts[0]).sql;
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(col);
            if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) {
                sb.append(" DESC");
            }
        }
        return sb.toString();
    }

    /** A filter value made fit to compare with the column of the property (text with text, numbers with numbers). */
    static Object fitColumn(IDataEntityProperty p, Object v) {
        if (v == null || p == null) {
            return v;
        }
        Class<?> c = valueClass(p);
        if (c == String.class && (v instanceof Number || v instanceof Boolean)) {
            return v.toString();
        }
        if ((c == Long.class || c == Integer.class || c == BigDecimal.class) && v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? BigDecimal.ZERO : s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : v;
        }
        if (c == Boolean.class && !(v instanceof Boolean)) {
            return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
        }
        return v;
    }

    static Class<?> valueClass(IDataEntityProperty p) {
        if (p == null || p instanceof DynamicComplexProperty || p instanceof LongProp) {
            return Long.class;
        }
        if (p.getPropertyType() == ILocaleString.class) {
            return String.class;
        }
        return p.getPropertyType();
    }

    // ------------------------------------------------------------------ values

    /** A database value as a property value; references become lazy objects when asObject, else their id. */
    static Object fromDb(Object v, IDataEntityProperty p, boolean asObject) {
        try {
            if (v instanceof Clob) {
                Clob c = (Clob) v;
                v = c.getSubString(1, (int) c.length());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            // a query row holds a time as java.sql.Timestamp (its text begins yyyy-MM-dd), a loaded object as java.util.Date
            v = p != null && !asObject ? new Timestamp(((Date) v).getTime()) : new Date(((Date) v).getTime());
        }
        if (p == null) {
            return v;
        }
        if (p instanceof DynamicComplexProperty) {
            long id = v == null ? 0L : ((Number) v).longValue();
            if (!asObject) {
                return id;
            }
            return id == 0L ? null : DynamicObject.lazyReference(((DynamicComplexProperty) p).getComplexType(), id);
        }
        if (p instanceof LongProp) {
            return v == null ? 0L : ((Number) v).longValue();
        }
        if (p instanceof IntegerProp) {
            return v == null ? 0 : ((Number) v).intValue();
        }
        if (p instanceof DecimalProp) {
            return v == null ? BigDecimal.ZERO : v;
        }
        if (p instanceof BooleanProp) {
            return v != null && (v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
        }
        if (p.getPropertyType() == ILocaleString.class && asObject) {
            return new OrmLocaleValue(v == null ? null : v.toString());
        }
        if (p instanceof kd.bos.entity.property.TextProp && " ".equals(v)) {
            // the platform keeps empty text as a single blank and reads it back as empty text
            return "";
        }
        return v;
    }

    /** A property value as a database value. */
    static Object toDb(Object v, IDataEntityProperty p) {
        if (p instanceof DynamicComplexProperty) {
            return v == null ? 0L : toLong(v);
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (p instanceof DateTimeProp || v instanceof Date) {
            return v == null ? null : new Timestamp(((Date) v).getTime());
        }
        if (p instanceof BooleanProp) {
            return v != null && (v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
        }
        if (p instanceof LongProp || p instanceof IntegerProp || p instanceof DecimalProp) {
            return v == null || "".equals(v.toString().trim()) ? 0 : v;
        }
        if (v == null) {
            return "";
        }
        return v instanceof Enum || v instanceof Character || v instanceof Number || v instanceof Boolean ? v.toString() : v;
    }

    static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    static boolean emptyPk(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk.toString().trim())
                || "0".equals(pk.toString().trim());
    }

    /** A prepared statement on the stand-in database with these parameter values. */
    public static PreparedStatement prepareSql(String sql, List<Object> params) throws SQLException {
        return prepare(sql, params);
    }

    /** A JDBC value as the platform hands it out (text for CLOBs, java.util.Date for times). */
    public static Object plainValue(Object v) {
        return fromDb(v, null, false);
    }

    static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = StandInDatabase.connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof java.time.LocalDate) {
                v = java.sql.Date.valueOf((java.time.LocalDate) v);
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    // ------------------------------------------------------------------ load

    /** Loads whole objects (header, entries, multi-select rows; references lazy) with these keys, in key order given. */
    public static DynamicObject[] load(DynamicObjectType type, Object[] pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            if (!emptyPk(pk)) {
                keys.add(pk instanceof Number ? ((Number) pk).longValue() : toLong(pk));
            }
        }
        if (keys.isEmpty() || type.getAlias() == null) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject o : readRows(type, type.getPrimaryKey().getAlias(), keys, null)) {
            byPk.put(o.getPkValue(), o);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object k : keys) {
            DynamicObject o = byPk.get(k);
            if (o != null && !out.contains(o)) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Reads the rest of a lazy reference from its row. */
    public static void fill(DynamicObject ref) {
        DynamicObjectType type = ref.getDataEntityType();
        if (type == null || type.getAlias() == null || emptyPk(ref.getPkValue())) {
            return;
        }
        List<DynamicObject> rows = readRows(type, type.getPrimaryKey().getAlias(), Collections.singletonList(toLong(ref.getPkValue())), null);
        if (!rows.isEmpty()) {
            DynamicObject src = rows.get(0);
            for (IDataEntityProperty p : type.getProperties()) {
                Object v = src.get(p);
                if (v instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) v).setParent(ref);
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        row.setParent(ref);
                    }
                }
                ref.putValue(p.getName(), v);
            }
        }
    }

    private static List<DynamicObject> readRows(DynamicObjectType type, String keyColumn, List<Object> keys, String order) {
        List<DynamicObject> rows = new ArrayList<>();
        if (keys.isEmpty()) {
            return rows;
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getAlias()).append(" WHERE ").append(keyColumn).append(" IN (");
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        try (PreparedStatement ps = prepare(sql.toString(), keys); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            Map<String, Integer> index = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                index.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
            }
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof DynamicCollectionProperty || p.isDbIgnore()) {
                        continue;
                    }
                    Integer i = index.get(p.getAlias().toLowerCase(Locale.ROOT));
                    if (i != null) {
                        o.putValue(p.getName(), fromDb(rs.getObject(i), p, true));
                    }
                }
                if (type instanceof EntryType) {
                    Integer i = index.get(((EntryType) type).getParentColumn().toLowerCase(Locale.ROOT));
                    o.getDataEntityState().setFromDatabase(true);
                    o.putValue("__parentpk", i == null ? null : rs.getObject(i));
                }
                o.getDataEntityState().setFromDatabase(true);
                rows.add(o);
                byPk.put(o.getPkValue(), o);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in ORM: " + e.getMessage() + "\n  sql: " + sql, e);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                String seq = et.getProperty("seq") != null ? "fseq" : null;
                for (DynamicObject child : readRows(et, et.getParentColumn(), new ArrayList<>(byPk.keySet()), seq)) {
                    DynamicObject owner = byPk.get(child.get("__parentpk"));
                    if (owner != null) {
                        owner.getDynamicObjectCollection(p.getName()).add(child);
                    }
                }
            }
        }
        return rows;
    }

    // ------------------------------------------------------------------ save

    /** Saves objects (new key when empty): the row, then its entries and multi-select rows are written again. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject o : objs) {
            if (o != null) {
                saveRow(o, o.getDataEntityType(), null, null);
            }
        }
        return objs;
    }

    /** Saves a row under the type of its collection (a row cloned from another model keeps its own type, not the table). */
    private static void saveRow(DynamicObject o, DynamicObjectType type, String parentColumn, Object parentPk) {
        if (type.getAlias() == null || type.getPrimaryKey() == null) {
            throw new IllegalArgumentException("stand-in ORM: entity " + type.getName() + " has no table");
        }
        if (emptyPk(o.getPkValue())) {
            o.setPkValue(ID.genLongId());
        }
        Object pk = toLong(o.getPkValue());
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(type.getPrimaryKey().getAlias());
        vals.add(pk);
        if (parentColumn != null) {
            cols.add(parentColumn);
            vals.add(parentPk);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.isDbIgnore() || p == type.getPrimaryKey()
                    || p.getAlias().equalsIgnoreCase(parentColumn)) {
                continue;
            }
            cols.add(p.getAlias());
            vals.add(toDb(o.get(p), p));
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(type.getAlias()).append(" (").append(String.join(", ", cols))
                .append(") KEY (").append(cols.get(0)).append(") VALUES (");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        execute(sql.toString(), vals);
        o.getDataEntityState().setFromDatabase(true);
        o.clearDirty();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                deleteChildren(type, Collections.singletonList(pk), p);
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                int seq = 0;
                for (DynamicObject row : rows) {
                    seq++;
                    if (et.getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    saveRow(row, et, et.getParentColumn(), pk);
                }
            }
        }
    }

    static int execute(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in ORM: " + e.getMessage() + "\n  sql: " + sql, e);
        }
    }

    // ------------------------------------------------------------------ delete

    /** Deletes the rows with these keys and everything below them (entries, multi-select rows). */
    public static int delete(DynamicObjectType type, Object[] pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            if (!emptyPk(pk)) {
                keys.add(toLong(pk));
            }
        }
        if (keys.isEmpty()) {
            return 0;
        }
        deleteChildren(type, keys, null);
        return execute("DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " IN (" + marks(keys.size()) + ")", keys);
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = queryPrimaryKeys(entity, filters, null, -1);
        return delete(EntityMetadataCache.getDataEntityType(entity), pks.toArray());
    }

    private static void deleteChildren(DynamicObjectType type, List<Object> keys, IDataEntityProperty only) {
        if (keys.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && (only == null || only == p)) {
                EntryType et = (EntryType) ((DynamicCollectionProperty) p).getItemType();
                List<Object> childKeys = new ArrayList<>();
                String sql = "SELECT " + et.getPrimaryKey().getAlias() + " FROM " + et.getAlias() + " WHERE " + et.getParentColumn() + " IN (" + marks(keys.size()) + ")";
                try (PreparedStatement ps = prepare(sql, keys); ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        childKeys.add(rs.getObject(1));
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException("stand-in ORM: " + e.getMessage() + "\n  sql: " + sql, e);
                }
                deleteChildren(et, childKeys, null);
                execute("DELETE FROM " + et.getAlias() + " WHERE " + et.getParentColumn() + " IN (" + marks(keys.size()) + ")", keys);
            }
        }
    }

    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    static Connection connection() {
        return StandInDatabase.connection();
    }
}
