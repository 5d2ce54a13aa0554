/*
 * Collects a formula's dimension members in insertion order and free-form conditions by key, with
 * typed getters that cast to whatever type the caller expects.
 */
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
    @SuppressWarnings("unchecked")
    public <T> T getDim(String dimNumber) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) dims.get(dimNumber);
    }

    /** 维度成员的 id；没有加这个维度或体系中没有该成员时为 null */
    public Long getDimId(String modelNumber, String dimNumber) {
        Object member = dims.get(dimNumber);
        if (member == null) {
            return null;
        }
        // The stored member is turned into text with toString and looked up by number in the named
        // model; a null result and the not-found sentinel node both give null.
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimNumber, member.toString());
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }

    public void addCondition(String key, Object value) {
        conditions.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCondition(String key) {
        return (T) conditions.get(key);
    }
}
