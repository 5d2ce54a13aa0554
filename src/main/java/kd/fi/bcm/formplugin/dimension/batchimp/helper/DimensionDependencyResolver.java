/*
 * Decides during batching whether a row must wait for rows not yet selected. The constructor
 * counts remaining non-share rows by trimmed, lower-cased number, keeping duplicates. A row waits
 * while its parent is still counted, or, if it is a share row, while a non-share row with its own
 * number is still counted. notifyBillSelected must be called for every row put into a batch;
 * otherwise rows depending on it wait forever.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 分批时的行依赖：行的上级是尚未选入批次的行（非共享成员）时，或共享行的源成员行尚未选入时，该行须等待
 */
public class DimensionDependencyResolver implements AutoCloseable {

    /** 尚未选入的非共享行的编码（小写） -> 行数 */
    private final Map<String, Integer> pendingNumbers = new HashMap<>(64);

    public DimensionDependencyResolver(List<ImportBillData> leftRowdatas) {
        for (ImportBillData bill : leftRowdatas) {
            if (!ImportHelper.isShareType(bill.getData())) {
                // Counts duplicates: two rows numbered A give a count of 2, so A stays pending
                // until both are selected.
                pendingNumbers.merge(lower(bill.getData().get("number")), 1, Integer::sum);
            }
        }
    }

    private static String lower(Object number) {
        return number == null ? "" : number.toString().trim().toLowerCase(Locale.ENGLISH);
    }

    private static String parentNumber(ImportBillData bill) {
        Object parent = bill.getData().get("parent");
        if (parent == null) {
            return "";
        }
        // The parent cell holds JSON text; only its number key is read.
        Object number = SilentJSONUtils.cast(parent.toString(), LinkedHashMap.class).get("number");
        return lower(number);
    }

    /**
     * 该行依赖尚未选入的行
     */
    public boolean checkBillIsDependPrevious(ImportBillData bill) {
        String number = lower(bill.getData().get("number"));
        String parent = parentNumber(bill);
        // A row naming itself as its parent does not block itself, and an empty parent never
        // blocks.
        if (!parent.isEmpty() && !parent.equals(number) && pendingNumbers.containsKey(parent)) {
            return true;
        }
        return ImportHelper.isShareType(bill.getData()) && pendingNumbers.containsKey(number);
    }

    /**
     * 该行已选入批次
     */
    public void notifyBillSelected(ImportBillData bill) {
        if (!ImportHelper.isShareType(bill.getData())) {
            // Returning null from computeIfPresent removes the key once the last row with that
            // number is selected.
            pendingNumbers.computeIfPresent(lower(bill.getData().get("number")), (k, v) -> v > 1 ? v - 1 : null);
        }
    }

    @Override
    public void close() {
        pendingNumbers.clear();
    }
}
