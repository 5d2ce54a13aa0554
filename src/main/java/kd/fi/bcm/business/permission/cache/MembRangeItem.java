package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 维度成员 + 范围：把"成员及其范围"展开为成员(id, 编码)
 */
public class MembRangeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private final long memberId;
    private final String number;
    private final RangeEnum range;
    /** 成员为自定义属性值时，范围作用于带该属性值的成员 */
    private final boolean isCustom;
    private final long modelId;

    public MembRangeItem(String entity, long memberId, String number, RangeEnum range, boolean isCustom, long modelId) {
        this.entity = entity;
        this.memberId = memberId;
        this.number = number;
        this.range = range == null ? RangeEnum.VALUE_10 : range;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    public MembRangeItem(String entity, long memberId, String number, int range, boolean isCustom, long modelId) {
        this(entity, memberId, number, RangeEnum.getRangeByVal(range), isCustom, modelId);
    }

    public String genKey(String prefix) {
        return String.join("|", prefix == null ? "" : prefix, entity, String.valueOf(modelId), String.valueOf(memberId),
                String.valueOf(range.getValue()), String.valueOf(isCustom));
    }

    /**
     * 依次把范围内的成员交给 consumer
     */
    public void matchItems(Consumer<SimpleItem> consumer) {
        if (isCustom) {
            QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("propertyvalue", "=", memberId));
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{filter})) {
                consumer.accept(SimpleItem.newOne(row.getLong("id"), row.getString("number")));
            }
            return;
        }
        DynamicObject self = QueryServiceHelper.queryOne(entity, "id,number,longnumber,parent,isleaf",
                new QFilter[]{new QFilter("id", "=", memberId)});
        if (self == null) {
            return;
        }
        String longNumber = self.getString("longnumber");
        QFilter model = new QFilter("model", "=", modelId);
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
                filter = new QFilter("parent", "=", self.getLong("parent"));
                withSelf = false;
                break;
            case VALUE_90:
                filter = descendants.and(new QFilter("isleaf", "=", Boolean.TRUE));
                withSelf = self.getBoolean("isleaf");
                break;
            case VALUE_110:
                filter = descendants.and(new QFilter("isleaf", "=", Boolean.FALSE));
                withSelf = !self.getBoolean("isleaf");
                break;
            default:
                filter = null;
                withSelf = true;
                break;
        }
        if (withSelf) {
            consumer.accept(SimpleItem.newOne(self.getLong("id"), self.getString("number")));
        }
        if (filter != null) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{model, filter}, "longnumber")) {
                consumer.accept(SimpleItem.newOne(row.getLong("id"), row.getString("number")));
            }
        }
    }
}
