// Stand-in for the platform's ListSelectedRowCollection (kd.bos.entity.datamodel): the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    public int[] getRowKeys() {
        return stream().mapToInt(ListSelectedRow::getRowKey).toArray();
    }

    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }
}
