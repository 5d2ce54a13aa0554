// Stand-in for the platform's ColumnDesc (kd.bos.entity.list.column): the column whose cell is being packed for the client.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
