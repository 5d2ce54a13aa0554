package kd.fi.bcm.formplugin.dimension.batchimp.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 控制组织与成员同批引入时：成员行校验时控制组织尚未生成，先登记，控制组织引入成功后把其 id 回写到这些行
 */
public class CtrlOrgImportSuccessSubscriber {

    /**
     * 控制组织编码 -> 等待它的成员行（成员 id 与行）
     */
    private static final Map<String, Map<Long, ImportBillData>> WAITING = new ConcurrentHashMap<>(16);

    private CtrlOrgImportSuccessSubscriber() {
    }

    public static void addDependCtrlOrgListener(long memberId, String ctrlOrgNumber, ImportBillData bill) {
        // The map is static, so entries outlive a single import until a success or failure for
        // that number removes them. Registering the same member id again replaces the earlier row.
        WAITING.computeIfAbsent(ctrlOrgNumber, k -> new ConcurrentHashMap<>(4)).put(memberId, bill);
    }

    /**
     * 控制组织引入失败：不再等待，返回等待它的行
     */
    public static List<ImportBillData> onCtrlOrgFailed(String ctrlOrgNumber) {
        // Removed so each number is settled once. A later event for the same number finds nothing.
        Map<Long, ImportBillData> bills = WAITING.remove(ctrlOrgNumber);
        return bills == null ? new ArrayList<>(0) : new ArrayList<>(bills.values());
    }

    /**
     * 控制组织引入成功：等待的行的 ctrlorg 改为其 id，返回要回写的成员 id
     */
    public static List<Long> onCtrlOrgImported(String ctrlOrgNumber, long ctrlOrgId) {
        Map<Long, ImportBillData> bills = WAITING.remove(ctrlOrgNumber);
        if (bills == null) {
            return new ArrayList<>(0);
        }
        // Changes the registered row data in place.
        bills.values().forEach(bill -> bill.getData().put("ctrlorg", ctrlOrgId));
        return new ArrayList<>(bills.keySet());
    }
}
