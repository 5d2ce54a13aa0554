/*
 * Contract for one quick-analysis type: buildSolution drives the build and returns the solution
 * object, and the other three methods are the steps it calls to name the solution and place the
 * type's row and column dimensions.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 快速查询（即席分析）：按类型由选中单元格构建一个未保存的分析方案
 */
public interface IQuickAnalyticsService {

    DynamicObject buildSolution(long modelId, Map<String, List<String>> selectDimMemberInfoMap,
                                Map<String, String> commonMemberMap, Collection<String> rowDims);

    void buildRowDimForSolution(SolutionParams solutionParams);

    void buildColDimForSolution(SolutionParams solutionParams);

    void buildSolutionName(DynamicObject solutionDy);
}
