package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;

/**
 * 多选成员 F7 的一个已选项：成员（或属性值）及其范围，组织成员带所属组织体系
 */
public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String number;
    private final String name;
    private final String scope;
    /** 属性值 id，不是属性值时为空 */
    private final String pid;
    private final long cslscheme;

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

    public String getScope() {
        return scope;
    }

    public String getPid() {
        return pid;
    }

    public long getCslscheme() {
        return cslscheme;
    }
}
