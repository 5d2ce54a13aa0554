/*
 * Shared reconciliation constants: the six custom dimension fields of a template used for
 * matching, the six used for the intercompany scope, and four distinct Long flags that mark why a
 * reconciliation context is controlled. Both field lists are read-only, so any attempt to change
 * them throws UnsupportedOperationException.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 对账常量
 */
public class CheckConstant {

    /** 对账模板的自定义维字段(对账维) */
    public static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(
            Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));

    /** 对账模板的自定义维字段(往来合并范围) */
    public static final List<String> PRESET_ELIM_DIMFIELDS = Collections.unmodifiableList(
            Arrays.asList("elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6"));

    /** 对账上下文的管控标记：组织已一体化提交 */
    public static final Long CHECKCONTEXT_CONTROL_ALLINONESUBMIT = 1L;
    /** 对账上下文的管控标记：分录状态未开启 */
    public static final Long CHECKCONTEXT_CONTROL_ENTRYSTATUS = 2L;
    /** 对账上下文的管控标记：组织没有对账模板 */
    public static final Long CHECKCONTEXT_CONTROL_NOTEMPLATE = 3L;
    /** 对账上下文的管控标记：情景版本已引用锁定 */
    public static final Long CHECKCONTEXT_CONTROL_SCENEVERSION = 4L;

    private CheckConstant() {
    }
}
