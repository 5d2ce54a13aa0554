// Stand-in for the platform's AbstractReportFormPlugin (kd.bos.report.plugin): base of report form plug-ins; the report filter's search runs verifyQuery, beforeQuery, the list query, afterQuery.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    private ReportQueryParam queryParam = new ReportQueryParam();

    /** The parameter of the last query (an empty one before any). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** false (or an exception) stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** Each cell of the report list, as it is packed for the client. */
    public void packageData(PackageDataEvent packageDataEvent) {
    }

    /** The rows of the report list before they are written to the export file. */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
            NumberFormatProvider numberFormatProvider) {
    }
}
