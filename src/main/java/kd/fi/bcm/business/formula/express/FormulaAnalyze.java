/*
 * Static helpers for general-ledger fetch formulas (ACCT, ACCTCF) that hold no state. They split
 * an account parameter, collect the outermost function calls of a formula text, and fill missing
 * org, book-type and currency arguments at the positions the formula definition gives. They also
 * map arguments to definition keys and look up the matching account book and accounting period by
 * query. fillAcctTypeParam changes the FunctionExpr's parameter list in place. The map built by
 * generalledgerQueryParams has the shape getCorrentPeriod reads, with year, period and periodtype
 * keys.
 */
package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总账取数公式（ACCT、ACCTCF）的参数分析：账簿、期间、科目与核算维度
 */
public class FormulaAnalyze {

    /**
     * Column list passed to queryOne: the book id and the ids of its org, book type, period type,
     * accounting system, account table, base currency and current period.
     */
    private static final String BOOK_FIELDS = "id,org.id,bookstype.id,periodtype.id,accountingsys.id,accounttable.id,basecurrency.id,curperiod.id";

    private FormulaAnalyze() {
    }

    /**
     * 组织在该账簿类型下的会计账簿；没有时为 null
     */
    public static DynamicObject getBookObject(Long orgId, Long bookstypeId) {
        // Org and book type must both match.
        return QueryServiceHelper.queryOne("gl_accountbook", BOOK_FIELDS,
                new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookstypeId)).toArray());
    }

    /**
     * 科目（或现金流量项目）参数拆开：第 0 项是科目编码或"[id,id]"，其后成对是核算维度类型编码与其值，
     * 值可为"a,b"、"[a,b]"（连续范围）或"@"（无值）。各项以"|"分隔，方括号内的"|"不分隔。
     */
    public static String[] getAccountOrAsstactTypeNumbers(String param) {
        List<String> parts = new ArrayList<>(8);
        StringBuilder part = new StringBuilder();
        // Bracket nesting depth. A '|' splits only at depth 0, and the brackets stay in the part
        // text, so 1001|D01|[a|b] gives [1001, D01, [a|b]].
        int depth = 0;
        for (char c : param.toCharArray()) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            if (c == '|' && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is always added, so the result has one element more than the top-level
        // separators. An empty param gives one empty string, and a trailing '|' gives an empty
        // last part.
        parts.add(part.toString().trim());
        return parts.toArray(new String[0]);
    }

    /**
     * 公式文本中最外层的函数（运算式中的各个函数，不含作参数的函数），按出现顺序；文本不是公式（例如总账科目组合）时为空
     */
    public static List<kd.fi.bcm.spread.formula.expr.FunctionExpr> analyticFun(String formula) {
        List<kd.fi.bcm.spread.formula.expr.FunctionExpr> funs = new ArrayList<>(4);
        // Null or blank text returns the empty list without parsing.
        if (formula == null || formula.trim().isEmpty()) {
            return funs;
        }
        try {
            collectFun(kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.parse(formula), funs);
        } catch (IllegalArgumentException e) {
            // A parse failure counts as not a formula, and the list is cleared so the result is
            // empty.
            funs.clear();
        }
        return funs;
    }

    /**
     * Descends only through binary-operation nodes, left before right, so functions come out in
     * text order. A function node is added without looking into its arguments, and other node
     * kinds add nothing. For example, ACCT(..)+ACCTCF(..)*2 gives [ACCT, ACCTCF].
     */
    private static void collectFun(Object expr, List<kd.fi.bcm.spread.formula.expr.FunctionExpr> funs) {
        if (expr instanceof kd.fi.bcm.spread.formula.expr.FunctionExpr) {
            funs.add((kd.fi.bcm.spread.formula.expr.FunctionExpr) expr);
        } else if (expr instanceof kd.fi.bcm.spread.formula.expr.BinaryOperationExpr) {
            kd.fi.bcm.spread.formula.expr.BinaryOperationExpr b = (kd.fi.bcm.spread.formula.expr.BinaryOperationExpr) expr;
            // The left side may be null. The right side is recursed into without a check; a null
            // there matches neither instanceof branch.
            if (b.getLeft() != null) {
                collectFun(b.getLeft(), funs);
            }
            collectFun(b.getRight(), funs);
        }
    }

    /**
     * 总账取数公式（ACCT、ACCTCF）中没写的组织、账簿类型、币别参数用给定的值补上（给定值为 null 的不补）；
     * 参数位置按公式定义（bcmformula/编码.json）中 number 为 org、accountbookstype、currency 的参数
     */
    public static void fillAcctTypeParam(kd.fi.bcm.spread.formula.expr.FunctionExpr expr, String org, String bookType, String currency) {
        String name = expr.getFuncionName();
        // The name check ignores case. Any other function is left unchanged.
        if (!"ACCT".equalsIgnoreCase(name) && !"ACCTCF".equalsIgnoreCase(name)) {
            return;
        }
        // Argument positions come from the formula definition loaded by function name. Without a
        // definition or its param list, nothing is filled.
        kd.fi.bcm.business.model.formula.Formula formula = kd.fi.bcm.business.util.ResourcesLoaderUtil.getFormulaByNumber(name);
        if (formula == null || formula.getParam() == null) {
            return;
        }
        // Pairs of definition number and fill value. A null fill value is skipped in the loop
        // below, so it neither pads nor fills.
        String[][] fills = {{"org", org}, {"accountbookstype", bookType}, {"currency", currency}};
        List<Object> params = expr.getParameters();
        for (int i = 0; i < formula.getParam().size(); i++) {
            Object number = formula.getParam().get(i).get("number");
            for (String[] fill : fills) {
                if (fill[0].equals(number) && fill[1] != null) {
                    // Pads the argument list with empty strings so the fill lands at its defined
                    // position even when trailing arguments were omitted. For example, with 3
                    // arguments and org at index 5, indexes 3, 4 and 5 are added empty, then index
                    // 5 is set.
                    while (params.size() <= i) {
                        params.add(new kd.fi.bcm.spread.formula.expr.StringExpr(""));
                    }
                    // Only an empty argument is replaced, and written values are kept. Because
                    // text() strips enclosing quotes, a written pair of empty quotes also counts
                    // as empty.
                    if (text(params.get(i)).isEmpty()) {
                        params.set(i, new kd.fi.bcm.spread.formula.expr.StringExpr(fill[1]));
                    }
                }
            }
        }
    }

    /**
     * 按公式定义的参数顺序取参数值：参数的 number（没有时为 name）-> 值（字符串去掉引号）
     */
    public static Map<String, Object> generalledgerQueryParams(List<Map<String, Object>> paramDefs, List<Object> values) {
        // Keys follow definition order. A definition with neither number nor name gets the key
        // "null", and a later definition with the same key overwrites the earlier value.
        Map<String, Object> params = new java.util.LinkedHashMap<>(16);
        for (int i = 0; i < paramDefs.size(); i++) {
            Object key = paramDefs.get(i).get("number") != null ? paramDefs.get(i).get("number") : paramDefs.get(i).get("name");
            // Definitions without a matching argument get an empty string. Arguments beyond the
            // definitions are ignored.
            params.put(String.valueOf(key), i < values.size() ? text(values.get(i)) : "");
        }
        return params;
    }

    /**
     * A StringExpr gives its value unchanged. Anything else uses its trimmed toString with one
     * enclosing pair of double quotes removed, so a quoted A01 becomes A01. A lone quote character
     * stays, because the length must be at least 2.
     */
    private static String text(Object param) {
        if (param instanceof kd.fi.bcm.spread.formula.expr.StringExpr) {
            return ((kd.fi.bcm.spread.formula.expr.StringExpr) param).getValue();
        }
        String s = param == null ? "" : param.toString().trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * 公式参数的年度（year）与期间（period）在期间类型（periodtype）下对应的会计期间；找不到时为 null
     */
    public static DynamicObject getCorrentPeriod(Map<String, Object> params) {
        Object year = params.get("year");
        Object period = params.get("period");
        // All three keys must be present. Values that are present but not numeric make the valueOf
        // calls below throw NumberFormatException.
        if (year == null || period == null || params.get("periodtype") == null) {
            return null;
        }
        // periodtype is parsed as a long, and year and period as trimmed integers, so a period of
        // " 3 " matches periodnumber 3.
        QFilter filter = new QFilter("periodtype", "=", Long.valueOf(String.valueOf(params.get("periodtype"))))
                .and(new QFilter("periodyear", "=", Integer.valueOf(String.valueOf(year).trim())))
                .and(new QFilter("periodnumber", "=", Integer.valueOf(String.valueOf(period).trim())));
        return QueryServiceHelper.queryOne("bd_period", "id,number,begindate,enddate", filter.toArray());
    }
}
