/*
 * Routes Excel add-in calls by method name to handler classes loaded through reflection. License
 * checks are answered directly by ExcelSerivce; other names are looked up in the handler map.
 * Integration methods are called as static methods taking the param map, while template methods
 * are called on an action constructed from that map. Unknown names and reflection failures become
 * KDBizException, and a handler's own runtime exceptions pass through unchanged.
 */
package kd.fi.bcm.formplugin.excel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Excel插件接口分发：按方法名调用对应的处理。集成对象取静态方法(入参为 param)，模板类方法先以 param 构造动作再调用。
 */
public class ExcelDispatcher {

    /**
     * Single shared instance; the handler map is filled once in the constructor and only read
     * afterwards.
     */
    private static final ExcelDispatcher INSTANCE = new ExcelDispatcher();
    private static final String INTEGRATION = "kd.fi.bcm.formplugin.excel.action.ExcelIntegrationAction";
    private static final String TEMPLATE = "kd.fi.bcm.formplugin.excel.action.ExcelTemplateAction";

    /** 方法名 -> 处理类 */
    private final Map<String, String> handlers = new HashMap<>(16);

    /**
     * Lookups are case-sensitive, so "GetTemplateList" matches but "getTemplateList" does not.
     */
    private ExcelDispatcher() {
        handlers.put("getIntegrationObjects", INTEGRATION);
        handlers.put("getIntegrationProperties", INTEGRATION);
        handlers.put("getTemplateWithCatalog", TEMPLATE);
        handlers.put("GetTemplateList", TEMPLATE);
        handlers.put("GetTemplateDetail", TEMPLATE);
        handlers.put("getReportGjStatus", TEMPLATE);
    }

    public static ExcelDispatcher getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public Object invoke(Map<String, Object> params) {
        String methodName = (String) params.get(ExcelConstant.METHOD_NAME);
        Object param = params.get(ExcelConstant.PARAM);
        // License method names match regardless of case, and the app id falls back to "cm".
        if ("checkLicense".equalsIgnoreCase(methodName) || "checkDataSetLicense".equalsIgnoreCase(methodName)) {
            Object appId = params.get(ExcelConstant.APP_ID);
            return new ExcelSerivce().checkLicense(appId == null ? "cm" : appId.toString());
        }
        String handler = handlers.get(methodName);
        if (handler == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的方法：%s。", "ExcelDispatcher_0", "fi-bcm-formplugin"), methodName));
        }
        // A param that is not a map, including null, becomes an empty map so every handler
        // receives a map.
        Map<String, Object> args = param instanceof Map ? (Map<String, Object>) param : new HashMap<>(0);
        try {
            Class<?> cls = Class.forName(handler);
            if (INTEGRATION.equals(handler)) {
                // Null target because integration handlers are static; the class needs a public
                // static method of this name taking a Map.
                return cls.getMethod(methodName, Map.class).invoke(null, args);
            }
            // Template handlers need a public constructor taking a Map and a public no-argument
            // method named after the call.
            Object action = cls.getConstructor(Map.class).newInstance(args);
            Method method = cls.getMethod(methodName);
            return method.invoke(action);
        } catch (InvocationTargetException e) {
            // A runtime cause is rethrown as is; any other cause is wrapped with its string form.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            // A missing class, method or constructor, or a failed access, is reported as an
            // unsupported method.
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的方法：%s。", "ExcelDispatcher_0", "fi-bcm-formplugin"), methodName));
        }
    }
}
