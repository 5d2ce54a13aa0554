// Stand-in for the platform's EntityMetadataCache (kd.bos.entity): entity types read from src/main/resources/entities/<entity>.json.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final String DIR = "entities";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType t = TYPES.get(entityName);
        if (t == null) {
            synchronized (TYPES) {
                t = TYPES.get(entityName);
                if (t == null) {
                    t = read(entityName);
                    TYPES.put(entityName, t);
                }
            }
        }
        return t;
    }

    /**
     * A form's type without a table, from field words as in the entity files (text, basedata:<e>, ...):
     * props maps field key to its type word (or a map with "type"), entries maps entry key to its props.
     */
    public static MainEntityType createFormType(String formId, Map<String, Object> props, Map<String, Map<String, Object>> entries) {
        JSONObject j = new JSONObject();
        j.put("props", new JSONObject(props == null ? new java.util.HashMap<>() : props));
        JSONObject es = new JSONObject();
        if (entries != null) {
            for (Map.Entry<String, Map<String, Object>> e : entries.entrySet()) {
                JSONObject ej = new JSONObject();
                ej.put("props", new JSONObject(e.getValue()));
                es.put(e.getKey(), ej);
            }
        }
        j.put("entries", es);
        MainEntityType t = build(formId, j);
        t.setAlias(null);
        // As on the platform, the form id names its type (getDataEntityType(formId) finds it),
        // unless an entity of that name is declared (a form may share its entity's id).
        if (!isDeclared(formId)) {
            TYPES.putIfAbsent(formId, t);
        }
        return t;
    }

    public static boolean isDeclared(String entityName) {
        return TYPES.containsKey(entityName) || EntityMetadataCache.class.getClassLoader().getResource(DIR + "/" + entityName + ".json") != null;
    }

    /** The stand-in keeps no permission publishing data. */
    public static PermissionControlType getPermissionControlType(String entityName) {
        return null;
    }

    /** The names of all declared entities (file names under entities/), sorted. */
    public static List<String> declaredEntities() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources(DIR);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        if (f.getName().endsWith(".json")) {
                            names.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> es = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (es.hasMoreElements()) {
                        String n = es.nextElement().getName();
                        if (n.startsWith(DIR + "/") && n.endsWith(".json")) {
                            names.add(n.substring(DIR.length() + 1, n.length() - 5));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    private static MainEntityType read(String name) {
        String res = DIR + "/" + name + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(res)) {
            if (in == null) {
                throw new IllegalArgumentException("stand-in: entity not declared: " + name + " (add src/main/resources/" + res + ")");
            }
            byte[] bytes = readAll(in);
            JSONObject j = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.AllowComment, Feature.OrderedField);
            return build(name, j);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static MainEntityType build(String name, JSONObject j) {
        MainEntityType t = "bill".equals(j.getString("kind")) ? new BillEntityType(name) : new BasedataEntityType(name);
        t.setAlias(j.getString("table") != null ? j.getString("table") : "t_" + name);
        if (j.getString("caption") != null) {
            t.setDisplayName(new LocaleString(j.getString("caption")));
        }
        DynamicSimpleProperty pk = new LongProp();
        pk.setName("id");
        pk.setAlias(j.getString("pk") != null ? j.getString("pk") : "fid");
        pk.setPrimaryKey(true);
        t.addProperty(pk);
        addProps(t, j.getJSONObject("props"));
        addEntries(t, j.getJSONObject("entries"), "t_" + name, false);
        return t;
    }

    private static void addEntries(EntityType owner, JSONObject entries, String tablePrefix, boolean nested) {
        if (entries == null) {
            return;
        }
        for (String en : entries.keySet()) {
            JSONObject ej = entries.getJSONObject(en);
            EntryType et = nested ? new SubEntryType(en) : new EntryType(en);
            et.setAlias(ej.getString("table") != null ? ej.getString("table") : tablePrefix + "_" + en);
            et.setParent(owner);
            et.setParentColumn(ej.getString("parentcol") != null ? ej.getString("parentcol") : nested ? "fentryid" : "fid");
            DynamicSimpleProperty pk = new LongProp();
            pk.setName("id");
            pk.setAlias(ej.getString("pk") != null ? ej.getString("pk") : nested ? "fdetailid" : "fentryid");
            pk.setPrimaryKey(true);
            et.addProperty(pk);
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            et.addProperty(seq);
            addProps(et, ej.getJSONObject("props"));
            addEntries(et, ej.getJSONObject("entries"), et.getAlias(), true);
            owner.addProperty(new EntryProp(en, et));
        }
    }

    private static void addProps(EntityType t, JSONObject props) {
        if (props == null) {
            return;
        }
        for (String pn : props.keySet()) {
            Object spec = props.get(pn);
            JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String type = spec instanceof JSONObject ? o.getString("type") : String.valueOf(spec);
            DynamicProperty p = newProp(t, pn, type, o);
            p.setName(pn);
            if (p.getAlias() == null) {
                p.setAlias(o.getString("column") != null ? o.getString("column") : "f" + pn + (p instanceof BasedataProp ? "id" : ""));
            }
            if (o.containsKey("default")) {
                p.setDefaultValue(convert(o.get("default"), p.getPropertyType()));
            }
            if (o.getString("caption") != null) {
                p.setDisplayName(new LocaleString(o.getString("caption")));
            }
            if (p instanceof TextProp && o.getInteger("maxlen") != null) {
                ((TextProp) p).setMaxLenth(o.getInteger("maxlen"));
            }
            t.addProperty(p);
        }
    }

    private static DynamicProperty newProp(EntityType owner, String pn, String type, JSONObject o) {
        String kind = type == null ? "text" : type.trim();
        String target = null;
        int colon = kind.indexOf(':');
        if (colon > 0) {
            target = kind.substring(colon + 1).trim();
            kind = kind.substring(0, colon).trim();
        }
        switch (kind) {
            case "text":
                return new TextProp();
            case "mltext":
                return new MuliLangTextProp();
            case "largetext":
                return new LargeTextProp();
            case "long":
                return new LongProp();
            case "int":
            case "integer":
                return new IntegerProp();
            case "decimal":
                return new DecimalProp();
            case "boolean":
                return new BooleanProp();
            case "date":
            case "datetime":
                return new DateTimeProp();
            case "combo": {
                ComboProp c = new ComboProp();
                JSONObject items = o.getJSONObject("items");
                if (items != null) {
                    for (String v : items.keySet()) {
                        c.getComboItems().add(new ValueMapItem(null, v, new LocaleString(items.getString(v))));
                    }
                }
                return c;
            }
            case "basedata": {
                BasedataProp b = new BasedataProp();
                b.setBaseEntityId(target);
                return b;
            }
            case "mulbasedata": {
                EntryType it = new EntryType(pn);
                it.setAlias(o.getString("table") != null ? o.getString("table") : owner.getAlias() + "_" + pn);
                it.setParent(owner);
                DynamicSimpleProperty pk = new LongProp();
                pk.setName("id");
                pk.setAlias("fpkid");
                pk.setPrimaryKey(true);
                it.addProperty(pk);
                BasedataProp ref = new BasedataProp();
                ref.setName("fbasedataid");
                ref.setAlias("fbasedataid");
                ref.setBaseEntityId(target);
                it.addProperty(ref);
                MulBasedataProp m = new MulBasedataProp(pn, it);
                m.setBaseEntityId(target);
                m.setAlias("");
                return m;
            }
            default:
                throw new IllegalArgumentException("stand-in: entity " + owner.getName() + ", property " + pn + ": unknown type " + type);
        }
    }

    static Object convert(Object v, Class<?> type) {
        if (v == null) {
            return null;
        }
        if (type == Long.class) {
            return ((Number) v).longValue();
        }
        if (type == Integer.class) {
            return ((Number) v).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v.toString());
        }
        if (type == Boolean.class) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equals(v.toString());
        }
        return type == String.class ? v.toString() : v;
    }
}
