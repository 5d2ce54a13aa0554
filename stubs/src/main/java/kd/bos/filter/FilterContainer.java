// Stand-in for the platform's FilterContainer (kd.bos.filter): the filter panel of a list: a search applies its values to the list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/**
 * Collects the panel's listeners; search() builds one event with a new FilterParameter and hands
 * it to each search-click listener, then each after-search listener, looping over copies so
 * listeners may register more. F7 and init listeners are only stored.
 */
public class FilterContainer extends Control {
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> afterSearchClickListeners = new ArrayList<>();
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setTitle(LocaleString title) {
    }

    /** The panel's settings: the bill form id it filters. */
    public Map<String, Object> getContext() {
        Map<String, Object> context = new java.util.HashMap<>(2);
        context.put("billFormId", billFormId);
        return context;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        afterSearchClickListeners.add(listener);
    }

    /** The user clicks search with filter values set: the search click listeners hear them, then the after-search listeners. */
    public void search(Map<String, List<Map<String, List<Object>>>> filterValues) {
        SearchClickEvent e = new SearchClickEvent(this, filterValues, new FilterParameter());
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.search(e);
        }
        for (AfterSearchClickListener l : new ArrayList<>(afterSearchClickListeners)) {
            l.click(e);
        }
    }
}
