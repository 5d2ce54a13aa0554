/*
 * Points a form show parameter at the formula picker for a given formula, and lower-cases formula
 * text while leaving quoted segments untouched.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.Locale;

import kd.bos.form.FormShowParameter;
import kd.fi.bcm.business.model.formula.Formula;

/**
 * 打开公式向导页面的公共处理
 */
public class ShowFormulaUtil {

    private ShowFormulaUtil() {
    }

    /**
     * 公式的通用向导：公式选择页面，定位到该公式（编码、名称、参数说明）；专用向导由调用方另设页面
     */
    public static void selectGuidePage(Formula formula, FormShowParameter parameter, long modelId) {
        // This overwrites any form id already on the parameter, so a caller that wants a special
        // wizard page must set its own form id after this call.
        parameter.setFormId("bcm_formulapicker");
        parameter.setCustomParam("formulanumber", formula.getNumber());
        parameter.setCustomParam("formulaname", formula.getName());
        parameter.setCustomParam("formulaparam", formula.getParam());
        parameter.setCustomParam("KEY_MODEL_ID", modelId);
    }

    /**
     * 公式的函数名等转小写，双引号内的文字（成员编码等）保持原样：V("Account.A01") -> v("Account.A01")
     */
    public static String formula2LowerCase(String formula) {
        if (formula == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(formula.length());
        boolean quoted = false;
        for (char ch : formula.toCharArray()) {
            // The quote character flips the flag before it is appended, and quotes have no case,
            // so both quotes pass through unchanged; for V("A") the opening quote sets quoted, A
            // is kept, and the closing quote clears it.
            if (ch == '"') {
                quoted = !quoted;
            }
            // Locale.ENGLISH makes the result independent of the server locale. If a quote is
            // never closed, the rest of the string keeps its case.
            result.append(quoted ? ch : String.valueOf(ch).toLowerCase(Locale.ENGLISH));
        }
        return result.toString();
    }
}
