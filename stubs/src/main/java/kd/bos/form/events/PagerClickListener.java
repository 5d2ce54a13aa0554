// Stand-in for the platform's PagerClickListener (kd.bos.form.events): hears page changes of a list.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent event);
}
