/*
 * Caches the formula maps of all extension packages, flattened in package order, in a volatile
 * field. The list is loaded on the first getFormulas call and replaced as a whole by
 * redoReadConfig, so readers see either the old list or the new one.
 */
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公式配置：扩展包登记的公式（ExternalFormulaLoader 读取），重新读取后生效
 */
public class FormulaConfig {

    private static final FormulaConfig INSTANCE = new FormulaConfig();

    private volatile List<Map> formulas;

    private FormulaConfig() {
    }

    public static FormulaConfig getInstance() {
        return INSTANCE;
    }

    /**
     * 重新读取公式配置
     */
    public void redoReadConfig() {
        List<Map> list = new ArrayList<>(16);
        for (ExternalFormulaLoader.ExternalFormulaConfig cfg : ExternalFormulaLoader.getInstance().loadExternalFormulaConfig()) {
            list.addAll(cfg.getFormulas());
        }
        // The field is assigned only after the list is complete, so no reader gets a partly built
        // list.
        formulas = list;
    }

    /** 配置的公式（每个一个 map：number 等），第一次使用时读取 */
    public List<Map> getFormulas() {
        if (formulas == null) {
            redoReadConfig();
        }
        return formulas;
    }

    /** 登记的公式编码（小写） */
    public java.util.Set<String> getFormulaNumberSet() {
        java.util.Set<String> numbers = new java.util.HashSet<>(16);
        for (Map formula : getFormulas()) {
            Object number = formula.get("number");
            // Maps without a number are skipped, and numbers differing only in case collapse into
            // one entry.
            if (number != null) {
                numbers.add(number.toString().toLowerCase(java.util.Locale.ENGLISH));
            }
        }
        return numbers;
    }

    /** 登记的公式列表（同 getFormulas） */
    public List<Map> getFormulaList() {
        return getFormulas();
    }
}
