/*
 * Logs the app, model, calling class and permission item, then runs a supplied action that yields
 * a ResultBox. A null result or a runtime exception is turned into a ResultBox.
 */
package kd.fi.bcm.formplugin;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 以某个权限项执行一次业务操作：记录操作的应用、体系、发起插件与权限项，异常转为失败结果。
 */
public class MethodOpProxy {

    private static final Log log = LogFactory.getLog(MethodOpProxy.class);

    private final String appId;
    private final String modelNum;
    private final Class<?> caller;
    private final String permItem;

    /**
     * Private, so instances come only from createInstance.
     */
    private MethodOpProxy(String appId, String modelNum, Class<?> caller, String permItem) {
        this.appId = appId;
        this.modelNum = modelNum;
        this.caller = caller;
        this.permItem = permItem;
    }

    public static MethodOpProxy createInstance(String appId, String modelNum, Class<?> caller, String permItem) {
        return new MethodOpProxy(appId, modelNum, caller, permItem);
    }

    public ResultBox executeWithResult(Supplier<ResultBox> action) {
        log.info("MethodOpProxy: app=" + appId + ", model=" + modelNum + ", caller=" + caller.getName() + ", item=" + permItem);
        try {
            ResultBox result = action.get();
            // A null result is replaced by ResultBox.of().
            return result == null ? ResultBox.of() : result;
        } catch (RuntimeException e) {
            log.error(e);
            return ResultBox.of().add(ThrowableHelper.toString(e));
        }
    }
}
