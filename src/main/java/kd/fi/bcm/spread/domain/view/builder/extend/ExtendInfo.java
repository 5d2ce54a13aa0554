/*
 * Holds the settings of an extension area: the extension model and group, the extension field
 * shown in each column, fixed values for new rows, floating dimensions, and per-field display
 * patterns, member scopes and enum ranges. Collections are created once and handed out live, so
 * callers fill them through the getters. The per-field lookups fall back to NAME or to null when a
 * field has no entry.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 扩展区域的扩展信息：扩展模型编码，及各列对应的扩展字段编码
 */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extModelNumber;
    /**
     * Keyed by column index; a HashMap keeps no order, so getCols sorts before reading.
     */
    private final Map<Integer, String> colFields = new HashMap<>(8);

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public void setExtModelNumber(String extModelNumber) {
        this.extModelNumber = extModelNumber;
    }

    /** 列 -> 扩展字段编码 */
    public Map<Integer, String> getColFields() {
        return colFields;
    }

    private String extGroup;
    /** 扩展区域是否显示数据来源组织（组织作为浮动维度列） */
    private boolean showDataSourceOrg;

    public boolean isShowDataSourceOrg() {
        return showDataSourceOrg;
    }

    public void setShowDataSourceOrg(boolean showDataSourceOrg) {
        this.showDataSourceOrg = showDataSourceOrg;
    }

    /** 扩展模型所属的拓展分组 */
    public String getExtGroup() {
        return extGroup;
    }

    public void setExtGroup(String extGroup) {
        this.extGroup = extGroup;
    }

    /** 扩展字段编码 -> 新增行时填入的固定值 */
    private final Map<String, String> fixValueMap = new java.util.LinkedHashMap<>(4);

    /**
     * The LinkedHashMap keeps fields in the order they were put.
     */
    public Map<String, String> getFixValueMap() {
        return fixValueMap;
    }

    /** 各列的扩展字段编码，按列序 */
    public java.util.List<String> getCols() {
        java.util.List<String> cols = new java.util.ArrayList<>(colFields.size());
        // A TreeMap copy orders by column number: {5:"b", 2:"a"} gives ["a","b"], and gaps between
        // columns leave no empty entries.
        new java.util.TreeMap<>(colFields).forEach((col, field) -> cols.add(field));
        return cols;
    }

    /**
     * Kept in insertion order, which getFloatDimNums follows.
     */
    private final java.util.List<FloatDimInfo> floatdims = new java.util.ArrayList<>(4);

    /** 浮动维度 */
    public java.util.List<FloatDimInfo> getFloatdims() {
        return floatdims;
    }

    /** 浮动维度编码 */
    public java.util.List<String> getFloatDimNums() {
        java.util.List<String> nums = new java.util.ArrayList<>(floatdims.size());
        // Each entry needs a non-null dimension, since getNumber is called on it directly.
        floatdims.forEach(f -> nums.add(f.getDimension().getNumber()));
        return nums;
    }
    /** 组织列的显示方式，没有设时为名称 */
    private kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern orgDisplayPattern;
    /** 扩展字段 -> 显示方式 */
    private final Map<String, kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern> ext2DisplayPattern = new HashMap<>(4);
    /** 扩展字段 -> 成员范围 */
    private final Map<String, java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo>> floatMemberScope = new HashMap<>(4);
    /** 扩展字段 -> 可选的枚举值 id（没有时不限） */
    private final Map<String, java.util.List<Long>> enumValueRange = new HashMap<>(4);

    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern getOrgDisplayPattern() {
        // NAME when no organization pattern was set.
        return orgDisplayPattern == null ? kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern.NAME : orgDisplayPattern;
    }

    /** 扩展字段的显示方式，没有设时为名称 */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern getExt2DisplayPattern(String extField) {
        // A field with no entry gives NAME; a field explicitly mapped to null would give null.
        return ext2DisplayPattern.getOrDefault(extField, kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern.NAME);
    }

    /** 扩展字段的成员范围，没有设时为 null */
    public java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> getFloatMemberScope(String extField) {
        // Returns the stored list itself, so changes made by the caller show up here.
        return floatMemberScope.get(extField);
    }

    /** 扩展字段可选的枚举值 id，没有设时为 null */
    public java.util.List<Long> getEnumValueRange(String extField) {
        return enumValueRange.get(extField);
    }
}
