/*
 * Holds shared formula constants.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 公式常量
 */
public class FormulaConstant {

    /**
     * 不在公式面板中列出、也没有公式向导的公式(小写编码)：表格自带的计算函数
     */
    public static final Set<String> IGNORFORMULAS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("if", "round", "abs")));

    /**
     * The private constructor stops instances from being created, because the class only holds
     * constants.
     */
    private FormulaConstant() {
    }
}
