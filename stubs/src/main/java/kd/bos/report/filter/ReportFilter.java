// Stand-in for the platform's ReportFilter (kd.bos.report.filter): the filter panel of a report form; search runs the report query.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportFilter extends Control {

    /**
     * Runs the query as the platform does: a parameter with one filter item per field of the form (a multi-select
     * reference field too, with its picked records),
     * verifyQuery (false or a business exception, shown as an error, stops it), beforeQuery, each
     * report list of the form queries its rows, afterQuery.
     */
    public void search() {
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        for (IFormPlugin p : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (p instanceof AbstractReportFormPlugin) {
                plugins.add((AbstractReportFormPlugin) p);
            }
        }
        ReportQueryParam param = new ReportQueryParam();
        IDataModel model = getModel();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName()) && (!(p instanceof ICollectionProperty) || p instanceof MulBasedataProp)) {
                Object value = model.getValue(p.getName());
                if (p instanceof MulBasedataProp) {
                    DynamicObjectCollection picked = new DynamicObjectCollection();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        picked.add(row.getDynamicObject("fbasedataid"));
                    }
                    value = picked;
                }
                param.getFilter().addFilterItem(p.getName(), value);
            }
        }
        try {
            for (AbstractReportFormPlugin p : plugins) {
                p.setQueryParam(param);
                if (!p.verifyQuery(param)) {
                    return;
                }
            }
            for (AbstractReportFormPlugin p : plugins) {
                p.beforeQuery(param);
            }
            FormView fv = view.getService(FormView.class);
            for (String key : fv.controlKeys(ReportList.class)) {
                ((ReportList) view.getControl(key)).query(param, plugins);
            }
            for (AbstractReportFormPlugin p : plugins) {
                p.afterQuery(param);
            }
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
        }
    }
}
