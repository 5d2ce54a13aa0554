/*
 * Loads per-organization consolidation status rows from bcm_mcstatus for one model, scenario, year
 * and period, and wraps each row in an immutable McStatus. Each McStatus holds two flow states, an
 * archive flag, a calculate flag and the row's currency number. Every query uses the shared filter
 * on model, scenario, year and period, plus an entity condition. The batch lookup issues one query
 * for all ids, while the single lookups use queryOne. Results pass through of, which turns a
 * missing row into default values, so batchGetMcStatus and getMcStatus never hand back a null
 * status.
 */
package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 智能合并的组织状态（bcm_mcstatus）：默认币流程、上级币（折算币）流程与归档状态。
 * 流程状态：0 未提交，1 已提交，2 已审批；无记录的组织视为未提交、未归档、无需计算。
 */
public class McStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY = "bcm_mcstatus";
    /**
     * Field list shared by both queries: of reads flowstatus, pcflowstatus, archive,
     * calculateneeded and currency.number from it, and the batch lookup keys rows by entity, so
     * each of these names must stay in the list.
     */
    private static final String FIELDS = "entity,currency.number,flowstatus,pcflowstatus,archive,calculateneeded";

    private final Flow flow;
    private final Flow pcFlow;
    private final Archive archive;
    /**
     * Only compared in getMcStatusByCurrencyNumber; it is null when the organization has no row.
     */
    private final String pcCurrency;
    private final Calculate calculate;

    private McStatus(Flow flow, Flow pcFlow, Archive archive, String pcCurrency, Calculate calculate) {
        this.flow = flow;
        this.pcFlow = pcFlow;
        this.archive = archive;
        this.pcCurrency = pcCurrency;
        this.calculate = calculate;
    }

    public Flow getFlow() {
        return flow;
    }

    public Flow getPcFlow() {
        return pcFlow;
    }

    public Archive getArchive() {
        return archive;
    }

    public Calculate getCalculate() {
        return calculate;
    }

    /**
     * A null row yields flows "0", archive and calculate false and no currency; for a real row,
     * Flow still maps a null flow column to "0".
     */
    private static McStatus of(DynamicObject row) {
        if (row == null) {
            return new McStatus(new Flow("0"), new Flow("0"), new Archive(false), null, new Calculate(false));
        }
        return new McStatus(new Flow(row.getString("flowstatus")), new Flow(row.getString("pcflowstatus")),
                new Archive(row.getBoolean("archive")), row.getString("currency.number"),
                new Calculate(row.getBoolean("calculateneeded")));
    }

    /**
     * Filter common to every lookup; callers append the entity condition with and.
     */
    private static QFilter filter(long modelId, long sceneId, long yearId, long periodId) {
        return new QFilter("model", "=", modelId).and("scenario", "=", sceneId).and("year", "=", yearId)
                .and("period", "=", periodId);
    }

    /** 各组织的状态，每个组织都有结果 */
    public static Map<Long, McStatus> batchGetMcStatus(long modelId, Collection<Long> orgIds, long sceneId,
            long yearId, long periodId) {
        Map<Long, DynamicObject> rows = new HashMap<>(16);
        // The query is skipped for a null or empty collection, so an empty in-list is never sent;
        // if two rows share an entity, the later one read replaces the earlier.
        if (orgIds != null && !orgIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS,
                    new QFilter[]{filter(modelId, sceneId, yearId, periodId).and("entity", "in", orgIds)})) {
                rows.put(row.getLong("entity"), row);
            }
        }
        Map<Long, McStatus> result = new HashMap<>(16);
        // Every requested id gets an entry: for ids {1, 2} where only 1 has a row, 1 maps to its
        // row's status and 2 to the default status. Duplicate ids collapse to one key, and null
        // orgIds gives an empty map.
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                result.put(orgId, of(rows.get(orgId)));
            }
        }
        return result;
    }

    public static McStatus getMcStatus(long modelId, long orgId, long sceneId, long yearId, long periodId) {
        return of(QueryServiceHelper.queryOne(ENTITY, FIELDS,
                new QFilter[]{filter(modelId, sceneId, yearId, periodId).and("entity", "=", orgId)}));
    }

    /** 各 id 为字符串（页面基础资料字段取出的 id） */
    public static McStatus getMcStatus(String modelId, String orgId, String sceneId, String yearId, String periodId) {
        // Long.parseLong throws NumberFormatException for null or non-numeric text, before any
        // query runs.
        return getMcStatus(Long.parseLong(modelId), Long.parseLong(orgId), Long.parseLong(sceneId), Long.parseLong(yearId),
                Long.parseLong(periodId));
    }

    /** 以 currencyNumber 为折算币的状态；该组织的上级币不是 currencyNumber 时为 null */
    public static McStatus getMcStatusByCurrencyNumber(long modelId, long orgId, long sceneId, long yearId,
            long periodId, String currencyNumber) {
        McStatus status = getMcStatus(modelId, orgId, sceneId, yearId, periodId);
        // status cannot be null here because of supplies defaults; with no row pcCurrency is null,
        // so the result is null for any currencyNumber, as it is for a null currencyNumber.
        return currencyNumber != null && currencyNumber.equals(status.pcCurrency) ? status : null;
    }

    /** 流程状态 */
    public static class Flow implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String status;

        Flow(String status) {
            // A null status is stored as "0", so isNeeded is true when the column was empty.
            this.status = status == null ? "0" : status;
        }

        /** 流程状态：0 待提交，1 已提交，2 已审批 */
        public String getStatus() {
            return status;
        }

        public boolean isSubmit() {
            return "1".equals(status);
        }

        /** 待上报：还未提交（也未审批） */
        public boolean isNeeded() {
            return "0".equals(status);
        }

        /**
         * Any code other than "0", "1" or "2" makes isNeeded, isSubmit and this method all false.
         */
        public boolean isSubmitOrApproval() {
            return "1".equals(status) || "2".equals(status);
        }
    }

    /** 归档状态 */
    public static class Archive implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean archive;

        Archive(boolean archive) {
            this.archive = archive;
        }

        public boolean isArchive() {
            return archive;
        }
    }

    /** 计算状态：数据变动后需要重新计算 */
    public static class Calculate implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean needed;

        Calculate(boolean needed) {
            this.needed = needed;
        }

        public boolean isNeeded() {
            return needed;
        }
    }
}
