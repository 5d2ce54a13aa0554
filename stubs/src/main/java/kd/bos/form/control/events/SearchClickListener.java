// Stand-in for the platform's SearchClickListener (kd.bos.form.control.events): hears the search button of a list's filter panel.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent evt);
}
