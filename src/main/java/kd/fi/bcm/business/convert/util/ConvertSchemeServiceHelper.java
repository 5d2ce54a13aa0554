/*
 * Reads one scheme row and copies its two audit-trail fields into a new BaseConvertFormula, which
 * is returned even when no row matches.
 */
package kd.fi.bcm.business.convert.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;

/**
 * 折算方案的基本设置（bcm_convertscheme：体系、合并方案、折算值与折算差额写入的审计线索）
 */
public class ConvertSchemeServiceHelper {

    private ConvertSchemeServiceHelper() {
    }

    /** 体系（合并方案 schemeId，0 为体系默认）的折算公式设置；没有设置时两个审计线索都为 null */
    public static BaseConvertFormula getBaseConvertFormula(long modelId, long schemeId) {
        BaseConvertFormula formula = new BaseConvertFormula();
        // queryOne expects at most one row for each model and scheme pair.
        DynamicObject row = QueryServiceHelper.queryOne("bcm_convertscheme", "convertaudittrial,cvtdiffaudittrial", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("cslscheme", "=", schemeId)});
        // Without a row the returned object is still non-null, so callers must check each field
        // for null.
        if (row != null) {
            formula.setConvertAudittrial(row.getString("convertaudittrial"));
            formula.setCvtDiffAudittrial(row.getString("cvtdiffaudittrial"));
        }
        return formula;
    }
}
