/*
 * Appends the pieces of an XDM expression to a StringBuilder kept in the formula model's
 * conditions under "stringBuilder", creating it on first use. Calls therefore run in order: model
 * first, then methods, then generateFormulaExpression; for example, model M and method f with args
 * 1 give XDM('M').f(1).
 */
package kd.fi.bcm.business.script;

/**
 * 拓展数据模型（XDM）取数表达式的拼写：XDM('模型').方法(参数).方法(参数)...
 */
public class XdmExpressionGenerator {

    static final String STRING_BUILDER = "stringBuilder";

    private XdmExpressionGenerator() {
    }

    public static void appendXdmModel(CommonFormulaModel builder, String extModelNum) {
        expression(builder).append("XDM('").append(extModelNum).append("')");
    }

    public static void appendMethod(CommonFormulaModel builder, String method, String args) {
        expression(builder).append('.').append(method).append('(').append(args).append(')');
    }

    public static String generateFormulaExpression(CommonFormulaModel builder) {
        return expression(builder).toString();
    }

    private static StringBuilder expression(CommonFormulaModel builder) {
        StringBuilder sb = (StringBuilder) builder.getCondition(STRING_BUILDER);
        if (sb == null) {
            sb = new StringBuilder();
            builder.addCondition(STRING_BUILDER, sb);
        }
        return sb;
    }
}
