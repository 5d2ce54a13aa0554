/*
 * Checks one formula parameter value and gives a failure message naming the parameter; build makes
 * a validator from its class.
 */
package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;

/**
 * 公式参数值的校验
 */
public interface IValidate<T> extends Serializable {

    /**
     * 值通过校验时返回 true
     */
    boolean validate(T value);

    /**
     * 校验不通过时的提示
     */
    String getMessage(String name);

    /**
     * Instantiation or access failures become an IllegalArgumentException whose message is the
     * class name.
     */
    static <T> IValidate<T> build(Class<? extends IValidate> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }
}
