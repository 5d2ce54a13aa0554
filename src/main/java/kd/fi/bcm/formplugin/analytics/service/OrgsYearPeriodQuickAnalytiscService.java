/*
 * Places the organisation on rows with the multi-organisation range and places nothing on columns
 * itself, so columns come only from other selected dimensions that are not in rowDims; type is
 * "ORG".
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 多组织本年本期数
 */
public class OrgsYearPeriodQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        buildEntityRow(solutionParams, true);
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        // 年度、期间取页面成员
    }

    @Override
    public void buildSolutionName(DynamicObject solutionDy) {
        this.type = "ORG";
        solutionDy.set("solutionname", ResManager.loadKDString("多组织本年本期数", "QuickAnalytiscService_0", "fi-bcm-formplugin"));
    }
}
