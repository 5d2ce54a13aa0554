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
}
