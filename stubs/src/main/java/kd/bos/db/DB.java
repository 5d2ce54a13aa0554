// Stand-in for the platform's DB (kd.bos.db): runs the code's own SQL on the stand-in database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MemoryDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.SqlParameter;
import kd.bos.id.ID;
import kd.bos.orm.StandInOrm;

public class DB {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long genLongId(String table) {
        return ID.genLongId();
    }

    public static long[] genLongIds(String table, int count) {
        return ID.genLongIds(count);
    }

    public static boolean execute(DBRoute route, String sql) {
        update(sql, Collections.emptyList());
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(sql, values(params));
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return update(sql, values(params));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList == null ? 0 : paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(sql, values(paramsList.get(i)));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = StandInOrm.prepareSql(clean(sql), values(params)); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in DB: " + e.getMessage() + "\n  sql: " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // algoKey is unused and all rows are read into memory before returning, whereas the
        // platform's DataSet reads rows from an open query that the caller must close.
        return query(route, sql, params, DB::toDataSet);
    }

    /** A result set as an in-memory DataSet (field names in lower case, as the platform gives them). */
    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = StandInOrm.plainValue(rs.getObject(i + 1));
            }
            rows.add(row);
        }
        for (int i = 0; i < fields.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    t = DataType.of(r[i]);
                    break;
                }
            }
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(java.util.Locale.ROOT), t);
        }
        return new MemoryDataSet(new RowMeta(fields), rows);
    }

    private static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = StandInOrm.prepareSql(clean(sql), params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in DB: " + e.getMessage() + "\n  sql: " + sql, e);
        }
    }

    private static String clean(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    private static List<Object> values(Object[] params) {
        List<Object> out = new ArrayList<>();
        if (params != null) {
            for (Object p : params) {
                out.add(p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
            }
        }
        return out;
    }

}
