// Stand-in for the platform's ListColumn (kd.bos.list): a column of a list bound to a field of the listed entity.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String listFieldKey;
    private String key;
    private String fieldName;
    private LocaleString caption;
    private int visible = 63;
    private int seq;
    private String textAlign;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getKey() {
        return key != null ? key : listFieldKey;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName != null ? fieldName : listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** Visibility bits (0: hidden); the list shows a column whose value is not 0. */
    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public String toString() {
        return getListFieldKey();
    }
}
