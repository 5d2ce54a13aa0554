// Stand-in for the platform's Lang (kd.bos.lang): the languages; the demo user's is zh_CN.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /** The language tag: zh-CN, en-US, zh-TW. */
    public String getLangTag() {
        return name().replace('_', '-');
    }

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public java.util.Locale getLocale() {
        String[] parts = name().split("_");
        return new java.util.Locale(parts[0], parts[1]);
    }
}
