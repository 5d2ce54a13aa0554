/*
 * Serializable, read-only access to formula parameters. The constructor copies the given list, and
 * get follows List index rules, throwing for indexes outside 0 to size-1.
 */
package kd.fi.bcm.business.formula.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 公式参数：字符串参数为去掉引号的文本，其他参数为其公式文本
 */
public class ParamList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> params;

    public ParamList(List<Object> params) {
        this.params = new ArrayList<>(params);
    }

    public int size() {
        return params.size();
    }

    public Object get(int index) {
        return params.get(index);
    }
}
