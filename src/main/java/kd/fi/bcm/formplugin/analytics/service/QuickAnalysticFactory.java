/*
 * Maps a quick-analysis type key to a service implementation, returning a new instance on every
 * call, so services never share state through the factory.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.exception.KDBizException;

public class QuickAnalysticFactory {
    /**
     * Keys are matched case-sensitively against the exact strings below, so "Period" and "PERIOD"
     * differ. A null type throws NullPointerException from the string switch. Any unlisted key
     * throws KDBizException with the key in its message.
     */
    public static IQuickAnalyticsService newInstance(String type) {
        IQuickAnalyticsService quickAnalyticsService = null;
        switch (type){
            case "ORG":
                quickAnalyticsService = new OrgsYearPeriodQuickAnalytiscService();
                break;
            case "ORG_PERIOD":
                quickAnalyticsService = new OrgsYearPeriodsQuickAnalytiscService();
                break;
            case "ORG_YEAR":
                quickAnalyticsService = new OrgsYearsPeriodQuickAnalytiscService();
                break;
            case "ORG_YEAR_PERIOD":
                quickAnalyticsService = new OrgsYearsPeriodsQuickAnalytiscService();
                break;
            case "Period":
                quickAnalyticsService = new OrgYearPeriodsQuickAnalytiscService();
                break;
            case "Year":
                quickAnalyticsService = new OrgYearsPeriodQuickAnalytiscService();
                break;
            case "YEAR_PERIOD":
                quickAnalyticsService =  new OrgYearsPeriodsQuickAnalytiscService();
                break;
            // LINK_TRACE_TYPE and CURRENT are the same values those services assign to type when
            // naming a solution, so a stored type leads back to its service.
            case "LINK_TRACE_TYPE":
                quickAnalyticsService =  new LinkDataTraceAnalyticsService();
                break;
            case "CURRENT":
                quickAnalyticsService  = new CurrentOrgYearPeriodQuickAnalytiscService();
                break;
            default:

                throw new KDBizException(String.format("unsupoorted type %s",type));
        }
        return quickAnalyticsService;
    }
}
