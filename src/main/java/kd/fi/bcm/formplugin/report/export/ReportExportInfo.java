/*
 * Holds what goes into one export file: the keys of reports not yet compiled, the compiled reports
 * by key, and each template's filter-dimension combinations, plus optional page filters and a
 * report data type. The constructor turns null collections into empty ones. The getters return the
 * live collections, so the CSV exporter copies them before removing entries. Sheet counts are
 * derived from the two report collections.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个导出文件的内容：未编报表（键 财年|期间|组织|模板）、已编报表（键 -> 报表）、各模板的过滤维组合及报表数据类型
 */
public class ReportExportInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Callers split these keys on "|" and read the third segment as the organization.
	 */
	private List<String> unweavings;
	private Map<String, DynamicObject> weavings;
	private List<FilterDomainAnalyier> filterAnalyiers;
	/**
	 * Starts empty rather than null, and its setter keeps that rule.
	 */
	private List<FilterDomainAnalyier> pageFilterAnalyiers = new ArrayList<>(16);
	private String reportDataType;

	public ReportExportInfo(List<String> unweavings, Map<String, DynamicObject> weavings,
			List<FilterDomainAnalyier> filterAnalyiers) {
		// Null arguments become empty collections, so the counts start at zero. setUnweavings and
		// setWeavings do not do this, which is why the size methods still check for null.
		this.unweavings = unweavings == null ? new ArrayList<>(10) : unweavings;
		this.weavings = weavings == null ? new HashMap<>(16) : weavings;
		this.filterAnalyiers = filterAnalyiers == null ? new ArrayList<>(16) : filterAnalyiers;
	}

	public List<String> getUnweavings() {
		return unweavings;
	}

	public void setUnweavings(List<String> unweavings) {
		this.unweavings = unweavings;
	}

	public Map<String, DynamicObject> getWeavings() {
		return weavings;
	}

	public void setWeavings(Map<String, DynamicObject> weavings) {
		this.weavings = weavings;
	}

	public int getUnWeavingSize() {
		return unweavings == null ? 0 : unweavings.size();
	}

	public int getWeavingSize() {
		return weavings == null ? 0 : weavings.size();
	}

	/** 文件中的页签数：已编与未编报表之和 */
	public int getSheetSize() {
		// For example, 3 compiled and 2 uncompiled reports give 5 sheets.
		return getWeavingSize() + getUnWeavingSize();
	}

	public List<FilterDomainAnalyier> getFilterAnalyiers() {
		return filterAnalyiers;
	}

	public List<FilterDomainAnalyier> getPageFilterAnalyiers() {
		return pageFilterAnalyiers;
	}

	public void setPageFilterAnalyiers(List<FilterDomainAnalyier> pageFilterAnalyiers) {
		this.pageFilterAnalyiers = pageFilterAnalyiers == null ? new ArrayList<>(16) : pageFilterAnalyiers;
	}

	public String getReportDataType() {
		return reportDataType;
	}

	public void setReportDataType(String reportDataType) {
		this.reportDataType = reportDataType;
	}

	/**
	 * 一个模板的过滤维解析结果：每个组合（每维取一个成员，成员的 "dim" 为所属维度）导出一个页签
	 */
	public static class FilterDomainAnalyier implements Serializable {

		private static final long serialVersionUID = 1L;

		private final long templateid;
		private final String tempNum;
		/**
		 * Public and mutable, unlike the two final fields beside it.
		 */
		public List<List<JSONObject>> fitlers;

		public FilterDomainAnalyier(long templateid, String tempNum, List<List<JSONObject>> fitlers) {
			this.templateid = templateid;
			this.tempNum = tempNum;
			this.fitlers = fitlers;
		}

		public long getTemplateid() {
			return templateid;
		}

		public String getTempNum() {
			return tempNum;
		}
	}
}
