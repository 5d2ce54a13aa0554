/*
 * Builds an ad hoc analysis solution for link-data tracing by overriding buildSolution. It creates
 * a new solution for the model and the current user, names it, loads the model's dimensions, and
 * then runs the row, row/column order, column and page-dimension steps in that order over one
 * shared SolutionParams. The row and column hooks here are empty, so only the inherited order step
 * and the page step shape the result.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;
import kd.fi.bcm.formplugin.analytics.vo.SolutionRowColOrder;

public class LinkDataTraceAnalyticsService extends BaseQuickAnalyticsService {
    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {

    }

    @Override
    public DynamicObject buildSolution(long modelId, Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap, Collection<String> rowDims) {

        // A null rowDims becomes an empty set, so the order step receives a collection rather than
        // null.
        if(rowDims == null){
            rowDims = new HashSet<>(8);
        }

        DynamicObject solutionDy = AnalyticsSolutionHelper.genNewSolutin(modelId, UserUtils.getUserId());
        // 方案名称
        buildSolutionName(solutionDy);
        DynamicObjectCollection allDimList = AnalyticsSolutionHelper.getAllDimdyByModelid(modelId);
        // 获取所有的维度信息
        Map<String, DynamicObject> allDimMap = AnalyticsSolutionHelper.getDimNum2Dimdy(allDimList);
        // builder params
        SolutionParams solutionParams = new SolutionParams(modelId, solutionDy, allDimMap, commonMemberMap,
                selectDimMemberInfoMap, new ArrayList(10), new HashMap());
        // init row dims
        buildRowDimForSolution(solutionParams);

        // init row/col order
        SolutionRowColOrder solutionRowColOrder = buildRolColForSolution(solutionParams, rowDims, type);
        // The order is stored on the shared params before the column and page steps run, so later
        // steps see it.
        solutionParams.setSolutionRowColOrder(solutionRowColOrder);

        // init col dims
        buildColDimForSolution(solutionParams);

        // init page dims
        AnalyticsSolutionHelper.buildPageDimForSolution(modelId, commonMemberMap, solutionDy, allDimList, allDimMap, solutionParams.getRowColDimNumberList());

        return solutionDy;
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {


    }

    @Override
    public void buildSolutionName(DynamicObject solutionDy) {
        // This type value is the key that QuickAnalysticFactory maps back to this class.
        this.type = "LINK_TRACE_TYPE";
        solutionDy.set("solutionname", ResManager.loadKDString("底稿式追溯-即席分析", "LinkDataTraceAnalyticsService_1", "fi-bcm-formplugin"));

    }
}
