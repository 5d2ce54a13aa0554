/*
 * Holds one selected entry of a multi-select member picker: id, name, scope, property value id and
 * consolidation scheme are final, while the number can change. When built from MultiF7Results it
 * keeps the backing item map, so a renumbering also shows up there.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;

/**
 * 多选成员 F7 的一个已选项：成员（或属性值）及其范围，组织成员带所属组织体系
 */
public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private String number;
    private final String name;
    private final String scope;
    /** 属性值 id，不是属性值时为空 */
    private final String pid;
    private final long cslscheme;
    /** 取自 MultiF7Results 时的那一项；改编码时一并改它 */
    private java.util.Map<String, String> item;

    public MultiF7Result(String id, String number, String name, String scope, String pid, long cslscheme) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.scope = scope;
        this.pid = pid;
        this.cslscheme = cslscheme;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** 范围（RangeEnum 的值）；未记范围时为 10（本身） */
    public int getScope() {
        // A blank or missing scope counts as 10. Any other text must be an integer, or parseInt
        // throws.
        return scope == null || scope.isEmpty() ? 10 : Integer.parseInt(scope);
    }

    /** 改成员编码（例如把系统变量换成实际成员），取自 MultiF7Results 时那一项一并改 */
    public void setNumber(String number) {
        this.number = number;
        if (item != null) {
            item.put("number", number);
        }
    }

    /**
     * Package-private. getList uses it to link each entry to its backing map, and it returns this
     * for chaining.
     */
    MultiF7Result withItem(java.util.Map<String, String> item) {
        this.item = item;
        return this;
    }

    public String getPid() {
        return pid;
    }

    public long getCslscheme() {
        return cslscheme;
    }
}
