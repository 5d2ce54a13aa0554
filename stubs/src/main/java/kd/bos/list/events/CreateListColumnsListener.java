// Stand-in for the platform's CreateListColumnsListener (kd.bos.list.events): hears a list creating its columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
