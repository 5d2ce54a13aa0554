/*
 * Turns formula text into a tree of Expression nodes by recursive descent over one string and a
 * shared read position. parse strips an optional leading =, starts at the loosest level and fails
 * if any text is left over. Each level calls the next tighter one for its operands: comparison,
 * then &, then + and -, then * and /, then unary sign and ^, then primary for strings, brackets,
 * names and function calls. Blanks are skipped before every operator check, so spaces between
 * tokens are ignored. Errors are thrown as IllegalArgumentException with the position in the text.
 */
package kd.fi.bcm.spread.formula;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 表格公式的解析：函数调用、"字符串"、名称/单元格引用/数字、括号与 + - * / ^ &amp; 比较运算，开头的 = 可有可无
 */
public class ExcelFormulaPaserHelper {

    /**
     * Formula without its leading = and outer blanks; pos is the next unread index and only moves
     * forward.
     */
    private final String text;
    private int pos;

    private ExcelFormulaPaserHelper(String text) {
        this.text = text;
    }

    public static Expression parse(String formula) {
        // A null formula becomes empty text, which then fails in primary with an unexpected-end
        // error.
        String f = formula == null ? "" : formula.trim();
        if (f.startsWith("=")) {
            f = f.substring(1);
        }
        ExcelFormulaPaserHelper p = new ExcelFormulaPaserHelper(f);
        Expression e = p.comparison();
        // Trailing blanks are allowed, but anything else left over is an error, such as the second
        // ) in (A1)).
        p.skipBlank();
        if (p.pos < p.text.length()) {
            throw new IllegalArgumentException("formula: unexpected '" + p.text.charAt(p.pos) + "' at " + p.pos + " in " + formula);
        }
        return e;
    }

    /**
     * 最外层的最后一个函数：公式本身是函数时就是它，是运算式时从右往左找；没有时为 null
     */
    public static FunctionExpr getOuterLastFunction(String formula) {
        return outerLast(parse(formula));
    }

    /**
     * Looks right before left and never into function arguments: A1+SUM(B1)*2 parses as
     * A1+(SUM(B1)*2), whose right side has 2 on its right, so SUM(B1) on its left is returned. A
     * unary sign has a null left, which yields null.
     */
    private static FunctionExpr outerLast(Expression e) {
        if (e instanceof FunctionExpr) {
            return (FunctionExpr) e;
        }
        if (e instanceof BinaryOperationExpr) {
            FunctionExpr right = outerLast(((BinaryOperationExpr) e).getRight());
            return right != null ? right : outerLast(((BinaryOperationExpr) e).getLeft());
        }
        return null;
    }

    /**
     * Two-character operators are listed before =, < and > so that <= is not read as < followed by
     * a stray =. Chains group to the left: A<B=C is (A<B)=C.
     */
    private Expression comparison() {
        Expression left = concat();
        String op;
        while ((op = operator("<>", "<=", ">=", "=", "<", ">")) != null) {
            left = new BinaryOperationExpr(op, left, concat());
        }
        return left;
    }

    /**
     * & binds looser than + and -, so A&B+C concatenates A with B+C.
     */
    private Expression concat() {
        Expression left = additive();
        while (operator("&") != null) {
            left = new BinaryOperationExpr("&", left, additive());
        }
        return left;
    }

    /**
     * Left-associative: A-B-C builds (A-B)-C.
     */
    private Expression additive() {
        Expression left = term();
        String op;
        while ((op = operator("+", "-")) != null) {
            left = new BinaryOperationExpr(op, left, term());
        }
        return left;
    }

    private Expression term() {
        Expression left = unary();
        String op;
        while ((op = operator("*", "/")) != null) {
            left = new BinaryOperationExpr(op, left, unary());
        }
        return left;
    }

    /**
     * A sign applies to a whole unary, and ^ binds tighter than the sign, so -2^2 becomes -(2^2)
     * with a null left operand. ^ chains to the left (2^3^2 is (2^3)^2), and its operand is a
     * primary, so 2^-1 is rejected.
     */
    private Expression unary() {
        String op = operator("-", "+");
        if (op != null) {
            return new BinaryOperationExpr(op, null, unary());
        }
        Expression left = primary();
        while (operator("^") != null) {
            left = new BinaryOperationExpr("^", left, primary());
        }
        return left;
    }

    private Expression primary() {
        skipBlank();
        if (pos >= text.length()) {
            throw new IllegalArgumentException("formula: unexpected end of " + text);
        }
        char c = text.charAt(pos);
        // Either quote starts a string; which quote was used is not kept, as StringExpr writes
        // back with double quotes.
        if (c == '"' || c == '\'') {
            return string(c);
        }
        if (c == '(') {
            pos++;
            Expression inner = comparison();
            expect(')');
            return inner;
        }
        // Any run of name characters is taken whole, so numbers like 1.5 and references like
        // Sheet1!$A$1:B2 become one NameExpr.
        int start = pos;
        while (pos < text.length() && isNameChar(text.charAt(pos))) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("formula: unexpected '" + c + "' at " + pos + " in " + text);
        }
        String name = text.substring(start, pos);
        skipBlank();
        // Blanks between a name and ( are skipped, so SUM (A1) is still a function call.
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            List<Object> params = new ArrayList<>();
            skipBlank();
            // An empty list gives a call with no parameters; otherwise arguments are full
            // comparisons split by commas, so F(,1) fails on the empty first argument.
            if (pos < text.length() && text.charAt(pos) == ')') {
                pos++;
                return new FunctionExpr(name, params);
            }
            do {
                params.add(comparison());
            } while (operator(",") != null);
            expect(')');
            return new FunctionExpr(name, params);
        }
        return new NameExpr(name);
    }

    /**
     * Starts on the opening quote; a doubled quote inside stands for one quote, so 'it''s' gives
     * it's. Reaching the end without a closing quote throws.
     */
    private StringExpr string(char quote) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) {
                if (pos < text.length() && text.charAt(pos) == quote) {
                    sb.append(quote);
                    pos++;
                } else {
                    return new StringExpr(sb.toString());
                }
            } else {
                sb.append(c);
            }
        }
        throw new IllegalArgumentException("formula: unclosed string in " + text);
    }

    /**
     * Letters and digits are taken in the Unicode sense, so names in any script are accepted.
     */
    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '!' || c == '$' || c == ':' || c == '#' || c == '@';
    }

    /**
     * Tries the candidates in the given order and consumes the first that matches at pos; with no
     * match pos stays after the skipped blanks and null is returned.
     */
    private String operator(String... ops) {
        skipBlank();
        for (String op : ops) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private void expect(char c) {
        skipBlank();
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw new IllegalArgumentException("formula: '" + c + "' expected at " + pos + " in " + text);
        }
        pos++;
    }

    private void skipBlank() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
