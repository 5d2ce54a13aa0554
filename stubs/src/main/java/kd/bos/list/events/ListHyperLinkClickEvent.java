// Stand-in for the platform's ListHyperLinkClickEvent (kd.bos.list.events): a hyperlink cell of a list was clicked (column key and row index).
package kd.bos.list.events;

import java.util.EventObject;

public class ListHyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final String colId;
    private final int index;

    public ListHyperLinkClickEvent(Object source, String key, int index) {
        this(source, key, key, index);
    }

    /** A link inside a cell: colId is the column, key the link's own key (a column may hold several links). */
    public ListHyperLinkClickEvent(Object source, String key, String colId, int index) {
        super(source);
        this.key = key;
        this.colId = colId;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public String getColId() {
        return colId;
    }

    public int getIndex() {
        return index;
    }
}
