/*
 * Turns the extension data models of one consolidation model into JSON: header values plus one
 * object per field entry, with the referenced group, dimension and extension field written as
 * numbers. The JSON text can then be stored as a temp file for an hour, and its URL is returned.
 */
package kd.fi.bcm.business.extdata;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 拓展数据模型的引出：模型（编码、名称、分组、启用、折算）及其字段（类型、维度或拓展维成员的编码）写成 json 文件
 */
public class ExportExtModelServiceHelper {

    /** 临时文件保留时间（秒） */
    private static final int TIMEOUT = 3600;

    private ExportExtModelServiceHelper() {
    }

    public static JSONArray getModel(List<String> extModelNumbers, long modelId) {
        JSONArray models = new JSONArray();
        // Only models of modelId whose number is in the list are loaded; numbers that match
        // nothing are simply absent from the result.
        for (DynamicObject extModel : BusinessDataServiceHelper.load("bcm_extendsmodel",
                "number,name,extendsgroup,enable,isconvert,fieldentry.typecode,fieldentry.dimension,fieldentry.extfield",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "in", extModelNumbers) })) {
            // Ordered JSON keeps the key order in the written file stable.
            JSONObject json = new JSONObject(true);
            json.put("number", extModel.getString("number"));
            json.put("name", extModel.getString("name"));
            DynamicObject group = extModel.getDynamicObject("extendsgroup");
            // A missing reference is written as null rather than causing a failure.
            json.put("extendsgroup", group == null ? null : group.getString("number"));
            json.put("enable", extModel.getBoolean("enable"));
            json.put("isconvert", extModel.getBoolean("isconvert"));
            JSONArray fields = new JSONArray();
            for (DynamicObject entry : extModel.getDynamicObjectCollection("fieldentry")) {
                JSONObject field = new JSONObject(true);
                field.put("typecode", entry.getInt("typecode"));
                DynamicObject dim = entry.getDynamicObject("dimension");
                DynamicObject ext = entry.getDynamicObject("extfield");
                field.put("dimension", dim == null ? null : dim.getString("number"));
                field.put("extfield", ext == null ? null : ext.getString("number"));
                fields.add(field);
            }
            json.put("fields", fields);
            models.add(json);
        }
        return models;
    }

    /** json 文本存为临时文件，返回下载地址 */
    public static String downloadJsonFile(String json) {
        // The file name is always extendsmodel.json, and the text is encoded as UTF-8.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("extendsmodel.json",
                json.getBytes(StandardCharsets.UTF_8), TIMEOUT);
    }
}
