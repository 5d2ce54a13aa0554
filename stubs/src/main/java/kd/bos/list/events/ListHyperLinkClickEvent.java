// Stand-in for the platform's ListHyperLinkClickEvent (kd.bos.list.events): a hyperlink cell of a list was clicked (column key and row index).
package kd.bos.list.events;

import java.util.EventObject;

public class ListHyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final int index;

    public ListHyperLinkClickEvent(Object source, String key, int index) {
        super(source);
        this.key = key;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public String getColId() {
        return key;
    }

    public int getIndex() {
        return index;
    }
}
