// Stand-in for the platform's RequestContext (kd.bos.context): who is signed in: the demo user (id 2, "demo") of the demo account.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public String getUserId() {
        return "2";
    }

    public long getCurrUserId() {
        return 2L;
    }

    public String getUserName() {
        return "demo";
    }

    public String getAccountId() {
        return "demo";
    }

    public String getTenantId() {
        return "demo";
    }

    /**
     * Fixed here; the platform returns the signed-in user's current organization.
     */
    public long getOrgId() {
        return 3L;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getLoginIP() {
        return "localhost";
    }

    /** Client the user signed in from (the stand-in is used as the web client). */
    public String getClient() {
        return "web";
    }

    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }
}
