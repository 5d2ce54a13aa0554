/*
 * Expands one dimension member plus a range setting into the concrete members it covers, pushing
 * each one as an (id, number) item to a consumer. matchItems reads the member's own row by id,
 * chooses a parent or long-number filter by range, and queries the entity within the same model;
 * setSchemeId can narrow that query afterwards. The intercompany methods run the same expansion,
 * compare each member with the same-number organization's effective and expiry dates over a
 * fiscal-year period, and drop the members not in effect. buildFilterByScope4Ic turns the members
 * that remain into an id filter.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 维度成员 + 范围：把"成员及其范围"展开为成员(id, 编码)
 */
public class MembRangeItem extends MembBaseItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private final long memberId;
    private final String number;
    private final RangeEnum range;
    /** 成员为自定义属性值时，范围作用于带该属性值的成员 */
    private final boolean isCustom;
    private final long modelId;
    /** 组织成员所属的组织体系，0 为不限 */
    private long schemeId;

    public MembRangeItem(String entity, long memberId, String number, RangeEnum range, boolean isCustom, long modelId) {
        this.entity = entity;
        this.memberId = memberId;
        this.number = number;
        // The range is never null after construction. A null range becomes VALUE_10, which falls
        // to the default branch of matchItems and yields only the member itself.
        this.range = range == null ? RangeEnum.VALUE_10 : range;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    public MembRangeItem(String entity, long memberId, String number, int range, boolean isCustom, long modelId) {
        // An int range is resolved through RangeEnum.getRangeByVal. If that gives null, the
        // primary constructor still falls back to VALUE_10.
        this(entity, memberId, number, RangeEnum.getRangeByVal(range), isCustom, modelId);
    }

    /** longNumber 不参与展开（展开时按成员 id 重新读取） */
    public MembRangeItem(String entity, long memberId, String longNumber, String number, RangeEnum range, boolean isCustom, long modelId) {
        this(entity, memberId, number, range, isCustom, modelId);
    }

    public MembRangeItem(String entity, long memberId, String longNumber, String number, int range, boolean isCustom, long modelId) {
        this(entity, memberId, number, RangeEnum.getRangeByVal(range), isCustom, modelId);
    }

    public void setSchemeId(Long schemeId) {
        // A null scheme id is stored as 0, which matchItems reads as no scheme restriction.
        this.schemeId = schemeId == null ? 0L : schemeId;
    }

    public String genKey(String prefix) {
        // The number and schemeId fields are not part of the key, so two items that differ only in
        // those fields produce the same key.
        return String.join("|", prefix == null ? "" : prefix, entity, String.valueOf(modelId), String.valueOf(memberId),
                String.valueOf(range.getValue()), String.valueOf(isCustom));
    }

    /**
     * 依次把范围内的成员交给 consumer
     */
    public void matchItems(Consumer<SimpleItem> consumer) {
        // For a custom property value the range is not applied. Every row of the entity in this
        // model whose propertyvalue equals memberId is emitted, in query order.
        if (isCustom) {
            QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("propertyvalue", "=", memberId));
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{filter})) {
                consumer.accept(SimpleItem.newOne(row.getLong("id"), row.getString("number")));
            }
            return;
        }
        // The member's own row is read by id alone. Its longnumber, parent and isleaf values drive
        // the range filters below.
        DynamicObject self = QueryServiceHelper.queryOne(entity, "id,number,longnumber,parent,isleaf",
                new QFilter[]{new QFilter("id", "=", memberId)});
        // An id with no row yields nothing rather than an error.
        if (self == null) {
            return;
        }
        String longNumber = self.getString("longnumber");
        QFilter model = new QFilter("model", "=", modelId);
        // Only a non-zero schemeId adds the cslscheme condition to the model filter.
        if (schemeId != 0L) {
            model.and(new QFilter("cslscheme", "=", schemeId));
        }
        // The '!' separator keeps look-alike prefixes out. For long number A!B this matches A!B!C
        // and A!B!C!D, but not A!BX or A!B itself.
        QFilter descendants = new QFilter("longnumber", "like", longNumber + "!%");
        QFilter children = new QFilter("parent", "=", memberId);
        QFilter filter;
        boolean withSelf;
        switch (range) {
            case VALUE_20:
                filter = children;
                withSelf = false;
                break;
            case VALUE_30:
                filter = children;
                withSelf = true;
                break;
            case VALUE_40:
                filter = descendants;
                withSelf = false;
                break;
            case VALUE_50:
            case VALUE_300:
                filter = descendants;
                withSelf = true;
                break;
            case VALUE_60:
                // Selects rows that share this member's parent. withSelf stays false because the
                // query already selects on that parent.
                filter = new QFilter("parent", "=", self.getLong("parent"));
                withSelf = false;
                break;
            case VALUE_90:
                // Keeps leaf descendants only. The member itself is added only when it is also a
                // leaf.
                filter = descendants.and(new QFilter("isleaf", "=", Boolean.TRUE));
                withSelf = self.getBoolean("isleaf");
                break;
            case VALUE_110:
                // Keeps non-leaf descendants only. The member itself is added only when it is not
                // a leaf.
                filter = descendants.and(new QFilter("isleaf", "=", Boolean.FALSE));
                withSelf = !self.getBoolean("isleaf");
                break;
            // Any other range, including VALUE_10 from a null input, gives the member alone and
            // skips the second query.
            default:
                filter = null;
                withSelf = true;
                break;
        }
        // The member is emitted before the queried rows, so when included it comes first.
        if (withSelf) {
            consumer.accept(SimpleItem.newOne(self.getLong("id"), self.getString("number")));
        }
        if (filter != null) {
            // Rows are ordered by long number, so a parent such as A!B comes before its descendant
            // A!B!C.
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{model, filter}, "longnumber")) {
                consumer.accept(SimpleItem.newOne(row.getLong("id"), row.getString("number")));
            }
        }
    }

    /**
     * 往来组织成员：只给出在该财年期间生效的成员（与往来组织同编码的组织在期间内生效；没有对应组织的视为生效）
     */
    public void matchItem4Ic(VersionParam versionParam, Consumer<SimpleItem> consumer) {
        // Computing the invalid set runs matchItems once; matchItems then runs a second time to
        // emit the members.
        Set<Long> invalid = getInvalidIC(versionParam);
        matchItems(item -> {
            if (!invalid.contains(item.getId())) {
                consumer.accept(item);
            }
        });
    }

    /**
     * 范围内在该财年期间无效的往来组织成员 id
     */
    public Set<Long> getInvalidIC(VersionParam versionParam) {
        Set<Long> invalid = new HashSet<>(8);
        // Without both a year and a period there is no date range to test, so nothing is excluded.
        if (versionParam == null || !versionParam.isComplete()) {
            return invalid;
        }
        Map<String, Long> number2Id = new HashMap<>(16);
        // Members are keyed by number. If two members share a number, the later id wins.
        matchItems(item -> number2Id.put(item.getNumber(), item.getId()));
        if (number2Id.isEmpty()) {
            return invalid;
        }
        // The fiscal-year number and the period id give the period's dates. range[0] is used as
        // the start and range[1] as the end.
        String yearNum = MemberReader.findFyMemberById(modelId, versionParam.getYearId()).getNumber();
        Date[] range = EntityVersioningUtil.getPeriodRange(modelId, yearNum, versionParam.getPeriodId());
        // No resolvable period means nothing is excluded.
        if (range == null) {
            return invalid;
        }
        // Only organizations in this model whose number matches a member are checked. A member
        // with no such organization never enters the set, so it counts as effective.
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number,effdate,expdate", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", number2Id.keySet())})) {
            Date eff = org.getDate("effdate");
            Date exp = org.getDate("expdate");
            // A member is invalid when its organization starts after the period ends, or expires
            // on or before the period starts; a null date on either side is not tested. For a
            // period spanning days 10 to 20, an effdate on day 21 or an expdate on day 10 marks it
            // invalid, while an expdate on day 11 does not.
            if ((eff != null && eff.after(range[1])) || (exp != null && !exp.after(range[0]))) {
                invalid.add(number2Id.get(org.getString("number")));
            }
        }
        return invalid;
    }

    /**
     * 往来组织范围的过滤条件：范围内在财年期间生效的成员 id
     */
    public QFilter buildFilterByScope4Ic(VersionParam versionParam) {
        Set<Long> ids = new HashSet<>(16);
        matchItem4Ic(versionParam, item -> ids.add(item.getId()));
        // If no members remain, the result is an in filter over an empty set.
        return new QFilter("id", "in", ids);
    }
}
