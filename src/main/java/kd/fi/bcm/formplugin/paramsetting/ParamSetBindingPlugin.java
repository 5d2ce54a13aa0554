/*
 * Backs the parameter-binding dialog by reading a serialized ParamSettingModel from the form's
 * custom parameters and branching on its number (CM031, CM012, CM030 or CM060). When new data is
 * created and when fields change, it enables, disables, shows or hides the dependent fields. For
 * CM060, a change to true is first checked against the OLAP store and then confirmed, and the
 * answer comes back through confirmCallBack under the id open_ic_version. Pressing btnok performs
 * the side effect: for CM031 it creates a missing OC currency member, and for CM060 it opens the
 * IC version.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.annotation.AppMark;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * 参数绑定类型插件
 */
@AppMark
public class ParamSetBindingPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive events from the OK button.
        this.addClickListeners("btnok");
    }

    public final ParamSettingModel getParamSettingModel() {
        // Deserializes a fresh copy on every call, so each handler works from the parameter as
        // passed in and nothing is cached between events. If the parameter is absent, an empty
        // model is returned, and its number matches none of the ConfigEnum branches because the
        // constant is always the receiver of equals.
        String paramsettingModel = (String) this.getView().getFormShowParameter().getCustomParam("epbs_paramsetting_model");
        if (paramsettingModel != null) {
            return (ParamSettingModel) ObjectSerialUtil.deSerializedBytes(paramsettingModel);
        }
        return new ParamSettingModel();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ParamSettingModel paramSettingModel = getParamSettingModel();
        // For CM031 and CM060 the stored value is a Boolean. Once it is true, params is locked so
        // the switch cannot be turned back off here, and a null value is treated as off.
        if (ConfigEnum.CM031.getNumber().equals(paramSettingModel.getNumber())) {
            Boolean data = (Boolean) paramSettingModel.getParamsWithDateType();
            if (data != null && data) {
                this.getView().setEnable(false, "params");
            }
        } else if (ConfigEnum.CM012.getNumber().equals(paramSettingModel.getNumber())) {
            JSONObject data = (JSONObject) paramSettingModel.getParamsWithDateType();
            // For CM012 the stored value is a JSON object, and periodstatus is shown only while
            // its params flag is true.
            this.getView().setVisible(data.getBoolean("params"), "periodstatus");
        } else if (ConfigEnum.CM030.getNumber().equals(paramSettingModel.getNumber())) {
            JSONObject data = (JSONObject) paramSettingModel.getParamsWithDateType();
            // For CM030, ismerge is hidden while the stored config flag is true, which is the
            // inverse of the CM012 rule.
            this.getView().setVisible(!data.getBoolean("config"), "ismerge");
        } else if (ConfigEnum.CM060.getNumber().equals(paramSettingModel.getNumber())) {
            Boolean data = (Boolean) paramSettingModel.getParamsWithDateType();
            if (data != null && data) {
                this.getView().setEnable(false, "params");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ParamSettingModel paramSettingModel = getParamSettingModel();
        if (ConfigEnum.CM012.getNumber().equals(paramSettingModel.getNumber())) {
            if (name.equals("params")) {
                // Repeats the CM012 visibility rule live, using the first change-set entry's new
                // value.
                this.getView().setVisible((Boolean) e.getChangeSet()[0].getNewValue(), "periodstatus");
            }
        }
        if (ConfigEnum.CM030.getNumber().equals(paramSettingModel.getNumber())) {
            if (name.equals("config")) {
                this.getView().setVisible(!(Boolean) e.getChangeSet()[0].getNewValue(), "ismerge");
            }
        }
        if (ConfigEnum.CM060.getNumber().equals(paramSettingModel.getNumber())) {
            // This branch tests only whether the first change-set entry's new value, cast to
            // Boolean, is true, and does not check the property name.
            if ((Boolean) e.getChangeSet()[0].getNewValue()) {
                if (!OlapServiceHelper.canOpenIcVersion(paramSettingModel.getModelId())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前多维库版本不支持开启，请升级多维库版本后再开启。", "OlapServiceHelper_22", "fi-bcm-business", new Object[0])));
                    // Resetting params to false fires propertyChanged again, but that value is
                    // false and so stops at the check above; the return also skips the
                    // confirmation.
                    this.getModel().setValue("params", false);
                    return;
                }
                // The Yes/No answer is handled asynchronously in confirmCallBack; until then
                // params stays true on the form.
                this.getView().showConfirm(String.format(ResManager.loadKDString("参数开启后无法关闭，请谨慎操作。", "ParamSetBindingPlugin_1", "fi-bcm-business", new Object[0])), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("open_ic_version"));

            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("open_ic_version".equals(event.getCallBackId())) {
            // Yes keeps params true and No writes false. A false write re-enters propertyChanged
            // and stops at the true check, so no second prompt appears.
            this.getModel().setValue("params", event.getResult() == MessageBoxResult.Yes);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            ParamSettingModel paramSettingModel = getParamSettingModel();
            if (ConfigEnum.CM031.getNumber().equals(paramSettingModel.getNumber())) {
                long modelId = paramSettingModel.getModelId();
                // Model id 0 means no model is bound. The CM031 flag is read from the persisted
                // setting, not from this form.
                if (modelId != 0 && ParamSettingServiceHelper.getBoolean(modelId, ConfigEnum.CM031.getNumber())) {
                    // 操作币成员不存在时补建
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and(new QFilter("number", "=", CurrencyEnum.OC.getNumber()));
                    // Because the OC member is created only when the query finds none, pressing OK
                    // repeatedly creates it at most once per model.
                    boolean exists = QueryServiceHelper.exists("bcm_currencymembertree", qFilter.toArray());
                    if (!exists) {
                        DimensionServiceHelper.createCurrencyMember(
                                modelId,
                                MemberReader.findModelNumberById(modelId),
                                CurrencyEnum.OC.getNumber(),
                                CurrencyEnum.OC.getName(),
                                this.getClass().getName());
                    }
                }
            } else if (ConfigEnum.CM060.getNumber().equals(paramSettingModel.getNumber())) {
                long modelId = paramSettingModel.getModelId();
                if (modelId != 0) {
                    // Uses the value currently on the form, so an answer of No in the confirmation
                    // leaves the IC version unopened.
                    if ((Boolean) this.getModel().getValue("params")) {
                        ICVersionServiceHelper.openICVersion(paramSettingModel.getModelId());
                    }
                }
            }
        }
    }
}
