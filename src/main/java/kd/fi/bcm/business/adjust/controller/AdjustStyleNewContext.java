/*
 * Carries the model, scenario, year and period fixed at construction, plus a source page and a
 * write-permission flag set afterwards, for the page style controllers to read.
 */
package kd.fi.bcm.business.adjust.controller;

import kd.fi.bcm.common.enums.adjust.AdjustSrcPageControlEnum;

/**
 * 分录页面显示样式的上下文：体系、情景、年、期，来源页面，以及是否有写权限
 */
public class AdjustStyleNewContext {

	private final long modelId;
	private final long scenarioId;
	private final long yearId;
	private final long periodId;
	private AdjustSrcPageControlEnum srcPage;
	/**
	 * Defaults to false, so until setDataPerm(true) is called, AdjustShowStyleNewController treats
	 * the page as read-only.
	 */
	private boolean dataPerm;

	public AdjustStyleNewContext(long modelId, long scenarioId, long yearId, long periodId) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
	}

	public long getModelId() {
		return modelId;
	}

	public long getScenarioId() {
		return scenarioId;
	}

	public long getYearId() {
		return yearId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public AdjustSrcPageControlEnum getSrcPage() {
		return srcPage;
	}

	public void setSrcPage(AdjustSrcPageControlEnum srcPage) {
		this.srcPage = srcPage;
	}

	/** 有写权限 */
	public boolean isDataPerm() {
		return dataPerm;
	}

	public void setDataPerm(boolean dataPerm) {
		this.dataPerm = dataPerm;
	}
}
