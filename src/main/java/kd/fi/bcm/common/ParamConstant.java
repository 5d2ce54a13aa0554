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
}
