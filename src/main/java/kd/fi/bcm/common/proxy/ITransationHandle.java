/*
 * Hooks that Interceptor's proxy calls on either side of each call on the target.
 */
package kd.fi.bcm.common.proxy;

import java.lang.reflect.Method;

/**
 * 代理调用前后的处理；args 可在调用前修改
 */
public interface ITransationHandle {

	void beforeTransation(Method method, Object[] args);

	void afterTransation(Method method, Object[] args);
}
