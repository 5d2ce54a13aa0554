// Stand-in for the platform's SearchEnterListener (kd.bos.form.control.events): hears text entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
