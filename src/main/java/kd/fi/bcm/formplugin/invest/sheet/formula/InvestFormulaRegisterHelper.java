/*
 * Loads formula definitions from JSON resources for the investment and report spreadsheets and
 * caches them. Each list is loaded once into the common global cache and also memoized per thread
 * under its method name. The panel lists and registration maps are built from those base lists.
 * getRegisterInvestFormulaList turns each investment formula into a spreadsheet registration map
 * and rewrites the V formula for the given model. buildExcRateTicketer turns a formula's parameter
 * definitions into input tickets, plus hidden tickets for the model's remaining dimensions.
 */
package kd.fi.bcm.formplugin.invest.sheet.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * @description: 公式注册的帮助类
 **/
public class InvestFormulaRegisterHelper {

    public static List<Formula> getInvestFormulaList() {
        // Two cache levels: ThreadCache avoids repeated global lookups within one thread, and
        // getOrLoad runs the loader only when the common cache lacks the key. The list file gives
        // formula numbers, and each one is loaded from its own resource file.
        return ThreadCache.get("getInvestFormulaList", () -> {
            return (List<Formula>) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getInvestFormulaList",
                () -> {
                    List<Formula> result = new ArrayList<>(10);
                    ResourcesLoaderUtil.getMapListFromResources("bcmformula/inv_formulas_list.json")
                        .forEach(f -> result.add(getFormulaFromResources(f.get("number").toString())));
                    return result;
                });
        });
    }

    public static List<Formula> getRptFormulaList() {
        // The report list joins the rpt list, the rptinv list and then every external config's
        // formulas, in that order, with no duplicate removal. External formulas are looked up by
        // number rather than by resource path.
        return ThreadCache.get("getRptFormulaList", () -> {
            return (List<Formula>) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getRptFormulaList",
                () -> {
                    List<Formula> result = new ArrayList<>(10);
                    ResourcesLoaderUtil.getMapListFromResources("bcmformula/rpt_formulas_list.json")
                        .forEach(f -> result.add(getFormulaFromResources(f.get("number").toString())));
                    ResourcesLoaderUtil.getMapListFromResources("bcmformula/rptinv_formulas_list.json")
                        .forEach(f -> result.add(getFormulaFromResources(f.get("number").toString())));

                    // Because of the cache, external configs are read only when this cache entry
                    // is loaded.
                    ExternalFormulaLoader.getInstance().loadExternalFormulaConfig().forEach(cfg -> {
                        for (Map formula : cfg.getFormulas()) {
                            String number = (String) formula.get("number");
                            result.add(ResourcesLoaderUtil.getFormulaByNumber(number));
                        }
                    });

                    return result;
                });
        });
    }

    /**
     * This list is not cached: dealFunction changes the maps per model, so fresh maps are built
     * from the cached formulas on each call.
     */
    public static List<Map<String, Object>> getRegisterInvestFormulaList(Long modelId) {
        List<Map<String, Object>> invFormulaList = getInvestFormulaList().stream().map(InvestFormulaRegisterHelper::createFormulaMap)
            .collect(Collectors.toList());
        invFormulaList.forEach(f -> dealFunction(modelId, f));
        return invFormulaList;
    }

    public static List<Map<String, String>> getInvestShowFxPlanelFormulaList() {
        return ThreadCache.get("getInvestShowFxPlanelFormulaList", () -> {
            // Formulas whose lowercased number is in IGNORFORMULAS are left out of the investment
            // panel; the report panel list below has no such filter.
            return (List<Map<String, String>>) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getInvestShowFxPlanelFormulaList",
                () -> getInvestFormulaList().stream().filter(s -> !FormulaConstant.IGNORFORMULAS.contains(s.getNumber().toLowerCase(Locale.ENGLISH))).map(InvestFormulaRegisterHelper::createShowFxPlanelFormulaMap).collect(Collectors.toList()));
        });
    }

    public static List<Map<String, String>> getRptShowFxPlanelFormulaList() {
        return ThreadCache.get("getRptShowFxPlanelFormulaList", () -> {
            return (List<Map<String, String>>) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getRptShowFxPlanelFormulaList",
                () -> getRptFormulaList().stream().map(InvestFormulaRegisterHelper::createShowFxPlanelFormulaMap).collect(Collectors.toList()));
        });
    }

    private static Map<String, String> createShowFxPlanelFormulaMap(Formula formula) {
        String number = formula.getNumber();
        String catalog = formula.getCatalog();
        String name = formula.getName();
        String description = formula.getDescription();
        return MapInitHelper.ofMap("number", number.toLowerCase(), "catalog", catalog,
            "name", name, "description", description);
    }

    private static Map<String, Object> createFormulaMap(Formula f) {
        // The anonymous HashMap subclass fills itself in an initializer block. The argument count
        // is the number of declared params, the return type is always 1, and minArgs is added only
        // when the formula defines one. The nested description map holds the formula name and its
        // parameter list.
        return new HashMap() {
            {
                put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
                put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());// 参数个数
                put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1); //返回值的数据类型
                if (f.getMinArgs() != null) {
                    put("minArgs", f.getMinArgs());
                }

                Map<String, Object> description = new HashMap<>();
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());//函数描述
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());//参数说明
                put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);//函数描述
            }
        };
    }

    /**
     * 处理动态参数个数的公式函数注册
     */
    private static void dealFunction(Long modelId, Map<String, Object> f) {
        // Only the formula named v, in any case, is changed. Its argument count becomes the number
        // of the model's dimensions, and its parameters become a single generic entry. Its
        // description lists shortnumber:name pairs, each followed by two spaces. For example,
        // dimensions E/Entity and A/Account give an argument count of 2 and the description
        // "E:Entity  A:Account  ".
        if ("v".equalsIgnoreCase(f.get(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k()).toString())) {
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension",
                "name,shortnumber", new QFilter[]{QFilter.of("model =?", modelId)});
            f.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), dcs.size());// 参数个数需要动态变动
            // This is the nested map built in createFormulaMap; it is changed in place, and the
            // later put stores the same object again.
            Map<String, Object> description = (Map<String, Object>) f.get(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k());
            List<Map<String, String>> params = new ArrayList<>(dcs.size());
            params.add(MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(),
                ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin", new Object[0])));
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), params);//参数说明
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dimension : dcs) {
                sb.append(dimension.getString("shortnumber")).append(":").append(dimension.getString("name")).append("  ");
            }
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());//函数描述
            f.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);//函数描述

        }
    }

    /**
     * 按公式编码从资源文件加载公式
     */
    private static Formula getFormulaFromResources(String formulaNum) {
        // The number is lowercased to build the path bcmformula/<number>.json.
        return ResourcesLoaderUtil.getFormulaFromResources("bcmformula/" + formulaNum.toLowerCase() + ".json");
    }


    /**
     * A formula with no params yields an empty ticketer. dims starts as every model dimension,
     * keyed by lowercase number with its name as the value.
     */
    public static FormulaTicketer<DynamicObject> buildExcRateTicketer(Formula formula, Long modelId) {
        FormulaTicketer<DynamicObject> ticketer = new FormulaTicketer<>();
        if (!formula.getParam().isEmpty()) {
            DimensionMsgCache dim = new DimensionMsgCache(modelId);
            Map<String, String> dims = new HashMap<>();
            dim.getAllDimensionMsg().forEach(d -> dims.put(d.getNumber().toLowerCase(Locale.ENGLISH), d.getName()));

            IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
            for (Map<String, Object> map : formula.getParam()) {
                // Every ticket built in this loop is visible.
                boolean isVisable = true;
                // process and currency get no input ticket here and are not removed from dims, so
                // if they are model dimensions they get hidden tickets below.
                if (!"process".equals(map.get("number")) && !"currency".equals(map.get("number"))) {
                    IValidate<DynamicObject> v = null;
                    boolean mustinput = false;
                    // Comparing the string form accepts mustinput given as either a Boolean or a
                    // String; only mandatory params get the not-null validator.
                    if ("true".equals(String.valueOf(map.get("mustinput")))) {
                        v = notnull;
                        mustinput = true;
                    }
                    FTicket ticket = new FTicket(String.valueOf(map.get("value")), String.valueOf(map.get("name")), v, true, isVisable, mustinput);
                    if (map.get("filter") != null) {
                        Map filter = (Map) map.get("filter");
                        String sql = (String) filter.get("sql");
                        // The filter is scoped to the model. For example, model 100 with the sql
                        // isleaf = 1 gives model = 100 and isleaf = 1.
                        sql = "model = " + modelId + " and " + sql;
                        ticket.setFilterString(sql);
                    }
                    ticketer.addTicket(String.valueOf(map.get("value")), ticket);
                    // Removing the param's dimension stops it from also getting a hidden ticket
                    // below.
                    dims.remove(String.valueOf(map.get("number")));
                }
            }
            // Each remaining dimension gets a ticket keyed by its entity number and dimension
            // number, with no validator and both flags false.
            for (Map.Entry<String, String> entry : dims.entrySet()) {
                String number = entry.getKey();
                String entity = DimEntityNumEnum.getEntieyNumByNumber(number);
                ticketer.addTicket(BcmBasePluginUtil.sugarF7Key(entity, number),
                    new FTicket<>(entity, entry.getValue(), null, false, false));
            }
        }
        return ticketer;
    }
}
