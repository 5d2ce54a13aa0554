package kd.fi.bcm.business.innertrade.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;

/**
 * 内部交易报表帮助类
 */
public class IntrReportHelper {

    private IntrReportHelper() {
    }

    /**
     * 维度成员按显示方式显示：编码、名称、或 "编码 名称"
     */
    /** mode 为显示方式的值(IntrDimDisplayModeEnum.value) */
    public static String getDisplayName(String number, String name, String mode) {
        return getDisplayName(number, name, IntrDimDisplayModeEnum.getEnumByValue(mode));
    }

    public static String getDisplayName(String number, String name, IntrDimDisplayModeEnum mode) {
        if (mode == IntrDimDisplayModeEnum.NUMBER) {
            return number;
        }
        if (mode == IntrDimDisplayModeEnum.NUMBERANDNAME) {
            return number + " " + name;
        }
        return name;
    }

    /**
     * 拓展维模型(编码)所属的拓展维分组编码；模型不存在时为 null
     */
    public static String getGroupNumByModelNum(Long modelId, String extModelNum) {
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", extModelNum)});
        return extModel == null ? null : extModel.getString("extendsgroup.number");
    }
}
