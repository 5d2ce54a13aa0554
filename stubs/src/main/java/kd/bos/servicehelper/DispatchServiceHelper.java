// Stand-in for the platform's DispatchServiceHelper (kd.bos.servicehelper): calls a micro service in process, on the class kd.<cloud>.<app>.service.<Service>Impl.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = "kd." + cloudId + "." + appId + ".service." + serviceName + "Impl";
        Object service;
        try {
            service = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("stand-in: micro service not deployed: " + appId + "/" + serviceName);
        }
        int count = params == null ? 0 : params.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(String.valueOf(cause));
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage());
                }
            }
        }
        throw new KDException("stand-in: " + serviceName + " has no method " + methodName);
    }
}
