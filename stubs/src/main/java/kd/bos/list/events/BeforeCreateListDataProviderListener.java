// Stand-in for the platform's BeforeCreateListDataProviderListener (kd.bos.list.events): hears a list about to create its data provider.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface BeforeCreateListDataProviderListener {
    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
