// Stand-in for the platform's IListColumn (kd.bos.list): a column of a list (field key, caption, visibility).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    void setListFieldKey(String key);

    int getVisible();

    void setVisible(int visible);

    LocaleString getCaption();

    void setCaption(LocaleString caption);

    default void setColumnOrderAndFilter(boolean orderAndFilter) {
    }

    default void setColumnOrder(boolean order) {
    }

    default void setColumnFilter(boolean filter) {
    }

    default void setBlankFieldCanOrderAndFilter(boolean can) {
    }

    default void setWidth(LocaleString width) {
    }
}
