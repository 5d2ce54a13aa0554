package kd.fi.bcm.business.linkquery;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.dataentity.resource.ResManager;

/** Builds the show parameters of the formula trace form (bcm_formulalist, plug-in FormulaList). */
public final class LinkFormulaUtil {
    public static final String FORMULA_LIST = "bcm_formulalist";

    private LinkFormulaUtil() {
    }

    /**
     * @param dataTraceJson the {@link kd.fi.bcm.business.integrationnew.model.DataTraceFrom} as JSON ("datatrace")
     * @param ids           model and dimension ids of the cell plus its "memberMap" ("ids")
     * @param traceInfo     the member combination text shown for middle-library sources ("traceinfo")
     */
    public static FormShowParameter getLinkQueryParameter(String dataTraceJson, String org, String year, String period,
            Map<String, Object> ids, String traceInfo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORMULA_LIST);
        parameter.setCaption(ResManager.loadKDString("数据追溯", "LinkFormulaUtil_0", "fi-bcm-business"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("datatrace", dataTraceJson);
        parameter.setCustomParam("org", org);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.setCustomParam("traceinfo", traceInfo);
        return parameter;
    }

    /**
     * New-style link of the formulas of one function (the group key, upper case) with the template each row resolved:
     * V and REF rows give the report link parameters of {@link LinkQueryUtil#getLinkParam} (the cell's "memberMap"
     * completed by the V formula's "short number.member" parameters, "tem" set to the row's template), ACCT and ACCTCF
     * rows give the show parameters of the general-ledger report with the formula's parameters; other functions give none.
     */
    @SuppressWarnings("unchecked")
    public static java.util.List<?> getLinkPageParam(String function, kd.fi.bcm.common.PairList<String, Long> formulas,
            Map<String, Object> commParam) {
        java.util.List<Object> params = new java.util.ArrayList<>();
        for (kd.fi.bcm.common.Pair<String, Long> pair : formulas) {
            // Only the first function parsed from each formula is used.
            java.util.List<kd.fi.bcm.spread.formula.expr.FunctionExpr> funs = kd.fi.bcm.business.formula.express.FormulaAnalyze.analyticFun(pair.p1);
            // Formulas that parse into no function are skipped without a result.
            if (funs.isEmpty()) {
                continue;
            }
            java.util.List<Object> values = funs.get(0).getParameters();
            if ("V".equals(function) || "REF".equals(function)) {
                // commParam must hold "model"; a missing value fails to parse.
                long modelId = Long.parseLong(String.valueOf(commParam.get("model")));
                // A copy, so the caller's memberMap is never changed.
                Map<String, String> dimMap = new java.util.HashMap<>();
                if (commParam.get("memberMap") != null) {
                    dimMap.putAll((Map<String, String>) commParam.get("memberMap"));
                }
                if ("V".equals(function)) {
                    Map<String, String> short2Number = kd.fi.bcm.common.cache.MemberReader.getDimensionShortNumber2NumberMap(
                            kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
                    for (Object value : values) {
                        // String parameters are unwrapped; any other parameter is used via
                        // String.valueOf.
                        String[] dimMemb = kd.fi.bcm.business.formula.model.VFormula.splitDimAndMemb(
                                value instanceof kd.fi.bcm.spread.formula.expr.StringExpr ? ((kd.fi.bcm.spread.formula.expr.StringExpr) value).getValue() : String.valueOf(value));
                        // Only "short.member" parameters with a known short number override the
                        // cell's member. E.g. "E.C01" sets the dimension with short number E to
                        // C01; other parameters are ignored.
                        if (dimMemb.length == 2 && short2Number.containsKey(dimMemb[0])) {
                            dimMap.put(short2Number.get(dimMemb[0]), dimMemb[1]);
                        }
                    }
                }
                Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(modelId, dimMap, null);
                // A row with no link parameters is dropped.
                if (linkParam != null) {
                    // "tem" is set only when the row resolved a template; null or 0 leaves the
                    // default.
                    if (pair.p2 != null && pair.p2 != 0L) {
                        linkParam.put("tem", pair.p2);
                    }
                    params.add(linkParam);
                }
            } else if ("ACCT".equals(function) || "ACCTCF".equals(function)) {
                kd.fi.bcm.business.model.formula.Formula formula = kd.fi.bcm.business.util.ResourcesLoaderUtil.getFormulaByNumber(function);
                Map<String, Object> glParams = kd.fi.bcm.business.formula.express.FormulaAnalyze.generalledgerQueryParams(formula.getParam(), values);
                // Parameters the formula left empty ("") fall back to the cell's values; year is
                // read from commParam "fy".
                for (String key : new String[]{"org", "year", "period"}) {
                    Object value = commParam.get("year".equals(key) ? "fy" : key);
                    if ("".equals(glParams.get(key)) && value != null) {
                        glParams.put(key, value);
                    }
                }
                FormShowParameter parameter = new FormShowParameter();
                // ACCT opens the general ledger report and ACCTCF opens the cash-flow report.
                parameter.setFormId("ACCT".equals(function) ? "gl_rpt_generalledger" : "gl_rpt_cashflow");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                glParams.forEach(parameter::setCustomParam);
                params.add(parameter);
            }
        }
        return params;
    }
}
