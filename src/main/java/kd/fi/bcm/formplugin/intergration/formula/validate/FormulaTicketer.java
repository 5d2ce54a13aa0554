/*
 * Ordered table of formula-wizard tickets keyed by field or F7 key, which iterates its entries in
 * insertion order, so callers that walk it get the tickets in the order they were added.
 */
package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 公式向导的参数表：键(字段或 F7 标识) -> 参数，按加入顺序
 */
public class FormulaTicketer<T> implements Iterable<Map.Entry<String, FTicket<T>>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, FTicket<T>> tickets = new LinkedHashMap<>(16);

    public FormulaTicketer<T> addTicket(String key, FTicket<T> ticket) {
        // Adding an existing key replaces its ticket but keeps its original position; returning
        // this lets calls be chained.
        tickets.put(key, ticket);
        return this;
    }

    public FTicket<T> getTicket(String key) {
        return tickets.get(key);
    }

    public boolean isEmpty() {
        return tickets.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<String, FTicket<T>>> iterator() {
        return tickets.entrySet().iterator();
    }
}
