/*
 * Immutable holder of the process number. When it is null, the v formula adds no Process filter.
 */
package kd.fi.bcm.business.invest.sheet.formula;

/**
 * 底稿取数公式的参数：取数的过程(模板的过程)
 */
public class InvFormulaParam {

    private final String processNumber;

    public InvFormulaParam(String processNumber) {
        this.processNumber = processNumber;
    }

    public String getProcessNumber() {
        return processNumber;
    }
}
