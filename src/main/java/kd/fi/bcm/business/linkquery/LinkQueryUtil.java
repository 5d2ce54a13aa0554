package kd.fi.bcm.business.linkquery;

import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.common.cache.MemberReader;

/** Helpers of the data-trace link queries. */
public final class LinkQueryUtil {

    private LinkQueryUtil() {
    }

    /**
     * The member combination of a traced cell as the trace text shows it: {@code ("E.C01","A.1001",...)}, one
     * quoted "dimension short number.member number" per dimension of the model, in the model's dimension order.
     * Dimensions missing from the map are left out.
     */
    public static String createDimMember(Map<String, String> dimMap, long modelId) {
        // The output is keyed by the model's dimension numbers. A dimMap entry for a dimension the
        // model lacks is never printed, and a model dimension missing from dimMap is skipped.
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        // When no dimension matches, the result is "()". Example: with short numbers E -> Entity
        // and A -> Account and dimMap {Entity: C01, Account: 1001}, the result is
        // ("E.C01","A.1001").
        StringJoiner joiner = new StringJoiner(",", "(", ")");
        short2Number.forEach((shortNumber, dimNumber) -> {
            String member = dimMap.get(dimNumber);
            if (member != null) {
                joiner.add("\"" + shortNumber + "." + member + "\"");
            }
        });
        return joiner.toString();
    }

    /**
     * Finds the report templates a cell with this member combination (dimension number -> member number) can be
     * linked to: the model's templates whose dimension settings (bcm_templatedim) list, for each dimension of the
     * combination they set, that dimension's member, and set at least one of them. Dimensions that are not the
     * model's (e.g. extension fields of extModelId's data) are not matched. Null when no template matches.
     * The result opens the report: model, scene, fyear, period, currency, entity (member ids of the combination),
     * tem (the first matching template), matchTemplates (all matching template ids) and numtomems (the combination).
     */
    public static Map<String, Object> getLinkParam(long modelId, Map<String, String> dimMap, Long extModelId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> numToMems = new java.util.LinkedHashMap<>();
        // Only dimension numbers are compared, so dimMap keys outside the model drop out here.
        // numToMems keeps dimMap's iteration order.
        java.util.Collection<String> dims = MemberReader.getDimensionShortNumber2NumberMap(modelNumber).values();
        dimMap.forEach((dim, member) -> {
            if (dims.contains(dim)) {
                numToMems.put(dim, member);
            }
        });
        // Maps template id -> dimension number -> the member numbers that template lists. A
        // template may list several members for one dimension, and any one of them matches. Rows
        // come sorted by template, and the LinkedHashMap keeps that order for "tem".
        Map<Long, Map<String, java.util.Set<String>>> templateDims = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templatedim",
                "template,dimension.number,membnumber", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("template.model", "=", modelId)}, "template")) {
            templateDims.computeIfAbsent(row.getLong("template"), k -> new java.util.HashMap<>())
                    .computeIfAbsent(row.getString("dimension.number"), k -> new java.util.HashSet<>()).add(row.getString("membnumber"));
        }
        java.util.Set<Long> matchTemplates = new java.util.LinkedHashSet<>();
        templateDims.forEach((template, members) -> {
            boolean anySet = false;
            for (Map.Entry<String, String> member : numToMems.entrySet()) {
                java.util.Set<String> set = members.get(member.getKey());
                if (set != null) {
                    if (!set.contains(member.getValue())) {
                        // This return leaves only the lambda for this template. The template is
                        // rejected on the first dimension it sets to other members.
                        return;
                    }
                    anySet = true;
                }
            }
            // A template that sets none of the combination's dimensions would otherwise match
            // every cell, so it is excluded.
            if (anySet) {
                matchTemplates.add(template);
            }
        });
        if (matchTemplates.isEmpty()) {
            return null;
        }
        Map<String, Object> linkParam = new java.util.HashMap<>();
        linkParam.put("model", modelId);
        // Each id is null when the combination has no member for that dimension.
        linkParam.put("scene", memberId(modelNumber, "Scenario", numToMems));
        linkParam.put("fyear", memberId(modelNumber, "Year", numToMems));
        linkParam.put("period", memberId(modelNumber, "Period", numToMems));
        linkParam.put("currency", memberId(modelNumber, "Currency", numToMems));
        linkParam.put("entity", memberId(modelNumber, "Entity", numToMems));
        // This is the first matching template in the order the query returned.
        linkParam.put("tem", matchTemplates.iterator().next());
        linkParam.put("matchTemplates", matchTemplates);
        linkParam.put("numtomems", numToMems);
        return linkParam;
    }

    /**
     * The report templates matching a member combination as {@link #getLinkParam} matches them: template id ->
     * "number|name", in template order; empty when none matches.
     */
    public static Map<Long, String> getMatchTemplates(long modelId, Map<String, String> dimMap) {
        Map<Long, String> templates = new java.util.LinkedHashMap<>();
        // No extension model is passed, so only dimensions of modelId take part in the match.
        Map<String, Object> linkParam = getLinkParam(modelId, dimMap, null);
        if (linkParam == null) {
            return templates;
        }
        // The cast holds because getLinkParam stores a LinkedHashSet of template ids under this
        // key.
        @SuppressWarnings("unchecked")
        java.util.Set<Long> ids = (java.util.Set<Long>) linkParam.get("matchTemplates");
        // The query sorts by template number, so the map follows number order, not the order of
        // matchTemplates.
        for (kd.bos.dataentity.entity.DynamicObject t : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity",
                "id,number,name", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)}, "number")) {
            templates.put(t.getLong("id"), t.getString("number") + "|" + t.getString("name"));
        }
        return templates;
    }

    /**
     * dim is a dimension number used as a key into numToMems. A dimension absent from the
     * combination gives null without a member lookup.
     */
    private static Long memberId(String modelNumber, String dim, Map<String, String> numToMems) {
        String number = numToMems.get(dim);
        return number == null ? null : MemberReader.findMemberByNumber(modelNumber, dim, number).getId();
    }
}
