/*
 * Places the organisation on rows (the selected or page organisation, with the single-member
 * range), all Period members on columns, and sets type "Period"; Year is placed only if the cell
 * selection carries it, otherwise it is left to the page step.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 本组织本年多期数
 */
public class OrgYearPeriodsQuickAnalytiscService extends BaseQuickAnalyticsService {

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {
        buildEntityRow(solutionParams, false);
    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {
        buildAllMemberCol(solutionParams, PERIOD);
    }

    @Override
    public void buildSolutionName(DynamicObject solutionDy) {
        this.type = "Period";
        solutionDy.set("solutionname", ResManager.loadKDString("本组织本年多期数", "QuickAnalytiscService_4", "fi-bcm-formplugin"));
    }
}
