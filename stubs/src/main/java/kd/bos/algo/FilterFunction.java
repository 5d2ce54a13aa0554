// Stand-in for the platform's FilterFunction (kd.bos.algo): keeps the DataSet rows it accepts.
package kd.bos.algo;

public abstract class FilterFunction implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
