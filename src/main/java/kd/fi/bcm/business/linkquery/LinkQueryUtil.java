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
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        StringJoiner joiner = new StringJoiner(",", "(", ")");
        short2Number.forEach((shortNumber, dimNumber) -> {
            String member = dimMap.get(dimNumber);
            if (member != null) {
                joiner.add("\"" + shortNumber + "." + member + "\"");
            }
        });
        return joiner.toString();
    }
}
