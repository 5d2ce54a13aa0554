package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 公式构造器：公式的维度成员与其他条件（XdmExpressionGenerator 把表达式写在条件 "stringBuilder" 中）
 */
public class CommonFormulaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> dims = new LinkedHashMap<>(8);
    private final Map<String, Object> conditions = new HashMap<>(8);

    public void addDim(String dimNumber, Object member) {
        dims.put(dimNumber, member);
    }

    /** 维度的成员；没有加这个维度时为 null */
    public Object getDim(String dimNumber) {
        return dims.get(dimNumber);
    }

    public void addCondition(String key, Object value) {
        conditions.put(key, value);
    }

    public Object getCondition(String key) {
        return conditions.get(key);
    }
}
