/*
 * Holds a static, thread-shared registry of member rows waiting for a control organisation, keyed
 * by "model|dimension|number". addDependCtrlOrgListener registers a row under the model and
 * dimension of the current import context. onCtrlOrgImported and onCtrlOrgFailed each remove the
 * entry and hand back its rows, so any entry is resolved once. removeListeners discards what is
 * still waiting for a model and dimension.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

/**
 * 控制组织与成员同批引入时：成员行校验时控制组织尚未生成，先登记，控制组织引入成功后把其 id 回写到这些行
 */
public class CtrlOrgImportSuccessSubscriber {

    /**
     * 体系、维度与控制组织编码 -> 等待它的成员行（成员 id 与行）
     */
    private static final Map<String, Map<Long, ImportBillData>> WAITING = new ConcurrentHashMap<>(16);

    private CtrlOrgImportSuccessSubscriber() {
    }

    public static void addDependCtrlOrgListener(long memberId, String ctrlOrgNumber, ImportBillData bill) {
        // Registering the same member id again under the same key replaces the earlier row.
        WAITING.computeIfAbsent(key(ImportContextHolder.getModelId(), ImportContextHolder.getDimensionId(), ctrlOrgNumber), k -> new ConcurrentHashMap<>(4)).put(memberId, bill);
    }

    /**
     * 控制组织引入失败：不再等待，返回等待它的行
     */
    public static List<ImportBillData> onCtrlOrgFailed(long modelId, long dimensionId, String ctrlOrgNumber) {
        // Removing the entry means a second call for the same key returns an empty list.
        Map<Long, ImportBillData> bills = WAITING.remove(key(modelId, dimensionId, ctrlOrgNumber));
        return bills == null ? new ArrayList<>(0) : new ArrayList<>(bills.values());
    }

    /**
     * 控制组织引入成功：等待的行的 ctrlorg 改为其 id，返回要回写的成员 id
     */
    public static List<Long> onCtrlOrgImported(long modelId, long dimensionId, String ctrlOrgNumber, long ctrlOrgId) {
        Map<Long, ImportBillData> bills = WAITING.remove(key(modelId, dimensionId, ctrlOrgNumber));
        if (bills == null) {
            return new ArrayList<>(0);
        }
        // Writes the id into each waiting row's data map under "ctrlorg"; the member ids returned
        // are those used to update rows already saved.
        bills.values().forEach(bill -> bill.getData().put("ctrlorg", ctrlOrgId));
        return new ArrayList<>(bills.keySet());
    }

    /**
     * 引入结束：不再等待，丢弃该体系、维度仍在等待的行
     */
    public static void removeListeners(long modelId, long dimensionId) {
        // The prefix ends with "|", so model 1 and dimension 2 give "1|2|", which does not match
        // keys of dimension 23.
        WAITING.keySet().removeIf(k -> k.startsWith(key(modelId, dimensionId, "")));
    }

    private static String key(long modelId, long dimensionId, String ctrlOrgNumber) {
        // For example, model 1, dimension 2 and number "C01" give "1|2|C01".
        return modelId + "|" + dimensionId + "|" + ctrlOrgNumber;
    }
}
