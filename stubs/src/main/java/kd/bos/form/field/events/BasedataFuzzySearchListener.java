// Stand-in for the platform's BasedataFuzzySearchListener (kd.bos.form.field.events): hears the hits of typing into a lookup field.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent event);
}
