/*
 * Keeps a process-wide synchronized list of the members a dry-run import would have saved. Later
 * reads in the same run can find them there, and the run can end with a JSON preview. store
 * replaces entries by primary key, the lookups filter by number or id, serializeCurrentWorkStore
 * turns the list into field maps, and clearStore empties it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * 预览引入的存储：试运行时本应保存的成员记在这里，引入结束后序列化供预览
 */
public class CacheStoreManager {

    /**
     * Static, so every import in the same JVM shares this one list until clearStore runs.
     */
    private static final List<DynamicObject> WORK_STORE = Collections.synchronizedList(new ArrayList<>(128));

    private CacheStoreManager() {
    }

    /**
     * 记下本应保存的成员（同一成员再次保存时取后者）
     */
    public static void store(Collection<DynamicObject> members) {
        // Holding the list lock across the loop keeps each member's remove-then-add pair together.
        synchronized (WORK_STORE) {
            for (DynamicObject member : members) {
                Object id = member.getPkValue();
                // An entry with the same non-null primary key is replaced. A member without a
                // primary key is always appended, so such members can appear more than once.
                WORK_STORE.removeIf(x -> id != null && id.equals(x.getPkValue()));
                WORK_STORE.add(member);
            }
        }
    }

    /**
     * 预览存储中该编码的成员（不分大小写）
     */
    public static List<DynamicObject> getByNumber(String number) {
        synchronized (WORK_STORE) {
            // Case-insensitive, so "a01" finds a stored "A01"; all matches are returned in
            // insertion order.
            return WORK_STORE.stream().filter(x -> x.getString("number").equalsIgnoreCase(number)).collect(Collectors.toList());
        }
    }

    public static Optional<DynamicObject> getById(long id) {
        synchronized (WORK_STORE) {
            return WORK_STORE.stream().filter(x -> x.getLong("id") == id).findFirst();
        }
    }

    /**
     * 预览存储中的成员，每个为“字段 -> 值”（引用字段为其编码，分录不含），JSON 数组
     */
    public static String serializeCurrentWorkStore() {
        List<Map<String, Object>> rows = new ArrayList<>(WORK_STORE.size());
        synchronized (WORK_STORE) {
            for (DynamicObject member : WORK_STORE) {
                Map<String, Object> row = new LinkedHashMap<>(32);
                for (IDataEntityProperty prop : member.getDataEntityType().getProperties()) {
                    Object value = member.get(prop.getName());
                    // Entry collections are left out of the row entirely.
                    if (value instanceof DynamicObjectCollection) {
                        continue;
                    }
                    if (value instanceof DynamicObject) {
                        DynamicObject ref = (DynamicObject) value;
                        // A referenced object becomes its number when its type has a number
                        // property, and its primary key otherwise; for example, a parent reference
                        // numbered A01 is written as "A01".
                        value = ref.getDataEntityType().getProperties().containsKey("number") ? ref.getString("number") : ref.getPkValue();
                    }
                    // Numbers and booleans keep their JSON type, and every other value becomes its
                    // toString text.
                    row.put(prop.getName(), value == null ? null : value instanceof Number || value instanceof Boolean ? value : value.toString());
                }
                rows.add(row);
            }
        }
        return JacksonUtils.toJson(rows);
    }

    public static void clearStore() {
        WORK_STORE.clear();
    }
}
