/*
 * Mutable bean for one editable area of an exported report section: the template area, the area
 * after export and the float ranges inside it, all null until set.
 */
package kd.fi.bcm.formplugin.disclosure.calculate.reportSection.dto;

import java.util.List;

/**
 * 报告章节导出的可编辑区域：模板上的原区域、导出后的区域、区域中各浮动范围（序列化为 JSON 交给章节）
 */
public class ReportSectionAreaInfo {

    private String originalArea;
    private String area;
    private List<String> floatAreas;

    public String getOriginalArea() {
        return originalArea;
    }

    public void setOriginalArea(String originalArea) {
        this.originalArea = originalArea;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public List<String> getFloatAreas() {
        return floatAreas;
    }

    public void setFloatAreas(List<String> floatAreas) {
        this.floatAreas = floatAreas;
    }
}
