package kd.fi.bcm.common;

/**
 * 计算参数常量
 */
public class ParamConstant {

    /**
     * 合并过程：合并报表
     */
    public static final String MergeProcess = "EIRpt";

    private ParamConstant() {
    }

    /** 报表过程（组织报表与其调整） */
    public static final java.util.List<String> RptProcess = java.util.Collections.unmodifiableList(java.util.Arrays.asList("IRpt", "RAdj"));

    /** 折算后报表过程（组织报表与其调整） */
    public static final java.util.List<String> ERptProcess = java.util.Collections.unmodifiableList(java.util.Arrays.asList("EIRpt", "ERAdj"));
}
