/*
 * Keeps dimension-to-member pairs in a TreeMap, so the combination string is the same whatever
 * order the members were added in.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * 单元格的维度成员组合（维度编码 -> 成员编码），组合串 "维度|成员,维度|成员" 按维度编码排序，
 * 用于批注与附件（dimensionstr）的匹配
 */
public class DimensionCombination implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final Map<String, String> dimMembers = new TreeMap<>();

    public DimensionCombination(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public void put(String dimNumber, String memberNumber) {
        // A second put for the same dimension replaces its member.
        dimMembers.put(dimNumber, memberNumber);
    }

    public void putAll(Map<String, String> map) {
        map.forEach(this::put);
    }

    public Map<String, String> getDimMembers() {
        // Returns the backing map itself, so changes to it show up in the combination string.
        return dimMembers;
    }

    public String getDimensionCombineStr() {
        // Example: Entity to A, then Account to B, gives "Account|B,Entity|A"; an empty map gives
        // "".
        return dimMembers.entrySet().stream().map(e -> e.getKey() + "|" + e.getValue()).collect(Collectors.joining(","));
    }

    @Override
    public String toString() {
        return getDimensionCombineStr();
    }
}
