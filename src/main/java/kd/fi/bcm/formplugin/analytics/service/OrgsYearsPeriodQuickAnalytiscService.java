/*
 * Places the organisation on rows with the multi-organisation range and all Year members on
 * columns, and sets type "ORG_YEAR"; Period is placed only if the cell selection carries it,
 * otherwise it goes to the page step.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 多组织多年本期数
 */
public class OrgsYearsPeriodQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        buildEntityRow(solutionParams, true);
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        buildAllMemberCol(solutionParams, YEAR);
    }

    @Override
    public void buildSolutionName(DynamicObject solutionDy) {
        this.type = "ORG_YEAR";
        solutionDy.set("solutionname", ResManager.loadKDString("多组织多年本期数", "QuickAnalytiscService_2", "fi-bcm-formplugin"));
    }
}
