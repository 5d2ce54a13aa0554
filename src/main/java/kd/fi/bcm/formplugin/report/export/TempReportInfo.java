/*
 * Gathers everything one batch export works from. The lists and maps are fixed at construction and
 * kept as given, not copied, so changes made through the getters are seen by every holder. Only
 * the organization info and the sheet total are set afterwards. The CSV export service reads
 * getExportInfos to build its files and getSize to mark progress complete.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;

/**
 * 一次批量导出的全部内容：各导出文件、模板分配（组织 -> 分配到的模板）、所有模板、导出组织及其 id、页面来源、页签总数
 */
public class TempReportInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ReportExportInfo> exportInfos;
	private final Map<Long, Set<Long>> allocaMap;
	private final Map<Object, DynamicObject> allTemps;
	private final Map<Long, DynamicObject> id2OrgDys;
	private final List<String> orgIds;
	private final ExportPageSourceEnum pageSource;
	private ReportMultiExportService.OrgInfo orgInfo;
	/**
	 * Stays 0 until setSize; the CSV export reports this value as the completed sheet count when
	 * it finishes.
	 */
	private int size;

	public TempReportInfo(List<ReportExportInfo> exportInfos, Map<Long, Set<Long>> allocaMap,
			Map<Object, DynamicObject> allTemps, Map<Long, DynamicObject> id2OrgDys, List<String> orgIds,
			ExportPageSourceEnum pageSource) {
		this.exportInfos = exportInfos;
		this.allocaMap = allocaMap;
		this.allTemps = allTemps;
		this.id2OrgDys = id2OrgDys;
		this.orgIds = orgIds;
		this.pageSource = pageSource;
	}

	public List<ReportExportInfo> getExportInfos() {
		return exportInfos;
	}

	public Map<Long, Set<Long>> getAllocaMap() {
		return allocaMap;
	}

	public Map<Object, DynamicObject> getAllTemps() {
		return allTemps;
	}

	public Map<Long, DynamicObject> getId2OrgDys() {
		return id2OrgDys;
	}

	public List<String> getOrgIds() {
		return orgIds;
	}

	public ExportPageSourceEnum getPageSource() {
		return pageSource;
	}

	public ReportMultiExportService.OrgInfo getOrgInfo() {
		return orgInfo;
	}

	public void setOrgInfo(ReportMultiExportService.OrgInfo orgInfo) {
		this.orgInfo = orgInfo;
	}

	/** 页签总数，用于进度 */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
