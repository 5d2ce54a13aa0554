// Stand-in for the sibling base library's ParamSettingServiceHelper (kd.epm.epbs.business.paramsetting): reads and writes a model's
// parameter in the application's parameter entity (bcm_configsetting: model, number, config = switch "1"/"0", json = child values).
package kd.epm.epbs.business.paramsetting;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ParamSettingServiceHelper {

    private static final String ENTITY = "bcm_configsetting";

    private static DynamicObject load(long modelId, String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,model,number,config,json",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) });
    }

    /** The saved value: the json (object/array) when there is one, else the switch as Boolean (null when not saved). */
    public static Object get(long modelId, String number) {
        DynamicObject row = load(modelId, number);
        if (row == null) {
            return null;
        }
        String json = row.getString("json");
        if (json != null && !json.trim().isEmpty()) {
            return JSON.parse(json);
        }
        String config = row.getString("config");
        return config == null || config.isEmpty() ? null : "1".equals(config) || "true".equalsIgnoreCase(config);
    }

    public static boolean getBoolean(long modelId, String number) {
        DynamicObject row = load(modelId, number);
        String config = row == null ? null : row.getString("config");
        return "1".equals(config) || "true".equalsIgnoreCase(config);
    }

    /** A child value of a parameter saved as a json object (null when absent). */
    public static Object getJsonChildKey(long modelId, String number, String key) {
        Object value = get(modelId, number);
        return value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
    }

    /**
     * Saves the value the updater makes from the saved one: a Boolean goes to config, a map/list to json
     * (a map's "params" switch, else its "config", also to config).
     */
    public static void save(long modelId, String number, Function<Object, Object> updater) {
        Object value = updater.apply(get(modelId, number));
        DynamicObject row = load(modelId, number);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("number", number);
        }
        if (value instanceof Boolean) {
            row.set("config", (Boolean) value ? "1" : "0");
            row.set("json", "");
        } else if (value != null) {
            row.set("json", JSON.toJSONString(value));
            if (value instanceof Map) {
                Object sw = ((Map<?, ?>) value).get("params") instanceof Boolean ? ((Map<?, ?>) value).get("params") : ((Map<?, ?>) value).get("config");
                if (sw instanceof Boolean) {
                    row.set("config", (Boolean) sw ? "1" : "0");
                }
            }
        }
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { row });
    }
}
