/*
 * Places the organisation on rows with the single-member range, then all Year members and all
 * Period members on columns in that order, and sets type "YEAR_PERIOD"; any other selected
 * dimensions are added after these.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 本组织多年多期数
 */
public class OrgYearsPeriodsQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        buildEntityRow(solutionParams, false);
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        buildAllMemberCol(solutionParams, YEAR, PERIOD);
    }

    @Override
    public void buildSolutionName(DynamicObject solutionDy) {
        this.type = "YEAR_PERIOD";
        solutionDy.set("solutionname", ResManager.loadKDString("本组织多年多期数", "QuickAnalytiscService_6", "fi-bcm-formplugin"));
    }
}
