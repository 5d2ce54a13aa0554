// Stand-in for the platform's QFilter (kd.bos.orm.query): a condition on property paths, chained with and/or, turned into SQL by the stand-in ORM.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** Set for QFilter.of: an expression with ? placeholders. */
    private String expression;
    private Object[] expressionParams;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private QFilter() {
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        f.expression = expression;
        f.expressionParams = params == null ? new Object[0] : params;
        f.property = expression;
        f.cp = "expr";
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public void clearNests() {
        nests.clear();
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return expression != null ? expressionParams : value;
    }

    public void __setProperty(String property) {
        this.property = property;
        this.expression = null;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (includeChildren) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** The parts of this filter that are and-ed together (itself when it holds an or). */
    public List<QFilter> recombine() {
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                return Collections.singletonList(this);
            }
        }
        List<QFilter> parts = new ArrayList<>();
        QFilter head = copyHead();
        parts.add(head);
        for (QFilterNest n : nests) {
            parts.addAll(n.getFilter().recombine());
        }
        return parts;
    }

    private QFilter copyHead() {
        QFilter f = new QFilter();
        f.property = property;
        f.cp = cp;
        f.value = value;
        f.expression = expression;
        f.expressionParams = expressionParams;
        return f;
    }

    public QFilter copy() {
        QFilter f = copyHead();
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.isAnd(), n.getFilter().copy()));
        }
        return f;
    }

    // ---- serialization (JSON)

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", JSON.toJSON(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        if (value instanceof java.util.Date) {
            // a date is read back as a date, not as its milliseconds
            o.put("date", true);
        }
        if (expression != null) {
            o.put("e", expression);
            o.put("ep", JSON.toJSON(expressionParams));
        }
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = n.getFilter().toJson();
            j.put("and", n.isAnd());
            ns.add(j);
        }
        o.put("n", ns);
        return o;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter();
        f.property = o.getString("p");
        f.cp = o.getString("cp");
        f.value = o.getBooleanValue("date") ? o.getDate("v") : o.get("v");
        if (o.containsKey("e")) {
            f.expression = o.getString("e");
            JSONArray ep = o.getJSONArray("ep");
            f.expressionParams = ep == null ? new Object[0] : ep.toArray();
        }
        JSONArray ns = o.getJSONArray("n");
        if (ns != null) {
            for (int i = 0; i < ns.size(); i++) {
                JSONObject j = ns.getJSONObject(i);
                f.nests.add(new QFilterNest(j.getBooleanValue("and"), fromJson(j)));
            }
        }
        return f;
    }

    // ---- SQL (stand-in): property paths are turned into columns by the given function

    public String toSql(Function<String, String> column, List<Object> params) {
        return toSql(column, (p, v) -> v, params);
    }

    /** As toSql; values compared with a property are first made fit for its column by convert(path, value). */
    public String toSql(Function<String, String> column, java.util.function.BiFunction<String, Object, Object> convert, List<Object> params) {
        StringBuilder sb = new StringBuilder(headSql(column, convert, params));
        for (QFilterNest n : nests) {
            sb.append(n.isAnd() ? " AND (" : " OR (").append(n.getFilter().toSql(column, convert, params)).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }

    private String headSql(Function<String, String> column, java.util.function.BiFunction<String, Object, Object> convert, List<Object> params) {
        if (expression != null) {
            return "(" + expressionSql(column, params) + ")";
        }
        boolean literal = isLiteral(property);
        String col = literal ? property.trim() : column.apply(property.trim());
        Object v = plain(value);
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> items = items(v);
                if (items.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < items.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(literal ? items.get(i) : convert.apply(property.trim(), items.get(i)));
                }
                return sb.append(')').toString();
            }
            case "ftlike":
                params.add("%" + v + "%");
                return col + " LIKE ?";
            case "like":
            case "not like":
                params.add(v);
                return col + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            default:
                if (v == null) {
                    return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(literal ? v : convert.apply(property.trim(), v));
                return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
        }
    }

    private static boolean isLiteral(String p) {
        String s = p.trim();
        return s.matches("-?\\d+(\\.\\d+)?") || s.startsWith("'");
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static List<Object> items(Object v) {
        List<Object> items = new ArrayList<>();
        if (v == null) {
            return items;
        }
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                items.add(plain(o));
            }
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                items.add(plain(Array.get(v, i)));
            }
        } else {
            items.add(plain(v));
        }
        return items;
    }

    private static final List<String> WORDS = Arrays.asList("and", "or", "not", "in", "like", "is", "null", "between",
            "exists", "true", "false", "escape");

    /** The expression of QFilter.of: names become columns, ? take the parameters (a collection after "in" spreads). */
    private String expressionSql(Function<String, String> column, List<Object> params) {
        String e = expression;
        StringBuilder sb = new StringBuilder();
        int pi = 0;
        int i = 0;
        String lastWord = "";
        while (i < e.length()) {
            char c = e.charAt(i);
            if (c == '\'') {
                int j = e.indexOf('\'', i + 1);
                while (j > 0 && j + 1 < e.length() && e.charAt(j + 1) == '\'') {
                    j = e.indexOf('\'', j + 2);
                }
                j = j < 0 ? e.length() - 1 : j;
                sb.append(e, i, j + 1);
                i = j + 1;
            } else if (c == '?') {
                List<Object> items = items(pi < expressionParams.length ? expressionParams[pi] : null);
                pi++;
                boolean spread = "in".equals(lastWord) || items.size() != 1;
                if (spread) {
                    for (int k = 0; k < items.size(); k++) {
                        sb.append(k == 0 ? "?" : ",?");
                        params.add(items.get(k));
                    }
                    if (items.isEmpty()) {
                        sb.append("NULL");
                    }
                } else {
                    sb.append('?');
                    params.add(items.get(0));
                }
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < e.length() && (Character.isLetterOrDigit(e.charAt(j)) || e.charAt(j) == '_' || e.charAt(j) == '.')) {
                    j++;
                }
                String word = e.substring(i, j);
                int k = j;
                while (k < e.length() && e.charAt(k) == ' ') {
                    k++;
                }
                String lw = word.toLowerCase(Locale.ROOT);
                if (WORDS.contains(lw) || (k < e.length() && e.charAt(k) == '(')) {
                    sb.append(word);
                } else {
                    sb.append(column.apply(word));
                }
                lastWord = lw;
                i = j;
            } else {
                if (!Character.isWhitespace(c) && c != '(') {
                    lastWord = "";
                }
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expression != null ? expression : property + " " + cp + " " + value);
        for (QFilterNest n : nests) {
            sb.append(n.isAnd() ? " AND (" : " OR (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** One and/or-joined part of a filter. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean and;
        private final QFilter filter;

        public QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public String getOp() {
            return and ? "AND" : "OR";
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
