/*
 * Turns a confirmed check record into an elimination adjustment. toCheckDynamicObject rebuilds the
 * record's entries from the form rows. buildElimDynamicObject creates the adjustment header with a
 * preassigned id, and buildElimDataDynamicObject derives data rows that point at that id.
 * resetAdjustBalance drops zero or account-less rows and renumbers the rest, and saveAdjustMapping
 * links the record's entries to the adjustment. saveAdjustMapping loads the header by id, so the
 * header must be stored before it is called.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;

/**
 * 对账记录确认：界面分录写回对账记录，按抵销金额生成调整抵销分录(bcm_rptadjust / bcm_rptadjustdata)及其与对账记录的关联
 */
public class CheckRecordHelper {

    /**
     * Used when the template cannot be found or its catalog has no process number.
     */
    private static final String DEFAULT_PROCESS = "EJE";

    private CheckRecordHelper() {
    }

    /**
     * 对账记录(同一主键)的新对象：表头取原记录，分录取界面分录行中两边都有的字段(含分录主键)；记录确认(状态 2)并标记为手工处理
     */
    public static DynamicObject toCheckDynamicObject(DynamicObject source, DynamicObjectCollection rows) {
        // The record is reloaded by the source's primary key, so header fields come from the
        // stored record rather than the form; nothing is saved here.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(source.getPkValue(), "bcm_checkrecord");
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        // Clearing before copying means entries removed on the form disappear from the record.
        entries.clear();
        for (DynamicObject row : rows) {
            DynamicObject entry = entries.addNew();
            // the form rows carry the record's entry ids (rows added on the form have none), so entry ids stay stable
            for (IDataEntityProperty p : entry.getDataEntityType().getProperties()) {
                // seq is left out so the form's row sequence is not carried over; properties the
                // row type lacks keep the new entry's default values.
                if (!"seq".equals(p.getName()) && row.getDataEntityType().getProperties().containsKey(p.getName())) {
                    entry.set(p.getName(), row.get(p.getName()));
                }
            }
        }
        record.set("status", "2");
        record.set("isautoelim", "0");
        return record;
    }

    /**
     * 分录头：对账记录所在合并节点、期间，过程为模板分类的过程(默认 EJE)；主键先分配，保存前即可引用
     */
    public static DynamicObject buildElimDynamicObject(ICheckContext ctx, DynamicObject record) {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // The id is set now so buildElimDataDynamicObject can write it into each data row before
        // the header is saved.
        adjust.set("id", ID.genLongId());
        adjust.set("number", "CK" + record.getString("number"));
        adjust.set("model", ctx.getModel().p1);
        adjust.set("scenario", ctx.getCheckParam().getScene().p1);
        adjust.set("year", ctx.getCheckParam().getYear().p1);
        adjust.set("period", ctx.getCheckParam().getPeriod().p1);
        adjust.set("entity", record.getDynamicObject("entity"));
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_checktmpl", "templatecatalog.process.number",
                new QFilter[]{new QFilter("id", "=", record.getDynamicObject("checktmpl").getPkValue())});
        // A missing template and an empty process number both fall back to EJE; for example a
        // catalog process of "" gives "EJE".
        String process = tmpl == null ? null : tmpl.getString("templatecatalog.process.number");
        adjust.set("process", process == null || process.isEmpty() ? DEFAULT_PROCESS : process);
        adjust.set("checkrecord", record.getPkValue());
        adjust.set("entrysource", EntrySourceEnum.CHECKAUTOCREATE.getValue());
        return adjust;
    }

    /**
     * 分录数据：对账记录每行的借方/贷方抵销金额各成一行(组织、借方或贷方科目)，同属第 1 组
     */
    public static DynamicObjectCollection buildElimDataDynamicObject(DynamicObject record, DynamicObject adjust, EntrySourceEnum source,
            ICheckContext ctx) {
        DynamicObject prototype = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        // The collection is typed from a throwaway object of the data entity and has no parent;
        // rows are only gathered here, nothing is saved.
        DynamicObjectCollection datas = new DynamicObjectCollection(prototype.getDynamicObjectType(), null);
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            BigDecimal debit = nvl(entry.getBigDecimal("entrydebelimval"));
            BigDecimal credit = nvl(entry.getBigDecimal("entrycreelimval"));
            if (debit.signum() == 0 && credit.signum() == 0) {
                continue;
            }
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            data.set("id", ID.genLongId());
            data.set("model", ctx.getModel().p1);
            data.set("adjust", adjust.getLong("id"));
            data.set("entity", entry.get("entryorg"));
            // The debit account is used whenever the debit amount is nonzero, even if credit is
            // nonzero too: debit 0 and credit 100 takes the credit account, debit 100 and credit
            // 20 takes the debit account.
            data.set("account", debit.signum() != 0 ? entry.get("entrydebitaccout") : entry.get("entrycreditaccout"));
            data.set("debit", debit);
            data.set("credit", credit);
            data.set("groupnum", 1);
            // The entry source comes from the parameter, not from the header.
            data.set("entrysource", source.getValue());
            datas.add(data);
        }
        return datas;
    }

    /**
     * 去掉没有科目或金额为零的行并重排序号
     */
    public static void resetAdjustBalance(long modelId, List<DynamicObject> adjusts, DynamicObjectCollection datas) {
        Iterator<DynamicObject> it = datas.iterator();
        while (it.hasNext()) {
            DynamicObject data = it.next();
            // A row is dropped when the net amount is zero, not only when both sides are zero:
            // debit 50 and credit 50 is removed.
            if (data.get("account") == null || nvl(data.getBigDecimal("debit")).subtract(nvl(data.getBigDecimal("credit"))).signum() == 0) {
                it.remove();
            }
        }
        // Numbering runs over the kept rows only, so showseq and dseq run 1..n without gaps; three
        // rows with the middle one removed become 1 and 2.
        int seq = 1;
        for (DynamicObject data : datas) {
            data.set("showseq", seq);
            data.set("dseq", seq++);
        }
    }

    /**
     * 分录与对账记录的关联：对账记录的每一行都关联到分录(及其第一行数据)
     */
    public static void saveAdjustMapping(DynamicObjectCollection datas) {
        // With no rows there is no adjustment id to link, so nothing is saved.
        if (datas.isEmpty()) {
            return;
        }
        DynamicObject first = datas.get(0);
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(first.getLong("adjust"), "bcm_rptadjust");
        List<DynamicObject> mappings = new ArrayList<>(4);
        // One mapping per entry of the record the header points at, and every mapping uses the
        // first data row as elimentry; a record without entries leads to an empty array being
        // passed to save.
        for (DynamicObject entry : QueryServiceHelper.query("bcm_checkrecord", "entryentity.id",
                new QFilter[]{new QFilter("id", "=", adjust.getLong("checkrecord"))})) {
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
            mapping.set("model", first.get("model"));
            mapping.set("elim", adjust.getLong("id"));
            mapping.set("elimentry", first.getLong("id"));
            mapping.set("linkid", entry.getLong("entryentity.id"));
            mapping.set("biztype", LinkAdjustMappingEnum.CHECK_RECORD.getBizType());
            mappings.add(mapping);
        }
        SaveServiceHelper.save(mappings.toArray(new DynamicObject[0]));
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
