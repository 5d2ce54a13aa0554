// Stand-in for the platform's DataSet (kd.bos.algo): rows held in memory, read once like a cursor, with the operations callers use.
package kd.bos.algo;

public interface DataSet extends java.util.Iterator<Row>, Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    DataSet filter(FilterFunction function);

    /** Simple conditions: "field = value" / "!=" / "<>" / ">" / "<" / ">=" / "<=", joined by "and" (values quoted or numbers). */
    DataSet filter(String expression);

    /** Fields by name, "name as alias" allowed; one comma-separated string or several. */
    DataSet select(String... fields);

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    DataSet range(int start, int length);

    DataSet union(DataSet other);

    DataSet distinct();

    DataSet addField(String field, String alias);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    int count(String field, boolean distinct);

    @Override
    default java.util.Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}
