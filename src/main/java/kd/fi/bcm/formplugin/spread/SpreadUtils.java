package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Spreadsheet helpers of the report-like forms. */
public final class SpreadUtils {
    /** Client method of the spread control that shows the candidates of a lookup cell. */
    public static final String SET_LOOKUP_DATA = "setLookUpData";

    private SpreadUtils() {
    }

    /**
     * Members of the dimension whose custom property (a member field named by the property number, holding the
     * property value id) takes one of the given values, ordered by number; empty when the member entity has no
     * such field.
     */
    public static DynamicObjectCollection queryMemberByMembProperty(kd.fi.bcm.business.template.model.MembProperty customProperty,
            List<kd.fi.bcm.business.template.model.MembProperty> values, kd.fi.bcm.business.template.model.Dimension dimension) {
        String entity = dimension.getMemberEntityNumber();
        if (customProperty == null || values == null || values.isEmpty()
                || !kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(customProperty.getNumber())) {
            return new DynamicObjectCollection();
        }
        List<Long> valueIds = new ArrayList<>(values.size());
        values.forEach(v -> valueIds.add(v.getId()));
        return QueryServiceHelper.query(entity, "id,number,name",
                new QFilter[]{new QFilter(customProperty.getNumber(), "in", valueIds)}, "number");
    }

    /**
     * Answers the text typed into an F7 cell: the members of the entity (within the filter) whose number or
     * name contains the text, rows countStart..countEnd of them, sent to the spread control as
     * {@code {r, c, data: [{id, number, name}]}}.
     */
    public static void spreadF7lookUpData(IClientViewProxy view, String spreadKey, String entity, LookUpDataArgs args, QFilter filter) {
        String text = args.getValue() == null ? "" : args.getValue().trim();
        QFilter like = new QFilter("number", "like", args.getLeft() + text + args.getRight())
                .or(new QFilter("name", "like", args.getLeft() + text + args.getRight()));
        QFilter[] filters = filter == null ? new QFilter[]{like} : new QFilter[]{filter, like};
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,number,name", filters, "number");
        List<Map<String, Object>> data = new ArrayList<>();
        int start = Math.max(args.getCountStart(), 0);
        int end = args.getCountEnd() <= 0 ? rows.size() : Math.min(args.getCountEnd(), rows.size());
        for (int i = start; i < end; i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", row.getLong("id"));
            item.put("number", row.getString("number"));
            item.put("name", row.getString("name"));
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("r", args.getR());
        result.put("c", args.getC());
        result.put("data", data);
        SpreadClientInvoker.invokeMethod(view, SET_LOOKUP_DATA, spreadKey, result);
    }

    /**
     * 分录单元格的 F7 查找：维度 dimNumber 的成员（entity 为成员实体），在 filter 之内按录入的文字查找；
     * 年、期、情景为分录所在的（成员范围已在 filter 中），isPermFilter 为 true 时另按当前用户的成员读写权限过滤
     */
    public static void spreadF7lookUpData(IClientViewProxy view, String spreadKey, String entity, String dimNumber, LookUpDataArgs args,
            long modelId, QFilter filter, String yearNumber, String periodId, boolean isIncludeVars, String scenarioId, boolean isPermFilter) {
        QFilter scope = new QFilter("model", "=", modelId);
        if (isPermFilter) {
            scope.and(kd.fi.bcm.business.permission.perm.PermissionServiceImpl.getInstance(modelId)
                    .getReadOrWritePermFilter(kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, dimNumber), entity, "id"));
        }
        spreadF7lookUpData(view, spreadKey, entity, args, filter == null ? scope : filter.and(scope));
    }

    /** 浮动、扩展单元格的 F7 查找：同上，不含变量成员，不按成员权限过滤 */
    public static void spreadF7lookUpData(IClientViewProxy view, String spreadKey, String entity, String dimNumber, LookUpDataArgs args,
            long modelId, QFilter filter, String yearNumber, String periodId, String scenarioId) {
        spreadF7lookUpData(view, spreadKey, entity, dimNumber, args, modelId, filter, yearNumber, periodId, false, scenarioId, false);
    }

    /** 表格所有单元格记为未修改（changed 为 true 时记为已修改） */
    public static void updateCellOnUnchangeState(kd.fi.bcm.spread.domain.view.Book book, boolean changed) {
        for (kd.fi.bcm.spread.domain.view.Sheet sheet : book.getSheets()) {
            sheet.iteratorCells(cell -> cell.setChangeVal(changed));
        }
    }
}
