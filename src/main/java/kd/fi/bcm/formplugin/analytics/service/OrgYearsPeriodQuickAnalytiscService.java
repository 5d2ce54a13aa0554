/*
 * Places the organisation on rows with the single-member range and all Year members on columns,
 * and sets type "Year"; Period is placed only if the cell selection carries it, otherwise it is
 * left to the page step.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 本组织多年本期数
 */
public class OrgYearsPeriodQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        buildEntityRow(solutionParams, false);
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        buildAllMemberCol(solutionParams, YEAR);
    }

    @Override
    public void buildSolutionName(DynamicObject solutionDy) {
        this.type = "Year";
        solutionDy.set("solutionname", ResManager.loadKDString("本组织多年本期数", "QuickAnalytiscService_5", "fi-bcm-formplugin"));
    }
}
