/*
 * Supports the editor for a custom difference formula in a reconciliation template. The pack
 * methods build the JSON commands sent to the text control. changeVFuntionToNumber swaps factor
 * keys for formulas cached on the page and splits the result at its outermost comparison operator.
 * checkCanExcecuteDiff then validates the expression and the operator from that split. split and
 * depthAtEnd scan the text the same way: characters inside double quotes are ignored, and
 * parentheses are counted.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;

/**
 * 对账模板自定义差异公式：控件文本里的因子键换回 CVT("类别@编码") 因子，拆成左式、比较符、右式，并检查能否执行
 */
public class CheckedFormulaUtil {

    /** 控件文本中的因子键：cvtdiffformulacv 加五位小写字母或数字 */
    public static final String SIGN_PATTERN = "cvtdiffformulacv[a-z0-9]{5}";

    /**
     * Group 1 is the factor type before @ and group 2 the factor number after it. Example:
     * CVT("check@diff") gives check and diff.
     */
    private static final Pattern CVT_PATTERN = Pattern.compile("CVT\\(\"([^\"@]*)@([^\"]*)\"\\)");

    /**
     * These are the only check numbers accepted as reconciliation amount factors.
     */
    private static final Set<String> CHECK_FACTORS = new HashSet<>(Arrays.asList("diff", "myoc", "opoc", "diffitem1", "diffitem2", "absum", "basum"));

    /**
     * Two-character operators come before > and <, so >= is not split as > followed by =0.
     */
    private static final String[] COMPARES = { ">=", "<=", "<>", "!=", "=", ">", "<" };

    private CheckedFormulaUtil() {
    }

    /** 让控件送回其文本（customEvent getText） */
    public static JSONObject packGetText() {
        JSONObject data = new JSONObject();
        data.put("operate", "getText");
        return data;
    }

    /** 在光标处插入一个不可编辑的因子：sign 为因子键，value 为显示名 */
    public static JSONObject packAddTextNoEdit(String sign, String value) {
        JSONObject item = new JSONObject();
        item.put("sign", sign);
        item.put("name", value);
        JSONObject data = new JSONObject();
        data.put("operate", "addTextNoEdit");
        data.put("data", item);
        return data;
    }

    /**
     * 因子键换为缓存中的因子公式，返回 [FormulaBuilder（左式、比较符、右式），整个公式]
     */
    public static Object[] changeVFuntionToNumber(String text, IPageCache pageCache) {
        // The pattern is compiled on every call.
        Matcher m = Pattern.compile(SIGN_PATTERN).matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The key must have been cached when the factor was inserted; a missing entry means
            // the factor is stale, and a KDBizException is thrown.
            String formula = pageCache.get(m.group());
            if (formula == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式因子%s已失效，请重新选择。", "CheckedFormulaUtil_0", "fi-bcm-business", new Object[0]), m.group()));
            }
            // quoteReplacement stops $ or \ in the cached formula from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(formula));
        }
        m.appendTail(sb);
        String expr = sb.toString().trim();
        // Index 0 holds the FormulaBuilder and index 1 the full expression;
        // getFormulaFromObjectResult relies on this layout.
        return new Object[] { split(expr), expr };
    }

    /**
     * Reads index 1 of the array built by changeVFuntionToNumber.
     */
    public static String getFormulaFromObjectResult(Object[] resultList) {
        return (String) resultList[1];
    }

    /**
     * 差异公式能否执行：括号成对；因子只用对账金额（check@diff 等）、差异处理（diffmodetype@*）、借贷方（dc0/dc1）；
     * 结果须为差异处理，所以最外层不能是比较式，且至少用到一个差异处理或差额项因子。不能执行时 throwEx 抛出提示，否则返回 false
     */
    public static boolean checkCanExcecuteDiff(String expr, String comp, boolean throwEx) {
        String error = null;
        // The checks run in order: brackets first, then the comparison operator, then the factors.
        // Only the first error is reported.
        if (depthAtEnd(expr) != 0) {
            error = ResManager.loadKDString("公式括号不匹配，请检查公式。", "CheckedFormulaUtil_1", "fi-bcm-business", new Object[0]);
        } else if (comp != null && !comp.isEmpty()) {
            error = ResManager.loadKDString("公式结果须为差异处理，不能是比较式，请检查公式。", "CheckedFormulaUtil_2", "fi-bcm-business", new Object[0]);
        } else {
            boolean hasResult = false;
            Matcher m = CVT_PATTERN.matcher(expr);
            // The scan stops at the first unknown factor.
            while (m.find() && error == null) {
                String type = m.group(1);
                String number = m.group(2);
                if ("check".equals(type) && CHECK_FACTORS.contains(number)) {
                    // Amount factors are allowed, but only diffitem1 or diffitem2 count as a
                    // result. Example: CVT("check@diff")+CVT("check@myoc") passes the factor check
                    // but still fails because it has no difference handling.
                    hasResult |= number.startsWith("diffitem");
                } else if ("diffmodetype".equals(type) && !number.isEmpty()) {
                    hasResult = true;
                } else if (!(("dc0".equals(type) || "dc1".equals(type)) && type.equals(number))) {
                    error = String.format(ResManager.loadKDString("公式因子%s不存在，请检查公式。", "CheckedFormulaUtil_3", "fi-bcm-business", new Object[0]), m.group());
                }
            }
            if (error == null && !hasResult) {
                error = ResManager.loadKDString("公式中没有差异处理，请检查公式。", "CheckedFormulaUtil_4", "fi-bcm-business", new Object[0]);
            }
        }
        // With throwEx false the same checks only return a boolean, so callers can test a formula
        // without raising an error.
        if (error != null && throwEx) {
            throw new KDBizException(error);
        }
        return error == null;
    }

    /** 按最外层（括号和引号之外）的第一个比较符拆分；没有比较符时整个公式为左式 */
    private static FormulaBuilder split(String expr) {
        FormulaBuilder builder = new FormulaBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            // A double quote toggles quoted mode, so parentheses and operators inside quoted CVT
            // arguments are ignored.
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0) {
                for (String op : COMPARES) {
                    if (expr.startsWith(op, i)) {
                        // Example: CVT("check@diff")>=0 splits into the left side
                        // CVT("check@diff"), the operator >= and the right side 0.
                        builder.leftsb.append(expr, 0, i);
                        builder.compsb.append(op);
                        builder.rigntsb.append(expr.substring(i + op.length()));
                        return builder;
                    }
                }
            }
        }
        // Without a top-level operator the whole expression is the left side and the operator
        // stays empty, which is the form checkCanExcecuteDiff accepts.
        builder.leftsb.append(expr);
        return builder;
    }

    /**
     * Returns the final depth, or the first negative depth reached.
     */
    private static int depthAtEnd(String expr) {
        int depth = 0;
        boolean quoted = false;
        for (char c : expr.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
                // Stopping at the first negative depth catches a closing bracket before its
                // opening one: ")(" returns -1 instead of summing to 0.
                if (depth < 0) {
                    return depth;
                }
            }
        }
        return depth;
    }

    /** 公式的左式、比较符、右式 */
    public static class FormulaBuilder {
        private final StringBuilder leftsb = new StringBuilder();
        private final StringBuilder compsb = new StringBuilder();
        private final StringBuilder rigntsb = new StringBuilder();

        public StringBuilder getLeftsb() {
            return leftsb;
        }

        public StringBuilder getCompsb() {
            return compsb;
        }

        public StringBuilder getRigntsb() {
            return rigntsb;
        }
    }
}
