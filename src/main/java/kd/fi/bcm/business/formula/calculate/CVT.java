/*
 * Formula node for CVT that holds its parsed parameters and writes itself back as formula text.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * CVT：对账模板差异公式的因子，参数为“类别@编码”，例如 check@diff（对账差异）、diffmodetype@2.1（差异处理）、dc0@dc0
 */
public class CVT implements IFormula {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "CVT";

    private final ParamList paramList;

    public CVT(ParamList paramList) {
        this.paramList = paramList;
    }

    @Override
    public ParamList getParamList() {
        return paramList;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /** 公式文本：CVT("类别@编码") */
    @Override
    public String toString() {
        // Only the first parameter is written, wrapped in quotes, so parameters {"check@diff"}
        // give CVT("check@diff").
        return NAME + "(\"" + paramList.get(0) + "\")";
    }
}
