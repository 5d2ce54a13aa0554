// Stand-in for the sibling base library's ParamSetEditOperation (kd.epm.epbs.formplugin.param.edit): the edit page of one parameter
// (custom param "epbs_paramsetting_model" = the serialized ParamSettingModel): fills the page from the saved value, and on "btnok"
// validates, saves the page's values (ParamSettingServiceHelper), returns them to the parent and closes.
package kd.epm.epbs.formplugin.param.edit;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class ParamSetEditOperation extends AbstractFormPlugin {

    public static final String PARAM_MODEL = "epbs_paramsetting_model";

    public ParamSettingModel getParamSettingModel() {
        String text = (String) getView().getFormShowParameter().getCustomParam(PARAM_MODEL);
        return text == null ? new ParamSettingModel() : (ParamSettingModel) ObjectSerialUtil.deSerializedBytes(text);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setParams();
    }

    /** Fills the page's header fields from the saved value (a switch goes to "params"). */
    @SuppressWarnings("unchecked")
    protected void setParams() {
        Object saved = getParamSettingModel().getParamsWithDateType();
        if (saved instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) saved).entrySet()) {
                IDataEntityProperty p = getModel().getProperty(e.getKey());
                if (p != null && !(p instanceof DynamicCollectionProperty)) {
                    getModel().setValue(e.getKey(), e.getValue());
                }
            }
        } else if (saved != null && getModel().getProperty("params") != null) {
            getModel().setValue("params", saved);
        }
    }

    /** The page's header field values (references by id). */
    protected PsResultModel getCustomParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        DynamicObject data = getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty || "id".equals(p.getName())) {
                continue;
            }
            Object v = data.get(p);
            params.put(p.getName(), p instanceof DynamicComplexProperty && v != null ? ((DynamicObject) v).getPkValue() : v);
        }
        return new PsResultModel(params);
    }

    protected boolean validateMustInput() {
        return true;
    }

    /** After the value is saved (the page's own records). */
    protected void afterSave() {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey()) && validateMustInput()) {
            ParamSettingModel model = getParamSettingModel();
            Object params = getCustomParams().getParams();
            ParamSettingServiceHelper.save(model.getModelId(), model.getNumber(), old -> params);
            afterSave();
            getView().returnDataToParent(params);
            getView().close();
        }
    }
}
