/*
 * Copies amounts from a source model's cube into the current model for each (organization, scheme)
 * pair of an integration run. collectRpt marks the execution record running, calls collectOne,
 * records success or failure and writes one log row per pair. collectOne builds a source query
 * from the scheme's dimension maps, the run members and default members, maps each source row
 * dimension by dimension through DimMap, sums amounts that land on the same target key, clears the
 * target slice for replace import, and saves the cells. loadDimMaps fills DimMap from single-map
 * rows plus whatever IntegrationUtil.addPubMapping adds for referenced public mappings.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 集成方案的数据采集：按方案的维度映射从源体系立方体读出组织当期的源数据，逐维把源成员映射为目标成员
 * (单维映射、公共对照表，未配源维度的取默认目标成员)，同一目标单元格的金额累加后写入当前体系立方体
 * (审计线索 EntityInput、过程 IRpt)；替换导入的方案先清除组织当期的数据。每个(组织, 方案)更新执行记录并记一条采集日志。
 */
public class ISSchemeDataCollectHelper {

    /**
     * The only measure read from the source and written to the target.
     */
    private static final String MEASURE = "FMONEY";

    /** 由采集参数固定的维度(目标成员取采集参数，不逐行映射) */
    private static final List<String> FIXED_DIMS = Arrays.asList("Entity", "Scenario", "Year", "Period", "Currency");

    private ISSchemeDataCollectHelper() {
    }

    /** 逐个(组织, 方案)采集；page 为发起采集的页面插件(同步执行时) */
    public static void collectRpt(IntegrateEntity ctx, Object page) {
        // Each pair holds (org id, org number) and (scheme id, a scheme label logged as datafrom).
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : ctx.getOrgSchemePairs()) {
            // With no execution record the status steps are skipped, but the log is still written
            // with executerec 0.
            Long recId = ctx.getExecRecId(pair.p1.p1, pair.p2.p1);
            DynamicObject rec = recId == null ? null : BusinessDataServiceHelper.loadSingle(recId, "bcm_isschemeexecuterec");
            if (rec != null) {
                rec.set("collectstatus", String.valueOf(CollectStatusEnum.RUNNING.getValue()));
                rec.set("optime", new Date());
                rec.set("exeip", RequestContext.get().getLoginIP());
                // RUNNING is saved before collecting so the state is visible while the run lasts.
                SaveServiceHelper.save(new DynamicObject[] { rec });
            }
            String result = null;
            String error = null;
            // Only runtime failures are caught; the message, or the class name when it is null,
            // becomes the error and the loop goes on to the next pair.
            try {
                result = collectOne(ctx, pair.p1.p2, pair.p2.p1);
            } catch (RuntimeException e) {
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            }
            CollectStatusEnum state = error == null ? CollectStatusEnum.SUCCESS : CollectStatusEnum.FAIL;
            if (rec != null) {
                rec.set("collectstatus", String.valueOf(state.getValue()));
                rec.set("endtime", new Date());
                rec.set("modifydate", new Date());
                SaveServiceHelper.save(new DynamicObject[] { rec });
            }
            // One log row per pair, for success and failure alike.
            writeLog(ctx, pair, recId, state, result, error);
        }
    }

    /** 采集一个组织的一个方案，返回结果说明；不能采集时抛出业务异常 */
    private static String collectOne(IntegrateEntity ctx, String orgNum, long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id,number,issrcmodel.modelsourcenum",
                new QFilter[] { new QFilter("id", "=", schemeId) });
        String srcModel = scheme == null ? null : scheme.getString("issrcmodel.modelsourcenum");
        // A missing scheme or a blank source model number stops with a business error, which
        // collectRpt logs as FAIL.
        if (srcModel == null || srcModel.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("方案未配置源体系，无法采集。", "ISSchemeDataCollectHelper_0", "fi-bcm-formplugin"));
        }
        // Insertion order sets the first seven key and dimension positions of every target cell;
        // AuditTrail and Process are constant and never read from the source.
        Map<String, String> fixed = new LinkedHashMap<>();
        fixed.put("Entity", orgNum);
        fixed.put("Scenario", ctx.getScene().p2);
        fixed.put("Year", ctx.getYear().p2);
        fixed.put("Period", ctx.getPeriod().p2);
        fixed.put("Currency", ctx.getCurrency().p2);
        fixed.put("AuditTrail", "EntityInput");
        fixed.put("Process", "IRpt");
        // 源维度 -> 源成员 -> 目标成员；目标维度 -> 源维度；未配源维度的目标维度 -> 默认成员
        List<DimMap> maps = loadDimMaps(schemeId);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addMeasures(MEASURE);
        List<DimMap> rowMaps = new ArrayList<>();
        Map<String, String> defaults = new LinkedHashMap<>();
        Set<String> fixedMapped = new HashSet<>();
        boolean noSource = false;
        // Each map falls into one of three groups: a run dimension with a source filters the
        // source query, a target without a source contributes its default, and any other map is
        // read and mapped row by row.
        for (DimMap map : maps) {
            if (fixed.containsKey(map.target)) {
                // Maps whose target is AuditTrail or Process are ignored entirely.
                if (map.source != null && FIXED_DIMS.contains(map.target)) {
                    fixedMapped.add(map.target);
                    select.addDims(map.source);
                    // Reverse lookup, e.g. members {E01→ORG1, *→*} with target ORG1 gives {E01,
                    // ORG1}.
                    Set<String> srcs = map.sourcesOf(fixed.get(map.target));
                    // 没有源成员映射到采集的目标成员时，不读源数据（空过滤会读出全部成员）
                    noSource |= srcs.isEmpty();
                    select.addFilter(map.source, srcs.toArray(new String[0]));
                }
            } else if (map.source == null) {
                // A sourceless map with no default adds no dimension to the target cells.
                if (map.defaultMember != null) {
                    defaults.put(map.target, map.defaultMember);
                }
            } else {
                rowMaps.add(map);
                select.addDims(map.source);
            }
        }
        // Run dimensions without a map are read from the source with the same member; Currency is
        // left out of both selection and filter in that case.
        for (String dim : FIXED_DIMS) {
            if (!fixedMapped.contains(dim) && !"Currency".equals(dim)) {
                select.addDims(dim);
                select.addFilter(dim, fixed.get(dim));
            }
        }
        // With noSource the query is skipped, yet the replace-import clear and the empty save
        // below still run.
        List<Map<String, Object>> srcRows = noSource ? new ArrayList<>() : new OlapCommand(srcModel).executeReader(select);
        // Dimension order (run members, defaults, row maps) must match the key order built for
        // each row.
        List<String> dims = new ArrayList<>(fixed.keySet());
        dims.addAll(defaults.keySet());
        rowMaps.forEach(m -> dims.add(m.target));
        Map<List<String>, BigDecimal> cells = new LinkedHashMap<>();
        Set<String> unmapped = new TreeSet<>();
        for (Map<String, Object> row : srcRows) {
            Object v = row.get(MEASURE);
            // Rows whose measure is not a BigDecimal, such as null, are dropped but still counted
            // in the rows-read figure.
            if (!(v instanceof BigDecimal)) {
                continue;
            }
            List<String> key = new ArrayList<>(fixed.values());
            key.addAll(defaults.values());
            for (DimMap map : rowMaps) {
                String src = row.get(map.source) == null ? null : row.get(map.source).toString();
                String target = map.targetOf(src);
                // One unmapped dimension drops the whole row and records source:member once; the
                // TreeSet keeps the list sorted and without repeats.
                if (target == null) {
                    unmapped.add(map.source + ":" + src);
                    key = null;
                    break;
                }
                key.add(target);
            }
            if (key != null) {
                // Amounts meeting on one target key are summed, e.g. source A1 = 10 and A2 = 5
                // both mapped to T give one cell of 15.
                cells.merge(key, (BigDecimal) v, BigDecimal::add);
            }
        }
        // The clear happens after the source read and before writing.
        if (isReplaceImport(schemeId)) {
            clearTarget(ctx.getModel().p2, fixed);
        }
        CellSet cellSet = new CellSet(dims.toArray(new String[0]), new String[] { MEASURE });
        cells.forEach((k, v) -> cellSet.set(k.toArray(new String[0]), MEASURE, v));
        // Written into the current model, not the source model.
        OlapServiceHelper.saveData(new SaveCommandInfo(), cellSet, ctx.getModel().p2);
        String result = String.format(ResManager.loadKDString("读取源数据%1$s行，写入%2$s个单元格。", "ISSchemeDataCollectHelper_1",
                "fi-bcm-formplugin"), srcRows.size(), cells.size());
        if (!unmapped.isEmpty()) {
            result += String.format(ResManager.loadKDString("未映射的源成员：%s", "ISSchemeDataCollectHelper_2", "fi-bcm-formplugin"),
                    String.join(",", unmapped));
        }
        return result;
    }

    private static boolean isReplaceImport(long schemeId) {
        // Replace import applies when any import mode row of the scheme carries the REPLACEIMPORT
        // code.
        return QueryServiceHelper.query("bcm_isimportmode", "importmode", new QFilter[] { new QFilter("scheme", "=", schemeId) })
                .stream().anyMatch(m -> ISImpModeEnum.REPLACEIMPORT.getCode().equals(m.getString("importmode")));
    }

    /** 替换导入：清除组织当期(审计线索 EntityInput、过程 IRpt)的数据 */
    private static void clearTarget(String modelNum, Map<String, String> fixed) {
        // Scopes the script to every run member except Entity, then assigns null to the Entity
        // member's values and runs it.
        RunScriptBuilder run = new RunScriptBuilder(modelNum);
        fixed.forEach((dim, member) -> {
            if (!"Entity".equals(dim)) {
                run.addDimensionScope(dim, member);
            }
        });
        run.appendV(PairList.newWithParam("Entity", fixed.get("Entity")));
        run.appendEqualSign();
        run.appendStr(null);
        run.endRunExpress();
        run.runScript();
    }

    /** 方案的维度映射：源维度、目标维度、默认目标成员与成员映射(单维映射及引用的公共对照表) */
    private static List<DimMap> loadDimMaps(long schemeId) {
        List<DimMap> result = new ArrayList<>();
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "id,pubmappingid,isdimmapsrcentry,isdimmaptargentry",
                new QFilter[] { new QFilter("scheme", "=", schemeId) });
        Map<Long, DimMap> byId = new HashMap<>();
        Map<Long, Long> pubs = new HashMap<>();
        for (DynamicObject dimMap : dimMaps) {
            DynamicObjectCollection targets = dimMap.getDynamicObjectCollection("isdimmaptargentry");
            // Maps without a first target entry or its dimension are skipped.
            if (targets.isEmpty() || targets.get(0).getDynamicObject("tagdimension") == null) {
                continue;
            }
            DimMap map = new DimMap();
            DynamicObject target = targets.get(0);
            map.target = target.getDynamicObject("tagdimension").getString("number");
            DynamicObjectCollection defs = target.getDynamicObjectCollection("isdimmaptargdefval");
            // Only the first default value, first target entry and first source entry are used.
            map.defaultMember = defs.isEmpty() ? null : defs.get(0).getString("targetmemnum");
            DynamicObjectCollection sources = dimMap.getDynamicObjectCollection("isdimmapsrcentry");
            map.source = sources.isEmpty() ? null : sources.get(0).getString("dimension");
            result.add(map);
            byId.put(dimMap.getLong("id"), map);
            // Non-zero pubmappingid values are passed with the rows to
            // IntegrationUtil.addPubMapping.
            if (dimMap.getLong("pubmappingid") != 0L) {
                pubs.put(dimMap.getLong("id"), dimMap.getLong("pubmappingid"));
            }
        }
        // No usable maps means no mapping query.
        if (byId.isEmpty()) {
            return result;
        }
        // A mutable copy in dseq order goes to addPubMapping.
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bcm_issinglemap",
                "schemeid,dimmapid,pubmappingid,srcmembnumber,targmembnumber,scope",
                new QFilter[] { new QFilter("dimmapid", "in", byId.keySet()) }, "dseq"));
        IntegrationUtil.addPubMapping(rows, pubs, null, null);
        for (DynamicObject row : rows) {
            DimMap map = byId.get(row.getLong("dimmapid"));
            // Scope "2" rows go to except, all others to members; putIfAbsent keeps the first row
            // per source code in list order, e.g. of two rows for A only the earlier counts.
            if (map != null) {
                (("2".equals(row.getString("scope"))) ? map.except : map.members).putIfAbsent(row.getString("srcmembnumber"),
                        row.getString("targmembnumber"));
            }
        }
        return result;
    }

    private static void writeLog(IntegrateEntity ctx, Pair<Pair<Long, String>, Pair<Long, String>> pair, Long recId,
            CollectStatusEnum state, String result, String error) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        // Id set explicitly from the global id generator.
        log.set("id", GlobalIdUtil.genGlobalLongId());
        log.set("model", ctx.getModel().p1);
        log.set("scheme", pair.p2.p1);
        log.set("org", pair.p1.p1);
        log.set("scenario", ctx.getScene().p1);
        log.set("fy", ctx.getYear().p1);
        log.set("period", ctx.getPeriod().p1);
        log.set("currency", ctx.getCurrency().p1);
        log.set("executerec", recId == null ? 0L : recId);
        // Members joined with "|" in order: organization, scenario, year, period, currency.
        log.set("dimmembers", String.join("|", pair.p1.p2, ctx.getScene().p2, ctx.getYear().p2, ctx.getPeriod().p2, ctx.getCurrency().p2));
        log.set("datafrom", pair.p2.p2);
        // A single space stands for no result or no error.
        log.set("result", result == null ? " " : result);
        log.set("error", error == null ? " " : error);
        log.set("collector", RequestContext.get().getCurrUserId());
        log.set("collectorstate", String.valueOf(state.getValue()));
        log.set("collecttime", new Date());
        log.set("step", "A");
        SaveServiceHelper.save(new DynamicObject[] { log });
    }

    /** 一个维度映射 */
    private static class DimMap {
        /**
         * Source dimension number; null when the map has no source entry.
         */
        String source;
        String target;
        /**
         * First default target member, or null; used only when there is no source.
         */
        String defaultMember;
        /** 源成员 -> 目标成员；源成员 * 为其余全部，目标成员 * 为同编码 */
        final Map<String, String> members = new LinkedHashMap<>();
        /** 排除的源成员 */
        final Map<String, String> except = new HashMap<>();

        /**
         * Examples with members {A→T1, *→*} and except {B}: A gives T1, C gives C, B and null give
         * null; without a * entry an unlisted code gives null.
         */
        String targetOf(String src) {
            if (src == null || except.containsKey(src)) {
                return null;
            }
            String target = members.containsKey(src) ? members.get(src) : members.get("*");
            return "*".equals(target) ? src : target;
        }

        /** 映射到目标成员 target 的源成员(映射到 * 的取同编码) */
        Set<String> sourcesOf(String target) {
            // Example: members {E01→ORG1, E02→ORG2} with target ORG1 gives {E01}; entries in
            // except are not consulted.
            Set<String> srcs = new HashSet<>();
            members.forEach((s, t) -> {
                if (target.equals(t) && !"*".equals(s)) {
                    srcs.add(s);
                } else if ("*".equals(t)) {
                    srcs.add(target);
                }
            });
            return srcs;
        }
    }
}
