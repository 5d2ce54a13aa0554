/*
 * Formula node for XGETCOLSUM that stores the parameters parsed from the formula text and hands
 * them back through getParamList.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * XGETCOLSUM：拓展数据模型某数据字段按范围汇总。参数：模型、字段、七个上下文维度（"简码.成员"），
 * 可选的包含范围与排除范围
 */
public class XGetColSum implements IFormula {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "XGETCOLSUM";

    private final ParamList paramList;

    public XGetColSum(ParamList paramList) {
        this.paramList = paramList;
    }

    @Override
    public ParamList getParamList() {
        return paramList;
    }
}
