/*
 * Template detail for the Excel add-in: whether the template is a dimension report, its extend
 * areas, and its view, page and filter dimensions.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * 给 Excel 插件的模板明细：是否维度报表、拓展区域信息与视点、页面、过滤维度
 */
public class TemplateDetail {

    private boolean dimReport;
    /**
     * Final and created empty, so it is never null and has no setter; callers add entries to the
     * returned list directly.
     */
    private final List<ExtendInfo> extendInfos = new ArrayList<>();
    /**
     * Unlike the extend list, the three dimension lists start null and are replaced whole by their
     * setters.
     */
    private List<Dimension> viewDimensions;
    private List<Dimension> pageDimensions;
    private List<Dimension> filterDimensions;

    public boolean isDimReport() { return dimReport; }
    public void setDimReport(boolean dimReport) { this.dimReport = dimReport; }
    public List<ExtendInfo> getExtendInfos() { return extendInfos; }
    public List<Dimension> getViewDimensions() { return viewDimensions; }
    public void setViewDimensions(List<Dimension> viewDimensions) { this.viewDimensions = viewDimensions; }
    public List<Dimension> getPageDimensions() { return pageDimensions; }
    public void setPageDimensions(List<Dimension> pageDimensions) { this.pageDimensions = pageDimensions; }
    public List<Dimension> getFilterDimensions() { return filterDimensions; }
    public void setFilterDimensions(List<Dimension> filterDimensions) { this.filterDimensions = filterDimensions; }
}
