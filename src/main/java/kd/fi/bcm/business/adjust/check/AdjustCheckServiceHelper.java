/*
 * Writes adjustment entry amounts into the multidimensional cell table and logs which cells each
 * entry wrote. For each detail row it builds a cell key from the row's account, entity and
 * currency, the entry's process, and the given scenario, year and period, with fixed members for
 * the other dimensions. It then sums debit minus credit per cell. The trace log rows written here
 * are read back on a later non-add call to find the cells an entry used to touch, so those cells
 * can be reset. getParentDirectChild is a separate helper for '!'-separated long numbers.
 */
package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 分录与多维数据：分录数据(借方 - 贷方)写入多维库
 */
public class AdjustCheckServiceHelper {

    private static final Log LOG = LogFactory.getLog(AdjustCheckServiceHelper.class);

    private AdjustCheckServiceHelper() {
    }

    /**
     * 分录数据同步到多维库并记录日志(追溯操作日志 bcm_traceoplog，操作描述为分录编号，详情为分录写入的单元格，每行一个)。
     * adjGroupNums：分录编号 -> 来源单据编号。add 为 true 时(新生成的分录)累加到单元格原值上，为 false 时(入库)各分录触及的单元格
     * 及其上次在本情景、财年、期间写入的单元格置为同一期间至今写入过的全部分录(这些分录与日志中有的分录)在其上的合计，同样的分录再次入库结果不变
     */
    public static void doSysToMddWithTraceLog(String opName, Map<String, Set<String>> adjGroupNums, long modelId, long sceneId,
            long yearId, long periodId, Collection<Long> adjustIds, boolean add) {
        String cube = MemberReader.findModelNumberById(modelId);
        String scene = MemberReader.findScenaMemberById(cube, sceneId).getNumber();
        String year = MemberReader.findFyMemberById(cube, yearId).getNumber();
        String period = MemberReader.findPeriodMemberById(cube, periodId).getNumber();
        // cells holds the summed amount per cell across every loaded entry. touched holds only the
        // cells that will actually be written.
        Map<Map<String, String>, BigDecimal> cells = new LinkedHashMap<>();
        Set<Map<String, String>> touched = new HashSet<>();
        List<DynamicObject> logs = new ArrayList<>(adjustIds.size());
        Set<Object> ids = new HashSet<>(adjustIds);
        // In add mode no earlier logs are read, so only the given entries contribute.
        List<DynamicObject> logged = add ? new ArrayList<>() : QueryServiceHelper.query("bcm_traceoplog", "opdesc,detail", new QFilter[]{new QFilter("model", "=", modelId)});
        if (!add) {
            // In replace mode, other entries of the same model, scenario, year and period whose
            // numbers appear in the trace log are loaded too. This way each written cell gets the
            // total of every logged entry on it, not just the new ones.
            ids.addAll(QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", sceneId),
                    new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
                    new QFilter("number", "in", logged.stream().map(log -> log.getString("opdesc")).collect(Collectors.toSet()))}, null, -1));
        }
        for (DynamicObject adjust : BusinessDataServiceHelper.load("bcm_rptadjust", "id,number,process",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            // Only entries passed in adjustIds are written and logged. The others loaded above
            // only add to the sums.
            boolean written = adjustIds.contains(adjust.getLong("id"));
            Set<String> filled = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "entity.number,account.number,currency.number,debit,credit",
                    new QFilter[]{new QFilter("adjust", "=", adjust.getLong("id"))})) {
                // A TreeMap keeps the dimensions sorted by name, so the same members always give
                // an equal map and the same key string.
                Map<String, String> dims = new TreeMap<>();
                dims.put("Account", row.getString("account.number"));
                dims.put("AuditTrail", "EntityInput");
                dims.put("ChangeType", "Current");
                String currency = row.getString("currency.number");
                // An empty or missing currency falls back to EC.
                dims.put("Currency", currency == null || currency.isEmpty() ? "EC" : currency);
                dims.put("DataSort", "Default");
                dims.put("Entity", row.getString("entity.number"));
                dims.put("InternalCompany", "ICNone");
                dims.put("MultiGAAP", "PRC");
                dims.put("MyCompany", "MCNone");
                dims.put("Period", period);
                dims.put("Process", adjust.getString("process"));
                dims.put("Scenario", scene);
                dims.put("Year", year);
                // A null debit or credit counts as zero. For example, debit 100 and credit 30 add
                // 70 to the cell, and a second row on the same cell adding -20 leaves 50.
                BigDecimal value = nvl(row.getBigDecimal("debit")).subtract(nvl(row.getBigDecimal("credit")));
                cells.merge(dims, value, BigDecimal::add);
                if (written) {
                    touched.add(dims);
                    filled.add(key(dims));
                }
            }
            if (written) {
                // Cells this entry wrote last time in the same scenario, year and period are
                // touched again. If neither this entry nor any other logged entry still has a row
                // there, the cell is written with zero.
                logged.stream().filter(log -> adjust.getString("number").equals(log.getString("opdesc")) && StringUtils.isNotEmpty(log.getString("detail")))
                        .flatMap(log -> Arrays.stream(log.getString("detail").split("\n"))).map(AdjustCheckServiceHelper::dims)
                        .filter(cell -> scene.equals(cell.get("Scenario")) && year.equals(cell.get("Year")) && period.equals(cell.get("Period"))).forEach(touched::add);
                LOG.info(String.format("%s: %s -> %s", opName, adjust.getString("number"), adjGroupNums.get(adjust.getString("number"))));
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_traceoplog");
                log.set("model", modelId);
                log.set("opname", opName);
                log.set("opdate", TimeServiceHelper.now());
                log.set("opdesc", adjust.getString("number"));
                // The detail holds one cell key per line, in the order the rows were first met,
                // for the next call to parse back.
                log.set("detail", String.join("\n", filled));
                log.set("creator", RequestContext.get().getCurrUserId());
                logs.add(log);
            }
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        // Each touched cell gets its summed amount, or zero when no loaded entry has a row on it.
        // The add flag decides whether that value is added to the stored one or replaces it.
        touched.forEach(dims -> writeCell(cube, dims, cells.getOrDefault(dims, BigDecimal.ZERO), add));
    }

    /**
     * 组织长编码(以 ! 分隔)上 parentNumber 的直接下级的编码；长编码上没有 parentNumber(或它是末级)时为组织自己的编码
     */
    public static String getParentDirectChild(String parentNumber, String childLongNumber) {
        // For parent B and long number A!B!C!D the result is C. For parent D, or a parent not on
        // the path, the result is D, because the loop never treats the last segment as a parent.
        String[] path = childLongNumber.split("!");
        for (int i = 0; i < path.length - 1; i++) {
            if (path[i].equals(parentNumber)) {
                return path[i + 1];
            }
        }
        return path[path.length - 1];
    }

    /**
     * Builds the key as dim:member; for each dimension in map order, e.g.
     * Account:1001;AuditTrail:EntityInput;... This same string is stored in the cell table and in
     * the log detail.
     */
    private static String key(Map<String, String> dims) {
        StringBuilder key = new StringBuilder();
        dims.forEach((dim, member) -> key.append(dim).append(':').append(member).append(';'));
        return key.toString();
    }

    /** key 的逆：单元格键还原为维度 -> 成员 */
    private static Map<String, String> dims(String key) {
        Map<String, String> dims = new TreeMap<>();
        // Splitting on ';' drops the trailing empty piece. Each pair is split at its first ':', so
        // a member keeps any later colons.
        for (String pair : key.split(";")) {
            dims.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
        }
        return dims;
    }

    /**
     * Reads the stored FMONEY value for the cube and key and inserts a row when none exists.
     * Otherwise it updates the row, to the old value plus value in add mode or to value alone
     * otherwise. For example, old 50 and value 70 give 120 in add mode and 70 in replace mode.
     */
    private static void writeCell(String cube, Map<String, String> dims, BigDecimal value, boolean add) {
        String key = key(dims);
        DBRoute route = DBRoute.of("bcm");
        Object old = DB.query(route, "select fvalue from t_olap_cell where fcube = ? and fkey = ? and fmeasure = 'FMONEY'",
                new Object[]{cube, key}, rs -> rs.next() ? rs.getString(1) : null);
        if (old == null) {
            DB.execute(route, "insert into t_olap_cell (fcube, fkey, fmeasure, fvalue, ftype) values (?, ?, 'FMONEY', ?, 'N')",
                    new Object[]{cube, key, value.toPlainString()});
        } else {
            DB.execute(route, "update t_olap_cell set fvalue = ? where fcube = ? and fkey = ? and fmeasure = 'FMONEY'",
                    new Object[]{(add ? new BigDecimal(old.toString()).add(value) : value).toPlainString(), cube, key});
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
