/*
 * Turns formula text into rewritten text plus the recognized formula objects it contained.
 * ExcelFormulaPaserHelper builds the expression tree. encode walks that tree, replacing each
 * recognized call with the encoder's next code and collecting the created formula, while parse2
 * lists non-numeric operands instead. Codes and list positions follow the order in which encode
 * visits calls.
 */
package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.fi.bcm.business.formula.calculate.CVT;
import kd.fi.bcm.business.formula.calculate.XGetColSum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 公式解析：找出公式文本中认识的公式（函数名不分大小写），按出现顺序返回；
 * 返回的文本中这些公式以编码器给的编码代替，其余部分照原样
 */
public class ExpressParser {

    /**
     * Keys are upper-case function names; a name not registered here is kept as ordinary function
     * text.
     */
    private static final Map<String, Function<ParamList, IFormula>> FORMULAS = new HashMap<>(4);

    static {
        FORMULAS.put(XGetColSum.NAME, XGetColSum::new);
        FORMULAS.put(CVT.NAME, CVT::new);
    }

    public Pair<String, List<IFormula>> parse(String formula, EncoderService encoder) {
        List<IFormula> formulas = new ArrayList<>();
        String text = encode(ExcelFormulaPaserHelper.parse(formula), encoder, formulas);
        return Pair.onePair(text, formulas);
    }

    /**
     * 公式的运算数（函数、字符串、名称），按出现顺序；数字是常量，不列出
     */
    public List<Expression> parse2(String formula, EncoderService encoder) {
        List<Expression> operands = new ArrayList<>();
        collectOperands(ExcelFormulaPaserHelper.parse(formula), operands);
        return operands;
    }

    private void collectOperands(Expression expr, List<Expression> operands) {
        if (expr instanceof BinaryOperationExpr) {
            BinaryOperationExpr b = (BinaryOperationExpr) expr;
            // A null left side is a unary operator, which contributes only its right operand.
            if (b.getLeft() != null) {
                collectOperands(b.getLeft(), operands);
            }
            collectOperands(b.getRight(), operands);
        } else if (!(expr instanceof NameExpr && ((NameExpr) expr).getName().matches("\\d+(\\.\\d+)?%?"))) {
            // Number literals such as 12, 3.5 or 10% never reach here. Function calls are added
            // whole, without descending into their arguments.
            operands.add(expr);
        }
    }

    private String encode(Object expr, EncoderService encoder, List<IFormula> formulas) {
        if (expr instanceof FunctionExpr) {
            FunctionExpr fun = (FunctionExpr) expr;
            Function<ParamList, IFormula> creator = FORMULAS.get(fun.getFuncionName().toUpperCase(Locale.ENGLISH));
            if (creator != null) {
                List<Object> params = new ArrayList<>(fun.getParameters().size());
                for (Object p : fun.getParameters()) {
                    // Arguments of a recognized call are flattened to text: a string literal's
                    // value, a bare name, or the argument's string form. Nested calls inside them
                    // are therefore not encoded separately.
                    params.add(p instanceof StringExpr ? ((StringExpr) p).getValue() : p instanceof NameExpr ? ((NameExpr) p).getName() : String.valueOf(p));
                }
                IFormula f = creator.apply(new ParamList(params));
                formulas.add(f);
                return encoder.nextCode();
            }
            // Unrecognized functions are rebuilt with each argument encoded, so recognized calls
            // inside them are still replaced.
            StringJoiner sj = new StringJoiner(",", fun.getFuncionName() + "(", ")");
            for (Object p : fun.getParameters()) {
                sj.add(encode(p, encoder, formulas));
            }
            return sj.toString();
        }
        if (expr instanceof BinaryOperationExpr) {
            // 运算数本身是运算式时加括号，保持原来的运算顺序
            BinaryOperationExpr b = (BinaryOperationExpr) expr;
            // The right operand is encoded before the left. So in CVT("a")+CVT("b"), the call with
            // "b" is added to the list and gets a code first.
            String right = operand(b.getRight(), encoder, formulas);
            return b.getLeft() == null ? b.getOperator() + right : operand(b.getLeft(), encoder, formulas) + b.getOperator() + right;
        }
        return String.valueOf(expr);
    }

    private String operand(Object expr, EncoderService encoder, List<IFormula> formulas) {
        String text = encode(expr, encoder, formulas);
        // Parentheses are added even where precedence would not need them, so a product on the
        // left of a sum is still wrapped.
        return expr instanceof BinaryOperationExpr ? "(" + text + ")" : text;
    }
}
