/*
 * A schedule step's parameter page: it reads the saved config that the plan passes in through the
 * form show parameter, and when confirmed it hands back its config and the chosen scene.
 */
package kd.fi.bcm.task.common;

import kd.bos.form.IFormView;
import kd.fi.bcm.task.DispatchParamKeyConstant;

/**
 * 调度方案执行操作的参数子页面：页面打开时读入已保存的配置，确认时交回配置与情景
 */
public interface IScheduleSubPage {

    IFormView getView();

    /**
     * 子页面配置(json)，由调度方案传入
     */
    String sendConfig();

    /**
     * 所选情景id，未选为0
     */
    Long sendScene();

    /**
     * 获取调度方案传入的已保存配置，没有时为null
     */
    default String getConfigFromFormShowParameter() {
        // The value is read from the custom parameter under subPageConfig; a missing one gives
        // null, not the text null.
        Object config = getView().getFormShowParameter().getCustomParam(DispatchParamKeyConstant.subPageConfig);
        return config == null ? null : config.toString();
    }
}
