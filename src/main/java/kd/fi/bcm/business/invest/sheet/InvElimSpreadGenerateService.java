/*
 * Turns working papers into elimination adjusting entries for one organization and period.
 * generate walks each paper's template entry settings and deletes entries generated from them
 * earlier. It then saves one header per setting, adds lines whose amounts are summed from the
 * organization's extended data, and links each header to the extended data rows it draws on.
 * generateCommon instead reads a serialized grid from each general template and turns its nonzero
 * rows into the lines of one entry. In both paths headers are saved before their lines, because
 * lines and links need the saved header id. Each returns a count, the ids of the templates that
 * succeeded, and a newline-separated list of skip reasons.
 */
package kd.fi.bcm.business.invest.sheet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 由底稿生成调整抵销分录：底稿模板的每条分录设置(bcm_invsheetttplentrys)在组织当期生成一张权益抵销的常规分录
 * (bcm_rptadjust，checkrecord 为分录设置 id)连同由分录设置各行与底稿值得出的分录行，先删除同一分录设置已生成的分录；
 * 所选的通用底稿(分录类底稿模板)各生成一张分录(generateCommon)。
 */
public class InvElimSpreadGenerateService {

    private static final String NUMBER = "number";

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long orgId;
    /**
     * These are the paper rows processed by generate, each expected to carry a template reference.
     */
    private final List<DynamicObject> sheets;

    public InvElimSpreadGenerateService(long modelId, long scenarioId, long yearId, long periodId, long orgId, List<DynamicObject> sheets) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
        this.sheets = sheets;
    }

    /** 投资关系的关系分类：股比类型格上记的，没有时为静态股比 */
    public static String getCategorized(Cell rltCell) {
        // When the cell has no stored catalog, the static relation code is used.
        Object categorized = rltCell == null ? null : rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
        return categorized == null ? InvRelationTypeConstant.CatalogEnum.relation.getCode() : String.valueOf(categorized);
    }

    /** 一条投资关系的键（查重用） */
    public static String packRelaKey(String belongOrg, String unitOrg, String shareholder, String relationType, String categorized, String investOrg) {
        // Every part goes through String.valueOf, so a null part becomes the text null; for
        // example, (A, B, null, R, C, D) packs to A|B|null|R|C|D.
        return String.join("|", String.valueOf(belongOrg), String.valueOf(unitOrg), String.valueOf(shareholder), String.valueOf(relationType),
                String.valueOf(categorized), String.valueOf(investOrg));
    }

    /** 生成分录：(生成的分录数, 生成了分录的模板 id, 未生成的底稿原因) */
    public Tuple<Integer, Set<Long>, String> generate() {
        // The organization number becomes part of every generated entry number.
        String orgNumber = MemberReader.findEntityMemberById(modelId, orgId).getNumber();
        int count = 0;
        Set<Long> success = new HashSet<>(8);
        StringBuilder message = new StringBuilder();
        for (DynamicObject sheet : sheets) {
            DynamicObject template = sheet.getDynamicObject("template");
            // A paper whose template was deleted adds a message and is skipped without any
            // deletion.
            if (template == null) {
                message.append(ResManager.loadKDString("底稿模板已删除，请重新生成底稿。", "InvElimSpreadGenerateJobHandler_0", "fi-bcm-business")).append('\n');
                continue;
            }
            long templateId = template.getLong("id");
            // Entry settings are read in number order, so headers are created in that order.
            List<DynamicObject> entrys = QueryServiceHelper.query("bcm_invsheetttplentrys", "id,number,name",
                    new QFilter[]{new QFilter("model", "=", modelId).and("sheettemplate", "=", templateId)}, NUMBER);
            // A template with no settings is skipped, which keeps any entries already generated
            // from it.
            if (entrys.isEmpty()) {
                message.append(String.format(ResManager.loadKDString("模板%s没有分录设置。", "InvElimSpreadGenerateJobHandler_1", "fi-bcm-business"),
                        template.getString(NUMBER))).append('\n');
                continue;
            }
            List<Long> entryIds = new ArrayList<>(entrys.size());
            entrys.forEach(e -> entryIds.add(e.getLong("id")));
            // Entries generated earlier from these settings are deleted first, so a rerun replaces
            // them instead of duplicating them.
            InvElimPaperGenerateService.deleteEntrys(modelId, scenarioId, yearId, periodId, orgId, entryIds);
            List<DynamicObject> adjusts = new ArrayList<>(entrys.size());
            for (DynamicObject entry : entrys) {
                // The entry number is the setting number plus the organization number, so E01 with
                // org 1001 gives E01-1001; the description holds the template number.
                adjusts.add(newAdjust(entry.getString(NUMBER) + "-" + orgNumber, entry.getString("name"), entry.getLong("id"),
                        template.getString(NUMBER), BusinessTypeEnum.OFFSETEOE.getName(), BusinessTypeEnum.OFFSETEOE.getProcessNumber()));
            }
            // Headers are saved before lines and links because both read the header id.
            SaveServiceHelper.save(adjusts.toArray(new DynamicObject[0]));
            saveLines(templateId, orgNumber, adjusts);
            linkSourceData(templateId, orgNumber, adjusts);
            // The count is of headers, including headers that end up with no lines.
            count += adjusts.size();
            success.add(templateId);
        }
        return Tuple.create(count, success, message.toString());
    }

    /**
     * 由通用底稿(分录类底稿模板：id、number、name、bussnesstype、templatecatalog、data、commembentry)各生成一张组织当期的常规分录
     * (checkrecord 为模板 id，先删除同一模板已生成的分录)，业务类型取模板的，过程为业务类型的过程；分录行为模板分录表格(data)的各行：
     * 表头的列标识(维度编码、description、debit、credit)对应分录行的字段，维度列取成员，没有组织列的记在分录的组织上，模板的公共维度成员
     * 记在每行上；借贷方都为零的行不要，没有分录行的模板不生成分录。返回(生成的分录数, 生成了分录的模板 id, 未生成的原因)
     */
    public Tuple<Integer, Set<Long>, String> generateCommon(List<DynamicObject> papers) {
        String orgNumber = MemberReader.findEntityMemberById(modelId, orgId).getNumber();
        Set<Long> success = new HashSet<>(4);
        StringBuilder message = new StringBuilder();
        for (DynamicObject paper : papers) {
            // When deserialization gives null, an empty sheet is used, which yields no lines and
            // therefore a message.
            SpreadManager spread = ObjectSerialUtil.deSerializedBytes(paper.getString("data"));
            Sheet sheet = spread == null ? new Sheet() : spread.getBook().getSheet(0);
            List<DynamicObject> lines = new ArrayList<>(8);
            // Row 0 is the header row, and data rows start at 1.
            for (int row = 1; row < sheet.getMaxRowCount(); row++) {
                DynamicObject line = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                // Entity starts as this organization. A common member or sheet column whose sign
                // is entity overwrites it, because setLineValue runs in that order.
                line.set("entity", orgId);
                for (DynamicObject com : paper.getDynamicObjectCollection("commembentry")) {
                    setLineValue(line, com.getDynamicObject("comdimension") == null ? null : com.getDynamicObject("comdimension").getString(NUMBER),
                            com.getLong("commembid") == 0L ? null : com.getLong("commembid"));
                }
                // Each header cell's sign names the line field its column fills, and a member id
                // stored on the cell is preferred to the displayed value.
                for (Cell header : sheet.getRow(0)) {
                    Cell cell = sheet.getCell(row, header.getCol());
                    setLineValue(line, (String) header.getUserObject("sign"),
                            cell == null ? null : cell.getUserObject("membid") != null ? cell.getUserObject("membid") : cell.getValue());
                }
                // Rows with both sides zero are dropped. A kept row gets summoney equal to debit
                // minus credit, so debit 100 and credit 30 give 70, and its display sequence
                // counts kept rows from 1.
                if (line.getBigDecimal("debit").signum() != 0 || line.getBigDecimal("credit").signum() != 0) {
                    line.set("summoney", line.getBigDecimal("debit").subtract(line.getBigDecimal("credit")));
                    line.set("groupnum", 1);
                    line.set("showseq", lines.size() + 1);
                    lines.add(line);
                }
            }
            // An empty paper is skipped before any deletion, so entries generated earlier from it
            // remain.
            if (lines.isEmpty()) {
                message.append(paper.getString(NUMBER)).append(ResManager.loadKDString("模板没有分录数据", "TemplateModelValidator_1", "fi-bcm-business")).append('\n');
                continue;
            }
            // Here the paper id serves as checkrecord, so earlier entries of this paper are
            // replaced.
            InvElimPaperGenerateService.deleteEntrys(modelId, scenarioId, yearId, periodId, orgId, Collections.singletonList(paper.getLong("id")));
            // An unknown business type name leaves the process empty while the name itself is
            // still stored.
            BusinessTypeEnum type = BusinessTypeEnum.searchByName(paper.getString("bussnesstype"));
            DynamicObject adjust = newAdjust(paper.getString(NUMBER) + "-" + orgNumber, paper.getString("name"), paper.getLong("id"),
                    paper.getString(NUMBER), paper.getString("bussnesstype"), type == null ? null : type.getProcessNumber());
            adjust.set("templatecatalog", paper.getDynamicObject("templatecatalog"));
            // The header is saved on its own first so bindLine can copy its id onto every line.
            SaveServiceHelper.save(new DynamicObject[]{adjust});
            lines.forEach(line -> bindLine(line, adjust));
            SaveServiceHelper.save(lines.toArray(new DynamicObject[0]));
            success.add(paper.getLong("id"));
        }
        // The count is the number of distinct papers that produced an entry, one entry each.
        return Tuple.create(success.size(), success, message.toString());
    }

    /** 组织当期的一张常规分录(表头)：来源记录(checkrecord)、说明、业务类型与其过程 */
    private DynamicObject newAdjust(String number, String name, long checkRecord, String description, String bussnesstype, String process) {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set(NUMBER, number);
        adjust.set("name", name);
        adjust.set("model", modelId);
        adjust.set("scenario", scenarioId);
        adjust.set("year", yearId);
        adjust.set("period", periodId);
        adjust.set("entity", orgId);
        adjust.set("checkrecord", checkRecord);
        adjust.set("description", description);
        adjust.set("creator", RequestContext.get().getCurrUserId());
        adjust.set("createtime", new Date());
        adjust.set("bussnesstype", bussnesstype);
        adjust.set("process", process);
        adjust.set("journaltype", JournalTypeEnum.NORMAL.getKey());
        return adjust;
    }

    /** 分录行记在分录与体系、情景、财年、期间上 */
    private void bindLine(DynamicObject line, DynamicObject adjust) {
        // Entity is not set here; callers set it on the line themselves.
        line.set("model", modelId);
        line.set("adjust", adjust.getLong("id"));
        line.set("scenario", scenarioId);
        line.set("year", yearId);
        line.set("period", periodId);
    }

    /** 分录行上列标识(小写)同名的字段设为 value；没有该字段或没有值时不设 */
    private static void setLineValue(DynamicObject line, String sign, Object value) {
        // The sign is lowercased with the English locale, so a header sign Debit maps to the field
        // debit regardless of the server locale.
        String prop = sign == null ? null : sign.toLowerCase(Locale.ENGLISH);
        // Unknown field names, null values and values whose text is empty are ignored, which
        // leaves any earlier value in place.
        if (prop != null && value != null && !value.toString().isEmpty() && line.getDataEntityType().getProperties().containsKey(prop)) {
            line.set(prop, value);
        }
    }

    /**
     * 分录行：分录设置每行的借方项目(ruleexpr)、贷方项目(ruleexprdept，"bn" 为不取)各成一行，组织为分录的组织，科目为项目关联的
     * 科目成员，金额为底稿上该股比类型各投资关系的项目值(组织当期的拓展数据)之和；没有关联科目或金额为零的不成行
     */
    private void saveLines(long templateId, String orgNumber, List<DynamicObject> adjusts) {
        // Without a template, or with no extended model id, there is nothing to sum, so no lines
        // are written.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "extdimid", new QFilter[]{new QFilter("id", "=", templateId)});
        if (template == null || template.getLong("extdimid") == 0L) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        // This is the shared query prefix: model id, extended model id, then the scenario, year,
        // period and organization numbers; addLine appends the relation type and the account
        // field.
        List<Object> slice = new ArrayList<>(Arrays.asList(modelId, template.getLong("extdimid"),
                MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber(), MemberReader.findFyMemberById(modelNum, yearId).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, periodId).getNumber(), orgNumber));
        List<DynamicObject> lines = new ArrayList<>(8);
        for (DynamicObject adjust : adjusts) {
            // The setting is reloaded from the header's checkrecord to read its relation type and
            // its rows.
            DynamicObject setting = BusinessDataServiceHelper.loadSingle(adjust.getLong("checkrecord"), "bcm_invsheetttplentrys");
            String relationType = setting.getDynamicObject("relationtype") == null ? null : setting.getDynamicObject("relationtype").getString(NUMBER);
            // Lines are gathered per header, so the display sequence restarts at 1 for each entry.
            List<DynamicObject> entryLines = new ArrayList<>(4);
            // Each setting row can give two lines: a debit from ruleexpr and a credit from
            // ruleexprdept.
            for (DynamicObject row : setting.getDynamicObjectCollection("invelimtplentry")) {
                addLine(entryLines, adjust, row.getString("ruleexpr"), true, slice, relationType);
                addLine(entryLines, adjust, row.getString("ruleexprdept"), false, slice, relationType);
            }
            lines.addAll(entryLines);
        }
        // The lines of all headers are saved in one batch.
        SaveServiceHelper.save(lines.toArray(new DynamicObject[0]));
    }

    private void addLine(List<DynamicObject> lines, DynamicObject adjust, String expr, boolean debit, List<Object> slice, String relationType) {
        // The expression is read as the id of an extended-structure field, and only an association
        // to the Account dimension is used; without one, no line is made.
        DynamicObject field = QueryServiceHelper.query("bcm_structofextend", "number,entryentityasso.assodim.number,entryentityasso.assomem",
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(expr))}).stream()
                .filter(f -> "Account".equals(f.getString("entryentityasso.assodim.number"))).findFirst().orElse(null);
        if (field == null) {
            return;
        }
        List<Object> params = new ArrayList<>(slice);
        params.add(relationType);
        params.add(field.getString(NUMBER));
        // Sums numext1 over this organization's extended data for the period where the change type
        // equals the setting's relation type and the account is the field number.
        BigDecimal value = DB.query(BCMConstant.DBROUTE, "select sum(numext1) from t_bcm_extenddata where fmodelid = ? and fextmodelid = ?"
                + " and fscenario = ? and fyear = ? and fperiod = ? and fentity = ? and fchangetype = ? and faccount = ?", params.toArray(),
                rs -> rs.next() ? rs.getBigDecimal(1) : null);
        // A null or zero sum produces no line.
        if (value == null || value.signum() == 0) {
            return;
        }
        DynamicObject line = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        bindLine(line, adjust);
        line.set("entity", orgId);
        line.set("account", field.getLong("entryentityasso.assomem"));
        line.set("debit", debit ? value : BigDecimal.ZERO);
        line.set("credit", debit ? BigDecimal.ZERO : value);
        // summoney carries the sign, so a credit of 500 gives credit 500 and summoney -500.
        line.set("summoney", debit ? value : value.negate());
        line.set("groupnum", 1);
        // The sequence counts lines already made for this header, starting at 1.
        line.set("showseq", lines.size() + 1);
        lines.add(line);
    }

    /**
     * 分录与其来源的底稿拓展数据关联(bcm_linkadjust_mapping，biztype 1)：分录设置各行取数的项目(ruleexpr、ruleexprdept，
     * "bn" 为不取)在组织当期的拓展数据行；底稿上联查分录按单元格的数据行找到分录
     */
    private void linkSourceData(long templateId, String orgNumber, List<DynamicObject> adjusts) {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "extdimid", new QFilter[]{new QFilter("id", "=", templateId)});
        if (template == null || template.getLong("extdimid") == 0L) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        List<DynamicObject> mappings = new ArrayList<>(8);
        List<Long> linkIds = new ArrayList<>(8);
        for (DynamicObject adjust : adjusts) {
            // The setting is reloaded as in saveLines, and field ids from both expressions of
            // every row are collected, skipping null, empty, bn and zero.
            DynamicObject setting = BusinessDataServiceHelper.loadSingle(adjust.getLong("checkrecord"), "bcm_invsheetttplentrys");
            Set<Long> fieldIds = new HashSet<>(4);
            setting.getDynamicObjectCollection("invelimtplentry").forEach(row -> {
                for (String expr : new String[]{row.getString("ruleexpr"), row.getString("ruleexprdept")}) {
                    if (expr != null && !expr.isEmpty() && !"bn".equals(expr) && LongUtil.toLong(expr) != 0L) {
                        fieldIds.add(LongUtil.toLong(expr));
                    }
                }
            });
            // A header with no usable field ids gets no links.
            if (fieldIds.isEmpty()) {
                continue;
            }
            List<String> accounts = new ArrayList<>(fieldIds.size());
            QueryServiceHelper.query("bcm_structofextend", "number", new QFilter[]{new QFilter("id", "in", fieldIds)})
                    .forEach(f -> accounts.add(f.getString(NUMBER)));
            List<Object> params = new ArrayList<>();
            params.add(modelId);
            params.add(template.getLong("extdimid"));
            params.add(MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber());
            params.add(MemberReader.findFyMemberById(modelNum, yearId).getNumber());
            params.add(MemberReader.findPeriodMemberById(modelNum, periodId).getNumber());
            params.add(orgNumber);
            // Adds one placeholder per account number, appended after the six context parameters
            // in matching order.
            StringBuilder in = new StringBuilder();
            for (String account : accounts) {
                in.append(in.length() == 0 ? "?" : ",?");
                params.add(account);
            }
            // Unlike the amount query, this does not filter on change type, so rows of every
            // relation type for these accounts are linked.
            List<Long> rows = DB.query(BCMConstant.DBROUTE, "select fid from t_bcm_extenddata where fmodelid = ? and fextmodelid = ? and fscenario = ?"
                    + " and fyear = ? and fperiod = ? and fentity = ? and faccount in (" + in + ")", params.toArray(), rs -> {
                List<Long> ids = new ArrayList<>(4);
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
                return ids;
            });
            // Each matching row becomes one mapping from this header, with biztype 1.
            for (Long row : rows) {
                DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
                mapping.set("model", modelId);
                mapping.set("elim", adjust.getLong("id"));
                mapping.set("linkid", row);
                mapping.set("biztype", "1");
                mappings.add(mapping);
                linkIds.add(row);
            }
        }
        if (!linkIds.isEmpty()) {
            // 同一数据行此前生成的分录已删除，其关联一并去掉
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("model", "=", modelId),
                    new QFilter("biztype", "=", "1"), new QFilter("linkid", "in", linkIds)});
            // Old mappings of the same rows are deleted before the new ones are saved, so the
            // delete cannot remove the new mappings.
            SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
        }
    }
}
