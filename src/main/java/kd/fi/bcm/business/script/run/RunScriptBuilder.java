/*
 * Builds an assignment script in two forms at once. appendV, appendEqualSign, appendStr and
 * endRunExpress append text and also record each expression as a member list paired with a value,
 * while addDimensionScope stores per-dimension member filters. getScript renders the scopes ahead
 * of the expression text. runScript ignores the text and runs the recorded pairs against the OLAP
 * data source.
 */
package kd.fi.bcm.business.script.run;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

/**
 * 体系立方体上的赋值脚本：范围(Scope)限定各维成员，每条表达式 V(维度@成员,...) = 值 把范围内、
 * 表达式成员上的单元格写为该值；值为空(null)时清除这些单元格。
 * 脚本文本形如 Scope(Entity:[C01]);V(Period@M_M01)=null;
 */
public class RunScriptBuilder {

    private final String modelNum;
    private final Map<String, String[]> scopes = new LinkedHashMap<>();
    /**
     * Each entry pairs the dimension@member list from appendV with the value from appendStr;
     * currentV and currentValue hold them until endRunExpress records them and resets both.
     */
    private final List<Pair<PairList<String, String>, String>> expresses = new ArrayList<>();
    private PairList<String, String> currentV;
    private String currentValue;
    private final StringBuilder script = new StringBuilder();

    public RunScriptBuilder(String modelNum) {
        this.modelNum = modelNum;
    }

    public void addDimensionScope(String dimNumber, String... members) {
        // A second call for the same dimension replaces its members, while getScript keeps the
        // position of the first call.
        scopes.put(dimNumber, members);
    }

    public void appendV(PairList<String, String> members) {
        currentV = members;
        script.append("V(");
        for (int i = 0; i < members.size(); i++) {
            script.append(i == 0 ? "" : ",").append(members.get(i).p1).append('@').append(members.get(i).p2);
        }
        script.append(')');
    }

    public void appendEqualSign() {
        script.append('=');
    }

    public void appendStr(String value) {
        currentValue = value;
        // Non-null values are wrapped in double quotes; null is written as the bare word null.
        script.append(value == null ? "null" : "\"" + value + "\"");
    }

    public void endRunExpress() {
        expresses.add(new Pair<>(currentV, currentValue));
        currentV = null;
        currentValue = null;
        script.append(';');
    }

    public String getScript() {
        StringBuilder sb = new StringBuilder();
        // Scopes always come first, e.g. Entity with C01 and C02 renders Scope(Entity:[C01,C02]);
        // ahead of every expression.
        scopes.forEach((dim, members) -> sb.append("Scope(").append(dim).append(":[").append(String.join(",", members)).append("]);"));
        return sb.append(script).toString();
    }

    /** 执行脚本：逐条表达式找出范围内的单元格并写值(null 为清除)；返回写过的单元格数 */
    public int runScript() {
        List<String> dims = new ArrayList<>();
        // Every dimension of the model is selected, so each row read carries a member for each
        // dimension; the scope filters and then the expression's own members narrow the select.
        for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[] { new QFilter("model.number", "=", modelNum) })) {
            dims.add(d.getString("number"));
        }
        OlapCommand olap = new OlapCommand(modelNum);
        int n = 0;
        for (Pair<PairList<String, String>, String> express : expresses) {
            SelectCommandInfo select = new SelectCommandInfo();
            select.addDims(dims.toArray(new String[0]));
            scopes.forEach(select::addFilter);
            for (Pair<String, String> m : express.p1) {
                select.addFilter(m.p1, m.p2);
            }
            List<Map<String, Object>> rows = olap.executeReader(select);
            if (rows.isEmpty()) {
                continue;
            }
            List<String> measures = new ArrayList<>();
            // Any row key that is not a dimension number is treated as a measure, collected once
            // in first-seen order across all rows.
            rows.forEach(r -> r.keySet().stream().filter(k -> !dims.contains(k) && !measures.contains(k)).forEach(measures::add));
            CellSet cells = new CellSet(dims.toArray(new String[0]), measures.toArray(new String[0]));
            for (Map<String, Object> row : rows) {
                String[] members = new String[dims.size()];
                for (int i = 0; i < members.length; i++) {
                    Object m = row.get(dims.get(i));
                    members[i] = m == null ? null : m.toString();
                }
                for (String measure : measures) {
                    // Every measure of every matched cell gets the same expression value, null
                    // included.
                    cells.set(members, measure, express.p2);
                }
            }
            // The count adds up what executeSave returns for each expression; expressions that
            // match no rows add nothing.
            n += olap.executeSave(new SaveCommandInfo(), cells);
        }
        return n;
    }
}
