package kd.fi.bcm.common.util;

/**
 * 字符串工具
 */
public class BCMStringUtil {

    private BCMStringUtil() {
    }

    /**
     * 去掉末尾的 "/"（地址拼接前用），如 "http://host/ierp/" -> "http://host/ierp"
     */
    public static String deleteEndsStr(String str) {
        if (str == null) {
            return null;
        }
        String s = str.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
