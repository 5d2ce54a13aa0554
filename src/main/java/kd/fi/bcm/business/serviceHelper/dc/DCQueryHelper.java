package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Queries OLAP data whose currency filter may hold the placeholder currencies EC (the entity's own currency)
 * and DC (its parent's currency): they are read as the real currency of the main organisation and reported
 * back under the placeholder.
 */
public final class DCQueryHelper {
    /** The dimensions that decide what EC/DC mean for a cell. */
    public static final List<String> dcdims = Collections.unmodifiableList(Arrays.asList("Entity", "Process", "Currency"));

    private static final String CURRENCY = "Currency";
    private static final List<String> PLACEHOLDERS = Arrays.asList("EC", "DC");

    private DCQueryHelper() {
    }

    /**
     * @param info           dimensions (the key order), measures (the first is the value) and filters
     * @param mainOrgId      the organisation whose currency EC/DC stand for; 0 = none (placeholders then read nothing)
     * @param periodSupplier relative periods of the query (not used by the plain query analysis)
     * @param keepPlaceholder report values under the placeholder currency the query asked for
     * @return value by the "|"-joined members of the query's dimensions
     */
    public static Map<String, Object> queryData(SelectCommandInfo info, String modelNum, long mainOrgId,
            IRelaMembSupplier<String, String> periodSupplier, boolean keepPlaceholder) {
        // A real currency can stand for both placeholders. Example: if EC and DC both resolve to
        // CNY, CNY maps to [EC, DC].
        Map<String, List<String>> real2Placeholders = new HashMap<>(4);
        for (DimensionFilterItem item : info.getFilter()) {
            if (!CURRENCY.equals(item.getName())) {
                continue;
            }
            List<String> values = new ArrayList<>();
            for (String member : item.getValues()) {
                String real = member;
                if (PLACEHOLDERS.contains(member)) {
                    // A placeholder that resolves to nothing is dropped from the filter.
                    real = realCurrency(modelNum, mainOrgId, member);
                    if (real != null && keepPlaceholder) {
                        real2Placeholders.computeIfAbsent(real, k -> new ArrayList<>()).add(member);
                    }
                }
                // De-duplicated, so EC, DC and a literal that name the same currency are queried
                // once.
                if (real != null && !values.contains(real)) {
                    values.add(real);
                }
            }
            // The filter is rewritten in place, so the caller's info now holds real currencies.
            item.getValues().clear();
            item.getValues().addAll(values);
            // An empty currency filter returns an empty map without querying.
            if (values.isEmpty()) {
                return new HashMap<>(16);
            }
        }
        Map<String, Object> data = OlapServiceHelper.queryData(info, modelNum);
        int curIndex = info.getDims().indexOf(CURRENCY);
        // Without a placeholder to restore, or without Currency among the dims, the raw data is
        // returned.
        if (real2Placeholders.isEmpty() || curIndex < 0) {
            return data;
        }
        // Real-currency keys are kept and placeholder copies are added. Example: "E1|CNY" also
        // yields "E1|EC".
        Map<String, Object> result = new HashMap<>(data);
        data.forEach((key, value) -> {
            // The -1 limit keeps trailing empty members, so curIndex still points at the currency.
            String[] members = key.split("\\|", -1);
            for (String placeholder : real2Placeholders.getOrDefault(members[curIndex], Collections.emptyList())) {
                // The array is reused, and each placeholder overwrites the same slot before the
                // key is joined.
                members[curIndex] = placeholder;
                result.put(String.join("|", members), value);
            }
        });
        return result;
    }

    /**
     * The process on the other side of the entity-currency pair: EIRpt/IRpt, ERAdj/RAdj, ERpt/Rpt map to each other
     * (the EC process and the same process in the reporting currency); any other process is returned as is.
     */
    public static String toNEProcess(String process) {
        // A null process is returned unchanged.
        if (process == null) {
            return null;
        }
        switch (process) {
            case "EIRpt":
                return "IRpt";
            case "IRpt":
                return "EIRpt";
            case "ERAdj":
                return "RAdj";
            case "RAdj":
                return "ERAdj";
            case "ERpt":
                return "Rpt";
            case "Rpt":
                return "ERpt";
            default:
                return process;
        }
    }

    private static String realCurrency(String modelNum, long mainOrgId, String placeholder) {
        // With no main org, placeholders resolve to null and are dropped.
        if (mainOrgId == 0L) {
            return null;
        }
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, mainOrgId);
        Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(org, MemberReader.findModelIdByNum(modelNum),
                null, placeholder);
        return pair.p2;
    }
}
