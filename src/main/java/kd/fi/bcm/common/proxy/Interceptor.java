/*
 * Wraps a target in a JDK dynamic proxy that implements every interface of the target's class, its
 * superclasses and their superinterfaces. Each call goes through the handler: beforeTransation
 * runs first, then the real method on the target, then afterTransation. Both hooks receive the
 * same argument array.
 */
package kd.fi.bcm.common.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 方法拦截：为目标对象生成实现其全部接口的代理，每次调用前后交给处理器
 */
public class Interceptor {

	private final Object target;

	private final ITransationHandle handle;

	public Interceptor(Object target, ITransationHandle handle) {
		this.target = target;
		this.handle = handle;
	}

	public Object createProxy() {
		Set<Class<?>> interfaces = new LinkedHashSet<>();
		// Walks up the class chain, because getInterfaces returns only interfaces declared
		// directly on that class.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			collect(c, interfaces);
		}
		return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
				(proxy, method, args) -> {
					// Calls with no arguments arrive with null args; substituting an empty array
					// means the handlers always receive an array.
					Object[] params = args == null ? new Object[0] : args;
					handle.beforeTransation(method, params);
					try {
						Object result = method.invoke(target, params);
						handle.afterTransation(method, params);
						return result;
					} catch (InvocationTargetException e) {
						// Rethrows the target's own exception instead of the reflection wrapper.
						// afterTransation is not called in that case.
						throw e.getCause();
					}
				});
	}

	private static void collect(Class<?> type, Set<Class<?>> interfaces) {
		for (Class<?> i : type.getInterfaces()) {
			// Recursing only on newly added interfaces avoids walking the same superinterface
			// twice.
			if (interfaces.add(i)) {
				collect(i, interfaces);
			}
		}
	}
}
