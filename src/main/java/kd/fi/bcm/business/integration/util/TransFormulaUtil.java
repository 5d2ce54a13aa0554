/*
 * Turns a general-ledger account group into an ACCT formula string. Blank input gives an empty
 * string, and so does input whose part before the first "|" is not a plain account code.
 */
package kd.fi.bcm.business.integration.util;

import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 追溯明细中的总账科目组合（科目编码或 [id,id]，其后成对为核算维度类型与值，以 "|" 分隔）转成总账取数公式
 */
public class TransFormulaUtil {

    private static final int ACCT_PARAMS = 7;
    private static final int ACCOUNT_INDEX = 2;

    private TransFormulaUtil() {
    }

    /**
     * 科目组合 -> ACCT("","",科目组合,"","","","")，组织等参数联查时再补；不是科目组合时为空串
     */
    public static String transGLGroup2Acct(String glGroup) {
        if (glGroup == null || glGroup.trim().isEmpty()) {
            return "";
        }
        String group = glGroup.trim();
        // Only the text before the first "|" is checked. The pairs that follow it are kept
        // unchanged in the formula.
        String account = group.split("\\|")[0].trim();
        if (account.isEmpty() || !account.matches("[\\w.\\-\\[\\], ]+")) {
            return "";
        }
        FunctionExpr acct = new FunctionExpr("ACCT");
        // For the group "1001|X|Y", this builds seven string parameters. Index 2 holds the whole
        // trimmed group "1001|X|Y" and the other six are empty.
        for (int i = 0; i < ACCT_PARAMS; i++) {
            acct.getParameters().add(new StringExpr(i == ACCOUNT_INDEX ? group : ""));
        }
        return acct.toString();
    }
}
