/*
 * Records in the thread cache, for the current request, which form an operation is logged against;
 * setCustFormIdForEPM stores the EPM form id and getCustFormId reads back whatever was stored.
 */
package kd.fi.bcm.common;

import kd.bos.cache.ThreadCache;

/**
 * 当前请求的自定义操作上下文：操作日志等记为哪个表单发起（记在请求结束即清的线程缓存中）
 */
public class CustOperationContexts {

    /** 从EPM(Excel插件)发起的操作记到的表单 */
    public static final String EPM_FORM_ID = "bcm_epmclient";

    private static final String CUST_FORM_ID = "CustOperationContexts_custFormId";

    private CustOperationContexts() {
    }

    public static void setCustFormIdForEPM() {
        ThreadCache.put(CUST_FORM_ID, EPM_FORM_ID);
    }

    public static String getCustFormId() {
        return ThreadCache.get(CUST_FORM_ID);
    }
}
