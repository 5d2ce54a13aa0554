// Stand-in for the platform's Tab (kd.bos.form.container): a tab control: the current page and tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    /** The page shown when the form opens (registry "Tab:<pageKey>"). */
    public void initCurrentTab(String pageKey) {
        currentTab = pageKey;
    }

    public String getCurrentTab() {
        if (currentTab == null && view instanceof kd.bos.mvc.form.FormView) {
            // as the platform does, the first page is current until another is chosen
            java.util.List<String> pages = ((kd.bos.mvc.form.FormView) view).controlKeys(TabPage.class);
            currentTab = pages.isEmpty() ? null : pages.get(0);
        }
        return currentTab;
    }

    /** Shows a page (by code); no tabSelected event, as on the platform. */
    public void activeTab(String pageKey) {
        currentTab = pageKey;
        show("tab: " + key + " = " + pageKey);
    }

    /** A user selects a page: it becomes current, then tabSelected. */
    public void selectTab(String pageKey) {
        currentTab = pageKey;
        TabSelectEvent e = new TabSelectEvent(this, pageKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }
}
