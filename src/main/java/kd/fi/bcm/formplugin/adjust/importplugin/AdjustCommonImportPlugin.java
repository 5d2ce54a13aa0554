/*
 * Imports adjustment entries into bcm_rptadjust. Each import record becomes one entry head inside
 * the model passed in the page option, and is matched to a stored entry by model and number.
 * beforeSave loads the model id, the model number and the allowed business types, which memberId
 * and validateBillData rely on. validateBillData rejects a record at its first failing check.
 * buildDyn fills a new or existing head and records it in savedHeads by number. saveBatch lets the
 * inherited save run first, then replaces that entry's bcm_rptadjustdata rows with the rows from
 * entryentity for each bill saved without error.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * 调整抵销分录引入插件：每条记录为一张分录(编码为碰撞字段，体系内)，分录头按成员编码取情景、财年、期间、组织、过程，
 * 分录行(entryentity，与引出格式一致)写入调整分录数据(bcm_rptadjustdata，先删后写)；只有暂存的分录可被覆盖
 */
public class AdjustCommonImportPlugin extends AbsCommonImport {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String ADJUST = "bcm_rptadjust";
    private static final String ADJUST_DATA = "bcm_rptadjustdata";
    /**
     * Key of the row array in each record, read by rows().
     */
    private static final String ENTRY = "entryentity";
    /** 分录头的维度字段 -> 维度编码 */
    private static final Map<String, String> HEAD_DIMS = new LinkedHashMap<>(8);
    /** 分录行的引入字段 -> 维度编码、调整分录数据的字段 */
    private static final Map<String, String[]> ROW_DIMS = new LinkedHashMap<>(16);

    static {
        // Head fields are resolved in this insertion order, so validation reports the first one
        // that fails.
        HEAD_DIMS.put("scenario", "Scenario");
        HEAD_DIMS.put("year", "Year");
        HEAD_DIMS.put("period", "Period");
        HEAD_DIMS.put("entity", "Entity");
        // Each row field maps to {dimension number, bcm_rptadjustdata field}. org_imp writes into
        // entity, so a row's own organization replaces the head's one copied in saveRows.
        ROW_DIMS.put("org_imp", new String[] {"Entity", "entity"});
        ROW_DIMS.put("account_imp", new String[] {"Account", "account"});
        ROW_DIMS.put("changetype_imp", new String[] {"ChangeType", "changetype"});
        ROW_DIMS.put("audittrail_imp", new String[] {"AuditTrail", "audittrail"});
        ROW_DIMS.put("icorg_imp", new String[] {"InternalCompany", "internalcompany"});
        ROW_DIMS.put("mycompany_imp", new String[] {"MyCompany", "mycompany"});
        ROW_DIMS.put("currency_imp", new String[] {"Currency", "currency"});
    }

    /**
     * Set in beforeSave; memberId needs modelNumber for every lookup.
     */
    private long modelId;
    private String modelNumber;
    /**
     * Business type values accepted by validation; only its keys are checked.
     */
    private Map<String, String> bizTypes = new HashMap<>(16);
    /** 本次保存的分录：编码 -> 分录头 */
    private final Map<String, DynamicObject> savedHeads = new HashMap<>(16);

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // Points the inherited import at the adjustment entity, so its lookups and saves use
        // bcm_rptadjust.
        this.entityName = ADJUST;
        return this;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
        super.beforeSave(billData, logger);
        // 打开引入页面时列表传入体系(modelid)
        this.modelId = LongUtil.toLong(ctx.getOption().get("modelid"));
        // MemberReader lookups in memberId work by model number, not id.
        this.modelNumber = MemberReader.findModelNumberById(modelId);
        this.bizTypes = AdjustBusinessTypeUtil.getBizType(modelId);
    }

    @Override
    public Map<Object, String> saveBatch(List<ImportBillData> billDataList) {
        // The loop below treats the error keys as bill indexes: a bill whose index has an error
        // gets no rows written.
        Map<Object, String> errors = saveByImportType(billDataList);
        // 分录头保存后，其分录行先删后写
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            // Only heads built in buildDyn are in savedHeads; a record without one is skipped.
            DynamicObject head = savedHeads.get(data.getString("number"));
            if (!errors.containsKey(i) && head != null) {
                saveRows(head, rows(data));
            }
        }
        return errors;
    }

    @Override
    public void beforeValidation(List<ImportBillData> rowdatas) {
        // The second argument is true for every import type except OVERRIDE.
        updateWithExistId(rowdatas, ImportHelper.getImportType(ctx) != ImportOperateType.OVERRIDE);
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        JSONObject data = bill.getData();
        // Checks run in a fixed order and the first failure is returned: number and name,
        // overwrite status, head members, process, business type, row presence, row members.
        if (StringUtils.isEmpty(data.getString("number")) || StringUtils.isEmpty(data.getString("name"))) {
            return Optional.of(ResManager.loadKDString("编码和名称不能为空。", "AdjustCommonImportPlugin_0", FI_BCM_FORMPLUGIN));
        }
        // An existing entry can only be overwritten while it is still in temporary-save status;
        // any other status rejects the record.
        DynamicObject old = (DynamicObject) data.get("existingRecordDy");
        if (old != null && !RptAdjustStatusEnum.TEMPSAVE.status().equals(old.getString("status"))) {
            return Optional.of(String.format(ResManager.loadKDString("分录%s不是暂存状态，不能覆盖。", "AdjustCommonImportPlugin_1", FI_BCM_FORMPLUGIN), data.getString("number")));
        }
        for (Map.Entry<String, String> dim : HEAD_DIMS.entrySet()) {
            // memberId gives 0 both for a blank field and for an unknown number, so both report as
            // a missing member.
            if (memberId(dim.getValue(), ref(data, dim.getKey())) == 0L) {
                return Optional.of(memberMissing(dim.getValue(), ref(data, dim.getKey())));
            }
        }
        // Process is checked on its own because buildDyn stores it as a member number rather than
        // an id.
        if (memberId("Process", ref(data, "process")) == 0L) {
            return Optional.of(memberMissing("Process", ref(data, "process")));
        }
        String bizType = data.getString("bussnesstype");
        // A blank business type is allowed; a given one must be a key of bizTypes.
        if (StringUtils.isNotEmpty(bizType) && !bizTypes.containsKey(bizType)) {
            return Optional.of(String.format(ResManager.loadKDString("业务类型%s不存在。", "AdjustCommonImportPlugin_2", FI_BCM_FORMPLUGIN), bizType));
        }
        List<JSONObject> rows = rows(data);
        // A record without entryentity gives an empty list from rows() and is rejected here.
        if (rows.isEmpty()) {
            return Optional.of(ResManager.loadKDString("分录行不能为空。", "AdjustCommonImportPlugin_3", FI_BCM_FORMPLUGIN));
        }
        for (JSONObject row : rows) {
            for (Map.Entry<String, String[]> dim : ROW_DIMS.entrySet()) {
                String number = ref(row, dim.getKey());
                // Row members are optional: a blank field is skipped, and only a non-blank number
                // that isn't found fails.
                if (number != null && memberId(dim.getValue()[0], number) == 0L) {
                    return Optional.of(memberMissing(dim.getValue()[0], number));
                }
            }
        }
        return Optional.empty();
    }

    private static String memberMissing(String dimNumber, String number) {
        // Example: dimension Account and number 1001 fill %1$s and %2$s; a null number prints as
        // empty.
        return String.format(ResManager.loadKDString("%1$s成员%2$s不存在。", "AdjustCommonImportPlugin_4", FI_BCM_FORMPLUGIN), dimNumber, number == null ? "" : number);
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // Matches on model and number only, then loads the full record by id so its status and
        // fields can be read and updated.
        DynamicObject dyn = QueryServiceHelper.queryOne(ADJUST, "id", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("number", "=", rowData.getData().getString("number"))});
        if (dyn != null) {
            return Optional.of(BusinessDataServiceHelper.loadSingle(dyn.getLong("id"), ADJUST));
        }
        return Optional.empty();
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        // Inserts and updates share buildDyn, which tells them apart by whether the record carries
        // an existing head.
        return buildDyn(billDataList);
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        return buildDyn(billDataList);
    }

    private DynamicObject[] buildDyn(List<ImportBillData> billDataList) {
        List<DynamicObject> records = new ArrayList<>(billDataList.size());
        // One timestamp for the whole batch, used for both createtime and modifytime.
        Date now = new Date();
        for (ImportBillData bill : billDataList) {
            JSONObject data = bill.getData();
            DynamicObject head = (DynamicObject) data.get("existingRecordDy");
            // Only a new head gets an id, creator, create time and temporary-save status; an
            // existing head keeps its own values.
            if (head == null) {
                head = BusinessDataServiceHelper.newDynamicObject(ADJUST);
                head.set("id", GlobalIdUtil.genGlobalLongId());
                head.set("creator", RequestContext.get().getCurrUserId());
                head.set("createtime", now);
                head.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
            }
            head.set("model", modelId);
            head.set("number", data.getString("number"));
            head.set("name", data.getString("name"));
            for (Map.Entry<String, String> dim : HEAD_DIMS.entrySet()) {
                // Head dimension fields hold member ids from memberId, 0 when not found.
                head.set(dim.getKey(), memberId(dim.getValue(), ref(data, dim.getKey())));
            }
            // Process is stored as its trimmed member number; saveRows turns it into an id.
            head.set("process", ref(data, "process"));
            head.set("bussnesstype", data.getString("bussnesstype"));
            // A blank journal type defaults to "1"; balancetype reads 0 when absent.
            head.set("journaltype", StringUtils.isEmpty(data.getString("journaltype")) ? "1" : data.getString("journaltype"));
            head.set("balancetype", data.getIntValue("balancetype"));
            head.set("multiplecurrency", data.getString("multiplecurrency"));
            head.set("description", data.getString("description"));
            String catalog = ref(data, "templatecatalog");
            // The catalog is looked up only when given. An unknown number clears the field, while
            // a blank one leaves an existing head's catalog as it was.
            if (catalog != null) {
                DynamicObject cata = QueryServiceHelper.queryOne("bcm_templatecatalog", "id",
                        new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", catalog)});
                head.set("templatecatalog", cata == null ? null : cata.get("id"));
            }
            head.set("modifier", RequestContext.get().getCurrUserId());
            head.set("modifytime", now);
            // Keyed by number for saveBatch; a later record with the same number replaces the
            // earlier head in this map.
            savedHeads.put(data.getString("number"), head);
            records.add(head);
        }
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * 分录行写入调整分录数据：组织为空时取分录头的组织，过程取分录头的过程，分组号、序号为空时按行号
     */
    private void saveRows(DynamicObject head, List<JSONObject> rows) {
        long adjustId = head.getLong("id");
        // Deleting first makes a re-import replace the entry's rows instead of adding to them.
        DeleteServiceHelper.delete(ADJUST_DATA, new QFilter("adjust", "=", adjustId).toArray());
        // Resolved once from the head's stored process number and used for every row.
        long processId = memberId("Process", head.getString("process"));
        List<DynamicObject> datas = new ArrayList<>(rows.size());
        int seq = 1;
        for (JSONObject row : rows) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ADJUST_DATA);
            data.set("id", GlobalIdUtil.genGlobalLongId());
            data.set("model", modelId);
            data.set("adjust", adjustId);
            // Scenario, year, period and entity are copied from the head; a row with org_imp then
            // overwrites entity in the loop below.
            data.set("scenario", head.get("scenario"));
            data.set("year", head.get("year"));
            data.set("period", head.get("period"));
            data.set("entity", head.get("entity"));
            data.set("process", processId);
            for (Map.Entry<String, String[]> dim : ROW_DIMS.entrySet()) {
                String number = ref(row, dim.getKey());
                if (number != null) {
                    data.set(dim.getValue()[1], memberId(dim.getValue()[0], number));
                }
            }
            BigDecimal debit = row.getBigDecimal("debit_imp");
            BigDecimal credit = row.getBigDecimal("credit_imp");
            // Missing amounts are stored as zero, while handleSummoney receives the raw values.
            data.set("debit", debit == null ? BigDecimal.ZERO : debit);
            data.set("credit", credit == null ? BigDecimal.ZERO : credit);
            data.set("summoney", AdjustOperationUtils.handleSummoney(debit, credit));
            data.set("description", row.getString("sumary_imp"));
            // Defaults follow seq: a third row with no groupnum gets groupnum 3 and showseq 3, and
            // a missing dseq_imp gives dseq 0.
            data.set("groupnum", row.getInteger("groupnum") == null ? seq : row.getInteger("groupnum"));
            data.set("dseq", row.getInteger("dseq_imp") == null ? 0 : row.getInteger("dseq_imp"));
            data.set("showseq", seq++);
            datas.add(data);
        }
        // All rows of one entry are saved in a single call after the loop.
        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
    }

    /** 维度成员的 id，找不到为 0 */
    private long memberId(String dimNumber, String number) {
        // Skips the lookup for null or blank numbers.
        if (StringUtils.isEmpty(number)) {
            return 0L;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
        // NotFoundTreeNode marks an unknown number; it maps to 0, the value every check treats as
        // missing.
        return node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    /** 字段的值：引用字段取编码，文本取其本身；空为 null */
    private static String ref(JSONObject row, String field) {
        // Example: {"number":" A01 "} and " A01 " both give "A01"; a value of only spaces gives
        // null.
        Object value = row.get(field);
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).get("number");
        }
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    private static List<JSONObject> rows(JSONObject data) {
        JSONArray rows = data.getJSONArray(ENTRY);
        // A missing array yields a new empty list, never null.
        return rows == null ? new ArrayList<>(0) : rows.toJavaList(JSONObject.class);
    }
}
