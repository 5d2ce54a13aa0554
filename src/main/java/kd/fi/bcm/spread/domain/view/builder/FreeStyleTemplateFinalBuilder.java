/*
 * Fills a report's SpreadManager from the one stored in a template's rptData, replacing its sheets
 * and areas.
 */
package kd.fi.bcm.spread.domain.view.builder;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 由模板生成报表表格：把模板保存的表样（rptdata 的页签与区域）放到报表的表格上。
 * 这是最简形式：不按行列维度重新展开成员，表样单元格上的成员原样沿用。
 */
public class FreeStyleTemplateFinalBuilder {

    private final SpreadManager sm;
    private final TemplateModel templateModel;

    public FreeStyleTemplateFinalBuilder(SpreadManager sm, TemplateModel templateModel) {
        this.sm = sm;
        this.templateModel = templateModel;
    }

    /**
     * 生成报表；loadData、calcFormula 为是否同时取数、算公式，唯一的调用方（未生成过报表时先生成表样）都不要，这里也不做
     */
    public void doBuildReport(boolean loadData, boolean calcFormula) {
        String rptData = templateModel.getRptData();
        // With no stored rptData, the report is left as it is.
        if (rptData == null || rptData.isEmpty()) {
            return;
        }
        SpreadManager template = JsonSerializerUtil.toSpreadManager(rptData);
        // Sheets and areas are cleared before the template's are added, so nothing from an earlier
        // build remains. The report's name, filter and years are not touched.
        sm.getBook().getSheets().clear();
        sm.getBook().getSheets().addAll(template.getBook().getSheets());
        sm.getPositionInfos().clear();
        sm.getPositionInfos().addAll(template.getPositionInfos());
    }
}
