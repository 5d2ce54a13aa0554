// Stand-in for the platform's SaveServiceHelper (kd.bos.servicehelper.operation): writes objects to the stand-in database.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.StandInOrm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        return StandInOrm.save(objs);
    }

    public static DynamicObject[] save(DynamicObject[] objs, OperateOption option) {
        return StandInOrm.save(objs);
    }

    public static Object[] save(IDataEntityType type, Object[] objs) {
        return StandInOrm.save(asObjects(objs));
    }

    public static void update(DynamicObject obj) {
        StandInOrm.save(new DynamicObject[] { obj });
    }

    public static void update(DynamicObject[] objs) {
        StandInOrm.save(objs);
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        StandInOrm.save(objs);
    }

    public static void update(IDataEntityType type, Object[] objs) {
        StandInOrm.save(asObjects(objs));
    }

    /**
     * Saves and reports the saved keys, then the entity's save service plug-ins ("opplugins" of entities/<entity>.json). Of the
     * platform's validators it runs those of a model's base data: number and name filled, number not used by another row of the model.
     */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objs) {
            String error = baseDataError(entityName, o);
            if (error != null) {
                result.getValidateResult().addErrorInfo(new OperateErrorInfo(null, error, "Error", o.getPkValue()));
                result.setMessage(error);
            }
        }
        if (!result.isSuccess()) {
            return result;
        }
        StandInOrm.save(objs);
        // Each plug-in gets only endOperationTransaction, after the rows are written, while the
        // platform's save operation also raises its other plug-in events, such as
        // beginOperationTransaction and afterExecuteOperationTransaction.
        for (Object plugin : opPlugins(entityName)) {
            try {
                ((AbstractOperationServicePlugIn) Class.forName(String.valueOf(plugin)).newInstance())
                        .endOperationTransaction(new EndOperationTransactionArgs("save", objs));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        result.setBillCount(objs.length);
        for (DynamicObject o : objs) {
            result.addSuccessPkId(o.getPkValue());
        }
        return result;
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] objs) {
        return saveOperate(entityName, objs, OperateOption.create());
    }

    /** The stand-in keeps no entity cache. */
    public static void clearDataEntityCache(String entityName) {
    }

    /** The error of a model's base-data row that the platform's save refuses (empty number or name, a number the model uses), or null. */
    private static String baseDataError(String entityName, DynamicObject o) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = o.getDataEntityType();
        if (!(type instanceof BasedataEntityType) || type.getProperty("number") == null || type.getProperty("name") == null
                || type.getProperty("model") == null) {
            return null;
        }
        String number = o.getString("number");
        if (number == null || number.trim().isEmpty()) {
            return "请填写“编码”。";
        }
        if (o.getString("name") == null || o.getString("name").trim().isEmpty()) {
            return "请填写“名称”。";
        }
        QFilter same = new QFilter("number", "=", number).and(new QFilter("id", "!=", o.getLong("id")))
                .and(new QFilter("model", "=", o.getLong("model")));
        return QueryServiceHelper.exists(entityName, same.toArray()) ? String.format("编码“%s”已存在，请输入其他值。", number) : null;
    }

    private static JSONArray opPlugins(String entityName) {
        try (InputStream in = SaveServiceHelper.class.getClassLoader().getResourceAsStream("entities/" + entityName + ".json")) {
            JSONArray plugins = in == null ? null : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.AllowComment)
                    .getJSONArray("opplugins");
            return plugins == null ? new JSONArray() : plugins;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static DynamicObject[] asObjects(Object[] objs) {
        DynamicObject[] out = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            out[i] = (DynamicObject) objs[i];
        }
        return out;
    }
}
