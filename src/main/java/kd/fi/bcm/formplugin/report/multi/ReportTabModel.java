/*
 * Wraps one tab's template and spread model together with the spread JSON and data strings the tab
 * shows. The constructor prefers values cached under the tab's key plus fixed suffixes and falls
 * back to the template's report JSON and data. setSpreadJson changes both only in memory until
 * cache() writes them back.
 */
package kd.fi.bcm.formplugin.report.multi;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 当前页签的报表模型：页签的缓存键、模板、表格模型，以及页签上使用的表格样式 json 与表格数据（默认取模板的报表样式与数据，
 * 调用 {@link #cache()} 后记在页面缓存中，切回页签时沿用）。
 */
public class ReportTabModel {

	private static final String SPREAD_JSON = "_tabspreadjson";
	private static final String SPREAD_DATA = "_tabspreaddata";

	private final IPageCache pageCache;
	private final String cacheKey;
	private final TemplateModel templateModel;
	private final SpreadManager spreadModel;
	private String spreadJson;
	private String data;

	public ReportTabModel(IPageCache pageCache, String cacheKey, TemplateModel templateModel, SpreadManager spreadModel) {
		this.pageCache = pageCache;
		this.cacheKey = cacheKey;
		this.templateModel = templateModel;
		this.spreadModel = spreadModel;
		// The keys combine the tab's cache key with a suffix, so each tab has its own pair of
		// entries.
		String json = pageCache.get(cacheKey + SPREAD_JSON);
		String cachedData = pageCache.get(cacheKey + SPREAD_DATA);
		// With no cached value and no template, the value stays null.
		this.spreadJson = json != null ? json : templateModel == null ? null : templateModel.getRptSpreadJson();
		this.data = cachedData != null ? cachedData : templateModel == null ? null : templateModel.getRptData();
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public TemplateModel getTemplateModel() {
		return templateModel;
	}

	public SpreadManager getSpreadModel() {
		return spreadModel;
	}

	public String getSpreadJson() {
		return spreadJson;
	}

	public String getData() {
		return data;
	}

	/**
	 * Both values are replaced together; a null clears one.
	 */
	public void setSpreadJson(String spreadJson, String data) {
		this.spreadJson = spreadJson;
		this.data = data;
	}

	/** 页签的表格样式与数据记到页面缓存 */
	public void cache() {
		// A null value removes its entry, so the next construction falls back to the template
		// instead of reading an old cached string.
		if (spreadJson == null) {
			pageCache.remove(cacheKey + SPREAD_JSON);
		} else {
			pageCache.put(cacheKey + SPREAD_JSON, spreadJson);
		}
		if (data == null) {
			pageCache.remove(cacheKey + SPREAD_DATA);
		} else {
			pageCache.put(cacheKey + SPREAD_DATA, data);
		}
	}
}
