/*
 * String cleanup helpers. remove deletes invisible characters anywhere in the text, trim strips
 * whitespace and invisible characters only at the two ends, and deleteEndsStr drops trailing
 * slashes.
 */
package kd.fi.bcm.common.util;

/**
 * 字符串工具
 */
public class BCMStringUtil {

    private BCMStringUtil() {
    }

    /**
     * 去掉不可见的字符（不换行空格、零宽字符、控制字符），null 为空串；用于比较从 Excel 读入的文本
     */
    public static String remove(String str) {
        if (str == null) {
            return "";
        }
        // \p{Cntrl} also matches tab, CR and LF, so line breaks are removed as well.
        return str.replaceAll("[\\u00A0\\u200B-\\u200D\\uFEFF\\p{Cntrl}]", "");
    }

    /**
     * 去掉首尾空白及不可见字符（不换行空格、零宽字符），null 为 null；用于粘贴、回传的单元格文本
     */
    public static String trim(String str) {
        if (str == null) {
            return null;
        }
        // \s in Java covers only ASCII whitespace, hence the explicit no-break space and
        // zero-width ranges.
        return str.replaceAll("^[\\s\\u00A0\\u200B-\\u200D\\uFEFF]+|[\\s\\u00A0\\u200B-\\u200D\\uFEFF]+$", "");
    }

    /**
     * 去掉末尾的 "/"（地址拼接前用），如 "http://host/ierp/" -> "http://host/ierp"
     */
    public static String deleteEndsStr(String str) {
        if (str == null) {
            return null;
        }
        String s = str.trim();
        // Loops so that repeated trailing slashes all go; "a//" gives "a".
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
