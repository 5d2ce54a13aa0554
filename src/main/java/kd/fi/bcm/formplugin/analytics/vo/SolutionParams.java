/*
 * Holds the inputs and running state shared by the steps of a quick-analysis solution build. Every
 * field except the row/column order is fixed in the constructor. The row/column number list and
 * the member-setting map are live collections that the steps append to while dimensions are
 * placed, so each step sees the placements made before it.
 */
package kd.fi.bcm.formplugin.analytics.vo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 构建即席分析方案时各步骤共用的参数
 */
public class SolutionParams {

    /**
     * Used to resolve member numbers to ids for member settings.
     */
    private final long modelId;
    /** 方案 bcm_analyticssoluentry */
    private final DynamicObject solutionDy;
    /** 维度编码 -> 维度 */
    private final Map<String, DynamicObject> allDimMap;
    /** 页面（公共）维度编码 -> 成员编码 */
    private final Map<String, String> commonMemberMap;
    /** 选中单元格上的维度编码 -> 成员编码（组织为成员id） */
    private final Map<String, List<String>> selectDimMemberInfoMap;
    /** 已放到行、列上的维度编码，页面维度排除这些 */
    private final List<String> rowColDimNumberList;
    /** 行列维度编码 -> 写入方案的成员设置串（成员ID;范围,...） */
    private final Map<String, String> dimNum2MemberSetting;

    /**
     * The only reassignable field; it stays null until buildSolution sets it after all row and
     * column placement is done.
     */
    private SolutionRowColOrder solutionRowColOrder;

    /**
     * The collections are kept by reference, so changes made through the getters also change the
     * caller's objects.
     */
    public SolutionParams(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap,
                          Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap,
                          List<String> rowColDimNumberList, Map<String, String> dimNum2MemberSetting) {
        this.modelId = modelId;
        this.solutionDy = solutionDy;
        this.allDimMap = allDimMap;
        this.commonMemberMap = commonMemberMap;
        this.selectDimMemberInfoMap = selectDimMemberInfoMap;
        this.rowColDimNumberList = rowColDimNumberList;
        this.dimNum2MemberSetting = dimNum2MemberSetting;
    }

    public long getModelId() {
        return modelId;
    }

    public DynamicObject getSolutionDy() {
        return solutionDy;
    }

    public Map<String, DynamicObject> getAllDimMap() {
        return allDimMap;
    }

    public Map<String, String> getCommonMemberMap() {
        return commonMemberMap;
    }

    public Map<String, List<String>> getSelectDimMemberInfoMap() {
        return selectDimMemberInfoMap;
    }

    /**
     * Returns the live list that addAxisDim appends to, not a copy.
     */
    public List<String> getRowColDimNumberList() {
        return rowColDimNumberList;
    }

    public Map<String, String> getDimNum2MemberSetting() {
        return dimNum2MemberSetting;
    }

    public SolutionRowColOrder getSolutionRowColOrder() {
        return solutionRowColOrder;
    }

    public void setSolutionRowColOrder(SolutionRowColOrder solutionRowColOrder) {
        this.solutionRowColOrder = solutionRowColOrder;
    }
}
