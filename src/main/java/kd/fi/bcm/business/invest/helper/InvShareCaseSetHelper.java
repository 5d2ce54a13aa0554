/*
 * Reads a model's share-case mappings into InvShareCaseSet maps and replaces them wholesale from
 * form rows. Reading copies the FIELDS values of each record in createdate, id order. Saving
 * deletes every record of the model, then builds one new record per row, filling in creator and
 * createdate when they are absent.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;

/**
 * 股权方案映射(bcm_invsharecaseset)的读取与整体保存
 */
public class InvShareCaseSetHelper {

    public static final String ENTITY = "bcm_invsharecaseset";
    /**
     * Field names copied by queryBy; saveBatch writes the same fields one by one, plus the model.
     */
    private static final String[] FIELDS = {"entity", "range", "scenario", "sharecase", "creator", "createdate"};

    private InvShareCaseSetHelper() {
    }

    /**
     * 体系的映射，按创建时间排序
     */
    public static List<InvShareCaseSet> queryBy(long modelId) {
        // The id is loaded but not copied into the result; sorting by id as well breaks ties
        // between equal createdate values.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id," + String.join(",", FIELDS),
                new QFilter[]{new QFilter("model", "=", modelId)}, "createdate,id");
        List<InvShareCaseSet> result = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            InvShareCaseSet set = new InvShareCaseSet();
            for (String field : FIELDS) {
                set.put(field, row.get(field));
            }
            result.add(set);
        }
        return result;
    }

    /**
     * 以界面行整体替换体系的映射；没有创建人的行记为当前用户与当前时间
     */
    public static void saveBatch(DynamicObjectCollection rows, long modelId) {
        // The delete runs before any new object is built, so an empty row collection leaves the
        // model with no mappings.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("model", "=", modelId)});
        List<DynamicObject> news = new ArrayList<>(rows.size());
        // One timestamp is shared by every defaulted row in the batch, so those rows get equal
        // createdate values.
        Date now = new Date();
        for (DynamicObject row : rows) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            dy.set("model", modelId);
            dy.set("entity", row.get("entity"));
            dy.set("range", row.get("range"));
            dy.set("scenario", row.get("scenario"));
            dy.set("sharecase", row.get("sharecase"));
            dy.set("creator", row.get("creator") != null ? row.get("creator") : Long.valueOf(RequestContext.get().getUserId()));
            dy.set("createdate", row.get("createdate") != null ? row.get("createdate") : now);
            news.add(dy);
        }
        if (!news.isEmpty()) {
            SaveServiceHelper.save(news.toArray(new DynamicObject[0]));
        }
    }
}
