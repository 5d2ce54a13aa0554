/*
 * Serializable bean of three strings, sceario, currentPeriod and exchangePeriod, filled through
 * setters without checks. Each stays null until set. The fixed serialVersionUID of 1 keeps
 * serialized forms readable while the fields stay the same.
 */
package kd.fi.bcm.common.config;

import java.io.Serializable;

/**
 * CM056 参数的上年同期设置：情景、当前期间及取数的期间
 */
public class SamePeriodLastYearVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sceario;

	private String currentPeriod;

	private String exchangePeriod;

	public String getSceario() {
		return sceario;
	}

	public void setSceario(String sceario) {
		this.sceario = sceario;
	}

	public String getCurrentPeriod() {
		return currentPeriod;
	}

	public void setCurrentPeriod(String currentPeriod) {
		this.currentPeriod = currentPeriod;
	}

	public String getExchangePeriod() {
		return exchangePeriod;
	}

	public void setExchangePeriod(String exchangePeriod) {
		this.exchangePeriod = exchangePeriod;
	}
}
