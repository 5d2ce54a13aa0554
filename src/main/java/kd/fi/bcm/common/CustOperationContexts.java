package kd.fi.bcm.common;

/**
 * 当前线程的自定义操作上下文：操作日志等记为哪个表单发起
 */
public class CustOperationContexts {

    /** 从EPM(Excel插件)发起的操作记到的表单 */
    public static final String EPM_FORM_ID = "bcm_epmclient";

    /**
     * Each thread has its own value, which stays null until setCustFormIdForEPM runs on that same
     * thread.
     */
    private static final ThreadLocal<String> CUST_FORM_ID = new ThreadLocal<>();

    private CustOperationContexts() {
    }

    public static void setCustFormIdForEPM() {
        CUST_FORM_ID.set(EPM_FORM_ID);
    }

    public static String getCustFormId() {
        return CUST_FORM_ID.get();
    }
}
