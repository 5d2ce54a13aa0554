/*
 * Places the organisation on rows with the multi-organisation range and all Period members on
 * columns, and sets type "ORG_PERIOD"; Year is placed only if the cell selection carries it,
 * otherwise it goes to the page step.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 多组织本年多期数
 */
public class OrgsYearPeriodsQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        buildEntityRow(solutionParams, true);
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        buildAllMemberCol(solutionParams, PERIOD);
    }

    @Override
    public void buildSolutionName(DynamicObject solutionDy) {
        this.type = "ORG_PERIOD";
        solutionDy.set("solutionname", ResManager.loadKDString("多组织本年多期数", "QuickAnalytiscService_1", "fi-bcm-formplugin"));
    }
}
