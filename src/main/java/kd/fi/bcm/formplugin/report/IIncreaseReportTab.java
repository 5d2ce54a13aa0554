/*
 * Implementations take the postman for the report being opened and show it as another tab on the
 * open page.
 */
package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * 已打开的报表填报页：再次打开报表时在页面上增加页签，而不是新开页面
 */
public interface IIncreaseReportTab {

    void increaseReportTab(AbstractReportPostman postman);
}
