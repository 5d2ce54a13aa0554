// Stand-in for the sibling base library's PsResultModel (kd.epm.epbs.business.paramsetting.model): the value an edit page saves.
package kd.epm.epbs.business.paramsetting.model;

public class PsResultModel {
    private Object params;

    public PsResultModel(Object params) {
        this.params = params;
    }

    public Object getParams() {
        return params;
    }
}
