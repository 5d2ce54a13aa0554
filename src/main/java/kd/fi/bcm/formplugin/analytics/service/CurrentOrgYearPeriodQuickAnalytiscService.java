/*
 * Quick-analytics service that leaves row and column dimension building empty and only names the
 * solution with a localized caption, setting the inherited type to CURRENT, which is the key the
 * factory maps back to this class.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.analytics.vo.SolutionParams;

/**
 * 本组织本年本期数
 */
public class CurrentOrgYearPeriodQuickAnalytiscService extends BaseQuickAnalyticsService {

    public static final String TYPE = "YEAR_PERIOD";

    @Override
    public void buildRowDimForSolution(SolutionParams solutionParams) {

    }

    @Override
    public void buildColDimForSolution(SolutionParams solutionParams) {

    }

    @Override
    public void buildSolutionName(DynamicObject solutionDy) {
        this.type = "CURRENT";
        solutionDy.set("solutionname", ResManager.loadKDString("本组织本年本期数", "AbstractMultiReportPlugin_285", "fi-bcm-formplugin"));
    }

}
