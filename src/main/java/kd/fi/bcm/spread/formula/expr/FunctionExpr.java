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
    private final List<Object> parameters;

    public FunctionExpr(String funcionName, List<Object> parameters) {
        this.funcionName = funcionName;
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
    }

    public FunctionExpr(String funcionName, Object... parameters) {
        this(funcionName, new ArrayList<>(Arrays.asList(parameters)));
    }

    public String getFuncionName() {
        return funcionName;
    }

    public List<Object> getParameters() {
        return parameters;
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
