/*
 * Places the organisation on rows with the multi-organisation range, then all Year members and all
 * Period members on columns in that order, and sets type "ORG_YEAR_PERIOD"; any other selected
 * dimensions follow these.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 多组织多年多期数
 */
public class OrgsYearsPeriodsQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        buildEntityRow(solutionParams, true);
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        buildAllMemberCol(solutionParams, YEAR, PERIOD);
    }

    @Override
    public void buildSolutionName(DynamicObject solutionDy) {
        this.type = "ORG_YEAR_PERIOD";
        solutionDy.set("solutionname", ResManager.loadKDString("多组织多年多期数", "QuickAnalytiscService_3", "fi-bcm-formplugin"));
    }
}
