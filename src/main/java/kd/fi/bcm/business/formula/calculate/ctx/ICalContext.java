/*
 * Minimal context contract: the model number plus named extra properties.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

/**
 * 公式计算上下文：体系与固定维度成员，及按名称存取的附加属性
 */
public interface ICalContext {

    String getModelNum();

    void setProperty(String key, Object value);

    <T> T getProperty(String key);
}
