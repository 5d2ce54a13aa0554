/*
 * Keeps two pieces of static shared state: the set of extension formula numbers and a flag telling
 * whether inner custom functions are registered when sheet formulas are on.
 * reExternalFormulaResister rebuilds the set from ExternalFormulaLoader, and
 * getExcelNotSupportFormulas combines the set with V and REF.
 */
package kd.fi.bcm.business.formula.register;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 公式注册：扩展包的公式编码，以及表前公式是否注册内部自定义函数（启用 Excel 公式时）
 */
public class FormulaRegister {

    private static final Set<String> EXTERNAL = ConcurrentHashMap.newKeySet();

    private static volatile boolean innerForExcel;

    private FormulaRegister() {
    }

    /**
     * 按扩展公式配置重新注册扩展公式
     */
    public static void reExternalFormulaResister() {
        Set<String> numbers = ConcurrentHashMap.newKeySet();
        for (ExternalFormulaLoader.ExternalFormulaConfig cfg : ExternalFormulaLoader.getInstance().loadExternalFormulaConfig()) {
            // A formula map without a number adds the text "null".
            cfg.getFormulas().forEach(f -> numbers.add(String.valueOf(f.get("number"))));
        }
        // retainAll drops numbers that are no longer configured and addAll adds new ones. This
        // updates the shared set in place rather than replacing it, so the view from
        // getExternalFormulas follows the change.
        EXTERNAL.retainAll(numbers);
        EXTERNAL.addAll(numbers);
    }

    /**
     * 表前公式是否注册内部自定义函数
     */
    public static void changeInnerRegisterFormulas(boolean excelFormulaEnabled) {
        innerForExcel = excelFormulaEnabled;
    }

    /** 已注册的扩展公式编码 */
    public static Set<String> getExternalFormulas() {
        return Collections.unmodifiableSet(EXTERNAL);
    }

    /** Excel 不能计算的公式函数：取数 V、引用 REF 及扩展公式 */
    public static java.util.List<String> getExcelNotSupportFormulas() {
        // Returns a new mutable list on each call: V and REF first, then extension numbers in set
        // iteration order.
        java.util.List<String> names = new java.util.ArrayList<>(java.util.Arrays.asList("V", "REF"));
        names.addAll(EXTERNAL);
        return names;
    }

    public static boolean isInnerRegisterFormulas() {
        return innerForExcel;
    }
}
