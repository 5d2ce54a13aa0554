/*
 * Holds an ordered set of selection items for one model and type, and resolves an item code into
 * dimension members by querying the member trees. Items are added with addItem, exposed as combo
 * items, and looked up with searchSchemeByNumber. That method splits the code on # and queries the
 * member at each position within this scheme's model. Only the model id and type go into a page
 * cache; the static reader rebuilds the scheme from them through a helper.
 */
package kd.fi.bcm.formplugin.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 报表数据取数方案：每项的编码为 过程成员#审计线索成员[#币种成员]（如 ERpt#ATTotal），
 * 选中一项即按这些维度成员取报表数据
 */
public class ReportDataSelectScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These page cache keys are read back in getReportDataSelectScheme, so both sides must use the
     * same strings.
     */
    private static final String CACHE_MODEL = "reportdataselectscheme_model";
    private static final String CACHE_TYPE = "reportdataselectscheme_type";
    private static final String SEP = "#";

    private final long modelId;
    private final String type;
    /** 编码 -> 名称，按方案顺序 */
    private final Map<String, String> names = new LinkedHashMap<>(16);

    public ReportDataSelectScheme(long modelId, String type) {
        this.modelId = modelId;
        this.type = type;
    }

    public long getModelId() {
        return modelId;
    }

    public String getType() {
        return type;
    }

    public void addItem(String number, String name) {
        // Because names is a LinkedHashMap, adding an existing code again replaces its name but
        // keeps its original position.
        names.put(number, name);
    }

    /** 方案项编码 -> 名称 */
    public Map<String, String> getNames() {
        return names;
    }

    /** 方案项作为下拉项：名称为标题，编码为值 */
    public List<ComboItem> getExportComboItems() {
        List<ComboItem> items = new ArrayList<>(names.size());
        names.forEach((number, name) -> items.add(new ComboItem(new LocaleString(name), number)));
        return items;
    }

    /**
     * 按方案项编码取各维度成员（维度编码 -> 成员 id,number,name）；编码为空时返回 null
     */
    public Map<String, DynamicObject> searchSchemeByNumber(String number) {
        // A blank or whitespace-only code yields null rather than an empty map, so callers must
        // check for null.
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        // For example, 'ERpt#ATTotal' splits into two parts, so no currency is looked up.
        // String.split drops trailing empty parts, so 'ERpt#ATTotal#' also gives two.
        String[] parts = number.split(SEP);
        Map<String, DynamicObject> result = new HashMap<>(4);
        // The position fixes the dimension: 0 is process, 1 is audit trail, 2 is currency. Any
        // later parts are ignored.
        put(result, DimTypesEnum.PROCESS, "bcm_processmembertree", parts, 0);
        put(result, DimTypesEnum.AUDITTRIAL, "bcm_audittrialmembertree", parts, 1);
        put(result, DimTypesEnum.CURRENCY, "bcm_currencymembertree", parts, 2);
        return result;
    }

    private void put(Map<String, DynamicObject> result, DimTypesEnum dim, String entity, String[] parts, int index) {
        // A missing or empty position is skipped. For example, 'ERpt##CNY' leaves audit trail out
        // of the result but still looks up the currency.
        if (parts.length <= index || parts[index].isEmpty()) {
            return;
        }
        // The member must belong to this scheme's model. If no member is found, the dimension is
        // left out instead of failing. The map key is the dimension's number.
        DynamicObject member = QueryServiceHelper.queryOne(entity, "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", parts[index])});
        if (member != null) {
            result.put(dim.getNumber(), member);
        }
    }

    /** 把方案记入页面缓存，供 {@link #getReportDataSelectScheme(IPageCache)} 取回 */
    public void cacheReportDataSelectScheme(IPageCache pageCache) {
        // Item names are not stored, which is why the reader side rebuilds the scheme from model
        // and type.
        pageCache.put(CACHE_MODEL, String.valueOf(modelId));
        pageCache.put(CACHE_TYPE, type);
    }

    /** 取页面缓存中的方案（未缓存时为模型 0 的方案） */
    public static ReportDataSelectScheme getReportDataSelectScheme(IPageCache pageCache) {
        // A missing model falls back to 0 and a missing type to "2". A non-numeric model value
        // makes Long.parseLong throw.
        String model = pageCache.get(CACHE_MODEL);
        String type = pageCache.get(CACHE_TYPE);
        return kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil.getReportDataSelectScheme(
                new kd.fi.bcm.business.scheme.SchemeContext(model == null ? 0L : Long.parseLong(model)),
                type == null ? "2" : type);
    }
}
