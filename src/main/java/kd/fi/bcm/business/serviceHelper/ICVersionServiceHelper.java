package kd.fi.bcm.business.serviceHelper;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * 往来版本
 */
public class ICVersionServiceHelper {

	/**
	 * 开启体系的往来版本（CM060 参数置为开启，开启后不能关闭）
	 */
	public static void openICVersion(long modelId) {
		ParamSettingServiceHelper.save(modelId, ConfigEnum.CM060.getNumber(), (v) -> Boolean.TRUE);
	}
}
