// Stand-in for the platform's BasedataFuzzySearchEvent (kd.bos.form.field.events): the hits of typing into a lookup field; listeners may filter them.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    /** One entry per hit: a List of its id, number, name. */
    public List<Object> getQueryData() {
        return queryData;
    }

    public void setQueryData(List<Object> queryData) {
        this.queryData = queryData;
    }
}
