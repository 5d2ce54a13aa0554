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
}
