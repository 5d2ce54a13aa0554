/*
 * Holds one expression text and the value computed for it. setResult stores the value and sets the
 * calculated flag, so a result of null still counts as calculated.
 */
package kd.fi.bcm.business.formula.express;

/**
 * 一个待计算的表达式及其计算结果（计算前为 null）
 */
public class ExpressStatus {

	private final String express;
	private Object result;
	private boolean calculated;

	public ExpressStatus(String express) {
		this.express = express;
	}

	public String getExpress() {
		return express;
	}

	public Object getResult() {
		return result;
	}

	public boolean isCalculated() {
		return calculated;
	}

	public void setResult(Object result) {
		this.result = result;
		this.calculated = true;
	}
}
