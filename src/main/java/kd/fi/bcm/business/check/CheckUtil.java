/*
 * Static helpers for reconciliation templates. getDiffItems and getDiffPairName build the
 * difference-handling choices; queryDispensedTmpls expands each assignment's entity range to find
 * templates assigned to given entities, then keeps those whose scenario ranges, expanded by
 * analyzingScenariosPair, include the scenario; queryEffectiveTmpls and isEffective keep those
 * that apply in a year and period; unAuditBatch moves confirmed records back to unconfirmed. Range
 * expansions are cached by key so a repeated member and range is expanded once.
 */
package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 对账工具：差异处理项、模板的分配与生效、对账记录反确认
 */
public class CheckUtil {

    /** 差异处理项的显示顺序(差异方式[.处理办法]) */
    public static final List<String> diffSettingOrderList = Collections.unmodifiableList(Arrays.asList(
            "1.1", "1.2", "2.1", "2.2", "9.1", "9.2", "10.1", "10.2", "5", "8"));

    /** 默认启用的差异处理项 */
    public static final String DEFEULTDIFFSETTING = "1.1#2.1#5#8";

    /**
     * The modes that pair with a handling method; getDiffItems gives each of them a
     * mode-and-method key, while NOTDEAL and DIRECT are offered alone.
     */
    private static final DiffModeEnum[] MODES_WITH_METHOD = {DiffModeEnum.BIG, DiffModeEnum.SMALL, DiffModeEnum.MYSIDE, DiffModeEnum.OPSIDE};

    private CheckUtil() {
    }

    /**
     * 体系可用的差异处理项：标识 -> 名称。最大行替换只在体系开启参数 isCheckMaxLineReplace 时提供
     */
    public static Map<String, String> getDiffItems(Long modelId) {
        // With the parameter off, each of the four modes gets only its DIFFITEM entry; with it on,
        // a MAXMAPPING entry follows each one.
        boolean maxLineReplace = ConfigServiceHelper.getBoolParam(modelId, "isCheckMaxLineReplace");
        Map<String, String> items = new LinkedHashMap<>(16);
        for (DiffModeEnum mode : MODES_WITH_METHOD) {
            // Keys take the dotted modeValue.methodValue form used in diffSettingOrderList.
            items.put(mode.getValue() + "." + DiffMethodEnum.DIFFITEM.getValue(), getDiffPairName(Pair.onePair(mode, DiffMethodEnum.DIFFITEM)));
            if (maxLineReplace) {
                items.put(mode.getValue() + "." + DiffMethodEnum.MAXMAPPING.getValue(), getDiffPairName(Pair.onePair(mode, DiffMethodEnum.MAXMAPPING)));
            }
        }
        // Modes without a method use the bare mode value as key and are added last, so the map's
        // insertion order ends with them.
        items.put(String.valueOf(DiffModeEnum.NOTDEAL.getValue()), DiffModeEnum.NOTDEAL.getName());
        items.put(String.valueOf(DiffModeEnum.DIRECT.getValue()), DiffModeEnum.DIRECT.getName());
        return items;
    }

    /**
     * "差异方式-处理办法"，没有处理办法时只有差异方式
     */
    public static String getDiffPairName(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        // A null pair or missing mode gives an empty string rather than an exception.
        if (diffPair == null || diffPair.p1 == null) {
            return "";
        }
        if (diffPair.p2 == null || diffPair.p2 == DiffMethodEnum.EMPTY) {
            return diffPair.p1.getName();
        }
        return diffPair.p1.getName() + "-" + diffPair.p2.getName();
    }

    /**
     * 模板适用情景行(情景 + 范围)展开后的情景成员(id, 编码)；cache 按范围键缓存展开结果
     */
    public static Set<Pair<Long, String>> analyzingScenariosPair(long modelId, DynamicObjectCollection scenarios,
            Map<String, Set<Pair<Long, String>>> cache, String keyPrefix) {
        Set<Pair<Long, String>> result = new HashSet<>(16);
        for (DynamicObject row : scenarios) {
            DynamicObject scene = row.getDynamicObject("scenario");
            if (scene == null) {
                continue;
            }
            // A stored range of 0 is read as VALUE_10.
            RangeEnum range = RangeEnum.getRangeByVal(row.getInt("range") == 0 ? RangeEnum.VALUE_10.getValue() : row.getInt("range"));
            MembRangeItem item = new MembRangeItem("bcm_scenemembertree", scene.getLong("id"), scene.getString("number"), range, false, modelId);
            // Results are cached under the item's key with keyPrefix, so rows sharing scenario and
            // range, within one call or across calls sharing the cache, are expanded once.
            result.addAll(cache.computeIfAbsent(item.genKey(keyPrefix), k -> {
                Set<Pair<Long, String>> members = new HashSet<>(16);
                item.matchItems(e -> members.add(Pair.onePair(e.id, e.number)));
                return members;
            }));
        }
        return result;
    }

    /**
     * 分配给组织(编码)并适用于情景的模板。tmplIds 为 null 时不限模板，entityIds 与 entityNums 为 null 时不限组织
     */
    public static Set<Long> queryDispensedTmpls(Long modelId, Long sceneId, Set<Long> tmplIds, Set<Long> entityIds, Set<String> entityNums) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("model", "=", modelId));
        if (tmplIds != null) {
            filters.add(new QFilter("template.id", "in", tmplIds));
        }
        DynamicObjectCollection assigns = QueryServiceHelper.query("bcm_checktmplassignentry",
                "template.id, entity.id, entity.number, range", filters.toArray(new QFilter[0]));
        Set<Long> dispensed = new HashSet<>(16);
        Map<String, Set<Pair<Long, String>>> cache = new HashMap<>(16);
        for (DynamicObject assign : assigns) {
            // Once one assignment row of a template matches, later rows of that template are
            // skipped.
            if (dispensed.contains(assign.getLong("template.id"))) {
                continue;
            }
            RangeEnum range = RangeEnum.getRangeByVal(assign.getInt("range") == 0 ? RangeEnum.VALUE_10.getValue() : assign.getInt("range"));
            MembRangeItem item = new MembRangeItem("bcm_entitymembertree", assign.getLong("entity.id"), assign.getString("entity.number"), range, false, modelId);
            // The entity expansion cache lives only for this call and uses an empty prefix.
            Set<Pair<Long, String>> orgs = cache.computeIfAbsent(item.genKey(""), k -> {
                Set<Pair<Long, String>> members = new HashSet<>(16);
                item.matchItems(e -> members.add(Pair.onePair(e.id, e.number)));
                return members;
            });
            // Example: entityNums {E1} matches an assignment whose expanded range contains a
            // member numbered E1; with both filters null every assignment matches.
            boolean match = (entityIds == null && entityNums == null)
                    || orgs.stream().anyMatch(p -> (entityIds != null && entityIds.contains(p.p1)) || (entityNums != null && entityNums.contains(p.p2)));
            if (match) {
                dispensed.add(assign.getLong("template.id"));
            }
        }
        // With no scenario given, every template found so far is returned without loading scenario
        // rows.
        if (dispensed.isEmpty() || sceneId == null) {
            return dispensed;
        }
        // 只保留适用于该情景的模板
        Map<String, Set<Pair<Long, String>>> sceneCache = new HashMap<>(16);
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_checktmpl", "id,scenarios.scenario,scenarios.range",
                new QFilter[]{new QFilter("id", "in", dispensed)});
        Set<Long> result = new HashSet<>(dispensed.size());
        for (DynamicObject tmpl : tmpls) {
            DynamicObjectCollection scenes = tmpl.getDynamicObjectCollection("scenarios");
            // A template without scenario rows applies to any scenario; otherwise its expanded
            // scenarios must include sceneId.
            if (scenes.isEmpty() || analyzingScenariosPair(modelId, scenes, sceneCache, "").stream().anyMatch(p -> sceneId.equals(p.p1))) {
                result.add(tmpl.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 在财年、期间生效的模板：没有生效行的模板总是生效；有"适用"(applytype=1)行时只在其覆盖的期间生效，"不适用"行排除其期间
     */
    public static Set<Long> queryEffectiveTmpls(Long modelId, Long yearId, Long periodId, Set<Long> tmplIds) {
        Set<Long> result = new HashSet<>(16);
        if (tmplIds == null || tmplIds.isEmpty()) {
            return result;
        }
        // All fiscal years of the model, leaf or not, are the year set for rows without a year and
        // the input to year-scope expansion.
        List<Long> allYearIds = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{new QFilter("model", "=", modelId)})
                .stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_checktmpl",
                "id,effective.applytype,effective.yearscope,effective.effectiveyear,effective.effectiveperiod",
                new QFilter[]{new QFilter("id", "in", tmplIds)});
        for (DynamicObject tmpl : tmpls) {
            if (isEffective(tmpl.getDynamicObjectCollection("effective"), yearId, periodId, allYearIds)) {
                result.add(tmpl.getLong("id"));
            }
        }
        return result;
    }

    private static boolean isEffective(Collection<DynamicObject> effectives, Long yearId, Long periodId, List<Long> allYearIds) {
        // Worked case: a single applying row for year Y and period P makes the template effective
        // for Y,P but not for Y,Q, because hasApply starts included at false; with only
        // non-applying rows, every uncovered year and period stays effective.
        boolean hasApply = effectives.stream().anyMatch(e -> "1".equals(e.getString("applytype")));
        boolean included = !hasApply;
        for (DynamicObject e : effectives) {
            DynamicObject year = e.getDynamicObject("effectiveyear");
            DynamicObject period = e.getDynamicObject("effectiveperiod");
            // A row without a year covers every year, and a row without a period covers every
            // period of its years.
            Set<Long> years = year == null ? new HashSet<>(allYearIds)
                    : ConvertDifferenceHandle.getEffectiveYears(year.getLong("id"), e.getString("yearscope"), allYearIds);
            boolean covers = years.contains(yearId) && (period == null || periodId.equals(period.getLong("id")));
            if (covers) {
                // 不适用行优先于适用行
                if (!"1".equals(e.getString("applytype"))) {
                    return false;
                }
                included = true;
            }
        }
        return included;
    }

    /**
     * 反确认对账记录：已确认(状态 2)的记录回到未确认(状态 1)，清除其抵销金额。
     * 返回不能反确认的记录：键为原因(adjuststagelock 等)，值为记录 id 与编码。
     */
    public static Map<String, Pair<Set<Long>, String>> unAuditBatch(List<Long> ids, String entityName, CheckParam checkParam) {
        Map<String, Pair<Set<Long>, String>> result = new HashMap<>(4);
        // Null or empty ids return an empty map without loading anything.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_checkrecord", "id,number,status,isautoelim,elimmoney",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> changed = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            // Records in any other status are left unchanged and are not saved.
            if (record.getInt("status") == 2) {
                record.set("status", "1");
                // Confirmed records go back to status 1 with their eliminated amount reset to
                // zero.
                record.set("elimmoney", java.math.BigDecimal.ZERO);
                changed.add(record);
            }
        }
        // All changed records are saved in one call.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        return result;
    }
}
