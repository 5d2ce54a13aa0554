/*
 * Calls business microservices through the platform dispatcher. invokeMcConvertService targets the
 * convert method of McConvertService in the fi cloud's bcm app, passing the context JSON as its
 * only argument.
 */
package kd.fi.bcm.common.msservice;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用微服务
 */
public class MsServiceHelper {

    private MsServiceHelper() {
    }

    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    /** 标准折算（mc 折算服务），参数为执行上下文 JSON；返回错误信息，成功为空 */
    public static String invokeMcConvertService(String ctxJson) {
        Object result = invokeService("fi", "bcm", "McConvertService", "convert", new Object[]{ctxJson});
        // A null result stays null, meaning success; any other result is turned into text with
        // toString.
        return result == null ? null : result.toString();
    }
}
