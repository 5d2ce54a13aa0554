// Stand-in for the platform's SearchEnterEvent (kd.bos.form.control.events): text was entered in a search box.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;
    private List<String> fieldNames = new ArrayList<>();

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    /** The fields the search box searches. */
    public List<String> getFieldNames() {
        return fieldNames;
    }

    public String getText() {
        return text;
    }
}
