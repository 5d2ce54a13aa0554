/*
 * Prepares formula text for a text control. packUpdateTextWithHide builds the control command from
 * caller data. rebuildFormula turns factor keys found by CheckedFormulaUtil.SIGN_PATTERN back into
 * the {"key","display name"} form. It uses the page cache entries keyed by the factor key and by
 * the key plus "name".
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;

/**
 * 公式文本控件：控件显示的文本中，因子写作 {"因子键","显示名"}；页面缓存里 因子键 -> 因子公式，因子键name -> 显示名
 */
public class FormulaServiceHelper {

    private FormulaServiceHelper() {
    }

    /**
     * 控件命令（operate/data）加上要隐藏的按钮；没有命令时为更新文本
     */
    public static JSONObject packUpdateTextWithHide(JSONObject data, String hideBtns) {
        JSONObject result = new JSONObject(data);
        // putIfAbsent keeps any operate and data the caller already set; only hide is overwritten
        // every time.
        result.putIfAbsent("operate", "updateText");
        result.putIfAbsent("data", "");
        result.put("hide", hideBtns);
        return result;
    }

    /**
     * 控件送回的文本（因子以因子键写出）重建为控件显示的文本：每个缓存中的因子键换为 {"因子键","显示名"}，
     * 没有缓存显示名的因子显示其公式
     */
    public static String rebuildFormula(String text, IPageCache pageCache) {
        // A new Pattern is compiled on each call.
        Matcher m = Pattern.compile(CheckedFormulaUtil.SIGN_PATTERN).matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String sign = m.group();
            String formula = pageCache.get(sign);
            // Keys without a cached formula get no replacement, so appendReplacement and
            // appendTail copy them unchanged into the result.
            if (formula == null) {
                continue;
            }
            String name = pageCache.get(sign + "name");
            // quoteReplacement stops '$' or '\' in names or formulas from being read as group
            // references. Example: key F1 with name Revenue becomes {"F1","Revenue "}, with one
            // space before the closing quote.
            m.appendReplacement(sb, Matcher.quoteReplacement("{\"" + sign + "\",\"" + (name == null ? formula : name) + " \"}"));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
