/*
 * Parses a formula text once and walks the expression tree, collecting every V call as a VT that
 * holds its arguments as strings. getPair hands back the text together with that list.
 * getFormulaToMemStr parses another formula text the same way and sorts its arguments into a
 * template number and a dimension-to-member map.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.ParseException;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 勾稽公式（一侧）中的取数公式：V("@TMP.模板编码","维度简码.成员编码",...)，按书写顺序逐个取出
 */
public class VTFormula {

    private static final String TEMPLATE_PREFIX = "@TMP.";

    private final String formula;
    private final List<IFormula> formulas = new ArrayList<>();

    /** 公式文本不能解析时抛出 ParseException */
    public VTFormula(String formula) {
        this.formula = formula;
        Expression expr;
        try {
            expr = ExcelFormulaPaserHelper.parse(formula);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException from the parser is rewrapped; other exceptions pass
            // through unchanged.
            throw new ParseException(e.getMessage(), e);
        }
        collect(expr);
    }

    private void collect(Object expr) {
        if (expr instanceof FunctionExpr) {
            FunctionExpr f = (FunctionExpr) expr;
            // Function names match case-insensitively, and a V call's arguments are not searched
            // further, so V calls nested inside a V are not collected.
            if ("V".equalsIgnoreCase(f.getFuncionName())) {
                List<Object> params = new ArrayList<>(f.getParameters().size());
                for (Object p : f.getParameters()) {
                    // String literals contribute their value; other argument expressions
                    // contribute their String.valueOf text.
                    params.add(p instanceof StringExpr ? ((StringExpr) p).getValue() : String.valueOf(p));
                }
                formulas.add(new VT(params));
            } else {
                f.getParameters().forEach(this::collect);
            }
        } else if (expr instanceof BinaryOperationExpr) {
            collect(((BinaryOperationExpr) expr).getLeft());
            collect(((BinaryOperationExpr) expr).getRight());
        }
    }

    /** 公式文本与其中的取数公式 */
    public Pair<String, List<IFormula>> getPair() {
        // The list is the instance's own, not a copy.
        return Pair.onePair(formula, formulas);
    }

    /** 一个取数公式（文本）引用的模板编码与 维度简码 -> 成员编码 */
    public FormulaWithTempMemStr getFormulaToMemStr(String vFormula) {
        FormulaWithTempMemStr result = new FormulaWithTempMemStr();
        // The argument is parsed independently of this instance, and a parse failure throws
        // ParseException.
        for (IFormula f : new VTFormula(vFormula).formulas) {
            ParamList params = f.getParamList();
            for (int i = 0; i < params.size(); i++) {
                String param = String.valueOf(params.get(i));
                if (param.startsWith(TEMPLATE_PREFIX)) {
                    // With several template references the last one wins; for example "@TMP.T01"
                    // sets T01.
                    result.tempNum = param.substring(TEMPLATE_PREFIX.length());
                } else {
                    String[] dimAndMemb = VFormula.splitDimAndMemb(param);
                    // Arguments that do not split into exactly two parts are dropped, and a
                    // repeated dimension keeps its later member.
                    if (dimAndMemb.length == 2) {
                        result.dimToMemNum.put(dimAndMemb[0], dimAndMemb[1]);
                    }
                }
            }
        }
        return result;
    }

    /** V 取数公式 */
    public static class VT implements IFormula {

        private static final long serialVersionUID = 1L;

        private final List<Object> params;

        public VT(List<Object> params) {
            this.params = params;
        }

        @Override
        public ParamList getParamList() {
            return new ParamList(params);
        }

        @Override
        public String getName() {
            return "V";
        }

        /** V("参数1","参数2",...) */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("V(");
            for (int i = 0; i < params.size(); i++) {
                // Example: arguments a and b give V("a","b").
                sb.append(i == 0 ? "" : ",").append('"').append(params.get(i)).append('"');
            }
            return sb.append(')').toString();
        }
    }

    /** 取数公式引用的模板编码与维度成员 */
    public static class FormulaWithTempMemStr {

        private String tempNum;
        /**
         * Insertion order follows argument order.
         */
        private final Map<String, String> dimToMemNum = new LinkedHashMap<>(8);

        /** 模板编码，没有引用模板时为 null */
        public String getTempNum() {
            return tempNum;
        }

        /** 维度简码 -> 成员编码（可修改） */
        public Map<String, String> getDimToMem_Num() {
            return dimToMemNum;
        }
    }
}
