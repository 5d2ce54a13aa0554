/*
 * Creates and maintains the preset data-trace scheme of a model in bcm_datatracescheme, plus a
 * cached lookup of any scheme by id. Each row in the scheme's entryentity ties one Process member
 * id to an expandpath, a comma-joined list of the member numbers it traces into. prepareScheme
 * first normalises existing schemes through update when needed, then reads the model's non-shared
 * Process members, and uses judgeOldModelByEJE to choose between old-model and new-model paths. It
 * writes one row per known member it finds, saves the scheme and puts it into the common cache. It
 * stores it under the same modelId-plus-id key that querySchemeById reads, so later lookups see
 * the rebuilt rows without reloading.
 */
package kd.fi.bcm.formplugin.linkdata.util;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.linkdata.VisibleScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.linkdata.DataTraceSchemeConstant;

public class DataTraceSchemeUtils {
    /**
     * Watch logger shared by all static methods; prepareScheme uses it to record a failed update
     * without aborting the scheme rebuild.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DataTraceSchemeUtils.class);

    /**
     * 根据方案id，从缓存加载穿透方案
     */
    public static DynamicObject querySchemeById(long modelId, String schemeId) {
        // The cache key is the decimal model id followed directly by the scheme id string, e.g.
        // model 100 and scheme "200" give "100200"; prepareScheme builds the same form with
        // modelId + String.valueOf(id), so its replaceCache call overwrites this entry.
        return (DynamicObject) GlobalCacheServiceHelper.getOrLoadFromCommonCache(modelId + schemeId, () -> {
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                    .and(new QFBuilder("id", "=", LongUtil.toLong(schemeId)));
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_datatracescheme", qfBuilder.toArray());
        });
    }


    /**
     * Treats a model as old when its Process member "EJE" has children, i.e. is not a leaf;
     * prepareScheme passes the result to canExpandPath and to every old-model branch.
     */
    public static boolean judgeOldModelByEJE(long modelId) {
        IDNumberTreeNode EJENode = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
        return !EJENode.isLeaf();
    }

    /**
     * Ensures the model has a scheme numbered "preScheme" and, when it is created or
     * isCreateDifProcess is true, rewrites all of its entry rows from the current Process members.
     * An existing preset scheme with isCreateDifProcess false is left as it is, apart from the
     * visibility repair below.
     */
    public static void prepareScheme(long modelId, boolean isCreateDifProcess) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and(new QFBuilder("number", "=", "preScheme"));

        // Only id and visiblescope are read here; the full object is loaded later, and only when
        // the rows must be rebuilt.
        DynamicObject oldDyn = QueryServiceHelper.queryOne("bcm_datatracescheme",
                "id,visiblescope",
                qfBuilder.toArray());
        //预置方案可见性为仅自己时，更新旧数据的可见性
        if (oldDyn != null && VisibleScopeEnum.ONLY_SELF.getScopeType().equals(oldDyn.getString("visiblescope"))) {
            // A failure while normalising old schemes is only logged, so the preset scheme can
            // still be created or rebuilt afterwards.
            try {
                update(modelId);
            } catch (Exception e) {
                log.error(String.format("[%s]更新数据失败：", modelId), e);
            }
        }
        // This early return comes after the visibility repair, so that repair runs even when the
        // rows are not rebuilt.
        if (oldDyn != null && !isCreateDifProcess) {
            return;
        }
        DynamicObject dyn;
        long id;
        // An existing preset scheme keeps its id and header fields; only its entry rows are
        // replaced at the end.
        if (oldDyn != null) {
            dyn = BusinessDataServiceHelper.loadSingle(oldDyn.get("id"), "bcm_datatracescheme");
            id = dyn.getLong("id");
        } else {
            // A new preset scheme gets a fresh global id, creator and modifier 0, seqnum 0, is
            // marked default, and gets a name built from the localised "预置方案" resource string.
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_datatracescheme");
            id = GlobalIdUtil.genGlobalLongId();
            dyn.set("id", id);
            dyn.set("model", modelId);
            dyn.set("creator", 0L);
            dyn.set("createtime", TimeServiceHelper.now());
            dyn.set("seqnum", 0);
            dyn.set("number", "preScheme");
            String preName = ResManager.loadKDString("预置方案", "DataTraceSchemeUtils_0", "fi-bcm-formplugin");
            Map<Lang, String> translate = LanguageUtil.getTranslate(preName, "DataTraceSchemeUtils_0", "fi-bcm-formplugin");
            dyn.set("name", LanguageUtil.getName(preName, translate));
            dyn.set("isdefault", true);
            dyn.set("modifier", 0L);
            dyn.set("modifytime", TimeServiceHelper.now());
            // 可见性默认为所有人
            dyn.set("visiblescope", VisibleScopeEnum.EVERY_ONE.getScopeType());
        }


        // Collects the new entry rows; it replaces the whole entryentity later, so no earlier row
        // survives a rebuild.
        DynamicObjectCollection doc = new DynamicObjectCollection();
        // Shared members are dropped so each number maps to one node; Collectors.toMap would still
        // throw IllegalStateException if two non-shared members had the same number.
        Map<String, IDNumberTreeNode> bpNumber2NodeMap = MemberReader.getAllNodeByDimNum("Process", MemberReader.findModelNumberById(modelId)).stream().filter(member -> !member.isShare()).collect(Collectors.toMap(IDNumberTreeNode::getNumber, member -> member));
        // Computed once and reused by the EJET, SEJE, SE* and EJE branches and by canExpandPath
        // below.
        boolean isOldModel = judgeOldModelByEJE(modelId);
        IDNumberTreeNode node = null;
        // Each block below adds a row only when that member exists in the model, e.g. CCTotal gets
        // expandpath "CCADJ,CC"; members missing from the map get no row.
        if ((node = bpNumber2NodeMap.get("CCTotal")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("CCADJ").add("CC").toString());
            doc.add(dynamicObject);
        }
        if ((node = bpNumber2NodeMap.get("CC")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("EJE").add("PRPT").toString());
            doc.add(dynamicObject);
        }


        if ((node = bpNumber2NodeMap.get("PRPT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("CADJ").add("ARPT").toString());
            doc.add(dynamicObject);
        }
        if ((node = bpNumber2NodeMap.get("ARPT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("ADJ").add("Rpt").toString());
            doc.add(dynamicObject);
        }
        if ((node = bpNumber2NodeMap.get("Rpt")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("IRpt").add("RAdj").toString());
            doc.add(dynamicObject);
        }
        if ((node = bpNumber2NodeMap.get("IRpt")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("EIRpt").add("ERAdj").toString());
            doc.add(dynamicObject);
        }
        // ERpt gets the same expandpath as IRpt, "EIRpt,ERAdj".
        if ((node = bpNumber2NodeMap.get("ERpt")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("EIRpt").add("ERAdj").toString());
            doc.add(dynamicObject);
        }

        if ((node = bpNumber2NodeMap.get("EIRpt")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("SRPT").add("ADJT").add("EJET").toString());
            doc.add(dynamicObject);
        }

        if ((node = bpNumber2NodeMap.get("CT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("CSTE").add("SRPT").add("ADJT").add("EJET").toString());
            doc.add(dynamicObject);
        }

        // A single target needs no joiner, so the number is stored directly.
        if ((node = bpNumber2NodeMap.get("SRPT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            dynamicObject.set("expandpath", "Rpt");
            doc.add(dynamicObject);
        }

        if ((node = bpNumber2NodeMap.get("ADJT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("ADJ").add("CADJ").add("CCADJ").add("DADJ").toString());
            doc.add(dynamicObject);
        }
        // SADJ ---> ADJ 之间的穿透
        if ((node = bpNumber2NodeMap.get("SADJ")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            dynamicObject.set("expandpath", "ADJ");
            doc.add(dynamicObject);
        }

        // SCADJ ---> CADJ 之间的穿透
        if ((node = bpNumber2NodeMap.get("SCADJ")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            dynamicObject.set("expandpath", "CADJ");
            doc.add(dynamicObject);
        }

        // SCCADJ ---> CCADJ 之间的穿透
        if ((node = bpNumber2NodeMap.get("SCCADJ")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            dynamicObject.set("expandpath", "CCADJ");
            doc.add(dynamicObject);
        }


        // Old models trace EJET into "SEJE,DEJE"; new models trace it into "EJE,DEJE".
        if ((node = bpNumber2NodeMap.get("EJET")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");

            //兼容旧模型中的EJET节点,新模型发布后需要展开到EJE
            if (isOldModel) {
                dynamicObject.set("expandpath", sj.add("SEJE").add("DEJE").toString());
            } else {
                dynamicObject.set("expandpath", sj.add("EJE").add("DEJE").toString());
            }
            doc.add(dynamicObject);
        }

        // On old models SEJE expands into its five SE* children, each of which gets its own row
        // below; on new models it points straight at EJE.
        if ((node = bpNumber2NodeMap.get("SEJE")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");
            if (isOldModel) {
                //兼容旧模型中的SEJE节点,新模型发布后需要展开到EJE
                dynamicObject.set("expandpath", sj.add("SEIC").add("SEOE").add("SEIT").add("SECF").add("SEOther").toString());
            } else {
                dynamicObject.set("expandpath", "EJE");
            }
            doc.add(dynamicObject);
        }

        // 适配了旧模型的数据 SEIC ---> 兼容EICA
        if (isOldModel && (node = bpNumber2NodeMap.get("SEIC")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            dynamicObject.set("expandpath", "EICA");
            doc.add(dynamicObject);
        }
        // 适配了旧模型的数据 SEOE ---> EOE
        if (isOldModel && (node = bpNumber2NodeMap.get("SEOE")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            dynamicObject.set("expandpath", "EOE");
            doc.add(dynamicObject);
        }
        // 适配了旧模型的数据 SEIT ---> EIT
        if (isOldModel && (node = bpNumber2NodeMap.get("SEIT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            dynamicObject.set("expandpath", "EIT");
            doc.add(dynamicObject);
        }
        // 适配了旧模型的数据 SECF ---> ECF
        if (isOldModel && (node = bpNumber2NodeMap.get("SECF")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            dynamicObject.set("expandpath", "ECF");
            doc.add(dynamicObject);
        }

        // 适配了旧模型的数据 SEOther ---> EOther
        if (isOldModel && (node = bpNumber2NodeMap.get("SEOther")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            dynamicObject.set("expandpath", "EOther");
            doc.add(dynamicObject);
        }



        // 适配旧模型的EJE
        if (isOldModel && (node = bpNumber2NodeMap.get("EJE")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("EICA").add("EIT").add("EOE").add("ECF").add("EOther").toString());
            doc.add(dynamicObject);
        }

        // The block runs when a DIF member is in the map or when the caller asks to create the DIF
        // process; both cases write the path "ERAdj,ADJT,EJET".
        if ((node = bpNumber2NodeMap.get("DIF")) != null || isCreateDifProcess) {
            // In this case the DIF id is read from bcm_processmembertree instead of the map, so a
            // row is written even when the map has no DIF node.
            if (isCreateDifProcess) {
                DynamicObject dif = QueryServiceHelper.queryOne("bcm_processmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "DIF").toArray());

                DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
                dynamicObject.set("process", dif.getLong("id"));
                StringJoiner sj = new StringJoiner(",");
                dynamicObject.set("expandpath", sj.add("ERAdj").add("ADJT").add("EJET").toString());
                doc.add(dynamicObject);
            } else {
                DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
                dynamicObject.set("process", node.getId());

                StringJoiner sj = new StringJoiner(",");
                dynamicObject.set("expandpath", sj.add("ERAdj").add("ADJT").add("EJET").toString());
                doc.add(dynamicObject);
            }
        }

        // Members in this set get a row with a process id and no expandpath; since the loop walks
        // the set itself, canExpandPath only filters out EJE on old models.
        for (String number : DataTraceSchemeConstant.canNotExpandNumberSet) {
            if ((node = bpNumber2NodeMap.get(number)) != null && canExpandPath(number, isOldModel)) {
                DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
                dynamicObject.set("process", node.getId());
                doc.add(dynamicObject);
            }
        }


        // Replaces any existing rows of a reused scheme with the freshly built collection.
        dyn.set("entryentity", doc);


        // The cache is refreshed after the save so querySchemeById returns the rebuilt rows rather
        // than the earlier cached scheme.
        SaveServiceHelper.save(new DynamicObject[]{dyn});
        GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, modelId + String.valueOf(id), dyn);


    }

    /**
     * 旧数据修改：重排序号，最早创建的方案设为默认且所有人可见
     */
    private static void update(long modelId) {

        // Fetches the ids of every scheme of the model ordered by createtime; it runs only when a
        // preset scheme was found, so at least one id exists and load[0] below is present.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_datatracescheme", new QFilter("model", "=", modelId).toArray(), "createtime", -1);

        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bcm_datatracescheme"));

        // Renumbers seqnum 0 to n-1 in load order and clears every default flag, so exactly one
        // scheme is default after the save.
        for (int i = 0; i < load.length; i++) {
            DynamicObject dyn = load[i];
            dyn.set("seqnum", i);
            dyn.set("isdefault", false);
        }
        // The first loaded scheme becomes the single default and is made visible to everyone, e.g.
        // three schemes get seqnum 0, 1, 2 with only the first marked default.
        load[0].set("visiblescope", VisibleScopeEnum.EVERY_ONE.getScopeType());
        load[0].set("isdefault", true);
        SaveServiceHelper.save(load);
    }

    /**
     * Returns true for numbers in DataTraceSchemeConstant.canNotExpandNumberSet; any number
     * outside that set gives false.
     */
    public static boolean canExpandPath(String number, boolean isOldModel) {
        if (!isOldModel) {
            return DataTraceSchemeConstant.canNotExpandNumberSet.contains(number);
        }
        // On old models EJE is excluded because prepareScheme already writes an EJE row with its
        // own expandpath.
        return DataTraceSchemeConstant.canNotExpandNumberSet.contains(number) && !"EJE".equals(number);
    }

}
