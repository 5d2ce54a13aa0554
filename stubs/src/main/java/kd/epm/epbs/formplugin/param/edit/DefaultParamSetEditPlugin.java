// Stand-in for the sibling base library's DefaultParamSetEditPlugin (kd.epm.epbs.formplugin.param.edit): the default parameter edit page.
package kd.epm.epbs.formplugin.param.edit;

public class DefaultParamSetEditPlugin extends ParamSetEditOperation {

    public long getModelId() {
        return getParamSettingModel().getModelId();
    }
}
