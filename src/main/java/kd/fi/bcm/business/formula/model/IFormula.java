/*
 * Contract for one parsed formula call. The default id is a name-based UUID hashed from the UTF-8
 * bytes of toString, so equal text always gives the same id. The default name is the implementing
 * class's simple name in upper case.
 */
package kd.fi.bcm.business.formula.model;

import java.io.Serializable;

import kd.fi.bcm.business.formula.param.ParamList;

/**
 * 公式文本中解析出的一个公式（函数调用）
 */
public interface IFormula extends Serializable {

    /** 公式的参数，按书写顺序 */
    ParamList getParamList();

    /** 公式的标识（同一公式文本的标识相同），勾稽报告按它定位点击的公式 */
    default String getUUID() {
        return java.util.UUID.nameUUIDFromBytes(toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }

    /** 公式名（函数名，大写） */
    default String getName() {
        return getClass().getSimpleName().toUpperCase(java.util.Locale.ENGLISH);
    }
}
