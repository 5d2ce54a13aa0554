/*
 * Builds one linked entry from a source adjustment entry. It reads the model's enabled linkage
 * mappings and maps each source account to a target account in the same mapping group. It then
 * copies every source row whose account is mapped onto the target account. The new header and its
 * rows are saved, header first, and the new header id is returned.
 */
package kd.fi.bcm.business.adjust.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/**
 * 联动抵销：体系启用的联动映射(bcm_linkagemapping，状态 "1")按分组给出来源科目(联动类型 "1")与联动科目(联动类型 "2")；
 * 分录中来源科目的行按联动科目生成一张联动分录(linkagelinksource 指向来源分录)
 */
public class LinkageMappingService {

    private final DynamicObject source;
    private final EntrySourceEnum entrySource;

    /**
     * source must be a loaded bcm_rptadjust object with a model, id and number. entrySource is
     * stamped on both the new header and its rows.
     */
    private LinkageMappingService(DynamicObject source, EntrySourceEnum entrySource) {
        this.source = source;
        this.entrySource = entrySource;
    }

    public static LinkageMappingService newObject(DynamicObject source, EntrySourceEnum entrySource) {
        return new LinkageMappingService(source, entrySource);
    }

    /**
     * 生成并保存关联分录；来源分录没有映射到的科目时不生成，返回生成的分录 id
     */
    public List<Long> buildAutoElimLinkage() {
        long modelId = source.getDynamicObject("model").getLong("id");
        Map<String, List<String>> sourceAccounts = new HashMap<>(16);
        Map<String, List<String>> targetAccounts = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_linkagemapping",
                "id,entryentity.groupnum,entryentity.linkagetype,entryentity.account.number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("status", "=", "1")})) {
            // A group is one mapping plus one group number, e.g. mapping 5 group 2 gives 5#2, so
            // accounts of different mappings never pair.
            String group = row.getLong("id") + "#" + row.getInt("entryentity.groupnum");
            // Linkage type 1 is the source side; any other value counts as target.
            Map<String, List<String>> side = "1".equals(row.getString("entryentity.linkagetype")) ? sourceAccounts : targetAccounts;
            side.computeIfAbsent(group, k -> new ArrayList<>()).add(row.getString("entryentity.account.number"));
        }
        Map<String, String> accountMapping = new HashMap<>(16);
        sourceAccounts.forEach((group, accounts) -> {
            List<String> targets = targetAccounts.get(group);
            if (targets != null && !targets.isEmpty()) {
                // Each source account maps to the first target account of its group. When an
                // account is a source in several groups, putIfAbsent keeps the first group the
                // iteration reaches. A group without targets adds nothing.
                accounts.forEach(a -> accountMapping.putIfAbsent(a, targets.get(0)));
            }
        });
        List<Long> created = new ArrayList<>(2);
        if (accountMapping.isEmpty()) {
            return created;
        }
        List<DynamicObject> rows = new ArrayList<>(8);
        DynamicObject linked = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        for (DynamicObject data : BusinessDataServiceHelper.load("bcm_rptadjustdata", "id,model,entity,account,currency,debit,credit,groupnum",
                new QFilter[]{new QFilter("adjust", "=", source.getLong("id"))})) {
            // Rows with no account, or with an unmapped account, are skipped. For example, with
            // 1122 mapped to 2241, a row on 1122 with debit 100 becomes a row on 2241 with debit
            // 100.
            String target = data.getDynamicObject("account") == null ? null : accountMapping.get(data.getDynamicObject("account").getString("number"));
            if (target == null) {
                continue;
            }
            // The target number is resolved per row to a member id of the same model. A number
            // with no member drops the row.
            DynamicObject account = QueryServiceHelper.queryOne("bcm_accountmembertree", "id",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", target)});
            if (account == null) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("model", modelId);
            row.set("entity", data.get("entity"));
            row.set("account", account.getLong("id"));
            row.set("currency", data.get("currency"));
            row.set("debit", data.get("debit"));
            row.set("credit", data.get("credit"));
            row.set("groupnum", data.get("groupnum"));
            row.set("entrysource", entrySource.getValue());
            rows.add(row);
        }
        // Nothing is saved when no row was mapped, so no empty header is created.
        if (rows.isEmpty()) {
            return created;
        }
        for (String field : new String[]{"model", "scenario", "year", "period", "entity", "process", "checkrecord", "status"}) {
            linked.set(field, source.get(field));
        }
        // The linked entry's number is the source number with -L appended.
        linked.set("number", source.getString("number") + "-L");
        linked.set("entrysource", entrySource.getValue());
        linked.set("linkagelinksource", source.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{linked});
        // Rows get the header id only after the header has been saved.
        rows.forEach(r -> r.set("adjust", linked.getLong("id")));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        created.add(linked.getLong("id"));
        return created;
    }
}
