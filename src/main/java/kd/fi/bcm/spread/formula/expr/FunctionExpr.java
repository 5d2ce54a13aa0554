/*
 * Node for a function call holding its name and an ordered, mutable list of parameters typed as
 * plain objects. Both toString and output write name(p1,p2) with commas and no blanks. output
 * appends to a caller's StringBuffer and can format each parameter through a given function.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 函数调用：函数名(参数, ...)；参数为表达式
 */
public class FunctionExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String funcionName;
    /**
     * Never null; the list given to the constructor is kept, not copied, so changes made through
     * getParameters show up in the written text.
     */
    private final List<Object> parameters;

    public FunctionExpr(String funcionName, List<Object> parameters) {
        this.funcionName = funcionName;
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
    }

    public FunctionExpr(String funcionName, Object... parameters) {
        // Arrays.asList gives a fixed-size list, so it is wrapped in an ArrayList to let callers
        // add parameters.
        this(funcionName, new ArrayList<>(Arrays.asList(parameters)));
    }

    public String getFuncionName() {
        return funcionName;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    /**
     * 写出公式文本；paramWriter 为 null 时参数照原样写出，否则每个参数按它写
     */
    public void output(StringBuffer sb, java.util.function.Function<Object, String> paramWriter) {
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            Object p = parameters.get(i);
            // No brackets or quoting are added here; a StringExpr parameter quotes itself, so SUM
            // with A1 and the string x writes SUM(A1,"x").
            sb.append(i == 0 ? "" : ",").append(paramWriter == null ? String.valueOf(p) : paramWriter.apply(p));
        }
        sb.append(')');
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(parameters.get(i));
        }
        return sb.append(')').toString();
    }
}
