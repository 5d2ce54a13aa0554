/*
 * Builds one parameterized SQL statement by appending text and conditions in call order. Each ?
 * placeholder it writes is paired with a value in the parameter list, so getSQL and getParams are
 * meant to be passed together to a query.
 */
package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 关系库SQL拼接：条件值以参数(?)传入
 */
public class SQLBuilder4RDB {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /**
     * Text is written as given and adds no parameter, so any ? placed through append has no
     * matching value in getParams.
     */
    public SQLBuilder4RDB append(Object text) {
        sql.append(text);
        return this;
    }

    /**
     * " field in (?,?) "；空集合为恒假条件
     */
    public SQLBuilder4RDB in(String field, Collection<?> values) {
        // A null or empty value set writes " 1 = 0 " without the field and adds no parameters, so
        // the condition matches no rows instead of producing an invalid "in ()".
        if (values == null || values.isEmpty()) {
            sql.append(" 1 = 0 ");
            return this;
        }
        // For in("id", [3, 7]) this writes " id in (?,?) " and adds 3 and 7 to the parameters in
        // the collection's iteration order.
        sql.append(' ').append(field).append(" in (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(") ");
        params.addAll(values);
        return this;
    }

    /**
     * " field = ? "
     */
    public SQLBuilder4RDB equal(String field, Object value) {
        sql.append(' ').append(field).append(" = ? ");
        params.add(value);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    /**
     * Returns a new array on each call; its order follows the order of the in and equal calls.
     */
    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return getSQL();
    }
}
