/*
 * Stores one header member's fields under fixed string keys in the map itself, with getters and
 * setters for each key. Text getters return null when a key is absent, and flag getters return
 * false.
 */
package kd.fi.bcm.formplugin.analytics.vo;

import java.util.HashMap;

/**
 * 查询分析行/列表头上某一维度（或拓展字段、金额字段）的成员信息，
 * 作为表头对象 HeadObject 的成员 map 存放，故本身是一个 map
 */
public class MultQueryRowColMem<T> extends HashMap<String, T> {

    private static final long serialVersionUID = 1L;

    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String IS_DIM = "isDim";
    private static final String IS_FMONEY = "isFmoney";

    /**
     * The cast to T is erased at runtime, so a value of any type is stored; a caller that reads it
     * back through getValue as a narrower T can fail at its own cast.
     */
    @SuppressWarnings("unchecked")
    private void putValue(String key, Object value) {
        put(key, (T) value);
    }

    public String getNumber() {
        Object v = get(NUMBER);
        return v == null ? null : v.toString();
    }

    public void setNumber(String number) {
        putValue(NUMBER, number);
    }

    public String getName() {
        Object v = get(NAME);
        return v == null ? null : v.toString();
    }

    public void setName(String name) {
        putValue(NAME, name);
    }

    public T getValue() {
        return get(VALUE);
    }

    public void setValue(Object value) {
        putValue(VALUE, value);
    }

    /**
     * False both when the key is absent and when the stored value is not Boolean.TRUE.
     */
    public boolean isDim() {
        return Boolean.TRUE.equals(get(IS_DIM));
    }

    public void setIsDim(boolean isDim) {
        putValue(IS_DIM, isDim);
    }

    public boolean isFmoney() {
        return Boolean.TRUE.equals(get(IS_FMONEY));
    }

    public void setIsFmoney(boolean isFmoney) {
        putValue(IS_FMONEY, isFmoney);
    }
}
